/*
 * Menu action that always prompts for a file, even when the model already has a name, then saves
 * through Save.saveToFile.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

public class SaveAs extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new SaveAs(), Intl
			.__("Save &As...,-,Save model,Save the current model to a new file"));

	@Override
	public void run(MerlinApp app, MerlinData data) {
		Save.saveToFile(app, data, true);
	}
}
