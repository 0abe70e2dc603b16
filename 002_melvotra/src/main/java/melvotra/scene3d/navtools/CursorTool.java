package melvotra.scene3d.navtools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiUtil;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolAdapter;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.NativelyMirroredHelper;
import melvotra.scene3d.SceneColors;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.View;
import melvotra.units.UnitDouble;

/**
 * CursorTool is the base class which handles mouse interaction with the viewport.  Simple  
 * tool functions (panning, measurement etc) are performed using a decorator channel within 
 * this class.  Subclassing is required for more advanced development, creating objects, etc.
 *
 */
public class CursorTool extends ToolAdapter implements Tool, IRenderable {

    /**
     * Modes for aboveTolerance. X_OR_Y counts a move once either screen axis changes by at least
     * PIXEL_TOL pixels, and X_AND_Y needs both axes to. Any other mode value always counts as
     * above tolerance.
     */
    public static final int TOLMODE_X_OR_Y = 0;
    public static final int TOLMODE_X_AND_Y = 1;

    // pixels, cursor motion greater distance than this counts as intentional move...
    public static final double PIXEL_TOL = 2;

    // pixels, when clicking we search around for this distance...
    public static final double SNAP_PIXEL_TOL = 10d;

    /**
     * updateMouseProps uses this when the pointer is hidden and the tool function supplies no
     * cursor of its own.
     */
    private static final Cursor INVIS_CURSOR = guiUtil.createTeciCursor("Blank", "blank16.gif", 0, 0);
    
    // data members (cursor position, etc)...
    private IToolFunction d_toolFunc;
    /**
     * Set from mousePressed until mouseReleased. It keeps the tool drawable even while the pointer
     * is outside the component.
     */
    private boolean d_dragging;
    /**
     * Wall-clock milliseconds of the press and of the latest event. dragAboveTolerance needs more
     * than 200 ms between them.
     */
    private long d_p0TimeStamp, d_p1TimeStamp;

    /**
     * P0 is the press position and P1 the latest position, in view-screen pixels. mousePressed
     * replaces d_p12d with a new object, so a reference taken earlier from getP12d keeps the old
     * point.
     */
    private Point2d d_p02d, d_p12d;
    /**
     * World points for P0 and P1, taken on the screen plane at z = 0. snapP0 and snapP1 may then
     * adjust them.
     */
    private Point3d d_p03d, d_p13d;
    private boolean d_mouseIn;
    private boolean d_shiftPosition;

    /**
     * Should we draw guides (tied to drag method in subclass).
     */
    protected boolean showDragGuides() {
        return (d_toolFunc != null ? d_toolFunc.showDragGuides(this) : false);
    }

    /**
     * Should we zoom about the current mouse point?  By default this is true, but
     * this can be modified by a subclass (tied to one particular drag method).
     */
    protected boolean enableZoomAboutPoint() {
        return (d_toolFunc != null ? d_toolFunc.enableZoomAboutPoint(this) : true);
    }

    private boolean d_active = false;
    /**
     * 0 means no button is held. Only the first button pressed is kept until mouseReleased resets
     * this.
     */
    private int d_pressedButton = 0;
    /**
     * This set is not cleared when focus is lost, so a key whose release never arrives stays
     * registered.
     */
    private Set<Integer> d_pressedKeys = new HashSet<Integer>(4);
    private Cursor d_toolCursor;
    private final IToolController d_mv;         // interface providing units and colors
    private View d_view;
    private boolean d_pointerVisible = true;    // true, unless subclass dictates otherwise
    private boolean d_guidesVisible = true;

    private static final int CURSOR_SIZE = 4;

    // use to display points in coordinate system units...
    private static NumberFormat d_numFormat = NumberFormat.getNumberInstance();

    // consumption status (myst all events be passed along or not)?...
    private boolean d_consumeEvents;

    ///////////////////////////////////////////////////////////////////////////
    // Create/dispose
    ///////////////////////////////////////////////////////////////////////////

