package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.io.nativexfer.INativeStream;

/**
 * The marker of the world origin (its axes), placed by a transform.
 */
public class OriginDisp extends ISceneObject {

	/**
	 * Only the transformed origin counts towards the bounds; the drawn axes do not widen them.
	 */
	static final long serialVersionUID = 1;

	private Color d_color = Color.WHITE;
	private final Matrix4d d_transform = new Matrix4d();

	public OriginDisp() {
		d_transform.setIdentity();
		nativeConstructed(OriginDisp.class);
	}

	@Override
	public Class resolveNativeClass() {
		return OriginDisp.class;
	}

	public void setColor(Color c) {
		d_color = c;
		markNativeDirty();
	}

	public void setTransform(Matrix4d m) {
		d_transform.set(m);
		markNativeDirty();
	}

	/** The marked point. */
	@Override
	protected void addBoundsTo(BoundsCalculator bc) {
		// A fresh point at (0,0,0) that the transform moves in place to the marker's position.
		Point3d p = new Point3d();
		d_transform.transform(p);
		bc.add(p);
	}

	/** After visibility: the colour as four floats, the transform as 16 doubles row by row. */
	@Override
	public void writeNativeData(INativeStream writer) {
		super.writeNativeData(writer);
		writer.writeFloats(d_color.getComponents(null));
		double[] row = new double[4];
		// Rows 0 to 3 in turn, as the class comment gives; writing columns instead would send the
		// transpose.
		for (int i = 0; i < 4; ++i) {
			d_transform.getRow(i, row);
			writer.writeDoubles(row);
		}
	}
}
