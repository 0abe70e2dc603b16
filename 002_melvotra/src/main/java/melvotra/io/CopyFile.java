package melvotra.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * A set of {@code static} methods for copying files. All methods throw {@link IOException}.
 * All methods interact directly with the OS file system.
 */
public class CopyFile {

	/**
	 * Copies the entire contents of {@code src} to {@code dest}, creating {@code dest} if necessary.
	 * @throws IOException
	 */
	public static void copy(File src, File dest) throws IOException {
		// Passing the source length as the transfer size asks for the whole file in one transferTo
		// call. The loop still repeats if the call moves fewer bytes.
		copyFileChannel(src, dest, src.length());
	}
	
	/**
	 * Copies the entire contents of {@code src} to {@code dest}, creating {@code dest} if necessary. Uses an internal
	 * default sized buffer ({@code 1024 * 1024 * 2}) for the copying operation.
	 * @throws IOException
	 */
	public static void copyFileStream(File src, File dest) throws IOException {
		copyFileStream(src, dest, 1024 * 1024 * 2); // 2 MB default buffer
	}
	/**
	 * Copies the entire contents of {@code src} to {@code dest}, creating {@code dest} if necessary.
	 * @param buffSize the size of the internal buffer to use for copying
	 * @throws IOException  
	 */
	public static void copyFileStream(File src, File dest, int buffSize) throws IOException {
		// Copying a file onto itself would truncate it when the output stream opens, so matching
		// paths (canonical where possible) return without doing anything.
		if( FilenameManager.equal(src,dest) )
			return;
		
		FileInputStream in = new FileInputStream(src);
		FileOutputStream out = new FileOutputStream(dest);
		byte buff[] = new byte[buffSize];
		// read returns how many bytes it filled, which may be fewer than buffSize. Only that many
		// are written, and -1 marks end of file.
		for ( int i = in.read(buff) ; i != -1 ; i = in.read(buff) ) {
			out.write(buff, 0, i);
		}
		// If a read or write throws, neither stream is closed.
		in.close();
		out.close();
	}
	/**
	 * Copies the entire contents of {@code src} to {@code dest}, creating {@code dest} if necessary.
	 * @param buffSize the size to use for the transfer in bytes
	 * @throws IOException  
	 */
	public static void copyFileChannel(File src, File dest, long buffSize) throws IOException {
		// The same self-copy guard as in copyFileStream. Opening dest would otherwise empty src
		// before the read.
		if( FilenameManager.equal(src,dest) )
			return;
		
		FileChannel srcChan = new FileInputStream(src).getChannel();
		FileChannel destChan = new FileOutputStream(dest).getChannel();
		// The size is read once when the copy starts, so bytes appended to src during the copy are
		// not transferred.
		final long size = srcChan.size();
		
		for(long position = 0 ; position < size ;) {
			// transferTo may move fewer than buffSize bytes, so position advances by the real
			// count until it reaches size. A buffSize of 0 would make no progress and loop
			// forever.
			position += srcChan.transferTo(position, buffSize, destChan);
		}
		srcChan.close();
		destChan.close();
	}

}
