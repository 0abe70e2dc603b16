/*
 * Represents a four-cornered face from four point references that need not be planar or convex.
 * For the IPolygon interface it appears as one loop of four points in p1..p4 order. Boundary
 * extraction, picking and point classification delegate to PolyUtil, which reads the corners back
 * through getPoint. optimize and transform return quads rather than changing the stored points.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.HashPool;

/** four arbitrary points in 3D space, not necessarily planar or convex.
 */
public class Quad extends AFace implements IPolygon {
	static final long serialVersionUID = 1L;	   
	public final Point3d p1, p2, p3, p4;

	public Quad(Point3d p1, Point3d p2, Point3d p3, Point3d p4) {
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.p4 = p4;
	}

	@Override
	public Quad optimize(HashPool<Point3d> pool) {
		Point3d np1 = pool.getExisting(p1);
		Point3d np2 = pool.getExisting(p2);
		Point3d np3 = pool.getExisting(p3);
		Point3d np4 = pool.getExisting(p4);
		// Each corner is swapped for the pool's matching instance. The same Quad is returned when
		// every corner already is that instance, compared by reference.
		return np1==p1 && np2==p2 && np3==p3 && np4==p4 ? this : new Quad(np1, np2, np3, np4);
	}
	
	@Override
	public AABox getBoundingBox(AABox aabb) {
    	aabb.add(p1);
    	aabb.add(p2);
    	aabb.add(p3);
    	aabb.add(p4);
		return aabb;
	}

	@Override
	public IDOG getDOG() {
		return IDOG.FREE;
	}
	
	@Override
	public Quad transform(Matrix4d xform, boolean quick) {
		return new Quad(
				Util3D.xform(xform, p1), Util3D.xform(xform, p2), Util3D.xform(xform, p3), Util3D.xform(xform, p4));
	}

	// ================================== IPolygon =================================
	
	@Override
	public int getNumLoops() {
		return 1;
	}

	@Override
	public int getNumPoints(int loop) {
		// There is only one loop, so the loop index is ignored.
		return 4;
	}

	@Override
	public Point3d getPoint(int loop, int ix) {
		switch (ix) {
		case 0: return p1;
		case 1: return p2;
		case 2: return p3;
		case 3: return p4;
		// Indices outside 0..3 give null.
		default: return null;
		}
	}

	@Override
	public void getBoundary(List<ICurve> boundary) {
		PolyUtil.getBoundary(boundary, this);
	}
	
	@Override
	public Vector3d getNormal() {
		Vector3d normal = Util3D.simplePolygonNormal(Arrays.asList(p1, p2, p3, p4), 1e-6);
		// A degenerate quad, where no normal can be found within 1e-6, reports the shared zero
		// vector.
		return normal==null ? GeomConstants.VEC3D_ZERO : normal;
	}

	@Override
	public Mesh triangulate(double errorTol) {
		// heedless implementation of a triangle mesh; doesn't check to see whether vertices are in the correct order etc.
		Point3d []verts = new Point3d[] {p1, p2, p3, p4};
		// The two triangles, (p1,p2,p4) and (p4,p2,p3), share the diagonal from p2 to p4.
		int []indices = new int[]{0,1,3,3,1,2};
		return new Mesh(verts, indices, (byte) 2);
	}

	// ========================================= IPickable =============================
	
	@Override
	public boolean intersectsBox(IIsectFilter filter, Box3d box) {
		return PolyUtil.intersectsBox(this, filter, box);
	}
	
	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) throws HaltException {
		PolyUtil.pickPoints(this, isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
	}
	
	// ====================================== IFace ========================================
	@Override
	public IFace.PointClassify classify(Point3d p, double tol) {
		return PolyUtil.classify(this, p, tol);
	}
	
}
