/*
 * Packs typed values into a direct ByteBuffer in native byte order and hands it, with a second
 * buffer for replies, to a subclass's dispatch in one batch. A batch is sent when a value will not
 * fit, on flush, or when a timer set by scheduleFlush fires. After dispatch both buffer positions
 * go back to 0, and the read methods then take values in order from the reply buffer. A Keyable is
 * sent as its int key and kept in a list of strong references until a flush after
 * markStrongRefsFinished has covered it; read maps keys back through KeyableObject.KEY_GENERATOR.
 * flush and the timer task hold d_bufferLock while flushing; the write methods take no lock
 * themselves.
 */
package melvotra.io.nativexfer;

import java.io.Flushable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import melvotra.util.Keyable;
import melvotra.util.KeyableObject;

public abstract class ABufferedNativeStream implements INativeStream, Flushable {
	
	/**
	 * 1 << 20 gives 1,048,576 bytes for each buffer by default.
	 */
	public static final int DEFAULT_CAPACITY = 1 << 20;
	
	private ByteBuffer d_writeBuffer;
	private final ReentrantLock d_bufferLock = new ReentrantLock();
	private ByteBuffer d_readBuffer;
	private Timer d_flushTimer = null;
	/**
	 * Keyables written since their last clearing, in write order; the initial capacity 1 << 18 is
	 * 262,144 entries.
	 */
	private final CustomList<Keyable> d_strongReferences = new CustomList<Keyable>(1<<(17+1));
	/**
	 * Number of entries at the head of d_strongReferences that the next flush may drop.
	 */
	private int d_numStrongRefsFinished = 0;
	
	public ABufferedNativeStream () {
		this (DEFAULT_CAPACITY, DEFAULT_CAPACITY);
	}
	
	public ABufferedNativeStream (int writeCapacity, int readCapacity) {
		d_writeBuffer = ByteBuffer.allocateDirect(writeCapacity).order(ByteOrder.nativeOrder());
		d_readBuffer = ByteBuffer.allocateDirect(readCapacity).order(ByteOrder.nativeOrder());
	}
	
	/**
	 * The buffer is replaced only while it holds no unsent bytes; otherwise nothing changes and
	 * false is returned. The read buffer keeps its size.
	 */
	public boolean setWriteCapacity (int capacity) {
		lockWriteBuffer();
		if (getWritePosition()!=0) {
			unlockWriteBuffer();
			return false;
		} else {
			d_writeBuffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
			unlockWriteBuffer();
			return true;
		}
	}
	
