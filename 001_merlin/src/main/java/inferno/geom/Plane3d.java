package inferno.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The plane of a mesh triangle: melvotra's Plane3d with a unit normal, so dot(p) is the signed
 * distance of p, plus project().
 */
public class Plane3d extends melvotra.geometry.Plane3d {
	static final long serialVersionUID = 1L;

	public Plane3d(Vector3d normal, Point3d pointOnPlane) {
		super(normal, pointOnPlane);
	}

	/**
	 * Plane through a triangle; the normal follows the winding (counter-clockwise seen from
	 * above points up), as Tri.normal does. A degenerate triangle gives the invalid all-zero
	 * plane.
	 */
	public Plane3d(Point3d a, Point3d b, Point3d c) {
		Vector3d n = new Vector3d();
		n.cross(new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z), new Vector3d(c.x - a.x, c.y - a.y, c.z - a.z));
		double l = n.length();
		// Collinear or coincident corners give a zero cross product. Non-finite coordinates give
		// NaN.
		if (l == 0 || Double.isNaN(l)) {
			set(0, 0, 0, 0);
		} else {
			// With a unit normal, dot(p) is the signed distance, positive on the side the normal
			// points to.
			n.scale(1.0 / l);
			set(n.x, n.y, n.z, -(n.x * a.x + n.y * a.y + n.z * a.z));
		}
	}

	/**
	 * @return the foot of the perpendicular from p onto this plane (a new point); p itself is
	 * not changed.
	 */
	public Point3d project(Point3d p) {
		// Divides by the normal's squared length, so a non-unit normal projects correctly. The
		// all-zero plane returns a copy of p.
		double nn = x * x + y * y + z * z;
		if (nn == 0) {
			return new Point3d(p);
		}
		double d = dot(p) / nn;
		return new Point3d(p.x - x * d, p.y - y * d, p.z - z * d);
	}
}
