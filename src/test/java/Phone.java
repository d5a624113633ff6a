import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet in MicroEmulator's Headless emulator, as the device does, sends keys to the
 * current screen as the device sends them, and reads what the screen shows.
 */
public class Phone
{
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	public static JAMDATSolitaire2 start()
	{
		return start("src/main/jad/klondike.jad");
	}

	public static JAMDATSolitaire2 start(String jad)
	{
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "JAMDATSolitaire2", "--propertiesjad", jad});
		waitFor(() -> GameMidlet.instance != null);
		return (JAMDATSolitaire2) GameMidlet.instance;
	}

	/** Starts the MIDlet and waits for its main menu. */
	public static JAMDATSolitaire2 startAtMenu(String jad)
	{
		JAMDATSolitaire2 midlet = start(jad);
		waitForState(midlet, 9);
		return midlet;
	}

	public static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 15000;
		while(!condition.getAsBoolean())
		{
			if(System.currentTimeMillis() > end)
				fail("timed out");
			sleep(10);
		}
	}

	public static void waitForState(JAMDATSolitaire2 midlet, int state)
	{
		waitFor(() -> midlet.menuScreen != null && midlet.currentScreen == midlet.menuScreen && midlet.menuScreen.state == state);
		// The state is set before its rows and texts are made
		sleep(150);
	}

	/** A key press and release, once the screen has had time to take keys again. */
	public static void press(JAMDATSolitaire2 midlet, int keyCode)
	{
		sleep(200);
		BaseScreen screen = midlet.currentScreen;
		screen.keyPressed(keyCode);
		screen.keyReleased(keyCode);
		sleep(50);
	}

	public static void pressAction(JAMDATSolitaire2 midlet, int gameAction)
	{
		press(midlet, midlet.currentScreen.getKeyCode(gameAction));
	}

	/** Presses the key and waits for the menu state it opens. */
	public static void pressFor(JAMDATSolitaire2 midlet, int keyCode, int state)
	{
		press(midlet, keyCode);
		waitForState(midlet, state);
	}

	/** From the main menu, game 1 of the game list, dealt to the end. */
	public static SolitaireBoard newGame(JAMDATSolitaire2 midlet)
	{
		pressFor(midlet, '1', 1);
		press(midlet, '1');
		waitFor(() -> midlet.currentScreen == midlet.gameScreen || midlet.menuScreen.state == 11);
		if(midlet.currentScreen != midlet.gameScreen)
			press(midlet, '2');
		SolitaireBoard board = midlet.gameScreen;
		waitFor(() -> midlet.currentScreen == board && intField(board, "phase") == 1);
		return board;
	}

	public static int intField(Object owner, String name)
	{
		return ((Integer) field(owner, name)).intValue();
	}

	public static int selectedRow(JAMDATSolitaire2 midlet)
	{
		return ((Integer) field(midlet.menuScreen, "selectedRow")).intValue();
	}

	/** Whether text (black) is drawn in the rows y0..y1 of the screen. */
	public static boolean textBetween(int y0, int y1)
	{
		int[] pixels = new int[128 * (y1 - y0)];
		BaseScreen.offscreenImage.getRGB(pixels, 0, 128, 0, y0, 128, y1 - y0);
		for(int i = 0; i < pixels.length; i++)
			if((pixels[i] & 0xffffff) == 0)
				return true;
		return false;
	}

	public static Object field(Object owner, String name)
	{
		for(Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			}
			catch(NoSuchFieldException e)
			{
			}
			catch(IllegalAccessException e)
			{
				throw new AssertionError(e);
			}
		throw new AssertionError("no field " + name);
	}

	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}
}
