import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Buy hands BUY-URI to the device and ends the MIDlet. */
public class BuyTest
{
	@Test
	public void buyFromTheMainMenuEndsTheMidlet()
	{
		JAMDATSolitaire2 midlet = Phone.startAtMenu("src/main/jad/klondike.jad");
		Phone.pressFor(midlet, '2', 26);
		assertFalse(midlet.destroyed);
		Phone.press(midlet, Phone.LEFT_SOFT);
		Phone.waitFor(() -> midlet.destroyed);
	}
}
