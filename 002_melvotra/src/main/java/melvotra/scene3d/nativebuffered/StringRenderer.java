/*
 * Text label mirrored natively. Every operation, including setting the renderer, string and
 * location and querying bounds, is a native method call by integer id. It keeps no Java fields of
 * its own.
 */
package melvotra.scene3d.nativebuffered;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.Native;

public class StringRenderer extends Object3D implements IRenderable {
	@SuppressWarnings("unused")
	private static final int
	    method_setRenderer         = 0,
	    method_setString           = 1,
	    method_setLocation         = 2,
	    method_getBounds           = 3;

	public StringRenderer() {
		nativeConstructed(StringRenderer.class);
	}

	@Override
	public Class resolveNativeClass() {
		return StringRenderer.class;
	}

	public AABox getBounds(boolean include2dText) {
		// A fresh BoundsCalculator is passed to the native call, which fills it, and the box it
		// holds is returned.
		return getBounds(new BoundsCalculator(), include2dText).getBounds();
	}

	public BoundsCalculator getBounds(BoundsCalculator bc, boolean include2dText) {
		Native.manager.execMethod(StringRenderer.class, this, method_getBounds, bc, include2dText);
		return bc;
	}

	public void setRenderer(TextRenderer tr) {
		Native.manager.execMethod(StringRenderer.class, this, method_setRenderer, tr);
	}

	public void setLocation(Point3d loc, Object3D parent) {
		// The point is sent as three separate doubles followed by the parent object.
		Native.manager.execMethod(StringRenderer.class, this, method_setLocation, loc.x, loc.y, loc.z, parent);
	}

	public void setString(String str) {
		Native.manager.execMethod(StringRenderer.class, this, method_setString, str);
	}
}
