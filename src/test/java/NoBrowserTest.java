import org.junit.Test;

import static org.junit.Assert.assertFalse;

/** Where the JAD does not let the browser open, buy returns instead of ending the MIDlet. */
public class NoBrowserTest
{
	@Test
	public void buyReturnsAndTheTrialEndOffersGoodbye()
	{
		JAMDATSolitaire2 midlet = Phone.startAtMenu("src/test/resources/no-browser.jad");
		Phone.pressFor(midlet, '3', 26);
		Phone.pressFor(midlet, Phone.LEFT_SOFT, 9);
		Phone.pressFor(midlet, '1', 1);
		Phone.pressFor(midlet, '2', 27);
		Phone.pressFor(midlet, Phone.LEFT_SOFT, 1);
		Phone.pressFor(midlet, Phone.RIGHT_SOFT, 9);
		Phone.pressFor(midlet, '6', 13);
		Phone.pressFor(midlet, Phone.LEFT_SOFT, 28);
		Phone.pressFor(midlet, Phone.LEFT_SOFT, 29);
		assertFalse(midlet.destroyed);
		Phone.press(midlet, Phone.RIGHT_SOFT);
		Phone.waitFor(() -> midlet.destroyed);
	}
}
