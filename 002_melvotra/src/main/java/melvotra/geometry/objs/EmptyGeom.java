/*
 * Geometry with no content, shared through a single instance. Every query is a no-op: bounds are
 * left unchanged, primitive counts are zero, searches and picks report nothing, and optimize and
 * transform return the same object.
 */
package melvotra.geometry.objs;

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
 * Empty
 */
public class EmptyGeom implements IGeom {
	private static final long serialVersionUID = 1L;
	/**
	 * The class holds no state, so this one instance can stand for every empty geometry.
	 */
	public static final EmptyGeom INSTANCE = new EmptyGeom();

	/**
	 * Nothing is added, so the caller's box comes back exactly as passed in.
	 */
	@Override public AABox getBoundingBox(AABox aabb) {
		return aabb;
	}

	@Override public EmptyGeom optimize(HashPool<Point3d> pool) {
		return this;
	}

	/**
	 * Zero whatever primitive types are asked for, which matches explode adding nothing.
	 */
	@Override public int getNumPrims(int types) {
		return 0;
	}

	@Override public boolean canExplode() {
		return false;
	}

	@Override public Collection<IGeom> explode(Collection<IGeom> prims) {
		return prims;
	}

	@Override public IDOG getDOG() {
		return IDOG.FREE;
	}

	@Override public IGeom transform(Matrix4d xform, boolean quick) {
		return this;
	}

	@Override
	public boolean isAxisAlignedBlock(Matrix4d parentXform) {
		return false;
	}

	@Override
	public boolean isShell() {
		return true;
	}

	@Override public boolean intersectsBox(IIsectFilter filter, Box3d box) {
		return false;
	}

	/**
	 * With no primitives, picking, finding and listing leave the collector and result untouched
	 * and never throw HaltException.
	 */
	@Override public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin,
			Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) throws HaltException {
	}

	@Override public void find(ITest<AABox> tester, IResult<? super IPrimitive> result) throws HaltException {
	}

	@Override public void getAll(IResult<? super IPrimitive> result) throws HaltException {
	}

}
