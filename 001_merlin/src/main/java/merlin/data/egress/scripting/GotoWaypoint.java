/*
 * Models a behavior action that sends occupants to a point in world coordinates, counted as
 * reached within an arrive radius, and binds itself to the occupiable room whose face it sits on.
 * findRoom casts a line segment through the domain's locator, hit-tests every polygon or triangle
 * of each candidate room's faces, and keeps the hit nearest the first point. updateTopo and the
 * location handle use that result to set room, face normal and location together. The normal and
 * radius shape a circle lying in the face's plane, which serves for display, bounds and picking.
 * Editing uses one location handle and four radius handles, which save the starting values and put
 * them back when an edit is cancelled.
 */
package merlin.data.egress.scripting;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.DisplayGeom;
import merlin.geom.Geometry;
import merlin.geom.IDisplayProps;
import merlin.geom.IPrimProps;
import merlin.geom.IPropsSrc;
import merlin.manip.AHandle;
import merlin.manip.IHandle;
import merlin.manip.IManipulatable;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.ShapeGeom;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.units.UnitDouble;
import melvotra.util.Sets;

public class GotoWaypoint extends NamedMerlinObj implements IBehaviorAction, IEgressObj,
    IManipulatable, IDestination
{
    static final long serialVersionUID = 1L;
    
    public static final Object PROP_LOC = "WaypointGoal.LOC";
    public static final Object PROP_ARRIVE_RADIUS = "WaypointGoal.ARRIVE_RADIUS";

    public static final Set<Object> PROP_TYPES =
       Sets.fromArrayHS(MerlinData.VISIBILITY, NAME, PROP_LOC, PROP_ARRIVE_RADIUS);

    /**
     * New waypoints start visible.
     */
    private boolean d_visible = true;

    /** the location of the waypoint in world coordinates */
    private Point3d d_location;
    
    /** the distance from the point which would consider the person to have arrived at the location */
    private UnitDouble d_arriveRadius;
    
    /**
     * Transient, so default serialization skips it; writeTopology and readTopology carry the room
     * separately.
     */
    private transient IEgressOccupiable d_room;
    /**
     * Normal of the room face under the waypoint. It orients the display circle and the radius
     * handles, and is reset to +Z when the room is disconnected.
     */
    private Vector3d d_normal;

    /**
     * Room and normal are stored as given, without checking that the location lies on that room. A
     * null name makes getName generate one from the location.
     */
    public GotoWaypoint(String name, Point3d location,
        IEgressOccupiable room, Vector3d normal, UnitDouble arriveRadius)
    {
        super(name);
        this.d_location = location;
        this.d_room = room;
        this.d_normal = normal;
        this.d_arriveRadius = arriveRadius;
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality, as in the other behavior actions.
        return o == this;
    }
    
    @Override
    public String getSetName() {
        return super.getName();
    }
    
    @Override
    public String getName() {
        // With no explicit name, the location is shown in the current length unit, one decimal per
        // coordinate, followed by the unit's text.
        String ret = super.getName();
        if (ret == null)
            ret = String.format(Intl.__("Goto %s"), format(d_location));
        return ret;
    }

    private static String format(Point3d location) {
        // Stored coordinates are in Geometry.LENGTH_UNIT; conversion to the application's unit
        // system happens only for this label.
        Unit baseUnit = Geometry.LENGTH_UNIT;
        Unit curUnit = MerlinApp.getApp().getUnitSystem().getLength();
        return String.format("(%.1f, %.1f, %.1f) %s",
            UnitDouble.convert(location.x, baseUnit, curUnit),
            UnitDouble.convert(location.y, baseUnit, curUnit),
            UnitDouble.convert(location.z, baseUnit, curUnit),
            curUnit.toString());
    }
    
    public boolean isVisible() {
        return d_visible;
    }

    public void setVisible(boolean visible) {
        // The visibility event fires only when the value actually changes.
        if (d_visible != visible) {
            d_visible = visible;
            changedEvt(MerlinData.VISIBILITY);
        }
    }

    /**
     * Placement is allowed only inside a Behavior composite; the data argument is not consulted.
     */
    public boolean accept(MerlinData data, Composite comp) {
        //only accept being in a behavior
        return comp instanceof Behavior;
    }

    public void writeTopology(ObjectOutputStream oos) throws IOException {
        // Writes exactly one object, which readTopology reads back in the same position of the
        // stream.
        oos.writeObject(d_room);
    }

    public void readTopology(ObjectInputStream ois) throws IOException,
        ClassNotFoundException
    {
        d_room = (IEgressOccupiable)ois.readObject();
    }

    /**
     * Nothing is linked here; the room is set only by updateTopo, the location handle, the
     * protected setLocation or restoreFrom.
     */
    public void connectTo(IEgressObj oth) {
        //we don't do anything alone, wait for the update
        if (oth instanceof IEgressOccupiable) {
            
        }
    }

    public void disconnectFrom(IEgressObj oth) {
        //was this my room?
        if (oth == d_room) {
            d_room = null;
            d_normal = GeomConstants.VEC3D_ZPOS;
            changedEvt();
        }
    }

    /**
     * Only occupiable objects can be topology partners.
     */
    public Class<? extends IEgressObj>[] getTopoTypes() {
        return new Class[] {
            IEgressOccupiable.class
        };
    }

    public Collection<? extends IEgressObj> getConnections() {
        return (d_room == null ?
            Collections.EMPTY_LIST :
            Arrays.asList(d_room));
    }

    /**
     * There is one open spot, and only while no room is attached.
     */
    public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
        return d_room == null;
    }

    public boolean updateTopo() {
        // The segment runs 1e-6 above to 1e-6 below the location along Z, so only faces crossing
        // the point's own vertical at that height, such as a floor, are found.
        FindResult rslt = findRoom((MerlinData)getDomain(),
            new Point3d(d_location.x, d_location.y, d_location.z + 1e-6),
            new Point3d(d_location.x, d_location.y, d_location.z - 1e-6),
            true);

        // A miss leaves room, normal and location unchanged. A hit snaps the location to the hit
        // point. Either way the method returns true.
        if (rslt != null) {
            d_room = rslt.room;
            d_normal = rslt.faceNormal;
            d_location = rslt.p;
            changedEvt();
        }

        return true;
    }
    
    /** {@inheritDoc} */
    public IUnreachable getUnreachable(final IEgressComp fromRoom) {
        //check if the room is connected
        if (MerlinUtil.areConnected(fromRoom, this))
            return null;

        // Built only when fromRoom is not connected to this waypoint. The error names both the
        // source object and this waypoint.
        return new IUnreachable() {
            public SimError getError(IMerlinObj fromObj) {
                String fromName = MerlinUtil.getName(fromObj);
                return new SimError(SimError.Level.CRITICAL,
                    String.format(Intl.__("\"%s\" cannot reach the next waypoint."), fromName),
                    String.format(Intl.__("Move \"%s,\" move the next waypoint, or connect their rooms."), fromName),
                    fromObj, GotoWaypoint.this);
            }
        };
    }

    /** {@inheritDoc} */
    public Collection<? extends IEgressComp> getExitComponents() {
        //our exit is our parent room, we're not really a room
        return (d_room == null ?
            Collections.EMPTY_LIST :
            Arrays.asList(d_room));
    }
    
    /**
     * Find the room that contains the point and the point to put the waypoint on.
     * This is the intersection along the segment closest to the first point.
     * @param domain the merlin data to look in.
     * @param solidPt a point on a solid part of an object.
     * @param airPt a point in the air in front of/below the object.
     * @param bFrontFacing the flag passed to the locator search.
     * @return the result, or {@code null} if no results were found.
     */
    public static FindResult findRoom(MerlinData domain, Point3d solidPt,
        Point3d airPt, boolean bFrontFacing)
    {
        // Holds the domain's read lock for the whole search; the finally block releases it even if
        // the search throws.
        domain.beginRead();
        try {
            FindResult bestRslt = null;
            // Distances are compared squared; the ordering is the same as with true distances and
            // no square root is needed.
            double bestDist = Double.MAX_VALUE;
            
            LineSegRTreeTest inTest = new LineSegRTreeTest(solidPt, airPt);
            CollResult rslt = new CollResult(IEgressOccupiable.class);
            // The locator collects only IEgressOccupiable objects touched by the segment,
            // narrowing which rooms get exact polygon tests.
            domain.geomLocation.getLocator().find((ITest)inTest, rslt, bFrontFacing);

            // The raw double cast relies on the CollResult having been built for
            // IEgressOccupiable.
            for (IEgressOccupiable room : (Collection<IEgressOccupiable>)(Collection)rslt.coll) {
                //list of faces to hitcheck
                IGeom roomGeom = room.getInfernoGeom(0.1);

                // The room geometry is broken into its faces so each can be tested on its own.
                Collection faceList = GeomUtil.explode(roomGeom, new Class[] { IFace.class });
                Iterator faceIt = faceList.iterator();
                while (faceIt.hasNext()) {
                    //hit test all polygons, faces and triangles
                    IFace face = (IFace)faceIt.next();
                    Collection<? extends IPolygon> polyList = getPolys(face);
                    Iterator<? extends IPolygon> polyIt = polyList.iterator();
                    while (polyIt.hasNext()) {
                        IPolygon next = polyIt.next();
                        // Null when the segment misses this polygon's plane or the hit lies
                        // outside the polygon.
                        Point3d curPt = getIsect(next, solidPt, airPt);
                        if (curPt != null) {
                            //hit, check if it's better
                            double d = curPt.distanceSquared(solidPt);
                            // Strict less-than keeps the first of equally distant hits. For
                            // example, hits at squared distances 4 and 1 from solidPt leave the
                            // second as the result.
                            if (d < bestDist) {
                                bestDist = d;
                                // The normal comes from the hit polygon or triangle, not from the
                                // whole face.
                                bestRslt = new FindResult(room, next.getNormal(), curPt);
                            }
                        }
                    }
                }
            }
            
            // Null when no polygon of any candidate room was hit.
            return bestRslt;
        } finally {
            domain.endRead();
        }
        
    }
    
    /**
     * Gets a set of polygons and triangles to use for collision testing in a face.
     * @param face the face type.
     * @return a collection of polygons.
     */
    private static Collection<? extends IPolygon> getPolys(IFace face) {
        // A face that is already a polygon is tested directly; any other face is split into
        // triangles.
        if (face instanceof IPolygon)
            return Arrays.asList((IPolygon)face);
        else
            return GeomUtil.getTriangles(0.1, face);
    }

    private static Point3d getIsect(IPolygon poly, Point3d solidPt, Point3d airPt) {
        //test plane
        Point3d pt = Inter3D.lineSegPlaneIntersection(solidPt, airPt, PolyUtil.getPlane(poly), 1e-6);
        // No plane crossing within the 1e-6 tolerance means no hit. Otherwise the point counts
        // only when the polygon's classify result is positive.
        if (pt == null)
            return null;
        
        //check if point in polygon
        return (poly.classify(pt, 1e-6).positive ? pt : null);
    }

    public Object getRestoreObj() {
        // The clone is the undo snapshot that restoreFrom later copies back from.
        return clone();
    }

    public void restoreFrom(Object oOther) {
       //check type
        if (!(oOther instanceof GotoWaypoint))
            return;

        //normal case
        GotoWaypoint oth = (GotoWaypoint)oOther;
        pauseUpdates();

        super.setName(oth.getName());
        d_arriveRadius = oth.d_arriveRadius;
        d_location = oth.d_location;
        d_room = oth.d_room;
        d_normal = oth.d_normal;
        d_visible = oth.d_visible;
        
        // A topology event is raised because the restored room may differ from the current one,
        // followed by a general change event.
        changedEvt(MerlinData.TOPOLOGY);
        changedEvt();
        
        resumeUpdates();        
    }
 
    /** {@inheritDoc} */
    public Set<Object> getPropTypes(boolean bFilterByType) {
        return PROP_TYPES;
    }

    /** {@inheritDoc} */
    public Object getProperty(Object key) {
        if (key == NAME)
            return getName();
        if (key == MerlinData.VISIBILITY)
            return isVisible();
        
        if (key == PROP_LOC)
            return getLocation();
        if (key == PROP_ARRIVE_RADIUS)
            return getArriveRadius();

        return ICompElement.NOT_SUPPORTED;
    }

    /** {@inheritDoc} */
    public <T> void setProperty(Object key, T value) {
        // Each key is tested separately without else. Since the keys are distinct objects compared
        // by reference, at most one branch runs.
        if (key == NAME)
            setName((String)value);
        if (key == MerlinData.VISIBILITY)
            setVisible((Boolean)value);

        if (key == PROP_LOC)
            setLocation((Point3d)value);
        if (key == PROP_ARRIVE_RADIUS)
            setArriveRadius((UnitDouble)value);
    }
    
    /**
     * @return the location in world coordinates.
     */ 
    public Point3d getLocation() {
        // The stored object itself is returned.
        return d_location;
    }
    
    /**
     * Sets the location. This is done without validating that it is inside the room.
     * @param loc
     */
    public void setLocation(Point3d loc) {
        // Compared by value, so setting an equal point raises no events. The room is not re-found
        // here; only the topology event signals the change.
        if (!d_location.equals(loc)) {
            pauseUpdates();
            d_location = loc;
            changedEvt(MerlinData.TOPOLOGY);
            changedEvt();
            resumeUpdates();
        }
    }

    /**
     * Sets the location and room.
     * @param room
     * @param location
     */
    protected void setLocation(IEgressOccupiable room, Vector3d norm, Point3d location) {
        // Unlike the public overload, this raises only a general change event with no equality
        // check. LocationHandle.finish raises the topology event once the drag ends.
        d_location = location;
        d_room = room;
        d_normal = norm;
        changedEvt();        
    }

    /**
     * @return the room attached to.
     */
    public IEgressOccupiable getRoom() {
        return d_room;
     }

    /**
     * @return the normal of the room face the waypoint sits on.
     */
    public Vector3d getRoomNorm() {
        return d_normal;
    }

    /**
     * @return the radius this waypoint is considered arrived.
     */
    public UnitDouble getArriveRadius() {
        return d_arriveRadius;
    }

    /**
     * Sets the radius this waypoint is considered arrived.
     * @param arriveRadius
     */
    public void setArriveRadius(UnitDouble arriveRadius) {
        // Compared by value; an equal radius raises no event.
        if (!d_arriveRadius.equals(arriveRadius)) {
            d_arriveRadius = arriveRadius;
            changedEvt();
        }
    }

    public AABox getBounds() {
        // The bounds come from the display shape, so they cover the whole radius circle, not just
        // the point.
        return getDisplayShape().getBoundingBox(new AABox());
    }

    /**
     * The shape of the part of the geometry that is considered the object.
     * This won't be a LineSeg, but a point. 
     */
    public IGeom getGeom() {
        // A new Point is built from the current location on each call.
        return new Point(d_location);
    }
    
    public void setGeom(IGeom shape) {
        // Shapes other than Point are ignored.
        if (shape instanceof Point)
            setLocation(((Point)shape).loc);
    }

    /**
     * @param displaySt the display properties.
     * @return the display geometry.
     */
    public DisplayGeom getDisplayGeom(IDisplayProps displaySt) {
        // The shape is rebuilt on every call from the current location, normal and radius.
        IGeom displayShape = getDisplayShape();
        IPropsSrc.Builder props = new IPropsSrc.Builder();
        
        //outline
        props.add(new IPrimProps.Edge(Color.BLACK, 2.0));

        //fill the circle
        props.add(new IPrimProps.Face(BASE_COLOR, false));
        
        //point in middle
        props.add(new IPrimProps.Vertex(Color.BLACK, 8));
        
        return new DisplayGeom(displayShape, props);
    }

    private static final Color BASE_COLOR = Color.RED;
    
    /**
     * Gets a 3d rendition of the waypoint in world coordinates.
     * @return a 3d shape of the waypoint.
     */
    private IGeom getDisplayShape() {
        //plane for geometry
        Plane3d plane = new Plane3d(d_normal, new Point3d(0.0, 0.0, 0.0));

        //local geometry for a circular shape
        Ellipse2D.Double circle = ShapeUtil.newCircle(d_arriveRadius.getValue(Geometry.LENGTH_UNIT));
        // The same circle is wrapped as an Area, which is used for the filled face.
        Area roomArea = new Area(circle);

        //translate the object and apply object transform
        Matrix4d matWorldXform = Util.translateMat(d_location.x, d_location.y, d_location.z);
        // This is the translation times the plane's local-to-world transform, so points are first
        // oriented onto the face plane through the origin, then moved to the location. For
        // example, normal +Z and radius 0.5 give a horizontal circle of radius 0.5 centred on the
        // waypoint.
        matWorldXform.mul(Util.getLocalToWorldXform(plane));
        
        //shape geoms
        ShapeGeom outline = new ShapeGeom(circle, matWorldXform);
        ShapeGeom floor = new ShapeGeom(roomArea, matWorldXform);
        Point pt = new Point(d_location);
       
        // Outline, fill and centre point are grouped, so picking and bounds see all three.
        return GeomUtil.group(outline, floor, pt);
    }

    public void getAll(IBoxCollector rslt, IIsectFilter ray)
        throws HaltException
    {
        // Only the filter decides here; no geometry is tested.
        if (ray.acceptPickObject(this))
            rslt.add(this);
    }

    public void pickBox(IBoxCollector rslt, IIsectFilter filter,
        Box3d localBox) throws HaltException
    {
        //check if we're looking for the object and if the box is on it
        if (!filter.acceptPickObject(this))
            return;
        
        // The box is tested against the whole display shape, so a box touching only the circle
        // still selects the waypoint.
        if (getDisplayShape().intersectsBox(filter, localBox))
            rslt.add(this);
    }

    public void pickPoints(IIsectCollector rslt, IIsectFilter ray,
        Point3d rayStart, Point3d rayEnd, Vector3d rayUnitVec,
        ITest<AABox> box) throws HaltException
    {
        if (!ray.acceptPickObject(this))
            return;
        
        getDisplayShape().pickPoints(rslt, ray, this, rayStart,
            rayEnd, rayUnitVec, box);
    }

    public Collection<? extends IHandle> generateManipHandles() {
        // The four radius handles sit along +x, +y, -x and -y of the face plane's local axes.
        return Arrays.asList(
            new LocationHandle(this),
            new RadiusHandle(this, new Vector2d( 1, 0)),
            new RadiusHandle(this, new Vector2d( 0, 1)),
            new RadiusHandle(this, new Vector2d(-1, 0)),
            new RadiusHandle(this, new Vector2d( 0,-1)));
    }

    /**
     * Shared base for both handle kinds, tying each to the waypoint it edits.
     */
    private static abstract class Handle extends AHandle {
        protected final GotoWaypoint d_waypoint;

        public Handle(GotoWaypoint waypoint) {
            this.d_waypoint = waypoint;
        }

        public IManipulatable getAttachedObj() {
            return d_waypoint;
        }
    }
    
    private static class LocationHandle extends Handle {
        private Point3d d_tempLoc;
        private Vector3d d_tempNorm;
        private IEgressOccupiable d_tempRoom;
        
        public LocationHandle(GotoWaypoint waypoint) {
            super(waypoint);
        }

        public Point3d getLocation() {
            return d_waypoint.getLocation();
        }

        public void start() {
            // The starting values are saved so a cancelled drag can restore all three together.
            d_tempLoc = d_waypoint.getLocation();
            d_tempNorm = d_waypoint.getRoomNorm();
            d_tempRoom = d_waypoint.getRoom();
        }

        public void finish(boolean ok) {
            // A cancel restores the saved values. A successful drag that changed rooms raises the
            // topology event that the drags' setLocation calls left out.
            if (!ok)
                d_waypoint.setLocation(d_tempRoom, d_tempNorm, d_tempLoc);
            else if (d_tempRoom != d_waypoint.getRoom())
                d_waypoint.changedEvt(MerlinData.TOPOLOGY);

            d_tempLoc = null;
            d_tempNorm = null;
            d_tempRoom = null;
        }

        public boolean modifyHandleLocation(Vector3d mouseVec, Point3d mousePt,
            Point3d planeIsect)
        {
            //first ray isect
            Vector3d bigIsect = new Vector3d(mouseVec);
            // Scaling by 1e10 stretches the mouse direction into a segment long enough to act as a
            // ray. The search runs with bFrontFacing false.
            bigIsect.scale(1e10);
            FindResult rslt = GotoWaypoint.findRoom((MerlinData)MerlinApp.getApp().getData(),
                mousePt, Util3D.add(mousePt, bigIsect), false);

            // A miss rejects the move and leaves the waypoint where it was.
            if (rslt == null)
                return false;
            
            d_waypoint.setLocation(rslt.room, rslt.faceNormal, rslt.p);
            
            return true;
        }
    }


    private static class RadiusHandle extends Handle {
        private final Vector3d d_worldOffsetVec;
        private UnitDouble d_tempRadius;
        
        /**
         * The offset direction is fixed when the handle is built from the normal and location at
         * that time. A later normal change is not reflected until handles are generated again.
         */
        public RadiusHandle(GotoWaypoint waypoint, Vector2d objOffset) {
            super(waypoint);

            //create the edge vector
            Point3d loc = d_waypoint.getLocation();
            Matrix4d matXform = Util.getLocalToWorldXform(new Plane3d(d_waypoint.getRoomNorm(), loc));
            Vector3d worldOffsetVec = new Vector3d(objOffset.x, objOffset.y, 0.0);
            // A Matrix4d applied to a Vector3d uses only its rotation part. After normalizing,
            // this is a unit direction in world space.
            matXform.transform(worldOffsetVec);
            worldOffsetVec.normalize();
            
            d_worldOffsetVec = worldOffsetVec;
        }

        public Point3d getLocation() {
            //offset the location
            Vector3d offset = new Vector3d(d_worldOffsetVec);
            // The handle sits at location plus direction times radius. For example, radius 2 along
            // (1,0,0) puts it at location + (2,0,0).
            offset.scale(d_waypoint.getArriveRadius().getValue(Geometry.LENGTH_UNIT));
            return Util3D.add(d_waypoint.getLocation(), offset);
        }

        public void start() {
            d_tempRadius = d_waypoint.getArriveRadius();            
        }

        public void finish(boolean ok) {
            if (!ok)
                d_waypoint.setArriveRadius(d_tempRadius);
            d_tempRadius = null;
        }

        public boolean modifyHandleLocation(Vector3d mouseVec, Point3d mousePt,
            Point3d planeIsect)
        {
            //intersect in the room plane
            Point3d loc = d_waypoint.getLocation();            
            // The mouse ray is intersected with the face plane through the waypoint, so the new
            // radius is measured within that plane.
            Point3d isect = Inter3D.rayPlaneIntersection(mousePt, mouseVec, 
                new Plane3d(d_waypoint.getRoomNorm(), loc), 1e-6);

            if (isect == null)
                return false;

            //set the radius
            double dist = loc.distance(isect);

            // A zero radius is refused, and the previous radius is kept.
            if (dist == 0.0)
                return false;

            //set the object location
            d_waypoint.setArriveRadius(new UnitDouble(dist, Geometry.LENGTH_UNIT));
            
            return true;
        }
    }
    
    /**
     * An immutable result of findRoom: the room hit, the normal of the polygon hit, and the hit
     * point.
     */
    public static class FindResult {
        public final IEgressOccupiable room;
        public final Vector3d faceNormal;
        public final Point3d p;
        public FindResult(IEgressOccupiable room, Vector3d faceNormal, Point3d p) {
            this.room = room;
            this.faceNormal = faceNormal;
            this.p = p;
        }
    }
}
