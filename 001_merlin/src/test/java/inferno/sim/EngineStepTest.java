package inferno.sim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.Occupant;
import inferno.data2.Terrain;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.WaitGoal;
import inferno.io.InfernoIO;
import inferno.io.SerializedOutputStream;
import inferno.sim.path.DoorFilters;
import inferno.sim.path.DoorSeek;
import inferno.sim.path.ExitSeek;
import inferno.sim.steering.LocalPathEstimate;
import inferno.sim.steering.LocallyQuickestExit;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the engine's own steps on a small model, the way Engine.runSingleThread does after its
 * licence check (which stays in force and is never called here): two rooms joined by a door,
 * an exit in the far wall, occupants whose goals end in an ExitGoal. The KB is built the way
 * merlin's InfernoUtil builds one.
 */
public class EngineStepTest
{
	@Rule
	public TemporaryFolder d_tmp = new TemporaryFolder();

	/** Room A is x 0..4, room B x 4..8, both y 0..4; the door spans y 1.5..2.5 at x=4, the exit the same at x=8. */
	private static final List<Point3d> POINTS = Arrays.asList(
			new Point3d(0, 0, 0), new Point3d(4, 0, 0), new Point3d(4, 1.5, 0), new Point3d(4, 2.5, 0),
			new Point3d(4, 4, 0), new Point3d(0, 4, 0), new Point3d(8, 0, 0), new Point3d(8, 1.5, 0),
			new Point3d(8, 2.5, 0), new Point3d(8, 4, 0));

	static Param mkParam(File dir)
	{
		Param p = new Param();
		p.out_occ_time_history = new File(dir, "run.pfd").getPath();
		p.out_geom_time_history = new File(dir, "run.pfg").getPath();
		p.out_summary = new File(dir, "run_summary.txt").getPath();
		p.out_room_usage = new File(dir, "run_rooms.csv").getPath();
		p.out_door_usage = new File(dir, "run_doors.csv").getPath();
		p.out_snapshot_base = new File(dir, "run").getPath();
		p.out_results = new File(dir, "run.pfr").getPath();
		p.handle_collisions = true;
		p.reactive_steering = true;
		p.use_door_queues = true;
		p.max_time = 600;
		return p;
	}

	/** The KB as InfernoUtil.mkInfernoKB builds it: nodes, doors, the mesh, occupants, finish. */
	static KB mkKB(Param p, Point3d[] occLocs, double waitFirst)
	{
		KB kb = new KB(p);
		ANode a = new ANode("Room A");
		ANode b = new ANode("Room B");
		ANode door = new ANode("Door AB");
		ANode exit = new ANode("Exit");
		door.createDoorQueue(p, a, b, 1.0);
		exit.createDoorQueue(p, b, null, 1.0);
		for (ANode n : Arrays.asList(a, b, door, exit))
			kb.addNode(n);

		MeshBuilder mb = new MeshBuilder(POINTS);
		int[][] trisA = { {0, 1, 2}, {0, 2, 3}, {0, 3, 4}, {0, 4, 5} };
		int[][] trisB = { {1, 6, 7}, {1, 7, 2}, {2, 7, 8}, {2, 8, 3}, {3, 8, 9}, {3, 9, 4} };
		for (int[] t : trisA)
			assertTrue(mb.addTri(a, Terrain.OPEN, t[0], t[1], t[2]));
		for (int[] t : trisB)
			assertTrue(mb.addTri(b, Terrain.OPEN, t[0], t[1], t[2]));
		int[][] walls = { {0, 1}, {1, 6}, {6, 7}, {8, 9}, {9, 4}, {4, 5}, {5, 0}, {1, 2}, {3, 4} };
		for (int[] w : walls)
			assertTrue(mb.addBoundaryEdge(w[0], w[1]));
		assertTrue(mb.addDoorEdge(door, 2, 3));
		assertTrue(mb.addExitDoorEdge(exit, 7, 8));
		Mesh mesh = mb.finish();
		assertTrue(mesh.getInvalidEdges().isEmpty());
		kb.setMeshes(mesh, mesh);

		OccAdder oa = new OccAdder(kb.getGeomMesh());
		int i = 0;
		for (Point3d loc : occLocs) {
			List<IGoal> goals = new ArrayList<IGoal>();
			if (waitFirst > 0)
				goals.add(new WaitGoal(waitFirst));
			goals.add(new ExitGoal(null));
			Occupant o = oa.add("occ" + (i++), "m", goals, loc);
			assertNotNull(o);
			o.actualRadius = o.radius = 0.2;
			o.maxVel = 1.2f;
			o.reacTime = 0.25f;
		}
		oa.finish(kb);
		kb.finish();
		return kb;
	}

