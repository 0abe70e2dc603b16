package inferno.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;

/**
 * Vector helpers (Util3D's, and a few more) and intersection tests used by the engine. Methods
 * without "Eq" return new objects and leave their arguments alone; the "Eq" forms change their
 * first argument and return it. Tests named for the mesh (segment crossings, line proximity) work in plan (x, y), as the
 * navigation mesh does; the points they hand back take z along the first segment or line.
 */
public class Inter extends Util3D {
	private Inter() {}

	// ---------------------------------------------------------------------------------------------
	// vectors

	public static double dist(Point3d a, Point3d b) {
		return a.distance(b);
	}

	public static Vector3d normalizeEq(Vector3d v) {
		double l = v.length();
		// A zero-length vector is returned unchanged rather than divided into NaN.
		if (l > 0)
			v.scale(1.0 / l);
		return v;
	}

	public static Vector3d scaleEq(Vector3d v, double s) {
		v.scale(s);
		return v;
	}

	// ---------------------------------------------------------------------------------------------
	// points and segments

	/** @return the parameter (0..1) of the point of segment a-b nearest to p */
	private static double tOnSeg(Point3d p, Point3d a, Point3d b) {
		double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
		double ll = dx * dx + dy * dy + dz * dz;
		// A degenerate segment (a equals b) has a as its nearest point.
		if (ll == 0)
			return 0;
		double t = ((p.x - a.x) * dx + (p.y - a.y) * dy + (p.z - a.z) * dz) / ll;
		// Clamped so the result stays on the segment, not on its line. With a=(0,0,0), b=(2,0,0),
		// p=(3,1,0): t=6/4=1.5, clamped to 1, giving b.
		return (t < 0) ? 0 : ((t > 1) ? 1 : t);
	}

