/*
 * Keeps a shared, index-addressed list of device sounds; play and stop skip out-of-range or empty
 * slots and do nothing while disabled.
 */
import com.nokia.mid.sound.Sound;

import java.util.Vector;

public class SoundPlayer
{
    private boolean enabled;
    private boolean mutedFlag;
    /**
     * Static, so every SoundPlayer shares the same list and ids.
     */
    public static Vector sounds = new Vector(3);

    public SoundPlayer() {
        enabled = true;
        mutedFlag = true;
    }

    /**
     * The format argument is not used; type 1 is always passed, and the returned id is the new
     * sound's index.
     */
    public int addSound(byte data[], String format)
    {
        sounds.addElement(new Sound(data, 1));
        return sounds.size() - 1;
    }

    public void play(int id, int loop, int value)
    {
         if(!enabled)
            return;
        if(!isValidIndex(id))
            return;
        Sound sound = (Sound)sounds.elementAt(id);
        // A loop count of -1 is passed to the device as 0.
        if(loop == -1)
            loop = 0;
        if(sound != null)
            sound.play(loop);
    }

    public void stop(int id)
    {
        if(!enabled)
            return;
         if(!isValidIndex(id))
            return;
        Sound sound = (Sound)sounds.elementAt(id);
        if(sound != null)
            sound.stop();
    }

    public void stopAll()
    {
        for(int i = 0; i < sounds.size(); i++)
            stop(i);
    }

    /**
     * Releases every sound and empties the list, so ids handed out earlier no longer resolve.
     */
    public void releaseAll()
    {
        for(int i = 0; i < sounds.size(); i++)
            ((Sound)sounds.elementAt(i)).release();
        sounds.removeAllElements();
    }

    private boolean isValidIndex(int id)
    {
        if(sounds.size() <= id)
            return false;
        if(id < 0)
            return false;
        if(sounds.elementAt(id) == null)
            return false;
        return true;
    }
}