	/** The engine's writers and streams, which runSingleThread drives. */
	static class Writers
	{
		OccVisWriter occ;
		GeomVisWriter geom;
		RoomUsageWriter rooms;
		DoorUsageWriter doors;
		PrintStream roomStream;
		PrintStream doorStream;

		Writers(Engine engine) throws Exception
		{
			occ = (OccVisWriter) field(engine, "d_occHistWriter");
			geom = (GeomVisWriter) field(engine, "d_geomHistWriter");
			rooms = (RoomUsageWriter) field(engine, "d_roomUsageWriter");
			doors = (DoorUsageWriter) field(engine, "d_doorUsageWriter");
			roomStream = Output.openTxtStream((SerializedOutputStream) field(engine, "d_roomUsageStream"));
			doorStream = Output.openTxtStream((SerializedOutputStream) field(engine, "d_doorUsageStream"));
		}

		private static Object field(Engine engine, String name) throws Exception
		{
			Field f = Engine.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(engine);
		}

		/** headers and the first frames, as at the start of a fresh run */
		void begin(KB kb)
		{
			occ.writeHeader(kb);
			geom.writeHeader(kb);
			rooms.writeHeader(roomStream);
			doors.writeHeader(doorStream);
			occ.writeFrame(kb, 0, kb.getAgents());
			geom.writeFrame(kb, 0);
			rooms.writeFrame(roomStream, 0);
			doors.writeFrame(doorStream, 0);
		}

		void close()
		{
			occ.close();
			geom.close();
			Output.close(roomStream);
			Output.close(doorStream);
		}
	}

	/** Steps until everyone is out (or max_time), writing frames as runSingleThread does. */
	static double runOut(KB kb, Param p, Writers w, double t)
	{
		List<OccAgent> agents = kb.getAgents();
		double dt = p.dt_init;
		double nextVis = (Math.floor(t / p.dt_vis) + 1) * p.dt_vis;
		double nextCSV = (Math.floor(t / p.dt_csv_data) + 1) * p.dt_csv_data;
		while (countActive(agents) > 0 && t < p.max_time) {
			t = step(kb, p, agents, t, dt);
			if (t >= nextVis || countActive(agents) == 0) {
				w.occ.writeFrame(kb, t, agents);
				nextVis += p.dt_vis;
				w.geom.writeFrame(kb, t);
			}
			if (t >= nextCSV) {
				w.rooms.writeFrame(w.roomStream, t);
				w.doors.writeFrame(w.doorStream, t);
				nextCSV += p.dt_csv_data;
			}
		}
		w.rooms.writeFrame(w.roomStream, t);
		w.doors.writeFrame(w.doorStream, t);
		return t;
	}

	/** What runSingleThread does once per step, in its order; returns the new time. */
	static double step(KB kb, Param p, List<OccAgent> agents, double t, double dt)
	{
		kb.setCurrentSimTime(t);
		if (p.handle_collisions)
			kb.updateOccFinder(dt);
		kb.getPathEstimates().updateQueuePositions();
		for (OccAgent agent : agents)
			if (!agent.isDone())
				agent.preMove(kb, p, dt);
		t += dt;
		for (OccAgent agent : agents)
			if (!agent.isDone())
				agent.update(kb, p);
		kb.updateNodeCounts();
		kb.updateDoors(dt);
		kb.getElevatorControl().update(kb);
		StuckResolver.resolve(kb, dt, agents);
		if (p.handle_collisions)
			for (OccAgent agent : agents)
				if (agent.isDone())
					kb.getOccFinder().remove(agent);
		return t;
	}

	/**
	 * What RunInferno does (agents, then the engine; constructing it sets the engine's time
	 * accounting that the path estimates use), then the start of runSingleThread for a fresh run:
	 * areas, trimming, init, counts.
	 */
	private Engine start(KB kb, Param p) throws Exception
	{
		kb.createAgents(p);
		Engine engine = new Engine(kb, p, null);
		kb.updateNodeArea(p.density_max);
		kb.trimMeshes(p.max_trim_error, 1.0, 1.0);
		List<OccAgent> agents = kb.getAgents();
		List<OccAgent> invalid = new ArrayList<OccAgent>();
		for (OccAgent agent : agents)
			if (!agent.init(kb, p))
				invalid.add(agent);
		assertTrue("agents that could not start: " + invalid, invalid.isEmpty());
		kb.updateNodeCounts();
		return engine;
	}

