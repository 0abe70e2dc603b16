package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.actions.importpyro.PyroGeomConverter;
import merlin.actions.importpyro.PyroImporter;
import merlin.builders.CorridorBuilder;
import merlin.builders.DoorBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.StairBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.Wait;
import merlin.data.stat.ConstantCurve;

import org.jscience.physics.units.SI;
import org.junit.Assume;

import pyroloader.IPyroDataStore;
import pyroloader.PyroLoadOptions;
import pyroloader.PyroLoader;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.IResponder;

/**
 * The model of the simulation tests, built as a user builds it, through the builders behind the
 * tools and merlin's data API: floor 1 holds Room A (x 0..10, y 0..6) and Room B (x 10..16) joined
 * by a door, with an exit in B's far wall; floor 2 (z 3 m) holds Room C (x 0..10, y 10..16), reached
 * from A by a stair; ten occupants in A and ten in C, with a profile and a behaviour of their own.
 * The program (MerlinApp) is made once per test JVM; its licence check refuses on the event thread
 * and stays in force. Actions that ask for a file are run as their menu items run them.
 */
public class SimModelFixture
{
	/**
	 * Height of floor 2 in metres. The new floor, Room C and the stair's top point all use it, so
	 * they move together.
	 */
	public static final double FLOOR2_Z = 3.0;

	/** the program, made once per test JVM (AppFixture); skipped without a display */
	public static MerlinApp app() throws Exception
	{
		// A failed assumption skips the test instead of failing it, since the program needs a
		// display for its windows.
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		return AppFixture.app();
	}

	/** waits for the worker ops that the builders push */
	public static void sync(MerlinData md) throws Exception
	{
		// An empty op queued behind whatever the builders pushed. Its get() returns once it has
		// run, which covers the earlier ops as long as worker ops run in the order pushed.
		md.pushWorkerOp(new Runnable() { public void run() {} }).get();
	}

	/**
	 * Answers every prompt with its default, so a builder never stops on a question.
	 */
	private static final IResponder<String> NO = new IResponder<String>() {
		public String getResponse(String title, String message, String def, String[] options) { return def; }
	};

	private static void rect(MerlinData md, double z, double x1, double y1, double x2, double y2) throws Exception
	{
		// One room from two opposite corners at height z; the z picks the floor it lands on.
		RectBuilder rb = new RectBuilder(md, NO, new WorkingPlane(md));
		rb.setZLoc(new UnitDouble(z, SI.METER));
		rb.setP1(new Point2d(x1, y1), true);
		rb.setP2(new Point2d(x2, y2), true);
		// Asserted before complete() so an unusable rectangle fails at its own step.
		assertTrue(rb.canComplete());
		rb.complete();
		// The next step sees this room only once the worker has added it.
		sync(md);
	}

	private static void door(MerlinData md, double x, double y, double z) throws Exception
	{
		DoorBuilder db = new DoorBuilder(md);
		// Doors are at most 1 m wide. The point must lie where isValidDoor accepts it, and the
		// message carries its coordinates.
		db.setMaxWidth(new UnitDouble(1.0, SI.METER));
		db.setP1(new UnitPoint3D(x, y, z, SI.METER));
		assertTrue("door at " + x + "," + y, db.isValidDoor());
		db.addDoor();
		sync(md);
	}

	public static EgressRoom room(MerlinData md, String name)
	{
		// First room of that name across all floors. A missing name fails the test here instead of
		// returning null.
		for (EgressRoom r : md.floors.getDeepMembers(EgressRoom.class))
			if (r.getName().equals(name))
				return r;
		throw new AssertionError("no room " + name);
	}

