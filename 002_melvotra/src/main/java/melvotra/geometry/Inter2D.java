package melvotra.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * Static 2d intersection and proximity tests. Lines are p + t*dir (t in units of dir); segments
 * run from p1 (t = 0) to p2 (t = 1). "No hit" is null.
 */
public class Inter2D {

	private Inter2D() {
	}

	/**
	 * @return {s, t} where the lines p1 + s*d1 and p2 + t*d2 cross, or null when they are parallel
	 * within tol (sine of their angle; 0 means only exactly parallel lines).
	 */
	public static double[] isectLineLine(Point2d p1, Vector2d d1, Point2d p2, Vector2d d2, double tol) {
		double cross = d1.x * d2.y - d1.y * d2.x;
		double lens = d1.length() * d2.length();
		// |cross| = |d1||d2| sin(angle), so tol is a sine; e.g. 0.01 rejects lines less than about
		// 0.57 degrees apart. A zero-length direction also gives null.
		if (cross == 0 || lens == 0 || Math.abs(cross) <= tol * lens) {
			return null;
		}
		double rx = p2.x - p1.x, ry = p2.y - p1.y;
		// Cramer's rule: s is in units of d1 and t in units of d2.
		double s = (rx * d2.y - ry * d2.x) / cross;
		double t = (rx * d1.y - ry * d1.x) / cross;
		return new double[] { s, t };
	}

	/**
	 * @return {s, t} in [0, 1] where the segments a1-a2 and b1-b2 cross (crossings up to tol, as a
	 * distance, beyond an end are pulled onto it), or null when they don't or are parallel.
	 */
	public static double[] isectLinesegLineseg(Point2d a1, Point2d a2, Point2d b1, Point2d b2, double tol) {
		Vector2d d1 = Util2D.vector(a1, a2);
		Vector2d d2 = Util2D.vector(b1, b2);
		// Parallelism uses a fixed 1e-12 sine; the caller's tol is a distance, used only for the
		// end checks below.
		double[] st = isectLineLine(a1, d1, b1, d2, 1e-12);
		if (st == null) {
			return null;
		}
		double len1 = d1.length(), len2 = d2.length();
		// Converts tol to parameter units; e.g. tol 0.01 on a segment of length 2 allows t down to
		// -0.005.
		double tol1 = tol / len1, tol2 = tol / len2;
		if (st[0] < -tol1 || st[0] > 1 + tol1 || st[1] < -tol2 || st[1] > 1 + tol2) {
			return null;
		}
		// Near-end crossings are clamped onto the end itself.
		st[0] = clamp01(st[0]);
		st[1] = clamp01(st[1]);
		return st;
	}

	/**
	 * @return for collinear segments (within tol) that overlap, {{s0, s1} on a, {t0, t1} on b}: the
	 * parameters of both ends of the shared part, the pairs (s0, t0) and (s1, t1) being the same
	 * points; null otherwise.
	 */
	public static double[][] lineSeglineSegOverlap(Point2d a1, Point2d a2, Point2d b1, Point2d b2, double tol) {
		double lenA = a1.distance(a2);
		// When a is shorter than tol it has no usable direction.
		if (lenA <= tol) {
			return null;
		}
		// both ends of b must lie on the line of a
		if (distSqToNearestPtOnLine(a1.x, a1.y, a2.x - a1.x, a2.y - a1.y, b1.x, b1.y) > tol * tol
				|| distSqToNearestPtOnLine(a1.x, a1.y, a2.x - a1.x, a2.y - a1.y, b2.x, b2.y) > tol * tol) {
			// Each end of b must lie within tol of a's line.
			return null;
		}
		Vector2d d = Util2D.vector(a1, a2);
		double u1 = nearestTOnLine(a1, d, b1);
		double u2 = nearestTOnLine(a1, d, b2);
		// b's extent, expressed on a and clipped to a's [0, 1].
		double lo = Math.max(0, Math.min(u1, u2));
		double hi = Math.min(1, Math.max(u1, u2));
		double tolA = tol / lenA;
		// A gap wider than tol (in a's units) means no overlap. A smaller gap is merged into a
		// single touching point at its midpoint.
		if (hi < lo - tolA) {
			return null;
		}
		if (hi < lo) {
			hi = lo = (hi + lo) * 0.5;
		}
		Point2d pLo = Util2D.linePoint(a1, a2, lo);
		Point2d pHi = Util2D.linePoint(a1, a2, hi);
		// b's parameters come from projecting the overlap's ends back onto b, clamped to [0, 1].
		return new double[][] { { lo, hi }, { nearestTOnLineSeg(pLo, b1, b2), nearestTOnLineSeg(pHi, b1, b2) } };
	}

