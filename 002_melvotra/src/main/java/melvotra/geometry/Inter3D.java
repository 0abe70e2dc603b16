package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Static 3d intersection and proximity tests. Lines are p + t*dir with t in units of dir; segments
 * run from p1 (t = 0) to p2 (t = 1). Point results are new objects; "no hit" is null (or NaN for
 * a parameter, false for a flag). Tolerances are distances unless a method says otherwise.
 */
public class Inter3D {

	/** Where a point lies with respect to a polygon. */
	public enum PointClassify {
		INSIDE,
		ON_BOUNDARY,
		OUTSIDE
	}

	/** relative tolerance below which two directions count as parallel where no tolerance is given */
	private static final double PARALLEL_EPS = 1e-12;

	private Inter3D() {
	}

	// ---------------------------------------------------------------- line/plane

	/**
	 * @return the parameter t where the line p + t*dir meets the plane, or NaN when the line is
	 * parallel to the plane within tol (sine of the angle between line and plane).
	 */
	public static double linePlaneIntersectionT(Point3d p, Vector3d dir, Plane3d plane, double tol) {
		double nLen = Math.sqrt(plane.x * plane.x + plane.y * plane.y + plane.z * plane.z);
		double dLen = dir.length();
		double denom = plane.x * dir.x + plane.y * dir.y + plane.z * dir.z;
		// Scaled by both lengths, so tol stays the sine of the angle whatever the lengths of the
		// normal and dir. A zero normal or zero dir gives NaN.
		if (nLen == 0 || dLen == 0 || Math.abs(denom) <= tol * nLen * dLen) {
			return Double.NaN;
		}
		// t is in units of dir: the hit point is p + t * dir.
		return -plane.dot(p) / denom;
	}

	/** @return where the line p + t*dir meets the plane, or null when they are parallel. */
	public static Point3d linePlaneIntersection(Point3d p, Vector3d dir, Plane3d plane, double tol) {
		double t = linePlaneIntersectionT(p, dir, plane, tol);
		if (Double.isNaN(t)) {
			return null;
		}
		return Util3D.linePoint(p, dir, t);
	}

	/**
	 * Sets result to where the line p + t*dir meets the plane.
	 * @return false (result unchanged) when they are parallel.
	 */
	public static boolean linePlaneIntersection(Point3d result, Point3d p, Vector3d dir, Plane3d plane, double tol) {
		double t = linePlaneIntersectionT(p, dir, plane, tol);
		if (Double.isNaN(t)) {
			return false;
		}
		result.scaleAdd(t, dir, p);
		return true;
	}

	/**
	 * @return where the ray from p along dir (t >= 0) meets the plane, or null when it is parallel
	 * or the plane is behind p (by more than tol).
	 */
	public static Point3d rayPlaneIntersection(Point3d p, Vector3d dir, Plane3d plane, double tol) {
		double t = linePlaneIntersectionT(p, dir, plane, tol);
		// t * |dir| is the signed distance along the ray; a plane up to tol behind p still counts
		// and is clamped to p.
		if (Double.isNaN(t) || t * dir.length() < -tol) {
			return null;
		}
		return Util3D.linePoint(p, dir, Math.max(t, 0));
	}

	/**
	 * @return where the segment p1-p2 crosses the plane, or null when both ends lie on the same side
	 * (farther than tol) or the segment lies in or parallel to the plane.
	 */
	public static Point3d lineSegPlaneIntersection(Point3d p1, Point3d p2, Plane3d plane, double tol) {
		double nLen = Math.sqrt(plane.x * plane.x + plane.y * plane.y + plane.z * plane.z);
		if (nLen == 0) {
			return null;
		}
		// Signed distances from the plane, scaled by the normal's length.
		double d1 = plane.dot(p1) / nLen;
		double d2 = plane.dot(p2) / nLen;
		// d1 == d2 covers a segment parallel to or lying in the plane, and also keeps the division
		// below from being by zero.
		if ((d1 > tol && d2 > tol) || (d1 < -tol && d2 < -tol) || d1 == d2) {
			return null;
		}
		double t = d1 / (d1 - d2);
		// When one end is within tol of the plane, t can fall just outside [0, 1]; e.g. d1 =
		// 0.005, d2 = 1 gives t = -0.005, which is clamped to p1.
		t = Math.max(0, Math.min(1, t));
		return Util3D.linesegPoint(p1, p2, t);
	}

