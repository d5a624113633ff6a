package com.nokia.mid.sound;

import java.util.Vector;

/** The phone's sound device for the tests, ahead of stubs/ on their classpath: it keeps the sounds played, in order. */
public class Sound
{
	public static Vector<Sound> played = new Vector<Sound>();

	public Sound(byte[] data, int type)
	{
	}

	public void play(int loop)
	{
		played.addElement(this);
	}

	public void stop()
	{
	}

	public void release()
	{
	}
}
