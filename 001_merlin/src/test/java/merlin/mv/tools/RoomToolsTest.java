package merlin.mv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.AppFixture;
import merlin.data.egress.geom.EgressRoom;

import melvotra.geometry.AABox;

/**
 * Job 25: the rectangle and polygon room tools of the 3D view's tool bar, clicked in the top view,
 * add rooms to the model.
 */
public class RoomToolsTest
{
	@Test
	public void rectangleAndPolygonToolsAddRooms() throws Exception
	{
		AppFixture.newModel();
		// The fixture's room comes first, so the tools' rooms are at indices 1 and 2.
		AppFixture.room(0, 0, 20, 20);
		List<EgressRoom> rooms = AppFixture.rooms();
		assertEquals(1, rooms.size());
		AABox box = rooms.get(0).getBounds();
		assertEquals(20, box.getMaxX(), 1e-6);
		assertEquals(20, box.getMaxY(), 1e-6);
		AppFixture.topViewOfAll();

		// rectangle: press the first corner, press and release the second
		NewRectTool rect = AppFixture.pickTool(NewRectTool.class);
		AppFixture.click(rect, 1, new Point3d(25, 2, 0));
		AppFixture.click(rect, 1, new Point3d(29, 5, 0));
		AppFixture.flush();
		rooms = AppFixture.rooms();
		assertEquals(2, rooms.size());
		box = rooms.get(1).getBounds();
		// Clicks pass through the screen projection, hence the looser 0.2 tolerance.
		assertEquals(25, box.getMinX(), 0.2);
		assertEquals(29, box.getMaxX(), 0.2);
		assertEquals(5, box.getMaxY(), 0.2);

		// polygon: three vertices, the right button closes it
		NewPolyTool poly = AppFixture.pickTool(NewPolyTool.class);
		AppFixture.click(poly, 1, new Point3d(2, 25, 0));
		AppFixture.click(poly, 1, new Point3d(8, 25, 0));
		AppFixture.click(poly, 1, new Point3d(2, 31, 0));
		// The right button closes the triangle (2,25), (8,25), (2,31).
		AppFixture.click(poly, 3, new Point3d(2, 31, 0));
		AppFixture.flush();
		rooms = AppFixture.rooms();
		assertEquals(3, rooms.size());
		EgressRoom tri = rooms.get(2);
		assertTrue(tri.isWalkable(new Point3d(3, 26, 0)));
		// (7, 30) lies beyond the hypotenuse, where x + y = 33; (3, 26) lies inside.
		assertFalse(tri.isWalkable(new Point3d(7, 30, 0)));
	}
}