    private NativelyMirroredHelper d_nativeHelper = new NativelyMirroredHelper(this);
    
    public CursorTool(IToolController mv) {
        this(mv, null);
    }

    public CursorTool(IToolController mv, IToolFunction toolFunc) {
        this(mv, toolFunc, false);
    }

    /**
     * With delayInit true, the subclass constructor must call init() once its own fields are set,
     * or nativeConstructed is never reported. updateMouseProps runs here before any subclass field
     * is assigned, so an overridden getCursor must cope with unset fields.
     */
    public CursorTool(IToolController mv, IToolFunction toolFunc, boolean delayInit) {
        
        d_nativeHelper.createPeer();
        
        d_mv = mv;
        d_toolFunc = toolFunc;
        d_dragging = false;
        d_shiftPosition = false;
        
        // zero initialize...
        d_p02d = new Point2d();
        d_p12d = new Point2d();
        d_p03d = new Point3d();
        d_p13d = new Point3d();

        // initially, we don't consume events...
        d_consumeEvents = false;
        // updateMouseProps below replaces this right away.
        d_toolCursor = null;

        // set the mouse properties...
        updateMouseProps();

        // update the status message...
        updateStatusMessage(" ");

        // note that we must delay initialization if super class requires this...
        if (!delayInit)
            init();
        
    }

    /**
     * This MUST be called in the subclass constructor (if we delayed init in super)
     */
    protected void init() {
        // notify the native helper...
        nativeConstructed(CursorTool.class);
    }

    // abstract or override to clean up shipped functions...
    public void dispose() {
    }

    /**
     * Return the function implementing the behavior for this tool.
     */
    public IToolFunction getFunction() {
        return d_toolFunc;
    }

    protected void snapP0(MouseEvent e) {
    }

    protected void snapP1(MouseEvent e) {
    }

    public void setConsumeEvents(boolean consume) {
        d_consumeEvents = consume;
    }

    /**
     * This only stores the cursor. It reaches the component through showToolCursor.
     */
    protected void updateMouseProps() {

        // get the cursor...
        Cursor desiredCursor = getCursor();

        // if desired cursor is null, and the current cursor is supposed to be hidden,
        // set it to an invisible cursor...
        if ((desiredCursor == null) && (!d_pointerVisible))
            setToolCursor(INVIS_CURSOR);

        // otherwise assign the cursor to the desired cursor...
        else
            setToolCursor(desiredCursor);

    }

    /**
     * Get a cursor useful for rendering this tool.  Return null if cursor 
     * should not be changed.
     */
    protected Cursor getCursor() {
        return (d_toolFunc != null ? d_toolFunc.getCursor(this) : null);
    }

    /**
     * Subclasses can use this method for neat performance enhancement.  If a drag function
     * is in use and its render requirements have not change during move of current event,
     * returning false will cause the surface not to render.
     */
    protected boolean repaintDuringMove(MouseEvent evt) { 
        return isDrawable(); 
    }  

    /**
     * Subclasses can use this method for neat performance enhancement.  If a drag function
     * is in use and its render requirements have not change during drag of current event,
     * returning false will cause the surface not to render.
     */
    protected boolean repaintDuringDrag(MouseEvent evt) { 
        return isDrawable(); 
    }  

    /**
     * The change reaches the component at the next showToolCursor call, for example on
     * mouseEntered.
     */
    public void setPointerVisible(boolean visible) {
        d_pointerVisible = visible;
        updateMouseProps();
    }

    public boolean isPointerVisible() {
        return d_pointerVisible;
    }

    public void setGuidesVisible(boolean visible) {
        // Guide visibility is sent through writeNativeData, which is why the native side is marked
        // dirty.
        d_guidesVisible = visible;
        markNativeDirty();
    }

    public boolean areGuidesVisible() {
        return d_guidesVisible;
    }

    public void setView(View view) {
        d_view = view;
    }

    public View getView() {
        return d_view;
    }

