package melvotra.geometry;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Static 3d vector and point helpers. Unless a name ends in Eq, every method leaves its arguments
 * unchanged and returns a new object. Angles are in radians.
 */
public class Util3D {

	/** The zero vector; shared, so callers must not change it. */
	public static final Vector3d VEC_ZERO = new Vector3d(0, 0, 0);

	protected Util3D() {
	}

	/** @return p transformed as a point (translation applied) by xform. */
	public static Point3d xform(Matrix4d xform, Point3d p) {
		Point3d result = new Point3d(p);
		// Matrix4d.transform on a Point3d applies the translation; the Vector3d overload below
		// does not.
		xform.transform(result);
		return result;
	}

	/** @return v transformed as a direction (no translation) by xform. */
	public static Vector3d xform(Matrix4d xform, Vector3d v) {
		Vector3d result = new Vector3d(v);
		xform.transform(result);
		return result;
	}

	/** Transforms p in place and returns it. */
	public static Point3d xformEq(Matrix4d xform, Point3d p) {
		xform.transform(p);
		return p;
	}

	/** @return the x and y of p transformed by xform (z is dropped). */
	public static Point2d xform2d(Matrix4d xform, Point3d p) {
		// Used with getWorldToLocalXform, x and y are coordinates in the plane.
		Point3d result = xform(xform, p);
		return new Point2d(result.x, result.y);
	}

	/** @return the vector from p1 to p2. */
	public static Vector3d vector(Point3d p1, Point3d p2) {
		return new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
	}

	/** @return the unit vector from p1 to p2, or the zero vector when the points coincide. */
	public static Vector3d vectorN(Point3d p1, Point3d p2) {
		return normalize(vector(p1, p2));
	}

	/** @return v scaled to unit length, or the zero vector when v has no length. */
	public static Vector3d normalize(Vector3d v) {
		Vector3d result = new Vector3d(v);
		double len = result.length();
		if (len > 0) {
			result.scale(1.0 / len);
		}
		return result;
	}

	public static Vector3d negate(Vector3d v) {
		return new Vector3d(-v.x, -v.y, -v.z);
	}

	public static Vector3d scale(Vector3d v, double s) {
		return new Vector3d(v.x * s, v.y * s, v.z * s);
	}

	public static Vector3d cross(Vector3d v1, Vector3d v2) {
		Vector3d result = new Vector3d();
		result.cross(v1, v2);
		return result;
	}

	/** @return the point p moved by v. */
	public static Point3d add(Point3d p, Tuple3d v) {
		return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
	}

	public static Vector3d add(Vector3d v1, Vector3d v2) {
		return new Vector3d(v1.x + v2.x, v1.y + v2.y, v1.z + v2.z);
	}

	/** @return the point p moved by -v. */
	public static Point3d sub(Point3d p, Vector3d v) {
		return new Point3d(p.x - v.x, p.y - v.y, p.z - v.z);
	}

	public static Vector3d sub(Vector3d v1, Vector3d v2) {
		return new Vector3d(v1.x - v2.x, v1.y - v2.y, v1.z - v2.z);
	}

	public static Point3d getMidPoint(Point3d p1, Point3d p2) {
		return new Point3d((p1.x + p2.x) * 0.5, (p1.y + p2.y) * 0.5, (p1.z + p2.z) * 0.5);
	}

	/** @return p + t*dir. */
	public static Point3d linePoint(Point3d p, Vector3d dir, double t) {
		return new Point3d(p.x + dir.x * t, p.y + dir.y * t, p.z + dir.z * t);
	}

	/** @return p1 + t*(p2 - p1); t is not clamped. */
	public static Point3d linesegPoint(Point3d p1, Point3d p2, double t) {
		return new Point3d(p1.x + (p2.x - p1.x) * t, p1.y + (p2.y - p1.y) * t, p1.z + (p2.z - p1.z) * t);
	}

	/**
	 * @return the parameter t of the projection of p on the line p + t*dir, in units of dir (not
	 * clamped); 0 when dir has no length.
	 */
	public static double tOnLine(Point3d p, Vector3d dir, Point3d q) {
		double lenSq = dir.lengthSquared();
		if (lenSq == 0) {
			return 0;
		}
		// For example, p = (0,0,0), dir = (2,0,0) and q = (1,5,0) give 0.5.
		return ((q.x - p.x) * dir.x + (q.y - p.y) * dir.y + (q.z - p.z) * dir.z) / lenSq;
	}

	/**
	 * @return the parameter t of the projection of p on the line through p1 (t = 0) and p2 (t = 1),
	 * not clamped to the segment; 0 for a degenerate segment.
	 */
	public static double tOnLineSeg(Point3d p1, Point3d p2, Point3d p) {
		return tOnLine(p1, vector(p1, p2), p);
	}

	public static boolean isVecZero(Vector3d v) {
		return v.x == 0 && v.y == 0 && v.z == 0;
	}

	/** @return 0, 1 or 2 for the axis (x, y or z) along which v has its largest component. */
	public static int getClosestAxis(Vector3d v) {
		double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
		// Ties prefer x, then y.
		if (ax >= ay && ax >= az) {
			return 0;
		}
		return ay >= az ? 1 : 2;
	}