	/** @return the parameter (units of dir, not clamped) of the point of the line nearest p. */
	public static double nearestTOnLine(Point2d lp, Vector2d dir, Point2d p) {
		double lenSq = dir.lengthSquared();
		// A zero direction gives 0, the line's start point.
		if (lenSq == 0) {
			return 0;
		}
		return ((p.x - lp.x) * dir.x + (p.y - lp.y) * dir.y) / lenSq;
	}

	/** @return the parameter in [0, 1] of the point of the segment p1-p2 nearest p. */
	public static double nearestTOnLineSeg(Point2d p, Point2d p1, Point2d p2) {
		return clamp01(nearestTOnLine(p1, Util2D.vector(p1, p2), p));
	}

	/** @return the point of the segment p1-p2 nearest p. */
	public static Point2d nearestToLineSeg(Point2d p, Point2d p1, Point2d p2) {
		return Util2D.linePoint(p1, p2, nearestTOnLineSeg(p, p1, p2));
	}

	/** @return the squared distance from (qx, qy) to the line (px, py) + t*(dx, dy). */
	public static double distSqToNearestPtOnLine(double px, double py, double dx, double dy, double qx, double qy) {
		double lenSq = dx * dx + dy * dy;
		// A zero-length line falls back to its start point.
		double t = lenSq == 0 ? 0 : ((qx - px) * dx + (qy - py) * dy) / lenSq;
		double ex = px + t * dx - qx, ey = py + t * dy - qy;
		return ex * ex + ey * ey;
	}

	/** @return the squared distance from (qx, qy) to the segment (x1, y1)-(x2, y2). */
	public static double distSqToNearestPtOnLineSeg(double x1, double y1, double x2, double y2, double qx, double qy) {
		double dx = x2 - x1, dy = y2 - y1;
		double lenSq = dx * dx + dy * dy;
		double t = lenSq == 0 ? 0 : clamp01(((qx - x1) * dx + (qy - y1) * dy) / lenSq);
		double ex = x1 + t * dx - qx, ey = y1 + t * dy - qy;
		return ex * ex + ey * ey;
	}

	/**
	 * @return {t0, t1}, t0 <= t1, where the line (px, py) + t*(dx, dy) enters and leaves the circle,
	 * or null when it misses it (passing farther than tol outside) or has no direction.
	 */
	public static double[] lineCircleIsect(double px, double py, double dx, double dy, double cx, double cy, double r,
			double tol) {
		double a = dx * dx + dy * dy;
		if (a == 0) {
			return null;
		}
		double mx = px - cx, my = py - cy;
		double b = 2 * (mx * dx + my * dy);
		double c = mx * mx + my * my - r * r;
		double disc = b * b - 4 * a * c;
		if (disc < 0) {
			// a near miss within tol counts as touching
			double distSq = distSqToNearestPtOnLine(px, py, dx, dy, cx, cy);
			// A near miss within tol counts as touching, reported below as one point where t0 =
			// t1.
			if (Math.sqrt(distSq) > r + tol) {
				return null;
			}
			disc = 0;
		}
		double sq = Math.sqrt(disc);
		// a > 0 here, so t0 <= t1; both are in units of (dx, dy).
		return new double[] { (-b - sq) / (2 * a), (-b + sq) / (2 * a) };
	}

	/** @return true when the boxes [minx1, maxx1]x[miny1, maxy1] and [minx2, maxx2]x[miny2, maxy2] overlap or touch. */
	public static boolean aabbAABBIntersect(double minx1, double miny1, double maxx1, double maxy1, double minx2,
			double miny2, double maxx2, double maxy2) {
		// Inclusive tests, so boxes sharing only an edge or a corner count as overlapping.
		return minx1 <= maxx2 && minx2 <= maxx1 && miny1 <= maxy2 && miny2 <= maxy1;
	}

	private static double clamp01(double t) {
		return t < 0 ? 0 : (t > 1 ? 1 : t);
	}
}
