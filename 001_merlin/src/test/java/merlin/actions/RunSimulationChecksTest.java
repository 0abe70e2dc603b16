/*
 * Builds a model with one rectangular room and no exit, then starts Run Simulation through its UI
 * hook. The test polls the showing dialogs for a JOptionPane whose message mentions at least one
 * exit, and dismisses it on the event thread. It then waits for the operation to end and checks
 * that the model still has no filename, so nothing was saved.
 */
package merlin.actions;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.vecmath.Point2d;

import merlin.MerlinApp;
import merlin.builders.RectBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.MerlinData;

import org.junit.Test;

import melvotra.util.IResponder;

/**
 * Run Simulation's checks: a model without an exit is refused with RunInferno's message before
 * anything is saved or written.
 */
public class RunSimulationChecksTest
{
	@Test
	public void noExitIsRefused() throws Exception
	{
		final MerlinApp app = SimModelFixture.app();
		final MerlinData md = app.getData();
		// Empties the model on the worker and waits, so the rectangle below is the model's only
		// room.
		md.pushWorkerOp(new Runnable() { public void run() { New.newModel(app, md); } }).get();
		// The responder returns the default answer to every question, so building the rectangle
		// needs no dialog.
		RectBuilder rb = new RectBuilder(md, new IResponder<String>() {
			public String getResponse(String title, String message, String def, String[] options) { return def; }
		}, new WorkingPlane(md));
		// Two corners, (0, 0) and (5, 5), make a 5 by 5 room and no exit.
		rb.setP1(new Point2d(0, 0), true);
		rb.setP2(new Point2d(5, 5), true);
		rb.complete();
		SimModelFixture.sync(md);

		Future<?> op = RunInferno.UI_HOOK.run();
		JOptionPane pane = null;
		// Polls up to 200 times at 50 ms, about 10 seconds, for a showing dialog that holds a
		// JOptionPane.
		for (int i = 0; i < 200 && pane == null; ++i) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog)
					pane = SimModelFixture.find((JDialog) w, JOptionPane.class);
		}
		assertNotNull("message shown", pane);
		assertTrue(String.valueOf(pane.getMessage()), String.valueOf(pane.getMessage()).contains("at least one exit"));
		final JOptionPane p = pane;
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// Setting the pane's value on the event thread answers the message, which lets the
				// operation go on and end.
				p.setValue(JOptionPane.OK_OPTION);
			}
		});
		op.get(30, TimeUnit.SECONDS);
		// A new model has no filename, and it is still null because the refusal comes before any
		// save.
		assertNull("not saved", md.filename);
	}
}
