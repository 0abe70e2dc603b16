package melvotra.image;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Shares the images of files: every request for the same file gives the same {@link Image} as
 * long as the file is unchanged and the image is still in memory.
 */
public final class ImageManager {
	
	/**
	 * Keys are canonical paths, so different spellings of one file share an entry. Values are
	 * soft, so memory pressure can reclaim images.
	 */
	private static final Map<String, Entry> s_cache = new HashMap<String, Entry>();
	
	private ImageManager() {
	}
	
	/** @return the image of the file, read with ImageIO unless it is shared already; null if it can't be read. */
	public static synchronized Image getImage(String filename) {
		if (filename == null)
			return null;
		String key = keyOf(filename);
		File file = new File(filename);
		Entry e = s_cache.get(key);
		Image img = e != null ? e.image.get() : null;
		// The file is read again if the image was reclaimed or the file's modification time
		// changed. A missing file has time 0.
		if (img != null && e.lastModified == file.lastModified())
			return img;
		img = Image.loadUncached(filename);
		if (img == null) {
			// A failed read drops the stale entry too.
			s_cache.remove(key);
			return null;
		}
		s_cache.put(key, new Entry(img, file.lastModified()));
		return img;
	}
	
	/** @return the shared image of the file, without reading it; null if there is none. */
	static synchronized Image getCachedImage(String filename) {
		if (filename == null)
			return null;
		Entry e = s_cache.get(keyOf(filename));
		return e != null ? e.image.get() : null;
	}
	
	/** Shares the image as the image of its file, which it has just been written to. */
	static synchronized void putImage(Image img) {
		s_cache.put(keyOf(img.getFilename()), new Entry(img, new File(img.getFilename()).lastModified()));
	}
	
	private static String keyOf(String filename) {
		File file = new File(filename);
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			// If the canonical path cannot be computed, the absolute path is used, so links and
			// ".." are not resolved.
			return file.getAbsolutePath();
		}
	}
	
	private static final class Entry {
		final SoftReference<Image> image;
		final long lastModified;
		
		Entry(Image img, long lastModified) {
			image = new SoftReference<Image>(img);
			this.lastModified = lastModified;
		}
	}
}
