package melvotra.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * A picture read from a file (gif, jpg or png), with the name of that file. It travels with the
 * model: serialized, its pixels are written as PNG, so a model opens without the file.
 * {@link #load} shares the images of one file through {@link ImageManager}.
 */
public class Image implements Serializable {
	
	/**
	 * The serialized form is the default fields, then an int length (-1 for no picture), then that
	 * many PNG bytes. writeObject and readObject must stay in step.
	 */
	static final long serialVersionUID = 1L;
	
	private final String d_filename;
	/**
	 * Transient because BufferedImage is not serializable; writeObject stores it as PNG bytes
	 * instead.
	 */
	private transient BufferedImage d_image;
	
	/** An image of the given picture, which came from (or goes to) the given file. */
	public Image(String filename, BufferedImage image) {
		d_filename = filename;
		d_image = image;
	}
	
	//-------------------------------------------------------------------------
	// Loading and saving
	//-------------------------------------------------------------------------
	
	/** @return the image of the file, shared with other users of the file; null if it can't be read. */
	public static Image load(String filename) {
		return ImageManager.getImage(filename);
	}
	
	/**
	 * Writes the picture to the file (in the format its extension names, png otherwise) and gives
	 * its image, shared through {@link ImageManager}.
	 * @return the image, or null if the file could not be written.
	 */
	public static Image load(String filename, BufferedImage image) {
		// The file is written before the image is shared, so the cache records the modification
		// time after the write and a later getImage returns this image.
		Image img = new Image(filename, image);
		if (!img.save(filename))
			return null;
		ImageManager.putImage(img);
		return img;
	}
	
	/** @return a new image read from the file, not shared; null if it can't be read. */
	public static Image loadUncached(String filename) {
		try {
			BufferedImage bimg = ImageIO.read(new File(filename));
			if (bimg == null)
				return null;
			return new Image(filename, bimg);
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Writes the picture to the file, in the format its extension names (png when the extension
	 * names no format ImageIO writes).
	 * @return true on success.
	 */
	public boolean save(String filename) {
		if (!isValid())
			return false;
		String format = formatOf(filename);
		try {
			BufferedImage out = d_image;
			// Drawing onto a new TYPE_INT_RGB image drops the alpha channel; transparent pixels
			// come out black, the new image's starting colour.
			if (!"png".equals(format) && !"gif".equals(format) && out.getColorModel().hasAlpha()) {
				// jpg and bmp writers take no alpha channel
				out = new BufferedImage(d_image.getWidth(), d_image.getHeight(), BufferedImage.TYPE_INT_RGB);
				out.createGraphics().drawImage(d_image, 0, 0, null);
			}
			return ImageIO.write(out, format, new File(filename));
		} catch (IOException e) {
			return false;
		}
	}
	
	private static String formatOf(String filename) {
		int dot = filename.lastIndexOf('.');
		// With no dot the extension is empty, which matches no writer and so gives png.
		// "Photo.JPEG" gives "jpg".
		String ext = dot >= 0 ? filename.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
		if (ext.equals("jpeg"))
			ext = "jpg";
		// An unknown extension still writes PNG under the given name: "notes.txt" gets PNG
		// content.
		return ImageIO.getImageWritersBySuffix(ext).hasNext() ? ext : "png";
	}
	
	//-------------------------------------------------------------------------
	// Accessors
	//-------------------------------------------------------------------------
	
	/** @return the file the image came from. */
	public String getFilename() {
		return d_filename;
	}
	
	/** @return the picture; the image's own, so drawing on it changes the image. */
	public BufferedImage toBufferedImage() {
		return d_image;
	}
	
	public int getWidth() {
		return d_image != null ? d_image.getWidth() : 0;
	}
	
	public int getHeight() {
		return d_image != null ? d_image.getHeight() : 0;
	}
	
	/** @return true if the image holds a picture of at least one pixel. */
	public boolean isValid() {
		return d_image != null && d_image.getWidth() > 0 && d_image.getHeight() > 0;
	}
	
	/**
	 * @return the shared image of the same file (see {@link ImageManager}) if there is one holding
	 *         the same picture, else null.
	 */
	public Image toCachedImage() {
		Image cached = ImageManager.getCachedImage(d_filename);
		// A shared image of the same file is returned only if its pixels match, since the file may
		// hold a different picture.
		return cached != null && pseudoEquals(cached) ? cached : null;
	}
	
	/**
	 * @return true if the two images hold the same picture: the same size and pixels, whatever
	 *         their files.
	 */
	public boolean pseudoEquals(Image img) {
		if (img == this)
			return true;
		// A valid and an invalid image never match; two invalid images always do.
		if (img == null || img.isValid() != isValid())
			return false;
		if (!isValid())
			return true;
		int w = getWidth();
		int h = getHeight();
		if (img.getWidth() != w || img.getHeight() != h)
			return false;
		// Compares every pixel, copying w * h ints from each image.
		return Arrays.equals(d_image.getRGB(0, 0, w, h, null, 0, w), img.d_image.getRGB(0, 0, w, h, null, 0, w));
	}
	
	/**
	 * @return a hashcode that agrees with {@link #pseudoEquals}: made of the size and of pixels
	 *         sampled on an 8 x 8 grid.
	 */
	public int pseudoHashCode() {
		if (!isValid())
			return 0;
		int w = getWidth();
		int h = getHeight();
		// Sample points i * (w - 1) / 7 run from 0 to w - 1. For w = 15 they are columns 0, 2, 4 …
		// 14; for w = 1 all are column 0. Overflow only wraps the hash.
		int hash = w * 31 + h;
		for (int j = 0; j < 8; j++)
			for (int i = 0; i < 8; i++)
				hash = hash * 31 + d_image.getRGB(i * (w - 1) / 7, j * (h - 1) / 7);
		return hash;
	}
	
	public String toString() {
		return d_filename + " (" + getWidth() + "x" + getHeight() + ")";
	}
	
	//-------------------------------------------------------------------------
	// Serialization: the picture is written as PNG bytes
	//-------------------------------------------------------------------------
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// -1 marks no picture. readObject sees the negative length and leaves the picture null.
		if (!isValid()) {
			out.writeInt(-1);
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(d_image, "png", bytes);
		// The byte count comes first so readObject takes exactly the PNG bytes from the shared
		// stream and no more.
		out.writeInt(bytes.size());
		bytes.writeTo(out);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int len = in.readInt();
		if (len < 0) {
			d_image = null;
			return;
		}
		byte[] bytes = new byte[len];
		in.readFully(bytes);
		// If the bytes are not a readable image, ImageIO gives null and the image is then invalid.
		d_image = ImageIO.read(new ByteArrayInputStream(bytes));
	}
}
