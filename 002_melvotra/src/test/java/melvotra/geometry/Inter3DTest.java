/*
 * Checks the values Inter3D and Util3D return for segment crossings and nearest approaches, for
 * line, ray and segment hits on a plane, for nearest points, for signed angles about an axis, and
 * for a square's plane, area and containment. Each case uses numbers small enough to trace by
 * hand. A 1e-6 tolerance is passed to the methods, and EPS is used for the comparisons.
 * assertPoint compares a Point3d coordinate by coordinate within EPS.
 */
package melvotra.geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

/**
 * The intersection and proximity rules of Inter3D and Util3D that callers depend on.
 */
public class Inter3DTest {

	private static final double EPS = 1e-9;

	private static void assertPoint(double x, double y, double z, Point3d p) {
		assertEquals(x, p.x, EPS);
		assertEquals(y, p.y, EPS);
		assertEquals(z, p.z, EPS);
	}

	@Test
	public void crossingSegmentsMeetAtTheirParameters() {
		// The first segment runs along x from 0 to 4 and the second along y from −1 to 3 at x = 1;
		// they meet at (1,0,0), a quarter of the way along each, so both parameters are 0.25.
		double[] st = Inter3D.lineSegLineSegIntersection(new Point3d(0, 0, 0), new Point3d(4, 0, 0),
				new Point3d(1, -1, 0), new Point3d(1, 3, 0), 1e-6);
		assertArrayEquals(new double[] { 0.25, 0.25 }, st, EPS);
	}

	@Test
	public void skewOrSeparateSegmentsDoNotMeet() {
		// passing over each other 1 apart
		assertNull(Inter3D.lineSegLineSegIntersection(new Point3d(0, 0, 0), new Point3d(4, 0, 0),
				new Point3d(1, -1, 1), new Point3d(1, 3, 1), 1e-6));
		// the lines cross, but beyond the end of the second segment
		assertNull(Inter3D.lineSegLineSegIntersection(new Point3d(0, 0, 0), new Point3d(4, 0, 0),
				new Point3d(1, 1, 0), new Point3d(1, 3, 0), 1e-6));
	}

	@Test
	public void segmentProximityIsClampedToTheSegments() {
		// The first segment ends at x = 1 and the second crosses y from −1 to 1 at x = 3, z = 2;
		// the nearest pair is the end (1,0,0) of the first, t = 1, and the middle (3,0,2) of the
		// second, t = 0.5.
		double[] st = Inter3D.lineSegLineSegProximityT(new Point3d(0, 0, 0), new Point3d(1, 0, 0),
				new Point3d(3, -1, 2), new Point3d(3, 1, 2), 1e-6);
		assertArrayEquals(new double[] { 1, 0.5 }, st, EPS);
	}

	@Test
	public void linePlaneIntersection() {
		// 0·x + 0·y + 1·z − 2 = 0, that is the plane z = 2.
		Plane3d z2 = new Plane3d(0, 0, 1, -2);
		// From the origin along (1,1,2) the plane z = 2 is reached at t = 1, the point (1,1,2).
		assertPoint(1, 1, 2, Inter3D.linePlaneIntersection(new Point3d(0, 0, 0), new Vector3d(1, 1, 2), z2, 1e-6));
		// From z = 7 going down 2 per unit of the direction, z = 2 is reached after 5 / 2 = 2.5.
		assertEquals(2.5, Inter3D.linePlaneIntersectionT(new Point3d(0, 0, 7), new Vector3d(0, 0, -2), z2, 1e-6), EPS);
		// parallel: no hit
		assertNull(Inter3D.linePlaneIntersection(new Point3d(0, 0, 0), new Vector3d(1, 0, 0), z2, 1e-6));
		// The parameter form reports the parallel case as NaN rather than null.
		assertTrue(Double.isNaN(Inter3D.linePlaneIntersectionT(new Point3d(0, 0, 0), new Vector3d(1, 0, 0), z2, 1e-6)));
		// a ray only hits in front of its start, a line both ways
		assertNull(Inter3D.rayPlaneIntersection(new Point3d(0, 0, 0), new Vector3d(0, 0, -1), z2, 1e-6));
		// With direction (0,0,−1) the hit is at t = −2, behind the start, which a line accepts and
		// the ray above refuses.
		assertPoint(0, 0, 2, Inter3D.linePlaneIntersection(new Point3d(0, 0, 0), new Vector3d(0, 0, -1), z2, 1e-6));
		// a segment only when its ends are on both sides
		assertPoint(0, 0, 2, Inter3D.lineSegPlaneIntersection(new Point3d(0, 0, 0), new Point3d(0, 0, 4), z2, 1e-6));
		// Both ends, z = 0 and z = 1, lie below z = 2, so the segment never reaches the plane.
		assertNull(Inter3D.lineSegPlaneIntersection(new Point3d(0, 0, 0), new Point3d(0, 0, 1), z2, 1e-6));
	}

