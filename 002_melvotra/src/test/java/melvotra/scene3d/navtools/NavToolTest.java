/*
 * Runs CursorTool with the drag, zoom and composite navigation functions against real cameras,
 * feeding it synthetic left-button mouse events and checking how the camera moves. newTool sizes
 * the camera to 800 by 600, puts it in a Scene and gives the tool a View over a Surface that draws
 * nothing, so only the camera maths matters. The controller supplies a colour scheme with the tool
 * colours set, a Canvas as render component and no status message. Event y counts down from the
 * top of the view while the camera's screen y counts up, hence the H − y − 1 terms.
 */
package melvotra.scene3d.navtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;
import org.junit.Test;

import melvotra.gui.guiStatusMessage;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.colorscheme.ColorScheme;
import melvotra.scene3d.SceneColors;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.nativebuffered.Scene;
import melvotra.scene3d.nativebuffered.SceneLayout;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.nativebuffered.Viewport;

public class NavToolTest {

	private static final int W = 800, H = 600;

	/**
	 * Serves both as the controller's render component and as the source of each synthetic event.
	 */
	private final Component d_comp = new Canvas();

	private final IToolController d_controller = new IToolController() {
		private final ColorMgr d_colors = new ColorMgr();
		{
			ColorScheme cs = new ColorScheme("colors");
			cs.setColor(SceneColors.TOOL_COLOR, Color.GREEN);
			cs.setColor(SceneColors.TOOL_GUIDES_COLOR, Color.GREEN);
			cs.setColor(SceneColors.SNAP_POINT_COLOR, Color.GREEN);
			d_colors.setCurrentColorScheme(cs);
		}
		public ColorMgr getColors() { return d_colors; }
		public Component getRenderComp() { return d_comp; }
		public guiStatusMessage getStatusMessage() { return null; }
		public Unit[] getLengthUnits() { return new Unit[] { Unit.ONE, Unit.ONE }; }
	};

	/** A surface of fixed size that draws nothing. */
	private static class Surface implements IRenderSurface {
		private SceneLayout d_layout;

		public Integer getKey() { return 1; }
		public int getWidth() { return W; }
		public int getHeight() { return H; }
		public SceneLayout getLayout() { return d_layout; }
		public void setLayout(SceneLayout layout) { d_layout = layout; }
		public void updateLayout() { }
		public void repaint() { }
		public void render() { }
		public void render(Viewport vp) { }
		public void pauseRender() { }
		public void resumeRender() { }
		public void resumeRender(boolean render) { }
	}

	private CursorTool newTool(Camera cam, IToolFunction func) {
		// Gives the camera the same 800 by 600 that the Surface reports.
		cam.setViewportSize(W, H);
		Scene scene = new Scene();
		scene.setCamera(cam);
		CursorTool tool = new CursorTool(d_controller, func);
		tool.setView(new View(new Surface(), scene));
		return tool;
	}

	private MouseEvent event(int id, int x, int y) {
		// Each event carries the button-1 down mask, button 1, a click count of 1 and no popup
		// trigger, so every press, drag and release is a left-button action.
		return new MouseEvent(d_comp, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
				MouseEvent.BUTTON1);
	}

