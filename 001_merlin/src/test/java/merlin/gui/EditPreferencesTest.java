package merlin.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.junit.Assume;
import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.actions.EditPreferences;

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
		new File(dir, "Application Data/Pathfinder").mkdirs();
		final MerlinApp app = AppFixture.app();
		final String key = "ModelView.useVertexBuffers";
		final boolean before = app.getBooleanPreference(key);

		Future<?> op = EditPreferences.UI_HOOK.run();
		final JDialog dlg = AppFixture.dialog("Preferences");
		AppFixture.onEdt(new Runnable() { public void run() {
			AppFixture.button(dlg.getContentPane(), "Use Vertex Buffers").doClick();
			AppFixture.button(dlg.getContentPane(), "OK").doClick();
		} });
		op.get(30, TimeUnit.SECONDS);
		assertEquals(!before, app.getBooleanPreference(key));

		app.savePreferences();
		app.setBooleanPreference(key, before);
		app.readPreferences();
		assertEquals(!before, app.getBooleanPreference(key));
		assertTrue(new File(dir, "Application Data/Pathfinder/Pathfinder.props").isFile());
		app.setBooleanPreference(key, before);
		app.applyPrefs();
		app.savePreferences();
	}
}