	/**
	 * Sets result to where the line meets the plane x = x0.
	 * @return false when |dir.x| is not above tol.
	 */
	public static boolean lineXPlaneIntersection(Point3d result, Point3d p, Vector3d dir, double x0, double tol) {
		// The dir.x == 0 test prevents a division by zero when tol is negative.
		if (Math.abs(dir.x) <= tol || dir.x == 0) {
			return false;
		}
		double t = (x0 - p.x) / dir.x;
		result.set(x0, p.y + t * dir.y, p.z + t * dir.z);
		return true;
	}

	/** As lineXPlaneIntersection, for the plane y = y0. */
	public static boolean lineYPlaneIntersection(Point3d result, Point3d p, Vector3d dir, double y0, double tol) {
		if (Math.abs(dir.y) <= tol || dir.y == 0) {
			return false;
		}
		double t = (y0 - p.y) / dir.y;
		result.set(p.x + t * dir.x, y0, p.z + t * dir.z);
		return true;
	}

	/** As lineXPlaneIntersection, for the plane z = z0. */
	public static boolean lineZPlaneIntersection(Point3d result, Point3d p, Vector3d dir, double z0, double tol) {
		if (Math.abs(dir.z) <= tol || dir.z == 0) {
			return false;
		}
		double t = (z0 - p.z) / dir.z;
		result.set(p.x + t * dir.x, p.y + t * dir.y, z0);
		return true;
	}

	/**
	 * @return the line where the planes meet, as {a point on it (Point3d), its direction (Vector3d,
	 * the cross of the normals)}, or null when the planes are parallel within tol.
	 */
	public static Tuple3d[] planePlaneIsect(Plane3d p1, Plane3d p2, double tol) {
		Vector3d n1 = p1.getNormal();
		Vector3d n2 = p2.getNormal();
		Vector3d dir = Util3D.cross(n1, n2);
		double lenSq = dir.lengthSquared();
		// |n1 x n2| = |n1||n2| sin(angle), so tol is the sine of the angle between the planes.
		if (lenSq <= tol * tol * n1.lengthSquared() * n2.lengthSquared() || lenSq == 0) {
			return null;
		}
		// the point of the line nearest the origin: ((-w1) (n2 x dir) + (-w2) (dir x n1)) / |dir|^2
		Vector3d a = Util3D.cross(n2, dir);
		a.scale(-p1.w);
		Vector3d b = Util3D.cross(dir, n1);
		b.scale(-p2.w);
		a.add(b);
		// Divides by |dir|^2 once. dir itself is returned unnormalised, with length |n1||n2|
		// sin(angle).
		a.scale(1.0 / lenSq);
		return new Tuple3d[] { new Point3d(a), dir };
	}

	// ---------------------------------------------------------------- nearest points

	/** @return the parameter (units of dir, not clamped) of the point of the line nearest q. */
	public static double nearestTOnLine(Point3d p, Vector3d dir, Point3d q) {
		return Util3D.tOnLine(p, dir, q);
	}

	public static Point3d nearestPointOnLine(Point3d p, Vector3d dir, Point3d q) {
		return Util3D.linePoint(p, dir, nearestTOnLine(p, dir, q));
	}

	public static double distSqToNearestPtOnLine(Point3d p, Vector3d dir, Point3d q) {
		return nearestPointOnLine(p, dir, q).distanceSquared(q);
	}

	/** @return the parameter in [0, 1] of the point of the segment p1-p2 nearest q. */
	public static double nearestTOnLineSeg(Point3d p1, Point3d p2, Point3d q) {
		return clamp01(Util3D.tOnLineSeg(p1, p2, q));
	}

