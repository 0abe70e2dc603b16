package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.swing.AbstractButton;

import org.junit.Test;

import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.gui.FloorComboBox;
import merlin.gui.FloorComboModel;
import merlin.gui.NewFloorDlg;

import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;

/**
 * Job 22: the floor combo's <Add New...> opens the new floor dialog and makes a floor that takes
 * the rooms above it; choosing a floor in the combo or Set as Active Floor makes it the active
 * one (the others hidden); Sort into Floors moves a room to the floor it lies on; with the floor
 * options on, a room drawn above the floors gets a new floor.
 */
public class FloorsTest
{
	private static FloorComboBox combo() throws Exception
	{
		return AppFixture.find(AppFixture.app().getMainFrame(), FloorComboBox.class);
	}

	@Test
	public void addNewFloorActivateAndSort() throws Exception
	{
		MerlinData data = AppFixture.newModel();
		Floor ground = data.activeFloor();
		// Off first, so a room's height does not decide its floor until the option is turned on at
		// the end.
		setOption(data, FloorSort.AUTO_SELECT_FLOOR, false);
		EgressRoom low = AppFixture.room(0, 0, 4, 4);

		// without the auto-select floor option a room drawn at 3 m stays on the active floor
		EgressRoom high = AppFixture.room(0, 0, 4, 4, 3);

		final FloorComboBox combo = combo();
		// Choosing this item opens the new floor dialog instead of changing the active floor.
		AppFixture.onEdt(new Runnable() { public void run() { combo.setSelectedItem(FloorComboModel.NEW_FLOOR_ITEM); } });
		final NewFloorDlg dlg = AppFixture.waitFor(NewFloorDlg.class);
		AppFixture.onEdt(new Runnable() { public void run() {
			dlg.setFloorLoc(new UnitDouble(3, Geometry.LENGTH_UNIT));
			// Auto-resort off, so the high room stays on the ground floor until Sort into Floors;
			// the containsDeep check below depends on it.
			dlg.setAutoResort(false);
			// This check box makes the new floor the active one.
			AppFixture.button(dlg, "Set as active floor.").doClick();
			dlg.getButton(guiDialog.OK).doClick();
		} });
		AppFixture.flush();
		List<Floor> floors = data.floors.getFloors();
		assertEquals(2, floors.size());
		// The 3 m floor is expected second in the list, after the ground floor.
		Floor upper = floors.get(1);
		assertEquals(3, upper.getWorkingZ().getValue(Geometry.LENGTH_UNIT), 1e-9);
		assertSame(upper, data.activeFloor());
		assertSame(upper, combo.getSelectedItem());
		assertTrue(ground.containsDeep(high));

		// Sort into Floors moves the high room up
		AppFixture.select(high);
		assertTrue(SortByFloor.UI_HOOK.isEnabled());
		AppFixture.run(SortByFloor.UI_HOOK);
		assertTrue(upper.containsDeep(high));
		assertTrue(ground.containsDeep(low));

		// the combo back to the ground floor
		AppFixture.onEdt(new Runnable() { public void run() { combo.setSelectedItem(ground); } });
		AppFixture.flush();
		assertSame(ground, data.activeFloor());
		// Making ground active hides the other floors.
		assertEquals(Boolean.FALSE, upper.getProperty(MerlinData.VISIBILITY));

		// Set as Active Floor from the context menu
		AppFixture.select(upper);
		assertTrue(SetActiveFloor.UI_HOOK.isEnabled());
		AppFixture.run(SetActiveFloor.UI_HOOK);
		assertSame(upper, data.activeFloor());
		assertSame(upper, combo.getSelectedItem());
		// Checked as "not hidden" rather than TRUE, since an active floor's property may be TRUE
		// or unset.
		assertFalse(Boolean.FALSE.equals(upper.getProperty(MerlinData.VISIBILITY)));

		// with the floor options on, a room drawn 2.5 m above the top floor gets a new floor of its own
		setOption(data, FloorSort.AUTO_SELECT_FLOOR, true);
		// 5.5 m is 2.5 m above the 3 m floor, so the room gets a floor of its own at 5.5 m, third
		// in the list.
		EgressRoom top = AppFixture.room(0, 0, 4, 4, 5.5);
		assertEquals(3, data.floors.getFloors().size());
		Floor topFloor = data.floors.getFloors().get(2);
		assertEquals(5.5, topFloor.getWorkingZ().getValue(Geometry.LENGTH_UNIT), 1e-9);
		assertTrue(topFloor.containsDeep(top));
	}

	/**
	 * Changes a floor sort option under the write lock, released in finally even if set fails.
	 */
	private static <T> void setOption(final MerlinData data, final FloorSort.Prop<T> prop, final T value) throws Exception
	{
		AppFixture.run(new AMerlinOp() { public void run(MerlinApp app, MerlinData d) {
			d.beginWrite();
			try
			{
				d.floorSortOptions.set(prop, value);
			}
			finally
			{
				d.endWrite();
			}
		} }, true);
	}
}
