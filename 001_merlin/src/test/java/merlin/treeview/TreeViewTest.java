package merlin.treeview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.tree.TreePath;

import org.junit.Test;

import merlin.AppFixture;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.ProfilesDlg;

import melvotra.gui.guiDialog;

/**
 * Job 23: the tree's selection follows the model's (which the 3D view shows) and the other way
 * round; Collapse All and Expand All; a double click on a selected node opens its properties.
 */
public class TreeViewTest
{
	@Test
	public void selectionExpansionAndDoubleClick() throws Exception
	{
		final MerlinData data = AppFixture.newModel();
		final EgressRoom a = AppFixture.room(0, 0, 4, 4);
		final EgressRoom b = AppFixture.room(10, 0, 14, 4);
		final TreeView tv = AppFixture.app().getTreeView();
		final Model model = (Model)tv.getModel();

		// the model's selection shows in the tree
		AppFixture.select(a);
		// The model's selection must show as exactly one tree path, that of a.
		assertArrayEquals(new TreePath[] { model.getPath(a) }, tv.getSelectionPaths());

		// a click in the tree selects in the model
		AppFixture.onEdt(new Runnable() { public void run() { tv.setSelectionPath(model.getPath(b)); } });
		AppFixture.flush();
		// Compared as sets, so order does not matter; selecting b in the tree leaves only b
		// selected in the model.
		assertEquals(new HashSet<Object>(Arrays.asList(b)), new HashSet<Object>(data.selection.getSelected(Object.class)));

		// Collapse All, Expand All
		AppFixture.onEdt(new Runnable() { public void run() { tv.getCollapseAllButton().doClick(); } });
		assertFalse(tv.isExpanded(model.getPath(data.floors)));
		AppFixture.onEdt(new Runnable() { public void run() { tv.getExpandAllButton().doClick(); } });
		assertTrue(tv.isExpanded(model.getPath(data.activeFloor())));

		// double click on a selected profile: its properties
		final OccProfile profile = data.profiles.getMembers(OccProfile.class).iterator().next();
		AppFixture.select(profile);
		AppFixture.onEdt(new Runnable() { public void run() {
			// Scrolling first makes getPathBounds give the node's on-screen bounds.
			TreePath path = model.getPath(profile);
			tv.scrollPathToVisible(path);
			Rectangle r = tv.getPathBounds(path);
			// Two MOUSE_CLICKED events at the node's centre, the second with click count 2, make
			// up the double click.
			for (int clicks = 1; clicks <= 2; clicks++)
				tv.dispatchEvent(new MouseEvent(tv, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					r.x + r.width / 2, r.y + r.height / 2, clicks, false, MouseEvent.BUTTON1));
		} });
		// The dialog can open after this event, so the test waits for it instead of looking it up
		// at once.
		final ProfilesDlg dlg = AppFixture.waitFor(ProfilesDlg.class);
		AppFixture.onEdt(new Runnable() { public void run() { dlg.getButton(guiDialog.CANCEL).doClick(); } });
		AppFixture.flush();
		assertFalse(dlg.isShowing());
	}
}
