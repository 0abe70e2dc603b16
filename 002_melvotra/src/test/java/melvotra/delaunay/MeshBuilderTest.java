/*
 * Builds meshes from closed loops of edges added to MeshBuilder, triangulates them with the
 * even-odd rule and checks the output's point count, index count and total triangle area. addLoop
 * joins each point to the next and the last back to the first. area sums half the absolute cross
 * product of each index triple, so it does not depend on the winding of the triangles.
 */
package melvotra.delaunay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.vecmath.Point2d;

import org.junit.Test;

/**
 * The Delaunay mesh of a few points, through MeshBuilder.
 */
public class MeshBuilderTest {

	private static double area(TriangulatorInfo ti) {
		double area = 0;
		for (int i = 0; i < ti.triangles.length; i += 3) {
			Point2d a = ti.points[ti.triangles[i]], b = ti.points[ti.triangles[i + 1]], c = ti.points[ti.triangles[i + 2]];
			// Half the absolute z part of (b − a) × (c − a); e.g. a = (0,0), b = (2,0), c = (2,1)
			// gives |2·1 − 0·0| / 2 = 1.
			area += Math.abs((b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y)) / 2;
		}
		return area;
	}

	private static void addLoop(MeshBuilder mb, Point2d... pts) {
		for (int i = 0; i < pts.length; i++) {
			// The modulo closes the loop: with four points, i = 3 joins pts[3] back to pts[0].
			mb.addEdge(pts[i], pts[(i + 1) % pts.length]);
		}
	}

	@Test
	public void squareGivesTwoTriangles() {
		MeshBuilder mb = new MeshBuilder(1e-6);
		addLoop(mb, new Point2d(0, 0), new Point2d(2, 0), new Point2d(2, 1), new Point2d(0, 1));
		Mesh mesh = mb.build();
		assertTrue(mesh.triangulateEvenOdd(0));
		TriangulatorInfo ti = mesh.getOutput();
		assertEquals(4, ti.points.length);
		// Six indices at three per triangle make two triangles.
		assertEquals(6, ti.triangles.length);
		assertEquals(2, area(ti), 1e-9);
	}

	@Test
	public void nearbyPointsAreWeldedAndHolesLeftOut() {
		MeshBuilder mb = new MeshBuilder(1e-6);
		addLoop(mb, new Point2d(0, 0), new Point2d(4, 0), new Point2d(4, 4), new Point2d(0, 4));
		// the hole's loop, its last corner off by less than the tolerance
		mb.addEdge(new Point2d(1, 1), new Point2d(3, 1));
		mb.addEdge(new Point2d(3, 1), new Point2d(3, 3));
		mb.addEdge(new Point2d(3, 3), new Point2d(1, 3));
		// Starts 1e-8 from (1,3), inside the 1e-6 tolerance, so it must weld onto that corner and
		// close the hole; 4 outer plus 4 hole corners give 8 points.
		mb.addEdge(new Point2d(1, 3 + 1e-8), new Point2d(1, 1));
		Mesh mesh = mb.build();
		assertTrue(mesh.triangulateEvenOdd(0));
		TriangulatorInfo ti = mesh.getOutput();
		assertEquals(8, ti.points.length);
		// Even-odd leaves the hole out: 16 for the 4 by 4 square minus 4 for the 2 by 2 hole.
		assertEquals(12, area(ti), 1e-9);
	}
}
