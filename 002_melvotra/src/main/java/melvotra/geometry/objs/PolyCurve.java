/*
 * A composite curve made of sub-curves. Each operation forwards to every sub-curve and combines
 * the results. Bounding boxes grow one shared box, and segment meshes are merged into one. A box
 * test is true if any sub-curve's test is true, picks come from all sub-curves, and projection
 * keeps the nearest projected point.
 */
package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.HashPool;

public class PolyCurve extends ACurve implements ICurve {
	private static final long serialVersionUID = 1L;

	/**
	 * Sub-curves are kept by reference as given.
	 */
	public final ICurve[] curves;
	
	public PolyCurve(ICurve[] curves) {
		this.curves = curves;
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		for (ICurve curve : curves) {
			// Each sub-curve adds to the same box, so the result bounds all of them.
			curve.getBoundingBox(aabb);
		}
		
		return aabb;
	}

	@Override
	public ICurve optimize(HashPool<Point3d> pool) {
		ICurve[] newCurves = new ICurve[curves.length];
		boolean modified = false;
		
		for (int m = 0; m < curves.length; ++m) {
			ICurve subCurve = curves[m];
			
			ICurve newSubCurve = subCurve.optimize(pool);
			
			// A reference comparison: any sub-curve that returns a new instance makes this build a
			// new PolyCurve.
			modified |= subCurve != newSubCurve;
			newCurves[m] = newSubCurve;
		}
		
		return modified ? new PolyCurve(newCurves) : this;
	}

	public IDOG getDOG() {
		return IDOG.FREE;
	}

	public ICurve transform(Matrix4d xform, boolean quick) {
		ICurve[] newCurves = new ICurve[curves.length];
		for (int m = 0; m < curves.length; ++m) {
			newCurves[m] = curves[m].transform(xform, quick);
		}
		
		return new PolyCurve(newCurves);
	}
	
	@Override
	public Mesh getSegments(double errorTol) {
		Mesh[] meshes = new Mesh[curves.length];
		
		for (int m = 0; m < curves.length; ++m) {
			meshes[m] = curves[m].getSegments(errorTol);
		}
		
		return Mesh.merge(meshes);
	}
	
	@Override
	public boolean intersectsBox(IIsectFilter filter, Box3d box) {
		for (ICurve geom : curves) {
			// Stops at the first sub-curve that reports an intersection.
			if (geom.intersectsBox(filter, box)) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, 
			Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN,
			ITest<AABox> tester) throws HaltException {
		for (ICurve geom : curves) {
			geom.pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
		}
	}
	
	@Override
	public Point3d project(Point3d p, double tol) {
		Point3d nearestp = null;
		double nearestDistSq = Double.MAX_VALUE;
		
		for (ICurve curve : curves) {
			Point3d nearp = curve.project(p, tol);
			
			double distsq = p.distanceSquared(nearp);
			// The strict comparison keeps the first of equally near points; with squared distances
			// 4 then 1, the second wins. With no sub-curves the result is null.
			if (distsq < nearestDistSq) {
				nearestDistSq = distsq;
				nearestp = nearp;
			}
		}
		
		return nearestp;
	}
}
