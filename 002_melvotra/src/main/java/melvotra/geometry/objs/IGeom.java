package melvotra.geometry.objs;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.HashPool;

/**
 * Geometry object: a primitive or a group of geoms.
 */
public interface IGeom extends Serializable {

    /**
     * The same bit flags as IPrimitive, repeated so that any geom can refer to them.
     */
    byte PRIMTYPE_FACE = IPrimitive.FACE;
    byte PRIMTYPE_CURVE = IPrimitive.CURVE;
    byte PRIMTYPE_VERTEX = IPrimitive.VERTEX;
    byte ALL_PRIMTYPES = IPrimitive.ALL_PRIMTYPES;

    /** Can return {@code this} if no optimization occurs */
    IGeom optimize(HashPool<Point3d> pool);

    /** Will return the box passed if there is nothing in geometry */
    AABox getBoundingBox(AABox box);

    IDOG getDOG();

    /** Can return {@code this} if no change */
    IGeom transform(Matrix4d xform, boolean checkSentinel);

    boolean isAxisAlignedBlock(Matrix4d xform);

    /**
     * Is this part of a bigger shell/solid?
     * <p>If true, can NOT be individually removed without screwing up the shell.
     */
    boolean isShell();

    /**
     * primTypes is an OR of the PRIMTYPE flags; GeomUtil sizes lists from this count and asserts
     * that explode yields the same number.
     */
    int getNumPrims(int primTypes);

    /**
     * Check if explode is supported (because some IGeoms may not allow
     * explode/not have subcomponents).
     */
    boolean canExplode();
    /**
     * Adds the direct children to result and returns it; GeomUtil passes a fresh list and searches
     * that list recursively.
     */
    Collection<IGeom> explode(Collection<IGeom> result);

    void pickPoints(IIsectCollector collector, IIsectFilter filter, Object userData, Point3d start, Point3d end, Vector3d direction, ITest<AABox> anchor) throws HaltException;

    /** Slightly conservative geometry intersection test */
    boolean intersectsBox(IIsectFilter filter, Box3d box);
    /**
     * Search against a box test; both search methods may stop early by throwing HaltException.
     */
    void find(ITest<AABox> anchor, IResult<? super IPrimitive> action) throws HaltException;
    void getAll(IResult<? super IPrimitive> action) throws HaltException;
}
