/*
 * Lets a click pick either a manipulator handle or input geometry, and lets a left-button drag
 * move the picked handle. mousePressed asks the Merlin3DSelector for a handle under the cursor and
 * stores it in the HandleManip. mouseDragged starts the manipulation on the first drag event and
 * passes the pick ray and snapped point to moveHandle. mouseReleased ends a running manipulation,
 * or, when no handle was picked, hands the click or drag rectangle to the selector. A
 * modify-enabled flag, saved on a stack so that activate/deactivate and select can nest, gates all
 * handle work and decides whether this object observes the HandleManip; while observing, it shows
 * a red cross when a move it made is reported invalid.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

import javax.vecmath.Point3d;

import merlin.manip.HandleManip;
import merlin.manip.IHandle;

import melvotra.geometry.search.HaltException;
import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.ISelector;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.Pair;

/**
 * "Select" tool
 * 
 * There are two types of things to select:
 *  * Handles/manipulators
 *  * Input geometry
 */
public class SelectionFunc extends AToolFunction<MerlinCursorTool> 
    implements Observer, ISelector<MerlinCursorTool>, IMerlinToolFunc {

    /**
     * Component repainted whenever the invalid-location marker is shown or hidden.
     */
    private final Component d_renderComp;
    
    /**
     * Starts false so that the constructor's setModifyEnabled(true) gets past the equality check
     * and registers the observer.
     */
    private boolean d_modifyEnabled = false;
    
    /**
     * Earlier flag values; each pushModifyEnabled must be matched by one popModifyEnabled, since
     * popping an empty Stack throws EmptyStackException.
     */
    private Stack<Boolean> d_modifyEnabledStack = new Stack<Boolean>();
    
    private HandleManip d_props;
    
    /**
     * Red cross drawn at the moved handle's position, hidden until a move made by this object is
     * reported invalid.
     */
    private GenericActor d_invalidLocActor = new GenericActor();
    
    private Merlin3DSelector d_selector;
    
    /**
     * Button number stored on press and reset to zero on release; isSnappingHandle reads it to
     * tell whether a button is still held.
     */
    private int d_buttonPressed = 0;

    /**
     * True when the last left press picked a handle, so the matching release skips geometry
     * selection.
     */
    private boolean d_selectingHandle = false;
    
    
    /**
     * @param props Selecting (and calling certain callbacks of) handles is performed with this 
     * object, and only while modification is enabled
     */
    public SelectionFunc(Component renderComp, HandleManip props, GeomPicker picker) {
        // props must be assigned before setModifyEnabled, which registers this object as its
        // observer.
        d_props = props;
        setModifyEnabled(true);
        
        d_invalidLocActor.setVisible(false);
        d_renderComp = renderComp;
        
        d_selector = new Merlin3DSelector(picker);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only moves whose source is this object (set by pause(this) in mouseDragged) toggle the
        // marker, so moves made by others leave it alone.
        if (d_props.aPropChanged(HandleManip.HANDLE_MOVED) && d_props.wasSource(this)) {
            d_invalidLocActor.setVisible(!d_props.wasLastMoveValid());
            d_renderComp.repaint();
        }
        
        // A finished manipulation hides the marker whatever its source.
        if (d_props.aPropChanged(HandleManip.MANIP_FINISHED)) {
            d_invalidLocActor.setVisible(false);
            d_renderComp.repaint();
        }
    }
    
    /**
     * Draws an X reaching ten pixels each way from the screen projection of p, mapping the corners
     * back to world space so the cross keeps one on-screen size at any zoom. Example: p projecting
     * to (100,200) gives corners (110,210), (110,190), (90,190), (90,210), joined as 1 to 3 and 2
     * to 4.
     */
    private void updateInvalidLocActor(View mc, Point3d p) {
        d_invalidLocActor.resetData();
        
        double d = 10.0;
        Point3d winPos = mc.worldToScreen(p);
        
        Point3d p1 = new Point3d(winPos.x + d, winPos.y + d, 0.5);
        Point3d p2 = new Point3d(winPos.x + d, winPos.y - d, 0.5);
        Point3d p3 = new Point3d(winPos.x - d, winPos.y - d, 0.5);
        Point3d p4 = new Point3d(winPos.x - d, winPos.y + d, 0.5);
        
        Point3d worldP1 = mc.screenToWorld(p1);
        Point3d worldP2 = mc.screenToWorld(p2);
        Point3d worldP3 = mc.screenToWorld(p3);
        Point3d worldP4 = mc.screenToWorld(p4);
        
        d_invalidLocActor.setLineWidth(2.0);
        d_invalidLocActor.setEdgeColor(Color.RED);

        d_invalidLocActor.addLine(worldP1, worldP3);
        d_invalidLocActor.addLine(worldP2, worldP4);
        
        d_invalidLocActor.finalizeData();
    }

    public IDisplayable getDisplay() {
        return d_invalidLocActor;
    }
    
    public HandleManip props() {
        return d_props;
    }

    @Override
    public Cursor getCursor(MerlinCursorTool t) {
        return null;
    }
    
    public void pushModifyEnabled(boolean modifyEnabled) {
        d_modifyEnabledStack.push(d_modifyEnabled);
        setModifyEnabled(modifyEnabled);
    }
    
    public void popModifyEnabled() {
        setModifyEnabled(d_modifyEnabledStack.pop());
    }
    
    public void setModifyEnabled(boolean modifyEnabled) {
        // Returning early on an unchanged value keeps the observer from being added or removed
        // twice.
        if (d_modifyEnabled == modifyEnabled) {
            return;
        }
        
        d_modifyEnabled = modifyEnabled;
        
        if (d_modifyEnabled) {
            d_props.addWeakObserver(this);
        } else {
            d_props.deleteObserver(this);
        }
    }
    
    /**
     * Handle snapping applies only while a button is held, a handle is selected and modification
     * is enabled.
     */
    private boolean isSnappingHandle(MerlinCursorTool t) {
        return d_modifyEnabled && d_props.getSelectedHandle() != null && d_buttonPressed != 0;
    }
    
    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo(MerlinCursorTool t) {
        // Wraps the handle's own pick filter, or a DefaultFilter when it has none, so that during
        // a manipulation neither the handle nor the object it is attached to is offered as a snap
        // target.
        if (isSnappingHandle(t)) {
            IIsectFilter filter = d_props.getSelectedHandle().getPickFilter();
            if (filter == null) {
                filter = new DefaultFilter();
            }
            
            filter = new HandleFilter(filter);
            
            return new Pair<SnapMode, IIsectFilter>(SnapMode.FILTERED_ONE_PASS, filter);
        } else {
            return new Pair<SnapMode, IIsectFilter>(SnapMode.NONE, null);
        }
    }

    @Override
    public void activate(MerlinCursorTool t) {
        // Paired with the pop in deactivate, which restores whatever flag was in effect before
        // activation.
        pushModifyEnabled(true);
    }

    @Override
    public void deactivate(MerlinCursorTool t) {
        popModifyEnabled();
    }
    
    @Override
    public void cancel(MerlinCursorTool t) {
        // Repaint is paused so ending the manipulation and clearing the handle produce a single
        // redraw.
        t.pauseRepaint();
        
        props().finishManip(false);
        
        props().selectHandle(null);
        
        t.repaintSurface();
        
        t.resumeRepaint();
    }
    
    @Override
    public boolean showDragGuides(MerlinCursorTool t) {
        // Drag guides stay visible until a manipulation begins.
        return props() == null || ! props().isManipStarted();
    }
    
    
    public boolean useQuickRepaint(MerlinCursorTool t) {
        return true;
    }
    
    @Override
    public void mouseMoved(MerlinCursorTool t, MouseEvent evt) {
        // nothing
    }

    @Override
    public void mouseDragged(MerlinCursorTool t, MouseEvent evt) {
        if (! d_modifyEnabled) {
            return;
        }
        
        if (props().getSelectedHandle() == null) {
            return;
        }

        t.pauseRepaint();
        
        // pause(this) marks this object as the move's source, which is what update checks before
        // toggling the marker; resume follows once the move is drawn.
        props().pause(this);
        
        // The first drag event starts the manipulation; later ones only move the handle.
        if (! props().isManipStarted()) {
            props().startManip();
        }
        
        CursorTool.Ray pickRay = t.getPickRay();

        props().moveHandle(pickRay.begin, pickRay.dir, t.getP1());

        // The marker is rebuilt at the snapped point on every drag, even while hidden, so it is
        // already placed if the move turns invalid.
        updateInvalidLocActor(t.getView(), t.getP1());
        
        t.repaintSurface();
        
        props().resume();
        
        t.resumeRepaint();
    }
    
    private boolean selectHandle(CursorTool t, MouseEvent evt) {
        IHandle hnd = d_selector.selectHandle(t, evt, t.getView(), t.getP02d());
        // A null handle from the selector clears the selection in props.
        props().selectHandle(hnd);
        return (hnd != null);
    }
    
    @Override
    public void mousePressed(MerlinCursorTool t, MouseEvent evt) {
        // Stored before the early return, so a right or middle press still counts as a held
        // button.
        d_buttonPressed = t.getPressedButton();
        
        // Handles are picked only on a left press with modification enabled; select() runs with it
        // disabled, so its click goes only to geometry selection on release.
        if (!d_modifyEnabled || t.getPressedButton() != MouseEvent.BUTTON1) {
            return;
        }
        
        d_selectingHandle = selectHandle(t, evt);
        
        t.repaintSurface();
    }

    @Override
    public void mouseReleased(MerlinCursorTool t, MouseEvent evt) {
        // Both press flags are read and cleared first, so every return below leaves them reset.
        int bp = d_buttonPressed;
        d_buttonPressed = 0; // Mark that no buttons are pressed
        
        boolean bh = d_selectingHandle;
        d_selectingHandle = false;
        
        // A release during a manipulation ends it, committing only for the left button, and never
        // also changes the geometry selection.
        if (props().isManipStarted()) {
            if (bp == MouseEvent.BUTTON1) {
                props().finishManip(true);
                
                t.repaintSurface();
            }
            
            return;
        }
        
        if (bh) {
            return;
        }
        
        // Without a press point there is no rectangle or click position to select from.
        if (t.getP02d() == null) {
            return;
        }
        
        // A drag beyond tolerance selects within the rectangle from press point to release point;
        // otherwise a single pick is made at the release point.
        if (t.dragAboveTolerance(MouseEvent.BUTTON1)) {
            d_selector.handleSelectionMultiple(t, evt, t.getView(), t.getP02d(), t.getP12d());
        } else {
            d_selector.handleSelectionSingle(t, evt, t.getView(), t.getP12d());
        }
    }
    
    @Override
    public void select(MerlinCursorTool tool, MouseEvent e) {
        // Replays one click as press then release with modification off, so only geometry
        // selection happens, then restores the earlier flag.
        pushModifyEnabled(false);
        mousePressed(tool, e);
        mouseReleased(tool, e);
        popModifyEnabled();
    }
    
    
    /**
     * Forwards every test to the base filter except acceptPickObject.
     */
    private class HandleFilter implements IIsectFilter {
        
        private final IIsectFilter d_baseFilter;
        
        public HandleFilter(IIsectFilter baseFilter) {
            d_baseFilter = baseFilter;
        }

        @Override
        public boolean acceptGeomType(GeomType type) {
            return d_baseFilter.acceptGeomType(type);
        }

        @Override
        public boolean acceptPickObjType(Class clazz) {
            return d_baseFilter.acceptPickObjType(clazz);
        }

        @Override
        public boolean acceptPickObject(Object obj) {
            // Before a manipulation starts every object passes, without consulting the base
            // filter.
            if (! props().isManipStarted()) {
                return true;
            }
            
            IHandle h = props().getSelectedHandle();
            
            // The selected handle is read without a null check, so it must stay selected while the
            // manipulation runs.
            return h != obj && h.getAttachedObj() != obj && d_baseFilter.acceptPickObject(obj);
        }

        @Override
        public boolean acceptIntersection(IsectInfo iinfo) throws HaltException {
            return d_baseFilter.acceptIntersection(iinfo);
        }
    }
    
}
