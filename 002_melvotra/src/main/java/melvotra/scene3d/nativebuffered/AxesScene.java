package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

/**
 * A layer showing the world axes in a corner of the view, turned as the base camera looks.
 */
public class AxesScene extends ANativelyMirrored implements ILayer {

	static final long serialVersionUID = 1;

	private Camera d_baseCamera = null;
	/**
	 * Alpha 0: fully transparent by default.
	 */
	private Color d_backgroundColor = new Color(0, 0, 0, 0);
	private Color d_axisColor = Color.WHITE;
	private Color d_boxColor = Color.GRAY;
	private Color d_textColor = Color.WHITE;

	public AxesScene() {
		// The field initializers have run by now, so the first write sees every default.
		nativeConstructed(AxesScene.class);
	}

	public void setBaseCamera(Camera camera) {
		d_baseCamera = camera;
		markNativeDirty();
	}

	public void setBackgroundColor(Color c) {
		// c must not be null: writeNativeData calls getComponents on each colour.
		d_backgroundColor = c;
		markNativeDirty();
	}

	public void setAxisColor(Color c) {
		d_axisColor = c;
		markNativeDirty();
	}

	public void setBoxColor(Color c) {
		d_boxColor = c;
		markNativeDirty();
	}

	public void setTextColor(Color c) {
		d_textColor = c;
		markNativeDirty();
	}

	/** The base camera, then background, axis, box and text colours as four floats each. */
	@Override
	public void writeNativeData(INativeStream writer) {
		// With no base camera this writes key 0.
		writer.write(d_baseCamera);
		// For these sRGB colours, four floats from 0 to 1, alpha last.
		writer.writeFloats(d_backgroundColor.getComponents(null));
		writer.writeFloats(d_axisColor.getComponents(null));
		writer.writeFloats(d_boxColor.getComponents(null));
		writer.writeFloats(d_textColor.getComponents(null));
	}

	@Override
	public Class resolveNativeClass() {
		return AxesScene.class;
	}
}
