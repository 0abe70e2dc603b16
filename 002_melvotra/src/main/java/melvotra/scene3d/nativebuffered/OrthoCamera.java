package melvotra.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.INativeStream;

/**
 * A parallel projection camera; its scale is the height of the view in world units.
 */
public class OrthoCamera extends Camera {

	static final long serialVersionUID = 1;

	/** Room left around a box that a reset fits. */
	private static final double FIT_MARGIN = 1.05;

	private double d_viewHeight;

	public OrthoCamera(Point3d pos, Point3d ref, Vector3d up, double near, double far, double scale) {
		super(pos, ref, up, near, far);
		d_viewHeight = scale;
		nativeConstructed(OrthoCamera.class);
	}

	@Override
	public Class resolveNativeClass() {
		return OrthoCamera.class;
	}

	@Override
	public Vector3d getViewVector(Point3d p) {
		return getViewVector();
	}

	@Override
	protected Matrix4d getProjectionMatrix() {
		// Half sizes from the view height; e.g. height 10 and aspect 1.5 give hh 5 and hw 7.5.
		double hh = d_viewHeight * 0.5;
		double hw = hh * getAspect();
		double n = d_near, f = d_far;
		// The usual OpenGL orthographic matrix centred on the view axis: x and y scale by the half
		// sizes, depths -n to -f map to -1 to 1.
		return new Matrix4d(
				1 / hw, 0, 0, 0,
				0, 1 / hh, 0, 0,
				0, 0, -2 / (f - n), -(f + n) / (f - n),
				0, 0, 0, 1);
	}

	@Override
	protected double getHalfHeightAt(double depth) {
		// A parallel view is the same size at every depth, so depth is ignored.
		return d_viewHeight * 0.5;
	}

	@Override
	protected void scaleView(double factor) {
		// A factor above 1 zooms in; factor 2 halves the view height.
		d_viewHeight /= factor;
	}

	/**
	 * The box centre goes midway between the clip planes (the clip range grows if the box is
	 * deeper), and the view height takes the box's width or height, whichever fills the view first.
	 */
	@Override
	protected void fit(AABox box) {
		double[] ext = extents(box);
		// Whichever of height or width/aspect is larger fills the view first; e.g. ext {4, 2},
		// aspect 1.6 gives 2.5, so a view height of 5.25.
		double halfHeight = Math.max(ext[1], ext[0] / getAspect());
		// A flat or empty box gives zero; a view height of about one unit is used instead.
		if (halfHeight <= 0)
			halfHeight = 0.5;
		d_viewHeight = 2 * halfHeight * FIT_MARGIN;
		double dist = (d_near + d_far) * 0.5;
		double halfDepth = ext[2] * FIT_MARGIN;
		// The clip range only ever grows here, never shrinks.
		if (halfDepth > (d_far - d_near) * 0.5) {
			d_near = dist - halfDepth;
			d_far = dist + halfDepth;
		}
		Vector3d dir = getViewVector();
		// The eye sits dist back from the reference point along the view direction, so that point
		// lies midway between the clip planes.
		d_pos.scaleAdd(-dist, dir, d_ref);
	}

	/**
	 * A parallel camera is a fixed view (top, front, left): a reset fits the box but keeps the
	 * camera's own direction; the given vectors orient the free (perspective) camera.
	 */
	@Override
	public void reset(Vector3d viewVector, Vector3d upVector, AABox box, int width, int height) {
		// The caller's vectors are replaced by this camera's own.
		super.reset(getViewVector(), getUpVector(), box, width, height);
	}

	@Override
	protected Camera newCamera() {
		return new OrthoCamera(d_pos, d_ref, d_up, d_near, d_far, d_viewHeight);
	}

	@Override
	protected void copyFrom(Camera src) {
		// The own field is copied before the shared camera state.
		if (src instanceof OrthoCamera)
			d_viewHeight = ((OrthoCamera) src).d_viewHeight;
		super.copyFrom(src);
	}

	@Override
	public void writeNativeData(INativeStream writer) {
		super.writeNativeData(writer);
		writer.writeDouble(d_viewHeight);
	}
}
