/*
 * An unbounded plane used as a face. Its bounding box is flat along an axis when the plane normal
 * points along that axis, and infinite in every direction otherwise. Picking intersects the ray
 * segment with the plane. Most other queries give fixed answers: no boundary curves, an empty
 * mesh, every box intersected, and every point classified inside.
 */
package melvotra.geometry.objs;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.HashPool;
import melvotra.util.theUtil;

public class PlanarSurface extends AFace {
	private static final long serialVersionUID = 1L;

	/**
	 * The coefficients x, y, z and w are used as the plane equation, so a point on the plane along
	 * a single axis lies at -w divided by that axis's coefficient.
	 */
	public final Plane3d plane;
	
	public PlanarSurface(Plane3d plane) {
		this.plane = plane;
	}
	
	/**
	 * One shared box returned for every tilted plane.
	 */
	private static final AABox s_infBox = new AABox(
			Double.NEGATIVE_INFINITY, 
			Double.NEGATIVE_INFINITY, 
			Double.NEGATIVE_INFINITY, 
			Double.POSITIVE_INFINITY, 
			Double.POSITIVE_INFINITY, 
			Double.POSITIVE_INFINITY);

	@Override
	public AABox getBoundingBox(AABox aabb) {
		// A coefficient within 1e-9 of zero counts as zero. The passed box is never filled in; a
		// new box or the shared one is returned instead.
		boolean x0 = theUtil.eq0(plane.x, 1e-9);
		boolean y0 = theUtil.eq0(plane.y, 1e-9);
		
		if (x0 && y0) {
			// With normal (0,0,1) and w = -5 the flat value is 5.
			return new AABox(Double.NEGATIVE_INFINITY, 
					Double.NEGATIVE_INFINITY, -plane.w / plane.z, 
					Double.POSITIVE_INFINITY, 
					Double.POSITIVE_INFINITY, -plane.w / plane.z);
		}
		
		boolean z0 = theUtil.eq0(plane.z, 1e-9);
		
		// The normal lies along y; for coefficients (0, 2, 0) and w = -6, the box is flat at y =
		// 3.
		if (x0 && z0) {
			return new AABox(Double.NEGATIVE_INFINITY, -plane.w / plane.y, 
					Double.NEGATIVE_INFINITY, 
					Double.POSITIVE_INFINITY, -plane.w / plane.y, 
					Double.POSITIVE_INFINITY);
		}
		
		// The normal lies along x, so the box is flat at x = -w / x.
		if (y0 && z0) {
			return new AABox(-plane.w / plane.x, 
					Double.NEGATIVE_INFINITY,
					Double.NEGATIVE_INFINITY, 
					-plane.w / plane.x, 
					Double.POSITIVE_INFINITY, 
					Double.POSITIVE_INFINITY);
		}
		
		return s_infBox;
	}
	
	public void getBoundary(List<ICurve> boundary) {
	}

	public IDOG getDOG() {
		return IDOG.FREE;
	}

	@Override
	public IFace optimize(HashPool<Point3d> pool) {
		return this;
	}

	@Override
	public IFace transform(Matrix4d xform, boolean quick) {
		return new PlanarSurface(plane.transformBy(xform));
	}

	@Override
	public Mesh triangulate(double errorTol) {
		// A mesh with no points and no indices.
		return new Mesh(new Point3d[0], new int[]{}, (byte) 2);
	}

	@Override
	public boolean intersectsBox(IIsectFilter filter, Box3d box) {
		return true;
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter,
			Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN,
			ITest<AABox> tester) throws HaltException {
		// Only face hits are reported; the ray segment meets the plane within a 1e-6 tolerance,
		// and no hit is added when the helper returns null.
		if (filter.acceptGeomType(GeomType.FACE)) {
			Point3d p = Inter3D.lineSegPlaneIntersection(rayBegin, rayEnd, 
					plane, 1e-6);

			if (p != null) {
				isects.add(source, p, GeomType.FACE);
			}
		}
	}

	@Override
	public PointClassify classify(Point3d p, double tol) {
		// Every point is inside, whatever the tolerance.
		return PointClassify.INSIDE;
	}
}
