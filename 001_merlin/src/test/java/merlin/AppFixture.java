package merlin;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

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

import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.nativebuffered.View;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.IResponder;

/**
 * The one MerlinApp of the test JVM (its licence check refuses as always: the activation dialog
 * stays up behind the tests), small models made through the builders, actions run the way their
 * UIHooks run them (with the op's own exception thrown to the test) or as their menu items do,
 * tools picked and driven with mouse events in the 3D view, and dialogs found and answered.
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
			// the 3D view fits its cameras on its first resize: let that happen before any test's view
			for (int i = 0; i < 100 && MerlinApp.getApp().getModelView().getRenderComp().getWidth() == 0; i++)
				Thread.sleep(50);
			Thread.sleep(200);
			flush();
		}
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

	/**
	 * Waits until the worker queue and then the event queue have run what they hold, twice (what
	 * the event queue ran may have queued more); at most 60 s each, so that a message box left
	 * open by an op fails the test instead of hanging it.
	 */
	public static void flush() throws Exception
	{
		for (int i = 0; i < 2; i++)
		{
			MerlinApp.getApp().getData().pushWorkerOp(new Callable<Object>() { public Object call() { return null; } })
				.get(60, TimeUnit.SECONDS);
			EventQueue.invokeAndWait(new Runnable() { public void run() {} });
		}
	}

	/** Runs r on the worker under the write lock, the way the actions change the model, and waits. */
	public static void write(final Runnable r) throws Exception
	{
		final MerlinData md = data();
		md.pushWorkerOp(new Runnable() { public void run() {
			md.beginWrite();
			try
			{
				r.run();
			}
			finally
			{
				md.endWrite();
			}
		} }).get(60, TimeUnit.SECONDS);
		flush();
	}

	/**
	 * Runs a menu action as its menu item does and waits for it (at most 60 s, so that an error
	 * dialog left open fails the test instead of hanging it).
	 */
	public static void runHook(UIHook hook) throws Exception
	{
		Future<?> f = hook.run();
		if (f != null)
			f.get(60, TimeUnit.SECONDS);
		flush();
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
		flush();
		write(new Runnable() { public void run() { MerlinApp.getApp().getData().selection.set(objs); } });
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
						final JOptionPane pane = find(w, JOptionPane.class);
						final AbstractButton b = button(w, button);
						if (pane == null || b == null || !s_answered.add(pane))
							continue;
						final JComboBox<?> choices = find(w, JComboBox.class);
						final JTextField field = find(w, JTextField.class);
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

	/** The first component of the given type under c (c itself included), or null. */
	public static <T> T find(Component c, Class<T> type)
	{
		List<T> l = all(c, type);
		return l.isEmpty() ? null : l.get(0);
	}

	/** All components of the given type under c (c itself included), in depth-first order. */
	public static <T> List<T> all(Component c, Class<T> type)
	{
		List<T> l = new ArrayList<T>();
		if (type.isInstance(c))
			l.add(type.cast(c));
		if (c instanceof Container)
		{
			for (Component k : ((Container)c).getComponents())
				l.addAll(all(k, type));
		}
		return l;
	}

	/** The first button under c whose tool tip or text is the given one, or null. */
	public static AbstractButton button(Component c, String tipOrText)
	{
		for (AbstractButton b : all(c, AbstractButton.class))
		{
			if (tipOrText.equals(b.getToolTipText()) || tipOrText.equals(b.getText()))
				return b;
		}
		return null;
	}

	/** The showing dialog with the given title, waited for up to 20 s. */
	public static JDialog dialog(final String title) throws Exception
	{
		return dialog(new Predicate<JDialog>() { public boolean test(JDialog d) {
			return title.equals(d.getTitle());
		} });
	}

	/** The showing dialog that which accepts, waited for up to 20 s. */
	public static JDialog dialog(Predicate<JDialog> which) throws Exception
	{
		for (int i = 0; i < 400; i++)
		{
			for (Window w : Window.getWindows())
			{
				if (w instanceof JDialog && w.isShowing() && which.test((JDialog)w))
					return (JDialog)w;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no such dialog");
	}

	/** What a test does with a dialog before a button is pressed. */
	public interface DialogStep
	{
		void look(JDialog dlg);
	}

	/**
	 * Waits for the shown dialog of the given title, lets look at it on the event thread, then
	 * presses its button of the given text.
	 */
	public static JDialog pressInDialog(String title, final String button, final DialogStep look) throws Exception
	{
		final JDialog dlg = dialog(title);
		onEdt(new Runnable() { public void run() {
			if (look != null)
				look.look(dlg);
			AbstractButton b = button(dlg.getContentPane(), button);
			if (b == null)
				throw new IllegalStateException("no button " + button + " in " + dlg.getTitle());
			b.doClick();
		} });
		return dlg;
	}

	/** Presses the tool bar button of the first tool of the given class and returns the tool. */
	@SuppressWarnings("unchecked")
	public static <T extends Tool> T pickTool(final Class<T> cls) throws Exception
	{
		return (T)pickTool(new Predicate<Tool>() { public boolean test(Tool t) {
			return t.getClass() == cls;
		} });
	}

	/** Presses the tool bar button of the first tool that which accepts and returns the tool. */
	public static Tool pickTool(final Predicate<Tool> which) throws Exception
	{
		final MerlinApp app = app();
		final List<Tool> found = new ArrayList<Tool>();
		onEdt(new Runnable() { public void run() {
			for (AbstractButton b : all(app.getMainFrame().getContentPane(), AbstractButton.class))
			{
				if (found.isEmpty() && b.getAction() instanceof ToolManager.ToolAction
						&& which.test(((ToolManager.ToolAction)b.getAction()).getTool()))
				{
					b.doClick();
					found.add(((ToolManager.ToolAction)b.getAction()).getTool());
				}
			}
		} });
		if (found.isEmpty())
			throw new IllegalStateException("no tool bar button for such a tool");
		return found.get(0);
	}

	/** Presses the main window's button of the action named name (e.g. "Top"). */
	public static void pressButton(final String name) throws Exception
	{
		final MerlinApp app = app();
		final boolean[] done = { false };
		onEdt(new Runnable() { public void run() {
			for (AbstractButton b : all(app.getMainFrame().getContentPane(), AbstractButton.class))
			{
				if (!done[0] && b.getAction() != null && name.equals(b.getAction().getValue(Action.NAME)))
				{
					b.doClick();
					done[0] = true;
				}
			}
		} });
		if (!done[0])
			throw new IllegalStateException("no button " + name);
	}

	/** Top view fitted to all objects: the View tool bar's Top View, then Reset View to All Objects. */
	public static void topViewOfAll() throws Exception
	{
		pressButton("Top");
		final UIHook reset = app().getModelView().getResetViewOp();
		onEdt(new Runnable() { public void run() { reset.run(); } });
		flush();
	}

	/**
	 * A mouse event on the 3D view at the window pixel under the world point p (id one of
	 * MouseEvent.MOUSE_MOVED, _PRESSED, _RELEASED; button 0 for none).
	 */
	public static MouseEvent mouse(int id, int button, Point3d p)
	{
		MerlinApp app = MerlinApp.getApp();
		return mouse(app.getModelView().getMainView(), app.getModelView().getRenderComp(), id, button, p);
	}

	/** The same on another view, drawn on comp. */
	public static MouseEvent mouse(View v, Component comp, int id, int button, Point3d p)
	{
		Point3d s = v.worldToScreen(p);
		Point2d w = v.viewScreenToWindowScreen(new Point2d(s.x, s.y));
		int mods = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK
				: button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : 0;
		return new MouseEvent(comp, id, System.currentTimeMillis(), mods,
				(int)Math.round(w.x), (int)Math.round(w.y), 1, false, button);
	}

	/**
	 * A drag with the left button through the tool's own handlers, from a to b in ten steps; each
	 * step waits for the worker, as a hand is slower than a handle's move.
	 */
	public static void drag(final CursorTool tool, final Point3d a, final Point3d b) throws Exception
	{
		onEdt(new Runnable() { public void run() {
			tool.mouseMoved(mouse(MouseEvent.MOUSE_MOVED, 0, a));
			tool.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, a));
		} });
		for (int i = 1; i <= 10; i++)
		{
			final Point3d p = new Point3d();
			p.interpolate(a, b, i / 10.0);
			onEdt(new Runnable() { public void run() {
				MouseEvent e = mouse(MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON1, p);
				tool.mouseDragged(new MouseEvent(e.getComponent(), e.getID(), e.getWhen(),
						e.getModifiersEx(), e.getX(), e.getY(), 0, false, MouseEvent.NOBUTTON));
			} });
			flush();
		}
		onEdt(new Runnable() { public void run() {
			tool.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, b));
		} });
	}

	/** A click on the world point p through the tool's own handlers: move, press, release. */
	public static void click(final CursorTool tool, final int button, final Point3d p) throws Exception
	{
		onEdt(new Runnable() { public void run() {
			tool.mouseMoved(mouse(MouseEvent.MOUSE_MOVED, 0, p));
			tool.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, button, p));
			tool.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, button, p));
		} });
	}

	/** The model's rooms, in tree order. */
	public static List<EgressRoom> rooms() throws Exception
	{
		return new ArrayList<EgressRoom>(data().floors.getDeepMembers(EgressRoom.class));
	}

	/** A room on the active floor drawn with the rectangle tool's builder; returns the new room (it ends up selected). */
	public static EgressRoom room(double x0, double y0, double x1, double y1) throws Exception
	{
		return room(x0, y0, x1, y1, 0);
	}

	/** The same at height z (m). */
	public static EgressRoom room(final double x0, final double y0, final double x1, final double y1,
		final double z) throws Exception
	{
		final MerlinData data = data();
		final Set<EgressRoom> before = Collections.newSetFromMap(new IdentityHashMap<EgressRoom, Boolean>());
		before.addAll(rooms());
		final RectBuilder b = new RectBuilder(data, new IResponder<String>()
		{
			public String getResponse(String title, String message, String def, String[] options)
			{
				return def;
			}
		}, new WorkingPlane(data));
		flush();
		onEdt(new Runnable() { public void run() {
			b.setBooleanOp(0);
			b.setZLoc(new UnitDouble(z, Geometry.LENGTH_UNIT));
			b.setP1(new Point2d(x0, y0), true);
			b.setP2(new Point2d(x1, y1), true);
			b.complete();
		} });
		flush();
		List<EgressRoom> added = new ArrayList<EgressRoom>();
		for (EgressRoom r : rooms())
		{
			if (!before.contains(r))
				added.add(r);
		}
		if (added.size() != 1)
			throw new AssertionError("the rectangle builder made " + added.size() + " rooms");
		return added.get(0);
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
