/*
 * Puts one occupant inside a room and one far outside every room. With nothing selected, Select
 * Invalid Objects must select just the outside one. The tree's renderer is then called directly
 * for that occupant, to check its label, its tooltip text and that its icon differs from the plain
 * occupant icon. Finally, with a valid floor selected, the action must be disabled.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;

import javax.swing.JLabel;
import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.AppFixture;
import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.treeview.TreeView;

/**
 * Job 19: an occupant outside every room is an error: Select Invalid Objects (with nothing
 * selected: the whole model) selects it, and the tree shows it with a marked icon and the error
 * in its tooltip.
 */
public class SelectInvalidTest
{
	@Test
	public void findTheOccupantOutsideTheRooms() throws Exception
	{
		final MerlinData data = AppFixture.newModel();
		AppFixture.room(0, 0, 4, 4);
		// A valid occupant inside the 4 by 4 room, so the action has to single out the invalid one
		// rather than select all occupants.
		AppFixture.occupant(1, 1);
		// The stray uses the model's first profile and behavior, so its only error is where it
		// stands.
		final EgressAgent stray = new EgressAgent(data.profiles.getMembers(OccProfile.class).iterator().next(),
			data.behaviors.getMembers(Behavior.class).iterator().next());
		stray.setName("stray");
		// (20, 20) is well outside the room's 0 to 4 range on both axes.
		stray.setLocation(new OccLocation(new Point3d(20, 20, 0)));
		AppFixture.run(new AMerlinOp() { public void run(MerlinApp app, MerlinData d) {
			d.beginWrite();
			try
			{
				d.agents.add(stray);
			}
			finally
			{
				d.endWrite();
			}
		} }, true);
		// Clears the selection, so the action checks the whole model.
		AppFixture.select();
		assertTrue(SelectInvalidObjs.UI_HOOK.isEnabled());
		AppFixture.run(SelectInvalidObjs.UI_HOOK);
		// Exactly one object is selected, and it is the stray.
		assertEquals(1, data.selection.getSelected(Object.class).size());
		assertTrue(data.selection.isSelected(stray));

		final TreeView tv = AppFixture.app().getTreeView();
		final Component[] cells = new Component[1];
		AppFixture.onEdt(new Runnable() { public void run() {
			// Renders the stray as an unselected, collapsed leaf in row 0 without focus, on the
			// event thread as Swing requires.
			cells[0] = tv.getCellRenderer().getTreeCellRendererComponent(tv, stray, false, false, true, 0, false);
		} });
		JLabel cell = (JLabel)cells[0];
		assertEquals("stray", cell.getText());
		assertTrue(cell.getToolTipText(), cell.getToolTipText().contains("Error: stray is not in a room."));
		// A different icon from the plain occupant icon marks the node as having an error.
		assertNotSame(EntryPointFactory.occupantIcon, cell.getIcon());

		// a valid selection leaves the action off
		AppFixture.select(data.activeFloor());
		assertFalse(SelectInvalidObjs.UI_HOOK.isEnabled());
	}
}
