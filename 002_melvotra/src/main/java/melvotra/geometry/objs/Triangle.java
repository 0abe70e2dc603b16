/*
 * A single triangle face over three points, exposed as a polygon with one loop of three points so
 * that the shared PolyUtil routines handle the boundary, box tests, picking and point
 * classification.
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

public class Triangle extends AFace implements IPolygon {
    private static final long serialVersionUID = 1L;	
	public final Point3d p1, p2, p3;
	
	public Triangle(Point3d p1, Point3d p2, Point3d p3) {
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
	}

	@Override
	public Triangle optimize(HashPool<Point3d> pool) {
		// Swaps each vertex for the pool's instance so equal points can be shared; a new triangle
		// is made only if at least one reference changed.
		Point3d np1 = pool.getExisting(p1);
		Point3d np2 = pool.getExisting(p2);
		Point3d np3 = pool.getExisting(p3);
		return np1 == p1 && np2 == p2 && np3 == p3 ? this : new Triangle(np1, np2, np3);
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		aabb.add(p1);
		aabb.add(p2);
		aabb.add(p3);
		return aabb;
	}

	@Override
	public IDOG getDOG() {
		return IDOG.FREE;
	}

	@Override
	public Triangle transform(Matrix4d xform, boolean quick) {
		// quick is ignored; a new triangle with transformed points is always returned.
		return new Triangle(Util3D.xform(xform, p1), Util3D.xform(xform, p2), Util3D.xform(xform, p3));
	}

	@Override
	public int getNumLoops() {
		return 1;
	}

	@Override
	public int getNumPoints(int loop) {
		return 3;
	}

	@Override
	public Point3d getPoint(int loop, int ix) {
		// loop is ignored because there is only one; an index outside 0 to 2 returns null.
		switch (ix) {
			case 0: return p1;
			case 1: return p2;
			case 2: return p3;
		}
		return null;
	}

	@Override
	public void getBoundary(List<ICurve> boundary) {
		PolyUtil.getBoundary(boundary, this);
	}

	@Override
	public Vector3d getNormal() {
		// When the helper returns no normal at tolerance 1e-6, the zero vector is returned instead
		// of null.
		Vector3d normal = Util3D.simplePolygonNormal(Arrays.asList(p1, p2, p3), 1e-6);
		return normal == null ? GeomConstants.VEC3D_ZERO : normal;
	}
	
	@Override
	public Mesh triangulate(double errorTol) {
		Point3d [] verts = { p1, p2, p3 };
		// One triangle over the three vertices in their stored order.
		int [] indices = { 0, 1, 2 };
		return new Mesh(verts, indices, (byte) 2);
	}

	// =========================== Geom ===============================

	@Override
	public boolean intersectsBox(IIsectFilter filter, Box3d box) {
		return PolyUtil.intersectsBox(this, filter, box);
	}
	

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Point3d rayEnd, final Vector3d ldirN, ITest<AABox> tester) throws HaltException {
		PolyUtil.pickPoints(this, isects, filter, source, rayBegin, rayEnd, ldirN, tester);
	}

	@Override
	public PointClassify classify(Point3d p, double tol) {
		return PolyUtil.classify(this, p, tol);
	}
}
