/*
 * Locates the triangle of a triangulation that holds a point by walking from a start triangle
 * across shared edges. Triangles are flat int arrays with three vertex indices per triangle, plus
 * a parallel array of three neighbor triangle numbers. Handle wraps a position in both arrays with
 * a rotation, and findTriangle steers it with GeomTests.orient2d until the point is inside or on
 * the current triangle, or the walk leaves the mesh. contains is a closed point-in-triangle test,
 * and the JUnit tests check the walk on meshes built by Mesh.
 */
package melvotra.delaunay;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.vecmath.Point2d;

import org.junit.Assert;
import org.junit.Test;

public class DnyUtil {

	/**
	 * INSIDE means strictly inside the returned triangle, ONVERT means equal to one of its
	 * vertices, and ONEDGE means an orientation tested by the walk was exactly zero.
	 */
	public static enum FindClass {
		INSIDE,
		ONVERT,
		ONEDGE
	}

	/**
	 * tri is a triangle number, that is the vertex offset divided by 3, not an offset into the
	 * triangle array.
	 */
	public static class FindResult {
		public final int tri;
		public final FindClass where;
		public FindResult(int tri, FindClass where) {
			super();
			this.tri = tri;
			this.where = where;
		}
		

	}
	public static FindResult findTriangle(TriangulatorInfo ti, Point2d p) {
		return findTriangle(Arrays.asList(ti.points), ti.triangles, ti.adjTris, p);
	}

	public static FindResult findTriangle(TriangulatorInfo ti, Point2d p, int startHint) {
		return findTriangle(Arrays.asList(ti.points), ti.triangles, ti.adjTris, p, startHint);
	}

	public static FindResult findTriangle(List<? extends Point2d> verts, int[] tris, int[] adj, Point2d p) {
		return findTriangle(verts, tris, adj, p, -1);
	}

	/**
	 * Walks toward p, stepping to a neighbor whenever p lies on the outer side of an edge. It
	 * returns the current triangle once p is inside or on it. A neighbor slot with no triangle
	 * gives a negative index, which ends the loop and yields null, meaning p is outside the mesh.
	 * Triangles must be counter-clockwise, because a positive orient2d is read as the inner side.
	 * An empty triangle array returns null at once.
	 */
	public static FindResult findTriangle(List<? extends Point2d> points, int[] triangles, int[] adj, Point2d p, int startHint) {

		if (triangles.length == 0) {
			return null;
		}

		int numTris = triangles.length/3;

		if (startHint < 0) {
			// sample about the cube root of the triangle count to pick a nearby start triangle
			int samples = 0;
			// Finds the smallest count whose cube reaches numTris: for 30 triangles, 3 cubed is 27
			// and 4 cubed is 64, so 4 samples are taken.
			while(samples*samples*samples < numTris) {
				samples++;
			}
			
			double minDistSq = Double.MAX_VALUE;
			int best = 0;
			// The fixed seed makes the sampled start, and so the whole walk, repeatable for the
			// same mesh and point.
			Random rand = new Random(0);
			for (int i=0; i < samples; i++) {
				int idx = (int)(rand.nextDouble() *numTris)*3;
				// Distance is measured only to the first vertex of each sampled triangle; idx is
				// already a vertex offset, a multiple of 3.
				Point2d test = points.get(triangles[idx+0]);
				double distSq = test.distanceSquared(p);
				if (distSq < minDistSq) {
					minDistSq = distSq;
					best = idx;
				}
			}

			startHint = best;
			
			
			
			// The loop checks only vertex C for equality, so this catches a sampled start whose A
			// or B equals p; a hint from the caller skips this check.
			if (points.get(triangles[startHint+0]).equals(p) || points.get(triangles[startHint+1]).equals(p)) {
				return new FindResult(startHint/3, FindClass.ONVERT);
			}
		} else {
			startHint *= 3;
		}

		Handle tri = new Handle(triangles, adj, startHint, 0);
		// The walk treats neighbors A, B and C as the triangles across edges A-B, B-C and C-A.
		// Crossing A-B first when p is strictly to its right lets the loop test only edges C-B and
		// A-C.
		if (GeomTests.orient2d(points.get(tri.getA()), points.get(tri.getB()), p) < 0) {
			int nbr = tri.getNeighborA();
			tri.moveToNeighbor(nbr);
		}
		
		while (tri.tri >= 0) {
			Point2d a = points.get(tri.getA());
			Point2d b = points.get(tri.getB());
			Point2d c = points.get(tri.getC());
			if (c.equals(p)) {
				return new FindResult(tri.tri/3, FindClass.ONVERT);
			}
			double orientB = GeomTests.orient2d(c, b, p);
			double orientC = GeomTests.orient2d(a, c, p);
			
			boolean moveToC = false;
			if (orientB > 0 ) {
				if (orientC > 0) {
					// Here p is outside both remaining edges, in the wedge beyond C. The sign of
					// (C - p) dotted with (B - A) picks the exit: neighbor C when positive,
					// neighbor B otherwise.
					double dot = (c.x - p.x) * (b.x - a.x) + (c.y - p.y) * (b.y - a.y);
					if (dot > 0) {
						moveToC = true;
					}
				} else { // orientC <= 0
					moveToC = false;					
				}
			} else { // orientB <= 0
				if (orientC > 0) {
					moveToC = true;
				} else { // orientC <=0 
					// p is outside neither edge, so a zero orientation puts it on edge B-C or C-A;
					// otherwise it is strictly inside.
					FindClass fc = (orientB == 0 || orientC == 0) ?
							FindClass.ONEDGE : FindClass.INSIDE;
					return new FindResult(tri.tri/3, fc);
				}
			}
			
			if (moveToC) {
				tri.moveToNeighbor(tri.getNeighborC());
			} else {
				tri.moveToNeighbor(tri.getNeighborB());
			}
		}
		return null;
	}
	
