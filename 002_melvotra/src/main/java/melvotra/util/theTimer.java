package melvotra.util;

/**
 * Measures elapsed wall-clock time in seconds, from construction or the last {@link #reset}.
 */
public class theTimer
{
	/**
	 * A System.nanoTime reading; only its difference from a later reading means anything, scaled
	 * by 1e-9 to seconds.
	 */
	private long d_start;
	
	/** Starts timing now. */
	public theTimer()
	{ reset(); }
	
	/** Restarts timing from now. */
	public void reset()
	{ d_start = System.nanoTime(); }
	
	/** @return seconds elapsed since construction or the last reset. */
	public double curr()
	{ return (System.nanoTime() - d_start) * 1e-9; }
}
