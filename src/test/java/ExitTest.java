import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Exit asks, offers the full game, and ends the MIDlet on the right soft key. */
public class ExitTest
{
	@Test
	public void exitThenExitEndsTheMidlet()
	{
		JAMDATSolitaire2 midlet = Phone.startAtMenu("src/main/jad/klondike.jad");
		Phone.pressFor(midlet, '6', 13);
		Phone.pressFor(midlet, Phone.LEFT_SOFT, 28);
		assertEquals("Buy", midlet.menuScreen.softKeyLabels[0]);
		assertEquals("Exit", midlet.menuScreen.softKeyLabels[1]);
		Phone.press(midlet, Phone.RIGHT_SOFT);
		Phone.waitFor(() -> midlet.destroyed);
	}
}
