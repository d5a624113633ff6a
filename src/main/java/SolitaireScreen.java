/*
 * Runs the menu, help, about, hint, purchase-message and splash screens of the game as a state
 * machine keyed by an int state. changeState loads the resources for a state into fields, picks a
 * layout mode (0 row menu, 3 paged text, 4 hint panel) and sets the soft keys. paintScreen and
 * handleKey then branch on state and layout mode over those fields. Any change except to the
 * splash state first parks in transition state 24: paintScreen draws the background once and sets
 * transitionDone, and the next updateTimers tick calls changeState again with the pending state or
 * starts a game. setActive(false) drops every resource and resets to state 23 with firstRun set,
 * so the shared resources reload on the next change.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State 23 is idle: paintScreen draws nothing, updateTimers returns at once and handleKey has no
 * case for it.
 */
public final class SolitaireScreen extends BaseScreen
{
	/**
	 * Passed to the splash Timer created in setActive; once it elapses, state 12 moves on to the
	 * main menu (state 9).
	 */
	private final int SPLASH_DISPLAY_TIME = 3900;

	/**
	 * Menu rows start at y 60 and step 13 pixels, so with 6 rows shown the last row sits at 60 +
	 * 5*13 = 125.
	 */
	private final int MENU_ITEM_Y = 60;
	private final int MENU_ITEM_HEIGHT = 13;
	private final int MENU_ITEMS_SHOWN = 6;

	/**
	 * Selects how the screen is laid out and painted: 0 row menu, 3 paged text, 4 hint panel; 2,
	 * set at construction and on deactivation, matches no layout case.
	 */
	private int layoutMode;

	private int scrollImageWidth = 0;
	private int scrollOffset = 0;
	private int visibleRows = 0;
	private Object[] buttonImages;
	private Object[] panelImages;
	private Image tileImage;
	private Object[] arrowImages;
	private Object[] scrollImages;
	private Object[] cardImages;
	private Object[] messageTexts;
	private Object[] optionImages;
	public Object[] splashImages;
	private Object[] hintImages;
	private Object[] rowCache;
	private Object[] returnData;
	private boolean messageShown = false;
	private int cardX;
	private int cardY;
	private Object[] labels;
	private Object[] menuLabels;
	private Object[] labelTable;
	/**
	 * Indexes into labels for the left and right soft key text; -1 leaves that key without label
	 * or flags.
	 */
	private int leftLabelIndex;
	private int rightLabelIndex;
	private Vector pages;
	private String[] rowTexts;
	private int itemCount;
	/**
	 * Per-option coordinates read once on the first run and indexed by selectedOption; paintScreen
	 * passes them as the y argument of drawFrame.
	 */
	private int[] optionX;
	private int[] optionOffsets;
	private int listX;
	private int listY;
	private int listBaseY;
	/**
	 * animFrame counts timer ticks and wraps to 0 on reaching frameDelay, so frameDelay is the
	 * cycle length: 20 in layouts 0 and 4, 2 in layout 3.
	 */
	private int animFrame;
	private int animPeriod;
	private int frameDelay;
	private int selectedOption;
	/**
	 * Highlighted row in layout 0, and current page index in layout 3.
	 */
	private int selectedRow;
	private String buyUri;
	private int[] sizes;
	public int menuSoundId;
	public int state;
	private int rowY;
	private int rowSpacing;
	private int focusIndex;
	public String title;
	public Object[] bigFont;
	public Object[] smallFont;
	public Object[] textFont;
	public Object[] textTable;
	private Timer introTimer;
	private int firstPageOffset;
	private Timer mainTimer;
	private boolean firstRun;
	public int[] drawPoint;
	/**
	 * Row [0] holds the x of each row's left selection marker, row [1] the x of its right marker.
	 */
	private int[][] rowPositions;
	/**
	 * Touch rectangles of the left and right soft keys; static, filled on the first run and kept
	 * across instances.
	 */
	private static int[][] hitAreas = new int[2][];
	private int pageCount;
	private int panelOffset;
	private int pendingState;
	/**
	 * Set by paintScreen after it draws the transition frame; while false, changeState only enters
	 * state 24.
	 */
	public static boolean transitionDone;
	/**
	 * 0 makes the transition end with changeState(pendingState); 1 and 2 instead start the game
	 * with the second startGame argument true or false.
	 */
	private int nextAction;
	private static boolean soundFlag = false;
	private JAMDATSolitaire2 app;
	private Object[] listData;
	private Object[] bottomLabels;
	private boolean needsRepaint = false;

	/**
	 * State that setActive(true) enters: 1 and 4 are consumed and reset to 23, 28 stays set, and
	 * any other value enters no state.
	 */
	public static int returnTarget = 23;
	/**
	 * Where the hint and purchase screens go back to; entering state 9 sets it to 9, and the key
	 * handlers set 1 or 11 before changing state.
	 */
	private int returnState = -1;

	public SolitaireScreen(JAMDATSolitaire2 jamdatsolitaire2)
	{
		// No transition frame has been drawn yet, so the first changeState other than the splash
		// enters state 24.
		transitionDone = false;
		nextAction = 0;
		app = jamdatsolitaire2;
		firstRun = true;
		layoutMode = 2;
		visibleRows = MENU_ITEMS_SHOWN;
	}

	/**
	 * Records the option, resumes at the option screen (11) if the app reports a game in progress
	 * for it, and otherwise routes through the transition to start a new game with
	 * startGame(option, true).
	 */
	public void selectOption(int i)
	{
		selectedOption = i;

		if(app.gameInProgress[selectedOption])
			changeState(11);
		else
		{
			nextAction = 1;
			changeState(23);
		}
	}

