package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

/**
 * A layer that clears the colour buffer (to its colour) and or the depth buffer, so that the
 * layers after it draw over what is below without depth tests against it.
 */
public class ClearableBackground extends ANativelyMirrored implements ILayer {

	/**
	 * The two clear flags are final, so changing what gets cleared needs a new layer. Only the
	 * colour can change.
	 */
	static final long serialVersionUID = 1;

	private final boolean d_clearColor;
	private final boolean d_clearDepth;
	/**
	 * The colour is written even when only the depth is cleared, so the peer always reads the same
	 * layout.
	 */
	private Color d_color = Color.BLACK;

	public ClearableBackground(boolean clearColor, boolean clearDepth) {
		d_clearColor = clearColor;
		d_clearDepth = clearDepth;
		nativeConstructed(ClearableBackground.class);
	}

	public void setColor(Color color) {
		d_color = color;
		markNativeDirty();
	}

	/** The two clear flags, then the colour as four floats. */
	@Override
	public void writeNativeData(INativeStream writer) {
		writer.writeBooleans(d_clearColor, d_clearDepth);
		// getComponents(null) gives RGBA, each from 0 to 1. That is always four floats.
		writer.writeFloats(d_color.getComponents(null));
	}

	@Override
	public Class resolveNativeClass() {
		return ClearableBackground.class;
	}
}
