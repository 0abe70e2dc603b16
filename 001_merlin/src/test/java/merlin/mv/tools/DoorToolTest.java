package merlin.mv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.data.egress.geom.EgressDoor;
import merlin.geom.Geometry;

import melvotra.geometry.AABox;

/**
 * Job 28: a click of the door tool on the edge two rooms share puts a door between them; a click
 * on an outer edge puts an exit there.
 */
public class DoorToolTest
{
	private static List<EgressDoor> doors(MerlinApp app)
	{
		return new ArrayList<EgressDoor>(app.getData().floors.getDeepMembers(EgressDoor.class));
	}

	@Test
	public void doorBetweenRoomsAndExit() throws Exception
	{
		AppFixture.newModel();
		MerlinApp app = AppFixture.app();
		AppFixture.room(0, 0, 5, 6);
		AppFixture.room(5, 0, 10, 6);
		AppFixture.topViewOfAll();

		NewDoorTool tool = AppFixture.pickTool(NewDoorTool.class);
		// x = 5 is the edge the two rooms share.
		AppFixture.click(tool, 1, new Point3d(5, 3, 0));
		AppFixture.flush();
		List<EgressDoor> doors = doors(app);
		assertEquals(1, doors.size());
		EgressDoor d = doors.get(0);
		assertFalse(d.isExit());
		assertEquals(2, d.getConnections().size());
		AABox box = d.getBounds();
		assertEquals(5, box.getMinX(), 1e-6);
		// the door runs from the clicked point along the edge, as wide as the tool allows
		assertEquals(tool.props().getMaxWidth().getValue(Geometry.LENGTH_UNIT), d.getWidth(), 1e-6);
		assertEquals(d.getWidth(), box.getMaxY() - box.getMinY(), 1e-6);
		// The door covers the clicked y = 3.
		assertTrue(box.toString(), box.getMinY() < 3.1 && box.getMaxY() > 2.9);

		tool = AppFixture.pickTool(NewDoorTool.class);
		// x = 10 is an outer edge with only one room on it, so the door becomes an exit.
		AppFixture.click(tool, 1, new Point3d(10, 2, 0));
		AppFixture.flush();
		doors = doors(app);
		assertEquals(2, doors.size());
		assertTrue(doors.get(1).isExit());
		assertEquals(10, doors.get(1).getBounds().getMaxX(), 1e-6);
	}
}