	/**
	 * tri is a vertex offset (triangle number times 3, negative off the mesh), and orient rotates
	 * which slot is A, with B and C following cyclically; for orient 2 the slots are A=2, B=0,
	 * C=1.
	 */
	public static class Handle {
		private final static int[] plus1mod3 = {1,2,0};
		private final static int[] plus2mod3 = {2,0,1};

		public final int[] tris;
		public final int[] adj;

		public int tri;
		public int orient;

		public Handle(int[] tris, int[] adj, int t, int o) {
			this.tris = tris;
			this.adj  = adj;
			this.tri  = t;
			this.orient = o;			
		}

		public int getA() {
			return tris[this.tri + this.orient];
		}

		public int getB() {
			return tris[this.tri + plus1mod3[this.orient]];
		}

		public int getC() {
			return tris[this.tri + plus2mod3[this.orient]];
		}
		
		/**
		 * Scales the stored triangle number by 3 into an offset; a negative slot stays negative,
		 * which stops the walk.
		 */
		public int getNeighborA() {
			return this.adj[this.tri + this.orient] * 3;
		}
		
		public int getNeighborB() {
			return this.adj[this.tri + plus1mod3[this.orient]] * 3;
		}
		
		public int getNeighborC() {
			return this.adj[this.tri + plus2mod3[this.orient]] * 3;
		}
		
		/**
		 * Sets orient to the slot whose adjacency points back to the triangle just left, so that
		 * triangle becomes neighbor A. Slot 0 is used when slots 1 and 2 don't match, and a
		 * negative neighbor is stored as is.
		 */
		public void moveToNeighbor(int neighbor) {
			int neighborOrient = 0;
			if (neighbor >= 0) {
				for (int o=1; o<3; o++) {
					if (this.adj[neighbor+o] *3 == this.tri) {
						neighborOrient = o;
						break;
					}
				}
			}
			this.tri = neighbor;
			this.orient = neighborOrient;
		}

	}
	
	/**
	 * tri is a triangle number, scaled here to an offset.
	 */
	public static boolean contains(Point2d[] points, int[] tris, int tri, Point2d p) {
		tri *= 3;
		Point2d a = points[tris[tri+0]];
		Point2d b = points[tris[tri+1]];
		Point2d c = points[tris[tri+2]];
		return contains(a, b, c, p);
	}
	