	@Test
	public void dragKeepsPointUnderCursor() {
		Camera[] cams = {
				new PerspectiveCamera(new Point3d(2, -3, 20), new Point3d(0, 0, 0), new Vector3d(0, 1, 0), 0.1, 1000, 65),
				new OrthoCamera(new Point3d(0, 0, 20), new Point3d(0, 0, 0), new Vector3d(0, 1, 0), 0, 1000, 10) };
		for (Camera cam : cams) {
			CursorTool tool = newTool(cam, new DragFunc());
			tool.mousePressed(event(MouseEvent.MOUSE_PRESSED, 400, 300));
			// the point of the reference plane under the cursor at the press
			Point3d grabbed = cam.getRefPlane().projectOntoPlane(new Point3d(0, 0, 0));
			Point3d s = cam.worldToScreen(grabbed);
			grabbed = cam.screenToWorld(new Point3d(400, H - 300 - 1, s.z));
			// The drag moves 130 pixels right and 50 up; the grabbed point must then sit under the
			// new cursor, screen (530, H − 250 − 1), for the perspective and the ortho camera
			// alike.
			tool.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, 530, 250));
			tool.mouseReleased(event(MouseEvent.MOUSE_RELEASED, 530, 250));
			Point3d after = cam.worldToScreen(grabbed);
			assertEquals(530, after.x, 1e-6);
			assertEquals(H - 250 - 1, after.y, 1e-6);
		}
	}

	@Test
	public void dragUpZoomsIn() {
		PerspectiveCamera cam = new PerspectiveCamera(new Point3d(0, 0, 20), new Point3d(0, 0, 0), new Vector3d(0, 1, 0), 0.1, 1000, 65);
		CursorTool tool = newTool(cam, new ZoomFunc());
		tool.mousePressed(event(MouseEvent.MOUSE_PRESSED, 400, 300));
		tool.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, 400, 200));
		// 100 pixels up on an 800 pixel wide view: 2^(3*100/800) times nearer
		assertEquals(20 / Math.pow(2, 300.0 / 800), cam.getDistance(), 1e-9);
		// Back at the press height the offset is 0 and 2^(3·0/800) = 1, so the distance returns to
		// 20.
		tool.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, 400, 300));
		assertEquals(20, cam.getDistance(), 1e-9);
		tool.mouseReleased(event(MouseEvent.MOUSE_RELEASED, 400, 300));
		// Zooming moves the eye only; the reference stays at the origin.
		assertTrue(cam.getReference().epsilonEquals(new Point3d(0, 0, 0), 1e-12));
		// the tool's state, colours included, goes to the renderer
		Native.manager.flush();
	}

	/** Counts the presses and releases it is given. */
	private static class Recorder extends AToolFunction<CursorTool> {
		/**
		 * Only counts; its cursor is null and moves and drags are ignored.
		 */
		int pressed, released;

		public java.awt.Cursor getCursor(CursorTool tool) { return null; }
		public void mousePressed(CursorTool tool, MouseEvent e) { ++pressed; }
		public void mouseReleased(CursorTool tool, MouseEvent e) { ++released; }
		public void mouseDragged(CursorTool tool, MouseEvent e) { }
		public void mouseMoved(CursorTool tool, MouseEvent e) { }
	}

	@Test
	public void compositeOrbitsOnDragAndSelectsOnClick() {
		PerspectiveCamera cam = new PerspectiveCamera(new Point3d(0, -20, 0), new Point3d(0, 0, 0), new Vector3d(0, 0, 1), 0.1, 1000, 65);
		Recorder select = new Recorder();
		// The recorder takes the place of the select function, so any press or release routed to
		// selection shows in its counts.
		CompositeFunc<CursorTool> func = NavtoolUtil.newCompositeNav3DTool(new OrbitFunc(), new ZoomFunc(), new DragFunc(), select);
		CursorTool tool = newTool(cam, func);

		// a drag with the left button orbits about the reference point
		tool.mousePressed(event(MouseEvent.MOUSE_PRESSED, 400, 300));
		// A left press makes orbit the current function, and the recorder sees no press.
		assertTrue(func.getCurrentFunc() instanceof OrbitFunc);
		tool.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, 420, 300));
		tool.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, 480, 300));
		tool.mouseReleased(event(MouseEvent.MOUSE_RELEASED, 480, 300));
		// The eye moved more than 1 unit yet stays 20 from the reference.
		assertTrue(cam.getPosition().distance(new Point3d(0, -20, 0)) > 1);
		assertEquals(20, cam.getDistance(), 1e-9);
		// The orbit drag gives the recorder no release, and afterwards the recorder is current
		// again.
		assertEquals(0, select.released);
		assertTrue(func.getCurrentFunc() == select);

		// a click selects and leaves the camera alone
		Point3d pos = cam.getPosition();
		tool.mousePressed(event(MouseEvent.MOUSE_PRESSED, 300, 200));
		tool.mouseReleased(event(MouseEvent.MOUSE_RELEASED, 300, 200));
		// A press and release at one pixel reach the recorder once each and leave the camera where
		// it was.
		assertEquals(1, select.pressed);
		assertEquals(1, select.released);
		assertTrue(pos.epsilonEquals(cam.getPosition(), 1e-12));
	}
}
