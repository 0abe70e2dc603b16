/*
 * Wraps another geometry with an array of 2D texture coordinates and forwards each geometric query
 * (bounds, counts, picking, searching) unchanged to the wrapped one. optimize and transform return
 * this wrapper when the inner geometry comes back as the same instance, and otherwise wrap the new
 * geometry with the same coordinate array, so the coordinates survive those operations.
 */
package melvotra.geometry.objs;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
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

public class TexturedGeom implements IGeom
{
    static final long serialVersionUID = 1L;

    public final IGeom geom;
    /**
     * Kept by reference; every wrapper built by optimize or transform shares this same array
     * instance.
     */
    public final Point2d[] texuv;

    public TexturedGeom(IGeom geom, Point2d[] texuv)
    {
        this.geom = geom;
        this.texuv = texuv;
    }

    /**
     * Exploding the wrapper yields the wrapped geometry; the texture coordinates are dropped.
     */
    public boolean canExplode() { return true; }
    public Collection<IGeom> explode(Collection<IGeom> prims)
    {
        prims.add(geom);
        return prims;
    }

    public AABox getBoundingBox(AABox aabb) {
        return geom.getBoundingBox(aabb);
    }

    public IDOG getDOG() { return geom.getDOG(); }

    public int getNumPrims(int types) { return geom.getNumPrims(types); }

    public boolean isAxisAlignedBlock(Matrix4d parentXform) {
        return geom.isAxisAlignedBlock(parentXform);
    }

    public boolean isShell() { return geom.isShell(); }

    public IGeom optimize(HashPool<Point3d> pool) {
        IGeom result = geom.optimize(pool);
        // Returning this when the inner result is unchanged keeps the identity check meaningful at
        // the wrapper level and avoids a new object.
        return result == geom ? this : new TexturedGeom(result, texuv);
    }

    public IGeom transform(Matrix4d xform, boolean quick) {
        IGeom result = geom.transform(xform, quick);
        // Same rule as optimize: a transform the inner geometry reports as a no-op leaves the
        // wrapper itself.
        return result == geom ? this : new TexturedGeom(result, texuv);
    }

    public boolean intersectsBox(IIsectFilter filter, Box3d box) {
        return geom.intersectsBox(filter, box);
    }

    public void pickPoints(IIsectCollector isects,
                           IIsectFilter filter,
                           Object source,
                           Point3d rayBegin,
                           Point3d rayEnd,
                           Vector3d rayDirN,
                           ITest<AABox> tester)
        throws HaltException
    {
        // The ray goes to the inner geometry unchanged, and texture coordinates play no part in
        // picking.
        geom.pickPoints(isects,
                       filter,
                       source,
                       rayBegin,
                       rayEnd,
                       rayDirN,
                       tester);
    }

    public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
        throws HaltException
    {
        // Search results are the inner geometry's primitives, which carry no texture coordinates.
        geom.find(test, result);
    }

    public void getAll(IResult<? super IPrimitive> result)
        throws HaltException
    {
        geom.getAll(result);
    }
}
