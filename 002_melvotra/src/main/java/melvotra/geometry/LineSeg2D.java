/*
 * A straight 2d segment from p1 at t = 0 to p2 at t = 1 that answers the parametric curve queries
 * through Util2D and Inter2D. The constructor keeps its points by reference, while setBegin and
 * setEnd store copies.
 */
package melvotra.geometry;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * A straight segment in 2d from p1 (t = 0) to p2 (t = 1).
 */
public class LineSeg2D extends AParametric2D {

	static final long serialVersionUID = 1L;

	public Point2d p1;
	public Point2d p2;

	public LineSeg2D(Point2d p1, Point2d p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	@Override
	public Point2d get(double t) {
		return Util2D.linePoint(p1, p2, t);
	}

	@Override
	public Vector2d getTangent(double t) {
		return Util2D.vector(p1, p2);
	}

	@Override
	public double getClosestT(Point2d p) {
		return Inter2D.nearestTOnLineSeg(p, p1, p2);
	}

	@Override
	public List<double[]> getLineIsects(Point2d p, Vector2d dir, double tol) {
		double[] st = Inter2D.isectLineLine(p1, Util2D.vector(p1, p2), p, dir, 0);
		// Only the first parameter is checked, against [0, 1] widened by tol at each end: with tol
		// 0.01, 1.005 is kept and 1.02 dropped.
		if (st == null || st[0] < -tol || st[0] > 1 + tol) {
			return Collections.emptyList();
		}
		List<double[]> result = new ArrayList<>(1);
		result.add(st);
		return result;
	}

	@Override
	public boolean isValid(double tol) {
		return p1.distance(p2) > tol;
	}

	@Override
	public IParametric2D subsegment(double t0, double t1) {
		return new LineSeg2D(get(t0), get(t1));
	}

	@Override
	public void setBegin(Point2d p) {
		p1 = new Point2d(p);
	}

	@Override
	public void setEnd(Point2d p) {
		p2 = new Point2d(p);
	}

	@Override
	public void append(Path2D path) {
		// Draws only to p2, so the path's current point must already be at p1.
		path.lineTo(p2.x, p2.y);
	}

	@Override
	public String toString() {
		return "[LineSeg2D] " + p1 + " - " + p2;
	}
}
