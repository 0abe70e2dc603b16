/*
 * Checks the program's start through the shared app fixture. The first test does its Swing work
 * inside one onEdt block, keeps the results in an array and asserts on them once that block has
 * returned. The second test looks up the activation dialog by its title and expects the licence
 * manager to exist but not to be authorized.
 */
package merlin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.awt.Dimension;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JMenuBar;

import org.junit.Test;

/**
 * The program's start: the main window with its menus, the command line's -D, -sz and file
 * arguments, and the licence check that refuses (its activation dialog stays open).
 */
public class StartTest
{
	@Test
	public void windowMenusAndCommandLine() throws Exception
	{
		final MerlinApp app = AppFixture.app();
		final File model = File.createTempFile("start", ".pth");
		model.deleteOnExit();
		// Slots for the menu titles, the file procArgs returns and the frame size after -sz, so
		// the checks can run outside the event-thread block.
		final Object[] out = new Object[3];
		AppFixture.onEdt(new Runnable() { public void run() {
			JMenuBar bar = app.getMainFrame().getJMenuBar();
			String[] names = new String[bar.getMenuCount()];
			for (int i = 0; i < names.length; ++i)
				names[i] = bar.getMenu(i).getText();
			out[0] = names;
			// A -D argument without "=" still sets its key, to the empty string, as the
			// StartTest.flag assertion expects.
			app.updatePreferences(new String[] { "-DStartTest.key=val", "-DStartTest.flag" });
			// Taken before procArgs applies -sz640x480, so it can be restored afterwards.
			Dimension size = app.getMainFrame().getSize();
			// The size, a model path and an unrecognised -other flag go in together; procArgs is
			// expected to return the model's File and to resize the frame to 640 by 480.
			out[1] = app.procArgs(new String[] { "-sz640x480", model.getPath(), "-other" });
			out[2] = app.getMainFrame().getSize();
			// back to the size the other tests' views have
			app.getMainFrame().setSize(size);
		} });
		assertArrayEquals(new String[] { "File", "Edit", "Model", "View", "Simulation", "Results", "Help" },
				(String[])out[0]);
		assertEquals("val", app.getPreference("StartTest.key"));
		assertEquals("", app.getPreference("StartTest.flag"));
		assertEquals(model, out[1]);
		assertEquals(new Dimension(640, 480), out[2]);
		assertNotNull(app.getTreeView());
		assertNotNull(app.getModelView().getMainPanel());
	}

	@Test
	public void licenceCheckRefuses() throws Exception
	{
		MerlinApp app = AppFixture.app();
		JDialog dlg = AppFixture.dialog("Pathfinder");
		assertNotNull(dlg);
		// The refusal is read from the licence manager itself while the activation dialog is still
		// open.
		assertNotNull(app.getLicenseMgr());
		assertFalse(app.getLicenseMgr().isAuthorized());
	}
}