	public static Point3d nearestPointOnLineSeg(Point3d p1, Point3d p2, Point3d q) {
		return Util3D.linesegPoint(p1, p2, nearestTOnLineSeg(p1, p2, q));
	}

	public static double distSqToNearestPtOnLineSeg(Point3d p1, Point3d p2, Point3d q) {
		return nearestPointOnLineSeg(p1, p2, q).distanceSquared(q);
	}

	/** @return true when p projects onto the segment p1-p2, whose unit direction is dirN. */
	public static boolean pointWithinSeg(Point3d p, Point3d p1, Point3d p2, Vector3d dirN) {
		// Measuring a distance along the segment needs dirN to be a unit vector. Both ends count
		// as within.
		double t = (p.x - p1.x) * dirN.x + (p.y - p1.y) * dirN.y + (p.z - p1.z) * dirN.z;
		return t >= 0 && t <= p1.distance(p2);
	}

	/** @return true when q lies within tol of the line p + t*dirN (dirN of unit length). */
	public static boolean linePointIntersect(Point3d p, Vector3d dirN, Point3d q, double tol) {
		return distSqToNearestPtOnLine(p, dirN, q) <= tol * tol;
	}

	// ---------------------------------------------------------------- line/line

	/**
	 * @return {s, t}, the parameters of the nearest points of the lines p1 + s*d1 and p2 + t*d2, or
	 * null when the lines are parallel within tol (sine of their angle).
	 */
	public static double[] lineLineProximityT(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2, double tol) {
		double a = d1.dot(d1);
		double e = d2.dot(d2);
		double b = d1.dot(d2);
		double denom = a * e - b * b;
		// denom = |d1|^2 |d2|^2 sin^2
		if (a == 0 || e == 0 || denom <= tol * tol * a * e) {
			// A zero-length direction also gives null, since then a * e = 0.
			return null;
		}
		Vector3d r = Util3D.vector(p2, p1);
		double c = d1.dot(r);
		double f = d2.dot(r);
		// Solves for the pair of points whose joining line is perpendicular to both lines; r = p1
		// - p2.
		double s = (b * f - c * e) / denom;
		double t = (a * f - b * c) / denom;
		return new double[] { s, t };
	}

	/**
	 * Sets res1 and res2 (either may be null) to the nearest points of the lines p1 + s*d1 and
	 * p2 + t*d2.
	 * @return false when the lines are parallel.
	 */
	public static boolean lineLineProximity(Point3d res1, Point3d res2, Point3d p1, Vector3d d1, Point3d p2, Vector3d d2) {
		// Counts as parallel only when the sine of the angle is at most 1e-12.
		double[] st = lineLineProximityT(p1, d1, p2, d2, PARALLEL_EPS);
		if (st == null) {
			return false;
		}
		if (res1 != null) {
			res1.scaleAdd(st[0], d1, p1);
		}
		if (res2 != null) {
			res2.scaleAdd(st[1], d2, p2);
		}
		return true;
	}

	/**
	 * Sets lineRes and segRes (either may be null) to the nearest points of the line p + t*dir and
	 * the segment s1-s2: segRes lies on the segment, lineRes is the point of the line nearest it.
	 * @return false when the line and segment are parallel.
	 */
	public static boolean lineLineSegProximity(Point3d lineRes, Point3d segRes, Point3d p, Vector3d dir, Point3d s1, Point3d s2) {
		return lineLineSegProximity(lineRes, segRes, p, dir, s1, s2, Util3D.vector(s1, s2));
	}

	/** As the six-argument form, with segDir = s2 - s1 given. */
	public static boolean lineLineSegProximity(Point3d lineRes, Point3d segRes, Point3d p, Vector3d dir, Point3d s1, Point3d s2,
			Vector3d segDir) {
		double[] st = lineLineProximityT(p, dir, s1, segDir, PARALLEL_EPS);
		if (st == null) {
			return false;
		}
		// t is clamped first, then lineRes is recomputed as the point nearest the clamped segment
		// point, not taken from the unclamped s.
		double t = clamp01(st[1]);
		Point3d onSeg = Util3D.linesegPoint(s1, s2, t);
		if (segRes != null) {
			segRes.set(onSeg);
		}
		if (lineRes != null) {
			lineRes.set(nearestPointOnLine(p, dir, onSeg));
		}
		return true;
	}

