package inferno.sim;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import inferno.vis.GLView;
import inferno.vis.GLWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The engine's debug window (GLWindow, GLView on LWJGL 2) opens and draws the mesh and the
 * agents. Needs a display (xvfb-run) and LWJGL's natives on java.library.path; skipped without.
 */
public class DebugWindowTest
{
	@Rule
	public TemporaryFolder d_tmp = new TemporaryFolder();

	/**
	 * Depth-first search of the component tree; returns the first GLView found, or null.
	 */
	private static GLView findView(Component c)
	{
		if (c instanceof GLView)
			return (GLView) c;
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				GLView v = findView(k);
				if (v != null)
					return v;
			}
		return null;
	}

	/** whether some pixel is within tol of the colour in every channel */
	private static boolean hasColor(BufferedImage img, int r, int g, int b, int tol)
	{
		for (int y = 0; y < img.getHeight(); ++y)
			for (int x = 0; x < img.getWidth(); ++x) {
				int c = img.getRGB(x, y);
				// Red is bits 16-23 of the ARGB value, green 8-15 and blue 0-7; alpha is ignored.
				// For example, 0xFF0000CC gives (0, 0, 204).
				if (Math.abs(((c >> 16) & 0xff) - r) <= tol && Math.abs(((c >> 8) & 0xff) - g) <= tol
						&& Math.abs((c & 0xff) - b) <= tol)
					return true;
			}
		return false;
	}

	@Test
	public void drawsTheMeshAndTheAgents() throws Exception
	{
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		try {
			// Touching Sys loads the natives; a LinkageError means they are missing, and the test
			// is skipped rather than failed.
			org.lwjgl.Sys.getVersion();
		} catch (LinkageError e) {
			Assume.assumeNoException("no LWJGL natives", e);
		}

		Param p = EngineStepTest.mkParam(d_tmp.getRoot());
		KB kb = EngineStepTest.mkKB(p, new Point3d[] { new Point3d(1, 1, 0), new Point3d(1, 3, 0), new Point3d(6, 2, 0) }, 0);
		kb.createAgents(p);
		// Set before the Engine is built; the window is expected to exist right after that.
		p.show_vis = true;
		final Engine engine = new Engine(kb, p, null);
		final GLWindow window = engine.getGLView();
		final Map<Window, Point> moved = new HashMap<Window, Point>();
		assertNotNull(window);
		try {
			kb.updateNodeArea(p.density_max);
			kb.trimMeshes(p.max_trim_error, 1.0, 1.0);
			for (OccAgent agent : kb.getAgents())
				assertTrue(agent.init(kb, p));
			double t = 0;
			// One simulated second of steps, so the agents have moved before anything is drawn.
			while (t < 1.0)
				t = EngineStepTest.step(kb, p, kb.getAgents(), t, p.dt_init);

			// what Engine.updateVis hands to the window
			final List<Object> objs = new ArrayList<Object>();
			objs.addAll(Arrays.asList(kb.getGeomMesh().getVerts()));
			objs.addAll(Arrays.asList(kb.getGeomMesh().getEdges()));
			objs.addAll(Arrays.asList(kb.getGeomMesh().getTris()));
			objs.addAll(kb.getAgents());
			final Runnable render = new Runnable() {
				@Override
				public void run() {
					window.render(objs);
				}
			};

			assertNotNull(findView(window.getContentPane()));
			// the whole screen, the window being the only thing on it; the colours looked for are
			// drawn by nothing else (the screen itself is black). Windows that other tests left
			// open (the program's main window and its activation dialog) are moved off the screen
			// until the end.
			Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
			// Windows are moved on the event thread, and their old places are kept so that finally
			// can put them back.
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					for (Window w : Window.getWindows())
						if (w != window && w.isShowing()) {
							moved.put(w, w.getLocation());
							w.setLocation(-w.getWidth() - 100, 0);
						}
				}
			});
			Robot robot = new Robot();
			boolean doors = false, exit = false, agents = false;
			// Up to 50 captures 200 ms apart, about 10 s in all, stopping once all three colours
			// are found, since the first frames may not have reached the screen.
			for (int i = 0; i < 50 && !(doors && exit && agents); ++i) {
				EventQueue.invokeAndWait(render);
				Thread.sleep(200);
				BufferedImage img = robot.createScreenCapture(screen);
				// Each channel may differ by up to 12 from the colour looked for.
				doors = hasColor(img, 0, 0, 204, 12);		// the open door between the rooms
				exit = hasColor(img, 0, 178, 0, 12);		// exit edge
				agents = hasColor(img, 0, 0, 135, 12);		// agent outlines
			}
			assertTrue("door drawn", doors);
			assertTrue("exit drawn", exit);
			assertTrue("agents drawn", agents);
		} finally {
			// Runs even when an assertion fails, so the window is closed and the other windows are
			// back in place for later tests.
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					window.dispose();
					for (Map.Entry<Window, Point> e : moved.entrySet())
						e.getKey().setLocation(e.getValue());
				}
			});
		}
	}
}
