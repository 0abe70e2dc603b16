/*
 * Exit menu command that hands control to the application's quit method.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

@SuppressWarnings({"UnusedDeclaration"})
public class Exit extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new Exit(), Intl.__("E&xit"), null, true, false, false);

	public void run(MerlinApp app, MerlinData data)
	{
		app.quit();
	}
}