	/**
	 * @return {s, t} in [0, 1], the parameters of the nearest points of the segments a1-a2 and
	 * b1-b2 (for parallel segments, one of the nearest pairs); a segment shorter than tol counts
	 * as a point. Null only for NaN input.
	 */
	public static double[] lineSegLineSegProximityT(Point3d a1, Point3d a2, Point3d b1, Point3d b2, double tol) {
		Vector3d d1 = Util3D.vector(a1, a2);
		Vector3d d2 = Util3D.vector(b1, b2);
		Vector3d r = Util3D.vector(b1, a1);
		double a = d1.dot(d1);
		double e = d2.dot(d2);
		double f = d2.dot(r);
		double tolSq = tol * tol;
		double s, t;
		if (a <= tolSq && e <= tolSq) {
			// Both segments shorter than tol are treated as points, so their start points are
			// compared.
			if (Double.isNaN(a) || Double.isNaN(e)) {
				return null;
			}
			return new double[] { 0, 0 };
		}
		if (a <= tolSq) {
			s = 0;
			// a is a point: t is a1 projected onto b, clamped.
			t = clamp01(f / e);
		} else {
			double c = d1.dot(r);
			if (e <= tolSq) {
				t = 0;
				// b is a point: s is b1 projected onto a, clamped.
				s = clamp01(-c / a);
			} else {
				double b = d1.dot(d2);
				double denom = a * e - b * b;
				// denom = a * e * sin^2, so segments within about 1e-6 rad are treated as
				// parallel, with s = 0 as the starting guess.
				s = denom > PARALLEL_EPS * a * e ? clamp01((b * f - c * e) / denom) : 0;
				// t of the point on b nearest a(s). When it falls off b it is clamped, and s is
				// solved again against that end: b1 at t = 0, b2 at t = 1.
				t = (b * s + f) / e;
				if (t < 0) {
					t = 0;
					s = clamp01(-c / a);
				} else if (t > 1) {
					t = 1;
					s = clamp01((b - c) / a);
				}
			}
		}
		if (Double.isNaN(s) || Double.isNaN(t)) {
			return null;
		}
		return new double[] { s, t };
	}

	/**
	 * @return {s, t}, the parameters in [0, 1] where the segments a1-a2 and b1-b2 meet (come within
	 * tol of each other), or null when they don't.
	 */
	public static double[] lineSegLineSegIntersection(Point3d a1, Point3d a2, Point3d b1, Point3d b2, double tol) {
		double[] st = lineSegLineSegProximityT(a1, a2, b1, b2, tol);
		if (st == null) {
			return null;
		}
		Point3d pa = Util3D.linesegPoint(a1, a2, st[0]);
		Point3d pb = Util3D.linesegPoint(b1, b2, st[1]);
		// The segments meet only when their nearest points are within tol of each other.
		if (pa.distanceSquared(pb) > tol * tol) {
			return null;
		}
		return st;
	}

	/**
	 * For two lines in a common plane: sets outTs to {s, t}, the parameters where p1 + s*d1 and
	 * p2 + t*d2 cross.
	 * @return false when the lines are parallel within tol.
	 */
	public static boolean copLineLine(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2, double[] outTs, double tol) {
		// tol is a sine here, not a distance. Coplanarity is not checked; for skew lines these are
		// the parameters of the nearest points.
		double[] st = lineLineProximityT(p1, d1, p2, d2, tol);
		if (st == null) {
			return false;
		}
		outTs[0] = st[0];
		outTs[1] = st[1];
		return true;
	}

