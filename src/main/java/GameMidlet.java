/*
 * Runs the MIDlet lifecycle on two threads and funnels host callbacks and key input into a small
 * queue that a game loop drains. startApp shows a blank splash screen and starts a start thread,
 * which loads resources through onEvent(0), starts the low-priority game thread and signals it
 * through the splash screen's monitor. The game thread animates the splash, waits for that signal,
 * installs the first screen and then loops: it drains packed events under lock, sleeps 10 ms,
 * updates and repaints currentScreen, and carries out any screen change recorded by setScreen.
 * Subclasses react to lifecycle codes 0 to 4 by overriding onEvent.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet
    implements Runnable
{

    public static int frameDelayMs = 1000;

    public int offsetX;
    public int offsetY;
    public int backgroundColor;
    public int clearColor;
    public static String logPath;
    public static String logUrl;
    public boolean paused;
    public int pendingTransition;
    public static GameMidlet instance;
    public static boolean running;
    public BaseScreen currentScreen;
    /**
     * Held by the game thread while it dispatches events, updates and swaps screens, and by the
     * splash loop while it advances the splash.
     */
    public static Object lock;
    /**
     * Set by destroyApp or shutdown; the game loop stops at its next check.
     */
    public volatile boolean destroyed;
    public volatile boolean active;
    /**
     * Set by the start thread once loading finishes; the game thread waits on splashScreen until
     * it turns true.
     */
    public volatile boolean started;
    public volatile boolean repainting;
    /**
     * Set on pause; postEvent uses it to judge the first key event that arrives afterwards.
     */
    public boolean resumeNeeded;
    /**
     * Gates key events in postEvent: cleared when a screen change is requested and set again on
     * the first update pass after the swap, through screenDirty.
     */
    private static boolean screenReady;
    private int lastEventType;
    /**
     * Screen requested by setScreen; the loop swaps whenever it differs from currentScreen.
     */
    private BaseScreen nextScreen;
    private static Random random;
    private boolean firstStart;
    private Thread gameThread;
    private Thread startThread;
    private long startTime;
    /**
     * Wall-clock time of the pause, or 0 while running; getElapsedTime freezes on it and
     * resumeClock uses it to shift startTime.
     */
    private long pausedAt;
    /**
     * Eight-slot FIFO; each entry packs the event type in the high 32 bits and its parameter in
     * the low 32 bits.
     */
    private long eventQueue[];
    private int queueSize;
    /**
     * Set when a pause is queued and cleared when it is dispatched; while set, postEvent drops
     * everything except type-4 events.
     */
    private boolean pauseRequested;
    /**
     * Set when a type-4 event is queued and cleared when it is dispatched; while set, postEvent
     * drops every further event.
     */
    private boolean exitRequested;
    /**
     * Set by swapScreen; the next update pass turns it into screenReady.
     */
    private static boolean screenDirty;
    private static SoundPlayer soundManager;
    public static boolean eventsPending;

    public GameMidlet()
    {
        backgroundColor = 0xffffff;
        clearColor = 0xffffff;
        paused = false;
        pendingTransition = 0;
        destroyed = false;
        active = true;
        started = false;
        repainting = false;
        resumeNeeded = false;
        lastEventType = -1;
        firstStart = true;
        eventQueue = new long[8];
        pauseRequested = false;
        exitRequested = false;
        // Published statically so screens can reach the running midlet.
        instance = this;
        BaseScreen.midlet = this;
    }

    public static final SoundPlayer getSoundManager()
    {
        // Created on first use; later calls return the same player.
        if(soundManager == null)
            soundManager = new SoundPlayer();
        return soundManager;
    }

    public final String getVersion()
    {
        String tag = getAppProperty("Version-Tag");
        // A Version-Tag starting with '1' selects the build property; otherwise, including when
        // the tag is absent, MIDlet-Version is returned.
        if (tag != null && tag.charAt(0) == '1')
        	return getAppProperty("JAMDAT-BUILD");
        else {
             return getAppProperty("MIDlet-Version");
    }
    }

    /**
     * Launches only when Browser-Launch-Enabled equals "1" and a URL is given; returns true once
     * platformRequest returns without throwing, whatever its result.
     */
    public boolean openBrowser(String URL)
    {
        String property = getAppProperty("Browser-Launch-Enabled");
        boolean enabled = property != null && property.equals("1");
        boolean launched = false;
        if(enabled && URL != null)
        {
            try
            {
                // A true result means the platform needs the MIDlet to exit before it can serve
                // the request, so the midlet shuts down.
                if(platformRequest(URL))
                    shutdown();
                launched = true;
            }
            catch(Exception e) { }
        }
        return launched;
    }

    /**
     * Moves startTime forward by the paused span so elapsed time excludes the pause. Example:
     * start 1000, paused at 5000, resumed at 9000 gives startTime 9000 - 5000 + 1000 = 5000, so
     * elapsed is again 4000, as it was at the pause.
     */
    public final void resumeClock()
    {
        if(pausedAt != 0L)
        {
            startTime = System.currentTimeMillis() - pausedAt + startTime;
            pausedAt = 0L;
        } else
        {
            startTime = System.currentTimeMillis();
        }
    }

    public final void startApp()
    {
        initialize();
    }

    private final void initialize()
    {
        // Only the first start builds the splash and start thread; a later start after a pause
        // queues a type-4 resume event instead.
        if(startThread == null && firstStart)

        {
            startTime = System.currentTimeMillis();
            startThread = new Thread(this);
            BaseScreen.splashScreen = new BaseScreen();
            BaseScreen.splashScreen.setSoftKey(0, "", null, 0);
            BaseScreen.splashScreen.setSoftKey(1, "", null, 0);


            Display.getDisplay(this).setCurrent(BaseScreen.splashScreen);



            startThread.start();
        } else
        if(pauseRequested || paused)
            postEvent(-1, 4);
    }

    public final void pauseApp()
    {
        // Ignored before the first start completes, while already paused, or after destruction.
        if(paused || firstStart || destroyed)
            return;
        resumeNeeded = true;
        postEvent(-1, 2);
    }

    public final void destroyApp(boolean ignored) throws MIDletStateChangeException
    {
        // The guard keeps this path from running the teardown hook twice.
        if(!destroyed)
        {
            destroyed = true;
            onEvent(4);
        }
    }


    /**
     * Runs the teardown hook without checking destroyed, then tells the platform the MIDlet has
     * ended.
     */
    public void shutdown()
    {
        destroyed = true;
        onEvent(4);
        System.gc();
        notifyDestroyed();
    }

    private final void setupHook()
    {
    }

    public final void run()
    {
        // Both threads run this method: the start thread takes this branch and returns, and the
        // game thread runs the rest.
        if(Thread.currentThread() == startThread)
        {
            //first phase: runs only once per start thread
            setupHook();

            gameThread = new Thread(this);
            gameThread.setPriority(Thread.MIN_PRIORITY);
            try {
            Thread.sleep(5L);
            }
            catch(InterruptedException _ex) {
            }

            BaseScreen.beginLoading();
            onEvent(0);
            BaseScreen.resetState();
            // The game thread starts only after onEvent(0) has finished loading.
            gameThread.start();
            BaseScreen.resourcesLoaded = true;
            // Setting started and notifying while holding the monitor pairs with the wait below,
            // so the game thread cannot miss the signal.
            synchronized (BaseScreen.splashScreen) {
            started = true;
            BaseScreen.splashScreen.notify();
            }
            return;
        }
        // The splash runs until BaseScreen reports it done, fed with the time since startTime.
        while(!BaseScreen.splashDone)
        {
            if(BaseScreen.repaintEnabled)
            {
                BaseScreen.splashScreen.repaint();
                BaseScreen.splashScreen.serviceRepaints();
            }
            synchronized(lock)
            {
                BaseScreen.updateSplash(System.currentTimeMillis() - startTime);
            }
        }
        synchronized(BaseScreen.splashScreen)
        {
            // Rechecks started so a wakeup without the signal, or a signal that came before the
            // wait, is handled.
            for(; !started ;)
                try
                {
                    BaseScreen.splashScreen.wait();
                }
                catch(InterruptedException _ex) { }
        }
        BaseScreen.endSplash();
        onEvent(1);
        // Installs whatever screen onEvent(1) requested through setScreen; clearing firstStart and
        // startThread sends later startApp calls down the resume path.
        swapScreen();
        firstStart = false;
        startThread = null;
        //we end the first phase

        //we launch the second phase
        while(!destroyed)
        {
            //this loop dispatches the queued events to the current screen
            synchronized(lock)
            {
                // Drains the queue while eventsPending is clear; holding lock keeps screen updates
                // out during the drain.
                while(queueSize > 0 && !eventsPending)
                {
                    int type = Integer.MAX_VALUE;
                    int param = Integer.MAX_VALUE;
                    synchronized(eventQueue)
                    {
                        long entry = eventQueue[0];
                        // Example: type 1 with param -5 is stored as 0x00000001FFFFFFFB; the low
                        // word cast back to int gives -5 and the shift gives 1.
                        param = (int)(entry & 0xffffffffL);
                        type = (int)(entry >> 32);
                        // Shifts every entry down one slot so slot 0 always holds the oldest
                        // event.
                        if(queueSize > 1)
                        {
                            eventQueue[0] = eventQueue[1];
                            eventQueue[1] = eventQueue[2];
                            eventQueue[2] = eventQueue[3];
                            eventQueue[3] = eventQueue[4];
                            eventQueue[4] = eventQueue[5];
                            eventQueue[5] = eventQueue[6];
                            eventQueue[6] = eventQueue[7];
                        }
                        queueSize--;
                    }
                    switch(type)
                    {
                    default:
                        break;

                    case 0:
                        // The parameter is the key code passed to postEvent.
                        currentScreen.handleKeyDown(param);
                        break;

                    case 1:
                        currentScreen.handleKeyUp(param);
                        break;

                    case 2:
                        pauseRequested = false;
                        paused = true;
                        active = false;
                        // Only the first pause records the time, so repeated pauses keep the
                        // original freeze point.
                        if(pausedAt == 0L)
                            pausedAt = System.currentTimeMillis();
                        onEvent(2);
                        resumeNeeded = true;
                        break;

                    case 4:
                        exitRequested = false;
                        // A resume only acts when a pause was actually dispatched.
                        if(paused)
                        {

                            onEvent(3);

                            try {
                            Thread.sleep(1L);
                            }
                            catch(InterruptedException _ex) {
                        }
                            BaseScreen.resetState();

                            paused = false;

                            active = true;

                            // Re-shows the current screen only when no screen change is pending;
                            // otherwise the swap below sets the display.
                            if(nextScreen == currentScreen && Display.getDisplay(this).getCurrent() != currentScreen)
                            {
                                 Display.getDisplay(this).setCurrent(currentScreen);
                            }
                        }
                        break;
                    }
                }
                eventsPending = false;
            }
            try {
            // This 10 ms pause sets the loop's pace.
            Thread.sleep(10L);
            }
            catch(Exception _ex) {
             }
                  // While paused the screen is neither updated nor repainted.
                  if(active)
                    {
                        synchronized(lock)
                        {
                            if(screenDirty)
                            {
                                screenDirty = false;
                                screenReady = true;
                            }

                            // The elapsed time stays frozen while pausedAt is set.
                            currentScreen.update(getElapsedTime());
                        }
                        // Skips repainting once teardown has started during the update.
                        if(destroyed)
                            return;
                        if(BaseScreen.repaintEnabled)
                        {
                            currentScreen.repaint();
                            currentScreen.serviceRepaints();
                        }
                        if(nextScreen != currentScreen)
                            synchronized(lock)
                            {
                                swapScreen();
                            }

                    }
                    }

        }


    /**
     * param2 is the event type (0 key down, 1 key up, 2 pause, 4 resume) and param1 its argument.
     */
    public void postEvent(int param1, int param2)
    {
        if(pauseRequested && param2 != 4)
            return;
        if(exitRequested)
            return;

        if(param2 == 2)
            pauseRequested = true;
        if(param2 == 4)
            exitRequested = true;
        if(param2 == 0 || param2 == 1)
        {
            // Key downs are refused once five entries are queued and key ups at six, which leaves
            // slots for pause and resume events.
            if(paused || !screenReady || (param2 == 0 && queueSize >= 5) || queueSize == 6)
                return;
            // After a pause, the first key event clears resumeNeeded, and a key-up is then
            // swallowed unless the last recorded event was a key-down.
            if(resumeNeeded)
            {
                resumeNeeded = false;
                if(param2 == 1 && lastEventType != 0)
                {
                    lastEventType = param2;
                    return;
                }
            }
        }
        synchronized(eventQueue)
        {
            // Masking param1 keeps a negative parameter's sign bits from overwriting the type in
            // the high word.
            eventQueue[queueSize++] = (long)param2 << 32 | (long)param1 & 0xffffffffL;
        }
        // Lifecycle events also update this, so the key-up check after a pause sees them.
        lastEventType = param2;
    }

    public static void setScreenReady(boolean data)
    {
        screenReady = data;
    }

    public void onEvent(int i)
    {
    }

    /**
     * Returns the time up to the pause while paused, otherwise the time up to now.
     */
    public long getElapsedTime()
    {
        long l;
        if(pausedAt != 0L)
            l = pausedAt - startTime;
        else
            l = System.currentTimeMillis() - startTime;
        return l;
    }

    public BaseScreen getCurrentScreen()
    {
        return currentScreen;
    }

    /**
     * Only records the request and blocks key input; the game thread performs the swap on its next
     * pass.
     */
    public void setScreen(BaseScreen screen)
    {
        if(currentScreen == screen)
        {
            return;
        } else
        {
            screenReady = false;
            nextScreen = screen;
            return;
        }
    }

    /**
     * Called once at startup and then by the game thread under lock.
     */
    private void swapScreen()
    {
        repainting = true;

        if(currentScreen != null)
            {
        	 BaseScreen.repaintEnabled = false;
        	  // Zeroes the shared clip rectangle so the outgoing screen's clip does not carry
        	  // over.
        	  BaseScreen.clipBounds[0] = 0;
              BaseScreen.clipBounds[1] = 0;
              BaseScreen.clipBounds[2] = 0;
              BaseScreen.clipBounds[3] = 0;
            	currentScreen.setActive(false);
            	}

        // Clears the shared offscreen image to white over 128 by 160 pixels so the new screen does
        // not show the old frame.
        Graphics g = BaseScreen.offscreenImage.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 128, 160);

        nextScreen.setActive(true);

        currentScreen = nextScreen;

        BaseScreen.resetState();
        Display.getDisplay(this).setCurrent(currentScreen);

        repainting = false;
        // Key input resumes on the next update pass, not during the swap itself.
        screenDirty = true;
    }

    /**
     * Splits on any single character of delimiter. Empty text gives one empty element, adjacent
     * delimiters give empty elements, and a trailing delimiter adds none: "a,,b," with "," gives
     * "a", "", "b".
     */
    public static final Vector splitString(String text, String delimiter)
    {
        Vector parts = new Vector();
        int lastIdx = 0;
        int i = 0;
        int maxLen = text.length();
        if(maxLen == 0)
        {
            parts.addElement("");
            return parts;
        }
        while(lastIdx < maxLen)
        {
            while(i < maxLen && delimiter.indexOf(text.charAt(i)) < 0)
                i++;
            if(i < maxLen)
                parts.addElement(text.substring(lastIdx, i));
            else
                parts.addElement(text.substring(lastIdx));
            lastIdx = ++i;
        }
        return parts;
    }

    public static final Image loadImage(String fileName)
    {
        Image img=null;
    	try{
    		// The leading slash loads from the root of the application's resources; any failure
    		// yields null.
    		img = Image.createImage("/" + fileName);
    	}catch (Exception e){
    	}
    	return img;
    }

    static
    {
        logPath = "guest/log.txt";
        logUrl = "http://203.0.113.10/applogger/post.asp";
        instance = null;
        running = true;
        // The shared monitor must exist before either thread synchronizes on it.
        lock = new Object();
        screenReady = false;
        random = new Random();
        screenDirty = false;
        soundManager = null;
        eventsPending = false;
    }
}
