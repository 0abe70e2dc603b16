package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A curve in 3d parameterized over t in [0, 1], from get(0) to get(1). Curves are not changed in
 * place: transform and reverse return new curves, and points and vectors returned are new objects.
 */
public interface IParametric3D extends Serializable {

	/** @return the point at t. */
	public Point3d get(double t);

	/** @return the derivative dP/dt at t (not normalized; for a line segment, p2 - p1). */
	public Vector3d getTangent(double t);

	/** @return the t in [0, 1] of the curve point nearest p. */
	public double getClosestT(Point3d p);

	/**
	 * @return the parameters, in increasing order, where the curve crosses the plane (within tol);
	 * empty, not null, when it doesn't. A straight curve lying in the plane gives none.
	 */
	public double[] getIsects(Plane3d plane, double tol);

	/** @return true when the curve is a straight line segment. */
	public boolean isLinear();

	/**
	 * Length measured along the curve.
	 */
	public double length();

	/**
	 * @return the curve carried into a plane's local frame by wlXform (the plane's world-to-local
	 * transform), with local z dropped.
	 */
	public IParametric2D projectToPlane(Plane3d plane, Matrix4d wlXform);

	/**
	 * Applies xform to the curve's points and returns a new curve.
	 */
	public IParametric3D transform(Matrix4d xform);

	/** @return the same curve run the other way: get(t) of the result is get(1 - t) of this. */
	public IParametric3D reverse();
}
