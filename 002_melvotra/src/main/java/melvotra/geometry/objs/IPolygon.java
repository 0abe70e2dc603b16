package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.HashPool;

/**
 * A face made of loops of points.
 */
public interface IPolygon extends IFace {

    int getNumLoops();
    /**
     * Point count of one loop; loopId must be below getNumLoops.
     */
    int getNumPoints(int loopId);
    Point3d getPoint(int loopId, int pointId);

    /**
     * Gets the normal, possibly as the average of all vectors (could be cached
     * otherwise too).
     * <p><b>This vector must not be modified!</b>
     *
     * <p>May be a 'fake' normal used when there are enough degenerate/false
     * points to create a normal. If SELF-INTERSECTIONS ARE DETECTED THEN THIS
     * MIGHT NOT BE CORRECT AT ALL!
     */
    Vector3d getNormal();

    /** Can return {@code this} if no change */
    IPolygon transform(Matrix4d xform, boolean reverseIfNeeded);

    /** Can return {@code this} if no optimization occurs */
    IPolygon optimize(HashPool<Point3d> pool);
}