	/**
	 * Works in two passes: with transitionDone false it only enters state 24; the call from
	 * updateTimers after that frame is painted does the real work. It loads shared resources once,
	 * clears per-state fields, unloads per-state resources, loads those of state i, then lays out
	 * rows or pages and sets the soft keys. State 12 skips both the transition and the first-run
	 * loading.
	 */
	public void changeState(int i)
	{
		int j = 0;
		int k = 0;

		// Every state change except the splash screen first passes through the transition state (24)
		if(!transitionDone && i != 12)
		{
			needsRepaint = false;
			GameMidlet.setScreenReady(false);
			state = 24;
			pendingState = i;
			// j and k are still 0 here, so both soft keys get no label and no flags while the
			// transition frame shows.
			setSoftKey(0, null, hitAreas[0], j);
			setSoftKey(1, null, hitAreas[1], k);
			BaseScreen.repaintAll();
			return;
		}

		transitionDone = false;

		if(firstRun && i != 12)
		{
			// initGame runs only if the app is not ready yet.
			if(!app.ready)
			{
				app.initGame();
			}

			// Create a custom resource descriptor for initial resources
			short[] firstTarget = new short[4];

			firstTarget[0] = JAMDATSolitaire2.panelArtId;
			firstTarget[1] = JAMDATSolitaire2.scrollArtId;
			firstTarget[2] = 20;
			firstTarget[3] = 0;

			// Resource 4 is then loaded with a descriptor naming the four resources loaded just
			// before it.
			BaseScreen.loadResource(JAMDATSolitaire2.panelArtId, null);
			BaseScreen.loadResource(JAMDATSolitaire2.scrollArtId, null);
			BaseScreen.loadResource((short) 20, null);
			BaseScreen.loadResource((short) 0, null);

			// Prepare initial resources
			BaseScreen.loadResource((short) 4, firstTarget);
			BaseScreen.selectResource((short) 4);

			// These shared tables, sprites and the menu sound are not cleared by the per-state
			// reset below; only setActive(false) drops them.
			this.labels = (Object[]) BaseScreen.getData((short) 7);
			optionX = (int[]) BaseScreen.getData((short) 13);
			optionOffsets = (int[]) BaseScreen.getData((short) 14);
			sizes = (int[]) BaseScreen.getData((short) 8);
			tileImage = BaseScreen.getImage((short) 12);
			panelImages = BaseScreen.getSprite((short) 11);
			labelTable = (Object[]) BaseScreen.getData((short) 2);
			Object[] sound = BaseScreen.loadSound((short) 15);
			menuSoundId = GameMidlet.getSoundManager().addSound(BaseScreen.soundData(sound), BaseScreen.soundFormat(sound));
			scrollImages = BaseScreen.getSprite((short) 16);
			// The width of frame 0 right-aligns the left scroll marker at x = 64 -
			// scrollImageWidth - 1.
			scrollImageWidth = BaseScreen.getFrameWidth(scrollImages, 0);

			BaseScreen.loadResource((short) 2, null);
			BaseScreen.selectResource((short) 2);

			bigFont = BaseScreen.getFont((short) 0);

			// Fill in the hit areas of the two soft key bar items
			hitAreas[0] = BaseScreen.makeRect(0, 160 - BaseScreen.getSpriteHeight(panelImages), BaseScreen.getSpriteWidth(panelImages), BaseScreen.getSpriteHeight(panelImages));
			// The right key area starts at x 64, the middle of the 128-pixel-wide screen; both sit
			// on the bottom edge at 160 minus the panel height.
			hitAreas[1] = BaseScreen.makeRect(64, 160 - BaseScreen.getSpriteHeight(panelImages), BaseScreen.getSpriteWidth(panelImages), BaseScreen.getSpriteHeight(panelImages));

			// Cleared only after all shared loading, so if anything above throws, the next call
			// retries it.
			firstRun = false;
		}

		// Reset the label, page, message and image data that is routinely used in the subordinate state routines.
		bottomLabels = null;
		leftLabelIndex = -1;
		rightLabelIndex = -1;
		rowCache = null;
		returnData = null;
		rowPositions = null;
		rowTexts = null;
		listData = null;
		pages = null;
		hintImages = null;
		textTable = null;
		title = null;
		messageTexts = null;
		messageShown = false;
		cardImages = null;
		splashImages = null;
		optionImages = null;
		menuLabels = null;
		textFont = null;
		smallFont = null;
		scrollOffset = 0;
		selectedRow = 0;
		panelOffset = 0;

		// Release the resources loaded for the previous state
		BaseScreen.unloadResource((short) 15);
		BaseScreen.unloadResource((short) 1);
		BaseScreen.unloadResource((short) 3);
		BaseScreen.unloadResource((short) 5);
		BaseScreen.unloadResource((short) 27);
		BaseScreen.unloadResource((short) 7);
		BaseScreen.unloadResource((short) 8);
		BaseScreen.unloadResource((short) 9);
		BaseScreen.unloadResource((short) 10);
		BaseScreen.unloadResource((short) 11);
		BaseScreen.unloadResource((short) 16);
		BaseScreen.unloadResource((short) 23);
		BaseScreen.unloadResource(JAMDATSolitaire2.aboutTextId);
		BaseScreen.unloadResource(JAMDATSolitaire2.messageTextId);
		BaseScreen.unloadResource((short) 26);
		BaseScreen.unloadResource((short) 24);
		BaseScreen.unloadResource(JAMDATSolitaire2.helpTextId);
		BaseScreen.unloadResource((short) 15);
		BaseScreen.unloadResource((short) 21);
		BaseScreen.unloadResource(JAMDATSolitaire2.auxResourceId);

		// Run a GC to free up the released resources
		System.gc();

		// Text area rectangle filled in by the following states
		int[] textArea = new int[4];

		textArea[0] = 0;
		textArea[1] = 0;
		animFrame = 0;

		// state is set before the switch so the message case can branch on it.
		state = i;
		selectedRow = 0;

		switch(state)
		{
			// About screen: small and text fonts, page arrows and the about text table.
			case 0:
			{
				BaseScreen.loadResource((short) 1, null);
				BaseScreen.loadResource((short) 3, null);
				BaseScreen.loadResource((short) 7, null);

				short descriptor[] = new short[1];

				descriptor[0] = JAMDATSolitaire2.aboutTextId;

				BaseScreen.loadResource(JAMDATSolitaire2.aboutTextId, null);
				BaseScreen.loadResource((short) 23, descriptor);

				BaseScreen.selectResource((short) 1);
				smallFont = BaseScreen.getFont((short) 0);
				BaseScreen.selectResource((short) 3);
				textFont = BaseScreen.getFont((short) 0);
				BaseScreen.selectResource((short) 7);
				arrowImages = BaseScreen.getSprite((short) 0);
				BaseScreen.selectResource((short) 23);
				textTable = (Object[]) BaseScreen.getData((short) 0);

				layoutMode = 3;
				title = (String) textTable[0];

				textArea[2] = 119;
				textArea[3] = 120;

				// Joins the MIDlet-Name property, textTable[1], the version and textTable[2];
				// wrapText splits the result into pages that fit a 119×120 area.
				String s = app.getAppProperty("MIDlet-Name") + "\n" + textTable[1] + app.getVersion() + textTable[2];

				pages = BaseScreen.wrapText(s, textArea, textFont, true);
				break;
			}

			// Game choice menu: five rows numbered from 1, such as "1 " + menuLabels[0].
			case 1:
			{
				BaseScreen.loadResource((short) 1, null);
				BaseScreen.loadResource((short) 8, null);
				BaseScreen.loadResource((short) 10, null);

				BaseScreen.selectResource((short) 4);
				menuLabels = (Object[]) BaseScreen.getData((short) 1);

				BaseScreen.selectResource((short) 1);
				smallFont = BaseScreen.getFont((short) 0);

				BaseScreen.selectResource((short) 8);
				buttonImages = BaseScreen.getSprite((short) 0);
				cardImages = loadArray(0);
				focusIndex = 0;
				cardX = 11;
				cardY = 8;
				rowTexts = new String[5];

				for(int b = 0; b < 5; b++)
					rowTexts[b] = String.valueOf((b + 1)) + " " + ((String) menuLabels[b]);

				itemCount = 5;
				rowY = MENU_ITEM_Y;
				rowSpacing = MENU_ITEM_HEIGHT;
				layoutMode = 0;

				leftLabelIndex = 7;
				rightLabelIndex = 0;
				break;
			}

			case 4:
			{
				layoutMode = 3;

				BaseScreen.loadResource((short) 1, null);
				BaseScreen.loadResource((short) 3, null);
				BaseScreen.loadResource((short) 7, null);

				short descriptor[] = new short[1];

				descriptor[0] = JAMDATSolitaire2.helpTextId;

				BaseScreen.loadResource(JAMDATSolitaire2.helpTextId, null);
				BaseScreen.loadResource((short) 24, descriptor);

				BaseScreen.selectResource((short) 1);
				smallFont = BaseScreen.getFont((short) 0);
				BaseScreen.selectResource((short) 3);
				textFont = BaseScreen.getFont((short) 0);
				BaseScreen.selectResource((short) 7);
				arrowImages = BaseScreen.getSprite((short) 0);
				BaseScreen.selectResource((short) 24);
				textTable = (Object[]) BaseScreen.getData((short) 1);
				title = (String) textTable[0];

				textArea[2] = 119;
				textArea[3] = 120;

				// selectedOption picks the help entry: option 0 shows textTable[1].
				pages = BaseScreen.wrapText((String) textTable[selectedOption + 1], textArea, textFont, true);
				break;
			}

			// Second help screen, built from data item 0 of the help table and wrapped to the same
			// 119×120 area.
			case 5:
			{
				BaseScreen.loadResource((short) 3, null);
				BaseScreen.loadResource((short) 1, null);
				BaseScreen.loadResource((short) 7, null);

				BaseScreen.selectResource((short) 3);
				textFont = BaseScreen.getFont((short) 0);

				short descriptor[] = new short[1];

				descriptor[0] = JAMDATSolitaire2.helpTextId;

				BaseScreen.loadResource(JAMDATSolitaire2.helpTextId, null);
				BaseScreen.loadResource((short) 24, descriptor);
				BaseScreen.selectResource((short) 24);
				textTable = (Object[]) BaseScreen.getData((short) 0);
				title = (String) textTable[0];

				textArea[2] = 119;
				textArea[3] = 120;

				pages = BaseScreen.wrapText((String) textTable[1], textArea, textFont, true);

				BaseScreen.selectResource((short) 1);
				smallFont = BaseScreen.getFont((short) 0);

				BaseScreen.selectResource((short) 7);
				arrowImages = BaseScreen.getSprite((short) 0);

				layoutMode = 3;
				break;
			}

			case 9:
			{
				// Recording 9 here lets the hint screen (13) and message 26 come back to the main
				// menu.
				returnState = 9;

				BaseScreen.loadResource((short) 1, null);
				BaseScreen.loadResource((short) 8, null);
				BaseScreen.loadResource((short) 10, null);

				BaseScreen.selectResource((short) 1);
				smallFont = BaseScreen.getFont((short) 0);

				BaseScreen.selectResource((short) 8);
				buttonImages = BaseScreen.getSprite((short) 0);
				cardImages = loadArray(0);
				focusIndex = 0;
				cardX = 11;
				cardY = 8;
				itemCount = 6;
				rowTexts = new String[itemCount];

				int row = 0;

				// row++ yields the index before the increment, and String.valueOf then sees the
				// new value, so the first line is rowTexts[0] = "1 " + labelTable[0].
				rowTexts[row++] = String.valueOf((row)) + " " + ((String) labelTable[0]);
				rowTexts[row++] = String.valueOf((row)) + " " + ((String) labelTable[1]);
				rowTexts[row++] = String.valueOf((row)) + " " + ((String) labelTable[2]);
				rowTexts[row++] = String.valueOf((row)) + " " + ((String) labelTable[3]);
				rowTexts[row++] = String.valueOf((row)) + " " + ((String) labelTable[4]);
				rowTexts[row++] = String.valueOf((row)) + " " + ((String) labelTable[5]);

				rowY = MENU_ITEM_Y;
				rowSpacing = MENU_ITEM_HEIGHT;

				layoutMode = 0;
				leftLabelIndex = 7;
				rightLabelIndex = -1;
				break;
			}

			// Option screen: card and option sprites are taken while their resources are loaded,
			// and those resources are unloaded again; two rows sit at y 118 and 131.
			case 11:
			{
				BaseScreen.loadResource((short) 10, null);
				cardImages = loadArray(0);
				BaseScreen.unloadResource((short) 10);

				BaseScreen.loadResource((short) 11, null);
				optionImages = loadOptions(selectedOption);
				BaseScreen.unloadResource((short) 11);

				BaseScreen.loadResource((short) 1, null);
				BaseScreen.loadResource((short) 8, null);
				BaseScreen.selectResource((short) 1);

				smallFont = BaseScreen.getFont((short) 0);

				BaseScreen.selectResource((short) 8);

				buttonImages = BaseScreen.getSprite((short) 0);
				focusIndex = 0;
				cardX = 11;
				cardY = 8;

				rowTexts = new String[2];
				rowTexts[0] = (String) labelTable[6];
				rowTexts[1] = (String) labelTable[7];

				itemCount = 2;
				rowY = 118;
				rowSpacing = MENU_ITEM_HEIGHT;

				layoutMode = 0;
				leftLabelIndex = 7;
				rightLabelIndex = 0;
				break;
			}

			// Splash: only the splash sprite is loaded, since changeState(12) skips the first-run
			// shared loading.
			case 12:
			{
				BaseScreen.loadResource((short) 15, null);
				BaseScreen.selectResource((short) 15);

				splashImages = BaseScreen.getSprite((short) 0);
				break;
			}

			// Hint panel: labelTable[9] wrapped to 95×70 and drawn 15 pixels lower through
			// panelOffset.
			case 13:
			{
				BaseScreen.loadResource((short) 10, null);
				cardImages = loadArray(0);
				BaseScreen.unloadResource((short) 10);
				BaseScreen.unloadResource((short) 11);

				BaseScreen.loadResource((short) 3, null);
				BaseScreen.loadResource((short) 8, null);
				BaseScreen.loadResource((short) 9, null);

				BaseScreen.selectResource((short) 3);
				textFont = BaseScreen.getFont((short) 0);
				BaseScreen.selectResource((short) 8);
				buttonImages = BaseScreen.getSprite((short) 0);
				BaseScreen.selectResource((short) 9);
				hintImages = BaseScreen.getSprite((short) 0);

				firstPageOffset = 1;
				textArea[2] = 95;
				textArea[3] = 70;
				pages = BaseScreen.wrapText((String) labelTable[9], textArea, textFont, true);
				panelOffset = 15;
				layoutMode = 4;

				leftLabelIndex = 9;
				rightLabelIndex = 3;
				break;
			}

			// Purchase messages sharing one text table: 26 to 28 use title 4 and bodies 0 to 2, 29
			// uses title 5 and body 3.
			case 26:
			case 27:
			case 28:
			case 29:
			{
				messageShown = true;

				BaseScreen.loadResource((short) 1, null);
				BaseScreen.loadResource((short) 3, null);
				BaseScreen.loadResource((short) 7, null);

				short descriptor[] = new short[1];

				descriptor[0] = JAMDATSolitaire2.messageTextId;

				BaseScreen.loadResource(JAMDATSolitaire2.messageTextId, null);
				BaseScreen.loadResource((short) 26, descriptor);

				BaseScreen.selectResource((short) 1);
				smallFont = BaseScreen.getFont((short) 0);
				BaseScreen.selectResource((short) 3);
				textFont = BaseScreen.getFont((short) 0);
				BaseScreen.selectResource((short) 7);
				arrowImages = BaseScreen.getSprite((short) 0);
				BaseScreen.selectResource((short) 26);
				messageTexts = (Object[]) BaseScreen.getData((short) 0);

				if(state == 29)
				{
					layoutMode = 3;
					title = (String) messageTexts[5];

					textArea[2] = 119;
					textArea[3] = 120;

					pages = BaseScreen.wrapText((String) messageTexts[3], textArea, textFont, true);
					rightLabelIndex = 5;
				}
				else if(state == 26)
				{
					layoutMode = 3;
					title = (String) messageTexts[4];

					textArea[2] = 119;
					textArea[3] = 120;

					pages = BaseScreen.wrapText((String) messageTexts[0], textArea, textFont, true);
					leftLabelIndex = 11;
				}
				else if(state == 27)
				{
					layoutMode = 3;
					title = (String) messageTexts[4];

					textArea[2] = 119;
					textArea[3] = 120;

					pages = BaseScreen.wrapText((String) messageTexts[1], textArea, textFont, true);
					leftLabelIndex = 11;
				}
				else if(state == 28)
				{
					layoutMode = 3;
					title = (String) messageTexts[4];

					textArea[2] = 119;
					textArea[3] = 120;

					pages = BaseScreen.wrapText((String) messageTexts[2], textArea, textFont, true);
					leftLabelIndex = 11;
					rightLabelIndex = 5;
				}
				break;
			}

			default:
				break;
		}

		switch(layoutMode)
		{
			default:
				break;

			case 0:
				// Markers flank each row's centred text: half is half the text width plus 1, so
				// for a 40-pixel label half is 21, the left marker goes at 64 - 21 - 11 = 32 and
				// the right one at 85.
				rowPositions = new int[2][itemCount];
				for(int l = 0; l < itemCount; l++)
				{
					int half = BaseScreen.textWidth(smallFont, rowTexts[l]) / 2 + 1;

					rowPositions[0][l] = 64 - half - 11;
					rowPositions[1][l] = 64 + half;
				}

				listY = 0;
				listX = 128;
				animPeriod = 9;
				frameDelay = 20;
				break;

			case 3:
				// pageCount drives the page indicator in paintScreen and the limits in scrollPage.
				pageCount = pages.size();

				if(pageCount > 0)
				{
					listY = 0;
					listBaseY = 149;
					listX = 128;
					animPeriod = 10;
					frameDelay = 2;
				}

				// This runs after the state switch, so every layout 3 state gets right label 0,
				// except 28 and 29, which keep the 5 set above.
				if(state != 28 && state != 29)
					rightLabelIndex = 0;
				break;

			case 4:
				listY = 4;
				listBaseY = 41;
				listX = 120;
				animPeriod = 76;
				frameDelay = 20;
				break;
		}

		// Soft key labels
		if(leftLabelIndex != -1)
			j = 5;

		if(rightLabelIndex != -1)
			k = 5;

		// Start/update the soft key labels to the appropriate state's requested display
		setSoftKey(0, leftLabelIndex != -1 ? (String) labels[leftLabelIndex] : null, hitAreas[0], j);
		setSoftKey(1, rightLabelIndex != -1 ? (String) labels[rightLabelIndex] : null, hitAreas[1], k);

		if(layoutMode == 0)
		{
			BaseScreen.positionSprite(cardImages, cardX, cardY);
		}

		// refreshLayout also repaints; needsRepaint tells the next updateTimers tick to report the
		// screen ready.
		refreshLayout();
		needsRepaint = true;
	}

