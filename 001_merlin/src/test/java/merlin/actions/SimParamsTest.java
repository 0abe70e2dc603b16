/*
 * Drives the Simulation Parameters dialog as a user would and checks what ends up in the model's
 * SimParams and in the Param built from them. Each test first makes a new model on the data's
 * worker thread. It then runs the action's hook, which returns a Future at once, and polls until
 * the dialog is showing. All Swing edits happen inside one invokeAndWait on the event thread, and
 * the test waits on the Future before it reads the stored values. The two helpers walk the
 * component tree depth-first, so the order of the text fields follows the dialog's layout.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import inferno.sim.Param;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.gui.EditSimParamsDlg;

import org.jscience.physics.units.SI;
import org.junit.Test;

/**
 * Simulation > Simulation Parameters: the dialog, edited as a user edits it (time limit, time
 * step, steering mode), stores into the model's SimParams on OK, and the run's Param follows.
 */
public class SimParamsTest
{
	/**
	 * Appends every component of the type to out in depth-first order, a parent before its
	 * children, and returns out so a call can be used inline; a match that is itself a Container
	 * is still searched, so nested matches follow it.
	 */
	private static <T extends Component> List<T> all(Container c, Class<T> type, List<T> out)
	{
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				out.add(type.cast(k));
			if (k instanceof Container)
				all((Container) k, type, out);
		}
		return out;
	}

	/**
	 * Returns the first AbstractButton in that same order whose text equals the argument exactly,
	 * so check boxes and radio buttons count as well; a miss fails the test instead of returning
	 * null.
	 */
	private static AbstractButton button(Container c, String text)
	{
		for (AbstractButton b : all(c, AbstractButton.class, new ArrayList<AbstractButton>()))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/** replaces the field's text as typing does */
	private static void type(JTextField f, String text)
	{
		// Selecting first makes the replacement cover the whole old text; with no selection,
		// replaceSelection would only insert at the caret.
		f.selectAll();
		f.replaceSelection(text);
	}

	@Test
	public void editAndStore() throws Exception
	{
		final MerlinApp app = SimModelFixture.app();
		final MerlinData md = app.getData();
		md.pushWorkerOp(new Runnable() { public void run() { New.newModel(app, md); } }).get();
		// The state is read before the dialog opens because clicking "Time Limit:" toggles it; it
		// is clicked only when off, so the limit ends up on either way.
		final boolean limited = md.simParams.runTimeMaxFlag;
		assertTrue(md.simParams.reactiveSteering);

		Future<?> op = EditSimParams.UI_HOOK.run();
		EditSimParamsDlg dlg = null;
		// Polls every 50 ms, at most 200 times (about ten seconds), for a showing
		// EditSimParamsDlg.
		for (int i = 0; i < 200 && dlg == null; ++i) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof EditSimParamsDlg && w.isShowing())
					dlg = (EditSimParamsDlg) w;
		}
		assertNotNull("dialog shown", dlg);
		final EditSimParamsDlg d = dlg;
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				if (!limited)
					button(d, "Time Limit:").doClick();
				// Indices 0 and 1 depend on the depth-first order of every text field in the
				// dialog, so a field placed ahead of them shifts both.
				List<JTextField> fields = all(d, JTextField.class, new ArrayList<JTextField>());
				// the Time tab: the limit, then the step size
				type(fields.get(0), "300 s");
				type(fields.get(1), "0.05 s");
				// Combo boxes are told apart by their current item: only the one showing
				// "Steering" is switched to "SFPE".
				for (JComboBox<?> cb : all(d, JComboBox.class, new ArrayList<JComboBox>()))
					if ("Steering".equals(cb.getSelectedItem()))
						cb.setSelectedItem("SFPE");
				button(d, "OK").doClick();
			}
		});
		// The 30 s wait on the action's Future makes sure the OK handling has stored into
		// md.simParams before the asserts read it.
		op.get(30, TimeUnit.SECONDS);
		SimParams sp = md.simParams;
		assertTrue(sp.runTimeMaxFlag);
		assertEquals(300.0, sp.runTimeMax.getValue(SI.SECOND), 1e-9);
		assertEquals(0.05, sp.dtSim.getValue(SI.SECOND), 1e-9);
		assertFalse(sp.reactiveSteering);
		assertTrue(sp.velFromDensity);

		// The run's Param should carry 300 s as max_time and 0.05 s as dt_init, and the SFPE
		// choice should turn reactive_steering off and use_door_queues on.
		Param p = InfernoUtil.mkInfernoParam(app, md, new File("."), "x");
		assertEquals(300.0, p.max_time, 1e-9);
		assertEquals(0.05, p.dt_init, 1e-9);
		assertFalse(p.reactive_steering);
		assertTrue(p.use_door_queues);
	}

	@Test
	public void reopenedDialogShowsTheDoorFlowOfTheParams() throws Exception
	{
		final MerlinApp app = SimModelFixture.app();
		final MerlinData md = app.getData();
		md.pushWorkerOp(new Runnable() { public void run() { New.newModel(app, md); } }).get();
		// A new model starts with the flag off, so a true value at the end could only come from
		// the cancelled click.
		assertFalse(md.simParams.doorFlowDensityFlag);

		// SFPE with the door flow calculated from density, then Cancel
		Future<?> op = EditSimParams.UI_HOOK.run();
		final EditSimParamsDlg d = AppFixture.waitFor(EditSimParamsDlg.class);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				for (JComboBox<?> cb : all(d, JComboBox.class, new ArrayList<JComboBox>()))
					if ("Steering".equals(cb.getSelectedItem()))
						cb.setSelectedItem("SFPE");
				button(d, "Calculate from Density").doClick();
				button(d, "Cancel").doClick();
			}
		});
		op.get(30, TimeUnit.SECONDS);

		// again, SFPE and a new time limit, OK: the flag stays as the params had it
		op = EditSimParams.UI_HOOK.run();
		// The returned dialog is discarded and the runnable still uses d from the first opening,
		// so the test relies on the same dialog instance being shown again.
		AppFixture.waitFor(EditSimParamsDlg.class);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				for (JComboBox<?> cb : all(d, JComboBox.class, new ArrayList<JComboBox>()))
					if ("Steering".equals(cb.getSelectedItem()))
						cb.setSelectedItem("SFPE");
				type(all(d, JTextField.class, new ArrayList<JTextField>()).get(0), "200 s");
				button(d, "OK").doClick();
			}
		});
		op.get(30, TimeUnit.SECONDS);
		// SFPE on OK stores velFromDensity, while doorFlowDensityFlag stays false because the
		// reopened dialog shows the stored params, not the cancelled click.
		assertTrue(md.simParams.velFromDensity);
		assertFalse(md.simParams.doorFlowDensityFlag);
	}
}
