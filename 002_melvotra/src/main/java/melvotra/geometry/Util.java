package melvotra.geometry;

import java.util.Arrays;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Static helpers for transform matrices, plane frames, parameter ranges and length units.
 * Matrices are new objects; angles are in radians.
 */
public class Util {

	private Util() {
	}

	public static Matrix4d translateMat(double x, double y, double z) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		// Column 3 holds the translation; it acts on points but not on directions.
		m.m03 = x;
		m.m13 = y;
		m.m23 = z;
		return m;
	}

	public static Matrix4d scaleMat(double sx, double sy, double sz) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.m00 = sx;
		m.m11 = sy;
		m.m22 = sz;
		return m;
	}

	/**
	 * @return the rotation by angle about the axis (x, y, z) through the origin, counterclockwise
	 * looking down the axis; the axis need not be unit length.
	 */
	public static Matrix4d rotMat(double x, double y, double z, double angle) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		double len = Math.sqrt(x * x + y * y + z * z);
		if (len == 0) {
			// A zero axis gives the identity.
			return m;
		}
		m.set(new AxisAngle4d(x / len, y / len, z / len, angle));
		return m;
	}

	/** @return the reflection through the plane x*px + y*py + z*pz + w = 0. */
	public static Matrix4d mirrorMat(double x, double y, double z, double w) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		double len = Math.sqrt(x * x + y * y + z * z);
		if (len == 0) {
			return m;
		}
		// Dividing all four values by len keeps the same plane with a unit normal, so d becomes
		// the plane's signed offset. For the plane z - 1 = 0 this gives m22 = -1 and m23 = 2, so z
		// = 0 maps to 2.
		double a = x / len, b = y / len, c = z / len, d = w / len;
		m.m00 = 1 - 2 * a * a; m.m01 = -2 * a * b;    m.m02 = -2 * a * c;    m.m03 = -2 * a * d;
		m.m10 = -2 * b * a;    m.m11 = 1 - 2 * b * b; m.m12 = -2 * b * c;    m.m13 = -2 * b * d;
		m.m20 = -2 * c * a;    m.m21 = -2 * c * b;    m.m22 = 1 - 2 * c * c; m.m23 = -2 * c * d;
		return m;
	}

	/**
	 * @return the transform from the plane's local frame to the world: local z is the plane's unit
	 * normal, the local origin its point nearest the world origin. Local x follows the DXF
	 * arbitrary axis rule (the DXF import's entity frames rest on it): Y x normal for normals
	 * within 1/64 of the Z axis (world x for planes facing up, -x facing down), otherwise the
	 * horizontal direction Z x normal; local y = normal x local x.
	 */
	public static Matrix4d getLocalToWorldXform(Plane3d plane) {
		Vector3d n = plane.getNormal();
		double len = n.length();
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		if (len == 0) {
			return m;
		}
		n.scale(1.0 / len);
		// With a unit n and the plane n·p + w = 0, the point -w*n is the plane point nearest the
		// world origin.
		double w = plane.w / len;
		Vector3d x;
		if (Math.abs(n.x) < 1.0 / 64 && Math.abs(n.y) < 1.0 / 64) {
			// The cross product with a non-parallel axis is not unit length, hence normalize. y =
			// n x x needs no normalizing, since n and x are orthonormal.
			x = Util3D.normalize(Util3D.cross(GeomConstants.VEC3D_YPOS, n));
		} else {
			x = Util3D.normalize(Util3D.cross(GeomConstants.VEC3D_ZPOS, n));
		}
		Vector3d y = Util3D.cross(n, x);
		Point3d o = new Point3d(-n.x * w, -n.y * w, -n.z * w);
		// The columns are the local x, y and z axes and the local origin, all in world
		// coordinates.
		m.m00 = x.x; m.m01 = y.x; m.m02 = n.x; m.m03 = o.x;
		m.m10 = x.y; m.m11 = y.y; m.m12 = n.y; m.m13 = o.y;
		m.m20 = x.z; m.m21 = y.z; m.m22 = n.z; m.m23 = o.z;
		return m;
	}

	/** @return the inverse of getLocalToWorldXform(plane). */
	public static Matrix4d getWorldToLocalXform(Plane3d plane) {
		Matrix4d m = getLocalToWorldXform(plane);
		// the rotation part is orthonormal: its inverse is its transpose
		Matrix4d inv = new Matrix4d();
		inv.setIdentity();
		inv.m00 = m.m00; inv.m01 = m.m10; inv.m02 = m.m20;
		inv.m10 = m.m01; inv.m11 = m.m11; inv.m12 = m.m21;
		inv.m20 = m.m02; inv.m21 = m.m12; inv.m22 = m.m22;
		// The inverse translation is -R^T times the origin.
		inv.m03 = -(inv.m00 * m.m03 + inv.m01 * m.m13 + inv.m02 * m.m23);
		inv.m13 = -(inv.m10 * m.m03 + inv.m11 * m.m13 + inv.m12 * m.m23);
		inv.m23 = -(inv.m20 * m.m03 + inv.m21 * m.m13 + inv.m22 * m.m23);
		return inv;
	}

	/** @return t limited to [min, max]. */
	public static double clampT(double t, double min, double max) {
		return t < min ? min : (t > max ? max : t);
	}

	/** Limits every value of ts to [min, max], in place. */
	public static void clampTs(double[] ts, double min, double max) {
		for (int i = 0; i < ts.length; i++) {
			ts[i] = clampT(ts[i], min, max);
		}
	}

	/**
	 * @return t limited to [min, max] when it lies within tol of that range, otherwise NaN.
	 */
	public static double clampTIfValid(double t, double min, double max, double tol) {
		// The test is negated so that a NaN t fails it and returns NaN.
		if (!(t >= min - tol && t <= max + tol)) {
			return Double.NaN;
		}
		return clampT(t, min, max);
	}

	/**
	 * Limits every value of ts to [min, max], in place, when all lie within tol of that range.
	 * @return false (ts unchanged) when one does not.
	 */
	public static boolean clampTIfValid(double[] ts, double min, double max, double tol) {
		for (double t : ts) {
			// All values are checked before any is clamped, so ts stays unchanged when the method
			// returns false.
			if (!(t >= min - tol && t <= max + tol)) {
				return false;
			}
		}
		clampTs(ts, min, max);
		return true;
	}

	/** @return true when min - tol <= val <= max + tol. */
	public static boolean checkRange(double min, double max, double val, double tol) {
		return val >= min - tol && val <= max + tol;
	}

	/** Sorts ts in place into increasing order. @return ts */
	public static double[] rectify(double[] ts) {
		Arrays.sort(ts);
		return ts;
	}

	public static double inchesToMeters(double inches) {
		return inches * 0.0254;
	}

	public static double feetToMeters(double feet) {
		return feet * 0.3048;
	}
}
