/*
 * Splits an EgressRoom in two along a segment picked with two left clicks. The first click snaps
 * to a point and records every room found at it; mouse moves then track a second point, keep the
 * first room found at both points and draw a preview. The second click queues a worker operation
 * that, inside a write lock and one undo group, adds the segment as a boundary and, when the room
 * breaks into several, swaps it in its parent for the pieces. A click with another button, or
 * cancel, drops all picked state, and IsectFilter keeps second-point snapping on rooms holding the
 * first point.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import merlin.geom.PointGeomFinder;
import merlin.mv.ModelView;

import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.nmt.Face;
import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.IsectInfo;

/**
 * Splits the room you click on into two rooms, with a single wall between them.
 */
public class ThinWallTool extends MerlinCursorTool {

    private final MerlinData d_data;
    private final ModelScene d_scene;
    
    private final GenericActor d_actor;
    
    /**
     * Rooms found at the first and second picked points, null until each is picked.
     */
    private Collection<IsectInfo> d_p0Isects = null;
    private Collection<IsectInfo> d_p1Isects = null;
    /**
     * First pair of hits on the same room, used for the preview line; null when there is no such
     * pair.
     */
    private IsectInfo[] d_isects = null;
    
    public ThinWallTool(ModelView mv, MerlinData data) {
        super(mv);
        
        d_data = data;
        d_scene = mv.getMainScene();
        d_actor = new GenericActor();

        d_actor.setColor(Color.YELLOW);
        d_actor.setLineWidth(3.0);
        d_actor.setLineStipplePattern(0xff00ff00);
        
        d_actor.setPointSize(10.0);
        
        // After the first click, IsectFilter accepts only hits on rooms found at the first point.
        setSnapInfo(SnapMode.FILTERED_TWO_PASS, new IsectFilter());
    }
    
    @Override
    public void cancel() {
        cancelPickPoints();
        super.cancel();
    }
    
    @Override
    public void activate() {
        // Added here and removed in deactivate, so the preview shows only while the tool is
        // active.
        d_scene.addRenderableObjects(new IRenderable[] { d_actor });
        super.activate();
    }
    
    @Override
    public void deactivate() {
        d_scene.removeRenderableObjects(new IRenderable[] { d_actor });
        super.deactivate();
    }
    
    @Override
    public void mouseReleased(MouseEvent e) {
        pauseRepaint();
        
        super.mouseReleased(e);
        
        // Only releases within drag tolerance count as clicks; a drag changes no picked state.
        if (! dragAboveTolerance(MouseEvent.NOBUTTON)) {
            if (e.getButton() != MouseEvent.BUTTON1) {
                cancelPickPoints();
                resumeRepaint();
                return;
            }
            
            if (d_p0Isects == null) {
                // A click that does not snap leaves the state unchanged; only the first snap hit
                // is used.
                if (p1Snapped()) {
                    d_p0Isects = snapToPoint(((IsectInfo) getP1SnapInfo().iterator().next()).isectPoint);
                    updatePickPoints();
                }
            } else {
                if (p1Snapped()) {
                    d_p1Isects = snapToPoint(((IsectInfo) getP1SnapInfo().iterator().next()).isectPoint);
                    updatePickPoints();
                    
                    // If the two points share no room, commitPickPoints does nothing, yet finish
                    // still runs.
                    commitPickPoints();
                    finish();
                }
            }
            
            updateGraphics();
            repaintSurface();
        }
        
        resumeRepaint();
    }
    
    private Collection<IsectInfo> snapToPoint(Point3d pos) {
        // Finds the EgressRooms within 1e-09 of pos through the data's geometry locator; a point
        // on a shared wall can yield several rooms.
        PointGeomFinder f = new PointGeomFinder<EgressRoom>(pos, 1e-09, EgressRoom.class);

        d_data.geomLocation.getLocator().find(f.test, f.result, false);
        
        return f.getResults().values();
    }
    
    @Override
    public void mouseMoved(MouseEvent e) {
        pauseRepaint();
        
        super.mouseMoved(e);
        
        // Once the first point is set, each move recomputes the second-point rooms; a move that
        // does not snap clears them, and the preview falls back to ray lines.
        if (d_p0Isects != null) {
            d_p1Isects = p1Snapped() ? 
                    snapToPoint(((IsectInfo) getP1SnapInfo().iterator().next()).isectPoint) : null;

            updatePickPoints();
            updateGraphics();
        }
        
        resumeRepaint(true);
    }
    
