package merlin.mv.tools.behaviors;

import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.Geometry;
import merlin.mv.ModelView;
import merlin.mv.tools.SnapMode;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Tool for creating waypoints.  
 * 
 * We find ourself with a point on a room. We need to tease it out from there,
 * but still maintain the clarity of placement.  In the event that we cannot
 * determine where the waypoint lies, we assume that it's outside of the 
 * domain, until such time that it is dropped on a platform.
 */
public class GotoWaypointTool extends BehaviorActionTool<GotoActionBuilder> {

    /**
     * Set once updateLocation finds a room under the cursor, on hover or press. It gates radius
     * dragging and commit, and is cleared after each left release.
     */
    private boolean d_p0Set = false;
    
    public GotoWaypointTool(ModelView modelView) {
	super(modelView);
	resetSnap();
    }
    
    @Override
    public void mouseEntered(MouseEvent event) {
	super.mouseEntered(event);
	// Takes keyboard focus when the pointer enters, so key input reaches the view without a click.
	getModelView().getRenderComp().requestFocusInWindow();
    }

    private void resetSnap() {
	setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(
		IEgressOccupiable.class, GeomType.FACE));
    }
    
    private void setSnapToAny() {
	setSnapInfo(SnapMode.ANY, null);
    }
    
    /**
     * If the user is over a room or stair, then snap to the room's plane.
     */
    private void updateLocation() {
	if (!isWaypoint())	// goto room type, we don't care
	    return;
	Point3d pt = getP1();	// location that the user wants
	// A second world point under the same screen position; with pt it gives findRoom a line
	// through the cursor rather than a single point.
	Point3d pt2 = getView().screenToWorld(getP12d(), 1);
	GotoWaypoint.FindResult findRoom = GotoWaypoint.findRoom(MerlinApp.getApp()
		.getData(), pt, pt2,
		false);
	if (findRoom != null) {		// update the point to be set on the floor in question
	    props().setWaypointDest(findRoom.room, findRoom.faceNormal, 
		    new UnitPoint3D(findRoom.p, Geometry.LENGTH_UNIT));
	    d_p0Set = true;
	} else {				// outside of the space, cannot do it 
	    // No room under the cursor: the destination has no room, an up normal and the raw cursor
	    // point. d_p0Set keeps its previous value.
	    props().setWaypointDest(null, GeomConstants.VEC3D_ZPOS, 
		    new UnitPoint3D(pt, Geometry.LENGTH_UNIT));
	}
    }
    
    private boolean isWaypoint() {
	return props().getType() == GotoActionBuilder.Type.WAYPOINT;
    }

    @Override
    public void mousePressed(MouseEvent event) {
	super.mousePressed(event);
	if (event.getButton() != MouseEvent.BUTTON1)	// only for left mouse
	    return;
	updateLocation();
	// While dragging the radius, snapping is no longer limited to occupiable faces.
	setSnapToAny();
    }
    
    @Override
    public void mouseDragged(MouseEvent event) {
	pauseRepaint();
	try {
	    super.mouseDragged(event);
	    if (super.getPressedButton() != MouseEvent.BUTTON1)
		return;

	    // The radius drag applies only to waypoints whose location was placed on a room.
	    if (!isWaypoint() || !d_p0Set)
		return;

	    if (dragAboveTolerance(0)) {
		// intersect the pick ray with the destination room's plane
		Point3d center = props().getDestLoc().getPoint3dValue(Geometry.LENGTH_UNIT);
		Vector3d room = props().getRoomNormal();
		Plane3d p = new Plane3d(room, center);
		CursorTool.Ray pickRay = getPickRay();
		// The drag point is projected onto the plane through the destination with the room's
		// normal. A null result leaves the radius unchanged.
		Point3d ix = Inter3D.rayPlaneIntersection(pickRay.begin, pickRay.dir, p, 1e-6);
		if (ix != null) {
		    // get the radius 
		    double radius = center.distance(ix);
		    props().setArriveRadius(new UnitDouble(radius, Geometry.LENGTH_UNIT));
		}
	    }
	} finally {
	    resumeRepaint();
	}
    }
    
    @Override
    public void mouseReleased(MouseEvent event) {
	pauseRepaint();
	try {	    
	    super.mouseReleased(event);
	    if (event.getButton() == MouseEvent.BUTTON3) {	// right button
		// Right release cancels the whole tool, not only the current waypoint.
		getModelView().toolFinished(this, true);	// cancelling
		return;
	    }
	    if (!d_p0Set || event.getButton() != MouseEvent.BUTTON1)
		return;
	    // Only a valid waypoint is committed. Otherwise the state resets and snapping returns to
	    // occupiable faces for another try.
	    if (isWaypoint() && props().isValid()) {
		props().commit();
		finish();	// finished
	    }
	    d_p0Set = false;		// reset waypoint dest location
	    resetSnap();
	} finally {
	    resumeRepaint();
	}
    }
    
    @Override
    public void mouseMoved(MouseEvent event) {
	pauseRepaint();
	super.mouseMoved(event);
	// Keeps the destination following the cursor before any press.
	updateLocation();
	resumeRepaint();
    }
}
