/*
 * Plays Klondike on a board dealt afresh before each test from the main menu of one shared MIDlet,
 * and quit back to state 9 after it. Tests read and write the board's private arrays through
 * reflection. pileCards[pile][1..pileTop[pile]] holds a pile's cards bottom to top, with pile 0
 * the stock, 1 the waste, 2 to 5 the foundations and 6 to 12 the columns. Writing cards into these
 * arrays sets up a position without playing to it.
 */
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A game of Klondike on the card table, from the game list and back to it. */
public class PlayTest
{
	/**
	 * A card is its rank 1 to 13 in the low bits plus a suit and FACE_UP; bit 8 marks black suits,
	 * bit 9 red ones and bit 10 tells the two apart, e.g. 6 | SPADE | FACE_UP is 6 + 1280 + 12288
	 * = 13574, and & 0xfff drops only the face-up bits.
	 */
	static final int FACE_UP = 3 << 12;
	static final int CLUB = 1 << 8, DIAMOND = 1 << 9, SPADE = 1 << 8 | 1 << 10, HEART = 1 << 9 | 1 << 10;

	private static JAMDATSolitaire2 midlet;
	private SolitaireBoard board;

	@BeforeClass
	public static void start()
	{
		midlet = Phone.startAtMenu("src/main/jad/klondike.jad");
	}

	@Before
	public void deal()
	{
		board = Phone.newGame(midlet);
	}

	@After
	public void quit()
	{
		// A test may already have left the board, and only from the board does the right soft key
		// lead to the game list (1) first.
		if(midlet.currentScreen == board)
			Phone.pressFor(midlet, Phone.RIGHT_SOFT, 1);
		Phone.pressFor(midlet, Phone.RIGHT_SOFT, 9);
	}

	int[][] piles()
	{
		return (int[][]) Phone.field(board, "pileCards");
	}

	int top(int pile)
	{
		return ((int[]) Phone.field(board, "pileTop"))[pile];
	}

	int selected()
	{
		return Phone.intField(board, "selectedPile");
	}

	void key(int gameAction)
	{
		Phone.pressAction(midlet, gameAction);
	}

	@Test
	public void dealsTwentyEightCardsToTheColumnsAndTwentyFourToTheStock()
	{
		for(int column = 0; column < 7; column++)
		{
			assertEquals(column + 1, top(6 + column));
			for(int card = 1; card <= column + 1; card++)
				assertEquals(card == column + 1, (piles()[6 + column][card] & FACE_UP) == FACE_UP);
		}
		// The 52 - 28 = 24 cards left stay in the stock, and the waste starts empty.
		assertEquals(24, top(0));
		assertEquals(0, top(1));
		// The clock starts when the deal ends, card by card at 100 ms a card
		assertTrue(board.elapsedSeconds <= 1);
	}

	@Test
	public void cursorFollowsTheNeighboursAndSkipsPilesThatCannotBeUsed()
	{
		assertEquals(6, selected());
		key(Canvas.RIGHT);
		assertEquals(7, selected());
		key(Canvas.LEFT);
		key(Canvas.LEFT);
		assertEquals(12, selected());
		key(Canvas.UP);
		// The foundation above is empty and unusable, so the cursor goes right, round to the stock
		assertEquals(0, selected());
		// The waste and the foundations are empty: right comes back to the stock
		key(Canvas.RIGHT);
		assertEquals(0, selected());
		key(Canvas.DOWN);
		assertEquals(6, selected());
	}

	@Test
	public void stockDealsThreeFaceUpAndTurnsTheWasteBack()
	{
		int firstDealt = piles()[0][24];
		key(Canvas.UP);
		for(int deal = 1; deal <= 8; deal++)
		{
			key(Canvas.FIRE);
			// Eight deals of three empty the 24-card stock.
			assertEquals(24 - 3 * deal, top(0));
		}
		// Once the waste's top is face up, the first card dealt lies at its bottom.
		Phone.waitFor(() -> (piles()[1][24] & FACE_UP) == FACE_UP);
		assertEquals(firstDealt & 0xfff, piles()[1][1] & 0xfff);
		// FIRE on the empty stock turns the waste back, so the stock's top is firstDealt again,
		// face-down bits and all.
		key(Canvas.FIRE);
		assertEquals(24, top(0));
		assertEquals(0, top(1));
		assertEquals(firstDealt, piles()[0][24]);
		for(int card = 1; card <= 24; card++)
			assertEquals(0, piles()[0][card] & FACE_UP);
	}

	@Test
	public void aRunIsPickedUpPutBackAndDroppedAndTheCardLeftFaceDownTurnsOver()
	{
		// A 6 of spades on column 6 and, on column 7, a face-down King of hearts under a face-up 5
		// of diamonds that may go on the 6.
		piles()[6][1] = 6 | SPADE | FACE_UP;
		piles()[7][1] = 13 | HEART;
		piles()[7][2] = 5 | DIAMOND | FACE_UP;
		key(Canvas.RIGHT);
		Phone.press(midlet, Phone.LEFT_SOFT);
		assertEquals(7, Phone.intField(board, "heldFromPile"));
		// FIRE on the pile the cards came from puts them back, and the next FIRE picks them up
		// again.
		key(Canvas.FIRE);
		assertEquals(-1, Phone.intField(board, "heldFromPile"));
		key(Canvas.FIRE);
		key(Canvas.LEFT);
		assertEquals(6, selected());
		key(Canvas.FIRE);
		assertEquals(2, top(6));
		assertEquals(5 | DIAMOND | FACE_UP, piles()[6][2]);
		assertEquals(1, top(7));
		Phone.waitFor(() -> piles()[7][1] == (13 | HEART | FACE_UP));
	}

