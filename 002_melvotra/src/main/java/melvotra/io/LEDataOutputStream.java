package melvotra.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The little-endian counterpart of {@link DataOutputStream}: multi-byte values are written low
 * byte first. {@link LEDataInputStream} reads them back.
 */
public class LEDataOutputStream extends FilterOutputStream implements DataOutput {
	
	private final byte[] d_buf = new byte[8];
	
	public LEDataOutputStream(OutputStream out) {
		super(out);
	}
	
	public void write(int b) throws IOException {
		out.write(b);
	}
	
	/**
	 * Passes the whole array to the stream; FilterOutputStream's own version would write it one
	 * byte at a time.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
	
	public void writeBoolean(boolean v) throws IOException {
		out.write(v ? 1 : 0);
	}
	
	public void writeByte(int v) throws IOException {
		out.write(v);
	}
	
	public void writeShort(int v) throws IOException {
		// A value of 0x1234 writes 0x34, then 0x12. Bits above 16 are dropped.
		d_buf[0] = (byte) v;
		d_buf[1] = (byte) (v >>> 8);
		out.write(d_buf, 0, 2);
	}
	
	public void writeChar(int v) throws IOException {
		writeShort(v);
	}
	
	public void writeInt(int v) throws IOException {
		d_buf[0] = (byte) v;
		d_buf[1] = (byte) (v >>> 8);
		d_buf[2] = (byte) (v >>> 16);
		d_buf[3] = (byte) (v >>> 24);
		out.write(d_buf, 0, 4);
	}
	
	public void writeLong(long v) throws IOException {
		for (int i = 0; i < 8; i++)
			d_buf[i] = (byte) (v >>> (8 * i));
		out.write(d_buf, 0, 8);
	}
	
	public void writeFloat(float v) throws IOException {
		writeInt(Float.floatToIntBits(v));
	}
	
	public void writeDouble(double v) throws IOException {
		writeLong(Double.doubleToLongBits(v));
	}
	
	/** Writes the low byte of each character. */
	public void writeBytes(String s) throws IOException {
		// Characters above 0xFF lose their high byte.
		for (int i = 0; i < s.length(); i++)
			out.write((byte) s.charAt(i));
	}
	
	/** Writes each character as two bytes, low byte first. */
	public void writeChars(String s) throws IOException {
		for (int i = 0; i < s.length(); i++)
			writeChar(s.charAt(i));
	}
	
	/** Writes the string in modified UTF-8, preceded by its byte length as a little-endian unsigned short. */
	public void writeUTF(String s) throws IOException {
		// DataOutputStream encodes modified UTF-8 behind a big-endian length prefix.
		ByteArrayOutputStream bo = new ByteArrayOutputStream(s.length() + 2);
		// Throws UTFDataFormatException if the encoding exceeds 65535 bytes, before anything
		// reaches out.
		new DataOutputStream(bo).writeUTF(s);
		byte[] bytes = bo.toByteArray();
		// The first two bytes are DataOutputStream's big-endian length. They are dropped, and the
		// length is written low byte first instead.
		int len = bytes.length - 2;
		writeShort(len);
		out.write(bytes, 2, len);
	}
}
