package inferno.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

/**
 * An output file that can be written to a snapshot with the engine and written on after the
 * snapshot is read back. The file name and the file's length when the snapshot was taken are
 * serialized. The first opening starts the file empty, or, after reading a snapshot back, cuts
 * it to that length, dropping what a run wrote after the snapshot; a later opening keeps what the
 * file holds and goes on at its end. stream() and getChannel() share one channel, so the position
 * can be moved (AVisWriter does) under the stream.
 */
public class SerializedOutputStream implements Serializable
{
    static final long serialVersionUID = 1L;

    /** path of the file */
    private final String d_filename;

    /** length of the file when the snapshot was taken (0 before any) */
    private long d_length = 0;

    /** true once the file has been opened (and cut to d_length) */
    private transient boolean d_opened = false;

    private transient RandomAccessFile d_file;
    private transient FileChannel d_channel;

    public SerializedOutputStream(String filename)
    {
        d_filename = filename;
    }

    public String getFilename()
    {
        return d_filename;
    }

    /**
     * Opens the file for writing at its current position (the start, or the snapshot's length, on
     * a first opening; the end otherwise). Closing the stream closes the file; a later call opens
     * it again.
     */
    public synchronized OutputStream stream() throws FileNotFoundException
    {
        return Channels.newOutputStream(open());
    }

    /** The channel under the stream, opening the file if needed. */
    public synchronized FileChannel getChannel() throws FileNotFoundException
    {
        return open();
    }

    private FileChannel open() throws FileNotFoundException
    {
        // Reusing the open channel keeps stream() and getChannel() on one position.
        if (d_channel != null && d_channel.isOpen()) {
            return d_channel;
        }
        if (d_filename == null) {
            throw new FileNotFoundException("no file name");
        }
        // Mode rw creates the file if it does not exist.
        d_file = new RandomAccessFile(d_filename, "rw");
        d_channel = d_file.getChannel();
        try {
            if (!d_opened) {
                // Only the first opening cuts: to 0 for a fresh object, or to the length the
                // snapshot recorded, dropping later output. Later openings keep what earlier ones
                // wrote.
                d_channel.truncate(d_length);
            }
            d_channel.position(d_channel.size());
        } catch (IOException ex) {
            // The file is closed and the fields cleared so the next call starts afresh. d_opened
            // stays false, so that call cuts again.
            try { d_file.close(); } catch (IOException ex2) { /* already failing */ }
            d_channel = null;
            d_file = null;
            throw new FileNotFoundException(d_filename + ": " + ex.getMessage());
        }
        d_opened = true;
        return d_channel;
    }

    /** Keeps the file's length with the snapshot; the writers flush each frame into the file. */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        if (d_channel != null && d_channel.isOpen()) {
            // The open channel's size counts everything written through it.
            d_length = d_channel.size();
        } else if (d_opened) {
            // Closed since opening, so the length comes from disk. Never opened: d_length keeps
            // its read-back value, or 0.
            d_length = new File(d_filename).length();
        }
        out.defaultWriteObject();
    }
}
