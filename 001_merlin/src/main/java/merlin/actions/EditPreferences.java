/*
 * Shows the preferences dialog, which is created once and reused and is refreshed from the app on
 * each run; only an OK result (1) commits the values and then applies them.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.EditPreferencesDlg;

public class EditPreferences extends AMerlinOp
{
	private EditPreferencesDlg d_dlg;
	public static final UIHook UI_HOOK = new UIHook(new EditPreferences(), Intl.__("&Preferences...,-,Edit Preferences"));

	public void run(MerlinApp app, MerlinData data)
	{
		if(d_dlg == null)
			d_dlg = new EditPreferencesDlg(app.getMainFrame());
		d_dlg.init(app);
		if(d_dlg.doModal() == 1)
		{
			d_dlg.commit(app);
			app.applyPrefs();
		}
	}
}