	static int countActive(List<OccAgent> agents)
	{
		int n = 0;
		for (OccAgent agent : agents)
			if (!agent.isDone())
				++n;
		return n;
	}

	@Test
	public void meshConnectsRoomsThroughTheDoor()
	{
		Param p = mkParam(d_tmp.getRoot());
		KB kb = mkKB(p, new Point3d[] { new Point3d(1, 2, 0) }, 0);
		Mesh mesh = kb.getNavMesh();
		assertEquals(10, mesh.getTris().length);
		assertEquals(10, mesh.getVerts().length);
		assertEquals(2, kb.getDoorNodes().size());
		// the door lies between the rooms, the exit leads out of room B
		ANode door = kb.getDoorNodes().get(0).name.equals("Door AB") ? kb.getDoorNodes().get(0) : kb.getDoorNodes().get(1);
		assertFalse(door.doorQueue.isExitDoor());
		assertTrue(mesh.getTri(new Point3d(1, 2, 0)).node.name.equals("Room A"));
		assertTrue(mesh.getTri(new Point3d(7, 2, 0)).node.name.equals("Room B"));
	}

	/** A circle swept across a room meets the inner wall before the outer one. */
	@Test
	public void boundaryHitFindsTheNearerWall()
	{
		List<Point3d> pts = Arrays.asList(new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(2, 0, 0),
				new Point3d(0, 1, 0), new Point3d(1.2, 1.2, 0), new Point3d(2, 0.9, 0),
				new Point3d(0, 2, 0), new Point3d(0.8, 2, 0), new Point3d(2, 2, 0));
		MeshBuilder mb = new MeshBuilder(pts);
		ANode room = new ANode("Room");
		int[][] tris = { {0, 1, 3}, {3, 7, 6}, {3, 1, 4}, {3, 4, 7}, {7, 4, 5}, {7, 5, 8}, {1, 2, 5}, {1, 5, 4} };
		for (int[] t : tris)
			assertTrue(mb.addTri(room, Terrain.OPEN, t[0], t[1], t[2]));
		int[][] walls = { {0, 1}, {1, 2}, {2, 5}, {5, 8}, {8, 7}, {7, 6}, {6, 3}, {3, 0}, {5, 7} };
		for (int[] w : walls)
			assertTrue(mb.addBoundaryEdge(w[0], w[1]));
		Mesh mesh = mb.finish();
		Point3d from = new Point3d(1, 1.15, 0);
		Mesh.EdgeCrossing hit = mesh.getBoundaryHit(mesh.getTri(from), from, new Vector3d(1, -0.28, 0), 0.1,
				DoorFilters.acceptAll(), DoorFilters.acceptNone(), 10);
		assertNotNull(hit);
		assertEquals(0.834, hit.t, 1e-3);	// the inner wall 5-7, not the outer wall at 0.9
	}

	@Test
	public void everyoneLeavesAndTheWritersWrite() throws Exception
	{
		File dir = d_tmp.newFolder("out");
		Param p = mkParam(dir);
		Point3d[] locs = { new Point3d(1, 1, 0), new Point3d(1, 3, 0), new Point3d(2.5, 2, 0), new Point3d(6, 3, 0) };
		KB kb = mkKB(p, locs, 0.5);
		Engine engine = start(kb, p);
		List<OccAgent> agents = kb.getAgents();
		assertEquals(4, agents.size());

		Writers w = new Writers(engine);
		w.begin(kb);
		double t = runOut(kb, p, w, 0);
		w.close();

		assertEquals("occupants still inside at t=" + t, 0, countActive(agents));
		assertTrue("took too long: " + t, t < 60);

		ANode exit = null, door = null;
		for (ANode n : kb.getDoorNodes()) {
			if (n.doorQueue.isExitDoor()) exit = n; else door = n;
		}
		assertEquals(4, exit.getExitedVia());
		assertEquals(4, exit.getTotalUsage());
		assertEquals(3, door.getTotalUsage());
		assertTrue(door.getTimeFirstPersonEntered() > 0.5);

		assertTrue(new File(p.out_occ_time_history).length() > 0);
		assertTrue(new File(p.out_geom_time_history).length() > 0);
		String rooms = new String(Files.readAllBytes(new File(p.out_room_usage).toPath()), StandardCharsets.UTF_8);
		String doors = new String(Files.readAllBytes(new File(p.out_door_usage).toPath()), StandardCharsets.UTF_8);
		assertTrue(rooms, rooms.contains("Room A") && rooms.contains("Room B"));
		assertTrue(doors, doors.contains("Door AB") && doors.contains("Exit"));

		// the summary, as Engine writes it at the end of a run
		Method printSummary = Engine.class.getDeclaredMethod("printSummary", PrintStream.class, KB.class);
		printSummary.setAccessible(true);
		PrintStream ps = Output.openTxtStream(p.out_summary);
		printSummary.invoke(engine, ps, kb);
		Output.close(ps);
		String summary = new String(Files.readAllBytes(new File(p.out_summary).toPath()), StandardCharsets.UTF_8);
		assertTrue(summary, summary.contains("Occupants:          4"));
		assertTrue(summary, summary.contains("Exit"));
	}