	/** @return a new point: the point of segment a-b nearest to p */
	public static Point3d nearPointOnLineSeg(Point3d p, Point3d a, Point3d b) {
		double t = tOnSeg(p, a, b);
		return new Point3d(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
	}

	public static double nearDistToLineSeg(Point3d p, Point3d a, Point3d b) {
		return p.distance(nearPointOnLineSeg(p, a, b));
	}

	public static boolean isPointOnLineSeg(Point3d p, Point3d a, Point3d b, double epsilon) {
		return nearDistToLineSeg(p, a, b) <= epsilon;
	}

	/** true when the spheres touch or overlap */
	public static boolean spheresIsect(Point3d c0, double r0, Point3d c1, double r1) {
		double r = r0 + r1;
		// Squared distances avoid a square root. Touching, at exactly r0 + r1 apart, counts.
		return c0.distanceSquared(c1) <= r * r;
	}

	// ---------------------------------------------------------------------------------------------
	// lines

	/**
	 * The point where the line through p along dir meets the plane, at any parameter (also
	 * behind p); null when the line runs parallel to the plane (|n.dir| <= epsilon).
	 */
	public static Point3d linePlane(Point3d p, Vector3d dir, Plane3d plane, double epsilon) {
		double nd = plane.x * dir.x + plane.y * dir.y + plane.z * dir.z;
		// nd is n.dir. nd == 0 is rejected even for a negative epsilon, so the next line never
		// divides by zero.
		if (Math.abs(nd) <= epsilon || nd == 0)
			return null;
		// t solves dot(p + t*dir) = 0, since dot grows by nd per unit t along dir.
		double t = -plane.dot(p) / nd;
		return new Point3d(p.x + dir.x * t, p.y + dir.y * t, p.z + dir.z * t);
	}

	/** true when the line through p along dir passes through the box min..max (slab test) */
	public static boolean lineAABB(Point3d p, Vector3d dir, Point3d min, Point3d max) {
		double tmin = Double.NEGATIVE_INFINITY, tmax = Double.POSITIVE_INFINITY;
		double[] o = { p.x, p.y, p.z }, d = { dir.x, dir.y, dir.z };
		double[] lo = { min.x, min.y, min.z }, hi = { max.x, max.y, max.z };
		for (int i = 0; i < 3; ++i) {
			// A line parallel to this slab misses unless its origin lies between the two faces.
			if (d[i] == 0) {
				if (o[i] < lo[i] || o[i] > hi[i])
					return false;
			} else {
				double t1 = (lo[i] - o[i]) / d[i];
				double t2 = (hi[i] - o[i]) / d[i];
				// Narrows the parameter range to this slab's. The range starts infinite both ways
				// because the line has no ends.
				tmin = Math.max(tmin, Math.min(t1, t2));
				tmax = Math.min(tmax, Math.max(t1, t2));
				if (tmin > tmax)
					return false;
			}
		}
		return true;
	}

	/**
	 * Crossing of the ray o + t*dir (t >= 0) with the segment p1-p2, in plan. On a hit tVal[0]
	 * gets t and tVal[1] the parameter on the segment (0..1), and the point on the ray is
	 * returned; otherwise null. Parameters within epsilon of the ends count; parallel lines
	 * never hit.
	 */
	public static Point3d copRayLineSeg(Point3d o, Vector3d dir, Point3d p1, Point3d p2, double[] tVal, double epsilon) {
		double ex = p2.x - p1.x, ey = p2.y - p1.y;
		// Plan cross product dir x (p2-p1). Only exactly parallel lines are rejected, with no
		// epsilon.
		double den = dir.x * ey - dir.y * ex;
		if (den == 0)
			return null;
		double wx = p1.x - o.x, wy = p1.y - o.y;
		double t = (wx * ey - wy * ex) / den;
		double u = (wx * dir.y - wy * dir.x) / den;
		if (t < -epsilon || u < -epsilon || u > 1 + epsilon)
			return null;
		// u is clamped to 0..1 but t is not, so tVal[0] may be slightly negative.
		u = (u < 0) ? 0 : ((u > 1) ? 1 : u);
		tVal[0] = t;
		tVal[1] = u;
		// z follows the ray, not the segment.
		return new Point3d(o.x + dir.x * t, o.y + dir.y * t, o.z + dir.z * t);
	}

	/**
	 * Where the lines p0 + s*d0 and p1 + t*d1 cross in plan. The point on the first line is
	 * written to res0 and the one on the second to res1 (either may be null). false when the
	 * lines are parallel, |d0 x d1| (in plan) <= epsilon.
	 */
	public static boolean lineLineProximity(Point3d p0, Vector3d d0, Point3d p1, Vector3d d1,
			Point3d res0, Point3d res1, double epsilon) {
		double den = d0.x * d1.y - d0.y * d1.x;
		if (Math.abs(den) <= epsilon || den == 0)
			return false;
		double wx = p1.x - p0.x, wy = p1.y - p0.y;
		// s and t are not bounded, since these are whole lines, so the results may lie anywhere
		// along them.
		double s = (wx * d1.y - wy * d1.x) / den;
		double t = (wx * d0.y - wy * d0.x) / den;
		if (res0 != null)
			res0.set(p0.x + d0.x * s, p0.y + d0.y * s, p0.z + d0.z * s);
		if (res1 != null)
			res1.set(p1.x + d1.x * t, p1.y + d1.y * t, p1.z + d1.z * t);
		return true;
	}

	/**
	 * Whether segment a0-a1 crosses segment b0-b1 in plan, with parameters allowed epsilon past
	 * either end. On a crossing the point on a0-a1 goes to resA and the point on b0-b1 to resB
	 * (either may be null; either may be one of the input points). Parallel segments give false.
	 */
	public static boolean lineSegLineSegProximity(Point3d a0, Point3d a1, Point3d b0, Point3d b1,
			Point3d resA, Point3d resB, double epsilon) {
		double dax = a1.x - a0.x, day = a1.y - a0.y, daz = a1.z - a0.z;
		double dbx = b1.x - b0.x, dby = b1.y - b0.y, dbz = b1.z - b0.z;
		double den = dax * dby - day * dbx;
		// Only exactly parallel segments are rejected; epsilon is not used here.
		if (den == 0)
			return false;
		double wx = b0.x - a0.x, wy = b0.y - a0.y;
		double s = (wx * dby - wy * dbx) / den;
		double t = (wx * day - wy * dax) / den;
		if (s < -epsilon || s > 1 + epsilon || t < -epsilon || t > 1 + epsilon)
			return false;
		// Clamped after the test, so a crossing up to epsilon past an end is reported at that end.
		s = (s < 0) ? 0 : ((s > 1) ? 1 : s);
		t = (t < 0) ? 0 : ((t > 1) ? 1 : t);
		// computed before writing, as a result may be an input point
		double ax = a0.x + dax * s, ay = a0.y + day * s, az = a0.z + daz * s;
		double bx = b0.x + dbx * t, by = b0.y + dby * t, bz = b0.z + dbz * t;
		if (resA != null)
			resA.set(ax, ay, az);
		if (resB != null)
			resB.set(bx, by, bz);
		return true;
	}

	/**
	 * Whether p lies within epsilon of the plane and inside the polygon verts (or within
	 * epsilon of its outline). The inside test is done in the axis plane the polygon shows most
	 * of.
	 */
	public static boolean pointOnPoly(Point3d p, Plane3d plane, double epsilon, Point3d... verts) {
		double nl = Math.sqrt(plane.x * plane.x + plane.y * plane.y + plane.z * plane.z);
		// Dividing by the normal's length makes this a true distance for a non-unit normal too. A
		// zero normal matches nothing.
		if (nl == 0 || Math.abs(plane.dot(p)) / nl > epsilon)
			return false;
		int n = verts.length;
		for (int i = 0; i < n; ++i) {
			// The outline is tested first, so points on an edge count whatever the even-odd test
			// below would say.
			if (nearDistToLineSeg(p, verts[i], verts[(i + 1) % n]) <= epsilon)
				return true;
		}
		// drop the axis the normal is largest along
		double ax = Math.abs(plane.x), ay = Math.abs(plane.y), az = Math.abs(plane.z);
		// Dropping the axis the normal is largest along avoids flattening an upright polygon to a
		// line. A normal of (0,0,1) drops z and tests in x, y.
		int drop = (az >= ax && az >= ay) ? 2 : ((ay >= ax) ? 1 : 0);
		boolean inside = false;
		double px = coord(p, drop, 0), py = coord(p, drop, 1);
		for (int i = 0, j = n - 1; i < n; j = i++) {
			double xi = coord(verts[i], drop, 0), yi = coord(verts[i], drop, 1);
			double xj = coord(verts[j], drop, 0), yj = coord(verts[j], drop, 1);
			// Even-odd test on a ray towards +x. The first condition rules out yi == yj, so the
			// division is never by zero.
			if (((yi > py) != (yj > py)) && (px < (xj - xi) * (py - yi) / (yj - yi) + xi))
				inside = !inside;
		}
		return inside;
	}

	/** k-th remaining coordinate of p once axis drop is left out */
	private static double coord(Point3d p, int drop, int k) {
		switch (drop) {
			case 0: return (k == 0) ? p.y : p.z;
			case 1: return (k == 0) ? p.z : p.x;
			default: return (k == 0) ? p.x : p.y;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// moving cylinders (upright, standing on their base point)

	/**
	 * Contact interval of an upright cylinder (base p0, radius r0, height h0) moving by v0 per
	 * unit t with a standing one (p1, r1, h1). Returns {tFirst, tLast} of the overlap, which may
	 * start below 0 when they already overlap and are infinite when the motion never ends it; null
	 * when they never meet. Motions shorter than epsilon count as none.
	 */
	public static double[] movingCylCylIsect(Point3d p0, double r0, double h0, Vector3d v0,
			Point3d p1, double r1, double h1, double epsilon) {
		// A bound stays infinite wherever there is no motion to end the overlap.
		double lo = Double.NEGATIVE_INFINITY, hi = Double.POSITIVE_INFINITY;

		// vertical: [p0.z + t v.z, +h0] overlaps [p1.z, +h1]
		double zlo = p1.z - h0 - p0.z;	// p0.z + t v.z >= p1.z - h0
		double zhi = p1.z + h1 - p0.z;	// p0.z + t v.z <= p1.z + h1
		// No vertical motion: the height ranges overlap for every t or for none.
		if (Math.abs(v0.z) <= epsilon) {
			if (zlo > 0 || zhi < 0)
				return null;
		} else {
			double t1 = zlo / v0.z, t2 = zhi / v0.z;
			lo = Math.max(lo, Math.min(t1, t2));
			hi = Math.min(hi, Math.max(t1, t2));
		}

		// plan: |d + t v| <= r0 + r1 with d = p0 - p1
		double dx = p0.x - p1.x, dy = p0.y - p1.y;
		double r = r0 + r1;
		double a = v0.x * v0.x + v0.y * v0.y;
		double c = dx * dx + dy * dy - r * r;
		// No motion in plan: the current gap decides for every t.
		if (a <= epsilon * epsilon) {
			if (c > 0)
				return null;
		} else {
			double b = 2 * (dx * v0.x + dy * v0.y);
			// Overlap in plan means a t^2 + b t + c <= 0. No real root means the paths never come
			// within r0 + r1.
			double disc = b * b - 4 * a * c;
			if (disc < 0)
				return null;
			double sq = Math.sqrt(disc);
			// With p0=(0,0), v0=(1,0), p1=(5,0), r=1: a=1, b=-10, c=24, disc=4, so contact lasts
			// over t 4..6.
			lo = Math.max(lo, (-b - sq) / (2 * a));
			hi = Math.min(hi, (-b + sq) / (2 * a));
		}
		// The vertical and plan intervals do not meet, so one passes above or below the other.
		if (lo > hi)
			return null;
		return new double[] { lo, hi };
	}

	/** As movingCylCylIsect, with both cylinders moving (v0 and v1 per unit t). */
	public static double[] movingCylMovingCylIsect(Point3d p0, double r0, double h0, Vector3d v0,
			Point3d p1, double r1, double h1, Vector3d v1, double epsilon) {
		// Relative motion: the second cylinder is treated as standing and the first moves by v0 -
		// v1.
		return movingCylCylIsect(p0, r0, h0, sub(v0, v1), p1, r1, h1, epsilon);
	}
}