	@Test
	public void nearestPoints() {
		Point3d a = new Point3d(0, 0, 0), b = new Point3d(2, 0, 0);
		// (1,5,0) projects inside the segment onto (1,0,0); (7,1,0) projects past b and is clamped
		// to b, which is t = 1.
		assertPoint(1, 0, 0, Inter3D.nearestPointOnLineSeg(a, b, new Point3d(1, 5, 0)));
		assertPoint(2, 0, 0, Inter3D.nearestPointOnLineSeg(a, b, new Point3d(7, 1, 0)));
		assertEquals(1, Inter3D.nearestTOnLineSeg(a, b, new Point3d(7, 1, 0)), EPS);
		// on a line the parameter is in units of the direction and not clamped
		assertEquals(3.5, Inter3D.nearestTOnLine(a, new Vector3d(2, 0, 0), new Point3d(7, 1, 0)), EPS);
		assertEquals(3.5, Util3D.tOnLineSeg(a, b, new Point3d(7, 1, 0)), EPS);
		// From (1,5,0) to its nearest point (1,0,0) the distance is 5, squared 25.
		assertEquals(25, Inter3D.distSqToNearestPtOnLineSeg(a, b, new Point3d(1, 5, 0)), EPS);
		// The x axis and the line through (2,−1,1) along y come nearest at (2,0,0) and (2,0,1): t
		// = 2 on the first line and 1 on the second.
		double[] st = Inter3D.lineLineProximityT(new Point3d(0, 0, 0), new Vector3d(1, 0, 0),
				new Point3d(2, -1, 1), new Vector3d(0, 1, 0), 1e-6);
		assertArrayEquals(new double[] { 2, 1 }, st, EPS);
		// Parallel directions, (1,0,0) and (−3,0,0), have no single nearest pair, so the result is
		// null.
		assertNull(Inter3D.lineLineProximityT(new Point3d(0, 0, 0), new Vector3d(1, 0, 0),
				new Point3d(0, 1, 0), new Vector3d(-3, 0, 0), 1e-6));
	}

	@Test
	public void signedAnglesAboutAnAxis() {
		Vector3d x = new Vector3d(1, 0, 0), y = new Vector3d(0, 1, 0), z = new Vector3d(0, 0, 1);
		// Turning x onto y about z is +π/2 and y onto x is −π/2; angle0To2PI maps the latter into
		// [0, 2π) as 3π/2, and lineAngle gives 0 for opposite directions.
		assertEquals(Math.PI / 2, Util3D.angle(x, y, z), EPS);
		assertEquals(-Math.PI / 2, Util3D.angle(y, x, z), EPS);
		assertEquals(3 * Math.PI / 2, Util3D.angle0To2PI(y, x, z), EPS);
		assertEquals(0, Util3D.lineAngle(x, new Vector3d(-2, 0, 0)), EPS);
	}

	@Test
	public void polygonPlaneAndContainment() {
		Point3d[] sq = { new Point3d(0, 0, 1), new Point3d(2, 0, 1), new Point3d(2, 2, 1), new Point3d(0, 2, 1) };
		Plane3d plane = new Plane3d(sq);
		// The square lies in z = 1, so its plane is 0·x + 0·y + 1·z − 1 = 0.
		assertEquals(1, plane.z, EPS);
		assertEquals(-1, plane.w, EPS);
		// A 2 by 2 square has area 4.
		assertEquals(4, Util3D.simplePolygonArea(java.util.Arrays.asList(sq)), EPS);
		assertTrue(Inter3D.pointInPoly(1e-6, new Point3d(1, 1, 1), sq));
		// (2,1,1) lies on the edge x = 2 and counts as inside; (3,1,1) is beyond it, and (1,1,2)
		// is 1 off the plane, far more than 1e-6.
		assertTrue(Inter3D.pointInPoly(1e-6, new Point3d(2, 1, 1), sq));
		assertFalse(Inter3D.pointInPoly(1e-6, new Point3d(3, 1, 1), sq));
		assertFalse(Inter3D.pointInPoly(1e-6, new Point3d(1, 1, 2), sq));
		assertTrue(Util3D.isConvex(1e-6, sq));
	}
}
