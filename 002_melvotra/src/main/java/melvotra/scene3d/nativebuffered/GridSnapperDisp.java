package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.INativeStream;

/**
 * The snap grid drawn over the view: lines and points every spacing units, filling whatever part
 * of the plane the camera shows (so it has no bounds). A spacing of 0 or less draws nothing.
 */
public class GridSnapperDisp extends ISceneObject {

	static final long serialVersionUID = 1;

	private double d_spacing;
	private Color d_lineColor = Color.GRAY;
	private Color d_pointColor = Color.GRAY;

	/**
	 * No check on spacing here. A value of 0 or less is stored and written like any other.
	 */
	public GridSnapperDisp(double spacing) {
		d_spacing = spacing;
		nativeConstructed(GridSnapperDisp.class);
	}

	@Override
	public Class resolveNativeClass() {
		return GridSnapperDisp.class;
	}

	public void setSpacing(double spacing) {
		// An exact-equality check: setting the same spacing again queues no write.
		if (spacing == d_spacing)
			return;
		d_spacing = spacing;
		markNativeDirty();
	}

	public void setColors(Color lineColor, Color pointColor) {
		d_lineColor = lineColor;
		d_pointColor = pointColor;
		markNativeDirty();
	}

	/** After visibility: the spacing, then the line and point colours as four floats each. */
	@Override
	public void writeNativeData(INativeStream writer) {
		super.writeNativeData(writer);
		// Spacing goes as a double while the colours go as floats. The peer must read it that way.
		writer.writeDouble(d_spacing);
		writer.writeFloats(d_lineColor.getComponents(null));
		writer.writeFloats(d_pointColor.getComponents(null));
	}
}