	@Test
	public void snapshotReadsBackAndGoesOn() throws Exception
	{
		File dir = d_tmp.newFolder("snap");
		Param p = mkParam(dir);
		Point3d[] locs = { new Point3d(1, 1, 0), new Point3d(1, 3, 0), new Point3d(6, 2, 0) };
		KB kb = mkKB(p, locs, 0);
		Engine engine = start(kb, p);
		List<OccAgent> agents = kb.getAgents();
		Writers w = new Writers(engine);
		w.begin(kb);

		double t = 0, dt = p.dt_init;
		while (t < 1.0)
			t = step(kb, p, agents, t, dt);
		w.occ.writeFrame(kb, t, agents);
		w.geom.writeFrame(kb, t);
		assertTrue(countActive(agents) > 0);

		File snap = new File(dir, "run_001.0.snapshot");
		InfernoIO io = new InfernoIO();
		assertTrue(String.valueOf(io.getError()), io.writeSnapshot(snap.getPath(), engine));
		// stopped after the snapshot, as a cancel does: the outputs are closed
		w.close();
		long pfdAtSnapshot = new File(p.out_occ_time_history).length();

		InfernoIO io2 = new InfernoIO();
		Engine back = io2.openSnapshot(snap.getPath());
		if (back == null && io2.getError() != null)
			io2.getError().printStackTrace();
		assertNotNull(String.valueOf(io2.getError()), back);
		KB kb2 = back.getKB();
		List<OccAgent> agents2 = kb2.getAgents();
		assertEquals(agents.size(), agents2.size());
		for (int i = 0; i < agents.size(); ++i)
			assertEquals(agents.get(i).getPos(), agents2.get(i).getPos());

		// the copy goes on to the end, writing on where the outputs stopped
		Param p2 = kb2.getParams();
		Writers w2 = new Writers(back);
		double t2 = runOut(kb2, p2, w2, t);
		w2.close();
		assertEquals(0, countActive(agents2));
		assertTrue(countActive(agents) > 0);
		int exited = 0;
		for (ANode n : kb2.getDoorNodes())
			if (n.doorQueue.isExitDoor())
				exited += n.getExitedVia();
		assertEquals(3, exited);
		assertTrue(t2 > t);
		assertTrue(new File(p.out_occ_time_history).length() > pfdAtSnapshot);
		String rooms = new String(Files.readAllBytes(new File(p.out_room_usage).toPath()), StandardCharsets.UTF_8);
		assertTrue(rooms, rooms.contains("Room A"));
	}

	/**
	 * Pause on a paused engine (the run dialog's Pause while the debug window holds the run)
	 * leaves it paused and returns; Resume runs it on, Cancel ends it. The engine's thread is
	 * stood in for by its own checkPause and checkCancel.
	 */
	@Test(timeout = 30000)
	public void pauseOnAPausedEngineReturns() throws Exception
	{
		Param p = mkParam(d_tmp.getRoot());
		final Engine engine = start(mkKB(p, new Point3d[] { new Point3d(1, 2, 0) }, 0), p);
		final Method checkPause = Engine.class.getDeclaredMethod("checkPause", PrintStream.class);
		final Method checkCancel = Engine.class.getDeclaredMethod("checkCancel");
		checkPause.setAccessible(true);
		checkCancel.setAccessible(true);
		final AtomicInteger steps = new AtomicInteger();
		final Throwable[] ended = new Throwable[1];
		Thread run = new Thread() {
			public void run() {
				try {
					while (true) {
						checkPause.invoke(engine, System.out);
						checkCancel.invoke(engine);
						steps.incrementAndGet();
					}
				} catch (InvocationTargetException e) {
					ended[0] = e.getCause();
				} catch (Exception e) {
					ended[0] = e;
				}
			}
		};
		run.setDaemon(true);
		engine.pause();		// as the engine's constructor does for the debug window
		run.start();
		Thread pause = new Thread(engine::pause);
		pause.setDaemon(true);
		pause.start();
		pause.join(5000);
		assertFalse("second pause blocked", pause.isAlive());
		assertTrue(engine.isPaused());
		assertEquals(0, steps.get());
		engine.resume();
		while (steps.get() == 0)
			Thread.sleep(10);
		engine.pause();
		engine.cancel();
		run.join();
		assertEquals("CanceledException", ended[0].getClass().getSimpleName());
	}

