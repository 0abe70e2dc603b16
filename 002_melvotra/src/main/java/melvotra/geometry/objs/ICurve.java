package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.util.HashPool;

/**
 * A parameterized geometric curve.
 */
public interface ICurve extends IPrimitive {
    /**
     * The two possible directions of a curve.
     */
    public static enum Orient {
        POSITIVE,
        NEGATIVE
    }

    /** Can return {@code this} if no change */
    ICurve transform(Matrix4d xform, boolean reverseIfNeeded);

    /** Can return {@code this} if no optimization occurs */
    ICurve optimize(HashPool<Point3d> pool);

    /**
     * Gets a list of ordered line segs in the curve that are within errorTol
     * distance of the curve. Each line seg is encoded as a pair of indices
     * into the returned mesh's list of points (ie. 0 = first point in curve,
     * 1 = second point in curve, etc..)
     */
    Mesh getSegments(double errorTol);

    /**
     * Finds the point on the curve for the given position, within errorTol.
     */
    Point3d project(Point3d position, double errorTol);
}
