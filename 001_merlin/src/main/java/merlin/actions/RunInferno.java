/*
 * Runs an Inferno evacuation simulation for the current model. The menu action first calls
 * prepareEngine on the calling thread. That method checks the model, saves it if needed, confirms
 * overwriting outputs, validates the mesh, writes the input files and builds the Engine; any
 * refusal returns null and ends the action. The static run then executes on a new thread: it shows
 * a modeless progress dialog, pipes the engine's output into it and waits for the engine to
 * finish. Responder turns dialog buttons into engine calls, and RunSimDlgUpdater copies each
 * progress report into the dialog.
 */
package merlin.actions;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IDestination;
import merlin.data.egress.scripting.IUnreachable;
import merlin.gui.InvalidMeshDlg;
import merlin.gui.RunSimDlg;

import melvotra.gui.Application;
import melvotra.gui.guiFileChooser;
import melvotra.io.ExampleFileFilter;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.UnorderedPair;
import melvotra.util.theTimer;

/**
 * Control center for running Inferno.
 */
public class RunInferno extends AMerlinOp {
	public static final Icon ICON = UIHook.loadIcon("merlin/icons/run16.png");
	public static final UIHook UI_HOOK = new UIHook(new RunInferno(), Intl.__("Run &Simulation...,-,Run Simulation"), ICON);

	/**
	 * Number of calls to run currently in progress; it is raised on entry and lowered in a finally
	 * block, so a throwing run still restores it.
	 */
	public static int COUNT = 0;

	public static class InfernoData {
		public final String filename;
		public final File dir;
		public final Engine engine;

		public InfernoData(File dir, String fn, Engine e) {
			this.dir = dir;
			this.filename = fn;
			this.engine = e;
		}
	}

	/**
	 * close the run sim dialog when the simulation finishes.
	 */
	public static boolean d_closeOnFinish = false;