	/** a new, unsaved model in the program's data */
	public static MerlinData build(final MerlinApp app, File dir) throws Exception
	{
		final MerlinData md = app.getData();
		// File > New, without its save prompt
		md.pushWorkerOp(new Runnable() { public void run() { New.newModel(app, md); } }).get();
		// The new floor is made under the write lock as one undo step.
		md.beginWrite();
		try {
			Undo.begin("New Floor");
			NewFloor.createFloor(md, new UnitDouble(FLOOR2_Z, SI.METER), false, false);
			Undo.end(md);
		} finally {
			md.endWrite();
		}
		// The floor a new model starts with, plus the one at FLOOR2_Z.
		assertEquals(2, md.floors.getFloors().size());

		// the walls, imported from a fire-model file as File > Import does
		File fds = new File(dir, "walls.fds");
		// XB is x1,x2,y1,y2,z1,z2. These are walls 0.2 m thick along y 0 and y 6, running x 0..16
		// and 3 m high, just outside the rooms' south and north edges.
		Files.write(fds.toPath(), ("&OBST ID='South', XB=0,16,-0.2,0,0,3/\n"
				+ "&OBST ID='North', XB=0,16,6,6.2,0,3/\n").getBytes(StandardCharsets.ISO_8859_1));
		PyroLoadOptions o = new PyroLoadOptions();
		o.setSupportedGeomTypes(PyroGeomConverter.getSupportedPyroGeomTypes());
		IPyroDataStore walls = new PyroLoader(null).loadFDS(fds.getPath(), o);
		md.beginWrite();
		try {
			// The importer adds to the scene geometry, so it runs under the write lock.
			PyroImporter.importPyroData(app, fds.getName(), md.sceneGeom, walls);
		} finally {
			md.endWrite();
		}
		assertEquals(2, md.sceneGeom.getDeepMembers(ImportedGeom.class).size());

		// Order matters. The names below go by list index, so A, B and C hold only while the rooms
		// come back in the order drawn.
		rect(md, 0, 0, 0, 10, 6);			// Room 00 -> A
		rect(md, 0, 10, 0, 16, 6);			// B
		rect(md, FLOOR2_Z, 0, 10, 10, 16);	// C
		List<EgressRoom> rooms = new ArrayList<EgressRoom>(md.floors.getDeepMembers(EgressRoom.class));
		assertEquals(3, rooms.size());
		String[] names = { "Room A", "Room B", "Room C" };
		for (int i = 0; i < 3; ++i)
			rooms.get(i).setName(names[i]);

		// x 10 is the edge A and B share, and y 3 is its middle (0..6).
		door(md, 10, 3, 0);		// A-B
		// x 16 is B's outer wall; a door there is the model's only exit.
		door(md, 16, 3, 0);		// exit
		assertEquals(1, md.getAllExits().size());

		// Foot on A's north edge (5,6,0), head on C's south edge (5,10,3): a 4 m run for a 3 m
		// rise. Only points 0 and 2 are set.
		StairBuilder sb = new StairBuilder(md, CorridorBuilder.Mode.TWO_POINT);
		sb.setWidth(new UnitDouble(1.2, SI.METER));
		sb.setPoint(0, new Point3d(5, 6, 0), true);
		sb.setPoint(2, new Point3d(5, 10, FLOOR2_Z), true);
		assertTrue("stair", sb.isValid());
		sb.finish();
		sync(md);
		assertEquals(1, md.floors.getDeepMembers(EgressStair.class).size());

		// a profile and a behaviour of the model's own
		final OccProfile prof = new OccProfile();
		prof.setName("Walker");
		// Constant maximum speed, 1.3 m/s.
		prof.setProperty(OccProfile.PROP_MAXVEL, new ConstantCurve(new UnitDouble(1.3, SI.METER.divide(SI.SECOND))));
		final Behavior beh = new Behavior("Wait then Exit");
		// The behaviour is a single step, a 2 s wait.
		beh.add(new Wait(new UnitDouble(2, SI.SECOND)));
		md.beginWrite();
		try {
			md.profiles.add(prof);
			md.behaviors.add(beh);
		} finally {
			md.endWrite();
		}

		// ten occupants in A, ten in C, as Add Occupants places them
		for (String name : new String[] { "Room A", "Room C" }) {
			OccupancySpec spec = new OccupancySpec();
			spec.setOccCount(new ConstOccCount(10));
			spec.setSpacing(1);
			Collection<EgressAgent> agents;
			// Placing only reads the model, under the read lock. Adding the agents below takes the
			// write lock, as its own undo step.
			md.beginRead();
			try {
				// Seed 0 places the occupants the same way on every run. The maximum diameter
				// comes from the one profile they will get.
				OccGenerator og = new OccGenerator(md, new Random(0), OccGenerator.getModels(Collections.singleton(room(md, name))),
						spec, OccGenerator.getMaxDiam(Collections.singleton(prof)), false, false);
				agents = og.generate();
			} finally {
				md.endRead();
			}
			assertEquals(10, agents.size());
			md.beginWrite();
			try {
				Undo.begin("New Occupants");
				// Every agent gets the one behaviour and the one profile, each at weight 1.0.
				OccGenerator.distributeAgents(md, agents, Collections.singletonMap(beh, 1.0), Collections.singletonMap(prof, 1.0));
				Undo.end(md);
			} finally {
				md.endWrite();
			}
		}
		assertEquals(20, md.agents.getDeepMembers(EgressAgent.class).size());
		return md;
	}

	/**
	 * Runs an action that asks for a file as its menu item does (UIHook.run: a worker op) and
	 * answers the file chooser with the given file.
	 */
	public static void runChoosingFile(UIHook hook, final File f) throws Exception
	{
		// The op is left running while this thread looks for its chooser and answers it.
		Future<?> op = hook.run();
		JFileChooser fc = null;
		// Polls up to 200 × 50 ms = 10 s for a showing dialog that holds a file chooser.
		for (int i = 0; i < 200 && fc == null; ++i) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog)
					fc = find((JDialog) w, JFileChooser.class);
		}
		assertNotNull("file chooser shown", fc);
		final JFileChooser chooser = fc;
		// The chooser is a Swing component, so it is set and approved on the event thread.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(f);
				chooser.approveSelection();
			}
		});
		// With a 30 s bound, an action that hangs after the answer fails the test instead of
		// blocking it.
		op.get(30, TimeUnit.SECONDS);
	}

	/** the first component of the type inside c */
	public static <T> T find(Container c, Class<T> type)
	{
		// Depth first: a child's subtree is searched before the next child. Returns null when
		// nothing matches.
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** saves the model as a user does with Save As, so the outputs have a name to go by */
	public static File save(MerlinApp app, MerlinData md, File dir) throws Exception
	{
		File f = new File(dir, "twofloors.pth");
		// Set before saving so the file goes to this path in dir.
		md.filename = f.getPath();
		assertTrue(Save.saveToFile(app, md, false));
		assertTrue(f.exists());
		return f;
	}
}