	/** Swaps the components of min and max in place where needed, so that min <= max on each axis. */
	public static void rectify(Point3d min, Point3d max) {
		double tmp;
		if (min.x > max.x) { tmp = min.x; min.x = max.x; max.x = tmp; }
		if (min.y > max.y) { tmp = min.y; min.y = max.y; max.y = tmp; }
		if (min.z > max.z) { tmp = min.z; min.z = max.z; max.z = tmp; }
	}

	/**
	 * Signed angle from v1 to v2 about axis, in (-PI, PI]: positive when v1 turns to v2
	 * counterclockwise looking down the axis (right-hand rule). Both vectors are first projected
	 * onto the plane normal to axis; axis need not be unit length.
	 */
	public static double angle(Vector3d v1, Vector3d v2, Vector3d axis) {
		Vector3d n = normalize(axis);
		Vector3d a = new Vector3d(v1);
		Vector3d b = new Vector3d(v2);
		if (!isVecZero(n)) {
			// a minus (n·a)n removes the component of a along the axis.
			a.scaleAdd(-n.dot(a), n, a);
			b.scaleAdd(-n.dot(b), n, b);
		}
		Vector3d c = cross(a, b);
		// With no axis the sine is the unsigned cross length, so the result lies in [0, PI]. Zero
		// vectors give atan2(0, 0) = 0.
		double sin = isVecZero(n) ? c.length() : c.dot(n);
		return Math.atan2(sin, a.dot(b));
	}

	/** The angle from v1 to v2 about axis, as angle(), but in [0, 2*PI). */
	public static double angle0To2PI(Vector3d v1, Vector3d v2, Vector3d axis) {
		double a = angle(v1, v2, axis);
		if (a < 0) {
			a += 2 * Math.PI;
		}
		// For a tiny negative a, adding 2*PI can round to exactly 2*PI. Mapping that to 0 keeps
		// the range half-open.
		return a >= 2 * Math.PI ? 0 : a;
	}

	/** @return the unsigned angle between the lines along v1 and v2, in [0, PI/2]. */
	public static double lineAngle(Vector3d v1, Vector3d v2) {
		double a = v1.angle(v2);
		// A zero vector makes the library angle NaN, which is reported as 0 here.
		if (Double.isNaN(a)) {
			return 0;
		}
		// Lines have no direction, so an obtuse angle folds to its supplement.
		return a > Math.PI / 2 ? Math.PI - a : a;
	}

	/**
	 * @return the angle between v and the plane, in [0, PI/2]: 0 when v lies in the plane; 0 also
	 * when v is shorter than tol.
	 */
	public static double angleWithPlane(Plane3d plane, Vector3d v, double tol) {
		double len = v.length();
		Vector3d n = normalize(plane.getNormal());
		if (len <= tol || isVecZero(n)) {
			return 0;
		}
		double s = Math.abs(n.dot(v)) / len;
		// The min keeps rounding above 1 from making asin return NaN.
		return Math.asin(Math.min(1.0, s));
	}

	/** @return true when v1 and v2 are parallel, either way, within tol (sine of the angle). */
	public static boolean areParallel(Vector3d v1, Vector3d v2, double tol) {
		Vector3d n1 = normalize(v1);
		Vector3d n2 = normalize(v2);
		// A zero vector normalizes to zero and gives a zero cross product, so it counts as
		// parallel to anything.
		return cross(n1, n2).length() <= tol;
	}

	/** @return true when the planes are parallel (their normals are parallel either way) within tol. */
	public static boolean areParallel(Plane3d p1, Plane3d p2, double tol) {
		return areParallel(p1.getNormal(), p2.getNormal(), tol);
	}

	/** @return true when v is parallel to the plane (normal to its normal) within tol. */
	public static boolean areParallel(Plane3d plane, Vector3d v, double tol) {
		Vector3d n = normalize(plane.getNormal());
		Vector3d d = normalize(v);
		// A zero v gives a dot of 0 and so counts as parallel to the plane.
		return Math.abs(n.dot(d)) <= tol;
	}

	/** @return true when v1 and v2 are parallel and point the same way, within tol. */
	public static boolean pointSameDir(Vector3d v1, Vector3d v2, double tol) {
		Vector3d n1 = normalize(v1);
		Vector3d n2 = normalize(v2);
		// Unlike areParallel, a zero vector never points the same way as another.
		if (isVecZero(n1) || isVecZero(n2)) {
			return false;
		}
		return n1.dot(n2) > 0 && cross(n1, n2).length() <= tol;
	}

	/** @return true when the lines p1 + s*t1 and p2 + t*t2 are the same line, within tol. */
	public static boolean areAligned(Point3d p1, Vector3d t1, Point3d p2, Vector3d t2, double tol) {
		if (!areParallel(t1, t2, tol)) {
			return false;
		}
		// q is p2 projected onto the first line, so the distance is how far p2 lies from that
		// line.
		Point3d q = linePoint(p1, t1, tOnLine(p1, t1, p2));
		return q.distance(p2) <= tol;
	}

