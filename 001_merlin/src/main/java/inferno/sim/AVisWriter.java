package inferno.sim;

import inferno.io.SerializedOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Calendar;

/**
 * Binary writer whose file holds a header, then frame-index blocks chained by an 8-byte next-block
 * position at the start of each block (-1 for the last), mixed with frame data.
 */
public abstract class AVisWriter implements Serializable
{
    static final long serialVersionUID = 1L;

    /** Max bytes in Frame-Index Block */
    private static final int MAX_FRAME_IX_BLOCK = 30 * 1024;

    /** Avis version */
    private final int d_version;

    /** avis flags */
    private final int d_flags;

    /** serialized output stream. */
    private final SerializedOutputStream d_stream;

    /** file output stream */
    private transient DataOutputStream d_dataStream;

    // NOTE vars of below type need special attention during de-serialization

    /** Pos of current frame-index block, or -1 */
    private long d_currFrameIxBlock = -1;

    /** Size of frameIX block */
    private int d_frameIxBlockSize = -1;

    /** next pos to write within frameIX block */
    private long d_nextFrameIxPos = -1;

    /** Video file */
    public AVisWriter(String filename, int version, int flags)
    {
        d_version = version;
        d_flags = flags;
        d_stream = new SerializedOutputStream(filename);
        d_dataStream = Output.openBinStream(d_stream);
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        // The data stream is transient, so it is reopened over the restored serialized stream
        // before any position is read.
        d_dataStream = Output.openBinStream(d_stream);
        long currPos = getPos(); // currPos
        // Bytes used in the block, counting the 8-byte pointer: block at 1000 and next entry at
        // 1050 gives 50 used and 30670 left.
        int framesWritten = (int) (d_nextFrameIxPos - d_currFrameIxBlock);
        int remainingBytesInCurrBlock = d_frameIxBlockSize - framesWritten;
        // mark the current block as the last one and clear its unused entries.
        setPos(d_currFrameIxBlock);
        // On restore the current block becomes the last one and its unused tail is zeroed, so a
        // reader stops here and sees no stale entries.
        d_dataStream.writeLong(-1);
        setPos(d_nextFrameIxPos);
        for (int i = 0; i < remainingBytesInCurrBlock; i++) {
            d_dataStream.writeByte(0); // fill in remaining block
        }
        // Frame data then continues from where it was before the fix-up.
        setPos(currPos); // restore pos
    }

    /* Subclass hook */
    protected DataOutputStream getStream()
    {
        return d_dataStream;
    }

    public void close()
    {
        Output.close(d_dataStream);
    }

    /* write sub-class specific header data */
    protected abstract void writeCustomHeaderData(KB kb, DataOutputStream out) throws IOException;

    /** write out the header */
    public void writeHeader(KB kb)
    {
        DataOutputStream out = d_dataStream;
        try {
            out.writeInt(d_version);
            out.writeInt(d_flags);
            out.writeLong(Calendar.getInstance().getTimeInMillis());
            this.writeCustomHeaderData(kb, d_dataStream);
            // Must be set before initFrameIndexBlock, which uses it to pad the new block.
            d_frameIxBlockSize = MAX_FRAME_IX_BLOCK;
            out.writeInt(d_frameIxBlockSize);
            initFrameIndexBlock();
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /* get the pos of the stream */
    protected long getPos() throws IOException
    {
        // Flush first, or bytes still buffered would be missing from the channel position.
        d_dataStream.flush();
        return d_stream.getChannel().position();
    }

    /* move the pos of the stream */
    protected void setPos(long val) throws IOException
    {
        // Flush first so buffered bytes land at the old position, not the new one.
        d_dataStream.flush();
        d_stream.getChannel().position(val);
    }

    /** write a new empty frame-index block at the current pos */
    private void initFrameIndexBlock() throws IOException
    {
        DataOutputStream out = d_dataStream;
        d_currFrameIxBlock = getPos();
        System.out.println("writing new frame index block " + (d_currFrameIxBlock));
        out.writeLong(-1); // next block pos
        d_nextFrameIxPos = d_currFrameIxBlock + 8;
        // With the default size this pads 30720 - 8 = 30712 zero bytes.
        int bytesLeft = d_frameIxBlockSize - (int) (d_nextFrameIxPos - d_currFrameIxBlock);
        for (int i = 0; i < bytesLeft; i++) {
            out.writeByte(0); // fill in remaining block
        }
    }

    /** Write Frame Index Data */
    protected void writeFrameIx(double time, long frameIx) throws IOException
    {
        // End of frame data; a new block, if needed, starts here.
        long newBlockPos = getPos();
        byte b = numBytesToWriteVal(frameIx);
        // Entry layout: one length byte, b value bytes, then a 4-byte float. frameIx 70000 needs 3
        // bytes, so the entry is 8 bytes.
        byte frameIxSize = (byte) (1 + b + 4);
        // One byte is held back so each block always ends with at least one zero byte after its
        // last entry.
        long bytesLeft = d_currFrameIxBlock + d_frameIxBlockSize - d_nextFrameIxPos - 1 /* reserve terminator*/;
        if (bytesLeft < frameIxSize) {
            // write new block
            setPos(d_currFrameIxBlock);
            d_dataStream.writeLong(newBlockPos); // next block pos
            setPos(newBlockPos);
            initFrameIndexBlock();
            newBlockPos = getPos();
        }
        // Write out entry
        setPos(d_nextFrameIxPos);
        d_dataStream.writeByte(b);
        for (long bix = 0; bix < b; bix++) {
            // Lowest byte first: shifts of 0, 8, 16, ...
            d_dataStream.writeByte((byte) ((frameIx >>> ((bix * 8) & 0XFF)) & 0XFF));
        }
        d_dataStream.writeFloat((float) time);
        d_nextFrameIxPos += frameIxSize;
        // Go back to the end of data, past any block just added, for the next frame.
        setPos(newBlockPos); // go back to write pos.
    }

    /** return the minimum number of bytes to write */
    private static byte numBytesToWriteVal(long val)
    {
        // Significant bits: 70000 has 17, giving 3 bytes; 0 gives 0 bytes; a negative value gives
        // 64 bits, 8 bytes.
        int ll = 64 - Long.numberOfLeadingZeros(val);
        byte res = (byte) (ll / 8);
        if (ll % 8 != 0) {
            res++;
        }
        return res;
    }

}
