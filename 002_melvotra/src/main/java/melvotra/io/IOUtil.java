/*
 * Wraps a raw stream in a DataInput or DataOutput that uses the host's native byte order instead
 * of Java's fixed big-endian order.
 */
package melvotra.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;

public class IOUtil {
	
	public static DataInput constructNativeDataInput(InputStream is) {
		DataInput d_in;
		// DataInputStream is always big-endian, so it serves only big-endian hosts; any other
		// order falls to the LE reader.
		if( ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN) )
			 d_in = new DataInputStream(is);
		else
			d_in = new LEDataInputStream(is);
		return d_in;
	}
	
	public static DataOutput constructNativeDataOutput(OutputStream os) {
		DataOutput d_out;
		if( ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN) )
			 d_out = new DataOutputStream(os);
		else
			d_out = new LEDataOutputStream(os);
		return d_out;
	}
	
}
