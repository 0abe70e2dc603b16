/*
 * Drives File > New through its UI hook while the model has unsaved changes. The Save Changes
 * prompt is answered No on the event thread. The test then waits for the returned future and
 * checks that the floors hold no rooms and the modified flag is cleared.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

/**
 * File > New on a changed model: the save prompt comes first; answered No, the model is replaced
 * by an empty one.
 */
public class NewModelTest
{
	@Test
	public void newAfterSavePromptEmptiesTheModel() throws Exception
	{
		final MerlinApp app = AppFixture.app();
		final MerlinData data = app.getData();
		AppFixture.room(0, 0, 5, 4);
		AppFixture.write(new Runnable() { public void run() {
			// Marks the model as changed, which is what makes New show the Save Changes prompt
			// looked up below.
			data.modified = true;
		} });

		Future<?> op = New.UI_HOOK.run();
		final JDialog prompt = AppFixture.dialog("Save Changes");
		AppFixture.onEdt(new Runnable() { public void run() {
			AppFixture.button(prompt.getContentPane(), "No").doClick();
		} });
		// The operation can only finish after the prompt is answered, so the click has to come
		// before this wait.
		op.get(30, TimeUnit.SECONDS);
		AppFixture.flush();

		assertEquals(0, data.floors.getDeepMembers(EgressRoom.class).size());
		assertFalse(data.modified);
	}
}
