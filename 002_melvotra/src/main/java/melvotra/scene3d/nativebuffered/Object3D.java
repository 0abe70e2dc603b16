package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

/**
 * Base of the objects of a scene: mirrored to the renderer, and shown or hidden as a whole.
 */
public abstract class Object3D extends ANativelyMirrored implements IDisplayable {

	static final long serialVersionUID = 1;

	private boolean d_visible = true;

	public void setVisible(boolean visible) {
		// An unchanged flag returns early, with no native write.
		if (d_visible == visible)
			return;
		d_visible = visible;
		markNativeDirty();
	}

	public boolean isVisible() {
		return d_visible;
	}

	/**
	 * Subclasses with state of their own write it after this.
	 */
	@Override
	public void writeNativeData(INativeStream writer) {
		// Written first, so every subclass must call this before writing its own fields.
		writer.writeBoolean(d_visible);
	}

	/**
	 * Adds to the calculator the bounds of what this object shows, in world coordinates. Objects
	 * whose extent only the renderer knows add nothing.
	 */
	protected void addBoundsTo(BoundsCalculator bc) {
	}
}
