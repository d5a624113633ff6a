package com.nokia.mid.sound;

/**
 * Stand-in for the phone's sound device, which no served package provides. It lets SoundPlayer
 * run and makes no sound; it has only the members that SoundPlayer calls.
 */
public class Sound
{
	public Sound(byte[] data, int type)
	{
	}

	public void play(int loop)
	{
	}

	public void stop()
	{
	}

	public void release()
	{
	}
}
