/*
 * Offers one clipboard selection in two forms: a Serializable object under a flavor chosen by the
 * caller, and a String under the standard string flavor. Each form is offered only when its value
 * is non-null, and the flavor list puts the string first. getTransferData tests the string flavor
 * first, so a caller flavor that also matches it yields the string. Losing clipboard ownership
 * does nothing.
 */
package melvotra.io;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class ObjectSelection implements Transferable, ClipboardOwner {
	
	private DataFlavor d_serializedFlavor;
	private Serializable d_object;
	private String d_string;
	
	public ObjectSelection (Serializable object, String string, DataFlavor flavor) {
		d_object = object;
		d_string = string;
		d_serializedFlavor = flavor;
	}
	
	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// The string flavor is listed first when present, then the caller's flavor; with both
		// values null the array is empty.
		List<DataFlavor> flavors = new LinkedList<DataFlavor>();
		if (d_string != null)
			flavors.add(DataFlavor.stringFlavor);
		if (d_object != null)
			flavors.add(d_serializedFlavor);
		return flavors.toArray(new DataFlavor[flavors.size()]);
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if ( (d_object != null && flavor.match(d_serializedFlavor)) ||
			 (d_string != null && flavor.match(DataFlavor.stringFlavor))  )
			return true;
		return false;
	}

	@Override
	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		// An unsupported flavor, or a supported one whose value is null, ends in
		// UnsupportedFlavorException.
		if ( flavor.match(DataFlavor.stringFlavor) && d_string != null )
			return d_string;
		else if ( flavor.match(d_serializedFlavor) && d_object != null)
			return d_object;
		else
			throw new UnsupportedFlavorException(flavor);
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {

	}

}
