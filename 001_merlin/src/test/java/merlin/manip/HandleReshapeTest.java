package merlin.manip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.data.egress.geom.EgressRoom;
import merlin.mv.tools.MerlinCursorTool;

import melvotra.geometry.AABox;

/**
 * Job 31: with the Select/Edit tool, a click selects a room and shows its vertex handles; dragging
 * a corner handle reshapes the room.
 */
public class HandleReshapeTest
{
	@Test
	public void dragACornerHandle() throws Exception
	{
		AppFixture.newModel();
		MerlinApp app = AppFixture.app();
		// A 10 x 6 room at the origin, so one corner handle sits at (10, 6).
		AppFixture.room(0, 0, 10, 6);
		AppFixture.topViewOfAll();
		// in the top view, the one Select/Edit tool also navigates
		AppFixture.pressButton("Select/Edit");
		MerlinCursorTool select = (MerlinCursorTool)app.getModelView().getTools().getCurrentTool();
		EgressRoom room = AppFixture.rooms().get(0);

		AppFixture.select();
		// A click at the room's centre, (5, 3), selects it.
		AppFixture.click(select, 1, new Point3d(5, 3, 0));
		AppFixture.flush();
		assertTrue(app.getData().selection.isSelected(room));

		// Dragging the corner from (10, 6) to (12, 8) grows the room to 12 x 8. MinX must stay 0,
		// and (11, 7) lies only in the grown room.
		AppFixture.drag(select, new Point3d(10, 6, 0), new Point3d(12, 8, 0));
		AppFixture.flush();
		List<EgressRoom> rooms = AppFixture.rooms();
		assertEquals(1, rooms.size());
		AABox box = rooms.get(0).getBounds();
		assertEquals(box.toString(), 12, box.getMaxX(), 0.1);
		assertEquals(box.toString(), 8, box.getMaxY(), 0.1);
		assertEquals(box.toString(), 0, box.getMinX(), 1e-6);
		assertTrue(rooms.get(0).isWalkable(new Point3d(11, 7, 0)));
	}
}