	/** @return true when every point lies within tol of a common plane. */
	public static boolean areCoplanar(double tol, Point3d... points) {
		// Three or fewer points always lie in a common plane.
		if (points.length < 4) {
			return true;
		}
		// a best plane through the points, taken in polygon order (Newell), then tested
		Vector3d n = newellNormal(java.util.Arrays.asList(points));
		if (isVecZero(n)) {
			// collinear points (in the order given): look for any triangle that spans a plane
			for (int i = 2; i < points.length && isVecZero(n); i++) {
				n = normalize(cross(vector(points[0], points[1]), vector(points[0], points[i])));
			}
			if (isVecZero(n)) {
				return true;
			}
		}
		n.normalize();
		Point3d c = centroid(java.util.Arrays.asList(points));
		for (Point3d p : points) {
			// This is the distance of p from the plane through the centroid, since n is unit
			// length.
			if (Math.abs(n.x * (p.x - c.x) + n.y * (p.y - c.y) + n.z * (p.z - c.z)) > tol) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true when the planar polygon turns the same way at every corner (collinear corners,
	 * within tol, are allowed).
	 */
	public static boolean isConvex(double tol, Point3d... points) {
		int n = points.length;
		if (n < 4) {
			// Three points count as convex even when collinear; fewer do not.
			return n == 3;
		}
		Vector3d normal = newellNormal(java.util.Arrays.asList(points));
		if (isVecZero(normal)) {
			// A polygon with no area is not convex.
			return false;
		}
		normal.normalize();
		// Each turn lies in (-PI, PI]. A convex polygon's turns sum to 2*PI and a pentagram's to
		// 4*PI; the 1e-3 allows for rounding.
		double turning = 0;
		for (int i = 0; i < n; i++) {
			Point3d a = points[i];
			Point3d b = points[(i + 1) % n];
			Point3d c = points[(i + 2) % n];
			Vector3d e1 = vector(a, b);
			Vector3d e2 = vector(b, c);
			// the turn at b, as the distance of c left of the line a-b
			double len = e1.length();
			// Zero-length edges from repeated points are skipped so that they do not hide the
			// turn.
			if (len <= tol || e2.length() <= tol) {
				continue;
			}
			// |e1 x e2| / |e1| is the distance of c from the line a-b. A negative value means c
			// lies clockwise about the Newell normal.
			if (cross(e1, e2).dot(normal) / len < -tol) {
				return false;
			}
			turning += angle(e1, e2, normal);
		}
		// a star turns the same way at every corner too, but winds around more than once
		return turning < 2 * Math.PI + 1e-3;
	}

	/**
	 * @return the unit normal of the simple polygon (counterclockwise about the normal), or null when
	 * twice its area is not above tol.
	 */
	public static Vector3d simplePolygonNormal(List<Point3d> points, double tol) {
		Vector3d n = newellNormal(points);
		double len = n.length();
		// The len == 0 test still avoids dividing by zero when tol is negative.
		if (len <= tol || len == 0) {
			return null;
		}
		n.scale(1.0 / len);
		return n;
	}

	/** @return the plane of the simple polygon with a unit normal, or null when it has no area. */
	public static Plane3d simplePolygonPlane(List<Point3d> points) {
		return simplePolygonPlane(points, 0);
	}

	/**
	 * @return the plane of the simple polygon, with the unit normal of simplePolygonNormal, through
	 * the centroid of the points; null when twice the area is not above tol.
	 */
	public static Plane3d simplePolygonPlane(List<Point3d> points, double tol) {
		Vector3d n = simplePolygonNormal(points, tol);
		if (n == null) {
			return null;
		}
		return new Plane3d(n, centroid(points));
	}

	/** @return the (unsigned) area of the planar simple polygon. */
	public static double simplePolygonArea(List<Point3d> points) {
		// Newell's vector is twice the area vector, hence the half.
		return newellNormal(points).length() * 0.5;
	}

	/**
	 * @return the area of the planar simple polygon, positive when it winds counterclockwise about
	 * normal, negative when clockwise.
	 */
	public static double simplePolygonArea(List<Point3d> points, Vector3d normal) {
		Vector3d n = normalize(normal);
		// The dot with the unit normal gives the signed area.
		return newellNormal(points).dot(n) * 0.5;
	}

	/** Newell's normal: twice the area vector of the polygon, the loop closing itself. */
	private static Vector3d newellNormal(List<Point3d> points) {
		Vector3d n = new Vector3d();
		int size = points.size();
		for (int i = 0; i < size; i++) {
			Point3d a = points.get(i);
			// The modulo closes the loop with the edge from the last point back to the first. An
			// empty list gives the zero vector.
			Point3d b = points.get((i + 1) % size);
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		return n;
	}

	private static Point3d centroid(List<Point3d> points) {
		Point3d c = new Point3d();
		for (Point3d p : points) {
			c.add(p);
		}
		// An empty list returns the origin instead of dividing by zero.
		if (!points.isEmpty()) {
			c.scale(1.0 / points.size());
		}
		return c;
	}
}
