package melvotra.scene3d.nativebuffered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import melvotra.geometry.AABox;

/**
 * Round trips between world and screen, and how orbit, reset and zoom move the camera, for both
 * camera kinds on an 800 by 600 view.
 */
public class CameraTest {

	private static final double EPS = 1e-6;

	private static void assertPoint(Point3d expected, Point3d actual, double eps) {
		assertEquals("x", expected.x, actual.x, eps);
		assertEquals("y", expected.y, actual.y, eps);
		assertEquals("z", expected.z, actual.z, eps);
	}

	/**
	 * Each point must map to a depth strictly between 0 and 1 and come back to itself from screen
	 * space.
	 */
	private static void checkRoundTrip(Camera cam) {
		Point3d[] pts = { new Point3d(0, 0, 0), new Point3d(1, 2, 0.5), new Point3d(-2, 1, -1),
				new Point3d(0.3, -1.7, 2) };
		for (Point3d p : pts) {
			Point3d screen = cam.worldToScreen(p);
			assertTrue(screen.z > 0 && screen.z < 1);
			assertPoint(p, cam.screenToWorld(screen), EPS);
		}
		// the reference point is seen at the centre of the view
		Point3d centre = cam.worldToScreen(cam.getReference());
		assertEquals(400, centre.x, EPS);
		assertEquals(300, centre.y, EPS);
	}

	@Test
	public void perspectiveRoundTrip() {
		Camera cam = new PerspectiveCamera(new Point3d(6, -8, 10), new Point3d(0, 0, 0), new Vector3d(0, 0, 1), 0.1, 1000, 65);
		cam.setViewportSize(800, 600);
		checkRoundTrip(cam);
		// a point nearer the eye along the same line of sight lies on the same pixel, less deep
		Point3d far = cam.worldToScreen(new Point3d(0, 0, 0));
		// (3,-4,5) is halfway from the eye (6,-8,10) to the origin, so it lies on the same ray.
		Point3d near = cam.worldToScreen(new Point3d(3, -4, 5));
		assertEquals(far.x, near.x, EPS);
		assertEquals(far.y, near.y, EPS);
		assertTrue(near.z < far.z);
	}

	@Test
	public void orthoRoundTrip() {
		OrthoCamera cam = new OrthoCamera(new Point3d(0, 0, 10), new Point3d(0, 0, 0), new Vector3d(0, 1, 0), 0, 100, 6);
		cam.setViewportSize(800, 600);
		checkRoundTrip(cam);
		// 600 pixels show the 6 units of the view height, at any depth
		assertEquals(1.0, cam.screenToWorld(100, new Point3d(1, 1, -5)), EPS);
		assertEquals(1.0, cam.screenToWorld(100, new Point3d(0, 0, 3)), EPS);
	}

	@Test
	public void orbitKeepsReferenceAndDistance() {
		Camera cam = new PerspectiveCamera(new Point3d(0, -10, 0), new Point3d(1, 0, 0), new Vector3d(0, 0, 1), 0.1, 1000, 65);
		double dist = cam.getDistance();
		Vector3d before = cam.getViewVector();
		// a quarter turn about the up direction of the view
		cam.orbit(90, 0, 1, 0);
		// Orbit turns about the reference point, which stays fixed.
		assertPoint(new Point3d(1, 0, 0), cam.getReference(), EPS);
		assertEquals(dist, cam.getDistance(), EPS);
		Vector3d view = cam.getViewVector();
		// Turning about the up axis z keeps the view horizontal, and a quarter turn makes it
		// perpendicular to before.
		assertEquals(0, view.z, EPS);
		assertEquals(0, view.dot(before), EPS);
		// three more quarter turns come back
		cam.orbit(270, 0, 1, 0);
		// 90 + 270 = 360 degrees returns the eye to its start.
		assertPoint(new Point3d(0, -10, 0), cam.getPosition(), 1e-6);
	}

	@Test
	public void resetFitsBox() {
		AABox box = new AABox(new Point3d(-3, 2, 0), new Point3d(17, 12, 4));
		for (Camera cam : new Camera[] {
				new PerspectiveCamera(new Point3d(0, 0, 1), new Point3d(0, 0, 0), new Vector3d(0, 1, 0), 0.1, 10000, 65),
				new OrthoCamera(new Point3d(0, 0, 1), new Point3d(0, 0, 0), new Vector3d(0, 1, 0), 0, 10000, 1) }) {
			// Both cameras start with unrelated settings, so reset alone has to frame the box.
			cam.reset(new Vector3d(0, 0, -1), new Vector3d(0, 1, 0), cam.ensureValidForReset(new AABox(box), 5), 800, 600);
			assertPoint(box.getCenter(), cam.getReference(), EPS);
			Point3d centre = cam.worldToScreen(box.getCenter());
			assertEquals(400, centre.x, EPS);
			assertEquals(300, centre.y, EPS);
			// Every corner must land inside the 800 by 600 view and within depth 0 to 1.
			for (Point3d corner : box.getVerts()) {
				Point3d s = cam.worldToScreen(corner);
				assertTrue(cam + " x " + s, s.x >= 0 && s.x <= 800);
				assertTrue(cam + " y " + s, s.y >= 0 && s.y <= 600);
				assertTrue(cam + " z " + s, s.z >= 0 && s.z <= 1);
			}
			// the box is wider than high in the view: its width takes most of the 800 pixels
			Point3d left = cam.worldToScreen(new Point3d(-3, 7, 4));
			Point3d right = cam.worldToScreen(new Point3d(17, 7, 4));
			assertTrue(right.x - left.x > 600);
		}
	}

	@Test
	public void zoomAboutPointKeepsPointUnderCursor() {
		Camera[] cams = {
				new PerspectiveCamera(new Point3d(0, 0, 20), new Point3d(0, 0, 0), new Vector3d(0, 1, 0), 0.1, 1000, 65),
				new OrthoCamera(new Point3d(0, 0, 20), new Point3d(0, 0, 0), new Vector3d(0, 1, 0), 0, 1000, 10) };
		for (Camera cam : cams) {
			cam.setViewportSize(800, 600);
			Point3d cursor = new Point3d(600, 450, 0);
			// In camera space this cursor's x and y are the pivot zoomAboutPoint takes.
			Point3d cam3d = cam.screenToCamera(cursor);
			// the point of the reference plane under the cursor
			Point3d world = cam.screenToWorld(new Point3d(cursor.x, cursor.y, cam.worldToScreen(new Point3d(0, 0, 0)).z));
			// World length covered by 100 pixels at that point, before the zoom.
			double before = cam.screenToWorld(100, world);
			cam.zoomAboutPoint(2, new Point2d(cam3d.x, cam3d.y));
			Point3d after = cam.worldToScreen(world);
			assertEquals(600, after.x, 1e-6);
			assertEquals(450, after.y, 1e-6);
			// and it is shown twice as large: 100 pixels cover half the world length they did
			assertEquals(before * 0.5, cam.screenToWorld(100, world), 1e-6);
		}
	}
}
