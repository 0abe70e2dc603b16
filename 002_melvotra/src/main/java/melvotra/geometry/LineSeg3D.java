package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A straight segment from p1 (t = 0) to p2 (t = 1). The end points are kept by reference.
 */
public class LineSeg3D implements IParametric3D, Cloneable {

	static final long serialVersionUID = 1L;

	public Point3d p1;
	public Point3d p2;

	public LineSeg3D(Point3d p1, Point3d p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	public Point3d getP1() {
		return p1;
	}

	public Point3d getP2() {
		return p2;
	}

	/** @return p2 - p1. */
	public Vector3d getDir() {
		return Util3D.vector(p1, p2);
	}

	/** @return the unit direction from p1 to p2 (zero for a degenerate segment). */
	public Vector3d getDirN() {
		return Util3D.vectorN(p1, p2);
	}

	@Override
	public Point3d get(double t) {
		return Util3D.linesegPoint(p1, p2, t);
	}

	@Override
	public Vector3d getTangent(double t) {
		// This is p2 - p1, not a unit vector, and it is the same for every t.
		return getDir();
	}

	@Override
	public double getClosestT(Point3d p) {
		return Inter3D.nearestTOnLineSeg(p1, p2, p);
	}

	@Override
	public double[] getIsects(Plane3d plane, double tol) {
		// When there is no hit, this returns an empty array rather than null.
		Point3d p = Inter3D.lineSegPlaneIntersection(p1, p2, plane, tol);
		if (p == null) {
			return new double[0];
		}
		// The hit point is turned back into a parameter, so callers get a t in the usual 0..1
		// range, not a point.
		return new double[] { Util3D.tOnLineSeg(p1, p2, p) };
	}

	@Override
	public boolean isLinear() {
		return true;
	}

	@Override
	public double length() {
		return p1.distance(p2);
	}

	/**
	 * This skips the square root, which is enough when lengths are only compared.
	 */
	public double lengthSq() {
		return p1.distanceSquared(p2);
	}

	@Override
	public IParametric2D projectToPlane(Plane3d plane, Matrix4d wlXform) {
		return new LineSeg2D(Util3D.xform2d(wlXform, p1), Util3D.xform2d(wlXform, p2));
	}

	@Override
	public LineSeg3D transform(Matrix4d xform) {
		return new LineSeg3D(Util3D.xform(xform, p1), Util3D.xform(xform, p2));
	}

	@Override
	public LineSeg3D reverse() {
		// The ends are copied, so the reversed segment shares no points with this one.
		return new LineSeg3D(new Point3d(p2), new Point3d(p1));
	}

	/** A copy with its own end points. */
	@Override
	public Object clone() {
		// Copying the points keeps the clone from moving when this segment's end points are
		// changed.
		return new LineSeg3D(new Point3d(p1), new Point3d(p2));
	}

	@Override
	public String toString() {
		return "[LineSeg3D] " + p1 + " - " + p2;
	}
}
