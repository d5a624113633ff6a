import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The trial: the fifth drop ends the game and opens the buy or exit message for good. */
public class TrialDropTest
{
	@Test
	public void theFifthDropEndsTheGame()
	{
		JAMDATSolitaire2 midlet = Phone.startAtMenu("src/main/jad/klondike.jad");
		SolitaireBoard board = Phone.newGame(midlet);
		int[][] piles = (int[][]) Phone.field(board, "pileCards");
		piles[6][1] = 6 | PlayTest.SPADE | PlayTest.FACE_UP;
		piles[7][1] = 13 | PlayTest.HEART;
		piles[7][2] = 5 | PlayTest.DIAMOND | PlayTest.FACE_UP;
		piles[8][3] = 6 | PlayTest.CLUB | PlayTest.FACE_UP;
		// The red 5 goes from pile 7 to 6, then back and forth between 8 and 6
		Phone.pressAction(midlet, Canvas.RIGHT);
		int[] moves = {Canvas.LEFT, Canvas.RIGHT, Canvas.LEFT, Canvas.RIGHT, Canvas.LEFT};
		for(int drop = 0; drop < 5; drop++)
		{
			assertEquals(midlet.gameScreen, midlet.currentScreen);
			Phone.pressAction(midlet, Canvas.FIRE);
			Phone.pressAction(midlet, moves[drop]);
			Phone.pressAction(midlet, Canvas.FIRE);
		}
		Phone.waitForState(midlet, 28);
		assertEquals(28, SolitaireScreen.returnTarget);
	}
}
