package merlin;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.vecmath.Point2d;

import merlin.actions.MerlinOp;
import merlin.actions.New;
import merlin.actions.UIHook;
import merlin.builders.AgentDropper;
import merlin.builders.DoorBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.IResponder;

/**
 * The one MerlinApp of the test JVM (its licence check refuses as always: the activation dialog
 * stays up behind the tests), small models made through the builders, and actions run the way
 * their UIHooks run them, but with the op's own exception thrown to the test.
 */
public class AppFixture
{
	/**
	 * The app as the tests run it: its install folder is the build's (target/install) when the
	 * package phase has laid it out, else one laid out here with the renderer's stand-in built
	 * from stubs/native as the build does it, and the libraries are loaded from there.
	 */
	private static class TestApp extends MerlinApp
	{
		TestApp()
		{
			super(new String[0]);
		}

		@Override
		protected void loadLibraries()
		{
			try
			{
				File lib = new File(installDir(), "lib");
				System.load(new File(lib, "libFreeImage.so").getAbsolutePath());
				System.load(new File(lib, "libPathfinder_jni.so").getAbsolutePath());
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}

		@Override
		public String getInstallDir()
		{
			try
			{
				return installDir().getPath();
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	private static File s_installDir;

	private static File installDir() throws Exception
	{
		if (s_installDir != null)
			return s_installDir;
		File built = new File("target/install").getAbsoluteFile();
		if (new File(built, "lib/libPathfinder_jni.so").exists() && new File(built, "lib/libFreeImage.so").exists())
			return s_installDir = built;
		File dir = new File("target/test-install").getAbsoluteFile();
		File lib = new File(dir, "lib");
		new File(lib, "textures").mkdirs();
		new File(lib, "models/md5").mkdirs();
		// the results viewer's stand-in, as the build lays it out (View 3D Results starts it)
		Files.copy(new File("../stubs/behemoth/Behemoth.exe").toPath(), new File(dir, "Behemoth.exe").toPath(),
			StandardCopyOption.REPLACE_EXISTING);
		new File(dir, "Behemoth.exe").setExecutable(true);
		String jh = System.getProperty("java.home");
		exec("gcc", "-shared", "-fPIC", "-O2", "-I" + jh + "/include", "-I" + jh + "/include/linux", "-o",
			new File(lib, "libPathfinder_jni.so").getPath(), new File("../stubs/native/renderer_stub.c").getAbsolutePath());
		exec("sh", "-c", "ln -sf \"$(ls /usr/lib/*/libfreeimage.so.3 | head -n 1)\" \"" + new File(lib, "libFreeImage.so") + "\"");
		return s_installDir = dir;
	}

	private static void exec(String... cmd) throws Exception
	{
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IllegalStateException("failed: " + String.join(" ", cmd));
	}

	/** The running app; made on the event thread the first time. */
	public static synchronized MerlinApp app() throws Exception
	{
		if (MerlinApp.getApp() == null)
		{
			installDir();
			EventQueue.invokeAndWait(new Runnable() { public void run() { new TestApp(); } });
		}
		return MerlinApp.getApp();
	}

	/** The running app, for code that cannot throw. */
	public static MerlinApp appOrNull()
	{
		return MerlinApp.getApp();
	}

	public static MerlinData data() throws Exception
	{
		return app().getData();
	}

	/** A fresh, empty model, as File > New leaves it (without its save prompt). */
	public static MerlinData newModel() throws Exception
	{
		final MerlinApp app = app();
		flush();
		app.getData().pushWorkerOp(new Callable<Object>() { public Object call() {
			return New.newModel(app, app.getData());
		} }).get(60, TimeUnit.SECONDS);
		flush();
		return app.getData();
	}

	/** Waits until the worker queue and then the event queue have run what they hold. */
	public static void flush() throws Exception
	{
		data().pushWorkerOp(new Callable<Object>() { public Object call() { return null; } })
			.get(60, TimeUnit.SECONDS);
		EventQueue.invokeAndWait(new Runnable() { public void run() {} });
	}

	/** Runs the hook's op on the thread its UIHook uses (worker or event thread) and waits. */
	public static void run(UIHook hook) throws Exception
	{
		Field f = UIHook.class.getDeclaredField("d_workerOp");
		f.setAccessible(true);
		run(hook.getMerOp(), f.getBoolean(hook));
	}

	public static void run(final MerlinOp op, boolean onWorker) throws Exception
	{
		final MerlinApp app = app();
		final Throwable[] err = new Throwable[1];
		Runnable r = new Runnable()
		{
			public void run()
			{
				try
				{
					op.run(app, app.getData());
				}
				catch (Throwable t)
				{
					err[0] = t;
				}
			}
		};
		flush();
		if (onWorker)
			app.getData().pushWorkerOp(r).get(60, TimeUnit.SECONDS);
		else
			EventQueue.invokeAndWait(r);
		flush();
		if (err[0] instanceof Exception)
			throw (Exception)err[0];
		if (err[0] != null)
			throw new AssertionError(err[0]);
	}

	/** Runs r on the event thread and waits; its exception comes back to the test. */
	public static void onEdt(final Runnable r) throws Exception
	{
		final Throwable[] err = new Throwable[1];
		EventQueue.invokeAndWait(new Runnable()
		{
			public void run()
			{
				try
				{
					r.run();
				}
				catch (Throwable t)
				{
					err[0] = t;
				}
			}
		});
		if (err[0] instanceof Exception)
			throw (Exception)err[0];
		if (err[0] != null)
			throw new AssertionError(err[0]);
	}

	/** Sets the selection, as a click in the tree or the 3D view does. */
	public static void select(final Object... objs) throws Exception
	{
		final MerlinData data = data();
		flush();
		data.pushWorkerOp(new Callable<Object>() { public Object call() {
			data.beginWrite();
			try
			{
				data.selection.set(objs);
			}
			finally
			{
				data.endWrite();
			}
			return null;
		} }).get(60, TimeUnit.SECONDS);
		flush();
	}

	/** The panes answered so far, so that a closing one is not answered twice */
	private static final Set<JOptionPane> s_answered = Collections.synchronizedSet(
		Collections.newSetFromMap(new WeakHashMap<JOptionPane, Boolean>()));

	/**
	 * Waits (on its own thread) for the next option pane shown besides the activation dialog,
	 * and answers it with the button of the given text; the Future gives the pane's message.
	 */
	public static Future<String> answer(final String button)
	{
		return answer(null, button);
	}

	/** The same, first choosing the given entry in the pane's choices or typing it in its field. */
	public static Future<String> answer(final Object choice, final String button)
	{
		return Executors.newSingleThreadExecutor().submit(new Callable<String>()
		{
			public String call() throws Exception
			{
				for (int i = 0; i < 600; i++)
				{
					for (Window w : Window.getWindows())
					{
						if (!(w instanceof JDialog) || !w.isShowing())
							continue;
						final JOptionPane pane = find(w, JOptionPane.class, null);
						final AbstractButton b = find(w, AbstractButton.class, button);
						if (pane == null || b == null || !s_answered.add(pane))
							continue;
						final JComboBox<?> choices = find(w, JComboBox.class, null);
						final JTextField field = find(w, JTextField.class, null);
						EventQueue.invokeLater(new Runnable() { public void run() {
							if (choice != null && choices != null)
								choices.setSelectedItem(choice);
							else if (choice != null)
								field.setText(choice.toString());
							b.doClick();
						} });
						return String.valueOf(pane.getMessage());
					}
					Thread.sleep(50);
				}
				throw new AssertionError("no dialog with a button " + button);
			}
		});
	}

	/** The showing window of the given type, waited for up to 30 s. */
	public static <T extends Window> T waitFor(Class<T> type) throws Exception
	{
		for (int i = 0; i < 600; i++)
		{
			for (Window w : Window.getWindows())
			{
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/** The first component of the type under c (with the given text, for buttons). */
	public static <T extends Component> T find(Component c, Class<T> type, String text)
	{
		if (type.isInstance(c) && (text == null || text.equals(((AbstractButton)c).getText())))
			return type.cast(c);
		if (c instanceof Container)
		{
			for (Component k : ((Container)c).getComponents())
			{
				T t = find(k, type, text);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** A room on the active floor drawn with the rectangle tool's builder; it ends up selected. */
	public static EgressRoom room(double x0, double y0, double x1, double y1) throws Exception
	{
		return room(x0, y0, x1, y1, 0);
	}

	/** The same at height z. */
	public static EgressRoom room(double x0, double y0, double x1, double y1, double z) throws Exception
	{
		final MerlinData data = data();
		final RectBuilder b = new RectBuilder(data, new IResponder<String>()
		{
			public String getResponse(String title, String message, String def, String[] options)
			{
				return def;
			}
		}, new WorkingPlane(data));
		flush();
		onEdt(new Runnable() { public void run() {
			b.setZLoc(new UnitDouble(z, Geometry.LENGTH_UNIT));
			b.setP1(new Point2d(x0, y0), true);
			b.setP2(new Point2d(x1, y1), true);
			b.complete();
		} });
		flush();
		return data.selection.<EgressRoom>getSelected(EgressRoom.class).iterator().next();
	}

	/** An occupant placed with the occupant tool's builder at (x, y, 0); it ends up selected. */
	public static EgressAgent occupant(final double x, final double y) throws Exception
	{
		final MerlinData data = data();
		final AgentDropper d = new AgentDropper(data);
		flush();
		onEdt(new Runnable() { public void run() {
			d.setLocation(new UnitPoint3D(x, y, 0, Geometry.LENGTH_UNIT));
			if (!d.canCreate())
				throw new AssertionError("no room for an occupant there");
			d.createAndAddAgent();
		} });
		flush();
		return data.selection.<EgressAgent>getSelected(EgressAgent.class).iterator().next();
	}

	/** A door across the edge from p1 to p2 (z = 0), made with the door tool's builder. */
	public static EgressDoor door(double x0, double y0, double x1, double y1) throws Exception
	{
		final MerlinData data = data();
		final DoorBuilder b = new DoorBuilder(data);
		flush();
		onEdt(new Runnable() { public void run() {
			b.setP1(new UnitPoint3D(x0, y0, 0, Geometry.LENGTH_UNIT));
			b.setP2(new UnitPoint3D(x1, y1, 0, Geometry.LENGTH_UNIT));
			if (!b.isValidDoor())
				throw new AssertionError("no door fits there");
			b.addDoor();
		} });
		flush();
		return data.selection.<EgressDoor>getSelected(EgressDoor.class).iterator().next();
	}
}
