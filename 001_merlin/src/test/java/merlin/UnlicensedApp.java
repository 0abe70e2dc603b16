package merlin;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.actions.New;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.mv.tools.NewRectTool;

import org.jscience.physics.units.SI;

import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.nativebuffered.View;
import melvotra.units.UnitDouble;

/**
 * The program as tests see it: one MerlinApp per test JVM, made on the event thread as main()
 * makes it. Its licence check is queued behind it and refuses (the activation dialog stays open
 * and modal; the event thread goes on serving the tests' calls). The renderer's JNI stand-in is
 * compiled from stubs/native with gcc, as the build does for the install folder.
 */
public final class UnlicensedApp
{
	private UnlicensedApp()
	{
	}

	public static synchronized MerlinApp get() throws Exception
	{
		if (MerlinApp.getApp() != null)
			return MerlinApp.getApp();
		final File lib = installFolder();
		final MerlinApp[] app = new MerlinApp[1];
		onEdt(new Runnable() { public void run() {
			app[0] = new MerlinApp(new String[0]) {
				@Override
				protected void loadLibraries()
				{
					// by path: the test JVM's library path does not hold the stand-in
					System.load(lib.getAbsolutePath());
				}
			};
		} });
		// the 3D view fits its cameras on its first resize: let that happen before any test's view
		for (int i = 0; i < 100 && app[0].getModelView().getRenderComp().getWidth() == 0; i++)
			Thread.sleep(50);
		Thread.sleep(200);
		onEdt(new Runnable() { public void run() { } });
		return app[0];
	}

