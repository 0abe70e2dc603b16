package melvotra.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UTFDataFormatException;

/**
 * The little-endian counterpart of {@link DataInputStream}: multi-byte values are read low byte
 * first. Reads what {@link LEDataOutputStream} writes.
 */
public class LEDataInputStream extends FilterInputStream implements DataInput {
	
	/**
	 * A scratch buffer shared by all multi-byte reads, so one stream must not be read from two
	 * threads at once.
	 */
	private final byte[] d_buf = new byte[8];
	
	public LEDataInputStream(InputStream in) {
		super(in);
	}
	
	public void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}
	
	public void readFully(byte[] b, int off, int len) throws IOException {
		int n = 0;
		while (n < len) {
			// A read may return fewer bytes than asked, so it loops. On end of stream it throws,
			// and bytes read so far stay in b.
			int count = in.read(b, off + n, len - n);
			if (count < 0)
				throw new EOFException();
			n += count;
		}
	}
	
	public int skipBytes(int n) throws IOException {
		int total = 0;
		int cur;
		// Stops when skip returns 0, so fewer than n bytes may be skipped; the count actually
		// skipped is returned.
		while (total < n && (cur = (int) in.skip(n - total)) > 0)
			total += cur;
		return total;
	}
	
	public boolean readBoolean() throws IOException {
		return readUnsignedByte() != 0;
	}
	
	public byte readByte() throws IOException {
		return (byte) readUnsignedByte();
	}
	
	public int readUnsignedByte() throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}
	
	public short readShort() throws IOException {
		return (short) readUnsignedShort();
	}
	
	public int readUnsignedShort() throws IOException {
		readFully(d_buf, 0, 2);
		// The bytes 0x34 0x12 give 0x1234.
		return (d_buf[0] & 0xff) | ((d_buf[1] & 0xff) << 8);
	}
	
	public char readChar() throws IOException {
		return (char) readUnsignedShort();
	}
	
	public int readInt() throws IOException {
		readFully(d_buf, 0, 4);
		return (d_buf[0] & 0xff) | ((d_buf[1] & 0xff) << 8) | ((d_buf[2] & 0xff) << 16) | ((d_buf[3] & 0xff) << 24);
	}
	
	public long readLong() throws IOException {
		readFully(d_buf, 0, 8);
		long v = 0;
		// Runs from the last byte down, so d_buf[7] ends as the top byte: 01 00 00 00 00 00 00 00
		// gives 1.
		for (int i = 7; i >= 0; i--)
			v = (v << 8) | (d_buf[i] & 0xff);
		return v;
	}
	
	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}
	
	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}
	
	/** Reads bytes up to a line end ("\n", "\r" or "\r\n"), each byte a character; null at the end of the stream. */
	public String readLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		int c = in.read();
		// Null only when no byte is left; an empty line gives "".
		if (c < 0)
			return null;
		while (c >= 0 && c != '\n') {
			if (c == '\r') {
				// a "\n" right after belongs to the line end, anything else is put back
				int c2 = in.read();
				if (c2 >= 0 && c2 != '\n') {
					// The peeked byte is pushed back, and in is replaced by the wrapper so later
					// reads see that byte first.
					if (!(in instanceof PushbackInputStream))
						in = new PushbackInputStream(in);
					((PushbackInputStream) in).unread(c2);
				}
				break;
			}
			sb.append((char) c);
			c = in.read();
		}
		return sb.toString();
	}
	
	/** Reads a string in modified UTF-8, preceded by its byte length as a little-endian unsigned short. */
	public String readUTF() throws IOException {
		// The length is 0 to 65535 bytes.
		int len = readUnsignedShort();
		byte[] bytes = new byte[len];
		readFully(bytes);
		// DataInputStream decodes modified UTF-8 from its big-endian length prefix.
		ByteArrayOutputStream bo = new ByteArrayOutputStream(len + 2);
		// The prefix is rebuilt big-endian: a length of 300 (0x012C) becomes 0x01 0x2C.
		bo.write((len >>> 8) & 0xff);
		bo.write(len & 0xff);
		bo.write(bytes, 0, len);
		try {
			return new DataInputStream(new java.io.ByteArrayInputStream(bo.toByteArray())).readUTF();
		} catch (EOFException e) {
			throw new UTFDataFormatException("malformed input");
		}
	}
}
