/*
 * Drives the wall tools through the app fixture on a single 10 by 6 room. Each test builds a new
 * model, switches to a top view, clicks the two wall ends and flushes before reading back the
 * rooms and probing walkability.
 */
package merlin.mv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.AppFixture;
import merlin.data.egress.geom.EgressRoom;

/**
 * Job 26: a thin wall clicked across a room splits it in two; a thick wall drawn across a room
 * subtracts its strip, leaving two rooms with a gap between them.
 */
public class WallToolsTest
{
	/**
	 * True when any room reports p walkable; an empty list gives false.
	 */
	private static boolean walkable(List<EgressRoom> rooms, Point3d p)
	{
		for (EgressRoom r : rooms) {
			if (r.isWalkable(p))
				return true;
		}
		return false;
	}

	@Test
	public void thinWallSplitsARoom() throws Exception
	{
		AppFixture.newModel();
		AppFixture.room(0, 0, 10, 6);
		AppFixture.topViewOfAll();
		ThinWallTool tool = AppFixture.pickTool(ThinWallTool.class);
		AppFixture.click(tool, 1, new Point3d(4, 0, 0));
		AppFixture.click(tool, 1, new Point3d(4, 6, 0));
		AppFixture.flush();
		List<EgressRoom> rooms = AppFixture.rooms();
		assertEquals(2, rooms.size());
		double area = 0;
		for (EgressRoom r : rooms)
			area += (r.getBounds().getMaxX() - r.getBounds().getMinX()) * (r.getBounds().getMaxY() - r.getBounds().getMinY());
		// The bounding boxes of the two halves must still cover the original 10 by 6 = 60 within
		// 0.5.
		assertEquals(60, area, 0.5);
		assertTrue(walkable(rooms, new Point3d(1, 3, 0)));
		assertTrue(walkable(rooms, new Point3d(8, 3, 0)));
	}

	@Test
	public void thickWallSubtractsItsStrip() throws Exception
	{
		AppFixture.newModel();
		AppFixture.room(0, 0, 10, 6);
		AppFixture.topViewOfAll();
		NewWallSubTool tool = AppFixture.pickTool(NewWallSubTool.class);
		assertEquals(0.3, tool.props().getWidth(), 1e-9);
		// Both clicks reach past the room's sides at x = 0 and x = 10, so the strip cuts it fully
		// across along y = 3.
		AppFixture.click(tool, 1, new Point3d(-2, 3, 0));
		AppFixture.click(tool, 1, new Point3d(12, 3, 0));
		AppFixture.flush();
		List<EgressRoom> rooms = AppFixture.rooms();
		assertEquals(2, rooms.size());
		// The points at 2.8 and 3.5 fall in the two remaining rooms, while 3.15, half the 0.3
		// width from the wall line, must not be walkable.
		assertTrue(walkable(rooms, new Point3d(5, 2.8, 0)));
		assertFalse(walkable(rooms, new Point3d(5, 3.15, 0)));
		assertTrue(walkable(rooms, new Point3d(5, 3.5, 0)));
	}
}
