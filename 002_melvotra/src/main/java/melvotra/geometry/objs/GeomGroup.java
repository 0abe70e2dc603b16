/*
 * Flat collection of child geometries where each query fans out to the children. Bounds are the
 * union of child bounds, and rotation freedom is the per-axis minimum over children. Optimize and
 * non-quick transform rebuild the group from the child results. Picking and find skip any child
 * whose bounding box the tester rejects.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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
 * Flat group of geoms (not intersection/union etc).
 */
public class GeomGroup implements IGeom {
	private static final long serialVersionUID = 1L;

	public final List<IGeom> children;

	public GeomGroup(Collection<? extends IGeom> children) {
		// The group keeps its own ArrayList copy, so later changes to the passed collection do not
		// reach it.
		this.children = new ArrayList<IGeom>(children);
	}

	@Override
	public GeomGroup optimize(HashPool<Point3d> pool) {
		// Returns this unless some child came back as a different object.
		boolean modified = false;
		List<IGeom> nchildren = new ArrayList<IGeom>(children.size());
		for (int m = 0; m < children.size(); m++) {
			IGeom child = children.get(m);
			IGeom nchild = child.optimize(pool);
			nchildren.add(nchild);
			modified |= child != nchild;
		}
		return modified ? new GeomGroup(nchildren) : this;
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		for (int m = 0; m < children.size(); m++) {
			children.get(m).getBoundingBox(aabb);
		}
		return aabb;
	}

	/**
	 * Each axis starts at 2 and drops to the lowest value any child allows, so an empty group
	 * allows 2 on every axis. For example, children allowing (2,0,2) and (1,2,2) give (1,0,2).
	 */
	@Override
	public IDOG getDOG() {
		// most restrictive rotation per axis over all children
		int resx = 2;
		int resy = 2;
		int resz = 2;
		for (int m = 0; m < children.size(); m++) {
			IGeom child = children.get(m);
			IDOG dog = child.getDOG();

			int x = dog.getAllowedRotation(0);
			int y = dog.getAllowedRotation(1);
			int z = dog.getAllowedRotation(2);
			if (x < resx)
				resx = x;
			if (y < resy)
				resy = y;
			if (z < resz)
				resz = z;
		}

		final int x = resx, y = resy, z = resz;
		return new IDOG() {
			@Override
			public int getAllowedRotation(int axis) {
				switch (axis) {
				case 0:
					return x;
				case 1:
					return y;
				case 2:
					return z;
				}
				// Axes other than 0, 1 and 2 report -1.
				return -1;
			}
		};
	}

	@Override
	public IGeom transform(Matrix4d xform, boolean quick) {
		// The quick path wraps the whole group without visiting children. Otherwise each child is
		// transformed with quick false.
		if (quick) {
			return new TransformedGeom(xform, this);
		} else {
			List<IGeom> newList = new ArrayList<IGeom>(children.size());
			for (IGeom child : children) {
				newList.add(child.transform(xform, quick));
			}
			return new GeomGroup(newList);
		}
	}

	@Override
	public boolean canExplode() {
		// An empty group has nothing to explode into.
		return !children.isEmpty();
	}

	@Override
	public int getNumPrims(int types) {
		int count = 0;
		for (int m = 0; m < children.size(); m++) {
			count += children.get(m).getNumPrims(types);
		}
		return count;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims) {
		// Only direct children are added; nested groups stay whole.
		prims.addAll(children);
		return prims;
	}

	@Override
	public boolean isAxisAlignedBlock(Matrix4d parentXform) {
		return false;
	}

	@Override
	public boolean isShell() {
		// An empty group counts as a shell. Otherwise a single shell child is enough.
		if (children.isEmpty())
			return true;
		for (int m = 0; m < children.size(); m++) {
			if (children.get(m).isShell())
				return true;
		}
		return false;
	}

	@Override
	public boolean intersectsBox(IIsectFilter filter, Box3d box) {
		// Stops at the first child whose box test passes.
		for (IGeom geom : children) {
			if (geom.intersectsBox(filter, box))
				return true;
		}
		return false;
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin,
			Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) throws HaltException {
		AABox testBox = new AABox();
		for (IGeom geom : children) {
			// getBoundingBox adds to the box it is given, so the reused box must be reset.
			// Otherwise each child would be tested against the union of earlier children.
			testBox.reset();
			geom.getBoundingBox(testBox);
			if (tester.test(testBox).positive) {
				geom.pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
			}
		}
	}

	@Override
	public void find(ITest<AABox> tester, IResult<? super IPrimitive> result) throws HaltException {
		AABox testBox = new AABox();
		for (IGeom geom : children) {
			testBox.reset();
			geom.getBoundingBox(testBox);
			if (tester.test(testBox).positive) {
				geom.find(tester, result);
			}
		}
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result) throws HaltException {
		// No box pruning here; every child reports all of its primitives.
		for (IGeom geom : children) {
			geom.getAll(result);
		}
	}
}
