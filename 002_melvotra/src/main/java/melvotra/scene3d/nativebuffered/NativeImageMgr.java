package melvotra.scene3d.nativebuffered;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import melvotra.image.Image;
import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

/**
 * Gives each image one texture on the renderer side, however many displays show it; the texture
 * lives while a display (or another holder) keeps its {@link NativeImage}.
 */
public class NativeImageMgr {

	/**
	 * Keys are held weakly by the WeakHashMap, and values through WeakReference. The map alone
	 * keeps neither an image nor its texture alive.
	 */
	private static final Map<Image, WeakReference<NativeImage>> s_images =
		new WeakHashMap<Image, WeakReference<NativeImage>>();

	private NativeImageMgr() {
	}

	/** The texture of the image, made on first use. */
	public static synchronized NativeImage getImage(Image img) {
		WeakReference<NativeImage> ref = s_images.get(img);
		NativeImage nimg = (ref != null) ? ref.get() : null;
		// A new texture is made when the old one was collected, or when the map matched an equal
		// but different Image.
		if (nimg == null || nimg.getBaseImage() != img) {
			nimg = new NativeImage(img);
			s_images.put(img, new WeakReference<NativeImage>(nimg));
		}
		return nimg;
	}

	/**
	 * The renderer's texture of an image, loaded from the image's file.
	 */
	public static class NativeImage extends ANativelyMirrored {

		static final long serialVersionUID = 1;

		/**
		 * Transient: the image itself is not serialized with the peer.
		 */
		private final transient Image d_image;

		/**
		 * Private, so getImage is the only way to make one.
		 */
		private NativeImage(Image image) {
			d_image = image;
			nativeConstructed(NativeImage.class);
		}

		public Image getBaseImage() {
			return d_image;
		}

		public int getWidth() {
			return d_image.getWidth();
		}

		public int getHeight() {
			return d_image.getHeight();
		}

		/** The file name, then the width and height in pixels. */
		@Override
		public void writeNativeData(INativeStream writer) {
			// The peer loads the texture from this file name.
			writer.writeString(d_image.getFilename());
			writer.writeInts(d_image.getWidth(), d_image.getHeight());
		}

		@Override
		public Class resolveNativeClass() {
			return NativeImage.class;
		}
	}
}
