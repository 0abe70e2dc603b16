package melvotra.geometry;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import melvotra.util.theUtil;

/**
 * Holds the plane as the implicit equation x*px + y*py + z*pz + w = 0; the normal (x, y, z) need
 * not be unit length unless a method says so.
 */
public class Plane3d implements Serializable {

	static final long serialVersionUID = 1L;

	/**
	 * x, y, z and w are the components of the implicit plane equation (a*x+b*y+c*z+d=0)
	 */
	public double x, y, z, w;
	
	public Plane3d() {
	}

	public Plane3d(Plane3d p) {
		this(p.x, p.y, p.z, p.w);
	}

	public Plane3d(double x, double y, double z, double w) {
		set(x, y, z, w);
	}
	
	public Plane3d(Vector3d normal, Point3d pointOnPlane) {
		this.x = normal.x;
		this.y = normal.y;
		this.z = normal.z;
		// w = -(n . p), so the point satisfies the equation; for example normal (0,0,1) through
		// (0,0,5) gives w = -5.
		this.w = calcD(normal, pointOnPlane);
	}
	
	public Plane3d(Point3d... points) {
		set(points);
	}
	
	/**
	 * An all-zero normal is the marker for a plane that could not be built, as set(tol, points)
	 * stores when no plane is found.
	 */
	public boolean isValid() {
		if (x == 0 && y == 0 && z == 0) {
			return false;
		} else {
			return true;
		}
	}

	public void set(double tol, Point3d... points) {
		Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(points), tol);
		// A null result stores (0,0,0,0) instead of throwing, so callers must check isValid().
		if (plane == null) {
			set(0, 0, 0, 0);
		} else {
			set(plane);
		}
	}
	
	public void set(Point3d... points) {
		set(0, points);
	}

	public void set(Vector4d vec) {
		set(vec.x, vec.y, vec.z, vec.w);
	}
	
	public void set(Plane3d p) {
		set(p.x, p.y, p.z, p.w);
	}
	
	public void set(double x, double y, double z, double w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
	
	public Vector4d toVec4d() {
		return new Vector4d(x, y, z, w);
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Plane3d)) {
			return false;
		}
		Plane3d p = (Plane3d)o;
		if (this == p || (x == p.x && y == p.y && z == p.z && w == p.w)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares by the largest component difference, so planes differing only in sign or scale are
	 * not equal.
	 */
	public boolean epsilonEquals(Plane3d p2, double epsilon) {
		if (this == p2) {
			return true;
		}
		double linf = Math.max(Math.abs(this.x - p2.x), Math.abs(this.y - p2.y));
		linf = Math.max(linf, Math.abs(this.z - p2.z));
		linf = Math.max(linf, Math.abs(this.w - p2.w));
		if (linf <= epsilon) {
			return true;
		} else {
			return false;
		}
	}
	
	public Vector3d getNormal() {
		return new Vector3d(x, y, z);
	}
	
	public void getNormal(Vector3d normal) {
		normal.set(x, y, z);
	}

	public void negateEq() {
		x = -x;
		y = -y;
		z = -z;
		w = -w;
	}
	
	public Plane3d negate() {
		return new Plane3d(-x, -y, -z, -w);
	}

	private static double calcD(Vector3d normal, Point3d pointOnPlane) {
		return -normal.x * pointOnPlane.x - normal.y * pointOnPlane.y - normal.z * pointOnPlane.z;
	}
	

	/**
	 * Find the shortest distance from this plane to a point
	 */
	public double distance(Point3d p) {
		// Dividing by the normal length makes this correct for non-unit normals; a zero normal
		// divides by zero.
		double m = Math.abs(x * p.x + y * p.y + z * p.z + w);
		double n = Math.sqrt(x * x + y * y + z * z);
		return m / n;
	}
	
	/**
	 * Project a point onto the plane. To do this, the normal of the plane must
	 * be a unit vector. NOTE: by multiplying a plane's normal by -1, you are left
	 * with a plane with a normal that is the exact negative of the one it started from,
	 * yet it represents the exact same plane. This can mess up some of your algorithms that
	 * use the implicit plane equation's coefficients, but must be used for this method
	 * to work properly.
	 */
	public Point3d projectOntoPlane(Point3d p) {
		// dot(p) is the signed distance only when the normal is unit length, as the method comment
		// requires.
		double dist = dot(p);
		p = new Point3d(p);
		p.x -= x * dist;
		p.y -= y * dist;
		p.z -= z * dist;
		return p;
	}
	
	public double dot(Point3d p) {
		return x * p.x + y * p.y + z * p.z + w;
	}

	public double dot(double px, double py, double pz) {
		return x * px + y * py + z * pz + w;
	}

	public Point3d getPointOnPlane() {
		// With a unit normal, -w*n is the point closest to the origin; otherwise one axis
		// intercept is used, and a zero normal falls back to the origin.
		if (theUtil.eq(1, x*x + y*y + z*z, 1e-9)) {
			return new Point3d(-x*w, -y*w, -z*w);
		} else if (!theUtil.eq0(x, 1e-9)) {
			return new Point3d(-w/x, 0, 0);
		} else if (!theUtil.eq0(y, 1e-9)) {
			return new Point3d(0, -w/y, 0);
		} else if (!theUtil.eq0(z, 1e-9)) {
			return new Point3d(0, 0, -w/z);
		} else {
			return new Point3d(0, 0, 0);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("(").append(x).append(", ");
		sb.append(y).append(", ");
		sb.append(z).append(", ");
		sb.append(w).append(")");
		return sb.toString();
	}
	
	public Plane3d transformBy(Matrix4d xform) {
		// This point lies on the plane whether or not the normal is unit length.
		Point3d pOnPlane = getPointOnPlane();
		Vector3d normal = new Vector3d(x, y, z);
		xform.transform(pOnPlane);
		// A normal is carried by the inverse transpose, so it stays perpendicular under a
		// non-uniform scale.
		Matrix4d invT = new Matrix4d(xform);
		invT.invert();
		invT.transpose();
		invT.transform(normal);
		// Normalizing after the transform keeps the new w a true distance.
		normal.normalize();

		return new Plane3d(normal, pOnPlane);
	}
}