	/** The app with a new, empty model (File > New without the save prompt). */
	public static MerlinApp fresh() throws Exception
	{
		final MerlinApp app = get();
		// dialogs already up (e.g. left by other tests) are not the ones this test waits for
		onEdt(new Runnable() { public void run() {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing())
					s_seenDialogs.add(w);
			}
		} });
		// a worker op, as the File menu runs it
		app.getData().pushWorkerOp(new Runnable() { public void run() {
			New.newModel(app, app.getData());
		} }).get();
		flushWorker(app.getData());
		return app;
	}

	/** Adds a rectangular room as the Add Rectangular Room tool does, and waits until it is in the model. */
	public static void addRectRoom(MerlinApp app, double x0, double y0, double x1, double y1)
			throws Exception
	{
		addRectRoom(app, x0, y0, x1, y1, 0);
	}

	/** The same at height z (metres): the tool's Z location is set for it, and set back to 0. */
	public static void addRectRoom(MerlinApp app, final double x0, final double y0, final double x1,
			final double y1, final double z) throws Exception
	{
		final NewRectTool tool = pickTool(app, NewRectTool.class);
		onEdt(new Runnable() { public void run() {
			tool.props().setZLoc(new UnitDouble(z, SI.METER));
			tool.props().setP1(new Point2d(x0, y0), true);
			tool.props().setP2(new Point2d(x1, y1), true);
			tool.props().complete();
			tool.props().setZLoc(new UnitDouble(0, SI.METER));
		} });
		flushWorker(app.getData());
	}

	/** The model's rooms, in tree order. */
	public static List<EgressRoom> rooms(MerlinData data)
	{
		return new ArrayList<EgressRoom>(data.floors.getDeepMembers(EgressRoom.class));
	}

	/**
	 * Lays out the test classes folder as the install folder that MerlinApp looks for upward
	 * from its (here: the test subclass's) code: Behemoth.exe, lib/ with its textures and models
	 * folders and the renderer's stand-in. Returns the stand-in library.
	 */
	private static File installFolder() throws Exception
	{
		File module = new File(System.getProperty("user.dir"));
		File inst = new File(UnlicensedApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		new File(inst, "lib/textures").mkdirs();
		new File(inst, "lib/models/md5").mkdirs();
		Files.copy(new File(module, "../stubs/behemoth/Behemoth.exe").toPath(),
				new File(inst, "Behemoth.exe").toPath(), StandardCopyOption.REPLACE_EXISTING);
		new File(inst, "Behemoth.exe").setExecutable(true);
		File lib = new File(inst, "lib/libPathfinder_jni.so");
		if (lib.isFile())
			return lib;
		String jh = System.getProperty("java.home");
		Process p = new ProcessBuilder("gcc", "-shared", "-fPIC", "-O2", "-I" + jh + "/include",
				"-I" + jh + "/include/linux", "-o", lib.getPath(),
				new File(module, "../stubs/native/renderer_stub.c").getPath()).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IllegalStateException("gcc could not build the renderer's stand-in");
		return lib;
	}

	/** Runs r on the event thread and waits; its exception is thrown here. */
	public static void onEdt(Runnable r) throws Exception
	{
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception)
				throw (Exception)e.getCause();
			throw (Error)e.getCause();
		}
	}

	/** Waits until the model's worker has run every operation queued so far. */
	public static void flushWorker(MerlinData data) throws Exception
	{
		// at most 60 s: a message box left open by an op fails the test instead of hanging it
		data.pushWorkerOp(new Runnable() { public void run() { } }).get(60, TimeUnit.SECONDS);
		onEdt(new Runnable() { public void run() { } });
	}

	/** Presses the tool bar button of the first tool of the given class and returns the tool. */
	@SuppressWarnings("unchecked")
	public static <T extends Tool> T pickTool(final MerlinApp app, final Class<T> cls) throws Exception
	{
		return (T)pickTool(app, new Predicate<Tool>() {
			public boolean test(Tool t) {
				return t.getClass() == cls;
			}
		});
	}

	/** Presses the tool bar button of the first tool that which accepts and returns the tool. */
	public static Tool pickTool(final MerlinApp app, final Predicate<Tool> which) throws Exception
	{
		final List<Tool> found = new ArrayList<Tool>();
		onEdt(new Runnable() { public void run() {
			for (AbstractButton b : buttons(app.getMainFrame().getContentPane(), new ArrayList<AbstractButton>())) {
				if (b.getAction() instanceof ToolManager.ToolAction) {
					Tool t = ((ToolManager.ToolAction)b.getAction()).getTool();
					if (which.test(t) && found.isEmpty()) {
						b.doClick();
						found.add(t);
					}
				}
			}
		} });
		if (found.isEmpty())
			throw new IllegalStateException("no tool bar button for such a tool");
		return found.get(0);
	}

	/** Presses the main window's button of the action named name (e.g. "Top"). */
	public static void pressButton(final MerlinApp app, final String name) throws Exception
	{
		final boolean[] done = { false };
		onEdt(new Runnable() { public void run() {
			for (AbstractButton b : buttons(app.getMainFrame().getContentPane(), new ArrayList<AbstractButton>())) {
				if (!done[0] && b.getAction() != null && name.equals(b.getAction().getValue(Action.NAME))) {
					b.doClick();
					done[0] = true;
				}
			}
		} });
		if (!done[0])
			throw new IllegalStateException("no button " + name);
	}

	/** Top view fitted to all objects: the View tool bar's Top View, then Reset View to All Objects. */
	public static void topViewOfAll(MerlinApp app) throws Exception
	{
		pressButton(app, "Top");
		final UIHook reset = app.getModelView().getResetViewOp();
		onEdt(new Runnable() { public void run() {
			reset.run();
		} });
		flushWorker(app.getData());
	}

	/**
	 * A mouse event on the 3D view at the window pixel under the world point p (id one of
	 * MouseEvent.MOUSE_MOVED, _PRESSED, _RELEASED; button 0 for none).
	 */
	public static MouseEvent mouse(MerlinApp app, int id, int button, Point3d p)
	{
		return mouse(app.getModelView().getMainView(), app.getModelView().getRenderComp(), id, button, p);
	}

	/** The same on another view, drawn on comp. */
	public static MouseEvent mouse(View v, java.awt.Component comp, int id, int button, Point3d p)
	{
		Point3d s = v.worldToScreen(p);
		Point2d w = v.viewScreenToWindowScreen(new Point2d(s.x, s.y));
		int mods = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK
				: button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : 0;
		return new MouseEvent(comp, id, System.currentTimeMillis(), mods,
				(int)Math.round(w.x), (int)Math.round(w.y), 1, false, button);
	}

	/** A drag with the left button through the tool's own handlers, from a to b in ten steps. */
	public static void drag(final MerlinApp app, final CursorTool tool, final Point3d a, final Point3d b)
			throws Exception
	{
		onEdt(new Runnable() { public void run() {
			tool.mouseMoved(mouse(app, MouseEvent.MOUSE_MOVED, 0, a));
			tool.mousePressed(mouse(app, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, a));
		} });
		for (int i = 1; i <= 10; i++) {
			final Point3d p = new Point3d();
			p.interpolate(a, b, i / 10.0);
			onEdt(new Runnable() { public void run() {
				MouseEvent e = mouse(app, MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON1, p);
				tool.mouseDragged(new MouseEvent(e.getComponent(), e.getID(), e.getWhen(),
						e.getModifiersEx(), e.getX(), e.getY(), 0, false, MouseEvent.NOBUTTON));
			} });
		}
		onEdt(new Runnable() { public void run() {
			tool.mouseReleased(mouse(app, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, b));
		} });
	}

	/** A click on the world point p through the tool's own handlers: move, press, release. */
	public static void click(final MerlinApp app, final CursorTool tool, final int button, final Point3d p)
			throws Exception
	{
		onEdt(new Runnable() { public void run() {
			tool.mouseMoved(mouse(app, MouseEvent.MOUSE_MOVED, 0, p));
			tool.mousePressed(mouse(app, MouseEvent.MOUSE_PRESSED, button, p));
			tool.mouseReleased(mouse(app, MouseEvent.MOUSE_RELEASED, button, p));
		} });
	}

	/**
	 * Runs a menu action as its menu item does and waits for it (a worker op; at most 60 s, so
	 * that an error dialog left open fails the test instead of hanging it).
	 */
	public static void runHook(MerlinApp app, UIHook hook) throws Exception
	{
		Future<?> f = hook.run();
		if (f != null)
			f.get(60, TimeUnit.SECONDS);
		flushWorker(app.getData());
	}

	/** Selects the objects as a click in the tree or the 3D view does: on the worker, write-locked. */
	public static void select(final MerlinApp app, final Collection<?> objs) throws Exception
	{
		app.getData().pushWorkerOp(new Runnable() { public void run() {
			app.getData().beginWrite();
			try {
				app.getData().selection.set(objs);
			} finally {
				app.getData().endWrite();
			}
		} }).get();
		flushWorker(app.getData());
	}

	/**
	 * Waits (at most 20 s) for a shown dialog of the given title, lets look at it on the event
	 * thread, then presses its button of the given text.
	 */
	public static JDialog pressInDialog(final String title, final String button, final DialogStep look)
			throws Exception
	{
		final JDialog[] dlg = { waitForDialog(new Predicate<JDialog>() {
			public boolean test(JDialog d) {
				return title.equals(d.getTitle());
			}
		}) };
		onEdt(new Runnable() { public void run() {
			if (look != null)
				look.look(dlg[0]);
			for (AbstractButton b : buttons(dlg[0].getContentPane(), new ArrayList<AbstractButton>())) {
				if (button.equals(b.getText())) {
					b.doClick();
					return;
				}
			}
			throw new IllegalStateException("no button " + button + " in " + title);
		} });
		return dlg[0];
	}

	private static final Set<Window> s_seenDialogs = Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>());

	/** Waits (at most 20 s) for a new shown dialog that which accepts. */
	public static JDialog waitForDialog(final Predicate<JDialog> which) throws Exception
	{
		final JDialog[] dlg = { null };
		for (int i = 0; i < 200 && dlg[0] == null; i++) {
			onEdt(new Runnable() { public void run() {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && !s_seenDialogs.contains(w) && which.test((JDialog)w))
						dlg[0] = (JDialog)w;
				}
			} });
			if (dlg[0] == null)
				Thread.sleep(100);
		}
		if (dlg[0] == null)
			throw new IllegalStateException("no such dialog");
		s_seenDialogs.add(dlg[0]);
		return dlg[0];
	}

	/** What a test does with a dialog before a button is pressed. */
	public interface DialogStep
	{
		void look(JDialog dlg);
	}

	/** The buttons, check boxes etc. inside c. */
	public static List<AbstractButton> buttons(java.awt.Container c)
	{
		return buttons(c, new ArrayList<AbstractButton>());
	}

	private static List<AbstractButton> buttons(java.awt.Container c, List<AbstractButton> out)
	{
		for (java.awt.Component k : c.getComponents()) {
			if (k instanceof AbstractButton)
				out.add((AbstractButton)k);
			if (k instanceof java.awt.Container)
				buttons((java.awt.Container)k, out);
		}
		return out;
	}
}
