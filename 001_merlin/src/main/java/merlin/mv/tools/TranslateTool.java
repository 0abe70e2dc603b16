/*
 * Moves the selection by a vector picked as two points and applies it through a TranslateManip.
 * Until the first left press the base point follows the cursor; after it, the drop point follows
 * the cursor, and a second press, or a release after a drag beyond tolerance, fixes it. Each drop
 * point is written to the manip as drop minus base, and a left release applies the transform when
 * the manip allows it. TranslateDisp draws the base point and the line to the drop point, and
 * update re-derives the drop point when the manip's vector changes.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Observable;

import javax.vecmath.Point3d;

import merlin.geom.Geometry;
import merlin.manip.TranslateManip;
import merlin.mv.ModelView;

import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.units.UnitPoint3D;

public class TranslateTool extends ATransformTool<TranslateManip> {

    private UnitPoint3D d_p1; // first point
    private UnitPoint3D d_p2; // drop point

    /**
     * A false flag means the point is a preview still following the cursor.
     */
    private boolean d_p1Committed;
    private boolean d_p2Committed;
    
    private final TranslateDisp d_disp;
    
    public TranslateTool(ModelView mv) {
        super(mv);
        
        d_disp = new TranslateDisp();
    }
    
    public IDisplayable getDisplay() {
        return d_disp;
    }

    @Override
    public void update(Observable o, Object arg) {
        if (props().aPropChanged(TranslateManip.TRANSFORM_CHANGED) && d_p1Committed) {
            // If we have other sources of translational changes, we need a firmer mechanism
            // for determining which update messages are from 'this' and which are from 
            // other agents.
            UnitPoint3D moveVec = props().getMoveVec();

            if (moveVec != null) {
                // Rebuilds the drop point as base plus the manip's vector, keeping its committed
                // state; setP2 then writes the same vector back.
                setP2(d_p1.add(moveVec), d_p2Committed);
            }
        }
        
        super.update(o, arg);
    }
    
    @Override
    protected void reset() {
        d_p1 = null;
        d_p2 = null;
        
        d_p1Committed = false;
        d_p2Committed = false;
        
        d_disp.update();
    }
    
    private void setP1(UnitPoint3D p1, boolean committed) {
        d_p1 = p1;
        d_p1Committed = committed;
        
        d_disp.update();
    }
    
    private void setP2(UnitPoint3D p2, boolean committed) {
        this.d_p2 = p2;
        this.d_p2Committed = committed;
        
        // Needs d_p1 set; e.g. base (1,0,0) and drop (4,2,0) give a move vector of (3,2,0).
        props().setMoveVec(d_p2.sub(d_p1));
        
        d_disp.update();
    }
    
    @Override
    public void mouseExited(MouseEvent e) {
        pauseRepaint();
        
        super.mouseExited(e);
        
        // Leaving the view before the base point is fixed clears its preview.
        if (! d_p1Committed) {
            setP1(null, false);
        }
        
        resumeRepaint();
    }
    
    @Override
    public void mouseMoved(MouseEvent e) {
        super.mouseMoved(e);

        if (! d_p1Committed) {
            setP1(getFirstPoint(false), false);
        } else {
            setP2(getNextPoint(d_p1, getP1(), p1Snapped()), false);
        }
    }
    
    @Override
    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);

        if (getPressedButton() == MouseEvent.BUTTON1) {
            if (! d_p1Committed) {
                setP1(getFirstPoint(true), true);
            } else {
                // A press uses the press point P0; moves and drag releases use the current point
                // P1.
                setP2(getNextPoint(d_p1, getP0(), p0Snapped()), true);
            }
        }
    }
    
    @Override
    public void mouseReleased(MouseEvent e) {
        // Only a left release acts; the button is read before the superclass handles the release.
        int pb = getPressedButton();

        super.mouseReleased(e);
        
        if (pb != MouseEvent.BUTTON1) {
            return;
        }
        
        props().pause();
        
        // A drag beyond tolerance sets the drop point at the release point, so press-drag-release
        // works as well as two clicks.
        if (dragAboveTolerance(MouseEvent.NOBUTTON)) {
            setP2(getNextPoint(d_p1, getP1(), p1Snapped()), true);
        }
        
        // The manip is paused around the last move and the transform, which runs only when
        // canTransform reports it ready.
        if (props().canTransform()) {
            props().transform();
        }
                    
        props().resume();
    }
    
    public class TranslateDisp extends GenericActor {
        
        public TranslateDisp() {
            setPointSize(10.0);
            setLineWidth(2.0);
        }
        
        /**
         * Rebuilds the geometry from scratch and repaints on every change; nothing is drawn when
         * there is no base point.
         */
        public void update() {
            resetData();
            
            if (d_p1 != null) {
                Point3d p1 = d_p1.getPoint3dValue(Geometry.LENGTH_UNIT);
                addPoint(p1, Color.RED);
                
                if (d_p2 != null) {
                    Point3d p2 = d_p2.getPoint3dValue(Geometry.LENGTH_UNIT);
                    addLine(p1, p2, Color.RED);
                }
            }
            
            finalizeData();
            repaintSurface();
        }
    }
}