	@Override
	public void run(final MerlinApp app, MerlinData data) {
		// A null result means the user cancelled or a check failed; every dialog of the
		// preparation has already been shown here, before the worker thread starts.
		InfernoData data2 = prepareEngine(app, data);
		if (data2 == null) {
			return;
		}

		final JFrame parentFrame = app.getActiveFrame();
		// run the simulation in a separate thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				RunInferno.run(parentFrame, data2.filename, data2.dir, data2.engine);
			}
		}).start();
	}

	/**
	 * Returns the first pathing problem found, or null. The model needs an exit. Each behavior's
	 * destinations, followed by its exit destination, form a chain that is checked link by link.
	 * Each agent's room must then reach the first destination of its behavior's chain.
	 */
	private static SimError validate(MerlinData data) {
		if (data.getAllExits().isEmpty()) return new SimError(SimError.Level.CRITICAL, Intl
				.__("Simulation requires at least one exit door."), Intl.__("Create at least one exit door."));

		/*
		 * It is necessary to check each agent to see if it can reach the destinations allocated to it. Why? Because even
		 * if a particular flow is valid and present in the destination tree, a room may not be pathable to those
		 * destinations by an agent with the same characteristics as this one.
		 */

		Collection<EgressAgent> agents = data.agents.getDeepMembers(EgressAgent.class);

		Set<Behavior> behaviors = new IdentityHashSet<Behavior>();
		for (EgressAgent agent : agents) {
			behaviors.add(agent.getBehavior());
		}

		/*
		 * First we scan every behavior for valid destinations. Since these are assigned to objects I must label all
		 * errors with the Behavior. Then I can look through all the agents and report the first pairwise relationship
		 * that fails with the agent.
		 */

		// map the behaviors to their destinations
		Map<Behavior, List<IDestination>> bd = new LinkedIdentityHashMap<Behavior, List<IDestination>>();
		for (Behavior b : data.behaviors.getMembers(Behavior.class)) {
			// destinations plus exit destination
			List<IDestination> dests = new ArrayList<IDestination>(b.getMembers(IDestination.class));
			dests.add(b.getExitDestination());

			// make sure each destination reaches the destinations after
			for (int i = 0; i < dests.size() - 1; i++) {
				// reaches this point?
				IDestination d = dests.get(i);
				Collection<? extends IEgressComp> comps = d.getExitComponents();
				if (comps.isEmpty()) return new SimError(SimError.Level.CRITICAL, Intl.__("Invalid destination."), "",
						b);
				// reaches next point?
				IDestination next = dests.get(i + 1);
				IUnreachable unreach = null;
				// Stops at the first exit component from which next is unreachable; unreach stays
				// null only if next is reachable from every component.
				for (IEgressComp comp : comps) {
					unreach = next.getUnreachable(comp);
					if (unreach != null) {
						break;
					}
				}
				if (unreach != null) {
					// The error is attributed to the destination when it is a selectable model
					// object, otherwise to the owning behavior.
					return unreach.getError((d instanceof IMerlinObj) ? (IMerlinObj) d : b);
				}
			}

			bd.put(b, dests);
		}

		// Remembers (room, first destination) pairs already tested, so agents sharing a room and
		// behavior cost one reachability query; add returns false for a repeat.
		Set<UnorderedPair<IEgressOccupiable, IDestination>> seen = new HashSet<UnorderedPair<IEgressOccupiable, IDestination>>();

		for (EgressAgent a : agents) {
			IEgressOccupiable room = a.getRoom();
			List<IDestination> ds = bd.get(a.getBehavior());
			// Each chain stored in bd holds at least the appended exit destination, so index 0
			// exists.
			IDestination d = ds.get(0);

			if (seen.add(new UnorderedPair<IEgressOccupiable, IDestination>(room, d))) {
				IUnreachable unreach = d.getUnreachable(room);
				if (unreach != null) return unreach.getError(a);
			}
		}

		return null;
	}

	/**
	 * Throws CancelledException to stop the run. The tree entry point's errors are handled first:
	 * if their highest level is CRITICAL, an error dialog blocks the run; for lesser levels a
	 * Yes/No prompt is shown, and any answer but Yes (0) cancels. validate's result is handled
	 * next.
	 */
	public static void checkForErrors(MerlinApp app, MerlinData data) throws CancelledException {
		Collection<? extends SimError> errs = EntryPointFactory.get(data).tvEntryPoint.getErrors(data, data);
		if (!errs.isEmpty()) {
			// Starting at MODERATE keeps lvl at least MODERATE; levels {MODERATE, CRITICAL} raise
			// it to CRITICAL.
			SimError.Level lvl = SimError.Level.MODERATE;
			for (SimError err : errs) {
				if (err.level.severity > lvl.severity) {
					lvl = err.level;
				}
			}
			if (lvl == SimError.Level.CRITICAL) {
				String msg = Intl
						.__("The model contains errors.  Expand the tree on the left to identify the errors.");
				JOptionPane.showMessageDialog(app.getActiveFrame(), msg, Intl.__("Model Errors"),
						JOptionPane.ERROR_MESSAGE);
				throw CancelledException.INSTANCE;
			}

			String msg = Intl.__("The model contains problems.  Are you sure you want to continue?");
			if (JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.__("Model Problems"),
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != 0) throw CancelledException.INSTANCE;
		}

		SimError err = validate(data);
		if (err != null) {
			// The catch sees only cancellations raised for validate's result; it selects that
			// error's cause objects so the user can find them.
			try {
				if (err.level == SimError.Level.MODERATE) {
					String msg2 = err.causeObjs.isEmpty() ? Intl.__("Click Cancel to stop simulation.") : Intl
							.__("Click Cancel to stop simulation and highlight invalid objects.");

					int rslt = JOptionPane
							.showConfirmDialog(
									MerlinApp.getApp().getMainFrame(),
									Intl.__("WARNING: ") + err.cause + "\n"
											+ Intl.__("Click OK to continue with simulation.") + "\n" + msg2,
									Intl.__("Model Warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
					if (rslt != 0) throw CancelledException.INSTANCE;
				}
				else if (err.level == SimError.Level.CRITICAL) {
					String msg2 = err.causeObjs.isEmpty() ? "" : Intl
							.__("Click OK to stop simulation and highlight invalid objects.");

					JOptionPane.showMessageDialog(MerlinApp.getApp().getMainFrame(),
							Intl.__("ERROR: ") + err.cause + "\n" + msg2, Intl.__("Model Error"),
							JOptionPane.ERROR_MESSAGE);
					throw CancelledException.INSTANCE;
				}
			} catch (CancelledException cex) {
				data.selection.set(err.causeObjs);
				throw cex;
			}
		}
	}

	/**
	 * Returns a ready engine, or null on cancel or a failed check; every null return after
	 * beginWaitCursor ends the cursor first. The model must have a filename before output paths
	 * are derived from it. The mesh is validated before any file is written. Writing, results
	 * setup, agent creation and engine construction all run under the model's read lock.
	 */
	public static InfernoData prepareEngine(MerlinApp app, MerlinData data) {
		theTimer checktmr = new theTimer();
		try {
			checkForErrors(app, data);
		} catch (CancelledException ex) {
			return null;
		}
		System.out.println("time = " + checktmr.curr());

		if (data.filename == null) {
			if (!Save.saveToFile(app, data, false)) return null;
		}

		app.beginWaitCursor();

		// directory is the same as the data file; root is its filename
		String root = InfernoUtil.rootFn(data.filename);
		File dir = new File(data.filename).getParentFile();

		// create the parameter object
		Param p = InfernoUtil.mkInfernoParam(app, data, dir, root);

		List<File> existing = getExistingFiles(p.getOuputFiles());
		if (!existing.isEmpty()) {
			String msg = Intl.__("Existing output files will be overwritten.\nWould you like to continue?");
			int result = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(), msg,
					Intl.__("Overwrite Files?"), JOptionPane.YES_NO_OPTION);
			if (result != 0) {
				app.endWaitCursor();
				return null;
			}
		}

		// create the knowledge base for this model
		InfernoUtil.KBInfo kbinfo = InfernoUtil.mkInfernoKB(data, p, app.getBooleanPreference("AnnotateFloorNames"));
		KB kb = kbinfo.kb;

		if (!validateMesh(app, kb)) {
			app.endWaitCursor();
			return null;
		}

		data.beginRead();

		String fn;
		Engine inferno;
		try {
			fn = data.filename;

			File fnvis = InfernoUtil.getVisFn(dir, root);

			// write the input file
			File fninput = InfernoUtil.getInputFn(dir, root);
			WriteMesh.writeInputFile(app, data, fninput.getAbsolutePath(), kbinfo, p);

			if (!WriteVis.writeVis(data, fnvis)) {
				// A failed visualization write passes a null file on instead of aborting the run.
				fnvis = null;
			}

			CreateResultsFile.setFiles(new File(p.out_results), new File(p.out_occ_time_history), new File(
					p.out_geom_time_history), fninput, fnvis);
			CreateResultsFile.UI_HOOK.getMerOp().run(app, data);

			// create agents
			kb.createAgents(p);

			inferno = new Engine(kb, p, null);
		} finally {
			data.endRead();
		}

		// end waiting cursor before showing dialog
		app.endWaitCursor();

		return new InfernoData(dir, fn, inferno);
	}

	private static List<File> getExistingFiles(File[] files) {
		List<File> existing = new ArrayList<File>();
		for (File file : files) {
			if (file.exists()) {
				existing.add(file);
			}
		}
		return existing;
	}

	/**
	 * Passes when the navigation mesh has no invalid edges; otherwise the edges are listed in a
	 * modal dialog and the method proceeds only if that dialog returns 1.
	 */
	private static boolean validateMesh(MerlinApp app, KB kb) {
		Collection errs = kb.getNavMesh().getInvalidEdges();
		if (errs.isEmpty()) {
			return true;
		}

		InvalidMeshDlg dlg = new InvalidMeshDlg(app.getMainFrame(), errs);
		return dlg.doModal() == 1;
	}

	/**
	 * Shows the run dialog and runs the simulation to completion.
	 */
	public static void run(JFrame parentFrame, String filename, File dir, Engine inferno,
			RunSimDlg.DlgListener... addlListeners) {

		COUNT++;

		try {
			RunSimDlg dlg = new RunSimDlg(parentFrame, filename);
			// The dialog is modeless, so this thread goes on to start the engine and wait for it
			// while the dialog stays open.
			dlg.doModeless();

			Responder responder = new Responder();
			responder.filename = filename;

			dlg.addListener(responder);
			for (RunSimDlg.DlgListener lstnr : addlListeners) {
				dlg.addListener(lstnr);
			}
			// State values used in this file: 0 before start, 1 while running or resumed, 2 when
			// paused, 3 once finished.
			dlg.setState(0);

			// --- connect inferno's output to the dialog
			connectInfernoPlumbing(inferno.getParam(), dlg);

			// --- connect the responder to the sim
			responder.inferno = inferno;

			// --- connect the dialog to the sim progress
			dlg.setOccsTotal(inferno.getAgentCount());
			RunSimDlgUpdater rsdu = new RunSimDlgUpdater(dlg);
			inferno.addObserver(rsdu);

			// debugging
			dlg.printToLog("running simulation");

			// let the ball begin to roll
			inferno.run();
			dlg.setState(1);
			inferno.waitUntilFinished(100);
			dlg.setState(3);

			// show results if req'd and not cancelled
			if (dlg.getResultsOnFinish() && !dlg.isCanceled()) {
				showResults(filename);
			}

			// remove the ref to the sim engine
			responder.inferno = null;

			if (d_closeOnFinish) {
				dlg.setVisible(false);
			}
		} finally {
			COUNT--;
		}
	}

	/**
	 * hook up the kernel's output streams.
	 */
	private static void connectInfernoPlumbing(Param param, RunSimDlg dlg) {
		// Gives the engine autoflushing PrintStreams that write into pipes. Each pipe's read end
		// goes into a Pipe together with System.out or System.err, and the dialog's log takes both
		// Pipes. A piped writer blocks once the buffer is full, so each read end is drained on its
		// own thread.
		PipedOutputStream out_log = new PipedOutputStream();
		PipedInputStream in_log = new PipedInputStream();
		try {
			// connect throws only if either stream is already connected, which cannot be the case
			// for the two streams created just above.
			out_log.connect(in_log);
		} catch (Exception is_bug) {
		}
		param.out = new PrintStream(out_log, true);

		PipedOutputStream out_err = new PipedOutputStream();
		PipedInputStream in_err = new PipedInputStream();
		try {
			out_err.connect(in_err);
		} catch (Exception is_bug) {
		}
		param.err = new PrintStream(out_err, true);

		Pipe log_pipe = new Pipe(in_log, System.out);
		Pipe err_pipe = new Pipe(in_err, System.err);
		dlg.connectLog(log_pipe, err_pipe);

		new Thread(log_pipe).start();
		new Thread(err_pipe).start();
	}

	/**
	 * Behemoth.run is started on its own thread, so the caller returns without waiting for it.
	 */
	private static void showResults(final String filename) {
		new Thread() {
			public void run() {
				Behemoth.run(filename);
			}
		}.start();
	}

	/**
	 * Updates the run dialog from the engine's progress reports.
	 */
	private static class RunSimDlgUpdater implements Observer {
		private RunSimDlg d_dlg;

		public RunSimDlgUpdater(RunSimDlg dlg) {
			d_dlg = dlg;
		}

		/**
		 * oinfo must be a map holding every key read below with the boxed type shown; a missing
		 * key throws NullPointerException on unboxing, and a wrong type throws ClassCastException.
		 */
		public void update(Observable sim_unused, Object oinfo) {
			assert sim_unused instanceof Engine;
			@SuppressWarnings("unchecked")
			Map<String, Object> info = (Map<String, Object>) oinfo;

			@SuppressWarnings("unused")
			long sim_ts = (Long) info.get("ts");
			double sim_time = (Double) info.get("simulation_time");
			@SuppressWarnings("unused")
			double wc_time = (Double) info.get("wall_clock_time");

			int occs_rem = (Integer) info.get("occupants_remaining");

			double dtgmax = (Double) info.get("distance_to_goal_max");
			double dtgavg = (Double) info.get("distance_to_goal_avg");
			double dtgmin = (Double) info.get("distance_to_goal_min");
			boolean has_stuck = (Boolean) info.get("stuck_status");

			// finally, update the GUI
			d_dlg.setSimTime(sim_time);
			d_dlg.setOccsRem(occs_rem);

			d_dlg.setDTGMax(dtgmax);
			d_dlg.setDTGAvg(dtgavg);
			d_dlg.setDTGMin(dtgmin);

			d_dlg.setStuckStatus(has_stuck);
		}
	}

	/**
	 * run sets inferno once the dialog is wired up and clears it after the engine finishes, which
	 * makes cancel and stop no-ops. The fields are volatile because the thread running run writes
	 * them and the thread calling the listener reads them.
	 */
	private static class Responder implements RunSimDlg.DlgListener {
		public volatile String filename = null;
		public volatile Engine inferno = null;

		@Override
		public void actionCancel(RunSimDlg dlg) {
			// no inferno
			if (inferno == null) return;

			// already done
			if (inferno.isFinished()) return;

			inferno.cancel();
		}

		@Override
		public void actionOK(RunSimDlg dlg) {

		}

		@Override
		public void actionShowVis(RunSimDlg dlg) {
			inferno.showVis();
		}

		@Override
		public void actionPause(RunSimDlg dlg) {
			inferno.pause();
			dlg.setState(2);
		}

		@Override
		public void actionResults(RunSimDlg dlg) {
			RunInferno.showResults(filename);
		}

		@Override
		public void changeState(RunSimDlg dlg, int state) {
		}

		@Override
		public void actionResume(RunSimDlg dlg) {
			inferno.resume();
			dlg.setState(1);
		}

		@Override
		public void actionLog(RunSimDlg dlg) {
			ExampleFileFilter xff = new ExampleFileFilter(new String[] { "txt" }, Intl.__("Text File"));
			guiFileChooser gfc = MerlinApp.getApp().getFileChooser();
			gfc.addChoosableFileFilter(xff);
			gfc.setFileFilter(xff);
			gfc.setSelectedFile(new File("log.txt"));
			if (gfc.showSaveDialog(dlg) != 0) return;
			File file = gfc.getSelectedFile();

			if (Application.getApp() != null) {
				Application.getApp().setWorkingDir(file.getPath());
			}

			try {
				// PrintStream(File) creates or truncates the file; if it cannot be opened, the
				// exception is printed and no log is written.
				PrintStream ps = new PrintStream(file);

				dlg.writeLogText(ps);
				ps.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void actionStop(RunSimDlg dlg) {
			// no inferno
			if (inferno == null) return;
			// already done
			if (inferno.isFinished()) return;

			// Unlike actionCancel, this marks the dialog cancelled, which makes run skip showing
			// results, and it requests a snapshot before cancelling.
			dlg.setCancelled(true);
			inferno.scheduleSnapshot();
			inferno.cancel();
		}
	}
}
