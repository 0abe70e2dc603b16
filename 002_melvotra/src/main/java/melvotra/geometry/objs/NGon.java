/*
 * A polygon face with one closed loop, stored as an ordered array of 3D vertices. Bounding box,
 * transform and pooling work directly on that array. Boundary extraction, box tests, picking and
 * point classification hand this polygon to PolyUtil. Triangulation projects the vertices into a
 * local 2D frame of the plane computed from them, triangulates the edge loop by the even-odd rule,
 * and lifts the result back to 3D, reusing the original vertices wherever the projected points
 * match exactly. Transform builds a new polygon, and optimize builds one only when a vertex
 * changes.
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

public class NGon extends AFace implements IPolygon {
	static final long serialVersionUID = 1;

	/**
	 * Vertices of the only loop, in order; each vertex joins the next, and the last joins back to
	 * the first.
	 */
	public final Point3d[] points;
	
	public NGon(Collection<Point3d> points) {
		this(points.toArray(new Point3d[points.size()]));
	}
	
	/**
	 * The array is kept by reference, not copied, so later writes to it by the caller change this
	 * polygon.
	 */
	public NGon(Point3d... points) {
		assert points.length >= 3;
		this.points = points;
	}

	/**
	 * Returns this when every pool lookup gives back the same instance, so callers can detect "no
	 * change" by reference comparison.
	 */
	public NGon optimize(HashPool<Point3d> pool) {
		boolean changed = false;
		Point3d[] npoints = new Point3d[points.length];
		for (int m = 0; m < points.length; ++m) {
			npoints[m] = pool.getExisting(points[m]);
			// A reference comparison, not equals: it tests whether the pool returned a different
			// instance.
			changed |= npoints[m] != points[m];
		}
		
		return changed ? new NGon(npoints) : this;
	}

	public AABox getBoundingBox(AABox aabb) {
		aabb.add(points);
		return aabb;
	}

	public IDOG getDOG() {
		return IDOG.FREE;
	}

	public NGon transform(Matrix4d xform, boolean quick) {
		Point3d[] newPoints = new Point3d[points.length];
		
		for (int m = 0; m < points.length; ++m) {
			newPoints[m] = Util3D.xform(xform, points[m]);
		}
		
		return new NGon(newPoints);
	}

	public void getBoundary(List<ICurve> boundary) {
		PolyUtil.getBoundary(boundary, this);
	}

	public int getNumLoops() {
		return 1;
	}

	/**
	 * The loop index is ignored because there is exactly one loop.
	 */
	public int getNumPoints(int loop) {
		return points.length;
	}

	public Point3d getPoint(int loop, int ix) {
		return points[ix];
	}

	public Vector3d getNormal() {
		Vector3d normal = Util3D.simplePolygonNormal(Arrays.asList(points), 1e-6);
		// When no normal can be computed within 1e-6, the zero vector is returned instead of null.
		return normal == null ? GeomConstants.VEC3D_ZERO : normal;
	}

	public Mesh triangulate(double errorTol) {
		MeshBuilder mmb = new MeshBuilder(1e-6);
		
		// Maps each projected 2D point back to its exact original 3D vertex, so output points that
		// are input vertices avoid a round trip through the two transforms.
		Map<Point2d, Point3d> localVertMap =  new HashMap<Point2d, Point3d>();
		Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(points), 1e-6);
		
		// When no plane can be computed, the polygon cannot be triangulated and the result is
		// null.
		if (plane == null) {
			return null;
		}
		
		Matrix4d wlXform = Util.getWorldToLocalXform(plane);
		Matrix4d lwXform = Util.getLocalToWorldXform(plane);
		Point2d[] p2ds = new Point2d[points.length];
		
		MeshBuilder mb = new MeshBuilder(1e-6);
		for (int m = 0; m < points.length; ++m) {
			Point2d xformed = Util3D.xform2d(wlXform, points[m]);
			
			// If two vertices project to equal 2D points, the later one replaces the earlier in
			// this map.
			localVertMap.put(xformed, points[m]);
			p2ds[m] = xformed;
		}
		
		// The modulo adds the closing edge; with 4 points, m = 3 gives the edge from p2ds[3] to
		// p2ds[0].
		for (int m = 0; m < points.length; ++m) {
			Point2d p1 = p2ds[m];
			Point2d p2 = p2ds[(m + 1) % points.length];
			
			mb.addEdge(p1, p2);
		}
		
		melvotra.delaunay.Mesh mesh = mb.build();
		boolean triangulated = mesh.triangulateEvenOdd(0, 0);
		
		if (!triangulated) {
			return null;
		}
		
		// Insertion order gives each distinct 3D point an index equal to its position in the
		// keySet array built at the end, and equal points share one index.
		Map<Point3d, Integer> pointIxMap = new LinkedHashMap<Point3d, Integer>();
		TriangulatorInfo result = mesh.getOutput();
		
		int[] localWorldIxes = new int[result.points.length];
		for (int m = 0; m < result.points.length; ++m) {
			Point2d p2d = result.points[m];
			Point3d p3d = localVertMap.get(p2d);
			
			// Points the triangulator created itself have no original vertex, so they are lifted
			// back from the local plane at z = 0.
			if (p3d == null) {
				p3d = Util3D.xform(lwXform, new Point3d(p2d.x, p2d.y, 0));
			}
			
			// If output points 0 and 2 both resolve to the same 3D point, both receive index 0.
			Integer ix = pointIxMap.get(p3d);
			if (ix == null) {
				ix = pointIxMap.size();
				pointIxMap.put(p3d, ix);
			}
			
			localWorldIxes[m] = ix;
		}
		
		// Rewrites the triangulator's index array in place, from its own point order to the
		// deduplicated 3D order.
		for (int m = 0; m < result.triangles.length; ++m) {
			result.triangles[m] = localWorldIxes[result.triangles[m]];
		}
		
		return new Mesh(pointIxMap.keySet().toArray(new Point3d[pointIxMap.size()]), 
				result.triangles, (byte) 2);
	}

	public boolean intersectsBox(IIsectFilter filter, Box3d box) {
		return PolyUtil.intersectsBox(this, filter, box);
	}

	public void pickPoints(IIsectCollector isects, IIsectFilter filter,
			Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN,
			ITest<AABox> tester) throws HaltException {
		PolyUtil.pickPoints(this, isects, filter, source, 
							rayBegin, rayEnd, rayDirN, tester);
	}

	public PointClassify classify(Point3d p, double tol) {
		return PolyUtil.classify(this, p, tol);
	}
}
