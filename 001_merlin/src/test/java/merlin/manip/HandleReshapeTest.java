package merlin.manip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.UnlicensedApp;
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
		MerlinApp app = UnlicensedApp.fresh();
		UnlicensedApp.addRectRoom(app, 0, 0, 10, 6);
		UnlicensedApp.topViewOfAll(app);
		// in the top view, the one Select/Edit tool also navigates
		UnlicensedApp.pressButton(app, "Select/Edit");
		MerlinCursorTool select = (MerlinCursorTool)app.getModelView().getTools().getCurrentTool();
		EgressRoom room = UnlicensedApp.rooms(app.getData()).get(0);

		UnlicensedApp.select(app, Collections.emptyList());
		UnlicensedApp.click(app, select, 1, new Point3d(5, 3, 0));
		UnlicensedApp.flushWorker(app.getData());
		assertTrue(app.getData().selection.isSelected(room));

		UnlicensedApp.drag(app, select, new Point3d(10, 6, 0), new Point3d(12, 8, 0));
		UnlicensedApp.flushWorker(app.getData());
		List<EgressRoom> rooms = UnlicensedApp.rooms(app.getData());
		assertEquals(1, rooms.size());
		AABox box = rooms.get(0).getBounds();
		assertEquals(box.toString(), 12, box.getMaxX(), 0.1);
		assertEquals(box.toString(), 8, box.getMaxY(), 0.1);
		assertEquals(box.toString(), 0, box.getMinX(), 1e-6);
		assertTrue(rooms.get(0).isWalkable(new Point3d(11, 7, 0)));
	}
}
