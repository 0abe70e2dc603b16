/*
 * Draws simulation objects on an OpenGL canvas, supplies trace tools that preview sphere traces
 * over the geometry mesh, and lets the user select an agent by clicking. show() stores the object
 * list and, on its first call only, fits the camera to the objects' bounds. paintGL() applies any
 * pending resize, loads the camera projection, then runs an opaque pass and a blended translucent
 * pass, each over the listed objects and then over the extra renderers in d_miscRenderers. A trace
 * tool's button-1 press records a start point on the mesh, and each drag replaces d_miscRenderers
 * with one renderer from performTrace, which then redraws on every paint. d_resize is written on
 * resize events and read in paintGL, with both accesses synchronized on this.
 */
package inferno.vis;

import inferno.data2.ANode;
import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.geom.VorDensityField;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorFilters;
import inferno.vis.rend.IRenderer;
import inferno.vis.rend.RendMeshTri;
import inferno.vis.rend.RendOccAgent;
import inferno.vis.rend.RendVertex;
import inferno.vis.rend.RendVorDensityField;
import inferno.vis.rend.RendWingedEdge;
import inferno.vis.tools.ISelectionHandler;
import inferno.vis.tools.SelectionFunc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.AWTGLCanvas;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.PixelFormat;
import org.lwjgl.util.glu.Sphere;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.colorscheme.ColorScheme;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.tool.ToolManager;
import melvotra.scene3d.SceneColors;
import melvotra.scene3d.nativebuffered.ARenderCounter;
import melvotra.scene3d.nativebuffered.BasicRenderer;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.ILayer;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.Scene;
import melvotra.scene3d.nativebuffered.SceneLayout;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.nativebuffered.Viewport;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.DragFunc;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.IToolFunction;
import melvotra.scene3d.navtools.NavtoolUtil;
import melvotra.scene3d.navtools.OrbitFunc;
import melvotra.scene3d.navtools.ZoomFunc;
import melvotra.util.IObjectFilter;
import melvotra.util.IdentityHashSet;

/**
 * Main visualizer pane. Objects passed to {@link #show(List)} are drawn by
 * the {@link IRenderer} registered for their class in {@link #REND_MAP}.
 */
