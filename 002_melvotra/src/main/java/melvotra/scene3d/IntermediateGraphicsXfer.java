package melvotra.scene3d;

import java.util.HashMap;
import java.util.Map;

import melvotra.scene3d.nativebuffered.IRenderable;

/**
 * Hands graphics made in one view (a dialog's preview) over to another: a registered display is
 * kept, with the textures it holds, until the last holder releases the transfer, so that the view
 * taking over finds them still loaded.
 */
public class IntermediateGraphicsXfer {

	/**
	 * Number of acquires not yet released; displays are kept while this is above 0.
	 */
	private int d_holders = 0;
	private final Map<String, IRenderable> d_graphics = new HashMap<String, IRenderable>();

	public synchronized void acquire() {
		++d_holders;
	}

	/** The last release drops every registered display. */
	public synchronized void release() {
		// A release with no acquire does nothing. Displays registered while nobody holds stay
		// until a later acquire and its release.
		if (d_holders > 0 && --d_holders == 0)
			d_graphics.clear();
	}

	/** Keeps the display under the name, replacing one registered before under it. */
	public synchronized void registerGraphics(String name, IRenderable display) {
		d_graphics.put(name, display);
	}

	public synchronized void unregisterGraphics(String name) {
		d_graphics.remove(name);
	}
}
