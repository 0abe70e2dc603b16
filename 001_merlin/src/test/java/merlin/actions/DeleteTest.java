/*
 * Runs Edit > Delete through Delete.UI_HOOK on a new model each time. AppFixture.answer gives the
 * button to press on the next prompt and returns a Future of the prompt's text, so each test sets
 * up the answer before running the hook and then waits on that Future. Results are checked against
 * the active floor's deep contents, against undo, and against the model's profiles, floors and
 * agents.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import merlin.AppFixture;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;

import melvotra.units.UnitDouble;

/**
 * Job 15: Edit > Delete asks first, then removes the selection in one undo step; the entry
 * points' checks refuse to delete the last profile or the active floor.
 */
public class DeleteTest
{
	@Test
	public void deleteAfterConfirmingAndUndo() throws Exception
	{
		MerlinData data = AppFixture.newModel();
		EgressRoom a = AppFixture.room(0, 0, 5, 5);
		EgressRoom b = AppFixture.room(10, 0, 15, 5);
		AppFixture.select(a);
		assertTrue(Delete.UI_HOOK.isEnabled());

		// Answering "No" shows the confirmation text but must leave the room in place.
		Future<String> msg = AppFixture.answer("No");
		AppFixture.run(Delete.UI_HOOK);
		// One selected room and no selected groups give "1 object (0 groups)".
		assertEquals("Are you sure you want to remove 1 object (0 groups)?", msg.get(10, TimeUnit.SECONDS));
		assertTrue(data.activeFloor().containsDeep(a));

		msg = AppFixture.answer("Yes");
		AppFixture.run(Delete.UI_HOOK);
		msg.get(10, TimeUnit.SECONDS);
		assertFalse(data.activeFloor().containsDeep(a));
		assertTrue(data.activeFloor().containsDeep(b));
		// With the room gone, Delete is expected to be disabled.
		assertFalse(Delete.UI_HOOK.isEnabled());

		// One undo is enough to bring the room back.
		AppFixture.run(Undo.UI_HOOK_UNDO);
		assertTrue(data.activeFloor().containsDeep(a));
	}

	@Test
	public void theLastProfileAndTheActiveFloorStay() throws Exception
	{
		MerlinData data = AppFixture.newModel();
		// The new model's first profile is selected together with its only floor, which is also
		// the active floor.
		OccProfile profile = data.profiles.getMembers(OccProfile.class).iterator().next();
		AppFixture.select(profile, data.activeFloor());
		// The refusal is answered with OK, and its text has to mention the profile or the floor.
		Future<String> msg = AppFixture.answer("OK");
		AppFixture.run(Delete.UI_HOOK);
		String text = msg.get(10, TimeUnit.SECONDS);
		assertTrue(text, text.contains("profile") || text.contains("floor"));
		assertTrue(data.profiles.contains(profile));
		// Both survive: the profile is still a member and the model still has one floor.
		assertEquals(1, data.floors.getMembers().size());
	}

	@Test
	public void deletingAnotherFloorTakesItsOccupants() throws Exception
	{
		final MerlinData data = AppFixture.newModel();
		Floor ground = data.activeFloor();
		AppFixture.room(0, 0, 5, 5);
		EgressAgent a = AppFixture.occupant(2, 2);
		// The second floor is made inside its own undo step under the write wrapper, as the New
		// Floor action would make it.
		AppFixture.write(new Runnable() { public void run() {
			Undo.begin("New Floor");
			NewFloor.createFloor(data, new UnitDouble(3, Geometry.LENGTH_UNIT), true, false);
			Undo.end(data);
		} });
		// The ground floor, which holds the room and the occupant, is deleted while a second floor
		// remains.
		AppFixture.select(ground);
		Future<String> msg = AppFixture.answer("Yes");
		AppFixture.run(Delete.UI_HOOK);
		msg.get(10, TimeUnit.SECONDS);
		assertFalse(data.floors.contains(ground));
		// the occupants of the deleted floor's rooms go with it
		assertFalse(data.agents.containsDeep(a));
	}
}
