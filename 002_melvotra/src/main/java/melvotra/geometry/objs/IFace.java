package melvotra.geometry.objs;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.util.HashPool;

/**
 * A surface in 3d.
 */
public interface IFace extends IPrimitive {

    /** Can return {@code this} if no change */
    IFace transform(Matrix4d xform, boolean reverseIfNeeded);

    /** Can return {@code this} if no optimization occurs */
    IFace optimize(HashPool<Point3d> pool);

    /**
     * Gets a list of triangles that mesh the face. Within errorTol distance to
     * the original surface. Each triangle is encoded as a triplet of indices
     * into the returned mesh's list of points (ie. 0 = first point in curve,
     * indices 0,1,2 is first triangle, 3,4,5 is second triangle, etc..)
     */
    Mesh triangulate(double errorTol);

    /**
     * Adds the boundary curves to the given list; getFaceOutlines clears the list before each
     * call.
     */
    void getBoundary(List<ICurve> curves);

    PointClassify classify(Point3d point, double errorTol);

    public enum PointClassify {
        INSIDE(true),
        ON_BOUNDARY(true),
        OUTSIDE(false);

        /**
         * True for inside and on-boundary points, so a boundary point counts as part of the face.
         */
        public final boolean positive;

        PointClassify(boolean positive) {
            this.positive = positive;
        }
    }
}
