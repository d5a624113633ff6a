/**
 * Gathers the time that passes between the calls of a screen's frames, to tell when a period is
 * over. The caller sets counter back to 0 to begin the next period.
 */
public class Timer
{
	public boolean started;
	public long counter;
	private long period;
	private long lastTime;

	public Timer(long period)
	{
		this.period = period;
	}

	public void start(long now)
	{
		started = true;
		lastTime = now;
		counter = 0;
	}

	public boolean hasElapsed(long now)
	{
		counter += now - lastTime;
		lastTime = now;
		return counter >= period;
	}

	public void reset()
	{
		started = false;
		counter = 0;
	}
}
