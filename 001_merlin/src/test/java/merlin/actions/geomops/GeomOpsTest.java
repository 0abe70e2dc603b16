/*
 * Runs the Merge, Separate and Close Gaps actions on rooms in a new model. The checks read the
 * room list afresh after each action and find rooms by a point inside them, so they never depend
 * on which room objects survive. Extents are then compared through each room's bounding box.
 */
package merlin.actions.geomops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.actions.CloseGapsAction;
import merlin.actions.Undo;
import merlin.builders.NewCompUtil;
import merlin.data.egress.geom.EgressRoom;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Model;

/**
 * Job 29: Model > Merge joins the selected rooms into one, Separate splits a room into its
 * disjoint parts, Close Gaps (its dialog answered with OK) cuts a room at a neck narrower than
 * the gap size.
 */
public class GeomOpsTest
{
	/**
	 * Returns the first room whose walkable area holds (x, y) at z 0, or null when none does.
	 */
	private static EgressRoom roomAt(List<EgressRoom> rooms, double x, double y)
	{
		for (EgressRoom r : rooms) {
			if (r.isWalkable(new Point3d(x, y, 0)))
				return r;
		}
		return null;
	}

	@Test
	public void mergeTouchingRooms() throws Exception
	{
		AppFixture.newModel();
		AppFixture.room(0, 0, 5, 6);
		AppFixture.room(5, 0, 10, 6);
		// This room starts at x 12, a 2 m gap from the second room's edge at 10, so it touches
		// neither of the other two.
		AppFixture.room(12, 0, 14, 6);
		List<EgressRoom> rooms = AppFixture.rooms();
		assertEquals(3, rooms.size());

		// the two touching rooms become one; the third, apart, stays as it is
		AppFixture.select(rooms.toArray());
		AppFixture.runHook(MergeGeom.UI_HOOK);
		rooms = AppFixture.rooms();
		assertEquals(2, rooms.size());
		EgressRoom merged = roomAt(rooms, 2, 3);
		// The same room answers at (2,3) and (8,3), and its bounds of 0..10 show it spans both
		// former rooms.
		assertTrue(merged == roomAt(rooms, 8, 3));
		AABox box = merged.getBounds();
		assertEquals(0, box.getMinX(), 1e-6);
		assertEquals(10, box.getMaxX(), 1e-6);
		assertFalse(merged == roomAt(rooms, 13, 3));
	}

	@Test
	public void separateSplitsDisjointParts() throws Exception
	{
		AppFixture.newModel();
		final MerlinApp app = AppFixture.app();
		// a room of two parts apart, put in the model through the data API
		final Model m = new Model();
		Plane3d plane = new Plane3d(0, 0, 1, 0);
		m.addPolygonFace(0, plane, new Point3d[] { new Point3d(0, 0, 0), new Point3d(4, 0, 0),
				new Point3d(4, 4, 0), new Point3d(0, 4, 0) });
		m.addPolygonFace(0, plane, new Point3d[] { new Point3d(6, 0, 0), new Point3d(9, 0, 0),
				new Point3d(9, 4, 0), new Point3d(6, 4, 0) });
		for (Object e : m.getEdges())
			((Edge)e).groups = new int[] { 1 };
		// The room is added in a worker op under the write lock and inside a "New Room" undo step;
		// get() waits, so the count below sees it.
		app.getData().pushWorkerOp(new Runnable() { public void run() {
			app.getData().beginWrite();
			try {
				Undo.begin("New Room");
				NewCompUtil.addEgressComp(app.getData(), new EgressRoom("Two Parts", m));
				Undo.end(app.getData());
			} finally {
				app.getData().endWrite();
			}
		} }).get();
		List<EgressRoom> rooms = AppFixture.rooms();
		assertEquals(1, rooms.size());

		AppFixture.select(rooms.toArray());
		AppFixture.runHook(SeparateGeom.UI_HOOK);
		rooms = AppFixture.rooms();
		assertEquals(2, rooms.size());
		// After Separate, the part at (2,2) ends at x 4 and the part at (7,2) starts at x 6, one
		// room per square.
		assertEquals(4, roomAt(rooms, 2, 2).getBounds().getMaxX(), 1e-6);
		assertEquals(6, roomAt(rooms, 7, 2).getBounds().getMinX(), 1e-6);
	}

	@Test
	public void closeGapsCutsANarrowNeck() throws Exception
	{
		AppFixture.newModel();
		AppFixture.room(0, 0, 4, 4);
		// This strip is only 0.1 m wide in y (1.95..2.05), so after the merge the single room has
		// a 0.1 m neck between two 4 by 4 squares.
		AppFixture.room(4, 1.95, 6, 2.05);
		AppFixture.room(6, 0, 10, 4);
		AppFixture.select(AppFixture.rooms().toArray());
		AppFixture.runHook(MergeGeom.UI_HOOK);
		List<EgressRoom> rooms = AppFixture.rooms();
		assertEquals(1, rooms.size());

		AppFixture.select(rooms.toArray());
		// run() returns at once; the dialog is answered with OK and the queue flushed before rooms
		// are read, and the cut relies on the dialog's default gap size being wider than 0.1 m.
		CloseGapsAction.UI_HOOK.run();
		AppFixture.pressInDialog("Close Gaps", "OK", null);
		AppFixture.flush();
		rooms = AppFixture.rooms();
		// More than two rooms are allowed; what matters is that the two squares end up in
		// different rooms.
		assertTrue(rooms.size() >= 2);
		assertTrue(roomAt(rooms, 2, 2) != null);
		assertTrue(roomAt(rooms, 8, 2) != null);
		assertFalse(roomAt(rooms, 2, 2) == roomAt(rooms, 8, 2));
	}
}