	public void lockWriteBuffer () {
		d_bufferLock.lock();
	}
	public void unlockWriteBuffer () {
		d_bufferLock.unlock();
	}
	public final int getWritePosition () { return d_writeBuffer.position(); }

	
	@Override
	public final void write(Keyable val) {
		// The reference is kept even for null, which is written as key 0; it is added before
		// checkBuffer, so a flush triggered here keeps it in the list.
		d_strongReferences.add(val);
		checkBuffer (4);
		d_writeBuffer.putInt( (val==null) ? 0 : val.getKey().intValue() );
	}
	@Override
	public final void write(Keyable... vals) {
		for (Keyable val : vals)
			write (val);
	}
	@Override
	public void write(Collection<? extends Keyable> vals) {
		for (Keyable val : vals)
			write(val);
	}
	@Override
	public final void writeBoolean(boolean val) {
		checkBuffer (1);
		d_writeBuffer.put( (val) ? (byte) 1 : 0 );
	}
	@Override
	public final void writeBooleans(boolean... vals) {
		for (boolean val : vals)
			writeBoolean (val);
	}
	@Override
	public final void writeByte(byte val) {
		checkBuffer (1);
		d_writeBuffer.put(val);
	}
	@Override
	public final void writeBytes(byte... vals) {
		for (byte val : vals)
			writeByte (val);
	}
	@Override
	public final void writeShort(short val) {
		checkBuffer (2);
		d_writeBuffer.putShort(val);
	}
	@Override
	public final void writeShorts(short... vals) {
		for (short val : vals)
			writeShort (val);
	}
	@Override
	public final void writeLong(long val) {
		checkBuffer (8);
		d_writeBuffer.putLong(val);
	}
	@Override
	public final void writeLongs(long... vals) {
		for (long val : vals)
			writeLong (val);
	}
	@Override
	public void writeChar(char val) {
		checkBuffer (2);
		d_writeBuffer.putChar(val);
	}
	@Override
	public void writeChars(char... vals) {
		for (char val : vals)
			writeChar (val);
	}
	@Override
	public final void writeInt(int val) {
		checkBuffer (4);
		d_writeBuffer.putInt(val);
	}
	@Override
	public final void writeInts(int... vals) {
		for (int val : vals)
			writeInt(val);
	}
	@Override
	public final void writeFloat(float val) {
		checkBuffer (4);
		d_writeBuffer.putFloat(val);
	}
	@Override
	public final void writeFloats(float... vals) {
		for (float val : vals)
			writeFloat(val);
	}
	@Override
	public final void writeDouble(double val) {
		checkBuffer (8);
		d_writeBuffer.putDouble(val);
	}
	@Override
	public final void writeDoubles(double... vals) {
		for (double val : vals)
			writeDouble(val);
	}
	/**
	 * The length is written as an int, followed by each char in two bytes. "ab" takes 4 + 2 * 2 =
	 * 8 bytes; null and "" both write only a length of 0.
	 */
	@Override
	public void writeString(String text) {
		if (text == null)
			writeInt (0);
		else {
			writeInt (text.length());
			for (int i=0; i<text.length(); ++i) {
				char c = text.charAt(i);
				writeChar(c);
			} 
		}
	}
	@Override
	public void writeStrings(String... strs) {
		for (String s : strs)
			writeString(s);
	}
	/**
	 * Types are tested in the order below. Arrays are written element by element with no length
	 * prefix, and an Object[] is handled recursively. Keyable[] and String[] are tested before
	 * Object[], which would also match them. With assertions disabled, an unrecognized type writes
	 * nothing.
	 */
	@Override
	public void writeObject(Object obj) {
		if (obj==null)
			writeInt ( (int) 0 );
		else if (obj instanceof Byte)
			writeByte ((Byte)obj);
		else if (obj instanceof byte[])
			writeBytes ((byte[]) obj);
		else if (obj instanceof Short)
			writeShort ((Short) obj);
		else if (obj instanceof short[])
			writeShorts ((short[]) obj);
		else if (obj instanceof Long)
			writeLong ((Long) obj);
		else if (obj instanceof long[])
			writeLongs ((long[]) obj);
		else if (obj instanceof Boolean)
			writeBoolean ((Boolean) obj);
		else if (obj instanceof boolean[])
			writeBooleans ((boolean[]) obj);
		else if (obj instanceof Character)
			writeChar ((Character) obj);
		else if (obj instanceof char[])
			writeChars ((char[]) obj);
		else if (obj instanceof Integer)
			writeInt ((Integer) obj);
		else if (obj instanceof int[])
			writeInts ((int[]) obj);
		else if (obj instanceof Float)
			writeFloat ((Float) obj);
		else if (obj instanceof float[])
			writeFloats ((float[]) obj);
		else if (obj instanceof Double)
			writeDouble ((Double) obj);
		else if (obj instanceof double[])
			writeDoubles ((double[]) obj);
		else if (obj instanceof Keyable)
			write ((Keyable) obj);
		else if (obj instanceof Keyable[])
			write ((Keyable[]) obj);
		else if (obj instanceof String)
			writeString ((String) obj);
		else if (obj instanceof String[])
			writeStrings ((String[]) obj);
		else if (obj instanceof Object[])
			writeObjects ((Object[]) obj);
		else
			assert false : "ABufferedNativeStream.writeObject failed: didn't recognize object type, " + obj.getClass();
	}
	@Override
	public void writeObjects(Object... objs) {
		for (Object obj : objs)
			writeObject(obj);
	}
	@Override
	public Keyable read() {
		// Takes four bytes as a key and returns what KEY_GENERATOR maps it to.
		int key = d_readBuffer.getInt();
		@SuppressWarnings("unchecked")
		Keyable<?> ret = KeyableObject.KEY_GENERATOR.get(key);
		return ret;
	}
	@Override
	public void read(Keyable... vals) {
		for (int i=0; i<vals.length; ++i)
			vals[i] = read();
	}
	@Override
	public void read(int count, Collection<Keyable> vals) {
		for (int i=0; i<count; ++i)
			vals.add(read());
	}
	@Override
	public boolean readBoolean() {
		// Any nonzero byte reads as true.
		return d_readBuffer.get() != 0;
	}
	@Override
	public void readBooleans(boolean... vals) {
		for (int i=0; i<vals.length; ++i) {
			int next = d_readBuffer.get();
			vals[i] = next != 0;
		}
	}
	@Override
	public byte readByte() {
		return d_readBuffer.get();
	}
	@Override
	public void readBytes(byte... vals) {
		// Fills the whole array in one bulk get.
		d_readBuffer.get(vals, 0, vals.length);
	}
	@Override
	public short readShort() {
		return d_readBuffer.getShort();
	}
	@Override
	public void readShorts(short... vals) {
		for (int i=0; i<vals.length; ++i)
			vals[i] = d_readBuffer.getShort();
	}
	@Override
	public long readLong() {
		return d_readBuffer.getLong();
	}
	@Override
	public void readLongs(long... vals) {
		for (int i=0; i<vals.length; ++i)
			vals[i] = d_readBuffer.getLong();
	}
	@Override
	public char readChar () {
		return d_readBuffer.getChar();
	}
	@Override
	public void readChars (char... vals) {
		for (int i=0; i<vals.length; ++i)
			vals[i] = d_readBuffer.getChar();
	}
	@Override
	public int readInt() {
		return d_readBuffer.getInt();
	}
	@Override
	public void readInts(int... vals) {
		for (int i=0; i<vals.length; ++i)
			vals[i] = d_readBuffer.getInt();
	}
	@Override
	public float readFloat() {
		return d_readBuffer.getFloat();
	}
	@Override
	public void readFloats(float... vals) {
		for (int i=0; i<vals.length; ++i)
			vals[i] = d_readBuffer.getFloat();
	}
	@Override
	public double readDouble() {
		return d_readBuffer.getDouble();
	}
	@Override
	public void readDoubles(double... vals) {
		for (int i=0; i<vals.length; ++i)
			vals[i] = d_readBuffer.getDouble();
	}
	/*
	 * non-overridden 
	 */
	public double[] readDoubles (int count) {
		// Allocates count doubles and fills them in order; a count of 3 consumes 24 bytes.
		double[] vals = new double[count];
		readDoubles(vals);
		return vals;
	}
	
	
	/**
	 * Flushes when the value does not fit in the space left. With 3 bytes left, writeLong needs 8,
	 * so the batch is sent and the value then goes at position 0. The assertion requires the value
	 * to fit in an empty buffer.
	 */
	private final void checkBuffer (int desiredWriteCount) {
		assert desiredWriteCount <= d_writeBuffer.capacity();
		if (desiredWriteCount > d_writeBuffer.remaining())
			forceFlush ();
	}