	/**
	 * For a line and a segment in a common plane: sets st to {s, t}, s on the line p + s*dir and t
	 * on the segment p1-p2, where they cross.
	 * @param pointTol the distance within which the line and segment count as meeting
	 * @param lineTol the tolerance on t beyond the ends of the segment
	 * @return false when they are parallel or the crossing is off the segment.
	 */
	public static boolean copLineLineSeg(Point3d p, Vector3d dir, Point3d p1, Point3d p2, double[] st, double pointTol,
			double lineTol) {
		Vector3d segDir = Util3D.vector(p1, p2);
		double[] res = lineLineProximityT(p, dir, p1, segDir, PARALLEL_EPS);
		if (res == null) {
			return false;
		}
		// lineTol is in segment-parameter units; e.g. 0.01 allows t from -0.01 to 1.01. t is
		// stored without clamping.
		if (res[1] < -lineTol || res[1] > 1 + lineTol) {
			return false;
		}
		Point3d a = Util3D.linePoint(p, dir, res[0]);
		Point3d b = Util3D.linePoint(p1, segDir, res[1]);
		// pointTol is a distance between the two nearest points.
		if (a.distanceSquared(b) > pointTol * pointTol) {
			return false;
		}
		st[0] = res[0];
		st[1] = res[1];
		return true;
	}

	// ---------------------------------------------------------------- boxes and spheres

	/**
	 * @return {tEnter, tExit}, the parameters where the line p + t*dir enters and leaves the box,
	 * or null when it misses the box grown by tol. The parameters are those of the box's own faces
	 * when the line crosses it (so hit points lie on them), else those of the grown box.
	 */
	public static double[] lineAABoxIsect(Point3d p, Vector3d dir, Point3d min, Point3d max, double tol) {
		// Tries the ungrown box first, so hits land on its real faces; the grown box only catches
		// near misses.
		double[] ts = lineGrownAABoxIsect(p, dir, min, max, 0);
		return ts != null ? ts : lineGrownAABoxIsect(p, dir, min, max, tol);
	}

	private static double[] lineGrownAABoxIsect(Point3d p, Vector3d dir, Point3d min, Point3d max, double tol) {
		double t0 = Double.NEGATIVE_INFINITY;
		double t1 = Double.POSITIVE_INFINITY;
		double[] o = { p.x, p.y, p.z };
		double[] d = { dir.x, dir.y, dir.z };
		double[] lo = { min.x - tol, min.y - tol, min.z - tol };
		double[] hi = { max.x + tol, max.y + tol, max.z + tol };
		for (int i = 0; i < 3; i++) {
			// A zero component means the line runs parallel to that slab, so it misses unless it
			// starts within it.
			if (d[i] == 0) {
				if (o[i] < lo[i] || o[i] > hi[i]) {
					return null;
				}
			} else {
				double ta = (lo[i] - o[i]) / d[i];
				double tb = (hi[i] - o[i]) / d[i];
				// A negative direction reaches the high face first, so the pair is swapped.
				if (ta > tb) {
					double tmp = ta; ta = tb; tb = tmp;
				}
				t0 = Math.max(t0, ta);
				t1 = Math.min(t1, tb);
				if (t0 > t1) {
					return null;
				}
			}
		}
		// Both limits are finite after any nonzero component, so this is reached only for a zero
		// dir inside the box.
		if (Double.isInfinite(t0) || Double.isInfinite(t1)) {
			// no direction at all: the point is in the box
			return new double[] { 0, 0 };
		}
		return new double[] { t0, t1 };
	}

	/**
	 * @return {tEnter, tExit} for the ray p + t*dir, t >= 0, through the box (grown by tol); tEnter
	 * is 0 when p is inside. Null when the ray misses.
	 */
	public static double[] rayAABoxIsect(Point3d p, Vector3d dir, Point3d min, Point3d max, double tol) {
		double[] ts = lineAABoxIsect(p, dir, min, max, tol);
		if (ts == null || ts[1] < 0) {
			return null;
		}
		// With p inside the box tEnter is negative, so it is raised to 0. A tExit below 0 means
		// the box lies behind p.
		ts[0] = Math.max(ts[0], 0);
		return ts;
	}

