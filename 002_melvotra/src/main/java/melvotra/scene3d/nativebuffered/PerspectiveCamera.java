package melvotra.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.INativeStream;

/**
 * A perspective camera with a vertical field of view in degrees; zooming moves the eye towards the
 * reference point.
 */
public class PerspectiveCamera extends Camera {

	static final long serialVersionUID = 1;

	/** Room left around a box that a reset fits. */
	private static final double FIT_MARGIN = 1.05;

	private double d_fov;

	public PerspectiveCamera(Point3d pos, Point3d ref, Vector3d up, double near, double far, double fov) {
		super(pos, ref, up, near, far);
		d_fov = fov;
		nativeConstructed(PerspectiveCamera.class);
	}

	@Override
	public Class resolveNativeClass() {
		return PerspectiveCamera.class;
	}

	@Override
	public Vector3d getViewVector(Point3d p) {
		Vector3d v = new Vector3d();
		v.sub(p, d_pos);
		// With the eye at p there is no direction; the camera's view vector is used rather than
		// normalizing a zero vector.
		if (v.lengthSquared() == 0)
			return getViewVector();
		v.normalize();
		return v;
	}

	@Override
	protected Matrix4d getProjectionMatrix() {
		// f is the cotangent of half the field of view; e.g. 90 degrees gives f = 1.
		double f = 1 / Math.tan(Math.toRadians(d_fov) * 0.5);
		double n = d_near, fa = d_far;
		// The usual OpenGL perspective matrix; the last row copies -z into w for the divide.
		return new Matrix4d(
				f / getAspect(), 0, 0, 0,
				0, f, 0, 0,
				0, 0, (fa + n) / (n - fa), 2 * fa * n / (n - fa),
				0, 0, -1, 0);
	}

	@Override
	protected double getHalfHeightAt(double depth) {
		// E.g. 90 degrees at depth 10 gives a half height of 10.
		return depth * Math.tan(Math.toRadians(d_fov) * 0.5);
	}

	@Override
	protected void scaleView(double factor) {
		Vector3d dir = getViewVector();
		// Factor 2 halves the eye's distance to the reference point; the direction stays.
		double dist = getDistance() / factor;
		d_pos.scaleAdd(-dist, dir, d_ref);
	}

	/**
	 * The eye goes back along the view axis through the box centre until every corner of the box
	 * lies inside both fields of view (with a small margin); the far plane moves out if the box
	 * would reach beyond it.
	 */
	@Override
	protected void fit(AABox box) {
		// Narrowing the tangent by the margin leaves about 5% room at the edges.
		double tanV = Math.tan(Math.toRadians(d_fov) * 0.5) / FIT_MARGIN;
		double tanH = tanV * getAspect();
		Vector3d dir = getViewVector();
		Vector3d right = getRightVector();
		Point3d center = box.getCenter();
		double dist = 0;
		double back = 0;
		for (Point3d corner : box.getVerts()) {
			Vector3d v = new Vector3d();
			v.sub(corner, center);
			double x = Math.abs(v.dot(right)), y = Math.abs(v.dot(d_up)), z = v.dot(dir);
			// A corner z ahead of the centre lies at depth dist+z, where it fits if (dist+z)*tan
			// covers its offset, so dist must be at least offset/tan - z.
			dist = Math.max(dist, Math.max(x / tanH, y / tanV) - z);
			// How far the nearest corner lies towards the eye from the centre.
			back = Math.max(back, -z);
		}
		// the nearest corner stays beyond the near plane
		dist = Math.max(dist, back + d_near * 2);
		// Only reachable with a near plane at or below zero and a point-sized box.
		if (dist <= 0)
			dist = 1;
		d_pos.scaleAdd(-dist, dir, d_ref);
		// The box diagonal bounds the depth of every corner, so this overestimates the farthest
		// one.
		double farthest = dist + back + box.getMin().distance(box.getMax());
		if (farthest > d_far)
			d_far = farthest * 2;
	}

	@Override
	protected Camera newCamera() {
		return new PerspectiveCamera(d_pos, d_ref, d_up, d_near, d_far, d_fov);
	}

	@Override
	protected void copyFrom(Camera src) {
		if (src instanceof PerspectiveCamera)
			d_fov = ((PerspectiveCamera) src).d_fov;
		super.copyFrom(src);
	}

	@Override
	public void writeNativeData(INativeStream writer) {
		super.writeNativeData(writer);
		writer.writeDouble(d_fov);
	}
}
