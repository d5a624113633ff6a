/*
 * Binds the generic lifecycle codes to concrete screen work. Code 0 loads shared resources and
 * builds the menu screen, code 1 requests the menu, pause and resume are forwarded to the board
 * when it is showing, and code 4 drops both screens and unloads resources. initGame sets the
 * resource ids, then builds the board, its arrays and its session.
 */
import javax.microedition.lcdui.Image;

/**
 * Concrete game midlet. It maps the lifecycle codes from GameMidlet to the menu and board screens
 * and holds the ids of resources that the screens load.
 */
public class JAMDATSolitaire2 extends GameMidlet {
    public SolitaireBoard gameScreen;
    public SolitaireScreen menuScreen;

    private static short cachedState = -1;

    /**
     * Row 0 holds language codes and row 1 their display names, aligned by column.
     */
    private static final String[][] languageTable = new String[][]{
            {"en", "fr", "es", "it", "de"},
           {"English", "French", "Spanish", "Italian", "German"}
        };

    public int moveCount;
    public boolean drawThreeEnabled;
    public boolean[] gameInProgress;
    public boolean soundEnabled;

    public boolean loading;
    public long bestTimes[][];
    public boolean firstRun;
    public static short panelArtId = 0;
    public static short scrollArtId = 0;
    public static short aboutTextId = 0;
    public static short helpTextId = 0;
    public static short hudArtId = 0;
    public static short auxResourceId = 0;
    public static short rankArtId = 0;
    public static short messageTextId = 0;
    public static Image backgroundImage;
    private boolean initialized;
    public boolean ready;

    public JAMDATSolitaire2() {
        firstRun = true;
        initialized = false;
        ready = false;
        super.offsetX = 0;
        super.offsetY = 0;
        super.clearColor = 0xffffff;
    }

	// Screen events
    public void onEvent(int i) {
        switch(i) {
            case 0:    //Screen startup
            	BaseScreen.loadResources();
                menuScreen = new SolitaireScreen(this);
                break;

            case 1:    //Game startup (first initialization)
            	
                // Only records the request; GameMidlet swaps to the menu right after this returns,
                // so the state change below happens before it is shown.
                setScreen(menuScreen);
                menuScreen.changeState(12);
                break;
            case 2:   //Pause
                BaseScreen basescreen = getCurrentScreen();
                // Pause reaches the board only when it is the shown screen, but sound stops in
                // every case.
                if(basescreen != null && (basescreen instanceof SolitaireBoard))
                    ((SolitaireBoard)basescreen).handleEvent(2);              
                GameMidlet.getSoundManager().stopAll();
                break;

            case 3:  //Resume (from pause)
                BaseScreen basescreen1 = getCurrentScreen();
                if(basescreen1 != null && (basescreen1 instanceof SolitaireBoard))
                    ((SolitaireBoard)basescreen1).handleEvent(3);
                else
                if(basescreen1 != null && (basescreen1 instanceof SolitaireScreen))
                    resumeClock();
                break;

            case 4:   //Object destruction
            	menuScreen = null;
                gameScreen = null;
                BaseScreen.unloadResources();
                
                break;
            default:
                break;
        }
    }

    /**
     * Formats a count of seconds as mm:ss and caps at "99:99" from 6000 up. Example: 125 gives
     * minutes 2 and seconds 5, so "02:05".
     */
    public static String formatTime(long time)
    {
        if(time >= 6000L)
            return "99:99";
        long minutes = time / 60L;
        long seconds = time % 60L;
        String timeStr = (minutes <= 9L ? "0" : "") + minutes + ":";
        if(seconds <= 9L)
            timeStr = timeStr + "0";
        timeStr = timeStr + seconds;
        return timeStr;
    }

    public void initGame() {
    	 // The resource ids are assigned before the board is constructed and its session
    	 // started.
    	 hudArtId = 22;
         panelArtId = 13;
         scrollArtId = 14;
         rankArtId = 18;
         aboutTextId = 17;
         helpTextId = 19;
         auxResourceId = 6;
         messageTextId = 25;
             gameScreen = new SolitaireBoard(this);
         // Both arrays use five slots per dimension.
         gameInProgress = new boolean[5];
         bestTimes = new long[5][5];
         gameScreen.initSession();
         initialized = true;
         ready = true;
    }
}