	/**
	 * @return how the box lies with respect to the sphere: INSIDE when all of it is within the
	 * sphere, INTERSECTS when they overlap, OUTSIDE otherwise.
	 */
	public static melvotra.geometry.search.Containment testSphereAABB(Point3d center, double radiusSq, Point3d min, Point3d max) {
		// squared distance from the center to the nearest and to the farthest point of the box
		double near = 0, far = 0;
		double[] c = { center.x, center.y, center.z };
		double[] lo = { min.x, min.y, min.z };
		double[] hi = { max.x, max.y, max.z };
		for (int i = 0; i < 3; i++) {
			double dn = 0;
			if (c[i] < lo[i]) {
				dn = lo[i] - c[i];
			} else if (c[i] > hi[i]) {
				dn = c[i] - hi[i];
			}
			near += dn * dn;
			// Per axis, the farthest point lies on the farther face; e.g. a centre x of 5 with the
			// box [0, 4] gives dn = 1 and df = 5.
			double df = Math.max(Math.abs(c[i] - lo[i]), Math.abs(hi[i] - c[i]));
			far += df * df;
		}
		// Touching exactly, near == radiusSq, counts as INTERSECTS.
		if (near > radiusSq) {
			return melvotra.geometry.search.Containment.OUTSIDE;
		}
		if (far <= radiusSq) {
			return melvotra.geometry.search.Containment.INSIDE;
		}
		return melvotra.geometry.search.Containment.INTERSECTS;
	}

	/** As testSphereAABB, as a Containment code (INSIDE, INTERSECTS or OUTSIDE). */
	public static int sphereContainsAABB(Point3d center, double radiusSq, Point3d min, Point3d max) {
		return Containment.convert(testSphereAABB(center, radiusSq, min, max));
	}

	/** @return true when the spheres overlap or come within tol of each other. */
	public static boolean sphereSphereIsect(Point3d c1, double r1, Point3d c2, double r2, double tol) {
		// tol widens the sum of the radii; squared distances avoid a square root.
		double r = r1 + r2 + tol;
		return c1.distanceSquared(c2) <= r * r;
	}

	/**
	 * Intersects the line o + t*d with a capsule: the points within radius of the segment centred
	 * on c, along the unit axis a, of length len.
	 * @param tVal receives {tEnter, tExit}
	 * @return false when the line misses the capsule or the capsule lies wholly behind o.
	 */
	public static boolean rayCapsuleIsect(double ox, double oy, double oz, double dx, double dy, double dz,
			double cx, double cy, double cz, double ax, double ay, double az, double len, double radius,
			double[] tVal, double epsilon) {
		Point3d o = new Point3d(ox, oy, oz);
		Vector3d d = new Vector3d(dx, dy, dz);
		// The axis is normalised for the dot products below.
		Vector3d a = Util3D.normalize(new Vector3d(ax, ay, az));
		double half = len * 0.5;
		Point3d e1 = new Point3d(cx - ax * half, cy - ay * half, cz - az * half);
		Point3d e2 = new Point3d(cx + ax * half, cy + ay * half, cz + az * half);
		double rSq = radius * radius;
		double tMin = Double.POSITIVE_INFINITY, tMax = Double.NEGATIVE_INFINITY;
		// the two end spheres
		for (Point3d e : new Point3d[] { e1, e2 }) {
			// The caps give the union of both end spheres' intervals.
			double[] ts = sphereLine(o, d, e, rSq);
			if (ts != null) {
				tMin = Math.min(tMin, ts[0]);
				tMax = Math.max(tMax, ts[1]);
			}
		}
		// the cylinder between them: components of o - e1 and d across the axis
		Vector3d w = Util3D.vector(e1, o);
		Vector3d dPerp = new Vector3d(d);
		// Removes the axial part: dPerp = d - (a . d) a.
		dPerp.scaleAdd(-a.dot(d), a, dPerp);
		Vector3d wPerp = new Vector3d(w);
		wPerp.scaleAdd(-a.dot(w), a, wPerp);
		double qa = dPerp.dot(dPerp);
		double qb = 2 * dPerp.dot(wPerp);
		double qc = wPerp.dot(wPerp) - rSq;
		// When qa is this small the line runs along the axis; the side of the cylinder is skipped
		// and the end spheres alone give the hits.
		if (qa > epsilon * epsilon) {
			double disc = qb * qb - 4 * qa * qc;
			if (disc >= 0) {
				double sq = Math.sqrt(disc);
				double[] ts = { (-qb - sq) / (2 * qa), (-qb + sq) / (2 * qa) };
				for (double t : ts) {
					// Height of the hit along the axis from e1; only hits between the caps count.
					double h = a.dot(w) + t * a.dot(d);
					if (h >= 0 && h <= len) {
						tMin = Math.min(tMin, t);
						tMax = Math.max(tMax, t);
					}
				}
			}
		}
		// tMin > tMax means nothing was hit. tMax < 0 means every hit is behind o. tMin is
		// negative when o lies inside.
		if (tMin > tMax || tMax < 0) {
			return false;
		}
		tVal[0] = tMin;
		tVal[1] = tMax;
		return true;
	}

