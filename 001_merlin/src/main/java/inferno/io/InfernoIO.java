/*
 * Saves an Engine to a file and loads one back, through InfernoOOS and InfernoOIS streams layered
 * over buffered file streams. Both public methods report failure only through their return value
 * (false or null) and keep the exception for getError. Loading builds the stream, checks
 * canOpenVersion and only then reads the snapshot. In both directions the stream is closed in a
 * finally block.
 */
package inferno.io;

import inferno.sim.Engine;

import java.io.IOException;

/** Model IO object */
public class InfernoIO
{

    /** alpha version */
    public static final int VER_ALPHA_01 = 0;

    /** current version */
    public static final int VER_CURRENT = VER_ALPHA_01;

    /** last error */
    private Throwable d_err;

    /** Last error */
    public Throwable getError() { return d_err; }

    /** Write a model-snapshot */
    public boolean writeSnapshot(String filename, Engine engine)
    {
        InfernoOOS stream = null;
        try {
            java.io.FileOutputStream fileOut = new java.io.FileOutputStream(filename);
            java.io.BufferedOutputStream bufOut = new java.io.BufferedOutputStream(fileOut);
            stream = new InfernoOOS(bufOut);
            stream.writeSnapshot(engine);
            stream.close();
            // Cleared after a successful close so the finally block does not close the stream a
            // second time.
            stream = null;
            return true;
        } catch (IOException e) {
            // Only IOException is caught here; any other Throwable from writing propagates to the
            // caller without being stored.
            d_err = e;
        } finally {
            // A failure while closing is printed, not stored in d_err, and does not change the
            // return value.
            try { if (stream != null) stream.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        return false;
    }

    /** Open a model-snapshot */
    public Engine openSnapshot(String filename)
    {
        try {
            Engine engine = openCurrentSnapshot(filename);
            if (engine != null) {
                return engine;
            } else {
                return null;
            }

        } catch (Throwable t) {
            // Catches every Throwable, including the one rethrown by openCurrentSnapshot, so
            // callers only ever see null on failure.
            d_err = t;
            System.out.println("[192834] " + t.getMessage());
            return null;
        }
    }

    /** Open a snapshot using the current system version. */
    private Engine openCurrentSnapshot(String filename) throws Throwable
    {
        InfernoOIS stream = null;
        try {
            java.io.FileInputStream fileIn = new java.io.FileInputStream(filename);
            java.io.BufferedInputStream bufOut = new java.io.BufferedInputStream(fileIn);
            // The InfernoOIS constructor reads the stream header and then an int version, so a
            // truncated or foreign file fails here with an IOException.
            stream = new InfernoOIS(bufOut, filename);
            if (stream.canOpenVersion()) {
                return stream.readSnapshot();
            } else {
                // A refused version yields null without setting d_err, so getError may still hold
                // an older error.
                return null;
            }

        } catch (Throwable t) {
            throw t;
        } finally {
            // A close failure is only printed; an engine already read is still returned.
            try { if (stream != null) stream.close(); } catch (Throwable t) { t.printStackTrace(); }
        }
    }
}
