package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A Bezier curve in 3d through its first and last control points: Quadratic (one inner control
 * point) or Cubic (two).
 */
public abstract class Spline3D implements IParametric3D {

	static final long serialVersionUID = 1L;

	/** the control points, first and last on the curve */
	protected final Point3d[] d_pts;

	protected Spline3D(Point3d... pts) {
		d_pts = pts;
	}

	/** @return a new spline of the same kind with the given control points. */
	protected abstract Spline3D create(Point3d... pts);

	@Override
	public Point3d get(double t) {
		// de Casteljau
		int n = d_pts.length;
		double[] x = new double[n], y = new double[n], z = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = d_pts[i].x;
			y[i] = d_pts[i].y;
			z[i] = d_pts[i].z;
		}
		for (int r = 1; r < n; r++) {
			for (int i = 0; i < n - r; i++) {
				x[i] += t * (x[i + 1] - x[i]);
				y[i] += t * (y[i + 1] - y[i]);
				z[i] += t * (z[i + 1] - z[i]);
			}
		}
		return new Point3d(x[0], y[0], z[0]);
	}

	@Override
	public Vector3d getTangent(double t) {
		// the derivative is (n-1) times the Bezier of the control point differences
		int n = d_pts.length;
		Vector3d[] d = new Vector3d[n - 1];
		for (int i = 0; i < n - 1; i++) {
			// Util3D.vector returns new vectors, so the in-place rounds below leave d_pts
			// untouched.
			d[i] = Util3D.vector(d_pts[i], d_pts[i + 1]);
		}
		for (int r = 1; r < n - 1; r++) {
			for (int i = 0; i < n - 1 - r; i++) {
				// This sets d[i] to (1-t)*d[i] + t*d[i+1], the same de Casteljau step as get.
				d[i].scaleAdd(1 - t, d[i], Util3D.scale(d[i + 1], t));
			}
		}
		// The result is the new d[0], scaled in place and not shared with the spline.
		d[0].scale(n - 1);
		return d[0];
	}

	@Override
	public double getClosestT(Point3d p) {
		return TrimmedCurve3D.closestT(this, p);
	}

	@Override
	public double[] getIsects(Plane3d plane, double tol) {
		return TrimmedCurve3D.planeIsects(this, plane, tol);
	}

	@Override
	public boolean isLinear() {
		// This is false even when the control points are collinear, so spline queries always take
		// the numeric paths of TrimmedCurve3D.
		return false;
	}

	@Override
	public double length() {
		return TrimmedCurve3D.length(this);
	}

	@Override
	public IParametric2D projectToPlane(Plane3d plane, Matrix4d wlXform) {
		// Only 3 or 4 control points occur, from the two subclasses. Three give a Quadratic and
		// anything else gives a Cubic.
		Point2d[] p = new Point2d[d_pts.length];
		for (int i = 0; i < p.length; i++) {
			p[i] = Util3D.xform2d(wlXform, d_pts[i]);
		}
		// an affine map takes a Bezier curve to the Bezier curve of the mapped control points
		return p.length == 3 ? new Spline2D.Quadratic(p[0], p[1], p[2]) : new Spline2D.Cubic(p[0], p[1], p[2], p[3]);
	}

	@Override
	public IParametric3D transform(Matrix4d xform) {
		Point3d[] p = new Point3d[d_pts.length];
		for (int i = 0; i < p.length; i++) {
			// Mapping only the control points gives the mapped curve, because Matrix4d.transform
			// on a Point3d applies only the affine rows.
			p[i] = Util3D.xform(xform, d_pts[i]);
		}
		return create(p);
	}

	@Override
	public IParametric3D reverse() {
		Point3d[] p = new Point3d[d_pts.length];
		for (int i = 0; i < p.length; i++) {
			// With the control points in reverse order, the new curve at t is this curve at 1-t.
			// The points are copied so the two splines share nothing.
			p[i] = new Point3d(d_pts[p.length - 1 - i]);
		}
		return create(p);
	}

	/** A quadratic Bezier curve from p0 to p2, pulled towards the control point c. */
	public static class Quadratic extends Spline3D {

		static final long serialVersionUID = 1L;

		public Quadratic(Point3d p0, Point3d c, Point3d p2) {
			super(p0, c, p2);
		}

		@Override
		protected Spline3D create(Point3d... pts) {
			return new Quadratic(pts[0], pts[1], pts[2]);
		}
	}

	/** A cubic Bezier curve from p0 to p3 with the control points c1 and c2. */
	public static class Cubic extends Spline3D {

		static final long serialVersionUID = 1L;

		public Cubic(Point3d p0, Point3d c1, Point3d c2, Point3d p3) {
			super(p0, c1, c2, p3);
		}

		@Override
		protected Spline3D create(Point3d... pts) {
			return new Cubic(pts[0], pts[1], pts[2], pts[3]);
		}
	}
}
