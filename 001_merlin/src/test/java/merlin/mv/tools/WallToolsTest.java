package merlin.mv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.UnlicensedApp;
import merlin.data.egress.geom.EgressRoom;

/**
 * Job 26: a thin wall clicked across a room splits it in two; a thick wall drawn across a room
 * subtracts its strip, leaving two rooms with a gap between them.
 */
public class WallToolsTest
{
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
		MerlinApp app = UnlicensedApp.fresh();
		UnlicensedApp.addRectRoom(app, 0, 0, 10, 6);
		UnlicensedApp.topViewOfAll(app);
		ThinWallTool tool = UnlicensedApp.pickTool(app, ThinWallTool.class);
		UnlicensedApp.click(app, tool, 1, new Point3d(4, 0, 0));
		UnlicensedApp.click(app, tool, 1, new Point3d(4, 6, 0));
		UnlicensedApp.flushWorker(app.getData());
		List<EgressRoom> rooms = UnlicensedApp.rooms(app.getData());
		assertEquals(2, rooms.size());
		double area = 0;
		for (EgressRoom r : rooms)
			area += (r.getBounds().getMaxX() - r.getBounds().getMinX()) * (r.getBounds().getMaxY() - r.getBounds().getMinY());
		assertEquals(60, area, 0.5);
		assertTrue(walkable(rooms, new Point3d(1, 3, 0)));
		assertTrue(walkable(rooms, new Point3d(8, 3, 0)));
	}

	@Test
	public void thickWallSubtractsItsStrip() throws Exception
	{
		MerlinApp app = UnlicensedApp.fresh();
		UnlicensedApp.addRectRoom(app, 0, 0, 10, 6);
		UnlicensedApp.topViewOfAll(app);
		NewWallSubTool tool = UnlicensedApp.pickTool(app, NewWallSubTool.class);
		assertEquals(0.3, tool.props().getWidth(), 1e-9);
		UnlicensedApp.click(app, tool, 1, new Point3d(-2, 3, 0));
		UnlicensedApp.click(app, tool, 1, new Point3d(12, 3, 0));
		UnlicensedApp.flushWorker(app.getData());
		List<EgressRoom> rooms = UnlicensedApp.rooms(app.getData());
		assertEquals(2, rooms.size());
		assertTrue(walkable(rooms, new Point3d(5, 2.8, 0)));
		assertFalse(walkable(rooms, new Point3d(5, 3.15, 0)));
		assertTrue(walkable(rooms, new Point3d(5, 3.5, 0)));
	}
}