	/**
	 * A run that went on to its end after a snapshot, resumed from that snapshot: each output file
	 * holds the run up to the snapshot, then the resumed run, as the run wrote them.
	 */
	@Test
	public void resumeWritesOnFromTheSnapshot() throws Exception
	{
		File dir = d_tmp.newFolder("resume");
		Param p = mkParam(dir);
		p.dt_csv_data = 1;
		KB kb = mkKB(p, new Point3d[] { new Point3d(1, 1, 0), new Point3d(1, 3, 0), new Point3d(6, 2, 0) }, 0);
		Engine engine = start(kb, p);
		Writers w = new Writers(engine);
		w.begin(kb);
		double t = 0;
		while (t < 2)
			t = step(kb, p, kb.getAgents(), t, p.dt_init);
		w.occ.writeFrame(kb, t, kb.getAgents());
		w.geom.writeFrame(kb, t);
		w.rooms.writeFrame(w.roomStream, t);
		w.doors.writeFrame(w.doorStream, t);
		File snap = new File(dir, "run_002.0.snapshot");
		assertTrue(new InfernoIO().writeSnapshot(snap.getPath(), engine));
		runOut(kb, p, w, t);
		w.close();
		File[] outs = { new File(p.out_room_usage), new File(p.out_door_usage), new File(p.out_occ_time_history),
				new File(p.out_geom_time_history) };
		List<byte[]> ran = new ArrayList<byte[]>();
		for (File f : outs)
			ran.add(Files.readAllBytes(f.toPath()));

		Engine back = new InfernoIO().openSnapshot(snap.getPath());
		Writers w2 = new Writers(back);
		runOut(back.getKB(), back.getParam(), w2, t);
		w2.close();
		for (int i = 0; i < outs.length; ++i)
			assertArrayEquals(outs[i].getName(), ran.get(i), Files.readAllBytes(outs[i].toPath()));
	}

	/** An occupant without a model id: its property list ends in DONE after the seed, then the end-time block. */
	@Test
	public void occHeaderWithoutModelIdEndsAtDone() throws Exception
	{
		Param p = mkParam(d_tmp.getRoot());
		KB kb = mkKB(p, new Point3d[] { new Point3d(1, 2, 0) }, 0);
		Writers w = new Writers(start(kb, p));
		kb.getAgents().get(0).getOcc().modelid = null;
		w.occ.writeHeader(kb);
		w.close();
		DataInputStream in = new DataInputStream(new FileInputStream(p.out_occ_time_history));
		in.skipBytes(16 + 4 + 4 + 2 * "occ0".length() + 2);	// version, flags, time; count, id, name, 0
		assertEquals(1, in.readInt());	// radius
		in.readDouble();
		assertEquals(2, in.readInt());	// colour
		in.skipBytes(12);
		assertEquals(3, in.readInt());	// seed
		in.readLong();
		assertEquals(0, in.readInt());	// done
		assertEquals(Float.MAX_VALUE, in.readFloat(), 0);
		in.close();
	}

	/** Moved into room B without doorCrossed, the planner picks among room B's doors: the exit. */
	@Test
	public void roomChangedUntoldPlansInTheNewRoom() throws Exception
	{
		Param p = mkParam(d_tmp.getRoot());
		KB kb = mkKB(p, new Point3d[] { new Point3d(1, 2, 0) }, 0);
		start(kb, p);
		OccAgent agent = kb.getAgents().get(0);
		LocallyQuickestExit planner = new LocallyQuickestExit(new LocalPathEstimate.QueueSizes(),
				new ExitGoal(null).getEdges(kb.getNavMesh()));
		assertTrue(planner.getPath(kb, agent).getGoal() instanceof DoorSeek);
		Occupant occ = agent.getOcc();
		occ.loc = new Point3d(7, 2, 0);
		occ.tri = kb.getNavMesh().getTri(occ.loc);
		occ.curNode = occ.tri.node;
		assertTrue(planner.getPath(kb, agent).getGoal() instanceof ExitSeek);
	}
}
