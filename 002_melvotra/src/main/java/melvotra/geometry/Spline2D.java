package melvotra.geometry;

import java.awt.geom.Path2D;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * A Bezier curve in 2d through its first and last control points: Quadratic (one inner control
 * point) or Cubic (two).
 */
public abstract class Spline2D extends AParametric2D {

	static final long serialVersionUID = 1L;

	/** the control points, first and last on the curve; kept by reference */
	protected final Point2d[] d_pts;

	/**
	 * The array is kept, not copied, so setBegin and setEnd write into the caller's array, and a
	 * caller holding the array sees those changes.
	 */
	protected Spline2D(Point2d... pts) {
		d_pts = pts;
	}

	/** @return a new spline of the same kind with the given control points. */
	protected abstract Spline2D create(Point2d... pts);

	@Override
	public Point2d get(double t) {
		// de Casteljau
		int n = d_pts.length;
		double[] x = new double[n], y = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = d_pts[i].x;
			y[i] = d_pts[i].y;
		}
		for (int r = 1; r < n; r++) {
			for (int i = 0; i < n - r; i++) {
				// This is one de Casteljau round: each point moves towards its neighbour by t.
				// After n-1 rounds x[0] holds the curve point. For control x values 0, 2, 0 at t =
				// 0.5, the rounds give 1, 1 and then 1.
				x[i] += t * (x[i + 1] - x[i]);
				y[i] += t * (y[i + 1] - y[i]);
			}
		}
		return new Point2d(x[0], y[0]);
	}

	@Override
	public Vector2d getTangent(double t) {
		// the derivative is (n-1) times the Bezier curve of the control point differences
		int n = d_pts.length;
		double[] x = new double[n - 1], y = new double[n - 1];
		for (int i = 0; i < n - 1; i++) {
			x[i] = d_pts[i + 1].x - d_pts[i].x;
			y[i] = d_pts[i + 1].y - d_pts[i].y;
		}
		// The same de Casteljau rounds, run on the n-1 differences, evaluate the derivative's
		// Bezier curve.
		for (int r = 1; r < n - 1; r++) {
			for (int i = 0; i < n - 1 - r; i++) {
				x[i] += t * (x[i + 1] - x[i]);
				y[i] += t * (y[i + 1] - y[i]);
			}
		}
		// For a cubic with x values 0, 1, 2, 3 the differences are all 1, so the tangent's x is 3
		// for every t.
		return new Vector2d(x[0] * (n - 1), y[0] * (n - 1));
	}

	/** @return the control points of the part from t0 to t1 (which may run backwards). */
	private Point2d[] split(double t0, double t1) {
		// the Bezier curve restricted to [t0, t1] has the control points given by blossoming
		int n = d_pts.length;
		Point2d[] result = new Point2d[n];
		for (int k = 0; k < n; k++) {
			// blossom with (n-1-k) arguments t0 and k arguments t1
			double[] x = new double[n], y = new double[n];
			for (int i = 0; i < n; i++) {
				x[i] = d_pts[i].x;
				y[i] = d_pts[i].y;
			}
			for (int r = 1; r < n; r++) {
				// The first n-1-k rounds use t0 and the remaining k use t1, so k = 0 gives get(t0)
				// and k = n-1 gives get(t1). Because the blossom is symmetric, the order of the
				// arguments does not change the result.
				double t = r <= n - 1 - k ? t0 : t1;
				for (int i = 0; i < n - r; i++) {
					x[i] += t * (x[i + 1] - x[i]);
					y[i] += t * (y[i + 1] - y[i]);
				}
			}
			result[k] = new Point2d(x[0], y[0]);
		}
		return result;
	}

	@Override
	public IParametric2D subsegment(double t0, double t1) {
		return create(split(t0, t1));
	}

	@Override
	public void setBegin(Point2d p) {
		// The point is copied, so later changes to p do not move the curve. The other control
		// points may still be shared.
		d_pts[0] = new Point2d(p);
	}

	@Override
	public void setEnd(Point2d p) {
		d_pts[d_pts.length - 1] = new Point2d(p);
	}

	/** A quadratic Bezier curve from p0 to p2, pulled towards the control point c. */
	public static class Quadratic extends Spline2D {

		static final long serialVersionUID = 1L;

		public Quadratic(Point2d p0, Point2d c, Point2d p2) {
			super(p0, c, p2);
		}

		@Override
		protected Spline2D create(Point2d... pts) {
			return new Quadratic(pts[0], pts[1], pts[2]);
		}

		@Override
		public void append(Path2D path) {
			// quadTo starts from the path's current point, so d_pts[0] is never added. The path
			// must already stand at the begin point.
			path.quadTo(d_pts[1].x, d_pts[1].y, d_pts[2].x, d_pts[2].y);
		}
	}

	/** A cubic Bezier curve from p0 to p3 with the control points c1 and c2. */
	public static class Cubic extends Spline2D {

		static final long serialVersionUID = 1L;

		public Cubic(Point2d p0, Point2d c1, Point2d c2, Point2d p3) {
			super(p0, c1, c2, p3);
		}

		@Override
		protected Spline2D create(Point2d... pts) {
			return new Cubic(pts[0], pts[1], pts[2], pts[3]);
		}

		@Override
		public void append(Path2D path) {
			path.curveTo(d_pts[1].x, d_pts[1].y, d_pts[2].x, d_pts[2].y, d_pts[3].x, d_pts[3].y);
		}
	}
}
