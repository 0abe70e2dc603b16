/*
 * Checks renaming in two ways and one rule about names. Rename... asks for the new name in a
 * prompt, and the rename can be undone. The tree's in-place editor renames the object it edits and
 * trims the typed name. A profile cannot take a name another profile already has; the action then
 * warns and leaves the name as it was. Prompts are answered through AppFixture.answer, whose
 * futures yield the message each prompt showed.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextField;

import org.junit.Test;

import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.treeview.TreeView;

/**
 * Job 20: Rename... asks for the new name (undoable); profile names stay unique; a name typed in
 * the tree's in-place editor renames the object too.
 */
public class RenameTest
{
	@Test
	public void renameByDialogAndInTheTree() throws Exception
	{
		MerlinData data = AppFixture.newModel();
		final EgressRoom room = AppFixture.room(0, 0, 4, 4);
		assertTrue(RenameAction.UI_HOOK.isEnabled());
		// Queues the answers "Lobby" and OK for the coming prompt; the future gives back that
		// prompt's message, checked below.
		Future<String> msg = AppFixture.answer("Lobby", "OK");
		AppFixture.run(RenameAction.UI_HOOK);
		assertEquals("Enter the new name:", msg.get(10, TimeUnit.SECONDS));
		assertEquals("Lobby", room.getName());
		AppFixture.run(Undo.UI_HOOK_UNDO);
		// Undo brings back the default name the new model's first room had.
		assertEquals("Room00", room.getName());

		// in the tree: the rename action starts the editor on the selected node
		final TreeView tv = AppFixture.app().getTreeView();
		AppFixture.onEdt(new Runnable() { public void run() {
			tv.getRenameAction(room).actionPerformed(null);
			// The trailing space is typed on purpose; the stored name is "Hall", so the editor
			// trims it.
			AppFixture.find(tv, JTextField.class).setText("Hall ");
			tv.stopEditing();
		} });
		AppFixture.flush();
		assertEquals("Hall", room.getName());
	}

	@Test
	public void profileNamesStayUnique() throws Exception
	{
		final MerlinData data = AppFixture.newModel();
		final OccProfile second = new OccProfile();
		second.setName("Staff");
		AppFixture.run(new AMerlinOp() { public void run(MerlinApp app, MerlinData d) {
			d.beginWrite();
			try
			{
				Undo.begin("New Profile");
				// Adds the profile at the end of the profiles list, inside one undo step and under
				// the write lock.
				AddObject.add(d, d.profiles, d.profiles.getMembers().size(), new OccProfile[] { second });
				Undo.end(d);
			}
			finally
			{
				d.endWrite();
			}
		} }, true);
		OccProfile first = data.profiles.getMembers(OccProfile.class).iterator().next();
		AppFixture.select(second);
		// Answers the rename prompt with the first profile's name, which is already taken.
		final Future<String> msg = AppFixture.answer(first.getName(), "OK");
		// AppFixture.run below does not return until the action ends, so the warning has to be
		// answered from another thread. That thread waits for the name prompt first, so the two
		// answers don't reach the wrong dialog.
		Future<String> warn = Executors.newSingleThreadExecutor().submit(new Callable<String>() {
			public String call() throws Exception
			{
				msg.get(10, TimeUnit.SECONDS);
				return AppFixture.answer("OK").get(10, TimeUnit.SECONDS);
			}
		});
		AppFixture.run(RenameAction.UI_HOOK);
		assertEquals("Not all objects could be renamed.", warn.get(10, TimeUnit.SECONDS));
		// The refused rename leaves the profile's old name in place.
		assertEquals("Staff", second.getName());
	}
}
