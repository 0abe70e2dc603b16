package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Test;

import merlin.AppFixture;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.NewGroupDlg;
import merlin.treeview.Model;
import merlin.treeview.TreeView;

import melvotra.gui.guiDialog;

/**
 * Job 21: New Group under the active floor (it becomes the floor's working group), Change Group
 * through its dialog, a drop in the tree, and Sort Alphabetically.
 */
public class GroupsTest
{
	/**
	 * Member names in order, so that drops and sorts can be checked by position.
	 */
	private static List<String> names(Composite<?> c)
	{
		List<String> names = new ArrayList<String>();
		for (ICompElement e : c.getMembers())
			names.add(e.getName());
		return names;
	}

	@Test
	public void newGroupChangeGroupDropAndSort() throws Exception
	{
		final MerlinData data = AppFixture.newModel();
		final Floor floor = data.activeFloor();
		final EgressRoom a = AppFixture.room(0, 0, 4, 4);
		final EgressRoom b = AppFixture.room(10, 0, 14, 4);
		final EgressRoom c = AppFixture.room(20, 0, 24, 4);

		// New Group... with the floor selected
		AppFixture.select(floor);
		// Run on the model's worker, as the action is: the operation waits on a modal dialog and
		// would block the test thread.
		data.pushWorkerOp(new Runnable() { public void run() { NewGroup.UI_HOOK.getMerOp().run(merlin.MerlinApp.getApp(), data); } });
		final NewGroupDlg<?> dlg = AppFixture.waitFor(NewGroupDlg.class);
		AppFixture.onEdt(new Runnable() { public void run() {
			AppFixture.find(dlg, JTextField.class).setText("East Wing");
			dlg.getButton(guiDialog.OK).doClick();
		} });
		AppFixture.flush();
		// The new group becomes the selection.
		final Composite<?> group = (Composite<?>)data.selection.getSelected(Composite.class).iterator().next();
		assertEquals("East Wing", group.getName());
		assertTrue(floor.contains(group));
		assertSame(group, floor.getWorkingGeomGroup());

		// Change Group... moves the first room into it
		AppFixture.select(a);
		assertTrue(ChangeGroupAction.UI_HOOK.isEnabled());
		data.pushWorkerOp(new Runnable() { public void run() { ChangeGroupAction.UI_HOOK.getMerOp().run(merlin.MerlinApp.getApp(), data); } });
		final ChangeGroupAction.GroupChooserDlg chooser = AppFixture.waitFor(ChangeGroupAction.GroupChooserDlg.class);
		AppFixture.onEdt(new Runnable() { public void run() {
			AppFixture.find(chooser, JComboBox.class).setSelectedItem(group);
			chooser.getButton(guiDialog.OK).doClick();
		} });
		AppFixture.flush();
		assertTrue(group.contains(a));
		assertFalse(floor.contains(a));

		// dragging the third room onto the group in the tree
		final Model model = (Model)AppFixture.app().getTreeView().getModel();
		// The room's tree path as a list, the form canDrop and drop take.
		final List<Object> from = new ArrayList<Object>(Arrays.asList(model.getPath(c)));
		assertTrue(model.canDrop(from, group));
		// A room cannot be dropped onto the profiles.
		assertFalse(model.canDrop(from, data.profiles));
		// Index 0 puts c before a, which was moved into the group earlier.
		AppFixture.onEdt(new Runnable() { public void run() { model.drop(from, group, 0); } });
		AppFixture.flush();
		assertEquals(Arrays.asList(c.getName(), a.getName()), names(group));

		// Sort Alphabetically: groups first, then by name
		AppFixture.select(group);
		AppFixture.run(SortAlphaAction.UI_HOOK);
		assertEquals(Arrays.asList(a.getName(), c.getName()), names(group));
		AppFixture.select(floor);
		AppFixture.run(SortAlphaAction.UI_HOOK);
		// The floor now holds the group and b; a and c are inside the group.
		assertEquals(Arrays.asList("East Wing", b.getName()), names(floor));
		// Two undos, one for each sort: the floor first, then the group back to c, a.
		AppFixture.run(Undo.UI_HOOK_UNDO);
		AppFixture.run(Undo.UI_HOOK_UNDO);
		assertEquals(Arrays.asList(c.getName(), a.getName()), names(group));
	}

	@Test
	public void changeGroupIntoALaterGroupKeepsTheTreeFollowing() throws Exception
	{
		final TreeView tv = AppFixture.app().getTreeView();
		final Model model = (Model)tv.getModel();
		// the floor's and the group's events come in hash order: ten new floors and groups make the
		// wrong order all but certain
		for (int i = 0; i < 10; i++)
		{
			// A new model each round, so floor and group are new objects with new hash codes.
			final Floor floor = AppFixture.newModel().activeFloor();
			final EgressRoom room = AppFixture.room(0, 0, 4, 4);
			AppFixture.write(new Runnable() { public void run() { floor.add(floor.newGroup("West Wing")); } });
			final Composite<?> group = (Composite<?>)floor.getMembers(Composite.class).iterator().next();
			final List<Object> from = new ArrayList<Object>(Arrays.asList(model.getPath(room)));
			AppFixture.onEdt(new Runnable() { public void run() {
				// The floor is expanded before the drop so the tree has visible rows to update
				// when the events come.
				tv.expandPath(model.getPath(floor));
				model.drop(from, group, 0);
			} });
			AppFixture.flush();
			AppFixture.onEdt(new Runnable() { public void run() { tv.expandPath(model.getPath(group)); } });
			// The room must be on the row right after the group: the tree followed the move.
			assertEquals(model.getPath(room), tv.getPathForRow(tv.getRowForPath(model.getPath(group)) + 1));
			// a click on the floor in the tree selects it in the model
			AppFixture.onEdt(new Runnable() { public void run() { tv.setSelectionPath(model.getPath(floor)); } });
			AppFixture.flush();
			assertTrue(AppFixture.data().selection.isSelected(floor));
		}
	}
}
