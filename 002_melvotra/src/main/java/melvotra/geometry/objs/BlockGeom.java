/*
 * Axis-aligned box that reports aligned rotation freedom and keeps its own type through
 * optimization and transformation. It does this by rebuilding a block from the min, max and
 * swizzle of the base box result.
 */
package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.util.HashPool;

/**
 * Translated AABox
 */
public class BlockGeom extends AABoxGeom {
	private static final long serialVersionUID = 1L;

	public BlockGeom(Point3d min, Point3d max, short swizzle) {
		super(min, max, swizzle);
	}

	@Override
	public BlockGeom optimize(HashPool<Point3d> pool) {
		AABoxGeom ngeom = super.optimize(pool);
		// The identity check lets an unchanged box come back as this, so callers can detect "no
		// change" by reference.
		return ngeom == this ? this : new BlockGeom(ngeom.min, ngeom.max, ngeom.swizzle);
	}

	@Override
	public IDOG getDOG() {
		return IDOG.ALIGNED;
	}

	@Override
	public IGeom transform(Matrix4d xform, boolean quick) {
		IGeom baseXform = super.transform(xform, quick);
		// The parent transform must yield an AABoxGeom. Unlike optimize, this always allocates a
		// new block.
		assert (baseXform instanceof AABoxGeom);
		AABoxGeom nbox = (AABoxGeom) baseXform;
		return new BlockGeom(nbox.min, nbox.max, nbox.swizzle);
	}
}
