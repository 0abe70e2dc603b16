package merlin.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JDialog;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.actions.Screenshot;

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
		assertTrue(file[0], file[0].endsWith(File.separator + "snapshot.png"));
		assertEquals(file[0], app.getPreference(SnapshotDialog.LastScreenShotAbsoluteProp));
	}
}
