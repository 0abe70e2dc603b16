/*
 * Checks the preferences round trip: a value changed in the Preferences dialog, written by
 * savePreferences and read back by readPreferences, and creation of the preferences folder when it
 * is missing. Both tests are skipped through Assume when ALLUSERSPROFILE is unset. Each one puts
 * the preference or folder back as it found it.
 */
package merlin.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.junit.Assume;
import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.actions.EditPreferences;

import melvotra.gui.Application;

/**
 * Edit > Preferences: a box ticked in the dialog and confirmed with OK becomes the preference,
 * which the preferences file then keeps across savePreferences and readPreferences.
 */
public class EditPreferencesTest
{
	@Test
	public void preferenceEditedSavedAndReadBack() throws Exception
	{
		final String dir = System.getenv("ALLUSERSPROFILE");
		Assume.assumeTrue("ALLUSERSPROFILE names the folder of the preferences file", dir != null);
		// The folder is made up front so this test does not depend on saving being able to create
		// it; the second test covers that case.
		new File(dir, "Application Data/Pathfinder").mkdirs();
		final MerlinApp app = AppFixture.app();
		final String key = "ModelView.useVertexBuffers";
		// The current value is recorded so the test works from either stored state and can restore
		// it at the end.
		final boolean before = app.getBooleanPreference(key);

		Future<?> op = EditPreferences.UI_HOOK.run();
		final JDialog dlg = AppFixture.dialog("Preferences");
		AppFixture.onEdt(new Runnable() { public void run() {
			AppFixture.button(dlg.getContentPane(), "Use Vertex Buffers").doClick();
			AppFixture.button(dlg.getContentPane(), "OK").doClick();
		} });
		// Waits for the action to finish, so the dialog's OK has committed the value before it is
		// read.
		op.get(30, TimeUnit.SECONDS);
		assertEquals(!before, app.getBooleanPreference(key));

		app.savePreferences();
		// Overwriting the in-memory value before readPreferences proves that the value read
		// afterwards comes from the file.
		app.setBooleanPreference(key, before);
		app.readPreferences();
		assertEquals(!before, app.getBooleanPreference(key));
		assertTrue(new File(dir, "Application Data/Pathfinder/Pathfinder.props").isFile());
		// Restores the old value, applies it and saves it, so the file ends up as it started.
		app.setBooleanPreference(key, before);
		app.applyPrefs();
		app.savePreferences();
	}

	/** On a first run the preferences file's folder does not exist yet: saving makes it. */
	@Test
	public void savePreferencesMakesTheFolder() throws Exception
	{
		Assume.assumeTrue("ALLUSERSPROFILE names the folder of the preferences file", System.getenv("ALLUSERSPROFILE") != null);
		final MerlinApp app = AppFixture.app();
		// getPropertyFilename is reached by reflection with access forced, because
		// getDeclaredMethod plus setAccessible is needed to call it from here.
		Method m = Application.class.getDeclaredMethod("getPropertyFilename");
		m.setAccessible(true);
		File props = new File((String)m.invoke(app));
		File dir = props.getParentFile();
		File aside = new File(dir.getPath() + ".aside");
		// An existing folder is renamed aside rather than deleted, so its contents survive; if the
		// rename fails, the assertion stops the test before anything is removed.
		assertTrue(!dir.exists() || dir.renameTo(aside));
		try {
			app.savePreferences();
			assertTrue(props.isFile());
		} finally {
			// Removes the file and folder this test made, then moves the original folder back.
			props.delete();
			dir.delete();
			if (aside.exists())
				assertTrue(aside.renameTo(dir));
		}
	}
}
