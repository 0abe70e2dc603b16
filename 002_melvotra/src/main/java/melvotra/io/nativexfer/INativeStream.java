/*
 * Declares a two-way typed channel to native code. Each value kind has a single write and a
 * varargs write, and each kind except strings and objects has matching reads. Values come back in
 * the order the other side wrote them.
 */
package melvotra.io.nativexfer;

import java.util.Collection;

import melvotra.util.Keyable;

/**
 * A stream of primitive values and object keys passed to the native renderer, and of the values it
 * answers with. Keyables are written as their integer key; a null Keyable is key 0.
 */
public interface INativeStream {

	public void write(Keyable val);
	public void write(Keyable... vals);
	public void write(Collection<? extends Keyable> vals);
	public void writeBoolean(boolean val);
	public void writeBooleans(boolean... vals);
	public void writeByte(byte val);
	public void writeBytes(byte... vals);
	public void writeShort(short val);
	public void writeShorts(short... vals);
	public void writeLong(long val);
	public void writeLongs(long... vals);
	public void writeChar(char val);
	public void writeChars(char... vals);
	public void writeInt(int val);
	public void writeInts(int... vals);
	public void writeFloat(float val);
	public void writeFloats(float... vals);
	public void writeDouble(double val);
	public void writeDoubles(double... vals);
	public void writeString(String text);
	public void writeStrings(String... strs);
	public void writeObject(Object obj);
	public void writeObjects(Object... objs);

	public Keyable read();
	/**
	 * These array reads return nothing, so they deliver their values into the array passed in, one
	 * per element.
	 */
	public void read(Keyable... vals);
	/**
	 * Reads count keys and adds the objects they name to vals.
	 */
	public void read(int count, Collection<Keyable> vals);
	public boolean readBoolean();
	public void readBooleans(boolean... vals);
	public byte readByte();
	public void readBytes(byte... vals);
	public short readShort();
	public void readShorts(short... vals);
	public long readLong();
	public void readLongs(long... vals);
	public char readChar();
	public void readChars(char... vals);
	public int readInt();
	public void readInts(int... vals);
	public float readFloat();
	public void readFloats(float... vals);
	public double readDouble();
	public void readDoubles(double... vals);
}
