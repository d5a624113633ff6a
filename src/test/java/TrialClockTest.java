import org.junit.Test;

/** The trial: the game ends when its clock reaches two minutes. */
public class TrialClockTest
{
	@Test
	public void twoMinutesEndTheGame()
	{
		JAMDATSolitaire2 midlet = Phone.startAtMenu("src/main/jad/klondike.jad");
		SolitaireBoard board = Phone.newGame(midlet);
		// The clock counts on from the seconds saved with the game
		board.savedSeconds = 118;
		Phone.waitForState(midlet, 28);
	}
}