	/**
	 * Counts p on an edge or vertex as contained, because each orientation may be zero; a, b and c
	 * must be counter-clockwise.
	 */
	public static boolean contains(Point2d ta, Point2d tb, Point2d tc, Point2d p) {
		if (GeomTests.orient2d(ta, tb, p) >= 0 && 
						GeomTests.orient2d(tb, tc, p) >= 0 &&
						GeomTests.orient2d(tc, ta, p) >= 0) {
					return true;
		}
		return false;
	}
	
	/**
	 * coords holds x, y pairs, so its length must be even; returns null when triangulation fails.
	 */
	private static TriangulatorInfo testTriangulate(double... coords) {
		Mesh mesh = new Mesh();
		
		int m=0;
		while (m< coords.length) {
			double x = coords[m++];
			double y = coords[m++];
			mesh.addPoint(x, y);
		}
		
		
		if (!mesh.triangulateConvexHull(0)) {
			return null;
		}

		return mesh.getOutput(1);
		
	}
	@Test
	public void testFind1() {
		// In this triangle, (0.6,0.6) has y below x and lies inside triangle 0. (0.4,0.5) has y
		// above x, so the walk runs off the mesh and returns null.
		TriangulatorInfo ti = testTriangulate(0, 0, 1, 0, 1, 1);
		Assert.assertNotNull(ti);
		
		Point2d p = new Point2d(0.6, 0.6);
		FindResult tri = findTriangle(ti, p);
		Assert.assertNotNull(tri);
		Assert.assertSame(0, tri.tri);
		Assert.assertTrue(DnyUtil.contains(ti.points, ti.triangles, tri.tri, p));
		
		tri = findTriangle(ti, new Point2d(0.4, 0.5));
		Assert.assertNull(tri);
		
	}


	@Test
	public void testFind2() {
		// The extra point lies on the diagonal from (0,0) to (1,1), so the hull is unchanged and
		// (0.4,0.5) stays outside.
		TriangulatorInfo ti = testTriangulate(0, 0, 1, 0, 1, 1, 0.5, 0.5);
		Assert.assertNotNull(ti);
		
		Point2d p = new Point2d(0.6, 0.6);
		FindResult tri = findTriangle(ti, p);
		Assert.assertNotNull(tri);
		Assert.assertTrue(DnyUtil.contains(ti.points, ti.triangles, tri.tri, p));
		
		tri = findTriangle(ti, new Point2d(0.4, 0.5));
		Assert.assertNull(tri);
		
	}

	@Test
	public void testFind3() {
		double minx = 1;
		double maxx = 150;

		double miny = -29;
		double maxy = 34;
		double width = maxx - minx;
		double height = maxy - miny;
		

		Mesh mesh = new Mesh();
		mesh.addPoint(minx, miny);
		mesh.addPoint(maxx, miny);
		mesh.addPoint(maxx, maxy);
		mesh.addPoint(minx, maxy);
		
		
		mesh.addEdge(0, 1);
		mesh.addEdge(1, 2);
		mesh.addEdge(2, 3);
		mesh.addEdge(3, 0);
		
		mesh.setMaxArea(width*height/30.0);
		
		boolean triangulated = mesh.triangulateConvexHull(1, 30);
		Assert.assertTrue(triangulated);
		
		TriangulatorInfo ti = mesh.getOutput(1);
		
		Random rand = new Random(0);
		int numSamples = 100;
		int prevTri = -1;
		for (int m=0; m<numSamples; m++) {
			Point2d tp = new Point2d( 
					generateCoord(rand, minx, width), 
					generateCoord(rand, miny, height));
			// Each search starts from the previous result, passed as a triangle number; the first
			// search samples a start.
			FindResult fr = findTriangle(ti, tp, prevTri);
			Assert.assertNotNull(fr);
			boolean contains = DnyUtil.contains(ti.points, ti.triangles, fr.tri, tp);
			Assert.assertTrue(contains);
			prevTri = fr.tri;
		}
		
		// Both points lie outside the rectangle, so the walk runs off the mesh.
		Assert.assertNull(findTriangle(ti, new Point2d(-30, 40), prevTri));
		Assert.assertNull(findTriangle(ti, new Point2d(200, 0)));

	}
	private static double generateCoord(Random rand, double min, double width) {
		double randNum = rand.nextDouble();
		return min + width * randNum;
	}
}
