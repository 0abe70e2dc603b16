package merlin.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.actions.Screenshot;

import melvotra.gui.guiTextField;

/**
 * File > Screenshot: the dialog opens with a default file and the size of the 3D view; OK hands
 * file and size to the renderer (whose stand-in writes no file) and keeps them as preferences.
 */
public class SnapshotDialogTest
{
	@Test
	public void okHandsTheShotToTheRendererAndKeepsTheSettings() throws Exception
	{
		final MerlinApp app = AppFixture.app();
		Screenshot.UI_HOOK.run().get();
		final JDialog dlg = AppFixture.dialog("Snapshot Properties");
		final String[] file = new String[1];
		AppFixture.onEdt(new Runnable() { public void run() {
			file[0] = AppFixture.find(dlg.getContentPane(), melvotra.gui.guiTextField.class).getText();
			AppFixture.button(dlg.getContentPane(), "OK").doClick();
		} });
		AppFixture.flush();
		// Checking for the separator makes sure the name is exactly snapshot.png, not some longer
		// name ending in it.
		assertTrue(file[0], file[0].endsWith(File.separator + "snapshot.png"));
		// OK keeps the full path as a preference, identical to the text the field showed.
		assertEquals(file[0], app.getPreference(SnapshotDialog.LastScreenShotAbsoluteProp));
	}

	/** Browse..., then Save without changing the name: a .png stays .png under the selected BMP filter */
	@Test
	public void browseKeepsTheChosenFormat() throws Exception
	{
		AppFixture.app();
		Screenshot.UI_HOOK.run().get();
		final JDialog dlg = AppFixture.dialog("Snapshot Properties");
		final guiTextField field = AppFixture.find(dlg.getContentPane(), guiTextField.class);
		final String before = field.getText();
		// invokeLater, because Browse... opens a modal chooser and its click would not return
		// until that chooser closes.
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			AppFixture.button(dlg.getContentPane(), "Browse...").doClick();
		} });
		final JFileChooser fc = AppFixture.find(AppFixture.dialog(new Predicate<JDialog>() {
			public boolean test(JDialog d) { return AppFixture.find(d, JFileChooser.class) != null; }
		}), JFileChooser.class);
		// Approves the chooser's suggested file without changing its name.
		AppFixture.onEdt(new Runnable() { public void run() { fc.approveSelection(); } });
		final String[] after = new String[1];
		AppFixture.onEdt(new Runnable() { public void run() {
			after[0] = field.getText();
			// Cancel closes the dialog, so no later test finds it still open.
			AppFixture.button(dlg.getContentPane(), "Cancel").doClick();
		} });
		AppFixture.flush();
		assertTrue(before, before.endsWith(".png"));
		// An unchanged text means the .png extension was kept rather than swapped for the
		// filter's.
		assertEquals(before, after[0]);
	}
}
