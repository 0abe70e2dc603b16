/*
 * Records elapsed wall-clock intervals in milliseconds. start() notes the start time and a zero
 * split, then each split() or stop() appends the time elapsed since start and returns it with the
 * lap, the difference from the previous recorded split; reset() empties that history. split()
 * needs a prior start() so the split list is not empty.
 */
package melvotra.util;

import java.util.Vector;

/**
 * Allows time intervals to be recorded.
 * 
 */
public class Stopwatch
{
 private long d_start;
 private boolean d_running;
 /**
  * Elapsed times since d_start, in order; the last element is the base for the next lap.
  */
 private Vector d_splits;

 public Stopwatch()
 {
	reset();
 }

 public Split start()
 {
	if (!d_running)
	{
		d_start = System.currentTimeMillis();
		d_splits.add(new Long(0));
		d_running = true;
		return new Split(0, 0);
	}
	else
		return null;
 }

 public Split stop()
 {
	if (d_running)
	{
		long time = System.currentTimeMillis() - d_start;
		long last = ((Long) d_splits.lastElement()).longValue();

		d_splits.add(new Long(time));
		d_running = false;

		// For example, a split at 40 ms then stop at 100 ms gives lap 60, total 100.
		return new Split(time - last, time);
	}
	else
		return null;
 }

 public Split split()
 {
	long time = System.currentTimeMillis() - d_start;
	long last = ((Long) d_splits.lastElement()).longValue();

	d_splits.add(new Long(time));

	return new Split(time - last, time);
 }

 public void reset()
 {
	d_start = 0;
	d_running = false;
	d_splits = new Vector();
 }

 public static class Split
 {
	private long d_lap;
	private long d_split;

	private Split(long lap, long split)
	{
		d_lap = lap;
		d_split = split;
	}

	public long getLapTime()
	{
		return d_lap;
	}

	public long getSplitTime()
	{
		return d_split;
	}

	@Override
	public String toString()
	{
		return d_lap + "\t" + d_split;
	}
 }

 public static void main(String[] argv)
 {
	Stopwatch sw = new Stopwatch();
	System.out.println(sw.start());
	System.out.println(sw.split());
	for (int i = 0; i < 10000000; i++)
	{
	}
	System.out.println(sw.split());
	for (int i = 0; i < 5000000; i++)
	{
	}
	System.out.println(sw.split());
	System.out.println(sw.stop());
 }
}
