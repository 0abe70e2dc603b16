package inferno.sim;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;

/**
 * <p>
 * {@code TimeAccum} is used to accumulate timing information from named
 * blocks of running.
 * </p>
 * <p>
 * This class is threadsafe.
 * </p>
 * <p>
 * Timers are nestable, even though this is not particularly useful.
 * </p>
 */
public class TimeAccum implements Serializable
{
    static final long serialVersionUID = 1;

    /**
     * Hashtable together with synchronized methods means all bins share one lock. Despite the
     * name, ThreadAccum keeps no per-thread state, so overlapping begins from different threads on
     * one name nest.
     */
    private Map<String, ThreadAccum> d_accums = new Hashtable();

    /**
     * <p>Start time accumulating in the named bin.</p>
     */
    public synchronized void begin(String name)
    {
        ThreadAccum ta = d_accums.get(name);
        if (ta == null)
        {
            ta = new ThreadAccum();
            d_accums.put(name, ta);
        }
        ta.begin();
    }

    /**
     * <p>Stop time accumulating in the named bin.</p>
     * <p>The behavior is undefined if this is called before calling {@link
     * #begin} with the same name.</p>
     */
    public synchronized void end(String name)
    {
        ThreadAccum ta = d_accums.get(name);
        // end() for an unknown name is ignored.
        if (ta == null)
            return;
        ta.end();
    }

    public synchronized long getCount(String name)
    {
        ThreadAccum ta = d_accums.get(name);
        if (ta == null)
            return 0;
        return ta.count;
    }

    public synchronized double getTime(String name)
    {
        ThreadAccum ta = d_accums.get(name);
        if (ta == null)
            return 0.0;
        return ta.getTime();
    }

    public synchronized void clear(String... names)
    {
        for (String name : names)
            d_accums.remove(name);
    }

    /**
     * <p>Print a summary of the timing.</p>
     * @param out The stream to print to.
     * @param mainBin The name of the bin corresponding to the total time.
     * @param bins Names of bins to print.  Will get sorted with biggest on
     *      top.
     */
    public synchronized void printSummary(PrintStream out, String mainBin, 
        String... bins)
    {
        double mainTime = getTime(mainBin);
        long mainCount = getCount(mainBin);

        // Figure out char width of longest column.
        int len = 0;
        for (String s : bins)
            if (s.length() > len)
                len = s.length();
        if (mainBin.length() > len)
            len = mainBin.length();

        len = Math.max(len, "FUNCTION".length());

        // create format string for the function name
        String head_fmt   = "%-" + len + "s";
        // The percent is relative to mainBin. If mainBin has zero time, this prints NaN or
        // Infinity.
        String data_fmt   =      head_fmt + "  %10.3f s  (%6.2f %%)  %10d\n";
        String divider = "";
        for (int i = 0; i < len; i++)
            divider += '-';

        // print header
        out.printf(head_fmt + "  RUN TIME      PERCENT     COUNT     \n", "FUNCTION");
        out.printf(divider  + "  ------------  ----------  ----------\n");

        // print data
        Arrays.sort(bins, new Comparator<String>()
        {
            public int compare(String a, String b)
            {
                double t1 = getTime(a);
                double t2 = getTime(b);
                // Sorts bins by time, biggest first. Equal times compare as equal. The bins array
                // the caller passed is reordered in place.
                return Double.compare(t2, t1);
            }
        });

        for (String bin : bins)
        {
            double time = getTime(bin);
            long count = getCount(bin);
            out.printf(data_fmt, bin, time, time/mainTime*100.0, count);
        }

        // print footer
        out.printf(divider +  "  ------------  ----------  ----------\n");
        // The footer always shows 100 percent, or NaN when mainTime is zero.
        out.printf(data_fmt, mainBin, mainTime, mainTime/mainTime*100.0,
            mainCount);
    }

    private static class ThreadAccum implements Serializable
    {
        static final long serialVersionUID = 1;

        /**
         * Holds -1 when the timer is idle. Being transient, nanoTime values never cross processes,
         * since they only mean something within one JVM.
         */
        private transient long beginTicks = -1;
        private long entrance = 0;
        private long totalTicks = 0;
        private long count = 0;

        public void begin()
        {
            // Only the outermost begin starts the clock, so nested begins are not counted twice.
            // Each begin still adds to count.
            if (entrance++ == 0)
            {
                assert(beginTicks == -1);
                beginTicks = System.nanoTime();
            }
            ++count;
        }

        public void end()
        {
            // Only the matching outermost end adds elapsed time. Extra ends push entrance below
            // zero, and a later begin then never restarts the clock.
            if (--entrance == 0)
            {
                long curTicks = System.nanoTime();
                totalTicks += (curTicks - beginTicks);
                beginTicks = -1;
            }
        }

        public boolean isRunning()
        {
            return entrance > 0;
        }

        public double getTime()
        {
            long ticks = totalTicks;
            if (isRunning())
                ticks += System.nanoTime() - beginTicks;                
            return ticks * 1e-9;
        }

        /**
         * A running timer banks its elapsed time before saving, and keeps running from now.
         */
        private void writeObject(ObjectOutputStream oos) throws IOException
        {
            if (isRunning())
            {
                long curTicks = System.nanoTime();
                totalTicks += (curTicks - beginTicks);
                beginTicks = curTicks;
            }
            oos.defaultWriteObject();
        }

        private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException
        {
            // A timer saved while running restarts its clock at load time. The time between saving
            // and loading is not counted.
            ois.defaultReadObject();
            // Restart timer.
            if (isRunning())
                beginTicks = System.nanoTime();
            else
                beginTicks = -1;
        }
    }
}