	/** @return {t0, t1} where the line o + t*d crosses the sphere, or null. */
	private static double[] sphereLine(Point3d o, Vector3d d, Point3d c, double rSq) {
		Vector3d m = Util3D.vector(c, o);
		double qa = d.dot(d);
		double qb = 2 * m.dot(d);
		double qc = m.dot(m) - rSq;
		if (qa == 0) {
			// With a zero direction, o itself is the hit, but only when it lies inside the sphere.
			return qc <= 0 ? new double[] { 0, 0 } : null;
		}
		double disc = qb * qb - 4 * qa * qc;
		if (disc < 0) {
			return null;
		}
		double sq = Math.sqrt(disc);
		return new double[] { (-qb - sq) / (2 * qa), (-qb + sq) / (2 * qa) };
	}

	// ---------------------------------------------------------------- polygons

	/**
	 * @return true when p lies inside or on the boundary (within tol) of the planar polygon, and
	 * within tol of its plane.
	 */
	public static boolean pointInPoly(double tol, Point3d p, Point3d[] poly) {
		// No plane is passed, so the polygon's own normal and first corner are used.
		return classifySimplePoly(tol, p, null, new Point3d[][] { poly }) != PointClassify.OUTSIDE;
	}

	/**
	 * Classifies p against a convex planar polygon: OUTSIDE when it is farther than tol from the
	 * polygon's plane or outside an edge by more than tol, ON_BOUNDARY when within tol of an edge.
	 */
	public static PointClassify classifyConvexPolyPoint(double tol, Point3d p, Point3d... verts) {
		int n = verts.length;
		// Fewer than three corners never enclose a point.
		if (n < 3) {
			return PointClassify.OUTSIDE;
		}
		Vector3d normal = Util3D.simplePolygonNormal(java.util.Arrays.asList(verts), 0);
		if (normal == null) {
			return PointClassify.OUTSIDE;
		}
		if (Math.abs(normal.dot(Util3D.vector(verts[0], p))) > tol) {
			return PointClassify.OUTSIDE;
		}
		boolean onEdge = false;
		for (int i = 0; i < n; i++) {
			Point3d a = verts[i];
			// Wraps around, so the last corner joins the first.
			Point3d b = verts[(i + 1) % n];
			Vector3d edge = Util3D.vector(a, b);
			double len = edge.length();
			// Repeated corners give zero-length edges; they are skipped, which also avoids
			// dividing by len.
			if (len == 0) {
				continue;
			}
			// distance of p to the left of the edge, in the polygon's plane
			double left = Util3D.cross(edge, Util3D.vector(a, p)).dot(normal) / len;
			// p must lie on the inner side of every edge, which holds only for convex polygons.
			// One edge outside by more than tol wins over boundary hits found earlier.
			if (left < -tol) {
				return PointClassify.OUTSIDE;
			}
			// Boundary only when p is within tol of the edge's line and also of the segment
			// itself.
			if (left <= tol && distSqToNearestPtOnLineSeg(a, b, p) <= tol * tol) {
				onEdge = true;
			}
		}
		return onEdge ? PointClassify.ON_BOUNDARY : PointClassify.INSIDE;
	}

