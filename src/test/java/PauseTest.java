/*
 * Drives the host's pause, resume and destroy through MicroEmulator's MIDletAccess, checking the
 * game clock, the event queue's drop rules and the board's sounds. One MIDlet serves all tests,
 * which run in name order, a to e, each starting where the last one ended. The destroy test has to
 * come last because the MIDlet cannot be used after it.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import com.nokia.mid.sound.Sound;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The host's pause, resume and destroy, the event queue and the board's sounds; destroy comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest
{
	private static JAMDATSolitaire2 midlet;
	private static MIDletAccess host;

	@BeforeClass
	public static void start()
	{
		midlet = Phone.startAtMenu("src/main/jad/klondike.jad");
		host = MIDletBridge.getMIDletAccess(midlet);
	}

	/**
	 * Resumes as the host would, then waits for the paused flag to clear.
	 */
	static void resume() throws Exception
	{
		host.startApp();
		Phone.waitFor(() -> !midlet.paused);
	}

	static int queued()
	{
		return Phone.intField(midlet, "queueSize");
	}

	@Test
	public void a_menuResumesAtOnceLeavingThePauseOutOfItsTime() throws Exception
	{
		host.pauseApp();
		Phone.waitFor(() -> midlet.paused);
		long before = midlet.getElapsedTime();
		Phone.sleep(1500);
		resume();
		// The 1500 ms spent paused must stay out of the elapsed time.
		assertTrue(midlet.getElapsedTime() - before < 1000);
		Phone.pressFor(midlet, '4', 0);
		Phone.pressFor(midlet, Phone.RIGHT_SOFT, 9);
	}

	@Test
	public void b_queueDropsWhatThePauseAndResumeRulesSay() throws Exception
	{
		// Holding the lock keeps queued events from being dispatched, so the counts below are
		// exact; 48 is the '0' key, type 0 a key down and 1 a key up, as keyPressed and
		// keyReleased post them.
		synchronized(GameMidlet.lock)
		{
			// A key down is dropped at 5 queued and any key event at 6
			for(int i = 0; i < 6; i++)
				midlet.postEvent(48, 0);
			assertEquals(5, queued());
			midlet.postEvent(48, 1);
			midlet.postEvent(48, 1);
			// The first key up takes the sixth place and the second is dropped.
			assertEquals(6, queued());
		}
		Phone.waitFor(() -> queued() == 0);
		synchronized(GameMidlet.lock)
		{
			// After a pause request only the resume is taken, then nothing until it is dispatched
			midlet.pauseApp();
			midlet.postEvent(-6, 0);
			midlet.startApp();
			midlet.postEvent(-6, 0);
			midlet.postEvent(-1, 2);
			assertEquals(2, queued());
		}
		Phone.waitFor(() -> queued() == 0 && !midlet.paused);
		// The first key up after the pause is dropped
		synchronized(GameMidlet.lock)
		{
			midlet.postEvent(48, 1);
			assertEquals(0, queued());
			midlet.postEvent(48, 0);
			assertEquals(1, queued());
		}
		Phone.waitFor(() -> queued() == 0);
	}

	@Test
	public void c_boardPausesWithItsDialogAndGoesOnWithItsClock() throws Exception
	{
		SolitaireBoard board = Phone.newGame(midlet);
		Phone.waitFor(() -> board.elapsedSeconds >= 1);
		host.pauseApp();
		Phone.waitFor(() -> midlet.paused);
		// Phase 2 is the paused board's dialog; SoundPlayer.sounds must be empty while paused and
		// hold two sounds after the resume.
		assertEquals(2, Phone.intField(board, "phase"));
		assertTrue(SoundPlayer.sounds.isEmpty());
		long stopped = board.elapsedSeconds;
		Phone.press(midlet, Phone.LEFT_SOFT);
		Phone.sleep(1500);
		resume();
		assertEquals(2, SoundPlayer.sounds.size());
		// Waits for black text in rows 5 to 29, where the dialog is expected.
		Phone.waitFor(() -> Phone.textBetween(5, 30));
		// The key pressed while paused was dropped: the dialog stays
		Phone.sleep(300);
		assertEquals(2, Phone.intField(board, "phase"));
		Phone.press(midlet, Phone.LEFT_SOFT);
		Phone.waitFor(() -> Phone.intField(board, "phase") == 1);
		Phone.sleep(1200);
		// At least 3 s pass after stopped was read, yet the clock may gain only 2 s, so time
		// paused or in the dialog is not counted.
		assertTrue(board.elapsedSeconds <= stopped + 2);
		Phone.pressFor(midlet, Phone.RIGHT_SOFT, 1);
		Phone.pressFor(midlet, Phone.RIGHT_SOFT, 9);
	}

	@Test
	public void d_boardPlaysThePickAndMoveSounds()
	{
		SolitaireBoard board = Phone.newGame(midlet);
		Sound.played.clear();
		Phone.pressAction(midlet, Canvas.RIGHT);
		// Moving the cursor right is expected to play the sound at pickSoundId last.
		assertEquals(SoundPlayer.sounds.elementAt(board.pickSoundId), Sound.played.lastElement());
		Phone.pressAction(midlet, Canvas.UP);
		assertEquals(0, Phone.intField(board, "selectedPile"));
		Sound.played.clear();
		Phone.pressAction(midlet, Canvas.FIRE);
		Phone.waitFor(() -> Sound.played.contains(SoundPlayer.sounds.elementAt(board.moveSoundId)));
		Phone.pressFor(midlet, Phone.RIGHT_SOFT, 1);
		Phone.pressFor(midlet, Phone.RIGHT_SOFT, 9);
	}

	@Test
	public void e_destroyDropsTheScreensAndResourcesOnce() throws Exception
	{
		host.destroyApp(true);
		assertNull(midlet.menuScreen);
		assertNull(midlet.gameScreen);
		// resources is static, so a fresh BaseScreen serves to read it.
		Hashtable<?, ?> resources = (Hashtable<?, ?>) Phone.field(new BaseScreen(), "resources");
		assertTrue(resources.isEmpty());
		// A null descriptor does here only while resource 1 names no D.N item; the second destroy
		// must leave this load in place, as the drop happens once.
		BaseScreen.loadResource((short) 1, null);
		host.destroyApp(true);
		assertFalse(resources.isEmpty());
	}
}
