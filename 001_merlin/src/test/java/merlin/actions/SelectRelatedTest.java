package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import merlin.AppFixture;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;

/**
 * Job 18: Select Children, Select Referencing Objects, Select Occupants and Select Connected
 * Components on a row of three rooms joined by two doors, with an occupant in the first.
 */
public class SelectRelatedTest
{
	/**
	 * Sets compare the selection whatever order it comes in.
	 */
	private static HashSet<Object> set(Object... objs)
	{
		return new HashSet<Object>(Arrays.asList(objs));
	}

	@Test
	public void selectRelatedObjects() throws Exception
	{
		MerlinData data = AppFixture.newModel();
		EgressRoom a = AppFixture.room(0, 0, 4, 4);
		EgressRoom b = AppFixture.room(4, 0, 8, 4);
		EgressRoom c = AppFixture.room(8, 0, 12, 4);
		// Each door sits on the wall shared by two rooms, at x = 4 here and x = 8 next.
		EgressDoor ab = AppFixture.door(4, 1, 4, 2);
		EgressDoor bc = AppFixture.door(8, 1, 8, 2);
		EgressAgent occ = AppFixture.occupant(1, 1);

		// children of the floor
		AppFixture.select(data.activeFloor());
		AppFixture.run(SelectChildren.UI_HOOK);
		// This is containsAll, not equality: the floor's children are only required to include the
		// rooms and doors.
		assertTrue(data.selection.getSelected(Object.class).containsAll(set(a, b, c, ab, bc)));

		// occupants of the rooms
		AppFixture.select(a, b);
		AppFixture.run(SelectOccupants.UI_HOOK);
		// Only room a holds an occupant, so b adds nothing.
		assertEquals(set(occ), new HashSet<Object>(data.selection.getSelected(Object.class)));

		// the occupant refers to the profile
		OccProfile profile = occ.getProfile();
		AppFixture.select(profile);
		AppFixture.run(SelectReferencing.UI_HOOK);
		// The occupant is the only object that refers to this profile.
		assertEquals(set(occ), new HashSet<Object>(data.selection.getSelected(Object.class)));

		// adjacent components of the first door, then the whole graph from the first room
		AppFixture.select(ab);
		// The answer picks the scope that the action asks for.
		java.util.concurrent.Future<String> msg = AppFixture.answer("Immediately adjacent", "OK");
		AppFixture.run(SelectConnectedComps.UI_HOOK);
		msg.get(10, TimeUnit.SECONDS);
		// Immediately adjacent means the door and the two rooms it joins, but not c.
		assertEquals(set(ab, a, b), new HashSet<Object>(data.selection.getSelected(Object.class)));

		AppFixture.select(a);
		msg = AppFixture.answer("Entire graph", "OK");
		AppFixture.run(SelectConnectedComps.UI_HOOK);
		msg.get(10, TimeUnit.SECONDS);
		// Following both doors from room a reaches all three rooms.
		assertEquals(set(a, b, c, ab, bc), new HashSet<Object>(data.selection.getSelected(Object.class)));
	}
}
