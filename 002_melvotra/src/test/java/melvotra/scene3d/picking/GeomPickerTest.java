/*
 * Picks through GeomPicker against a hand-made scene of two 2 by 2 squares at different heights,
 * seen by a perspective camera above them at z = 10. Root answers a box test by marking each
 * square whose bounds are not outside it. Square meets the pick ray with its plane and reports a
 * face hit only within its bounds. Surface and newView give the picker an 800 by 600 view. The
 * tests check that the nearer square wins whatever order Root lists them in, that the far square
 * is hidden behind the near one, and that a pixel off both squares picks nothing.
 */
package melvotra.scene3d.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.nativebuffered.Scene;
import melvotra.scene3d.nativebuffered.SceneLayout;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.nativebuffered.Viewport;

public class GeomPickerTest {

	/** A square face parallel to the xy plane. */
	private static class Square implements IPickable {
		final double z;
		final AABox bounds;

		Square(double z) {
			this.z = z;
			bounds = new AABox(new Point3d(-1, -1, z), new Point3d(1, 1, z));
		}

		public void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d start,
				Point3d end, Vector3d dir, ITest<AABox> stopTest) throws HaltException {
			// Nothing is reported when the filter refuses the square or faces, or when the ray
			// runs parallel to the plane, since dir.z = 0 would divide by zero.
			if (!filter.acceptPickObject(this) || !filter.acceptGeomType(GeomType.FACE) || dir.z == 0)
				return;
			// Solves start.z + t·dir.z = z; e.g. a start at z = 10 with dir.z = −1 reaches z = 3
			// at t = 7.
			double t = (z - start.z) / dir.z;
			Point3d p = new Point3d(start);
			p.scaleAdd(t, dir, start);
			// t ≥ 0 keeps only hits in front of the start; the x and y checks keep the point on
			// the square.
			if (t >= 0 && Math.abs(p.x) <= 1 && Math.abs(p.y) <= 1)
				collector.add(this, p, GeomType.FACE);
		}

		/**
		 * Box picks and getAll take the whole square whenever the filter accepts it, without
		 * looking at the box.
		 */
		public void pickBox(IBoxCollector collector, IIsectFilter filter, Box3d box) throws HaltException {
			if (filter.acceptPickObject(this))
				collector.add(this);
		}

		public void getAll(IBoxCollector collector, IIsectFilter filter) throws HaltException {
			if (filter.acceptPickObject(this))
				collector.add(this);
		}
	}

	private static class Root implements IPickRoot {
		final List<Square> squares;

		Root(Square... squares) {
			this.squares = Arrays.asList(squares);
		}

		public void find(ITest<AABox> test, IResult<IPickable> result) {
			// A HaltException from the result ends the walk early; it is caught here because find
			// declares no exception.
			try {
				for (Square s : squares) {
					Containment c = test.test(s.bounds);
					if (c != Containment.OUTSIDE)
						result.mark(s, c);
				}
			} catch (HaltException e) {
			}
		}

		/**
		 * Each query answers one fixed value whatever the object, so only the squares' geometry
		 * tells them apart.
		 */
		public boolean isVisible(Object obj) {
			return true;
		}

		public boolean isVisible(Object obj, Point3d p) {
			return true;
		}

		public boolean isWireframe(Object obj) {
			return false;
		}

		public boolean testOcclusion(Object obj) {
			return true;
		}

		public int compare(Object o1, Object o2) {
			return 0;
		}
	}

	/** A surface of fixed size that draws nothing. */
	private static class Surface implements IRenderSurface {
		private SceneLayout d_layout;

		public Integer getKey() { return 1; }
		public int getWidth() { return 800; }
		public int getHeight() { return 600; }
		public SceneLayout getLayout() { return d_layout; }
		public void setLayout(SceneLayout layout) { d_layout = layout; }
		public void updateLayout() { }
		public void repaint() { }
		public void render() { }
		public void render(Viewport vp) { }
		public void pauseRender() { }
		public void resumeRender() { }
		public void resumeRender(boolean render) { }
	}

	private static View newView() {
		// The eye sits just off the z axis above both squares, looking at the origin.
		PerspectiveCamera cam = new PerspectiveCamera(new Point3d(0.2, -0.3, 10), new Point3d(0, 0, 0), new Vector3d(0, 1, 0), 0.1, 100, 60);
		cam.setViewportSize(800, 600);
		Scene scene = new Scene();
		scene.setCamera(cam);
		return new View(new Surface(), scene);
	}

	@Test
	public void picksNearerOfTwo() {
		Square low = new Square(-2);
		Square high = new Square(3);
		View view = newView();
		Point2d centre = new Point2d(400, 300);
		// Both list orders are tried so that the winner can't come from Root's order.
		for (Square[] order : new Square[][] { { low, high }, { high, low } }) {
			GeomPicker picker = new GeomPicker(new Root(order), view);
			// The centre pixel's ray runs from the eye through the origin, meeting z = 3 at (0.06,
			// −0.09) and z = −2 at (−0.04, 0.06), both within the squares.
			IsectInfo hit = picker.pickClosest(GeomPicker.Mode.PICK, centre, 0);
			assertSame(high, hit.obj);
			assertEquals(3, hit.isectPoint.z, 1e-6);
			// the far face is hidden behind the near one
			assertEquals(1, picker.pick(GeomPicker.Mode.PICK, centre, 0).size());
		}
	}

	@Test
	public void picksNothingBesideTheFaces() {
		GeomPicker picker = new GeomPicker(new Root(new Square(-2), new Square(3)), newView());
		// Pixel (5, 5), near a corner of the view, must give null rather than a hit.
		assertNull(picker.pickClosest(GeomPicker.Mode.PICK, new Point2d(5, 5), 0));
	}
}
