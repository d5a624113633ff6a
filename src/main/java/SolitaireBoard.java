/*
 * Runs a card-solitaire board: startGame deals 52 cards into 13 piles, handleKey moves a cursor
 * that picks up and drops runs, and updateTimers animates the deal and card flips and keeps the
 * game clock. Each pile is an int array whose slot 0 holds its rule bits and cursor state, so
 * findValidMoves, canStack and the painters all read the same word. A move is previewed before it
 * is committed: copyRun writes the held run above the target's top and raises only pendingTop, and
 * completeMove then moves pileTop to match. setActive(true) must load art and sounds before
 * painting, and setActive(false) drops the pile arrays, so startGame must run again before the
 * board is used.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

final public class SolitaireBoard extends BaseScreen
{
	/**
	 * Owning app object: it supplies settings such as drawThreeEnabled and soundEnabled, holds
	 * per-game gameInProgress and bestTimes, and performs screen switches.
	 */
	private JAMDATSolitaire2 app;

	public String message = "";
	private static int sequenceNumber = 0;
	private static int spareValue = 1;

	/**
	 * Copied from the app setting at each startGame; when true a deal moves three cards and the
	 * waste pile 1 fans them sideways.
	 */
	private boolean drawThree;
	/**
	 * moveCount rises once per drop onto a pile carrying flagOnlyEmptyTarget and is drawn in the
	 * HUD. Only gameType 0 has setup code in startGame.
	 */
	public int moveCount, gameType;
	/**
	 * 0 while the deal animates, 1 in play, 2 while the pause dialog is up, 3 once the exit key is
	 * taken; handleKey and updateTimers branch on it first.
	 */
	private int phase;
	/**
	 * Milliseconds at which the clock began; 0 means not started, and updateTimers sets it on its
	 * first one-second tick if the deal has not.
	 */
	private long clockStart;
	/**
	 * elapsedSeconds is savedSeconds plus whole seconds since clockStart; savedSeconds is -1 while
	 * the board is unloaded and 0 after startGame.
	 */
	public long savedSeconds, elapsedSeconds;

	/**
	 * Each pile array has fillLimit + 1 slots because slot 0 carries the rule word and cards
	 * occupy slots 1 to 52.
	 */
	private static int fillLimit = 52, pileWidth = 5 * 52, rowGap = 5, cardSpacing = 13 * 4, cardInset = 4;
	private static int shiftDown = cardSpacing * -1, shiftUp = -48, noPile = -1;
	private static int hudX;

	private Object[] HUDImages;
	private Object[] menuImages;
	private Object[] cardImages;
	private Object[] suitImages;
	private Object[] counterImages;

	public Object[] textFont;

	/**
	 * pileCards[p][1..pileTop[p]] are the cards; pileX and pileY give the screen point of each
	 * slot, with slot 0 the base point set by setLayout.
	 */
	public int
			themeIndex, cardFrameBase, backgroundColor, highlightColor, borderColor, pickSoundId, moveSoundId,
			pileCards[][], pileX[][], pileY[][];
	/**
	 * pileTop is the committed top and pendingTop the top as previewed while a run hovers;
	 * pileCapacity and moveLimit cap how many cards one move may bring in or take out;
	 * heldFromPile and heldFromCard mark the held run's start; visibleFrom is the first fanned
	 * slot; the neighbor arrays drive the cursor keys; pickedPiles lists up to three piles with a
	 * card mid-flip; dealPile and dealCard are the deal cursor.
	 */
	private int
			selectedPile, selectedCardIndex, pileCapacity[], moveLimit[], pileCount,
			heldFromPile, heldFromCard, spreadX[], spreadY[],
			pileTop[], pendingTop[], visibleFrom[],
			downPile[], upPile[], leftPile[], rightPile[],
			spareInts[], pickedPiles[], dealPile, dealCard, maxDepth;

	/**
	 * When true the cursor may rest on any pile, piles are painted without their disabled look,
	 * and a drop is checked with canStack and reverted if it fails.
	 */
	public boolean rulesRelaxed;
	private boolean autoFlipped = false;
	/**
	 * Nonzero makes updateTimers run an animation step every tickDelay ms; -1 also lets it seed
	 * lastTick.
	 */
	private int pendingAction = 0;
	/**
	 * Nonzero makes updateTimers advance the clock; -1 also lets it seed lastSecondTick.
	 */
	private int timerState = 0;
	private int tickDelay = 0;
	/**
	 * 0 means unseeded; each is seeded only while pendingAction or timerState is -1.
	 */
	private long lastTick = 0;
	private long lastSecondTick = 0;
	/**
	 * Lock state for tryClaim, which pairs the start and the end of a flip animation.
	 */
	private int lockOwner = -1;
	private boolean locked = false;
	private boolean restartPending;
	private int undoCount = 0;
	private String dialogLineOne, dialogLineTwo, labelOne, labelTwo;
	/**
	 * Set when setActive finishes loading, so the next updateTimers call reports the screen ready
	 * once.
	 */
	private boolean menuPending = false;
	private int failedMoves = 0;

	private Object[] spareSlots;
	private boolean endingDrawn;
	/**
	 * Set by the exit key; once the phase-3 frame has been painted (endingDrawn), updateTimers
	 * switches to the menu and clears it.
	 */
	private static boolean finishPending = false;
	private static boolean spareFlag = false;
	private static int spareCount = 0;

	/**
	 * Rule bits of a pile's slot-0 word; bits 16 to 19 are left for the cursor state that setFlags
	 * writes. flagRecycleTop marks a pile that deals when full, flagRecycleBottom one that
	 * recycles when empty.
	 */
	private final int flagNoEmptyPile = 1 << 28, flagMustBeOneLess = 1 << 29,
			flagMustBeOneMore = 1 << 30, flagOnlyEmptyTarget = 1 << 31,
			flagSameColorBlocked = 1 << 24, flagSameSuitBlocked = 1 << 25,
			flagRecycleTop = 1 << 20, flagRecycleBottom = 1 << 21;
	private static final int deckSizes[] =
			{6, 9, 6, 4, 6};
	public SolitaireBoard(JAMDATSolitaire2 app)
	{
		this.app = app;
		savedSeconds = -1;
		phase = 1;
		hudX = 0;
		endingDrawn = false;
	}

	// Card words: rank in the low byte, suit in 0xf00, face state in 0xf000.
	// Slot 0 of each pile holds the pile's rule flags and its cursor state in 0xf0000.
	private void pushCard(int pile, int card, int droppable, int movable)
	{
		// The pre-increment keeps cards out of slot 0; pendingTop moves in step so a pile with no
		// preview still has none.
		pileCards[pile][++pileTop[pile]] = card | droppable | movable;
		pendingTop[pile]++;
	}

	private void copyRun(int from, int to, int count)
	{
		// Copies the top count cards of from into the slots just above to's top without changing
		// either pileTop, so the source still owns them and only to's preview grows. Example: from
		// top 7, count 3 copies slots 5 to 7 into to's slots top+1 to top+3 and sets
		// pendingTop[to] to top+3.
		System.arraycopy(pileCards[from], pileTop[from] - count + 1, pileCards[to], pileTop[to] + 1, count);
		pendingTop[to] = pileTop[to] + count;
	}

	private void pushRange(int pile, int from, int to, int droppable, int movable)
	{
		// Pushes ranks from..to with the same bits; startGame calls it with 1..13 once per suit.
		for (int i = from; i <= to; i++)
		{
			pushCard(pile, i, droppable, movable);
		}
	}

	private void drawCard(Graphics g, int pile, int cardIndex, int hintState, boolean setsBack)
	{
		// hintState is the pile's cursor state (131072 disabled, 196608 for the selected pile,
		// other values normal); setsBack draws both corners of a face-up card, false only the top
		// corner, for cards partly covered in a fan.
		int cardX = pileX[pile][cardIndex];
		int cardY = pileY[pile][cardIndex];

		if (cardIndex == 0) // Slot 0 is the empty pile placeholder
		{
			// An empty disabled pile is filled with the background color, any other empty pile
			// with the highlight color.
			switch (hintState)
			{
			case 131072:
				g.setColor(backgroundColor);
				g.fillRect(cardX + 1, cardY + 1, 13, 21);
				g.setColor(borderColor);
				g.drawRect(cardX + 1, cardY + 1, 13, 21);
				break;
			default:
				g.setColor(highlightColor);
				g.fillRect(cardX + 1, cardY + 1, 13, 21);
				g.setColor(borderColor);
				g.drawRect(cardX + 1, cardY + 1, 13, 21);
				break;
			}
			// The suit nibble of the rule word picks the icon for an empty pile; a word with none
			// of the four suit values gets no icon.
			switch (getSuitBits(pile, cardIndex))
			{
			case 1 << 8:
				BaseScreen.drawFrame(g, suitImages, cardX + 5, cardY + 8, 27);
				break;
			case 1 << 9:
				BaseScreen.drawFrame(g, suitImages, cardX + 5, cardY + 8, 28);
				break;
			case 1 << 8 | 1 << 8 | 1 << 10:
				BaseScreen.drawFrame(g, suitImages, cardX + 5, cardY + 8, 26);
				break;
			case 1 << 9 | 1 << 9 | 1 << 10:
				BaseScreen.drawFrame(g, suitImages, cardX + 5, cardY + 8, 29);
				break;
			}
		}
		else
			switch (getKind(pile, cardIndex))
			{
			// Kind 0 cards use card-back frames offset by cardFrameBase; the selected pile's top
			// card gets frame 4.
			case 0:
				switch (hintState)
				{
				case 131072:
					BaseScreen.drawFrame(g, cardImages, cardX, cardY, cardFrameBase);
					break;
				case 196608:
					if (cardIndex == pileTop[pile])
						BaseScreen.drawFrame(g, cardImages, cardX, cardY, 4);
					else
						BaseScreen.drawFrame(g, cardImages, cardX, cardY, 2 + cardFrameBase);
					break;
				default:
					BaseScreen.drawFrame(g, cardImages, cardX, cardY, 2 + cardFrameBase);
					break;
				}
				break;
			// Kinds 1<<12 and 1<<13 are the two middle steps of the flip that updateTimers
			// animates, each with its own frame.
			case 4096:
				BaseScreen.drawFrame(g, cardImages, cardX, cardY, 5 + cardFrameBase);
				break;
			case 1 << 13:
				BaseScreen.drawFrame(g, cardImages, cardX, cardY, 7);
				break;
			case 1 << 12 | 1 << 13: // Face-up card
				switch (hintState)
				{
				case 131072:
					BaseScreen.drawFrame(g, cardImages, cardX, cardY, 10);
					break;
				case 196608:
					BaseScreen.drawFrame(g, cardImages, cardX, cardY, 12);
					break;
				default:
					BaseScreen.drawFrame(g, cardImages, cardX, cardY, 11);
					break;
				}
				// Ranks 1 to 13 map to frames 0 to 12; cards whose color bits are 1<<9 use the
				// second set at +13, so a rank-13 card of that color draws frame 25.
				int rankIndex = getRank(pile, cardIndex) - 1;
				if (setsBack)
				{
					switch (getSuitBits(pile, cardIndex))
					{
					case 1 << 8:
						BaseScreen.drawFrame(g, suitImages, cardX + 8, cardY + 3, 27);
						BaseScreen.drawFrame(g, suitImages, cardX + 1, cardY + 15, 27);
						break;
					case 1 << 9:
						BaseScreen.drawFrame(g, suitImages, cardX + 8, cardY + 3, 28);
						BaseScreen.drawFrame(g, suitImages, cardX + 1, cardY + 15, 28);
						break;
					case 1 << 8 | 1 << 8 | 1 << 10:
						BaseScreen.drawFrame(g, suitImages, cardX + 8, cardY + 3, 26);
						BaseScreen.drawFrame(g, suitImages, cardX + 1, cardY + 15, 26);
						break;
					case 1 << 9 | 1 << 9 | 1 << 10:
						BaseScreen.drawFrame(g, suitImages, cardX + 8, cardY + 3, 29);
						BaseScreen.drawFrame(g, suitImages, cardX + 1, cardY + 15, 29);
						break;
					}
					if (getColorBits(pile, cardIndex) == 1 << 9)
					{
						BaseScreen.drawFrame(g, suitImages, cardX + 2, cardY + 3, rankIndex + 13);
						BaseScreen.drawFrame(g, suitImages, cardX + 8, cardY + 15, rankIndex + 13);
					}
					else
					{
						BaseScreen.drawFrame(g, suitImages, cardX + 2, cardY + 3, rankIndex);
						BaseScreen.drawFrame(g, suitImages, cardX + 8, cardY + 15, rankIndex);
					}
				}
				else
				{
					switch (getSuitBits(pile, cardIndex))
					{
					case 1 << 8:
						BaseScreen.drawFrame(g, suitImages, cardX + 8, cardY + 3, 27);
						break;
					case 1 << 9:
						BaseScreen.drawFrame(g, suitImages, cardX + 8, cardY + 3, 28);
						break;
					case 1 << 8 | 1 << 8 | 1 << 10:
						BaseScreen.drawFrame(g, suitImages, cardX + 8, cardY + 3, 26);
						break;
					case 1 << 9 | 1 << 9 | 1 << 10:
						BaseScreen.drawFrame(g, suitImages, cardX + 8, cardY + 3, 29);
						break;
					}
					if (getColorBits(pile, cardIndex) == 1 << 9)
					{
						BaseScreen.drawFrame(g, suitImages, cardX + 2, cardY + 3, rankIndex + 13);
					}
					else
					{
						BaseScreen.drawFrame(g, suitImages, cardX + 2, cardY + 3, rankIndex);
					}
				}
				break;
			}
	}

	private void drawPile(Graphics g, int pile, int hintState, int maxIndex)
	{
		// Cards below visibleFrom all sit on the base point, so when maxIndex is among them
		// drawing that one card covers the rest.
		if (maxIndex < visibleFrom[pile])
		{
			drawCard(g, pile, maxIndex, hintState, true);
		}
		else
		{
			// The waste pile of game 0 fans sideways, so each of its fanned cards shows both
			// corners.
			if (gameType == 0 && pile == 1)
			{
				for (int i = visibleFrom[pile]; i < maxIndex; i++)
				{
					drawCard(g, pile, i, hintState, true);
				}
			}
			else
			{
				for (int i = visibleFrom[pile]; i < maxIndex; i++)
				{
					drawCard(g, pile, i, hintState, false);
				}
			}
			// The card at maxIndex is drawn last and in full; maxIndex 0 draws the empty-pile
			// placeholder.
			drawCard(g, pile, maxIndex, hintState, true);
		}
	}

	private void layoutPile(int pile, boolean usePending)
	{
		int total;
		if (usePending)
			total = pendingTop[pile];
		else
			total = pileTop[pile];
		if (total == 0)
			return;

		// At most spreadX/8 or spreadY/3 cards fan out. Example: a tableau pile with spreadY 50
		// and 7 cards gets min(7, 16) = 7, so visibleFrom is 0 and is clamped to 1 below.
		int visibleCount = Math.min(total, Math.max(spreadX[pile] / 8, spreadY[pile] / 3));
		visibleFrom[pile] = total - visibleCount;
		// Slot 0 holds the rule word, never a card, so the fan starts at 1 at the lowest.
		if (visibleFrom[pile] == 0)
		{
			visibleFrom[pile] = 1;
		}
		int stepX = 0, plainStepY = 0, kindStepY = 0;
		if (spreadX[pile] != 0 && visibleCount > 0)
		{
			stepX = Math.min(spreadX[pile] / visibleCount, 8);
		}
		// Face-up cards step down by spreadY over the fanned count, capped at 10 px, other cards
		// by 3 px; with spreadY 50 and 7 cards each face-up card adds 7 px.
		if (spreadY[pile] != 0 && visibleCount > 0)
		{
			kindStepY = Math.min(spreadY[pile] / visibleCount, 10);
			plainStepY = 3;
		}

		// Hidden cards take the base point and fanned cards step from it. For the waste with
		// spreadX 16 and three or more cards, two fanned slots plus the top card sit at +0, +8 and
		// +16.
		int x = pileX[pile][0], y = pileY[pile][0];
		for (int i = 1; i < visibleFrom[pile]; i++)
		{
			pileX[pile][i] = x;
			pileY[pile][i] = y;
		}

		for (int i = visibleFrom[pile]; i <= total; i++)
		{
			pileX[pile][i] = x;
			pileY[pile][i] = y;
			x += stepX;
			if (getKind(pile, i) == (1 << 12 | 1 << 13))
			{
				y += kindStepY;
			}
			else
			{
				y += plainStepY;
			}
		}
	}

	/**
	 * Rewrites every pile's cursor state from the current hold and, with a hold, previews the run
	 * that would move into each candidate pile via copyRun. Every pile starts disabled (131072)
	 * and is raised only by a rule below. It must run after any commit, because paintScreen and
	 * the cursor keys read these states.
	 */
	private void findValidMoves()
	{
		pileLoop:
		for (int pile = 0; pile < pileCount; pile++)
		{
			setFlags(pile, 131072);
			if (heldFromPile == noPile)
			{
				// Without a hold a non-empty pile that can give cards is selectable, a non-empty
				// pile with moveLimit 0 and flagRecycleTop becomes the deal pile (327680), and an
				// empty pile with flagRecycleBottom becomes the recycle pile (393216) while pile 1
				// has cards.
				if (pileTop[pile] > 0)
				{
					if (moveLimit[pile] > 0)
						setFlags(pile, 65536);
					else
					{
						if ((pileCards[pile][0] & flagRecycleTop) == flagRecycleTop)
							setFlags(pile, 327680);
					}
				}
				else if ((pileCards[pile][0] & flagRecycleBottom) == flagRecycleBottom)
				{
					if (pileTop[1] > 0)
						setFlags(pile, 393216);
				}
			}
			else if (heldFromPile == pile)
				setFlags(pile, 65536);
			else
			{
				// With rules enforced and the top card held, the search walks down the face-up
				// cards and previews the first run canStack accepts. Example: face-up cards at 6
				// to 9, the test fails for 9 and passes for 8, so cards 8 and 9 are copied. A card
				// that is not face-up ends the search with the pile disabled.
				if (!rulesRelaxed && heldFromCard == pileTop[heldFromPile])
				{
					for (int i = pileTop[heldFromPile]; i >= 0; i--)
					{
						if (getKind(heldFromPile, i) != (1 << 12 | 1 << 13))
							continue pileLoop;
						if (canStack(heldFromPile, i, pile))
						{
							copyRun(heldFromPile, pile, pileTop[heldFromPile] - i + 1);
							setFlags(pile, 65536);
							continue pileLoop;
						}
					}
				}
				else
				{
					// Otherwise the run from heldFromCard is previewed even where canStack rejects
					// it, so relaxed play shows it on every pile.
					copyRun(heldFromPile, pile, pileTop[heldFromPile] - heldFromCard + 1);
					if (canStack(heldFromPile, heldFromCard, pile))
						setFlags(pile, 65536);
				}
			}
		}
	}

	private int getColorBits(int pile, int cardIndex)
	{
		// Masking 3<<8 folds the four suit values into two colors: 1<<8 with 1<<8|1<<10, and 1<<9
		// with 1<<9|1<<10.
		return pileCards[pile][cardIndex] & 3 << 8;
	}

	private int getKind(int pile, int cardIndex)
	{
		return pileCards[pile][cardIndex] & 15 << 12;
	}

	private int getSuitBits(int pile, int cardIndex)
	{
		return pileCards[pile][cardIndex] & 15 << 8;
	}

	private int getRank(int pile, int cardIndex)
	{
		return pileCards[pile][cardIndex] & 0xFF;
	}

	// Cursor state of a pile: 65536 selectable, 131072 disabled, 327680 deal, 393216 recycle
	private int getPileFlags(int pile)
	{
		return pileCards[pile][0] & 15 << 16;
	}

	/**
	 * Rebuilds every pile array, deals, sets rules, layout and neighbors, then starts the deal
	 * animation; for any gameType but 0, pileCount keeps its old value.
	 */
	public void startGame(int gameTypeIndex, boolean restartGame)
	{
		failedMoves = 0;
		heldFromPile = noPile;
		gameType = gameTypeIndex;
		clockStart = 0;
		restartPending = false;

		switch (gameType)
		{
		case 0:
			pileCount = 13;
			break;
		}
		pileCards = new int[pileCount][];
		pileTop = new int[pileCount];
		pendingTop = new int[pileCount];
		pileCapacity = new int[pileCount];
		moveLimit = new int[pileCount];
		pileX = new int[pileCount][];
		pileY = new int[pileCount][];
		downPile = new int[pileCount];
		visibleFrom = new int[pileCount];
		pickedPiles = new int[3];
		spareInts = new int[pileCount];
		leftPile = new int[pileCount];
		spreadY = new int[pileCount];
		spreadX = new int[pileCount];
		rightPile = new int[pileCount];
		upPile = new int[pileCount];

		for (int i = 0; i < pileCount; i++)
		{
			pileCards[i] = new int[fillLimit + 1];
			pileX[i] = new int[fillLimit + 1];
			pileY[i] = new int[fillLimit + 1];
		}
		pickedPiles[0] = noPile;
		pickedPiles[1] = noPile;
		pickedPiles[2] = noPile;
		GameMidlet.getSoundManager().stopAll();

		moveCount = 0;
		savedSeconds = 0;
		drawThree = app.drawThreeEnabled;
		autoFlipped = false;
		dealPile = -1;
		dealCard = 1;
		phase = 0;

		switch (gameType)
		{
		case 0:
			// Four suits of 13 ranks put 52 cards in pile 0; after the shuffle, 1 to 7 cards go to
			// piles 6 to 12 with only each new top turned face-up, leaving 24 in pile 0.
			pushRange(0, 1, 13, 1 << 8, 0);
			pushRange(0, 1, 13, 1 << 9, 0);
			pushRange(0, 1, 13, 1 << 9 | 1 << 10, 0);
			pushRange(0, 1, 13, 1 << 8 | 1 << 10, 0);
			shuffle(0);
			moveRun(0, 6, 1);
			setKind(6, 1, 1, 1 << 12 | 1 << 13);
			moveRun(0, 7, 2);
			setKind(7, 2, 2, 1 << 12 | 1 << 13);
			moveRun(0, 8, 3);
			setKind(8, 3, 3, 1 << 12 | 1 << 13);
			moveRun(0, 9, 4);
			setKind(9, 4, 4, 1 << 12 | 1 << 13);
			moveRun(0, 10, 5);
			setKind(10, 5, 5, 1 << 12 | 1 << 13);
			moveRun(0, 11, 6);
			setKind(11, 6, 6, 1 << 12 | 1 << 13);
			moveRun(0, 12, 7);
			setKind(12, 7, 7, 1 << 12 | 1 << 13);
			spreadX[1] = 0;
			break;
		}
		// With 24 cards left in pile 0, maxDepth becomes 25 and the tableau piles, at most 7 deep,
		// leave it there; the deal animation ends when dealCard reaches it.
		maxDepth = 0;
		for (int pile = 0; pile < pileCount; pile++)
		{
			if (pileTop[pile] > maxDepth)
		{
				maxDepth = pileTop[pile] + 1;
			}
		}

		switch (gameType)
		{
		case 0:
			// Arguments are (pile, capacity, moveLimit, rule word). Piles 2 to 5 take one card per
			// move and give none, piles 6 to 12 take and give runs of up to 13, pile 1 gives one
			// card and takes none. setPileLimits overwrites slot 0, so this must precede
			// findValidMoves.
			setPileLimits(2, 1, 0, -1040186880);
			setPileLimits(3, 1, 0, -1040186112);
			setPileLimits(4, 1, 0, -1040185856);
			setPileLimits(5, 1, 0, -1040187136);
			setPileLimits(0, 0, 0, 3145728);
			setPileLimits(1, 0, 1, 0);
			setPileLimits(6, 13, 13, 553648142);
			setPileLimits(7, 13, 13, 553648142);
			setPileLimits(8, 13, 13, 553648142);
			setPileLimits(9, 13, 13, 553648142);
			setPileLimits(10, 13, 13, 553648142);
			setPileLimits(11, 13, 13, 553648142);
			setPileLimits(12, 13, 13, 553648142);
			// Base points are 17 px apart; the top row sits at y 1 and the seven tableau piles at
			// y 25 with a 50 px vertical fan.
			setLayout(0, 4, 1, 0, 0);
			setLayout(1, 21, 1, spreadX[1], 0);
			setLayout(2, 21 + 34, 1, 0, 0);
			setLayout(3, 38 + 34, 1, 0, 0);
			setLayout(4, 55 + 34, 1, 0, 0);
			setLayout(5, 72 + 34, 1, 0, 0);
			setLayout(6, 4, 25, 0, 50);
			setLayout(7, 21, 25, 0, 50);
			setLayout(8, 38, 25, 0, 50);
			setLayout(9, 55, 25, 0, 50);
			setLayout(10, 72, 25, 0, 50);
			setLayout(11, 89, 25, 0, 50);
			setLayout(12, 106, 25, 0, 50);
			// Arguments are (pile, up, right, down, left). Each row's left and right links form a
			// ring, and up links cross between the top row and the tableau in both directions.
			setNeighbors(0, 6, 1, 6, 5);
			setNeighbors(1, 7, 2, 7, 0);
			setNeighbors(2, 9, 3, 9, 1);
			setNeighbors(3, 10, 4, 10, 2);
			setNeighbors(4, 11, 5, 11, 3);
			setNeighbors(5, 12, 0, 12, 4);
			setNeighbors(6, 0, 7, 0, 12);
			setNeighbors(7, 1, 8, 1, 6);
			setNeighbors(8, 1, 9, 1, 7);
			setNeighbors(9, 2, 10, 2, 8);
			setNeighbors(10, 3, 11, 3, 9);
			setNeighbors(11, 4, 12, 4, 10);
			setNeighbors(12, 5, 6, 5, 11);
			break;
		}

		// States must exist before the cursor search below. With rules enforced, piles 0 to 5 are
		// not selectable after a fresh deal (pile 0 has moveLimit 0, piles 1 to 5 are empty), so
		// the cursor starts on pile 6; the search needs some selectable pile or it runs past
		// pileCount.
		findValidMoves();
		for (int pile = 0; pile < pileCount; pile++)
		{
			layoutPile(pile, false);
		}
		selectedPile = 0;
		if (!rulesRelaxed)
			while (getPileFlags(selectedPile) != 65536)
			{
				selectedPile++;
			}
		selectedCardIndex = pileTop[selectedPile];
		app.gameInProgress[gameType] = true;
		elapsedSeconds = savedSeconds;
		SolitaireScreen.transitionDone = true;
		app.setScreen(this);
		// phase was set to 0 above, so this starts the deal at one step per 100 ms.
		if (phase == 0)
		{
			pendingAction = -1;
			tickDelay = 100;
		}
		else if (phase == 1)
			timerState = -1;
	}

	/**
	 * Resets settings and clears progress and the best times of five game types; themeIndex must
	 * be set before setActive reads colors with it.
	 */
	public void initSession()
	{
		themeIndex = 1;
		cardFrameBase = themeIndex;
		app.drawThreeEnabled = true;
		rulesRelaxed = false;
		app.soundEnabled = true;
		app.loading = true;
		app.moveCount = 0;
		for (int g = 0; g < 5; g++)
		{
			app.gameInProgress[g] = false;
			// Five best-time entries per game type.
			for (int i = 0; i < 5; i++)
			{
				app.bestTimes[g][i] = 0;
			}
		}
	}

	/**
	 * Decides whether the run from fromCard to the top of fromPile may land on toPile, using the
	 * rule bits in toPile's slot 0.
	 */
	private boolean canStack(int fromPile, int fromCard, int toPile)
	{
		int toTop = pileTop[toPile];
		// The rank rules are skipped only for an empty target with flagNoEmptyPile; an empty
		// target without it compares against the low byte of its rule word. Example: with
		// flagMustBeOneLess on a top rank of 8, only rank 7 passes.
		if ((pileCards[toPile][0] & flagNoEmptyPile) != flagNoEmptyPile || toTop > 0)
		{

			if ((pileCards[toPile][0] & flagMustBeOneLess) == flagMustBeOneLess)
				if (getRank(fromPile, fromCard) != getRank(toPile, toTop) - 1)
				{
					return false;
				}
			if ((pileCards[toPile][0] & flagMustBeOneMore) == flagMustBeOneMore)
				if (getRank(fromPile, fromCard) != getRank(toPile, toTop) + 1)
				{
					return false;
				}
		}
		// Color is checked only against a real top card; equal color bits reject the move.
		if ((pileCards[toPile][0] & flagSameColorBlocked) == flagSameColorBlocked && toTop > 0)
		{
			if (getColorBits(fromPile, fromCard) == getColorBits(toPile, toTop))
			{
				return false;
			}
		}
		// An empty flagOnlyEmptyTarget pile compares suits with its rule word's suit nibble, the
		// same value drawCard uses for the placeholder icon.
		if ((toTop > 0 || (pileCards[toPile][0] & flagOnlyEmptyTarget) == flagOnlyEmptyTarget)
				&& (pileCards[toPile][0] & flagSameSuitBlocked) == flagSameSuitBlocked)
		{
			if (getSuitBits(fromPile, fromCard) != getSuitBits(toPile, toTop))
			{
				return false;
			}
		}
		// Example: fromPile top 9 and fromCard 6 move 4 cards, refused if moveLimit[fromPile] or
		// pileCapacity[toPile] is below 4.
		int movingCount = pileTop[fromPile] - fromCard + 1;
		if (movingCount > moveLimit[fromPile])
		{
			return false;
		}
		if (movingCount > pileCapacity[toPile])
		{
			return false;
		}
		return true;
	}

	/**
	 * Commits a move of the top count cards; both previews reset to the new tops. The copy reads
	 * the source before its top is lowered.
	 */
	private void moveRun(int fromPile, int toPile, int count)
	{
		System.arraycopy(pileCards[fromPile], pileTop[fromPile] - count + 1, pileCards[toPile], pileTop[toPile] + 1, count);
		pileTop[toPile] += count;
		pendingTop[toPile] = pileTop[toPile];
		pileTop[fromPile] -= count;
		pendingTop[fromPile] = pileTop[fromPile];
	}

	private boolean completeMove()
	{
		// The drop count is the target's preview height: target top 4 with pendingTop 6 means 2
		// cards, so the source top falls by 2. copyRun already placed the cards, so only the tops
		// change.
		pileTop[heldFromPile] -= pendingTop[selectedPile] - pileTop[selectedPile];
		pileTop[selectedPile] = pendingTop[selectedPile];
		int fromTop = pileTop[heldFromPile];
		// A newly exposed kind-0 card starts its flip at 1<<12 and is listed for updateTimers, but
		// only when tryClaim(0, 0) grants the lock.
		if (fromTop > 0 && getKind(heldFromPile, fromTop) == 0)
		{
			if (tryClaim(0, 0))
			{
				pickedPiles[0] = heldFromPile;
				setKind(heldFromPile, fromTop, fromTop, 1 << 12);
				tickDelay = 100;
				pendingAction = -1;
			}
		}
		int toTop = pileTop[selectedPile];
		// Foundations only keep their top card
		if ((pileCards[selectedPile][0] & flagOnlyEmptyTarget) == flagOnlyEmptyTarget)
		{
			// Example: a one-card pile receiving a card has toTop 2; removeRange(pile, 1, 1)
			// shifts the new card into slot 1 and the top returns to 1.
			if (toTop > 1)
			{
				removeRange(selectedPile, toTop - 1, toTop - 1);
			}
			moveCount++;
		}

		layoutPile(selectedPile, true);
		// Returns false on every path, so selectOrDrop always goes on to clear the hold.
		return false;
	}

	/**
	 * Repaints the whole 128x160 screen, drawing the selected pile last so its cursor and run sit
	 * above its neighbors.
	 */
	public void paintScreen(Graphics g)
	{
		g.setColor(backgroundColor);
		g.fillRect(0, 0, 128, 160);
		BaseScreen.drawFrame(g, menuImages, 13, 50, 5);
		BaseScreen.drawFrame(g, menuImages, 8, 62, 6);
		BaseScreen.drawFrame(g, menuImages, 8, 72, 7);
		BaseScreen.drawFrame(g, menuImages, 8, 87, gameType);
		BaseScreen.drawFrame(g, menuImages, 8, 97, 8);
		// endingDrawn tells updateTimers this frame has been painted, so the menu switch waits for
		// it.
		if (phase == 3)
		{
			g.drawImage(JAMDATSolitaire2.backgroundImage, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
			endingDrawn = true;
			return;
		}
		if (phase == 0)
		{
			// During the deal each pile shows its cards below dealCard, and piles already reached
			// in this row also show dealCard.
			for (int i = 0; i < pileCount; i++)
				drawPile(g, i, 65536, dealCard <= pileTop[i] ? dealCard - 1 : pileTop[i]);
			for (int i = 0; i <= dealPile; i++)
				if (dealCard <= pileTop[i])
					drawCard(g, i, dealCard, 65536, true);
		}
		else
		{
			// The held-from pile is drawn to pendingTop, so the moving cards vanish from it while
			// they preview elsewhere.
			for (int i = 0; i < pileCount; i++)
			{
				if (i == selectedPile)
					continue;
				if (i == heldFromPile)
					drawPile(g, i, 65536, pendingTop[i]);
				else
				{
					if (rulesRelaxed)
						drawPile(g, i, 65536, pileTop[i]);
					else
						drawPile(g, i, getPileFlags(i), pileTop[i]);
				}
			}
			// Without a hold the selected card is redrawn on top with frame 8 as a pointer 10 px
			// below; with a hold the target shows its preview and frame 9 marks the slot.
			if (heldFromPile == noPile)
			{
				drawPile(g, selectedPile, 196608, pileTop[selectedPile]);
				drawCard(g, selectedPile, selectedCardIndex, 196608, true);
				BaseScreen.drawFrame(g, cardImages, pileX[selectedPile][selectedCardIndex], pileY[selectedPile][selectedCardIndex] + 10, 8);
			}
			else
			{
				if (selectedPile == heldFromPile)
					drawPile(g, selectedPile, 196608, pileTop[selectedPile]);
				else
					drawPile(g, selectedPile, 196608, pendingTop[selectedPile]);
                BaseScreen.drawFrame(g, cardImages, pileX[selectedPile][selectedCardIndex] + 9, pileY[selectedPile][selectedCardIndex] + 12, 9);
			}
		}
		// Digits go right to left from x 108, 6 px per digit and 2 px for a colon; reading
		// charAt(4) down to charAt(0) needs formatTime to return at least five characters.
		int posX = 108; /* timer start position */
		BaseScreen.drawFrame(g, HUDImages, hudX, 147, 0);
		BaseScreen.drawString(g, textFont, ""+moveCount, new int[] {21, 147}, Graphics.TOP | Graphics.LEFT);
		BaseScreen.drawFrame(g, counterImages, 2 * 24 + 4, 135, app.moveCount);
		String timeString = JAMDATSolitaire2.formatTime(elapsedSeconds);
		for (int i = 4; i >= 0; i--)
		{
			char digit = timeString.charAt(i);
			BaseScreen.drawString(g, textFont, String.valueOf(digit), new int[] {posX, 147}, Graphics.TOP | Graphics.RIGHT);
			if (digit == ':')
				posX -= 2;
			else
				posX -= 6;
		}

		if (phase == 2)
		{
			// The box is the wider line plus 4 px, centered: width 80 gives x = (128 - 80) / 2 =
			// 24.
			int dialogWidth = Math.max(BaseScreen.textWidth(textFont, dialogLineOne), BaseScreen.textWidth(textFont, dialogLineTwo)) + 4;
			int dialogX = (128 - dialogWidth) / 2, dialogY = 3;
			g.setColor(0);
			g.fillRect(dialogX, dialogY, dialogWidth, BaseScreen.fontHeight(textFont) * 2 + 4);
			g.setColor(0xe4da22);
			g.drawRect(dialogX, dialogY, dialogWidth, BaseScreen.fontHeight(textFont) * 2 + 4);
			BaseScreen.drawString(g, textFont, dialogLineOne, new int[] {64, dialogY + 2}, Graphics.TOP | Graphics.HCENTER);
			BaseScreen.drawString(g, textFont, dialogLineTwo, new int[] {64, dialogY + 2 + BaseScreen.fontHeight(textFont)}, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void handleKey(int actionCode)
	{
		if (phase == 3)
			return;
		// The exit code is ignored while paused; otherwise it stops animation and clock first.
		if (actionCode == -9997)
		{
			if (phase == 2)
				return;
			timerState = 0;
			pendingAction = 0;
			// Waste cards still mid-flip are set face-up so none is left at a middle kind; slot i
			// maps to the card i below the waste top.
			for (int i = 0; i < 3; i++)
			{
				if (pickedPiles[i] != noPile)
				{
					int pile = pickedPiles[i];

                    if (gameType == 0)
                    {
                        if (pile == 1)
                        {
                            int card = pileTop[1] - i;
                            setKind(1, card, card, 1 << 12 | 1 << 13);
                        }
                    }
                }
            }
            SolitaireScreen.returnTarget = 1;
            if (phase == 0)
                restartPending = true;
            phase = 3;
            endingDrawn = false;
            finishPending = true;
            BaseScreen.repaintAll();
            return;
        }

        // While paused only the select code resumes play and restarts the clock.
        if (phase == 2)
        {
            if (actionCode == -9996)
            {
                restartPending = false;
                phase = 1;
                app.resumeClock();
                timerState = -1;
                BaseScreen.repaintAll();
            }
            return;
        }
        if (phase == 0)
            return;
        int prevPile = selectedPile, prevCard = selectedCardIndex;
        // Digit keys are ignored
        if (actionCode >= KEY_NUM1 && actionCode <= KEY_NUM9)
 		{
 			return;
 		}
 		switch (actionCode)
 		{
 		case -9996:
 			if (selectOrDrop())
 				return;
 			break;
 		case UP:
 			retreatCursor();
 			break;
 		case LEFT:
 			moveCursorLeft();
 			break;
 		case RIGHT:
 			moveCursorRight();
 			break;
 		case DOWN:
 			advanceCursor();
 			break;
 		}

        // Leaving pile 1 while holding its card narrows the waste fan by 8 px, since the held card
        // no longer shows there; returning with drawThree widens it again.
        if (gameType == 0)
        {
            if (prevPile == 1 && heldFromPile == 1 && selectedPile != 1)
            {
                if (spreadX[1] > 0)
                {
                    spreadX[1] -= 8;
                    layoutPile(1, false);
                    autoFlipped = true;
                }
            }
            if (prevPile != 1 && heldFromPile == 1 && selectedPile == 1 && drawThree)
            {
                spreadX[1] += 8;
                layoutPile(1, false);
                autoFlipped = false;
            }
            // On pile 1 the cursor always sits on the top card.
            if (selectedPile == 1)
                selectedCardIndex = pileTop[selectedPile];
        }
		if (prevPile != selectedPile)
		{
			if (heldFromPile == noPile)
			{
				// UP lands on the top card. Other moves pick the card whose y is nearest the
				// old cursor, scanning down from the top and stopping once the distance grows,
				// then step up past face-down cards.
				if (actionCode != UP)
				{
					// Example: old card at y 60, target cards at y 70, 63 and 56 from the top
					// down; distances 10, 3 and 4 pick the middle card and stop.
					int top = pileTop[selectedPile], previousY = pileY[prevPile][prevCard], minDiff = Integer.MAX_VALUE;
					for (int i = top; i >= visibleFrom[selectedPile]; i--)
					{
						int diff = Math.abs(pileY[selectedPile][i] - previousY);
						if (diff < minDiff)
						{
							minDiff = diff;
							selectedCardIndex = i;
						}
						else
							break;
					}
					// If the scan never ran, as on an empty pile, selectedCardIndex still holds
					// the old pile's index, so it is clamped to the top.
					if (selectedCardIndex > top)
						selectedCardIndex = top;

					while (getKind(selectedPile, selectedCardIndex) == 0 && selectedCardIndex < top)
						selectedCardIndex++;
				}
				else
					selectedCardIndex = pileTop[selectedPile];
			}
			else
			{
				// On a new target the cursor points one past its top, where the run would land,
				// and the source preview shrinks by the previewed run: a 2-card preview leaves the
				// source drawn to pileTop - 2.
				if (selectedPile != heldFromPile)
				{
					selectedCardIndex = pileTop[selectedPile] + 1;
					pendingTop[heldFromPile] = pileTop[heldFromPile] - (pendingTop[selectedPile] - pileTop[selectedPile]);
					layoutPile(heldFromPile, true);
					BaseScreen.repaintArea(pileX[heldFromPile][0], 0, 16, 160);
				}
				else
				{
					selectedCardIndex = heldFromCard;
					pendingTop[heldFromPile] = pileTop[heldFromPile];
				}
				// Relaying prevPile from pileTop removes the preview it was showing.
				if (prevPile != heldFromPile)
					layoutPile(prevPile, false);
				layoutPile(selectedPile, true);
			}
            // Pile 1 repaints a strip pileX[3][0] wide from its base to cover the fanned waste;
            // other piles repaint a 31 px column.
            if (prevPile == 1 && gameType == 0)
                BaseScreen.repaintArea(pileX[1][0], 0, pileX[3][0], 160);
            else
                BaseScreen.repaintArea(pileX[prevPile][0], 0, 31, 160);
            if (app.soundEnabled)
                GameMidlet.getSoundManager().play(pickSoundId, 1, 2);
        }
        if (selectedPile == 1 && gameType == 0)
            BaseScreen.repaintArea(pileX[1][0], 0, pileX[3][0], 160);
        else
            BaseScreen.repaintArea(pileX[selectedPile][0], 0, 31, 160);
    }

	/**
	 * DOWN: without a hold, step to the next card down the pile; past the top, or with a hold,
	 * jump to upPile.
	 */
	private void advanceCursor()
	{
		int prevPile = selectedPile;
		if (heldFromPile == noPile)
		{
			if (++selectedCardIndex <= pileTop[selectedPile])
			{
				return;
			}
			selectedCardIndex--;
		}
		if (upPile[selectedPile] != noPile)
		{
			selectedPile = upPile[selectedPile];
			// If the landing pile is disabled, search right along its row; if that comes back to
			// the same pile, the cursor stays where it was.
			if (!rulesRelaxed)
				if (getPileFlags(selectedPile) == 131072)
				{
					int checkPile = selectedPile;
					moveCursorRight();
					if (selectedPile == checkPile)
						selectedPile = prevPile;
				}
		}
	}

	/**
	 * Returns true only after loseGame, telling handleKey to stop.
	 */
	private boolean selectOrDrop()
	{
		if (heldFromPile == noPile)
		{
			switch (getPileFlags(selectedPile))
			{
			// Picking up records the run start; the previews come from findValidMoves at the end
			// of this method.
			case 65536:
				heldFromPile = selectedPile;
				heldFromCard = selectedCardIndex;
				if (app.soundEnabled)
					GameMidlet.getSoundManager().play(pickSoundId, 1, 2);
				BaseScreen.repaintAll();
				break;
			// tryClaim(0, 1) refuses the deal while a flip holds the lock for owner 0, releases a
			// lock held by owner 1, and otherwise takes it for owner 1.
			case 327680:
				if (tryClaim(0, 1))
				{
					spreadX[1] = 0;
					// Three cards per deal when drawThree is on, else one. spreadX grows 8 px
					// for each card after the first, so a three-card deal fans out 16 px.
					int drawCount = 1;

					if (drawThree)
						drawCount = 3;
					// Cards from the previous deal still listed as flipping are set face-up before
					// new ones are dealt.
					if (pickedPiles[0] == 1)
					{
						setKind(1, 0, pileTop[1], 1 << 12 | 1 << 13);
						pickedPiles[0] = noPile;
						pickedPiles[1] = noPile;
						pickedPiles[2] = noPile;
					}
					// The stock check stops early: with two cards left only two are dealt. Each
					// dealt card starts at 1<<12 and takes pickedPiles slot i.
					for (int i = 0; i < drawCount; i++)
					{
						if (pileTop[0] > 0)
						{
							moveRun(0, 1, 1);
							setKind(1, pileTop[1], pileTop[1], 1 << 12);
							pickedPiles[i] = 1;
							selectedCardIndex--;
							if (i > 0)
							{
								spreadX[1] = spreadX[1] + 8;
							}
						}
					}
					layoutPile(0, false);
					layoutPile(1, false);
					BaseScreen.repaintArea(pileX[0][0], pileY[0][0], 80, 24);
					tickDelay = 100;
					pendingAction = 2;
				}

				break;
			// Moving one card at a time reverses the order: waste 1, 2, 3 (3 on top) returns as 3,
			// 2, 1, so the old waste bottom becomes the stock top; all cards then become kind 0.
			case 393216:
				if (pickedPiles[0] == 1)
				{
					pickedPiles[0] = noPile;
					pickedPiles[1] = noPile;
					pickedPiles[2] = noPile;
				}
				int top = pileTop[1];
				for (int i = top; i > 0; i--)
				{
					moveRun(1, 0, 1);
				}
				setKind(0, 1, pileTop[0], 0);
				selectedCardIndex = pileTop[0];
				layoutPile(0, false);
				layoutPile(1, false);
				BaseScreen.repaintArea(pileX[0][0], pileY[0][0], 64, 24);
				if (app.soundEnabled)
					GameMidlet.getSoundManager().play(moveSoundId, 1, 2);
				break;
			}
		}
		else
		{
			// Dropping on the held-from pile cancels the hold without moving anything.
			if (heldFromPile == selectedPile)
			{
				heldFromPile = noPile;
				selectedCardIndex = pileTop[selectedPile];
				BaseScreen.repaintAll();
				if (app.soundEnabled)
					GameMidlet.getSoundManager().play(pickSoundId, 1, 2);
			}
			else
			{
				// In relaxed play a failed canStack undoes the visual changes: the waste fan
				// widens back and both piles are relaid from their committed tops.
				if (rulesRelaxed && !canStack(heldFromPile, heldFromCard, selectedPile))
				{
                    if (gameType == 0)
                    {
                        if (drawThree && heldFromPile == 1)
                        {
                            spreadX[1] += 8;
                            layoutPile(1, false);
                            autoFlipped = false;
                        }
                    }
					layoutPile(selectedPile, false);
					layoutPile(heldFromPile, false);
				}
                else
                {
                    failedMoves++;
                    if (failedMoves == 5)
                    {
                        loseGame();
                        return true;
                    }
                    if (completeMove())
                        return true;
                }
                // The hold ends either way; syncing every pendingTop discards all previews,
                // including those findValidMoves wrote for piles the cursor never visited.
                selectedCardIndex = pileTop[selectedPile];
                heldFromPile = noPile;
                BaseScreen.repaintAll();
                for (int i = 0; i < pileCount; i++)
                    pendingTop[i] = pileTop[i];
                if (app.soundEnabled)
                    GameMidlet.getSoundManager().play(pickSoundId, 1, 2);
            }
        }
        findValidMoves();
        return false;
    }

    /**
     * With rules enforced the do-while skips disabled piles, and the prevPile test stops it after
     * one trip round the ring if every other pile is disabled.
     */
    private void moveCursorLeft()
    {
        int prevPile = selectedPile;
        if (!rulesRelaxed)
            do
            {
                selectedPile = leftPile[selectedPile];
            }
            while (getPileFlags(selectedPile) == 131072 && selectedPile != prevPile);
		else
			selectedPile = leftPile[selectedPile];

	}

    public void moveCursorRight()
    {
        int prevPile = selectedPile;
        if (!rulesRelaxed)
            do
            {
                selectedPile = rightPile[selectedPile];
            }
            while (getPileFlags(selectedPile) == 131072 && selectedPile != prevPile);
        else
            selectedPile = rightPile[selectedPile];
    }

	/**
	 * UP: step up the pile while the card above is face-up and not slot 0; a hold, or pile 1 in
	 * game 0, goes straight to upPile, with the same disabled-pile escape as advanceCursor.
	 */
	private void retreatCursor()
	{
		int prevPile = selectedPile;
		if (heldFromPile == noPile && (gameType != 0 || selectedPile != 1))
		{
			if (--selectedCardIndex > 0 && getKind(selectedPile, selectedCardIndex) == (1 << 12 | 1 << 13))
				return;
			selectedCardIndex++;
		}
		if (upPile[selectedPile] != noPile)
		{
			selectedPile = upPile[selectedPile];
			if (!rulesRelaxed)
				if (getPileFlags(selectedPile) == 131072)
				{
					int checkPile = selectedPile;
					moveCursorRight();
					if (selectedPile == checkPile)
					{
						selectedPile = prevPile;
					}
				}
		}
	}

	/**
	 * Takes the current time in ms and runs, in order, the ready signal, the switch to the menu,
	 * one animation step and one clock step.
	 */
	public void updateTimers(long currentTime)
	{
		if (menuPending)
		{
			GameMidlet.setScreenReady(true);
			menuPending = false;
		}
		if (phase == 3 && endingDrawn)
			if (finishPending)
			{
				SolitaireScreen.transitionDone = true;
				app.setScreen(app.menuScreen);
				finishPending = false;
			}
		if (lastTick == 0 && pendingAction == -1)
		{
			lastTick = currentTime;
		}
		if (lastSecondTick == 0 && timerState == -1)
		{
			lastSecondTick = currentTime;
		}
		if (pendingAction != 0)
		{
			// Steps wait more than tickDelay ms and halt while paused.
			if (currentTime - lastTick > tickDelay && phase != 2)
			{
				lastTick = currentTime;
				if (phase == 0)
				{
					// Deal animation: reveal one card per tick, row by row
					while (true)
					{
						// The deal walks row by row: each pile's card at index dealCard, skipping
						// piles too short for it.
						dealPile++;
						// After the first row game 0 wraps to pile 1, so pile 0 is visited only in
						// row one. Rows with no pile tall enough are walked in this same tick, so
						// after the 7-card pile dealCard runs straight to maxDepth.
						if (dealPile == pileCount)
						{
							if (gameType == 0)
							{
								dealPile = 1;
							}
							else
								dealPile = 0;
							dealCard++;
							// The deal ends when dealCard reaches maxDepth, and the game clock
							// starts from this tick.
							if (dealCard == maxDepth)
							{
								tickDelay = 0;
								pendingAction = 0;
								locked = false;
								lockOwner = -1;
								phase = 1;
								BaseScreen.repaintAll();
								clockStart = currentTime;
								timerState = -1;
								return;
							}
						}
						// Only a pile holding a card at dealCard stops the walk and gets
						// repainted.
						if (dealCard <= pileTop[dealPile])
							break;
					}
					BaseScreen.repaintArea(pileX[dealPile][dealCard], pileY[dealPile][dealCard], 16, 24);
					if (app.soundEnabled) GameMidlet.getSoundManager().play(moveSoundId, 1, 2);
				}
				else
				{
					int waitingCount = 0;
					for (int i = 0; i < 3; i++)
					{
						if (pickedPiles[i] != noPile)
						{
							boolean playSound = true;
							int pile = pickedPiles[i];
                            if (gameType == 0)
                            {
                                if (pile == 1)
                                {
                                    // tryClaim(1, 1) succeeds while lockOwner is 1; each success
                                    // moves the waste card from 1<<12 to 2<<12, and the next to
                                    // face-up, clearing its slot.
                                    if (tryClaim(1, 1))
                                    {
                                        int card = pileTop[1] - i;
                                        if (getKind(1, card) == 1 << 12)
                                        {
                                            setKind(1, card, card, 2 << 12);
                                            if (playSound && app.soundEnabled)
                                                GameMidlet.getSoundManager().play(moveSoundId, 1, 2);
                                        }
                                        else
                                        {
                                            setKind(1, card, card, 1 << 12 | 1 << 13);
                                            pickedPiles[i] = noPile;
                                            pendingAction = 0;
                                        }
                                        BaseScreen.repaintArea(pileX[1][0], pileY[1][0], 64, 24);
                                    }
                                    continue;
                                }
                            }
							int card = pileTop[pile];
							// Other piles flip their top card; the last step to face-up needs
							// tryClaim(1, 0), which releases the lock completeMove claimed for
							// owner 0.
							if (getKind(pile, card) == 1 << 12)
							{
								setKind(pile, card, card, 2 << 12);
								if (playSound && app.soundEnabled)
									GameMidlet.getSoundManager().play(moveSoundId, 1, 2);
							}
							else
							{
								if (tryClaim(1, 0))
								{
									setKind(pile, card, card, 1 << 12 | 1 << 13);
									pickedPiles[i] = noPile;
									pendingAction = 0;
								}

							}
							BaseScreen.repaintArea(pileX[pile][0], pileY[pile][card], 16, 24);
						}

					}
				}
			}
		}
		if (timerState != 0)
		{
			if (currentTime - lastSecondTick > 1000 && phase != 2)
			{
				lastSecondTick = currentTime;
				if (clockStart == 0)
					clockStart = currentTime;
				// The limit is checked before elapsedSeconds updates, so the game is lost on the
				// first tick after it has reached 120.
				if (elapsedSeconds >= 120)
				{
					loseGame();
					return;
				}
				// Example: savedSeconds 30 and 45,500 ms since clockStart give 30 + 45 = 75.
				elapsedSeconds = savedSeconds + (currentTime - clockStart) / 1000;
				BaseScreen.repaintArea(0, 147, 128, 13);
			}
		}
	}

	/**
	 * Marks the game as not in progress and returns to the menu with returnTarget 28.
	 */
	private void loseGame()
	{
		app.gameInProgress[gameType] = false;
		SolitaireScreen.returnTarget = 28; 
		SolitaireScreen.transitionDone = true;
		app.setScreen(app.menuScreen);
		failedMoves = 0;
	}

	/**
	 * Event 2 pauses and releases every sound, so event 3 must re-add both sounds and store their
	 * new ids before any is played.
	 */
	public void handleEvent(int eventType)
	{
		if (eventType == 2)
		{
			phase = 2;
			timerState = 0;
			GameMidlet.getSoundManager().stopAll();
			GameMidlet.getSoundManager().releaseAll();
		}
		else if (eventType == 3)
		{
			Object[] pickData = BaseScreen.loadSound((short) 8);
			pickSoundId = GameMidlet.getSoundManager().addSound(BaseScreen.soundData(pickData), BaseScreen.soundFormat(pickData));
			Object[] moveData = BaseScreen.loadSound((short) 9);
			moveSoundId = GameMidlet.getSoundManager().addSound(BaseScreen.soundData(moveData), BaseScreen.soundFormat(moveData));
		}
	}

	public void setActive(boolean load)
	{
		if (load)
		{
			BaseScreen.loadResource((short) 3, null);
			BaseScreen.selectResource((short) 3);
			textFont = BaseScreen.getFont((short) 0);
			short idx[] = new short[5];
			idx[0] = 16;
			idx[1] = 20;
			idx[2] = JAMDATSolitaire2.rankArtId;
			idx[3] = JAMDATSolitaire2.hudArtId;
			idx[4] = 5;
			BaseScreen.loadResource((short) 16, null);
			BaseScreen.loadResource((short) 5, null);
			BaseScreen.loadResource((short) 20, null);
			BaseScreen.loadResource(JAMDATSolitaire2.rankArtId, null);
			BaseScreen.loadResource(JAMDATSolitaire2.hudArtId, null);
			BaseScreen.loadResource((short) 12, idx);
			BaseScreen.selectResource((short) 12);
			labelOne = (String) BaseScreen.getData((short) 12);
			labelTwo = (String) BaseScreen.getData((short) 13);
			HUDImages = BaseScreen.getSprite((short) 3);
			cardImages = BaseScreen.getSprite((short) 0);
			suitImages = BaseScreen.getSprite((short) 2);
			counterImages = BaseScreen.getSprite((short) 4);
			// Colors are indexed by themeIndex, so it must be set before loading.
			backgroundColor = ((int[]) BaseScreen.getData((short) 5))[themeIndex];
			highlightColor = ((int[]) BaseScreen.getData((short) 6))[themeIndex];
			borderColor = ((int[]) BaseScreen.getData((short) 7))[themeIndex];
			dialogLineOne = (String) BaseScreen.getData((short) 10);
			dialogLineTwo = (String) BaseScreen.getData((short) 11);
			Object[] pickData = BaseScreen.loadSound((short) 8);
			pickSoundId = GameMidlet.getSoundManager().addSound(BaseScreen.soundData(pickData), BaseScreen.soundFormat(pickData));
			Object[] moveData = BaseScreen.loadSound((short) 9);
			moveSoundId = GameMidlet.getSoundManager().addSound(BaseScreen.soundData(moveData), BaseScreen.soundFormat(moveData));
			menuImages = BaseScreen.getSprite((short) 1);
			setSoftKey(0, "", BaseScreen.makeRect(0, 0, 0, 0), 5);
			setSoftKey(1, "", BaseScreen.makeRect(0, 0, 0, 0), 5);
			menuPending = true;
		}
		else
		{
			// After this no pile arrays remain, so startGame must run before paintScreen or
			// handleKey use them.
			HUDImages = null;
			cardImages = null;
			suitImages = null;
			counterImages = null;
			menuImages = null;
			pileCards = null;
			pileTop = null;
			pendingTop = null;
			pileCapacity = null;
			moveLimit = null;
			spareSlots = null;
			pileX = null;
			pileY = null;
			downPile = null;
			visibleFrom = null;
			pickedPiles = null;
			spareInts = null;
			leftPile = null;
			spreadY = null;
			spreadX = null;
			rightPile = null;
			upPile = null;
			textFont = null;
			labelOne = null;
			labelTwo = null;
			dialogLineOne = null;
			dialogLineTwo = null;
			GameMidlet.getSoundManager().stopAll();
			GameMidlet.getSoundManager().releaseAll();
			BaseScreen.unloadResource((short) 3);
			BaseScreen.unloadResource((short) 16);
			BaseScreen.unloadResource((short) 5);
			BaseScreen.unloadResource((short) 20);
			BaseScreen.unloadResource(JAMDATSolitaire2.rankArtId);
			BaseScreen.unloadResource(JAMDATSolitaire2.hudArtId);
			BaseScreen.unloadResource((short) 12);

			savedSeconds = -1;
			phase = 1;
		}
	}

	/**
	 * Cards above toIndex slide down to fromIndex and the top drops by the range length; both ends
	 * are inclusive.
	 */
	private void removeRange(int pile, int fromIndex, int toIndex)
	{
		System.arraycopy(pileCards[pile], toIndex + 1, pileCards[pile], fromIndex, pileTop[pile] - toIndex);
		pileTop[pile] -= toIndex - fromIndex + 1;
		pendingTop[pile] = pileTop[pile];
	}

	/**
	 * Replaces only bits 12 to 15 over the inclusive range, keeping rank and suit.
	 */
	private void setKind(int pile, int fromIndex, int toIndex, int kind)
	{
		int[] pileArray = pileCards[pile];
		for (int i = fromIndex; i <= toIndex; i++)
		{
			pileArray[i] = pileArray[i] & ~(15 << 12) | kind;
		}
	}

	/**
	 * Overwrites the whole slot-0 word, so any cursor state is lost until findValidMoves runs.
	 */
	private void setPileLimits(int pile, int maxCapacity, int maxTransfer, int defaultRules)
	{
		pileCapacity[pile] = maxCapacity;
		moveLimit[pile] = maxTransfer;
		pileCards[pile][0] = defaultRules;
	}

	private void setLayout(int pile, int baseX, int baseY, int offsetX, int offsetY)
	{
		pileX[pile][0] = baseX;
		pileY[pile][0] = baseY;
		spreadX[pile] = offsetX;
		spreadY[pile] = offsetY;
	}

	private void setNeighbors(int pile, int up, int right, int down, int left)
	{
		upPile[pile] = up;
		rightPile[pile] = right;
		downPile[pile] = down;
		leftPile[pile] = left;
	}

	/**
	 * Replaces bits 16 to 19 only, leaving the rule bits.
	 */
	private void setFlags(int pile, int newFlags)
	{
		pileCards[pile][0] = pileCards[pile][0] & ~(15 << 16) | newFlags;
	}

	/**
	 * Places each card, from the top down, into a random still-empty slot of a scratch buffer,
	 * then copies the buffer back; zero marks an empty slot, which works because every card has a
	 * nonzero rank.
	 */
	private void shuffle(int pile)
	{
		Random randomGen = new Random();
		int[] original = pileCards[pile];
		int deckSize = original.length - 1;
		int[] shuffled = new int[deckSize];
		int remaining = pileTop[pile];

		for (int i = remaining; i > 0; i--)
		{
			// With i free slots left, r in 0..i-1 selects the (r+1)th empty slot: the loop counts
			// r down at each empty slot and j ends one past it.
			int randomIndex = Math.abs(randomGen.nextInt()) % i;
			int j = 0;
			while (randomIndex >= 0)
			{
				if (shuffled[j] == 0)
					randomIndex--;
				j++;
			}
			shuffled[j - 1] = original[i];
		}

		// The whole 52-slot buffer is copied into slots 1 to 52, which matches the pile only when
		// it fills its array, as the standard deal does.
		System.arraycopy(shuffled, 0, original, 1, shuffled.length);
	}

	/**
	 * For game 0, action 0 claims the lock for pileId or, if pileId already owns it, releases it
	 * and succeeds; action 1 releases it when pileId is the recorded owner. Other game types
	 * always succeed.
	 */
	private synchronized boolean tryClaim(int action, int pileId)
	{
		switch (gameType)
		{
		case 0:
			if (action == 0)
			{
				if (locked)
				{
					if (lockOwner == pileId)
					{
						locked = false;
						return true;
					}
					return false;
				}
				lockOwner = pileId;
				locked = true;
				return true;
			}
			if (action == 1)
			{
				if (pileId == lockOwner)
				{
					locked = false;
					return true;
				}
				return false;
			}
			break;
		}
		return true;
	}
}