	@Test
	public void hudShowsTheFoundationCountAndTheClock() throws Exception
	{
		// 125 s is 2 min 5 s; 5999 s is the last value shown as minutes and seconds, and 6000 s is
		// expected as 99:99.
		assertEquals("02:05", JAMDATSolitaire2.formatTime(125));
		assertEquals("99:59", JAMDATSolitaire2.formatTime(5999));
		assertEquals("99:99", JAMDATSolitaire2.formatTime(6000));
		// An Ace of clubs on column 6, picked up by FIRE and then dropped on its foundation.
		piles()[6][1] = 1 | CLUB | FACE_UP;
		key(Canvas.FIRE);
		// Pile 5 is the clubs' foundation
		key(Canvas.UP);
		assertEquals(5, selected());
		key(Canvas.FIRE);
		assertEquals(1, board.moveCount);
		Phone.waitFor(() -> board.elapsedSeconds >= 2);
		Phone.waitFor(() -> Phone.textBetween(147, 160));
	}

	@Test
	public void stackingRules() throws Exception
	{
		// canStack(pile, index, target) tells whether the cards of pile from index to its top may
		// go onto target.
		Method canStack = SolitaireBoard.class.getDeclaredMethod("canStack", int.class, int.class, int.class);
		canStack.setAccessible(true);
		int[][] piles = piles();
		int[] tops = (int[]) Phone.field(board, "pileTop");
		// pile 6 takes onto pile 7's top, a red 7
		piles[7][2] = 7 | HEART | FACE_UP;
		piles[6][1] = 6 | SPADE | FACE_UP;
		assertTrue((Boolean) canStack.invoke(board, 6, 1, 7));
		piles[6][1] = 6 | CLUB | FACE_UP;
		assertTrue((Boolean) canStack.invoke(board, 6, 1, 7));
		piles[6][1] = 6 | DIAMOND | FACE_UP;
		assertFalse("same colour", (Boolean) canStack.invoke(board, 6, 1, 7));
		piles[6][1] = 5 | SPADE | FACE_UP;
		assertFalse("not one lower", (Boolean) canStack.invoke(board, 6, 1, 7));
		// an empty column takes only a King
		tops[7] = 0;
		assertFalse("not a King", (Boolean) canStack.invoke(board, 6, 1, 7));
		piles[6][1] = 13 | DIAMOND | FACE_UP;
		assertTrue((Boolean) canStack.invoke(board, 6, 1, 7));
		// foundations: pile 2 diamonds, 3 spades, 4 hearts, 5 clubs; Ace first, then one higher
		assertFalse("not an Ace", (Boolean) canStack.invoke(board, 6, 1, 2));
		piles[6][1] = 1 | DIAMOND | FACE_UP;
		assertTrue((Boolean) canStack.invoke(board, 6, 1, 2));
		assertFalse("other suit", (Boolean) canStack.invoke(board, 6, 1, 3));
		piles[2][1] = 1 | DIAMOND | FACE_UP;
		tops[2] = 1;
		piles[6][1] = 2 | DIAMOND | FACE_UP;
		assertTrue((Boolean) canStack.invoke(board, 6, 1, 2));
		piles[6][1] = 3 | DIAMOND | FACE_UP;
		assertFalse("not one higher", (Boolean) canStack.invoke(board, 6, 1, 2));
		// a foundation takes one card at a time; the stock gives none
		piles[8][2] = 2 | DIAMOND | FACE_UP;
		piles[8][3] = 1 | CLUB | FACE_UP;
		assertFalse("a run of two", (Boolean) canStack.invoke(board, 8, 2, 2));
		piles[0][24] = 2 | DIAMOND | FACE_UP;
		assertFalse("from the stock", (Boolean) canStack.invoke(board, 0, 24, 2));
	}

	@Test
	public void quitKeepsTheGameForTheInProgressScreen()
	{
		// With a game under way, '1' on the game list opens state 11 instead of the board; after
		// state 26 and back, down and the left soft key return to this same board with no move
		// made.
		Phone.pressFor(midlet, Phone.RIGHT_SOFT, 1);
		Phone.pressFor(midlet, '1', 11);
		Phone.pressFor(midlet, '1', 26);
		Phone.pressFor(midlet, Phone.RIGHT_SOFT, 11);
		Phone.pressFor(midlet, Phone.RIGHT_SOFT, 1);
		Phone.pressFor(midlet, Phone.LEFT_SOFT, 11);
		Phone.pressAction(midlet, Canvas.DOWN);
		Phone.press(midlet, Phone.LEFT_SOFT);
		Phone.waitFor(() -> midlet.currentScreen == board);
		assertEquals(0, board.moveCount);
	}
}
