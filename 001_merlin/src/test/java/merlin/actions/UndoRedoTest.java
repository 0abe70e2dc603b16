/*
 * Exercises the undo and redo hooks against rooms added through AppFixture. It reads their enabled
 * state and the NAME value the menu items show, and it counts how many steps can be taken back.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import merlin.AppFixture;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

/**
 * Job 14: Edit > Undo and Redo take back and replay a new room; the menu items follow the stacks,
 * and only the last ten steps are kept.
 */
public class UndoRedoTest
{
	@Test
	public void undoAndRedoANewRoom() throws Exception
	{
		MerlinData data = AppFixture.newModel();
		assertFalse(Undo.UI_HOOK_UNDO.isEnabled());
		EgressRoom room = AppFixture.room(0, 0, 5, 4);
		assertTrue(data.activeFloor().containsDeep(room));
		assertTrue(Undo.UI_HOOK_UNDO.isEnabled());
		assertEquals("Undo New Room", Undo.UI_HOOK_UNDO.getValue(UIHook.NAME));

		AppFixture.run(Undo.UI_HOOK_UNDO);
		assertFalse(data.activeFloor().containsDeep(room));
		assertTrue(Undo.UI_HOOK_REDO.isEnabled());
		assertEquals("Redo New Room", Undo.UI_HOOK_REDO.getValue(UIHook.NAME));

		AppFixture.run(Undo.UI_HOOK_REDO);
		assertTrue(data.activeFloor().containsDeep(room));
		// Redoing the only step empties the redo stack, which disables Redo again.
		assertFalse(Undo.UI_HOOK_REDO.isEnabled());
	}

	@Test
	public void onlyTheLastTenStepsAreKept() throws Exception
	{
		MerlinData data = AppFixture.newModel();
		// Eleven rooms make eleven "New Room" steps; with a ten-step limit the oldest is dropped,
		// so ten undos empty the stack and the first room stays on the floor.
		for (int i = 0; i < 11; i++)
			AppFixture.room(i * 2, 0, i * 2 + 1, 1);
		int undone = 0;
		while (Undo.canUndo()) {
			AppFixture.run(Undo.UI_HOOK_UNDO);
			undone++;
		}
		assertEquals(10, undone);
		assertEquals(1, data.activeFloor().getDeepMembers(EgressRoom.class).size());
	}
}
