/*
 * Solid formed by sweeping a planar polygon along a vector. Bounds and primitive counts are
 * derived from the base polygon. Explosion produces three pieces: the base polygon, a translated
 * top polygon and a quad mesh for the sides. Picking and search queries rebuild those pieces on
 * each call and pass the query on to each of them.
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
import melvotra.geometry.Util3D;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.HashPool;

/**
 * Extruded backed polygon.
 */
public class ExtrudedPoly implements IGeom {
	private static final long serialVersionUID = 1L;
	public final IPolygon poly;
	/**
	 * Offset from each base vertex to the matching top vertex.
	 */
	public final Vector3d extrusion;

	public ExtrudedPoly(IPolygon poly, Vector3d extrusion) {
		this.poly = poly;
		this.extrusion = extrusion;
	}

	@Override
	public ExtrudedPoly optimize(HashPool<Point3d> pool) {
		IPolygon npoly = poly.optimize(pool);
		return npoly == poly ? this : new ExtrudedPoly(npoly, extrusion);
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		// The base box is computed on its own so its two corners can be shifted by the extrusion.
		// For example, base (0,0,0)-(1,1,0) with extrusion (0,0,2) grows the caller's box to
		// (0,0,0)-(1,1,2).
		AABox box = new AABox();
		poly.getBoundingBox(box);
		aabb.add(box);
		Point3d min = box.getMin();
		min.add(extrusion);
		Point3d max = box.getMax();
		max.add(extrusion);
		aabb.add(min);
		aabb.add(max);
		return aabb;
	}

	@Override
	public IDOG getDOG() {
		return IDOG.FREE;
	}

	@Override
	public IGeom transform(Matrix4d xform, boolean quick) {
		// The polygon and the extrusion vector are transformed separately and recombined, so the
		// result is again an extrusion.
		IPolygon base = poly.transform(xform, quick);
		Vector3d newExt = Util3D.xform(xform, extrusion);
		return new ExtrudedPoly(base, newExt);
	}

	@Override
	public boolean canExplode() {
		return true;
	}

	@Override
	public int getNumPrims(int types) {
		// When bit 1 of types is set, one side face is added per vertex of every loop. For
		// example, if a square base counts as 1, the total is 1*2 + 4 = 6.
		int numPrims = poly.getNumPrims(types) * 2; // top and bottom
		// one side face per polygon edge
		if ((types & 1) != 0) {
			for (int m = 0; m < poly.getNumLoops(); m++) {
				numPrims += poly.getNumPoints(m);
			}
			return numPrims;
		}
		return numPrims;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims) {
		IPolygon basePoly = poly;
		// The bottom face is the base polygon itself, not a copy.
		prims.add(basePoly);
		// The same loop offsets describe the top polygon and locate each loop's vertices when
		// building side quads.
		int[] offsets = PolyUtil.getLoopOffsets(basePoly);

		int numPolyPoints = 0;
		for (int m = 0; m < basePoly.getNumLoops(); m++) {
			numPolyPoints += basePoly.getNumPoints(m);
		}
		int ix = 0;
		// The first half holds bottom vertices in loop order and the second half holds their
		// translated copies, so top vertex i sits at i + numPolyPoints.
		Point3d[] points = new Point3d[numPolyPoints * 2];
		for (int m = 0; m < basePoly.getNumLoops(); m++) {
			for (int n = 0; n < basePoly.getNumPoints(m); n++) {
				points[ix++] = basePoly.getPoint(m, n);
			}
		}

		Vector3d ext = extrusion;
		Point3d[] topPolyPoints = new Point3d[numPolyPoints];
		for (int m = numPolyPoints; m < points.length; m++) {
			Point3d p = new Point3d();
			p.add(points[m - numPolyPoints], ext);
			points[m] = p;
			topPolyPoints[m - numPolyPoints] = p;
		}

		prims.add(PolyUtil.newPoly(topPolyPoints, offsets));

		// Four indices per polygon vertex, because each vertex starts one side quad.
		int[] ixes = new int[numPolyPoints * 4];
		int pix = 0;
		for (int m = 0; m < offsets.length; m++) {
			int offset = offsets[m];
			int numPoints = basePoly.getNumPoints(m);
			for (int n = 0; n < numPoints; n++) {
				int ix1 = offset + n;
				// The modulo closes each loop, joining its last vertex back to its first.
				int ix2 = offset + (n + 1) % numPoints;
				ixes[pix++] = ix1;
				ixes[pix++] = ix2;
				// Quad order is bottom i, bottom next, top next, top i. For a square, n=3 gives 3,
				// 0, 4, 7.
				ixes[pix++] = ix2 + numPolyPoints;
				ixes[pix++] = ix1 + numPolyPoints;
			}
		}

		prims.add(new Mesh(points, ixes, (byte) 3));
		return prims;
	}

	/**
	 * Fresh list of three pieces, rebuilt each time a query needs them.
	 */
	private List<IGeom> explode() {
		List<IGeom> list = new ArrayList<IGeom>(3);
		explode(list);
		return list;
	}

	@Override
	public boolean isAxisAlignedBlock(Matrix4d parentXform) {
		return false;
	}

	@Override
	public boolean isShell() {
		return false;
	}

	@Override
	public boolean intersectsBox(IIsectFilter filter, Box3d box) {
		return true;
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin,
			Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) throws HaltException {
		for (IGeom geom : explode()) {
			geom.pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
		}
	}

	@Override
	public void find(ITest<AABox> tester, IResult<? super IPrimitive> result) throws HaltException {
		for (IGeom geom : explode()) {
			geom.find(tester, result);
		}
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result) throws HaltException {
		for (IGeom geom : explode()) {
			geom.getAll(result);
		}
	}

}
