/*
 * Starts the MIDlet with its default JAD and expects the intro splash (state 12), then the main
 * menu, with each of its six rows and the left soft key's label drawn on the screen.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class StartTest
{
	@Test
	public void showsTheIntroSplashThenTheMainMenu()
	{
		JAMDATSolitaire2 midlet = Phone.start();
		Phone.waitForState(midlet, 12);
		Phone.waitForState(midlet, 9);
		SolitaireScreen menu = midlet.menuScreen;
		assertArrayEquals(new String[] {"1 Play", "2 Get the full game", "3 More games", "4 About", "5 Help", "6 Exit"}, (String[]) Phone.field(menu, "rowTexts"));
		for(int row = 0; row < 6; row++)
		{
			int y = 60 + 13 * row;
			Phone.waitFor(() -> Phone.textBetween(y, y + 12));
		}
		assertEquals("Select", menu.softKeyLabels[0]);
		Phone.waitFor(() -> Phone.textBetween(148, 160));
	}
}
