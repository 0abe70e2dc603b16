package melvotra.geometry;

import java.util.Random;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * Static 2d vector and point helpers. Arguments are left unchanged; results are new objects.
 * Angles are in radians, positive counterclockwise.
 */
public class Util2D {

	private Util2D() {
	}

	/** @return the vector from p1 to p2. */
	public static Vector2d vector(Point2d p1, Point2d p2) {
		return new Vector2d(p2.x - p1.x, p2.y - p1.y);
	}

	/** @return the unit vector from p1 to p2, or the zero vector when they coincide. */
	public static Vector2d vectorN(Point2d p1, Point2d p2) {
		Vector2d v = vector(p1, p2);
		double len = v.length();
		// A zero length leaves the zero vector instead of dividing by zero.
		if (len > 0) {
			v.scale(1.0 / len);
		}
		return v;
	}

	/** @return the z of the 3d cross product: positive when v2 turns counterclockwise from v1. */
	public static double cross(Vector2d v1, Vector2d v2) {
		return v1.x * v2.y - v1.y * v2.x;
	}

	/** @return the signed angle from v1 to v2, in (-PI, PI], positive counterclockwise. */
	public static double angle(Vector2d v1, Vector2d v2) {
		return sAngle(v1.x, v1.y, v2.x, v2.y);
	}

	/** @return the signed angle from (x1, y1) to (x2, y2), in (-PI, PI], positive counterclockwise. */
	public static double sAngle(double x1, double y1, double x2, double y2) {
		// atan2 of the cross and dot products needs no normalizing. Two zero vectors give 0.
		return Math.atan2(x1 * y2 - y1 * x2, x1 * x2 + y1 * y2);
	}

	/** @return p + t*dir. */
	public static Point2d linePoint(Point2d p, Vector2d dir, double t) {
		return new Point2d(p.x + dir.x * t, p.y + dir.y * t);
	}

	/** @return p1 + t*(p2 - p1). */
	public static Point2d linePoint(Point2d p1, Point2d p2, double t) {
		return new Point2d(p1.x + (p2.x - p1.x) * t, p1.y + (p2.y - p1.y) * t);
	}

	/** @return the (unsigned) area of the triangle. */
	public static double triArea(Point2d p1, Point2d p2, Point2d p3) {
		// Half the absolute value of the cross product of two edges.
		return Math.abs((p2.x - p1.x) * (p3.y - p1.y) - (p3.x - p1.x) * (p2.y - p1.y)) * 0.5;
	}

	/** @return a unit vector in a direction drawn from rand. */
	public static Vector2d newRandomVec2D(Random rand) {
		double a = rand.nextDouble() * 2 * Math.PI;
		return new Vector2d(Math.cos(a), Math.sin(a));
	}

	/** @return p with each coordinate rounded to the given number of decimal places. */
	public static Point2d round(Point2d p, int decimals) {
		double scale = Math.pow(10, decimals);
		// Halves round towards positive infinity: with 2 decimals, 1.2345 gives 123.45, rounds to
		// 123, and returns 1.23. Math.round saturates at the long range.
		return new Point2d(Math.round(p.x * scale) / scale, Math.round(p.y * scale) / scale);
	}

	/** @return p with each coordinate rounded to the nearest multiple of res (p itself copied when res <= 0). */
	public static Point2d round(Point2d p, double res) {
		// The test is negated so that a NaN res also returns a copy.
		if (!(res > 0)) {
			return new Point2d(p);
		}
		return new Point2d(Math.round(p.x / res) * res, Math.round(p.y / res) * res);
	}
}
