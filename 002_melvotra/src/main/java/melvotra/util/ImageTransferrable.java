/*
 * Wraps one image as transfer data offering a single flavor; getTransferData returns the very
 * image passed to the constructor once the flavor is checked.
 */
package melvotra.util;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Puts an image on the clipboard (or any other transfer), as {@link DataFlavor#imageFlavor}.
 */
public class ImageTransferrable implements Transferable {
	
	private final Image d_image;
	
	public ImageTransferrable(Image image) {
		d_image = image;
	}
	
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}
	
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.imageFlavor.equals(flavor);
	}
	
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// Any other flavor, null included, is refused with the standard exception instead of
		// returning the image.
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return d_image;
	}
}