    public Component getAttachedComponent() {
        return d_mv.getRenderComp();
    }

    public ColorMgr getColors() {
        return d_mv.getColors();
    }

    protected void setToolCursor(Cursor toolCursor) {
        d_toolCursor = toolCursor;
    }

    protected Cursor getToolCursor() {
        return d_toolCursor;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Ray method
    ///////////////////////////////////////////////////////////////////////////

    public static class Ray {
        /**
         * The fields are final, but the points are mutable and getPickRay fills them in place. The
         * two-argument constructor keeps the given objects as they are.
         */
        public final Point3d begin;
        public final Vector3d dir;
        public Ray() {
            begin = new Point3d();
            dir = new Vector3d();
        }
        public Ray(Point3d begin, Vector3d dir) {
            this.begin = begin;
            this.dir = dir;
        }
    }

    /**
     * Convenience function to determine if a point is visible
     * to the user, based on its current cursor location.  It does 
     * this by determining whether or not the point being 
     * referenced is visible from the viewpoint of the eye.
     */
    protected boolean isPointVisible(Point3d p) {

        // there are currently two possibilities (in the future, perhaps more)...
        // tool is attached to a RenderComponent, won't work if its attached
        // to something else...
        if (getAttachedComponent() instanceof RenderComponent) {

            RenderComponent rc = (RenderComponent)getAttachedComponent();
            Point3d screenLoc = getView().worldToScreen(p);
            // The screen position is truncated to whole pixels to read the stored z. A point
            // within 0.0001 of that z, or with a smaller screen z, counts as visible.
            float zExisting = rc.getZValue((int)screenLoc.x, (int)screenLoc.y);

            // point is visible if closest point...
            if (Math.abs(screenLoc.z - zExisting) < 0.0001) 
                return true;

            // or at least underneath the point registered by the hardware...
            else if (screenLoc.z < zExisting) 
                return true;

            // otherwise, see if the point to be queried is closer to the camera...
            else
                return false;
        }

        // otherwise, we can't do much checked here (default to visible)...
        else
            return true;

    }

    /**
     * Right now we recompute whenever called...shouldn't store as subclasses or others could
     * mutate camera data without forcing recompute...for now we'll just be nice (this is easy
     * to improve in the future, e.g. by passively bufferring data).
     */
    protected void getPickRay(Point3d worldPickPoint, Point3d p, Vector3d dir) {

        // The ray starts where the pick point projects onto the screen plane z = 0, mapped back to
        // world space. It runs along the camera's view vector for that point, normalized. Nothing
        // is cached, so camera changes take effect on the next call.
        Camera cam = getView().getCamera();

        // get the location of the pick point in screen XY...
        p.set(getView().worldToScreen(worldPickPoint));

        // zero z...
        p.z = 0.0;

        // what we've created right now is a screen point on the viewport at
        // z=0.  translate it back to world space to get the ray starting point...
        p.set(getView().screenToWorld(p));

        // derive the view vector...
        dir.set(cam.getViewVector(worldPickPoint));
        dir.normalize();

    }

    /**
     * Return a ray through the world pick point (perspective) or projection-
     * parallel to view vector (orthagonal).  Pick point should be on a plane 
     * near the objects that you wish to pick.  For convenience, the value 
     * returned by getP1() can be used for this purpose.
     */
    public Ray getPickRay(Point3d worldPickPoint) {
        // A new Ray is built on each call, and the overload above fills its begin and dir.
        Ray ray = new Ray();
        getPickRay(worldPickPoint, ray.begin, ray.dir);
        return ray;
    }

    /**
     * Return a ray through the current mouse location world point (perspective), 
     * or projection-parallel to view vector (orthagonal).
     */
    public Ray getPickRay() {
        // This uses the latest world point P1, so the ray follows the last recorded mouse event.
        return getPickRay(getP1());
    }

    ///////////////////////////////////////////////////////////////////////////
    // Formatting coordinates/numbers based on unit system
    ///////////////////////////////////////////////////////////////////////////

    public String toString(double val) {
        // Values are converted from lengthUnits[0] to the display unit lengthUnits[1]. For
        // example, 1.5 in metres shown in millimetres formats as 1,500 (English locale) followed
        // by the unit's text.
        Unit[] lengthUnits = d_mv.getLengthUnits();
        double valu = UnitDouble.convert(val, lengthUnits[0], lengthUnits[1]);
        return new StringBuilder().append(d_numFormat.format(valu)).append(" ").append(lengthUnits[1]).toString();
    }

    public String toString(Point3d p) {
        return pointToString(p, "(", ", ", ")");
    }

    /**
     * All three coordinates use the same display unit, which is appended once after the close
     * bracket.
     */
    public String pointToString(Point3d p, String openBracket, String seperator, String closeBracket) {
        Unit[] lengthUnits = d_mv.getLengthUnits();
        Unit lengthUnit = lengthUnits[1];
        double x = UnitDouble.convert(p.x, lengthUnits[0], lengthUnit);
        double y = UnitDouble.convert(p.y, lengthUnits[0], lengthUnit);
        double z = UnitDouble.convert(p.z, lengthUnits[0], lengthUnit);
        return new StringBuilder(String.valueOf(openBracket))
        .append(format(x)).append(seperator)
        .append(format(y)).append(seperator)
        .append(format(z)).append(closeBracket)
        .append(" ").append(lengthUnit)
        .toString();
    }

    /**
     * d_numFormat is static and shared by every tool. NumberFormat is not synchronized, so
     * formatting belongs on a single thread such as the event thread.
     */
    public String format(double val) {
        return d_numFormat.format(val);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Mouse Events
    ///////////////////////////////////////////////////////////////////////////

    public int getPressedButton() {
        return d_pressedButton;
    }

    /**
     * Repaint is paused for the whole handler, so snapping and the tool function's changes render
     * together. The tool function sees P0 after snapping, with P1 equal to it.
     */
    @Override
    public void mousePressed(MouseEvent e) {

        // pause repaint of the canvas until we're done handling the event...
        pauseRepaint();

        // start dragging...
        d_dragging = true;

        // only register the original button press...
        if (d_pressedButton == 0) d_pressedButton = e.getButton();

        // record our timestamp...
        d_p0TimeStamp = d_p1TimeStamp = recordMousePos(e, d_p02d, d_p03d);

        // possibly snap the vertices to an entity...
        snapP0(e);

        // coordinates of location 1...
        d_p12d = new Point2d(d_p02d);
        // These are fresh copies rather than set() calls, so a press with no drag has zero
        // dimension. Points handed out earlier by getP12d and getP1 no longer track the tool.
        d_p13d = new Point3d(d_p03d);

        // pass to function decorator...
        if (d_toolFunc != null)
            d_toolFunc.mousePressed(this, e);

        // newly constructed, mark as dirty...
        markNativeDirty();

        // resume repaint on the surface...
        resumeRepaint();

    }

    /**
     * Both points are written in place. The 3d point is the view-screen location at z = 0 mapped
     * to world space. setView must have been called first.
     */
    protected long recordMousePos(MouseEvent e, Point2d p2d, Point3d p3d) {
        long timestamp = System.currentTimeMillis();
        p2d.set(d_view.windowScreenToViewScreen(e.getPoint()));
        p3d.set(d_view.screenToWorld(new Point3d(p2d.x, p2d.y, 0)));
        return timestamp;
    }

    public boolean isActive() {
        return d_active;
    }

    /**
     * If the pointer is already over the component, synthetic enter and move events give the tool
     * a current position. d_active is set only after these events, so isActive is still false
     * while they run.
     */
    public void activate() {
        pauseRepaint();
        showToolCursor(); // custom mouse cursor
        Point mousePos = getAttachedComponent().getMousePosition();
        if (mousePos != null) {
            // The event has id 0, no modifiers and a zero timestamp. Only its source and position
            // carry meaning.
            MouseEvent evt = new MouseEvent(getAttachedComponent(), 0, 0,0,mousePos.x,mousePos.y,0,false);
            mouseEntered(evt);
            mouseMoved(evt);
        }
        d_active = true;
        if (d_toolFunc != null)
            d_toolFunc.activate(this);
        resumeRepaint();
    }

    public void deactivate() {
        pauseRepaint();
        restoreSystemCursor(); // custom mouse cursor
        Point mousePos = getAttachedComponent().getMousePosition();
        if (mousePos != null) {
            MouseEvent evt = new MouseEvent(getAttachedComponent(), 0, 0,0,mousePos.x,mousePos.y,0,false);
            mouseExited(evt);
        }
        d_active = false;
        if (d_toolFunc != null)
            d_toolFunc.deactivate(this);
        resumeRepaint();
    }

    /**
     * Cancel the current completion process without actually performing the action.
     */
    public void cancel() {
        if (d_toolFunc != null)
            d_toolFunc.cancel(this);
    }

    /**
     * Pause repaint on the surface.  Necessary in a number of events where 
     * we may fire modal dialogs, for example.  If these boxes are shown and
     * the event was associated with an id, a call to repaint may cause the
     * box to appear again.  
     * 
     * In order to prevent proliferation of this behavior, we recommend that
     * all tool subclasses pause repaint (and call resumeRepaint within 
     * a try/finally block).
     */
    public void pauseRepaint() {
        // Every pause must be matched by a resumeRepaint.
        d_view.getSurface().pauseRender();
    }

    /**
     * Resume repaint (should be called upon return from modal dialog, 
     * or at the end of a event method.
     */
    public void resumeRepaint() {
        d_view.getSurface().resumeRender();
    }

    /**
     * Resume repaint and request repaint (and maybe request repaint if desired).
     */
    public void resumeRepaint(boolean repaint) {
        d_view.getSurface().resumeRender(repaint);
    }
    
    public void repaintSurface() {
        // Only this method checks the view for null. Pause, resume and the mouse handlers require
        // a view.
        if (d_view != null)
            d_view.getSurface().repaint();
    }

    /**
     * dragging is cleared and P1 updated before the status text and the tool function run, so both
     * see a finished drag at the release position.
     */
    public void mouseReleased(MouseEvent e) {

        // pause repaint...
        pauseRepaint();

        // we're done dragging...
        d_dragging = false;

        // we're done when button released...
        d_pressedButton = 0;

        // update the current event...
        updateCurrentEvent(e);

        // update the status message...
        updateStatusMessage();

        // only repaint if drawable...
        if (isDrawable())
            repaintSurface();

        // if tool function present, send event...
        if (d_toolFunc != null)
            d_toolFunc.mouseReleased(this, e);

        // tool has changed, mark as such...
        markNativeDirty();
        
        // resume render...
        resumeRepaint();

    }

    // use release to perform action, no need to do anything here
    public final void mouseClicked(MouseEvent e) {
    }

    /**
     * The order is position, status, repaint request, then the tool function. A function reading
     * getP1 therefore sees this event's snapped position.
     */
    public void mouseDragged(MouseEvent e) {

        // pause repaint...
        pauseRepaint();

        // update
        updateCurrentEvent(e);

        // display coordinate and performed translation...
        updateStatusMessage();

        // only repaint if drawable...
        if (isDrawable())
            repaintSurface();

        // pass our drag along...
        if (d_toolFunc != null)
            d_toolFunc.mouseDragged(this, e);

        // resume repaint...
        resumeRepaint();

    }

    /**
     * Compares the press and current positions against PIXEL_TOL, in screen pixels.
     */
    protected boolean wasDragged(int tolMode) {
        return aboveTolerance(tolMode, getP0(), getP1());
    }

    public void mouseMoved(MouseEvent e) {

        // pause repaint...
        pauseRepaint();

        // update
        updateCurrentEvent(e);

        // display coordinate
        updateStatusMessage();

        // only repaint if drawable...
        if (isDrawable())
            repaintSurface();

        // pass our move along...
        if (d_toolFunc != null)
            d_toolFunc.mouseMoved(this, e);

        // resume repaint...
        resumeRepaint();

    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        Camera c = d_view.getCamera();

        // scale the wheel rotation by the surface width so that zooming
        // behaves alike for differing screen resolutions
        double zoomFactor = e.getWheelRotation() * 100.0 / d_view.getSurface().getWidth();

        // factor > 1 zooms in, factor < 1 zooms out
        zoomFactor = 1 / Math.pow(2, zoomFactor);

        // Example: one notch (rotation 1) on an 800 px wide surface gives 1*100/800 = 0.125, so
        // the factor is 1/2^0.125 ≈ 0.917. Rotation -1 gives ≈ 1.091. Wider surfaces give smaller
        // steps per notch. The wheel neither pauses repaint nor updates P1.
        if (enableZoomAboutPoint()) {
            // Same window-to-view conversion as recordMousePos, so the zoom centres on the
            // pointer.
            Point2d screenLoc = d_view.windowScreenToViewScreen(e.getPoint());
            getView().zoomAboutPoint(zoomFactor, screenLoc);

        } else {
            getView().zoom(zoomFactor);
        }

        repaintSurface();
    }

    /**
     * Unlike mousePressed, this writes into the existing P1 objects, then snapP1 may adjust them.
     */
    protected void updateCurrentEvent(MouseEvent e) {

        // record current event...
        d_p1TimeStamp = recordMousePos(e, d_p12d, d_p13d);

        // snap the current position...
        snapP1(e);

        // position has changed, tool state is dirty...
        markNativeDirty();

    }

    /**
     * If the controller has no status sink, the message is dropped.
     */
    protected void updateStatusMessage() {
        if (d_mv.getStatusMessage() != null)
            d_mv.getStatusMessage().setMessage(getStatusMessage());
    }

    protected void updateStatusMessage(String message) {
        if (d_mv.getStatusMessage() != null)
            d_mv.getStatusMessage().setMessage(message);
    }

    /**
     * Per-axis absolute extents, used as the drag size. For example, (1,5,0) to (4,2,0) gives
     * (3,3,0).
     */
    protected Point3d getDim(Point3d p0, Point3d p1) {
        return new Point3d(Math.abs(p1.x-p0.x), 
                           Math.abs(p1.y-p0.y), 
                           Math.abs(p1.z-p0.z)
        );
    }

    /**
     * When idle, only P1 is shown. While dragging, the text reads "P0 to P1 Dim=[dx x dy x dz]"
     * followed by the unit.
     */
    public String makeCoordMessage(Point3d p0, Point3d p1) {

        // p0 to p1...
        String statusText = toString(p1);

        // if dragging, add info...
        if (d_dragging)
            statusText = new StringBuilder().append(toString(p0)).append(" to ").append(statusText).append(" Dim=").append(pointToString(getDim(p0, p1), "[", "x", "]")).toString();

        // return string buffer contents...
        return statusText;

    }

    /**
     * Text from the tool function wins. If it returns null, the coordinates are shown instead.
     */
    protected String getStatusMessage() {
        String msg = (d_toolFunc != null ? d_toolFunc.getStatusMessage(this) : null);
        return (msg != null ? msg : makeCoordMessage(getP0(), getP1()));
    }


    /**
     * d_mouseIn is set before updateCurrentEvent and the tool function run, so both see a drawable
     * tool.
     */
    public void mouseEntered(MouseEvent e) {
        pauseRepaint();
        d_mouseIn = true;
        updateCurrentEvent(e);
        if (d_toolFunc != null)
            d_toolFunc.mouseEntered(this, e);
        showToolCursor();
        markNativeDirty();
        if (isDrawable())
            repaintSurface();
        resumeRepaint();
    }

    public void mouseExited(MouseEvent e) {
        // Drawability is sampled before d_mouseIn is cleared. Afterwards an idle tool is no longer
        // drawable, and the surface would keep the last tool image.
        boolean wasDrawable = isDrawable();
        pauseRepaint();
        d_mouseIn = false;
        if (d_toolFunc != null)
            d_toolFunc.mouseExited(this, e);
        updateStatusMessage(" ");
        showToolCursor();
        markNativeDirty();
        if (wasDrawable)
            repaintSurface();
        resumeRepaint();
    }

    /**
     * Both conditions must hold: more than 200 ms since the press, and movement of at least
     * PIXEL_TOL.
     */
    public boolean dragAboveTolerance(int mode) {
        if (d_p1TimeStamp - d_p0TimeStamp > 200) {
            if (aboveTolerance(mode, getP0(), getP1()))
                return true;
        }
        return false;
    }

    public boolean aboveTolerance(int mode, Point3d p1, Point3d p2) {
        d_view.worldToScreen(p1);
        d_view.worldToScreen(p2);
        return aboveTolerance(mode, getP02d(), getP12d());
    }

    /**
     * Example: delX = 3 and delY = 1 is above tolerance for X_OR_Y but not for X_AND_Y. A
     * difference exactly equal to PIXEL_TOL counts.
     */
    public static boolean aboveTolerance(int mode, Point2d p1s, Point2d p2s) {
        double delX = Math.abs(p1s.x-p2s.x);
        double delY = Math.abs(p1s.y-p2s.y);
        if (mode == TOLMODE_X_AND_Y) {
            if (delX >= PIXEL_TOL && delY >= PIXEL_TOL) {
                return true;
            } else {
                return false;
            }
        } else if (mode == TOLMODE_X_OR_Y) {
            if (delX >= PIXEL_TOL || delY >= PIXEL_TOL) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public IToolController getModelView() {
        return d_mv;
    }

    /**
     * The 10-pixel snap radius expressed as a world distance at the current view scale.
     */
    public double getTolWorld() {
        return d_view.screenToWorld(SNAP_PIXEL_TOL);
    }

    public Point2d getP02d() {
        return d_p02d;
    }

    public Point3d getP0() {
        return d_p03d;
    }

    public Point2d getP12d() {
        return d_p12d;
    }

    public Point3d getP1() {
        return d_p13d;
    }

    /**
     * Test if the specified key is being currently pressed...
     */
    public boolean isKeyPressed(int key) {
        return d_pressedKeys.contains(key);
    }

    /**
     * Use carefully.  If the user loses focus (e.g. f dialog or popup dialog appears) 
     * key pressed events may be grabbed without keyReleased events being sent.
     */
    public Set<Integer> getPressedKeys() {
        // This is the live set, so changes made by callers alter isKeyPressed.
        return d_pressedKeys;
    }

    /**
     * Register a shift down/up.
     */
    protected void setShiftPosition(boolean shift) {
        d_shiftPosition = shift;
    }

    /**
     * Escape calls cancel, and Shift sets its flag, before the key is registered and before the
     * tool function sees the key. Key repeat adds the same code again, which the set ignores.
     */
    public void keyPressed(KeyEvent e) {

        // pause repaint...
        pauseRepaint();

        // should we consume this event?...
        if (d_consumeEvents)
            e.consume();

        // what key was pressed?...
        switch (e.getKeyCode()) {
        case KeyEvent.VK_SHIFT:
            setShiftPosition(true);
            break;
        case KeyEvent.VK_ESCAPE:
            cancel();
        }

        // register the pressed key...
        d_pressedKeys.add(e.getKeyCode());

        // update the status message...
        updateStatusMessage();

        // pass along to delegate if present...
        if (d_toolFunc != null)
            d_toolFunc.keyPressed(this, e);

        // resume repaint...
        resumeRepaint();

    }

    /**
     * Only consumption happens here. Typed keys never reach the tool function.
     */
    public void keyTyped(KeyEvent e) {
        if (d_consumeEvents)
            e.consume();
    }

    public void keyReleased(KeyEvent e) {

        // pause repaint...
        pauseRepaint();

        // should we consume this event?...
        if (d_consumeEvents)
            e.consume();


        // Releasing Shift requests a repaint at once. Pressing Shift does not.
        if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
            setShiftPosition(false);
            repaintSurface();
        }

        // remove the key from the set...
        d_pressedKeys.remove(e.getKeyCode());

        // update the status message...
        updateStatusMessage();

        // pass along to delegate if present...
        if (d_toolFunc != null)
            d_toolFunc.keyReleased(this, e);

        // resume repaint...
        resumeRepaint();

    }

    public boolean isDragging() {
        return d_dragging;
    }

    public boolean isShiftPosition() {
        return d_shiftPosition;
    }

    public boolean isMouseIn() {
        return d_mouseIn;
    }

    protected void showToolCursor() {
        getAttachedComponent().setCursor(d_toolCursor);
    }

    protected void restoreSystemCursor() {
        getAttachedComponent().setCursor(null);
    }

    /**
     * If we're dragging or the mouse is in the canvas, and:
     *  Function is present and function inicates we're drawable OR function not present
     *  
     * We're drawable...
     */
    protected boolean isDrawable() {
        // A tool stays drawable while dragging, even outside the component. With no tool function,
        // it always draws when dragging or when the mouse is inside.
        return ((d_dragging || d_mouseIn) && 
                ((d_toolFunc != null && d_toolFunc.isDrawable(this)) ||
                 (d_toolFunc == null))
               );
    }

    ///////////////////////////////////////////////////////////////////////////
    // Native Side
    ///////////////////////////////////////////////////////////////////////////


    private void write(INativeStream writer, Point2d p) {
        writer.writeDoubles(p.x,p.y);
    }

    private void write(INativeStream writer, Point3d p) {
        writer.writeDoubles(p.x,p.y,p.z);
    }

    /**
     * The order and types written here form the layout the native peer reads: boolean, 2+2
     * doubles, boolean, 3 doubles, three colours of four floats each, then three booleans. Any
     * change must be matched on that side.
     */
    public void writeNativeData(INativeStream writer) {


        // write if the tool is drawable...
        writer.writeBoolean(isDrawable());


        // p0 2d...
        write(writer, getP02d());


        // p1 2d...
        write(writer, getP12d());


        // is it snapped?...
        boolean snapped = !getP1().equals(d_p13d);
        writer.writeBoolean(snapped);


        // p1...
        write(writer, getP1());


        // guides color...
        float[] guidesColor = getColors().getColor(SceneColors.TOOL_GUIDES_COLOR).getComponents(new float[4]);
        writer.writeFloats(guidesColor);


        // tool color...
        float[] toolColor = getColors().getColor(SceneColors.TOOL_COLOR).getComponents(new float[4]);
        writer.writeFloats(toolColor);


        // snap color...
        float[] snapColor = getColors().getColor(SceneColors.SNAP_POINT_COLOR).getComponents(new float[4]);
        writer.writeFloats(snapColor);


        // show guides, show drag guides, dragging...
        writer.writeBooleans(areGuidesVisible(), showDragGuides(), isDragging());

    }

    /**
     * Binds the native counterpart to CursorTool, matching nativeConstructed(CursorTool.class) in
     * init, unless a subclass overrides it.
     */
    public Class resolveNativeClass() {
        return CursorTool.class;
    }

    public void markNativeClean() {
        d_nativeHelper.markNativeClean();
    }

    /**
     * Every state change that writeNativeData sends calls this, so the peer receives fresh data.
     */
    public void markNativeDirty() {
        d_nativeHelper.markNativeDirty();
    }

    protected void nativeConstructed(Class clazz) {
        d_nativeHelper.nativeConstructed(clazz);
    }

    public Integer getKey() {
        return d_nativeHelper.getKey();
    }

    

}
