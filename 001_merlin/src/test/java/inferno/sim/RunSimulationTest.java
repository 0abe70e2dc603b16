package inferno.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import inferno.data2.ANode;
import inferno.io.InfernoIO;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.actions.Behemoth;
import merlin.actions.RunInferno;
import merlin.actions.ShowSummaryFile;
import merlin.actions.SimModelFixture;
import merlin.actions.TimeHistoryPlots;
import merlin.actions.UIHook;
import merlin.actions.WriteMesh;
import merlin.actions.WriteVis;
import merlin.data.MerlinData;
import merlin.gui.Plot2dDlg;
import merlin.gui.RunSimDlg;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import melvotra.gui.Series;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Simulation > Run Simulation on a model built through merlin's own builders (SimModelFixture):
 * RunInferno's checks and prepareEngine write the .txt, .tri and .pfr files and build the KB and
 * Engine; the engine's own licence check (Engine.run) stays in force and is never called. Behind
 * it, the engine's steps (EngineStepTest's harness) bring all twenty occupants out of that same
 * KB and write the results, a snapshot is taken on the way, and Resume reads it back.
 */
public class RunSimulationTest
{
	/**
	 * One folder for the whole class: runModel builds and runs the model once, and every test
	 * reads the files that run left there.
	 */
	@ClassRule
	public static TemporaryFolder s_tmp = new TemporaryFolder();

	/**
	 * Set once by runModel and shared by every test, so each test sees the finished run rather
	 * than a fresh one.
	 */
	static MerlinApp s_app;
	static MerlinData s_md;
	static File s_model;
	static RunInferno.InfernoData s_run;
	static File s_snapshot;
	static double s_endTime;