public class GLView extends AWTGLCanvas implements MouseMotionListener,
		MouseListener, IRenderSurface {

	/**
	 * Keys are matched against obj.getClass() exactly, so a subclass of a registered type finds no
	 * renderer. Objects without an entry are skipped both when computing bounds and when drawing.
	 */
	public final Map<Class, IRenderer> REND_MAP = new Hashtable<Class, IRenderer>();

	/**
	 * Renderers that are not tied to a listed object: each is called with a null object after the
	 * per-object renderers in both passes. Membership is by identity. Button-1 drags of the trace
	 * tools fill and clear this set.
	 */
	private final Set<IRenderer> d_miscRenderers;

	private final Engine d_engine;

	private final DisplayFilter d_filterMgr;

	/**
	 * Null whenever show() was given a null or empty list, which makes paintGL only clear the
	 * frame and swap buffers.
	 */
	private List d_objs;

	/**
	 * Null until updateBounds runs; paintGL calls updateBounds itself if it is still null.
	 */
	private AABox d_bounds;

	private SceneLayout d_layout = new SceneLayout(new ILayer[0]);
	/**
	 * Viewport size waiting to be applied by paintGL, which sets it back to null once it has been
	 * used.
	 */
	private Rectangle d_resize;

	private final Camera d_camera;
	private final View d_view;
	private final ToolManager d_toolMgr;
	private final CursorTool[] d_tools;

	/**
	 * Render requests become AWT repaints of the requested viewport region; the full viewport
	 * spans the whole component.
	 */
	private final ARenderCounter d_renderCounter = new ARenderCounter() {
		@Override
		protected void forceRender(Viewport vp) {
			GLView.this.repaint(vp.x(), vp.y(), vp.w(), vp.h());
		}

		@Override
		protected Viewport getFullVP() {
			return new Viewport(0, 0, GLView.this.getWidth(), GLView
					.this.getHeight());
		}
	};

	/**
	 * Built on the first call to getElevatorNodes and reused afterwards.
	 */
	private Set<ANode> d_elevatorNodes;

	/**
	 * Setup order matters: the scene and view must exist before the tools are given the view, and
	 * the renderers are registered before show() can look them up.
	 */
	public GLView(GraphicsDevice gc, PixelFormat p, Engine engine)
			throws LWJGLException {
		super(gc, p);

		REND_MAP.put(Vertex.class, new RendVertex());
		REND_MAP.put(WingedEdge.class, new RendWingedEdge());
		REND_MAP.put(Tri.class, new RendMeshTri());

		REND_MAP.put(OccAgent.class, new RendOccAgent());
		REND_MAP.put(VorDensityField.class, new RendVorDensityField());

		this.d_filterMgr = new DisplayFilter();

		d_toolMgr = new ToolManager(this);

		// Tool feedback, snap points and guides all use green in this scheme.
		final ColorMgr d_tempColors = new ColorMgr();
		ColorScheme cs = new ColorScheme("colors");

		cs.setColor(SceneColors.TOOL_COLOR, Color.GREEN);
		cs.setColor(SceneColors.SNAP_POINT_COLOR, Color.GREEN);
		cs.setColor(SceneColors.TOOL_GUIDES_COLOR, Color.GREEN);

		d_tempColors.setCurrentColorScheme(cs);

		// Gives the cursor tools their colors, the canvas as their component, no status message
		// and metres for both length units.
		final IToolController controller = new IToolController() {
			@Override
			public ColorMgr getColors() {
				return d_tempColors;
			}

			@Override
			public Component getRenderComp() {
				return GLView.this;
			}

			@Override
			public guiStatusMessage getStatusMessage() {
				return null;
			}

			@Override
			public Unit[] getLengthUnits() {
				return new Unit[] { SI.METER, SI.METER };
			}
		};

		final ISelectionHandler h = new ISelectionHandler() {

			@Override
			public void cancel() {
			}

			@Override
			public boolean canHandleMultiple() {
				return false;
			}

			@Override
			public boolean canHandleSingle() {
				return true;
			}

			@Override
			public void handleSelectionMultiple(CursorTool tool,
					MouseEvent lastEvent, View view, Point2d start2d,
					Point2d end2d, Point3d start3d, Point3d end3d) {
			}

			@Override
			public void handleSelectionSingle(CursorTool tool,
					MouseEvent lastEvent, View view, Point2d pt2d, Point3d pt3d) {
			}
		};

		d_camera = new OrthoCamera(new Point3d(0, 0, 1), new Point3d(0, 0, 0),
				new Vector3d(0, 1, 0), 0.1, 10000, 10);

		final Scene scene = new Scene();
		scene.setCamera(d_camera);

		d_layout.addLayer(new BasicRenderer(scene));

		d_view = new View(this, scene);

		// add tools
		{
			IToolFunction rotateFunc = new OrbitFunc();
			IToolFunction zoomFunc = new ZoomFunc();
			IToolFunction panFunc = new DragFunc();
			SelectionFunc selectFunc = new SelectionFunc();

			// Orbit, zoom, pan and selection are merged into one function, so a single cursor tool
			// carries all navigation.
			IToolFunction mouseToolFunc = NavtoolUtil
					.newCompositeNav3DTool(rotateFunc, zoomFunc, panFunc,
							selectFunc);

			CursorTool rotateTool = new CursorTool(controller, mouseToolFunc);
			CursorTool traceToDestTool = new CursorTool(controller,
					new TraceToDestFunc());
			CursorTool crossingsTool = new CursorTool(controller,
					new CrossingsFunc());
			CursorTool obstructedTool = new CursorTool(controller,
					new ObstructedFunc());

			d_toolMgr.addTool(rotateTool, "Rotate", "Rotate Model", null);

			d_toolMgr.addTool(traceToDestTool, "Trace to Dest",
					"Trace to Dest", null);

			d_toolMgr.addTool(crossingsTool, "Trace Crossings",
					"Trace Crossings", null);
			d_toolMgr.addTool(obstructedTool, "Trace Obstructed",
					"Trace Obstructed", null);

			// getTools returns this same array, with the navigation tool at index 0 and the three
			// trace tools after it.
			d_tools = new CursorTool[] { rotateTool, traceToDestTool,
					crossingsTool, obstructedTool };

			for (CursorTool t : d_tools)
				t.setView(d_view);

			// The navigation tool is active at start; the trace tools act only after the tool
			// manager switches to them.
			d_toolMgr.setCurrentTool(rotateTool);
		}

		this.d_engine = engine;
		setSize(800, 600);
		// Registering as a component listener is what makes componentResized queue a new viewport.
		addComponentListener(this);

		this.addMouseMotionListener(this);
		this.addMouseListener(this);

		this.d_objs = null;
		this.d_resize = null;

		d_miscRenderers = new IdentityHashSet<IRenderer>();
	}

	/**
	 * The set is filled from the kb passed on the first call, holding the pickup node of every
	 * level of every elevator. Later calls return the cached set and ignore their argument.
	 */
	public Set<ANode> getElevatorNodes(final KB kb) {
		if (d_elevatorNodes == null) {
			d_elevatorNodes = new IdentityHashSet<ANode>();

			for (final Elevator e : kb.getElevatorControl().getElevators())
				for (final ElevatorLevel el : e.getLevels())
					d_elevatorNodes.add(el.pickupNode);
		}
		return d_elevatorNodes;
	}

	public ToolManager getToolMgr() {
		return this.d_toolMgr;
	}

	public CursorTool[] getTools() {
		return d_tools;
	}

	public DisplayFilter getFilters() {
		return d_filterMgr;
	}

	public Integer getKey() {
		return null;
	}

	public void setKey(Integer key) {
	}

	public SceneLayout getLayout() {
		return null;
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
	}

	public void setLayout(SceneLayout layout) {
		d_layout = layout;
	}

	/**
	 * Sizes the layout to the current component size.
	 */
	public void updateLayout() {
		d_layout.setSize(getWidth(), getHeight());
	}

	/**
	 * A null or empty list is stored as null. Only the first call fits the camera, so later calls
	 * change what is drawn but keep the view. If that first list is empty, the camera is framed on
	 * the unit box and is never refitted here.
	 */
	public void show(List objs) {

		if (objs != null && !objs.isEmpty()) {
			d_objs = objs;
		} else {
			d_objs = null;
		}

		if (!once) {
			updateBounds();
			once = true;
		}
		this.repaint();
	}

	/**
	 * Set by the first show() call; it stays true for the life of the view.
	 */
	boolean once = false;

	/**
	 * The bounds are the union of each renderable object's box, or the box from (0,0,0) to (1,1,1)
	 * when there are no objects. The camera is then reset to those bounds and the canvas size. An
	 * orthographic camera also gets a clip range of -10000 to 10000.
	 */
	private void updateBounds() {

		if (d_objs == null || d_objs.isEmpty()) {
			d_bounds = new AABox(new Point3d(0, 0, 0), new Point3d(1, 1, 1));
		} else {
			this.d_bounds = new AABox();
			for (Iterator iter = d_objs.iterator(); iter.hasNext();) {
				Object obj = iter.next();
				IRenderer rend = REND_MAP.get(obj.getClass());
				if (rend == null)
					continue;
				AABox bb = rend.getBounds(obj);
				d_bounds.add(bb);
			}
		}

		// setup the scene
		d_camera.reset(d_bounds, getWidth(), getHeight());

		if (d_camera instanceof OrthoCamera) {
			d_camera.setClip(-10000, 10000);
		}

	}

	/**
	 * Fills a direct, native-order buffer of 16 doubles (16 * 64 bits / 8 = 128 bytes), which
	 * LWJGL requires, row by row. updateProj passes a transposed matrix, so these rows are the
	 * original columns. The position is reset to 0 so GL reads from the first element.
	 */
	private DoubleBuffer toBuffer(final Matrix4d m) {
		DoubleBuffer d = ByteBuffer.allocateDirect(16 * Double.SIZE / 8)
				.order(ByteOrder.nativeOrder()).asDoubleBuffer();
		double[] r = new double[4];
		for (int line = 0; line < 4; line++) {
			m.getRow(line, r);
			d.put(r);
		}
		d.position(0);
		return d;
	}

	/**
	 * Loading the identity and then multiplying by the camera matrix leaves exactly that matrix as
	 * the projection. layoutScenes runs before the matrix is read. The method ends in modelview
	 * mode so the renderers' translations affect the model and not the projection.
	 */
	private void updateProj() {
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();

		d_layout.layoutScenes();

		Matrix4d m = new Matrix4d(d_camera.getMatrix(0));
		m.transpose(); // opengl is column-major by default
		GL11.glMultMatrix(toBuffer(m));

		GL11.glMatrixMode(GL11.GL_MODELVIEW);
	}

	/**
	 * Filled polygons are pushed slightly back in depth so that lines drawn on the same surfaces,
	 * such as the trace tools' edges and rays, are not hidden by them.
	 */
	protected void initGL() {
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
		GL11.glPolygonOffset(1.0f, 1.0f);

		GL11.glClearColor(0.85f, 0.85f, 0.99f, 0);
	}

	/**
	 * The pending resize is read and cleared under the lock on this, so a resize that arrives
	 * during a paint is kept for the next paint and not lost.
	 */
	protected void paintGL() {
		synchronized (this) {
			if (d_resize != null) {
				GL11.glViewport(d_resize.x, d_resize.y, d_resize.width,
						d_resize.height);
				d_resize = null;
			}
		}

		updateProj();
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
		if (d_bounds == null) {
			updateBounds();
		}

		// The extra renderers are only drawn inside this block, so trace previews stay hidden
		// while no objects are shown.
		if (d_objs != null) {
			for (Iterator iter = d_objs.iterator(); iter.hasNext();) {
				Object obj = iter.next();
				IRenderer rend = REND_MAP.get(obj.getClass());
				if (rend == null)
					continue;
				// Each renderer call is guarded on its own, so one failing object is reported and
				// the pass goes on with the rest.
				try {
					rend.renderOpaque(this, d_engine.getKB(), obj);
				} catch (Exception ex) {
					System.err.println("[rendering1]");
					ex.printStackTrace();
				}
			}

			for (Iterator iter = d_miscRenderers.iterator(); iter.hasNext();) {
				IRenderer r = (IRenderer) iter.next();
				try {
					r.renderOpaque(this, d_engine.getKB(), null);
				} catch (Exception ex) {
					System.err.println("[rendering2] " + ex.getLocalizedMessage());
				}
			}

			// translucency

			GL11.glEnable(GL11.GL_BLEND);
			// Blending is on only for the translucent pass and is turned off again below, so the
			// next frame's opaque pass starts without it.
			GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

			for (Iterator iter = d_objs.iterator(); iter.hasNext();) {
				Object obj = iter.next();
				IRenderer rend = REND_MAP.get(obj.getClass());
				if (rend == null)
					continue;
				try {
					rend.renderTranslucent(this, d_engine.getKB(), obj);
				} catch (Exception ex) {
					System.err.println("[rendering3]");
					ex.printStackTrace();
				}
			}

			for (Iterator iter = d_miscRenderers.iterator(); iter.hasNext();) {
				IRenderer r = (IRenderer) iter.next();
				try {
					r.renderTranslucent(this, d_engine.getKB(), null);
				} catch (Exception ex) {
					System.err.println("[rendering4] " + ex.getLocalizedMessage());
				}
			}

			GL11.glDisable(GL11.GL_BLEND);
		}

		// A failed buffer swap is printed and the frame is otherwise dropped.
		GL11.glFlush();
		try {
			swapBuffers();
		} catch (LWJGLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The new size is only recorded here; glViewport runs in paintGL, where the GL context is
	 * current.
	 */
	public void componentResized(ComponentEvent ev) {
		super.componentResized(ev);

		synchronized (this) {
			d_resize = new Rectangle(0, 0, getWidth(), getHeight());
		}
	}

	public void mouseMoved(MouseEvent ev) {
	}

	/**
	 * Reads 16 values in storage order with absolute gets, leaving the buffer position unchanged:
	 * ret[c][l] = data[4*c + l], so data index 6 lands in ret[1][2]. The limit is checked only
	 * when assertions are enabled.
	 */
	private static double[][] toMatrix(DoubleBuffer data) {
		assert (data.limit() >= 16);
		double[][] ret = new double[4][4];
		int i = 0;
		for (int c = 0; c < 4; c++) {
			for (int l = 0; l < 4; l++) {
				ret[c][l] = data.get(i++);
			}
		}
		return ret;
	}

	private static float[][] toMatrix(FloatBuffer data) {
		assert (data.limit() >= 16);
		float[][] ret = new float[4][4];
		int i = 0;
		for (int c = 0; c < 4; c++) {
			for (int l = 0; l < 4; l++) {
				ret[c][l] = data.get(i++);
			}
		}
		return ret;
	}

	/**
	 * Copies elements 0 to limit-1 with absolute gets, ignoring the buffer's position.
	 */
	private static int[] toArray(IntBuffer rtVec) {
		int[] ret = new int[rtVec.limit()];
		for (int i = 0; i < rtVec.limit(); i++) {
			ret[i] = rtVec.get(i);
		}
		return ret;
	}

	/**
	 * Each float takes 32 / 8 = 4 bytes, so 16 elements give a 64-byte direct, native-order
	 * buffer; newIntBuffer sizes ints the same way.
	 */
	private static FloatBuffer newFloatBuffer(int nElements) {
		return ByteBuffer.allocateDirect(nElements * Float.SIZE / 8).order(
				ByteOrder.nativeOrder()).asFloatBuffer();
	}

	private static IntBuffer newIntBuffer(int nElements) {
		return ByteBuffer.allocateDirect(nElements
				* Integer.SIZE / 8).order(ByteOrder.nativeOrder())
				.asIntBuffer();
	}

	/**
	 * AWT counts y down from the top while the view counts up from the bottom. With a height of
	 * 600, screen y 0 becomes 600. Callers pass depths 0 and 1 to get two points on the pick ray
	 * through the pixel.
	 */
	@SuppressWarnings("deprecation")
	private Point3d screenToWorld(int x, int sy, float z) {
		int y = getHeight() - sy;
		Point3d dest = d_view.screenToWorld(new Point3d(x, y, z));
		return dest;
	}

	/**
	 * Every active agent is deselected first, so a click that hits nothing clears the selection.
	 * The ray runs from the depth-0 point towards the depth-1 point. Of all the agents it passes
	 * within radius of, the one whose position is nearest the ray start becomes the only selected
	 * agent.
	 */
	public void mouseClicked(MouseEvent ev) {
		final Point3d p1 = screenToWorld(ev.getX(), ev.getY(), 0);
		Point3d v1 = screenToWorld(ev.getX(), ev.getY(), 1);
		final Vector3d lineDirN = Inter.normalize(Inter.vector(p1, v1));

		Mesh mesh = d_engine.getKB().getGeomMesh();
		Point3d hit = new Point3d();

		for (final OccAgent occ : d_engine.getKB().getActiveAgents()) {
			occ.setSelected(false);
		}

		// One-element arrays let the anonymous callback update the best match, since locals it
		// captures must be final.
		final double[] closestDist = { Double.MAX_VALUE };
		final OccAgent[] closest = { null };

		d_engine.getKB().findOccs(new ITest<AABox>() {

			@Override
			public Containment test(AABox b) {
				return Inter.lineAABB(p1, lineDirN, b.getMin(), b.getMax()) ? Containment.INTERSECTS
						: Containment.OUTSIDE;
			}
		}, new IResult<OccAgent>() {

			@Override
			public void mark(OccAgent r, Containment c) throws HaltException {
				// A candidate reported as INSIDE ends the search through HaltException and keeps
				// the best match found so far.
				if (c == Containment.INSIDE)
					throw HaltException.INSTANCE;

				// Candidates farther from the ray start than the current best are dropped before
				// the plane test; at equal distance a later candidate replaces the earlier one.
				double dd = p1.distance(r.getPos());
				if (dd > closestDist[0])
					return;
				Point3d hit = new Point3d();

				// The ray is cut with the horizontal plane at the agent's height. For example, a
				// hit 0.2 from the centre of an agent with radius 0.3 counts as a hit.
				if (Inter3D.lineZPlaneIntersection(hit, p1, lineDirN, r.getPos().z, 1e-6)) {
					double d = hit.distance(r.getPos());
					if (d <= r.getRadius()) {
						closestDist[0] = dd;
						closest[0] = r;
					}
				}
			}
		});

		if (closest[0] != null) {
			closest[0].setSelected(true);
			System.out.println("selected " + closest[0]);
		}
	}

	public void mousePressed(MouseEvent ev) {

	}

	public void mouseReleased(MouseEvent ev) {

	}

	public void mouseEntered(MouseEvent ev) {

	}

	public void mouseExited(MouseEvent ev) {
	}

	public void mouseDragged(MouseEvent ev) {
	}

	/**
	 * These render controls only forward to d_renderCounter, whose forceRender turns requests into
	 * repaints.
	 */
	public void pauseRender() {
		d_renderCounter.pauseRender();

	}

	public void render() {
		d_renderCounter.render();
	}

	public void render(Viewport vp) {
		d_renderCounter.render(vp);
	}

	public void resumeRender() {
		d_renderCounter.resumeRender();
	}

	public void resumeRender(boolean sync) {
		d_renderCounter.resumeRender(sync);
	}

	public static final class ANIMATION_FILTER {
	}

	/**
	 * The trace is run again on every paint from the stored source and direction. A blue segment
	 * is drawn from source to source + dir, and a sphere of the trace radius is drawn where the
	 * trace stops, if it stops.
	 */
	private class TraceToDestFunc extends ATraceFunc {

		@Override
		protected IRenderer performTrace(final Mesh geomMesh,
				final TriPoint source, final Vector3d dir, TriPoint dest) {
			return new IRenderer() {

				@Override
				public AABox getBounds(Object obj) {
					return new AABox();
				}

				@Override
				public void renderTranslucent(GLView view, KB kb, Object obj) {
				}

				@Override
				public void renderOpaque(GLView view, KB kb, Object obj) {
					TriPoint hit = new TriPoint();
					// A hit with a null p means the trace found no stopping point, and the sphere
					// is then skipped.
					geomMesh
							.traceMovingSphere(hit, source, 0.2286, dir,
									s_allowedExitFilter, Double.MAX_VALUE);
					GL11.glColor3f(0, 0, 1);
					GL11.glBegin(GL11.GL_LINES);
					GL11.glVertex3d(source.p.x, source.p.y, source.p.z);
					GL11.glVertex3d(source.p.x + dir.x, source.p.y + dir.y,
							source.p.z + dir.z);
					GL11.glEnd();

					if (hit.p != null) {
						// The translation is undone by hand after the sphere is drawn, so later
						// renderers get the modelview matrix back unchanged.
						GL11.glTranslated(hit.p.x, hit.p.y, hit.p.z);

						Sphere ss = new Sphere();
						ss.draw(0.2286f, 32, 32);
						GL11.glTranslated(-hit.p.x, -hit.p.y, -hit.p.z);
					}

				}

			};
		}

	}
	/**
	 * The trace-to-destination and crossings tools use this exit filter; the obstructed tool
	 * passes DoorFilters.acceptAll() instead.
	 */
	private static final IObjectFilter<ANode> s_allowedExitFilter = DoorFilters
			.acceptNone();

	/**
	 * Shows the trace and the mesh edges crossed on the way: a yellow line from source to dest,
	 * and each crossed edge in magenta with a green sphere of half the trace radius (0.1143 =
	 * 0.2286 / 2) at its entry point. A red full-radius sphere is added where the trace stops.
	 */
	private class CrossingsFunc extends ATraceFunc {

		@Override
		protected IRenderer performTrace(final Mesh geomMesh,
				final TriPoint source, final Vector3d dir, final TriPoint dest) {
			return new IRenderer() {

				@Override
				public AABox getBounds(Object obj) {
					return new AABox();
				}

				@Override
				public void renderTranslucent(GLView view, KB kb, Object obj) {
				}

				@Override
				public void renderOpaque(GLView view, KB kb, Object obj) {
					TriPoint hit = new TriPoint();
					List<Mesh.EdgeCrossing> list;

					double ttc = geomMesh.traceMovingSphere(hit, source,
							0.2286, dir, s_allowedExitFilter,
							Double.MAX_VALUE);

					// An infinite time-to-contact means no stop was found, so no crossings are
					// asked for and no stop sphere is drawn.
					if (!Double.isInfinite(ttc)) {

						// RAY CROSSINGS
						Mesh.EdgeCrossing cr = geomMesh
								.getCrossedEdges(source.tri, source.p,
										dir, s_allowedExitFilter,
										DoorFilters.acceptAll(), ttc);
						// A null crossing result is treated as no crossings; otherwise the chain
						// is flattened into a list.
						list = cr == null ? Collections.EMPTY_LIST : cr
									.flatten();
					} else {
						list = Collections.EMPTY_LIST;
					}
					// Failures in this drawing are printed here, so paintGL's own handler never
					// sees them.
					try {

						GL11.glColor3f(1, 1, 0);
						GL11.glBegin(GL11.GL_LINES);
						GL11.glVertex3d(source.p.x, source.p.y, source.p.z);
						GL11.glVertex3d(dest.p.x, dest.p.y, dest.p.z);
						GL11.glEnd();

						Sphere ss = new Sphere();
						for (Mesh.EdgeCrossing e : list) {
							WingedEdge we = e.edge;

							GL11.glColor3f(1, 0, 1);
							GL11.glBegin(GL11.GL_LINES);
							// The edge is lifted 0.1 in z so it draws above the surface it lies
							// on.
							GL11.glVertex3d(we.base.n1.p.x, we.base.n1.p.y,
									we.base.n1.p.z + 0.1);
							GL11.glVertex3d(we.base.n2.p.x, we.base.n2.p.y,
									we.base.n2.p.z + 0.1);
							GL11.glEnd();

							GL11.glColor3f(0, 1, 0);
							GL11.glTranslated(e.enterLoc.p.x,
									e.enterLoc.p.y, e.enterLoc.p.z);

							ss.draw(0.1143f, 32, 32);
							GL11.glTranslated(-e.enterLoc.p.x,
									-e.enterLoc.p.y, -e.enterLoc.p.z);

						}

						if (!Double.isInfinite(ttc)) {
							Point3d pp = hit.p;
							GL11.glColor3f(1, 0, 0);
							GL11.glTranslated(pp.x, pp.y, pp.z);

							ss.draw(0.2286f, 32, 32);
							GL11.glTranslated(-pp.x, -pp.y, -pp.z);
						}
					} catch (Exception e) {
						e.printStackTrace();

					}

				}

			};
		}

	}

	/**
	 * The source-to-dest line is drawn red when a sphere of radius 0.2286 cannot pass with every
	 * door allowed, and blue otherwise.
	 */
	private class ObstructedFunc extends ATraceFunc {

		@Override
		protected IRenderer performTrace(final Mesh geomMesh,
				final TriPoint source, final Vector3d dir, final TriPoint dest) {
			return new IRenderer() {

				@Override
				public AABox getBounds(Object obj) {
					return new AABox();
				}

				@Override
				public void renderTranslucent(GLView view, KB kb, Object obj) {
				}

				@Override
				public void renderOpaque(GLView view, KB kb, Object obj) {
					boolean red = geomMesh.isPathObstructed(source, dest,
							0.2286, DoorFilters.acceptAll());
					if (red)
						GL11.glColor3f(1, 0, 0);
					else
						GL11.glColor3f(0, 0, 1);
					GL11.glBegin(GL11.GL_LINES);
					GL11.glVertex3d(source.p.x, source.p.y, source.p.z);
					GL11.glVertex3d(dest.p.x, dest.p.y, dest.p.z);
					GL11.glEnd();
				}
			};
		}

	}

	// abstract the repetitive ray logic for trace rays
	private abstract class ATraceFunc extends AToolFunction<CursorTool> {
		/**
		 * The start point from the last button-1 press that hit a mesh triangle, or null when that
		 * press missed the mesh.
		 */
		private TriPoint d_lastPoint = null;

		/**
		 * The button of the last press; drags act only when it was button 1.
		 */
		private int d_buttonDown = 0;

		public Cursor getCursor(CursorTool tool) {
			return null;
		}

		@Override
		public void mouseMoved(CursorTool tool, MouseEvent ev) {

		}

		/**
		 * Picks with the same depth-0 and depth-1 ray as mouseClicked; getTri returns the triangle
		 * under the cursor and writes the hit point into hit.
		 */
		public void mousePressed(CursorTool tool, MouseEvent ev) {

			d_buttonDown = ev.getButton();

			if (d_buttonDown == MouseEvent.BUTTON1) {
				Point3d p1 = screenToWorld(ev.getX(), ev.getY(), 0);
				Point3d v1 = screenToWorld(ev.getX(), ev.getY(), 1);
				final Mesh geomMesh = d_engine.getKB().getGeomMesh();
				Point3d hit = new Point3d();
				Tri tt = geomMesh.getTri(hit, p1, v1);
				if (tt != null) {
					d_lastPoint = new TriPoint(tt, hit);
					System.out.println(d_lastPoint.p);
				} else {
					d_lastPoint = null;
				}

				GLView.this.repaint();
			}


		}

		/**
		 * The previous preview is cleared first, so at most one trace renderer is present, and a
		 * drag that began off the mesh simply removes it. The destination is the triangle point
		 * under the cursor or, failing that, the ray's crossing with the start triangle's plane,
		 * which gives a null triangle.
		 */
		public void mouseDragged(CursorTool tool, MouseEvent ev) {
			if (d_buttonDown == MouseEvent.BUTTON1) {
				d_miscRenderers.clear();

				if (d_lastPoint != null) {
					Point3d p1 = screenToWorld(ev.getX(), ev.getY(), 0);
					Point3d v1 = screenToWorld(ev.getX(), ev.getY(), 1);

					final Mesh geomMesh = d_engine.getKB().getGeomMesh();
					Point3d hit = new Point3d();
					Tri tt = geomMesh.getTri(hit, p1, v1);
					TriPoint dest;

					if (tt != null) {
						dest = new TriPoint(tt, hit);
					} else {
						Vector3d dir = Inter.normalize(Inter.vector(p1, v1));
						Point3d pp = Inter.linePlane(p1, dir,
								d_lastPoint.tri.plane, 1e-6);
						dest = new TriPoint(null, pp);
					}
					// The direction is normalised before Util.projectAlongZEq adjusts it against
					// the start triangle's plane, so it may not be unit length when performTrace
					// gets it.
					Vector3d dir = Inter.vector(d_lastPoint.p, dest.p);
					Inter.normalizeEq(dir);
					Util.projectAlongZEq(d_lastPoint.tri.plane, dir);

					IRenderer r = performTrace(geomMesh, d_lastPoint, dir,
							dest);
					if (r != null)
						d_miscRenderers.add(r);

				}

				GLView.this.repaint();

			}

		}

		/**
		 * Returns the renderer to show for this drag; a null result simply adds nothing.
		 */
		protected abstract IRenderer performTrace(final Mesh geomMesh,
				final TriPoint source, final Vector3d dir, final TriPoint dest);

		@Override
		public void mouseReleased(CursorTool tool, MouseEvent ev) {

		}
	}

}
