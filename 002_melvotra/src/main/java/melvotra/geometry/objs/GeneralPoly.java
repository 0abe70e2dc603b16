/*
 * Planar polygon made of one or more loops stored in one flat point array. Each entry in
 * loopOffsets marks where a loop starts, and the first loop is taken as the outer one for the
 * normal. Loop sizes come from consecutive offsets, with the last loop running to the end of the
 * array. Triangulation projects the points into the polygon's plane, feeds every loop edge to a 2D
 * mesh builder, fills even-odd, and maps the result back to 3D, reusing original points. Box
 * tests, picking and classification are handled by PolyUtil.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.delaunay.MeshBuilder;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.HashPool;

/**
 * General planar polygon
 */
public class GeneralPoly extends AFace implements IPolygon {
	static final long serialVersionUID = 1L;

	public final Point3d[] points;
	/**
	 * Start index of each loop in points. Sizes are computed as differences of consecutive
	 * offsets, so they must be ascending; checkLoopOffsets only checks range.
	 */
	public final int[] loopOffsets;

	public GeneralPoly(Collection<Point3d> points, int... loopOffsets) {
		this(points.toArray(new Point3d[points.size()]), loopOffsets);
	}

	public GeneralPoly(Point3d[] points, int... loopOffsets) {
		assert (points.length >= 3);
		assert (checkLoopOffsets(points, loopOffsets));
		this.points = points;
		this.loopOffsets = loopOffsets;
	}

	/**
	 * Flattens nested loops. For example, loops of 4 and 3 points give 7 points and offsets {0,
	 * 4}.
	 */
	public GeneralPoly(Point3d[][] points) {
		int totNumPoints = 0;
		for (int m = 0; m < points.length; m++) {
			totNumPoints += points[m].length;
		}
		this.points = new Point3d[totNumPoints];

		int loopOffset = 0;
		this.loopOffsets = new int[points.length];
		for (int m = 0; m < points.length; m++) {
			loopOffsets[m] = loopOffset;
			Point3d[] loop = points[m];
			for (int n = 0; n < loop.length; n++) {
				this.points[loopOffset + n] = loop[n];
			}
			loopOffset += points[m].length;
		}
	}

	/**
	 * Passes when every offset lies in [0, points.length). An empty offset list passes trivially.
	 */
	public static boolean checkLoopOffsets(Point3d[] points, int... loopOffsets) {
		for (int offset : loopOffsets) {
			if (offset < 0 || offset >= points.length)
				return false;
		}
		return true;
	}

	/**
	 * Swaps each point for the pool's equal instance. A new polygon, sharing loopOffsets, is built
	 * only if some reference changed.
	 */
	@Override
	public GeneralPoly optimize(HashPool<Point3d> pool) {
		boolean changed = false;
		Point3d[] npoints = new Point3d[points.length];
		for (int m = 0; m < points.length; m++) {
			npoints[m] = pool.getExisting(points[m]);
			changed |= npoints[m] != points[m];
		}
		return changed ? new GeneralPoly(npoints, loopOffsets) : this;
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		aabb.add(points);
		return aabb;
	}

	@Override
	public IDOG getDOG() {
		return IDOG.FREE;
	}

	@Override
	public GeneralPoly transform(Matrix4d xform, boolean quick) {
		// Transforming moves points but not loop structure, so the offsets array is shared with
		// the result.
		Point3d[] newPoints = GeomUtil.xformVerts(points, xform);
		return new GeneralPoly(newPoints, loopOffsets);
	}

	@Override
	public int getNumLoops() {
		return loopOffsets.length;
	}

	@Override
	public int getNumPoints(int loop) {
		assert (loop >= 0 && loop < loopOffsets.length);
		// With 7 points and offsets {0, 4}, loop 0 has 4 points and the last loop has 7 - 4 = 3.
		if (loop == loopOffsets.length - 1)
			return points.length - loopOffsets[loop];
		return loopOffsets[loop + 1] - loopOffsets[loop];
	}

	@Override
	public Point3d getPoint(int loop, int ix) {
		assert (loop >= 0 && loop < loopOffsets.length);
		return points[loopOffsets[loop] + ix];
	}