	/** builds and saves the model, prepares the engine and runs it to the end behind the licence check */
	@BeforeClass
	public static void runModel() throws Exception
	{
		s_app = SimModelFixture.app();
		File dir = s_tmp.newFolder("model");
		s_md = SimModelFixture.build(s_app, dir);
		s_model = SimModelFixture.save(s_app, s_md, dir);
		s_run = RunInferno.prepareEngine(s_app, s_md);
		assertNotNull("prepareEngine stopped", s_run);

		Engine engine = s_run.engine;
		KB kb = engine.getKB();
		Param p = engine.getParam();
		// what runSingleThread does after the licence check, as in EngineStepTest
		kb.updateNodeArea(p.density_max);
		kb.trimMeshes(p.max_trim_error, 1.0, 1.0);
		for (OccAgent agent : kb.getAgents())
			assertTrue(agent.init(kb, p));
		kb.updateNodeCounts();
		EngineStepTest.Writers w = new EngineStepTest.Writers(engine);
		w.begin(kb);
		// Each step returns the new time, so the loop stops at the first step that reaches 5.
		double t = 0;
		while (t < 5)
			t = EngineStepTest.step(kb, p, kb.getAgents(), t, p.dt_init);
		// Written mid-run while occupants are still inside; resumeFromSnapshot asserts that some
		// are still active when it reads this file back.
		s_snapshot = new File(p.out_snapshot_base + "_5.0.snapshot");
		InfernoIO io = new InfernoIO();
		assertTrue(String.valueOf(io.getError()), io.writeSnapshot(s_snapshot.getPath(), engine));
		// Runs to the end and keeps the end time, which runSimulation feeds to the run dialog.
		s_endTime = EngineStepTest.runOut(kb, p, w, t);
		w.close();
		// printSummary is private, so it is reached by reflection; its file is what runSimulation
		// and showSummaryFile look for.
		Method printSummary = Engine.class.getDeclaredMethod("printSummary", PrintStream.class, KB.class);
		printSummary.setAccessible(true);
		PrintStream ps = Output.openTxtStream(p.out_summary);
		printSummary.invoke(engine, ps, kb);
		Output.close(ps);
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static File out(String suffix)
	{
		String name = s_model.getName();
		// Drops the model's four-character ending and adds the suffix: a model named twofloors.pth
		// with ".pfr" gives twofloors.pfr beside it.
		return new File(s_model.getParentFile(), name.substring(0, name.length() - 4) + suffix);
	}

	/** job 45: the files RunInferno writes, the engine it builds, everyone out behind the licence check */
	@Test
	public void runSimulation() throws Exception
	{
		assertTrue(read(out(".txt")).contains("Room C"));
		assertTrue(out(".tri").length() > 0);
		String pfr = read(out(".pfr"));
		// The .pfr names its sibling files by bare name, not by path.
		assertTrue(pfr, pfr.contains("MeshFile=twofloors.txt") && pfr.contains("AnimFile=twofloors.pfd")
				&& pfr.contains("GeomAnimFile=twofloors.pfg") && pfr.contains("ImportedGeomFile=twofloors.tri"));

		Engine engine = s_run.engine;
		assertEquals(20, engine.getAgentCount());
		assertEquals(0, EngineStepTest.countActive(engine.getKB().getAgents()));
		// Only exit doors are summed, so the 20 counts each occupant once however many inner doors
		// it passed.
		int exited = 0;
		for (ANode n : engine.getKB().getDoorNodes())
			if (n.doorQueue.isExitDoor())
				exited += n.getExitedVia();
		assertEquals(20, exited);
		assertTrue(out(".pfd").length() > 0 && out(".pfg").length() > 0);
		assertTrue(read(out("_rooms.csv")).contains("Room C"));
		assertTrue(read(out("_doors.csv")).contains("Door"));
		// The spaces in the expected text are the summary's column padding and must match exactly.
		assertTrue(read(out("_summary.txt")).contains("Occupants:          20"));

		// the run dialog that RunInferno.run shows, fed as the engine's reports feed it
		final RunSimDlg[] dlg = new RunSimDlg[1];
		// invokeAndWait so the dialog exists and is showing before the checks below read it.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				dlg[0] = new RunSimDlg(s_app.getMainFrame(), s_run.filename);
				dlg[0].doModeless();
				dlg[0].setState(0);
				dlg[0].setOccsTotal(20);
				dlg[0].setState(1);
				dlg[0].setSimTime(s_endTime);
				dlg[0].setOccsRem(0);
				dlg[0].setState(3);
			}
		});
		try {
			assertTrue(dlg[0].isShowing());
			AbstractButton saveLog = AppFixture.button(dlg[0], "Save Log...");
			assertNotNull("no Save Log... button", saveLog);
			assertTrue(saveLog.isShowing());
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			dlg[0].printToLog("running simulation");
			dlg[0].writeLogText(new PrintStream(log, true));
			assertTrue(log.toString(), log.toString().contains("running simulation"));
		} finally {
			// Disposed even when a check fails, so later window scans do not find this dialog.
			dlg[0].dispose();
		}
	}

	/** job 46: Resume Simulation reads the engine's snapshot and goes on from it to the end */
	@Test
	public void resumeFromSnapshot() throws Exception
	{
		InfernoIO io = new InfernoIO();
		// A null engine means the read failed; the reason is then in io.getError().
		Engine back = io.openSnapshot(s_snapshot.getPath());
		assertNotNull(String.valueOf(io.getError()), back);
		KB kb = back.getKB();
		List<OccAgent> agents = kb.getAgents();
		assertEquals(20, agents.size());
		assertTrue(EngineStepTest.countActive(agents) > 0);
		Param p = kb.getParams();
		// Resumes from 5, the time the snapshot was taken. Stopping at max_time makes a stuck
		// occupant fail the assert below instead of looping forever.
		double t = 5;
		while (EngineStepTest.countActive(agents) > 0 && t < p.max_time)
			t = EngineStepTest.step(kb, p, agents, t, p.dt_init);
		assertEquals(0, EngineStepTest.countActive(agents));
	}

	/** jobs 11 and 12: Save Simulator Input and Save 3D TRI File write the same files on their own */
	@Test
	public void saveSimulatorInputAndTri() throws Exception
	{
		File dir = s_tmp.newFolder("save");
		File txt = new File(dir, "input.txt");
		SimModelFixture.runChoosingFile(WriteMesh.UI_HOOK, txt);
		String in = read(txt);
		// the same floors, mesh and occupants as the run's input; the outputs it names go beside it
		String ran = read(out(".txt"));
		// Compared from "[floors]" on, because the lines before it hold output paths that differ
		// with the folder.
		assertEquals(ran.substring(ran.indexOf("[floors]")), in.substring(in.indexOf("[floors]")));
		// Only a prefix is checked, so this holds whether or not ".txt" stays in the output names.
		assertTrue(in, in.contains("out_summary                 \"" + new File(dir, "input")));

		File tri = new File(dir, "walls.tri");
		SimModelFixture.runChoosingFile(WriteVis.UI_HOOK, tri);
		assertEquals(read(out(".tri")), read(tri));
	}

	/** job 11: only a ".pth" ending is taken off the name: depth.txt names its outputs depth.txt_... */
	@Test
	public void saveSimulatorInputKeepsTheName() throws Exception
	{
		File txt = new File(s_tmp.newFolder("depth"), "depth.txt");
		SimModelFixture.runChoosingFile(WriteMesh.UI_HOOK, txt);
		String in = read(txt);
		assertTrue(in, in.contains("out_summary                 \"" + new File(txt.getParentFile(), "depth.txt_summary.txt") + "\""));
	}

	/** the Plot2dDlg that an action opened from its menu item */
	private static Plot2dDlg openPlot(UIHook hook) throws Exception
	{
		// Waits up to 30 s for the action; the dialog is then looked for among the showing frames.
		hook.run().get(30, TimeUnit.SECONDS);
		final Plot2dDlg[] dlg = new Plot2dDlg[1];
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// Each test disposes its plot in a finally block, so the only showing Plot2dDlg
				// should be the one just opened.
				for (Frame f : Frame.getFrames())
					if (f instanceof Plot2dDlg && f.isShowing())
						dlg[0] = (Plot2dDlg) f;
			}
		});
		assertNotNull(dlg[0]);
		return dlg[0];
	}

	@SuppressWarnings("unchecked")
	private static Series series(Plot2dDlg dlg, String name) throws Exception
	{
		// The dialog's series are private. The first one whose name ends with the given text is
		// used.
		Field f = Plot2dDlg.class.getDeclaredField("d_transformedData");
		f.setAccessible(true);
		for (Series s : (List<Series>) f.get(dlg))
			if (s.getName().endsWith(name))
				return s;
		throw new AssertionError("no series " + name);
	}

	private static double last(Series s)
	{
		// The last y value; an empty series throws here.
		return s.getY()[s.getY().length - 1];
	}

	/** job 50: Room Usage and Door Flow Rates plot the run's CSV files */
	@Test
	public void timeHistoryPlots() throws Exception
	{
		Plot2dDlg rooms = openPlot(TimeHistoryPlots.UI_HOOK_ROOM_USAGE);
		try {
			Series a = series(rooms, "Room A");
			// Rooms A and C start with 10 occupants each, and A ends empty.
			assertEquals(10, a.getY()[0], 0);
			assertEquals(0, last(a), 0);
			assertEquals(10, series(rooms, "Room C").getY()[0], 0);
		} finally {
			rooms.dispose();
		}
		final Plot2dDlg doors = openPlot(TimeHistoryPlots.UI_HOOK_DOOR_FLOW);
		try {
			String exit = null;
			// Takes the last exit door found, and its series is looked up by that door's name.
			for (ANode n : s_run.engine.getKB().getDoorNodes())
				if (n.doorQueue.isExitDoor())
					exit = n.name;
			double peak = 0;
			// Before Cumulative is chosen the series holds flow rates, so at least one of them
			// must be above zero.
			for (double r : series(doors, exit).getY())
				peak = Math.max(peak, r);
			assertTrue("flow rate " + peak, peak > 0);
			// Cumulative, from the dialog's menu
			Field f = Plot2dDlg.class.getDeclaredField("d_rbmiCumulative");
			f.setAccessible(true);
			final AbstractButton cumulative = (AbstractButton) f.get(doors);
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					cumulative.doClick();
				}
			});
			// Once cumulative, the last value is the count through the exit: all 20.
			assertEquals(20, last(series(doors, exit)), 0);
		} finally {
			doors.dispose();
		}
	}

	/** job 51: Show Summary File finds the run's summary (no "unable to locate" message) */
	@Test
	public void showSummaryFile() throws Exception
	{
		// Any showing option pane after the action would be the "unable to locate" message.
		ShowSummaryFile.UI_HOOK.run().get(30, TimeUnit.SECONDS);
		for (Window w : Window.getWindows())
			assertTrue("message shown", !(w.isShowing() && SimModelFixture.find(w, JOptionPane.class) != null));
	}

	/** job 49: View 3D Results launches the install folder's viewer with -r and the .pfr */
	@Test
	public void view3DResults() throws Exception
	{
		Behemoth.UI_HOOK.run().get(30, TimeUnit.SECONDS);
		ProcessHandle viewer = null;
		// Polls the child processes up to 100 times, 50 ms apart (about 5 s).
		for (int i = 0; i < 100 && viewer == null; ++i) {
			for (ProcessHandle ph : ProcessHandle.current().children().toArray(ProcessHandle[]::new))
				if (ph.info().commandLine().orElse("").contains("Behemoth.exe"))
					viewer = ph;
			Thread.sleep(50);
		}
		assertNotNull("viewer started", viewer);
		try {
			String cmd = viewer.info().commandLine().get();
			String exe = new File(s_app.getInstallDir(), "Behemoth.exe").getPath();
			// The executable, "-r" and the .pfr path must appear in that order, single-spaced.
			assertTrue(cmd, cmd.contains(exe + " -r " + out(".pfr").getPath()));
			assertTrue(viewer.isAlive());
		} finally {
			// the viewer ends with its stdin; end the one this test started
			viewer.destroy();
		}
	}

	/** job 49: what each viewer prints after its pid reaches the console */
	@Test
	public void viewerOutputReachesTheConsole() throws Exception
	{
		PrintStream console = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(seen, true));
		String line = "results viewer stand-in: results file none";
		try {
			// Five viewers are started.
			for (int i = 0; i < 5; ++i)
				Behemoth.run(new File(s_tmp.getRoot(), "viewer" + i + ".pth").getPath());
			// split with limit -1 keeps trailing empty parts, so n copies of the line give n + 1
			// parts; 6 means five lines. Waits up to about 5 s.
			for (int i = 0; i < 100 && seen.toString().split(line, -1).length < 6; ++i)
				Thread.sleep(50);
		} finally {
			// System.out is put back before the viewers are ended, even if a run throws.
			System.setOut(console);
			for (ProcessHandle ph : ProcessHandle.current().children().toArray(ProcessHandle[]::new))
				if (ph.info().commandLine().orElse("").contains("Behemoth.exe"))
					ph.destroy();
		}
		// On failure the message shows everything that was captured.
		assertEquals(seen.toString(), 6, seen.toString().split(line, -1).length);
	}
}