    /**
     * Keeps the first pair, in iteration order, whose hits are on the same room. Example: first
     * point on rooms A and B, second on B and C, gives the pair on B.
     */
    private void updatePickPoints() {
        d_isects = null;
        
        if (d_p0Isects == null || d_p1Isects == null) {
            return;
        }
        
        for (IsectInfo i0 : d_p0Isects) {
            for (IsectInfo i1 : d_p1Isects) {
                if (i0.obj == i1.obj) {
                    d_isects = new IsectInfo[] { i0, i1 };
                    return;
                }
            }
        }
    }
    
    private void commitPickPoints() {
        if (d_isects == null) {
            return;
        }
        
        // Captured into finals because resetIsects below clears the fields right after queuing,
        // before the worker may have run.
        final Collection<IsectInfo> p0Isects = d_p0Isects;
        final Collection<IsectInfo> p1Isects = d_p1Isects;
        
        d_data.pushWorkerOp(new Runnable() {
            public void run() {
                // Set once any room received the boundary, even if it did not split, so the undo
                // group is then kept.
                boolean mod = false;
                
                d_data.beginWrite();
                
                try {
                    Undo.begin(Intl.__("Room Split"));
                    
                    // Unlike the preview, the commit applies the segment to every room found at
                    // both points.
                    for (IsectInfo i0 : p0Isects) {
                        EgressRoom er = (EgressRoom) i0.obj;
                        
                        for (IsectInfo i1 : p1Isects) {
                            if (er == i1.obj) {
                                LineSeg3D removalSeg = new LineSeg3D(i0.isectPoint, i1.isectPoint);
                                
                                // The restore entry is recorded before addBoundary changes the
                                // room.
                                Undo.insertUndoEntry_restore(d_data, er);
                                
                                List<EgressRoom> newRooms = er.addBoundary(Arrays.asList(removalSeg));
                                
                                // modify data structures
                                if (newRooms.size() > 1) {
                                    // The parent is cast to Composite; the undo entries re-add the
                                    // old room and delete the new ones, reversing the swap below.
                                    Composite parent = (Composite) d_data.hierarchy.getParent(er);
                                    
                                    Undo.insertUndoEntry_add(d_data, er);
                                    parent.remove(er);
                                    
                                    Undo.insertUndoEntry_delete(d_data, parent, newRooms);
                                    
                                    RoomUtil.assignSeparatedProps(newRooms);
                                    
                                    parent.addAll(newRooms);
                                }
                                
                                mod = true;
                            }
                        }
                    }
                    
                    Undo.end(d_data, mod);
                } finally {
                    // The write lock is released even if splitting throws.
                    d_data.endWrite();
                }
            }
        });
        
        resetIsects();
    }
    
    private void cancelPickPoints() {
        resetIsects();
        updatePickPoints();
        updateGraphics();
    }
    
    private void resetIsects() {
        d_p0Isects = null;
        d_p1Isects = null;
        d_isects = null;
    }
    
    private void updateGraphics() {
        d_actor.resetData();
        
        // With a matched pair, one line joins the two points; with only the first point, each
        // first-point hit is joined to where the pick ray meets the plane of the first face of
        // that room it crosses.
        if (d_isects != null) {
            d_actor.addLine(d_isects[0].isectPoint, d_isects[1].isectPoint);
        } else if (d_p0Isects != null) {
            Point3d pp = new Point3d();
            CursorTool.Ray pr = getPickRay();
            
            for (IsectInfo ii : d_p0Isects) {
                EgressRoom er = (EgressRoom) ii.obj;
                
                for (Face f : (Collection<Face>) (Collection) er.getModel().getFaces()) {
                    if (Inter3D.linePlaneIntersection(pp, pr.begin, pr.dir, f.plane, 1e-09)) {
                        d_actor.addLine(ii.isectPoint, pp);
                        break;
                    }
                }
            }
        }
        
        d_actor.finalizeData();
    }
    
    private class IsectFilter extends DefaultFilter {
        public IsectFilter() {
            // Only EgressRoom objects are pickable.
            super(new Class[] { EgressRoom.class });
        }
        
        @Override
        public boolean acceptIntersection(IsectInfo ii) {
            // Before the first click every room is accepted.
            if (d_p0Isects == null) {
                return true;
            }
            
            for (IsectInfo i : d_p0Isects) {
                if (i.obj == ii.obj) {
                    return true;
                }
            }
            
            return false;
        }
    }
}