	/**
	 * Classifies p against a planar polygon with holes (loops[0] the outline, the others holes; the
	 * even-odd rule is used): OUTSIDE when farther than tol from the plane, ON_BOUNDARY when within
	 * tol of a loop's edge.
	 */
	public static PointClassify classifySimplePolyPoint(double tol, Point3d p, Plane3d plane, Point3d[][] loops) {
		return classifySimplePoly(tol, p, plane, loops);
	}

	private static PointClassify classifySimplePoly(double tol, Point3d p, Plane3d plane, Point3d[][] loops) {
		Vector3d normal;
		Point3d origin;
		// A given, valid plane takes precedence over the outline's own normal.
		if (plane != null && plane.isValid()) {
			normal = Util3D.normalize(plane.getNormal());
			origin = plane.getPointOnPlane();
		} else {
			if (loops.length == 0) {
				return PointClassify.OUTSIDE;
			}
			normal = Util3D.simplePolygonNormal(java.util.Arrays.asList(loops[0]), 0);
			if (normal == null || loops[0].length == 0) {
				return PointClassify.OUTSIDE;
			}
			origin = loops[0][0];
		}
		if (Math.abs(normal.dot(Util3D.vector(origin, p))) > tol) {
			return PointClassify.OUTSIDE;
		}
		// 2d frame in the plane
		Vector3d u = Math.abs(normal.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
		// The helper axis is kept away from the normal (|n.x| < 0.9), so this cross product cannot
		// vanish.
		u = Util3D.normalize(Util3D.cross(u, normal));
		Vector3d v = Util3D.cross(normal, u);
		// p's in-plane coordinates; any offset along the normal, up to tol, is dropped.
		double px = u.dot(new Vector3d(p)), py = v.dot(new Vector3d(p));
		boolean inside = false;
		for (Point3d[] loop : loops) {
			int n = loop.length;
			// j trails i, so each loop is closed from its last corner back to the first.
			for (int i = 0, j = n - 1; i < n; j = i++) {
				Point3d a = loop[j];
				Point3d b = loop[i];
				Point3d pa = projectToPlane(a, normal, origin);
				Point3d pb = projectToPlane(b, normal, origin);
				Point3d pp = projectToPlane(p, normal, origin);
				// The boundary test is done after projecting onto the plane, so an offset from the
				// plane does not count. The first boundary hit returns.
				if (distSqToNearestPtOnLineSeg(pa, pb, pp) <= tol * tol) {
					return PointClassify.ON_BOUNDARY;
				}
				double ax = u.dot(new Vector3d(a)), ay = v.dot(new Vector3d(a));
				double bx = u.dot(new Vector3d(b)), by = v.dot(new Vector3d(b));
				// Half-open rule: a corner at height py is counted once, and horizontal edges
				// never count; ay != by here, so the division is safe.
				if ((ay > py) != (by > py)) {
					double x = ax + (py - ay) * (bx - ax) / (by - ay);
					if (px < x) {
						// Every crossing to the right toggles the state, so holes toggle it back
						// (even-odd rule).
						inside = !inside;
					}
				}
			}
		}
		return inside ? PointClassify.INSIDE : PointClassify.OUTSIDE;
	}

	private static Point3d projectToPlane(Point3d p, Vector3d unitNormal, Point3d origin) {
		double d = unitNormal.dot(Util3D.vector(origin, p));
		// Removes the component along the normal, giving the foot of p on the plane.
		return new Point3d(p.x - unitNormal.x * d, p.y - unitNormal.y * d, p.z - unitNormal.z * d);
	}

	private static double clamp01(double t) {
		return t < 0 ? 0 : (t > 1 ? 1 : t);
	}
}