	@Override
	public Vector3d getNormal() {
		// Only the outer loop (points before the second offset) decides the normal, so holes
		// cannot tip it. A degenerate loop yields the zero vector instead of null.
		Point3d[] outerPoints = loopOffsets.length <= 1 ? points : Arrays.copyOf(points, loopOffsets[1]);
		Vector3d normal = Util3D.simplePolygonNormal(Arrays.asList(outerPoints), 1e-06);
		return normal == null ? GeomConstants.VEC3D_ZERO : normal;
	}

	@Override
	public void getBoundary(List<ICurve> boundary) {
		PolyUtil.getBoundary(boundary, this);
	}

	@Override
	public Mesh triangulate(double errorTol) {
		new MeshBuilder(1e-06);
		Map<Point2d, Point3d> localVertMap = new HashMap<Point2d, Point3d>();
		// The plane is fitted to all points. If no plane can be found, triangulate returns null.
		Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(points), 1e-06);
		if (plane == null)
			return null;
		// World-to-local flattens points into 2D; local-to-world lifts points the triangulator
		// creates back into the plane.
		Matrix4d wlXform = Util.getWorldToLocalXform(plane);
		Matrix4d lwXform = Util.getLocalToWorldXform(plane);

		// project the points into the polygon plane
		Point2d[] p2ds = new Point2d[points.length];
		MeshBuilder mb = new MeshBuilder(1e-06);
		for (int m = 0; m < points.length; m++) {
			Point2d xformed = Util3D.xform2d(wlXform, points[m]);
			// Keyed by the projected point so output vertices that match an input can be mapped
			// back to the original 3D instance.
			localVertMap.put(xformed, points[m]);
			p2ds[m] = xformed;
		}

		// Each loop's edges wrap around to the loop's first point, closing it.
		for (int m = 0; m < loopOffsets.length; m++) {
			int numVerts = getNumPoints(m);
			int begin = loopOffsets[m];
			for (int n = 0; n < numVerts; n++) {
				Point2d p1 = p2ds[begin + n];
				Point2d p2 = p2ds[begin + (n + 1) % numVerts];
				mb.addEdge(p1, p2);
			}
		}

		melvotra.delaunay.Mesh mesh = mb.build();
		// Even-odd fill makes inner loops holes. A failed triangulation returns null.
		boolean triangulated = mesh.triangulateEvenOdd(0, 0.0);
		if (!triangulated)
			return null;

		// map the 2d output back to world points, reusing the original ones where possible
		Map<Point3d, Integer> pointIxMap = new LinkedHashMap<Point3d, Integer>();
		TriangulatorInfo result = mesh.getOutput();
		int[] localWorldIxes = new int[result.points.length];
		for (int m = 0; m < result.points.length; m++) {
			Point2d p2d = result.points[m];
			Point3d p3d = localVertMap.get(p2d);
			// A vertex the triangulator added has no original, so it is lifted from local z = 0
			// into world space.
			if (p3d == null)
				p3d = Util3D.xform(lwXform, new Point3d(p2d.x, p2d.y, 0.0));
			// Output points that map to an equal 3D point collapse to a single index.
			Integer ix = pointIxMap.get(p3d);
			if (ix == null) {
				ix = pointIxMap.size();
				pointIxMap.put(p3d, ix);
			}
			localWorldIxes[m] = ix;
		}

		// Triangle indices are rewritten in place from triangulator indices to world indices.
		for (int m = 0; m < result.triangles.length; m++) {
			result.triangles[m] = localWorldIxes[result.triangles[m]];
		}

		return new Mesh(pointIxMap.keySet().toArray(new Point3d[pointIxMap.size()]), result.triangles, (byte) 2);
	}

	@Override
	public boolean intersectsBox(IIsectFilter filter, Box3d box) {
		return PolyUtil.intersectsBox(this, filter, box);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin,
			Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) throws HaltException {
		PolyUtil.pickPoints(this, isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
	}

	@Override
	public IFace.PointClassify classify(Point3d p, double tol) {
		return PolyUtil.classify(this, p, tol);
	}

}
