/*
 * Checks the Hide, Show, FilterVisible and ShowAll hooks, and the floor combo, against two rooms
 * in a new model. Visibility is always read back through the entry point that EntryPointFactory
 * returns for the object, so the same check serves rooms and floors.
 */
package merlin.actions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import merlin.AppFixture;
import merlin.EntryPointFactory;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.FloorComboBox;
import merlin.gui.FloorComboModel;

/**
 * Job 16: Hide, Show, Filter and Show All on the selection, undoable; the floor combo's
 * <Show All> shows every floor again.
 */
public class VisibilityTest
{
	private static boolean visible(MerlinData data, Object o)
	{
		return EntryPointFactory.get(o).isVisible(data, o);
	}

	@Test
	public void hideShowFilterShowAll() throws Exception
	{
		MerlinData data = AppFixture.newModel();
		EgressRoom a = AppFixture.room(0, 0, 5, 5);
		EgressRoom b = AppFixture.room(10, 0, 15, 5);
		// With an empty selection Hide is disabled, but ShowAll stays enabled.
		AppFixture.select();
		assertFalse(Hide.UI_HOOK.isEnabled());
		assertTrue(ShowAll.UI_HOOK.isEnabled());

		AppFixture.select(a);
		AppFixture.run(Hide.UI_HOOK);
		assertFalse(visible(data, a));
		assertTrue(visible(data, b));
		// Undo restores a, so a hide is an undoable step.
		AppFixture.run(Undo.UI_HOOK_UNDO);
		assertTrue(visible(data, a));
		AppFixture.run(Hide.UI_HOOK);
		AppFixture.run(Show.UI_HOOK);
		assertTrue(visible(data, a));

		AppFixture.select(b);
		// With only b selected, Filter hides everything else, here room a.
		AppFixture.run(FilterVisible.UI_HOOK);
		assertFalse(visible(data, a));
		assertTrue(visible(data, b));

		AppFixture.run(ShowAll.UI_HOOK);
		assertTrue(visible(data, a));
		assertTrue(visible(data, b));
	}

	@Test
	public void undoShowAllWithAFloorPartlyHidden() throws Exception
	{
		MerlinData data = AppFixture.newModel();
		EgressRoom a = AppFixture.room(0, 0, 5, 5);
		EgressRoom b = AppFixture.room(10, 0, 15, 5);
		AppFixture.select(a);
		// Hiding a alone leaves the floor with one hidden and one visible member.
		AppFixture.run(Hide.UI_HOOK);
		// the floor's members differ: its own visibility is non-uniform
		AppFixture.run(ShowAll.UI_HOOK);
		// Undoing ShowAll must bring back each room's own state, a hidden and b visible, and redo
		// must show a again.
		AppFixture.run(Undo.UI_HOOK_UNDO);
		assertFalse(visible(data, a));
		assertTrue(visible(data, b));
		AppFixture.run(Undo.UI_HOOK_REDO);
		assertTrue(visible(data, a));
	}

	@Test
	public void showAllFloorsFromTheCombo() throws Exception
	{
		final MerlinData data = AppFixture.newModel();
		final Floor ground = data.activeFloor();
		AppFixture.room(0, 0, 4, 4);
		// drawn at 3 m, the room gets a floor of its own
		AppFixture.room(0, 0, 4, 4, 3);
		final Floor upper = data.floors.getFloors().get(1);
		final FloorComboBox combo = AppFixture.find(AppFixture.app().getMainFrame(), FloorComboBox.class);
		// The selection is made on the event thread and flushed before it is read; picking the
		// upper floor hides the ground floor.
		AppFixture.onEdt(new Runnable() { public void run() { combo.setSelectedItem(upper); } });
		AppFixture.flush();
		assertFalse(visible(data, ground));
		assertTrue(visible(data, upper));

		AppFixture.onEdt(new Runnable() { public void run() { combo.setSelectedItem(FloorComboModel.SHOW_ALL_ITEM); } });
		AppFixture.flush();
		assertTrue(visible(data, ground));
		assertTrue(visible(data, upper));
		// After the show-all item both floors are visible, yet the combo still holds the upper
		// floor, checked by identity.
		assertTrue(combo.getSelectedItem() == upper);
	}
}
