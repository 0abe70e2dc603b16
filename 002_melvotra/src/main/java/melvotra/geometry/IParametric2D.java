package melvotra.geometry;

import java.awt.geom.Path2D;
import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * A curve in 2d parameterized over t in [0, 1], from get(0) to get(1). Returned points and vectors
 * are new objects.
 */
public interface IParametric2D extends Serializable {

	/**
	 * The numeric searches in AParametric2D call this for any t in [0, 1], including bisection
	 * midpoints.
	 */
	public Point2d get(double t);

	/** @return the derivative dP/dt at t (not normalized; for a line segment, p2 - p1). */
	public Vector2d getTangent(double t);

	/** @return the t in [0, 1] of the curve point nearest p. */
	public double getClosestT(Point2d p);

	/**
	 * @return the crossings with the line p + s*dir, each as {t on this curve, s on the line}; t
	 * may lie up to tol outside [0, 1]. Empty when there are none (a parallel line segment gives
	 * none).
	 */
	public List<double[]> getLineIsects(Point2d p, Vector2d dir, double tol);

	/**
	 * @return the crossings with another curve, each as {t on this, t on other}; parallel pieces
	 * give none (see getAlignedSegs).
	 */
	public List<double[]> getIsects(IParametric2D other, double tol);

	/**
	 * @return the collinear overlaps with another curve, each as {{t0, t1} on this, {t0, t1} on
	 * other}, the pairs (t0, t0) and (t1, t1) being the same points.
	 */
	public List<double[][]> getAlignedSegs(IParametric2D other, double tol);

	/** @return false for a degenerate curve (no longer than tol). */
	public boolean isValid(double tol);

	/** @return the part of the curve from t0 to t1, as a new curve. */
	public IParametric2D subsegment(double t0, double t1);

	/** Moves the start point of the curve, in place. */
	public void setBegin(Point2d p);

	/** Moves the end point of the curve, in place. */
	public void setEnd(Point2d p);

	/** Appends the curve to path, whose current point must be the curve's start. */
	public void append(Path2D path);
}