	/**
	 * In layout 0 places the selection markers on the selected row relative to the scroll window:
	 * row 2 with offset 0 gives 60 + 13*2 + 4 = 90. Every layout mode ends with a repaint.
	 */
	public void refreshLayout()
	{
		switch(layoutMode)
		{
			default:
				break;

			case 0:
				listBaseY = rowY + rowSpacing * (selectedRow - scrollOffset) + 4;
				break;
		}

		BaseScreen.repaintAll();
	}

	/**
	 * Paints in a fixed order: tiled background, then the transition frame or the top panel or
	 * splash, then the layout's content, then its selection and scroll markers.
	 */
	public void paintScreen(Graphics g2D)
	{
		if(state == 23)
			return;

		// Fill the background with the tile image
		if(state != 12 && !firstRun)
		{
			// Tiles 26 wide and 34 tall cover the 128×160 screen, at x 0 to 104 and y 0 to 136.
			for(int i = 0; i < 160; i += 34)
			{
				for(int k = 0; k < 128; k += 26)
					g2D.drawImage(tileImage, k, i, Graphics.TOP | Graphics.LEFT);
			}
		}

		// If transitioning then display the background image and return
		if(state == 24)
		{
			// transitionDone is set only after this frame is drawn, so the pending state is loaded
			// on a later timer tick with the background already on screen.
			g2D.drawImage(JAMDATSolitaire2.backgroundImage, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
			transitionDone = true;
			return;
		}

		if(state != 12 && state != 13)
			BaseScreen.drawFrame(g2D, panelImages, 16, 0, 0);
		else if(state == 12)
			BaseScreen.drawSprite(g2D, splashImages);

		switch(layoutMode)
		{
			// Draw a card display with rows of menu items
			case 0:
			{
				BaseScreen.drawSprite(g2D, cardImages);

				if(state == 9 || state == 11 || state == 1)
					BaseScreen.drawFrame(g2D, panelImages, 16, 36, 1);

				switch(state)
				{
					case 11:
					BaseScreen.drawFrame(g2D, optionImages, 4, optionOffsets[selectedOption], selectedOption);
					BaseScreen.drawFrame(g2D, panelImages, 16, 108, 2);
					break;

					default:
					break;
				}

				// At most visibleRows rows are drawn, starting at scrollOffset.
				int j2 = itemCount < visibleRows ? itemCount : visibleRows;

				for(int l1 = 0; l1 < j2; l1++)
				{
					drawPoint[0] = 64;
					drawPoint[1] = rowY + rowSpacing * l1;

					BaseScreen.drawString(g2D, smallFont, rowTexts[l1 + scrollOffset], drawPoint, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			}

			case 3:
			{
				drawPoint[0] = 64;
				drawPoint[1] = cardY;

				BaseScreen.drawString(g2D, smallFont, title, drawPoint, Graphics.TOP | Graphics.HCENTER);

				// selectedRow is the page index; each page is a Vector of lines drawn 12 pixels
				// apart from y 30.
				Vector vector = (Vector) pages.elementAt(selectedRow);
				int j1 = vector.size();

				for(int k2 = 0; k2 < j1; k2++)
				{
					drawPoint[0] = 3;
					drawPoint[1] = 30 + 12 * k2;

					BaseScreen.drawString(g2D, textFont, (String) vector.elementAt(k2), drawPoint, Graphics.TOP | Graphics.LEFT);
				}
				break;
			}

			case 4:
				switch(state)
				{
					case 13:
						BaseScreen.drawFrame(g2D, cardImages, cardX, cardY, focusIndex);
						BaseScreen.drawFrame(g2D, panelImages, 16, 36, 1);
						break;

					default:
					if(optionImages != null)
						BaseScreen.drawFrame(g2D, optionImages, cardX, optionX[selectedOption], selectedOption);

					if(cardImages != null)
						BaseScreen.drawFrame(g2D, cardImages, cardX, cardY, selectedOption);
					break;
				}
				break;

			default:
				break;
		}

		// Now draw the selection and scroll markers of the layout
		switch(layoutMode)
		{
			default:
				break;

			case 0:
			{
				// The selected row is drawn again between its two animated markers, at the
				// listBaseY computed by refreshLayout.
				BaseScreen.drawFrame(g2D, buttonImages, rowPositions[0][selectedRow], listBaseY, animFrame);

				drawPoint[0] = 64;
				drawPoint[1] = rowY + rowSpacing * (selectedRow - scrollOffset);
				BaseScreen.drawString(g2D, smallFont, rowTexts[selectedRow], drawPoint, Graphics.TOP | Graphics.HCENTER);

				BaseScreen.drawFrame(g2D, buttonImages, rowPositions[1][selectedRow], listBaseY, animFrame);

				int j = visibleRows;

				if(itemCount > j)
				{
					// Just below the last visible row. With 6 rows this gives 60+78+3 = 141.
					int l2 = MENU_ITEM_Y + j * MENU_ITEM_HEIGHT + 3;

					// At the first row the left marker shows a static frame 2, otherwise frame 0
					// bobbing one pixel with animFrame; the right marker does the same with frames
					// 3 and 1 at the last row.
					if(selectedRow == 0)
						BaseScreen.drawFrame(g2D, scrollImages, 64 - scrollImageWidth - 1, l2, 2);
					else
						BaseScreen.drawFrame(g2D, scrollImages, 64 - scrollImageWidth - 1, l2 - animFrame % 2, 0);

					if(selectedRow == itemCount - 1)
						BaseScreen.drawFrame(g2D, scrollImages, 65, l2, 3);
					else
						BaseScreen.drawFrame(g2D, scrollImages, 65, l2 - animFrame % 2, 1);
				}
				break;
			}

			case 3:
				// With frameDelay 2 here animFrame alternates 0 and 1, so each arrow shifts one
				// pixel; at the first or last page a static frame (2 or 3) is drawn instead.
				if(pageCount > 1)
				{
					if(selectedRow > 0)
						BaseScreen.drawFrame(g2D, arrowImages, 4 - animFrame, 149, 0);
					else
						BaseScreen.drawFrame(g2D, arrowImages, 4, 149, 2);

					// The page number is right-aligned at x 30 and "/total" left-aligned at x 31,
					// forming text such as "2/5".
					drawPoint[0] = 30;
					drawPoint[1] = 147;
					BaseScreen.drawString(g2D, textFont, String.valueOf(selectedRow + 1), drawPoint, Graphics.TOP | Graphics.RIGHT);

					drawPoint[0] = 31;
					drawPoint[1] = 147;
					BaseScreen.drawString(g2D, textFont, "/" + pageCount, drawPoint, Graphics.TOP | Graphics.LEFT);

					if(selectedRow < pageCount - 1)
						BaseScreen.drawFrame(g2D, arrowImages, 48 + animFrame, 149, 1);
					else
						BaseScreen.drawFrame(g2D, arrowImages, 48, 149, 3);
				}
				break;

			case 4:
			{
				BaseScreen.drawFrame(g2D, hintImages, 4, 41 + panelOffset, 0);
				BaseScreen.drawFrame(g2D, buttonImages, 12, 41 + panelOffset, animFrame);
				// The four corner buttons run the same 20-frame cycle, each offset 2 frames from
				// the previous.
				BaseScreen.drawFrame(g2D, buttonImages, 12, 123 + panelOffset, (animFrame + 2) % 20);
				BaseScreen.drawFrame(g2D, buttonImages, 106, 41 + panelOffset, (animFrame + 4) % 20);
				BaseScreen.drawFrame(g2D, buttonImages, 106, 123 + panelOffset, (animFrame + 6) % 20);

				if(pages != null)
				{
					Vector vector1 = (Vector) pages.elementAt(0);
					int k1 = vector1.size();
					for(int i3 = 0; i3 < k1; i3++)
					{
						drawPoint[0] = 64;
						// firstPageOffset 1 leaves one line empty, so with panelOffset 15 the
						// first line lands at y 50 + 15 + 12 = 77.
						drawPoint[1] = 50 + panelOffset + 12 * (i3 + firstPageOffset);
						BaseScreen.drawString(g2D, textFont, (String) vector1.elementAt(i3), drawPoint, Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
			break;
		}
	}

	// -9997 and -9996 are the soft keys, 48..57 the digit keys
	public void handleKey(int i)
	{
		switch(state)
		{
			default:
				break;

			// About screen: digits are ignored, the left soft key goes back to the main menu, and
			// other keys turn pages.
			case 0:
				if(i >= KEY_NUM0 && i <= KEY_NUM9)
					return;

				if(i == -9997)
				{
					changeState(9);
					break;
				}
				scrollPage(i);
				break;

			case 1:
				// Only '1' picks a game (option 0); '2' to '5' open purchase message 27, which
				// returns here.
				if(i >= '1' && i <= '5')
				{
					if(i - '1' == 0)
						selectOption(i - '1');
					else
					{
						returnState = 1;
						changeState(27);
					}
					return;
				}

				// These two digit codes are dropped. Other unmatched codes reach moveCursor, which
				// acts only on UP and DOWN.
				if(i == KEY_NUM8 || i == KEY_NUM6)
					return;

				switch(i)
				{
					case -9997:
						changeState(9);
						return;

					case -9996:
						if(selectedRow == 0)
							selectOption(0);
						else
						{
							returnState = 1;
							changeState(27);
						}
						return;

					default:
						moveCursor(i);
						break;
				}
				break;

			case 4:
				if(i >= KEY_NUM0 && i <= KEY_NUM9)
					return;

				if(i == -9997)
				{
					// nextAction 2 makes the transition end with startGame(selectedOption, false)
					// instead of entering state 23.
					nextAction = 2;
					changeState(23);
					break;
				}
				scrollPage(i);
				break;

			case 5:
				if(i >= KEY_NUM0 && i <= KEY_NUM9)
					return;

				if(i == -9997)
				{
					changeState(9);
					break;
				}
				scrollPage(i);
				break;

			case 9:
			{
				switch(i)
				{
					// Digits 1 to 6 lead to the same states as picking rows 0 to 5 with the right
					// soft key.
					case KEY_NUM1:
						changeState(1);
						return;

					case KEY_NUM2:
					case KEY_NUM3:
						changeState(26);
						return;

					case KEY_NUM4:
						changeState(0);
						return;

					case KEY_NUM5:
						changeState(5);
						return;

					case KEY_NUM6:
						changeState(13);
						return;

					default:
					{
						// Only KEY_NUM9 is dropped here; other codes go on to the soft key check
						// and then to moveCursor.
						if(i > KEY_NUM8 && i <= KEY_NUM9)
							return;

						switch(i)
						{
							case -9996:
							switch(selectedRow)
							{
								case 0:
									changeState(1);
									return;

								case 1:
								case 2:
									changeState(26);
									return;

								case 3:
									changeState(0);
									return;

								case 4:
									changeState(5);
									return;

								case 5:
									changeState(13);
									return;

								default:
									break;
							}
							break;

							default:
							break;
						}

						moveCursor(i);
					}
					break;
				}
				break;
			}

			case 11:
			{
				switch(i)
				{
					case KEY_NUM1:
						returnState = 11;
						changeState(26);
						return;

					case KEY_NUM2:
						// Starts the game directly, without passing through the transition state.
						app.gameScreen.startGame(selectedOption, true);
						return;

					default:
					{
						// Keys 3 to 9 are dropped.
						if(i > KEY_NUM2 && i <= KEY_NUM9)
							return;

						switch(i)
						{
							case -9997:
							changeState(1);
							return;

							case -9996:
							switch(selectedRow)
							{
								case 0:
									returnState = 11;
									changeState(26);
									return;

								case 1:
									app.gameScreen.startGame(selectedOption, true);
									return;

								default:
									break;
							}
							break;

							default:
							break;
						}

						moveCursor(i);
					}
					break;
				}
				break;
			}

			case 13:
			{
				switch(i)
				{
					case -9997:
						// Goes back to returnState, which is 9 when the hint screen was opened
						// from the main menu.
						changeState(returnState);
						break;

					case -9996:
						changeState(28);
						break;

					default:
						break;
				}
				break;
			}

			// Transition nop state. Return with no action.
			case 24:
			return;

			// The left soft key returns to the screen that opened the message, 9 or 11; with any
			// other returnState it does nothing.
			case 26:
			if(i == -9997)
			{
				switch(returnState)
				{
					case 9:
					changeState(9);
					break;

					case 11:
					changeState(11);
					break;

					default:
					break;
				}
			}
			else if(i == -9996)
			{
				// When the browser opens the app shuts down; otherwise the screen goes back as
				// with the left key.
				buyUri = app.getAppProperty("BUY-URI");

				if(app.openBrowser(buyUri))
					app.shutdown();
				else
				{
					switch(returnState)
					{
						case 9:
							changeState(9);
							break;

						case 11:
							changeState(11);
							break;

						default:
						break;
					}
				}
			}
			break;

			case 27:
			// The left key acts only when the message was opened from the game choice menu.
			if(i == -9997 && returnState == 1)
			{
				changeState(1);
			}
			else if(i == -9996)
			{
				buyUri = app.getAppProperty("BUY-URI");

				if(app.openBrowser(buyUri))
					app.shutdown();
				else
					changeState(1);
			}
			break;

			case 28:
			// In 28 and 29 the left key ends the app; a failed browser open in 28 moves on to 29.
			if(i == -9997)
			{
				app.shutdown();
			}
			else if(i == -9996)
			{
				buyUri = app.getAppProperty("BUY-URI");

				if(app.openBrowser(buyUri))
					app.shutdown();
				else
					changeState(29);
			}
			break;

			case 29:
			if(i == -9997)
			{
				app.shutdown();
			}
			break;
		}
	}

	// Moves the menu cursor up or down, scrolling the visible rows when needed
	private void moveCursor(int i)
	{
		switch(i)
		{
			default:
				break;

			// UP steps the cursor back one row and shifts the window back when the cursor
			// would leave its top. Row 0 is the limit.
			case UP:
			if(selectedRow - 1 != -1)
			{
				if(selectedRow - 1 >= scrollOffset)
					selectedRow--;
				else if(selectedRow - 1 < scrollOffset && selectedRow - 1 >= 0)
				{
					selectedRow--;
					scrollOffset--;
				}
			}
			refreshLayout();
			break;

			// DOWN mirrors UP: it stops at the last row and scrolls when the cursor would pass the
			// window's bottom, so with 8 rows, 6 shown and offset 0, moving from row 5 to 6 raises
			// scrollOffset to 1.
			case DOWN:
			if(selectedRow + 1 != itemCount)
			{
				if(selectedRow + 1 < scrollOffset + visibleRows)
					selectedRow++;
				else if(selectedRow + 1 >= scrollOffset + visibleRows && selectedRow + 1 < itemCount)
				{
					selectedRow++;
					scrollOffset++;
				}
			}
			refreshLayout();
			break;
		}
	}

	// Steps back or forward through the text pages
	private void scrollPage(int i)
	{
		// In layout 3, selectedRow serves as the page index. LEFT steps back and RIGHT steps
		// forward, and with a single page the keys are ignored.
		if(pageCount > 1)
			switch(i)
			{
				default:
					break;

				case LEFT:
					if(selectedRow > 0)
					{
						selectedRow--;
						BaseScreen.repaintAll();
					}
					break;

				case RIGHT:
					if(selectedRow < pageCount - 1)
					{
						selectedRow++;
						BaseScreen.repaintAll();
					}
					break;
			}
	}

	/**
	 * Called with the current time on every tick; the splash, transition and animation each keep
	 * their own timing here.
	 */
	public void updateTimers(long l)
	{
		// Reports the screen ready once after each completed changeState or activation.
		if(needsRepaint)
		{
			needsRepaint = false;
			GameMidlet.setScreenReady(true);
		}

		switch(state)
		{
			case 12:
				if(!introTimer.started)
				{
					// On the first splash tick the timer starts and the current offscreen image is
					// kept as backgroundImage, which the transition frame later draws.
					introTimer.start(l);
					JAMDATSolitaire2.backgroundImage = BaseScreen.offscreenImage;
					break;
				}

				if(introTimer.hasElapsed(l))
				{
					introTimer.reset();
					changeState(9);
				}
				break;

			case 23:
				return;

			case 24:
				// changeState(pendingState) now passes the transition check because transitionDone
				// is true; clearing it afterwards makes the next change transition again.
				if(transitionDone)
				{
					if(nextAction == 1)
					{
						app.gameScreen.startGame(selectedOption, true);
						nextAction = 0;
					}
					else if(nextAction == 2)
					{
						app.gameScreen.startGame(selectedOption, false);
						nextAction = 0;
					}
					else
						changeState(pendingState);

					if(soundFlag)
						soundFlag = false;

					transitionDone = false;
				}
				break;

			default:
				// Other states advance animFrame every mainTimer period (150 passed to its Timer)
				// and repaint.
				if(!mainTimer.started)
					mainTimer.start(l);

				if(mainTimer.hasElapsed(l))
				{
					mainTimer.counter = 0;

					if(++animFrame == frameDelay)
						animFrame = 0;

					BaseScreen.repaintAll();
				}
				break;
		}
	}

	/**
	 * Activation allocates drawPoint, enters the state named by returnTarget and creates the
	 * splash and animation timers read by updateTimers; deactivation tears everything down.
	 */
	public void setActive(boolean flag)
	{
		if(flag)
		{
			drawPoint = new int[2];

			switch(returnTarget)
			{
				case 1:
				changeState(1);
				returnTarget = 23;
				break;

				case 4:
				changeState(4);
				returnTarget = 23;
				break;

				case 28:
				changeState(28);
				// 28 is kept, so every later activation opens the purchase message again.
				returnTarget = 28;
				break;

				default:
				break;
			}

			introTimer = new Timer(SPLASH_DISPLAY_TIME);
			mainTimer = new Timer(150);

			needsRepaint = true;
		}
		else
		{
			// Drops references and sounds and unloads shared and per-state resources; firstRun set
			// below makes the next changeState reload the shared set.
			drawPoint = null;
			arrowImages = null;
			scrollImages = null;
			panelImages = null;
			cardImages = null;
			buttonImages = null;
			tileImage = null;
			labels = null;
			menuLabels = null;
			labelTable = null;
			textTable = null;
			optionImages = null;
			pages = null;
			hintImages = null;
			smallFont = null;
			bigFont = null;
			textFont = null;
			optionX = null;
			optionOffsets = null;
			sizes = null;
			messageTexts = null;

			GameMidlet.getSoundManager().stopAll();
			GameMidlet.getSoundManager().releaseAll();

			BaseScreen.unloadResource((short) 1);
			BaseScreen.unloadResource((short) 2);
			BaseScreen.unloadResource((short) 3);
			BaseScreen.unloadResource((short) 4);
			BaseScreen.unloadResource((short) 5);
			BaseScreen.unloadResource((short) 7);
			BaseScreen.unloadResource((short) 8);
			BaseScreen.unloadResource((short) 9);
			BaseScreen.unloadResource((short) 10);
			BaseScreen.unloadResource((short) 11);
			BaseScreen.unloadResource(JAMDATSolitaire2.panelArtId);
			BaseScreen.unloadResource(JAMDATSolitaire2.scrollArtId);
			BaseScreen.unloadResource((short) 15);
			BaseScreen.unloadResource((short) 16);
			BaseScreen.unloadResource(JAMDATSolitaire2.aboutTextId);
			BaseScreen.unloadResource(JAMDATSolitaire2.helpTextId);
			BaseScreen.unloadResource((short) 20);
			BaseScreen.unloadResource((short) 0);
			BaseScreen.unloadResource((short) 26);
			BaseScreen.unloadResource(JAMDATSolitaire2.messageTextId);

			// Layout 2 matches no layout case, so nothing is laid out until a state is set again.
			layoutMode = 2;
			state = 23;
			firstRun = true;
		}
	}

	/**
	 * For each key with bit 1 set, draws panel frame 4 + i behind it when bit 4 is set and bit 2
	 * is clear, then its label in bigFont at x 2 left-aligned or x 126 right-aligned.
	 */
	public void paintSoftKeys(Graphics g)
	{
		for(int i = 0; i < 2; i++)
		{
			if((softKeyFlags[i] & 1) != 0)
			{
				if((softKeyFlags[i] & 4) != 0 && (softKeyFlags[i] & 2) == 0)
				{
					BaseScreen.drawFrame(g, panelImages, hitAreas[i][0], 149, 4 + i);
				}

				int k = i == 0 ? 2 : 126;
				int anchor = i == 0 ? Graphics.LEFT : Graphics.RIGHT;

				BaseScreen.drawString(g, bigFont, softKeyLabels[i], new int[] {k, 148}, Graphics.TOP | anchor);
			}
		}
	}

	/**
	 * Selects resource 10 and returns its sprite 0 for 0 or sprite 1 for 2, null otherwise;
	 * callers load resource 10 first.
	 */
	private Object[] loadArray(int i)
	{
		BaseScreen.selectResource((short) 10);
		switch(i)
		{
			case 0:
				return BaseScreen.getSprite((short) 0);

			case 2:
				return BaseScreen.getSprite((short) 1);

			default:
				return null;
		}
	}

	/**
	 * Selects resource 11 and returns its sprite 2 for option 0, null for any other; callers load
	 * resource 11 first.
	 */
	private Object[] loadOptions(int i)
	{
		BaseScreen.selectResource((short) 11);
		switch(i)
		{
			case 0:
			return BaseScreen.getSprite((short) 2);

			default:
			return null;
		}
	}
}
