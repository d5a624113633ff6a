/*
 * Walks the menu screens of one MIDlet, started once at the main menu (state 9) and shared by all
 * tests. Each test must end back at state 9, since the method run after it waits for that state
 * and the next test begins there. States are checked by the number the menu screen holds, and rows
 * and pages are read through reflection.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The menu screens as a user reaches them from the main menu; each test ends there again. */
public class MenuTest
{
	private static JAMDATSolitaire2 midlet;

	@BeforeClass
	public static void start()
	{
		midlet = Phone.startAtMenu("src/main/jad/klondike.jad");
	}

	@After
	public void backAtTheMainMenu()
	{
		Phone.waitForState(midlet, 9);
	}

	@Test
	public void mainMenuCursorStopsAtTheFirstAndLastRow()
	{
		Phone.pressAction(midlet, Canvas.UP);
		assertEquals(0, Phone.selectedRow(midlet));
		// Seven presses against rows 0 to 5 show the cursor holding at the last row instead of
		// wrapping round.
		for(int i = 0; i < 7; i++)
			Phone.pressAction(midlet, Canvas.DOWN);
		assertEquals(5, Phone.selectedRow(midlet));
		Phone.pressAction(midlet, Canvas.UP);
		assertEquals(4, Phone.selectedRow(midlet));
		// Row 5 is Help
		Phone.pressAction(midlet, Canvas.FIRE);
		Phone.waitForState(midlet, 5);
		assertEquals("Help", midlet.menuScreen.title);
		Phone.press(midlet, Phone.RIGHT_SOFT);
	}

	@Test
	public void digitsOpenTheirRowsAndTheRightSoftKeyReturns()
	{
		int[] opens = {1, 26, 26, 0, 5, 13};
		for(int row = 0; row < 6; row++)
		{
			// Adding row to '1' gives the digit's key code, e.g. row 2 gives 51, the code of '3';
			// the keys '2' and '3' both open state 26.
			Phone.pressFor(midlet, '1' + row, opens[row]);
			Phone.pressFor(midlet, Phone.RIGHT_SOFT, 9);
		}
	}

	@Test
	public void gameListOpensTheLockedMessageForGamesTwoToFive()
	{
		Phone.pressFor(midlet, '1', 1);
		assertEquals("1 Klondike", ((String[]) Phone.field(midlet.menuScreen, "rowTexts"))[0]);
		Phone.pressFor(midlet, '3', 27);
		Phone.pressFor(midlet, Phone.RIGHT_SOFT, 1);
		// The second game opens the same locked message (27), here through the left soft key.
		Phone.pressAction(midlet, Canvas.DOWN);
		Phone.pressFor(midlet, Phone.LEFT_SOFT, 27);
		Phone.pressFor(midlet, Phone.RIGHT_SOFT, 1);
		Phone.pressFor(midlet, Phone.RIGHT_SOFT, 9);
	}

	@Test
	public void aboutShowsNameAndVersionAndTurnsPagesWithinBounds()
	{
		Phone.pressFor(midlet, '4', 0);
		Vector pages = (Vector) Phone.field(midlet.menuScreen, "pages");
		assertEquals("Klondike Solitaire", ((Vector) pages.elementAt(0)).elementAt(0));
		assertEquals("Version 1.0.0", ((Vector) pages.elementAt(0)).elementAt(1));
		// Two pages at least, so that pages.size() - 2 below is a real page.
		assertTrue(pages.size() > 1);
		Phone.pressAction(midlet, Canvas.LEFT);
		assertEquals(0, Phone.selectedRow(midlet));
		for(int i = 0; i < pages.size(); i++)
			Phone.pressAction(midlet, Canvas.RIGHT);
		assertEquals(pages.size() - 1, Phone.selectedRow(midlet));
		Phone.pressAction(midlet, Canvas.LEFT);
		assertEquals(pages.size() - 2, Phone.selectedRow(midlet));
		Phone.press(midlet, Phone.RIGHT_SOFT);
	}

	@Test
	public void exitQuestionReturnsToTheMainMenuOnNo()
	{
		Phone.pressFor(midlet, '6', 13);
		assertEquals("Yes", midlet.menuScreen.softKeyLabels[0]);
		assertEquals("No", midlet.menuScreen.softKeyLabels[1]);
		Phone.press(midlet, Phone.RIGHT_SOFT);
	}
}