	/**
	 * Marks every reference written so far as droppable at the next flush.
	 */
	protected void markStrongRefsFinished () {
		d_numStrongRefsFinished = d_strongReferences.size();
	}
	/**
	 * With 10 references and 6 marked, the first 6 are removed and the count becomes 4, so the 4
	 * kept references are dropped at the following flush unless marked again.
	 */
	private void clearFinishedStrongRefs () {
		int numUnfinished = d_strongReferences.size() - d_numStrongRefsFinished;
		if (numUnfinished == 0)
			d_strongReferences.clear();
		else
			d_strongReferences.removeRange(0, d_numStrongRefsFinished);
		d_numStrongRefsFinished = numUnfinished;
	}
	
	@Override
	public void flush () {
		lockWriteBuffer();
		forceFlush();
		unlockWriteBuffer();
	}
	/**
	 * Cancels any pending timer first, and does nothing when no bytes were written. dispatch sees
	 * both buffers as the writes left them. Only the positions are reset afterwards, and limits
	 * are left as they are.
	 */
	protected final  void forceFlush () {
		cancelScheduledFlush ();
		if (d_writeBuffer.position() == 0)
			return;
		
		dispatch(d_writeBuffer, d_readBuffer);			
		
		clearFinishedStrongRefs();
		
		/*
		 * reset buffers
		 */
		d_writeBuffer.position(0);
		d_readBuffer.position(0);
	}
	
	protected abstract void dispatch (ByteBuffer writeBuff, ByteBuffer readBuff);
	
	/**
	 * Only one timer is pending at a time; a request made while one is pending is ignored, so the
	 * earlier delay applies.
	 */
	public final synchronized void scheduleFlush (long delayms) {
		if (d_flushTimer==null) {
			d_flushTimer = new Timer ();
			d_flushTimer.schedule(new FlushTask(), delayms);
		}
	}
	
	public final synchronized void cancelScheduledFlush () {
		if (d_flushTimer != null) {
			d_flushTimer.cancel();
			d_flushTimer = null;
		}
	}
	
	private final class FlushTask extends TimerTask {
		@Override
		public void run () {
			// Clearing the field first lets forceFlush find no pending timer and lets a later
			// scheduleFlush start a new one.
			d_flushTimer = null;
			lockWriteBuffer();
			forceFlush();
			unlockWriteBuffer();
		}
	} // END class FlushTask
	
    /**
     * Shortcut method giving access to ArrayList removeRange method.
     */
    private static class CustomList<T> extends ArrayList<T> {
    	/**
    	 * Widens ArrayList.removeRange from protected to public so clearFinishedStrongRefs can
    	 * drop a prefix of the list in one call.
    	 */
    	public CustomList (int capacity) { super(capacity); }
    	@Override 
    	public void removeRange(int from, int to) { super.removeRange(from, to); } 
    }
    
}
