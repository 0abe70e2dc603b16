package merlin.mv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;

import melvotra.geometry.AABox;

/**
 * Job 27: the 1-point tools attach a stair or ramp to the clicked room edge, leading away and
 * up; the 2-point tools join an edge of one room to an edge of a higher room.
 */
public class StairRampToolsTest
{
	private static List<EgressCorridor> corridors(MerlinApp app)
	{
		return new ArrayList<EgressCorridor>(app.getData().floors.getDeepMembers(EgressCorridor.class));
	}

	private void check(boolean stairs, Class<? extends MerlinTool> onePt, Class<? extends MerlinTool> twoPt)
			throws Exception
	{
		AppFixture.newModel();
		MerlinApp app = AppFixture.app();
		AppFixture.room(0, 0, 10, 6);
		// The second room is at height 3, 6 to the right of the first.
		AppFixture.room(16, 0, 26, 6, 3);
		List<EgressRoom> rooms = AppFixture.rooms();
		AppFixture.topViewOfAll();

		// one point on the left edge of the lower room
		MerlinTool tool = AppFixture.pickTool(onePt);
		AppFixture.click(tool, 1, new Point3d(0, 3, 0));
		AppFixture.flush();
		List<EgressCorridor> corrs = corridors(app);
		assertEquals(1, corrs.size());
		EgressCorridor c = corrs.get(0);
		assertEquals(stairs, c instanceof EgressStair);
		assertSame(rooms.get(0), c.getRoom1());
		AABox box = c.getBounds();
		// The stair or ramp leads away from the left edge toward negative x and rises above z 0.
		assertEquals(0, box.getMaxX(), 1e-6);
		assertTrue(box.toString(), box.getMinX() < -0.5);
		assertTrue(box.toString(), box.getMaxZ() > 0.1);

		// two points: the lower room's right edge, then the higher room's left edge
		tool = AppFixture.pickTool(twoPt);
		AppFixture.click(tool, 1, new Point3d(10, 3, 0));
		// The second point is on the higher room's left edge at z 3.
		AppFixture.click(tool, 1, new Point3d(16, 3, 3));
		AppFixture.flush();
		corrs = corridors(app);
		assertEquals(2, corrs.size());
		c = corrs.get(1);
		assertEquals(stairs, c instanceof EgressStair);
		assertSame(rooms.get(0), c.getRoom1());
		assertSame(rooms.get(1), c.getRoom2());
		box = c.getBounds();
		assertEquals(10, box.getMinX(), 1e-6);
		assertEquals(16, box.getMaxX(), 1e-6);
		// It spans the gap from x 10 to 16 and climbs to z 3.
		assertEquals(3, box.getMaxZ(), 1e-6);
	}

	@Test
	public void stairTools() throws Exception
	{
		check(true, NewStairTool1Pt.class, NewStairTool2Pt.class);
	}

	@Test
	public void rampTools() throws Exception
	{
		check(false, NewRampTool1Pt.class, NewRampTool2Pt.class);
	}
}
