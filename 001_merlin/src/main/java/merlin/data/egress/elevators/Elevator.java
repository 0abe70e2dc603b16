package merlin.data.egress.elevators;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.data.egress.IEgressObj;
import merlin.geom.DisplayGeom;
import merlin.geom.Geometry;
import merlin.geom.IDisplayProps;
import merlin.geom.IGeomSource;
import merlin.geom.IPrimProps;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.units.UnitDouble;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Sets;
import melvotra.util.theUtil;

/**
 * 3D elevator model. Contains the elevator's rooms.
 *
 */
public class Elevator extends GeomComposite<ElevatorRoom> implements IGeomSource {

    static final long serialVersionUID = 2273482934324398172L;

    public static final Object PROP_DISCHARGE_ROOM = "Elevator.DISCHARGE_ROOM";
    public static final Object PROP_DISCHARGE_FLOOR = "Elevator.DISCHARGE_FLOOR";
    public static final Object PROP_OPEN_DELAY = "Elevator.OPEN_DELAY";
    public static final Object PROP_CLOSE_DELAY = "Elevator.CLOSE_DELAY";
    public static final Object PROP_SERVABLE_FLOORS = "Elevator.SERVABLE_FLOORS";
    public static final Object PROP_FLOOR_PRIORITY = "Elevator.FLOOR_PRIORITY";
    public static final Object PROP_LEVEL_DATA = "Elevator.LEVEL_DATA";
    public static final Object PROP_NOMINAL_LOAD = "Elevator.NOMINAL_LOAD";

    public static final Set<Object> PROP_TYPES = Sets.appendHS(GeomComposite.PROP_TYPES,
            PROP_DISCHARGE_ROOM, PROP_DISCHARGE_FLOOR, PROP_OPEN_DELAY,
            PROP_CLOSE_DELAY, PROP_SERVABLE_FLOORS, PROP_LEVEL_DATA,
            PROP_FLOOR_PRIORITY, PROP_NOMINAL_LOAD);

    /**
     * Keyed by identity, so two rooms that compare equal still keep separate level data.
     */
    private Map<ElevatorRoom, LevelData> d_roomLevelData =
            new IdentityHashMap<ElevatorRoom, LevelData>();

    private ElevatorRoom d_dischargeRoom;
    /**
     * Never null; an empty priority is always the shared immutable empty list, so it is copied
     * before any in-place edit.
     */
    private List<ElevatorRoom> d_levelPriority;

    // distance people keep from other occupants
    private UnitDouble d_occSeparation = new UnitDouble(1, NonSI.FOOT);
    private UnitDouble d_openDelay = new UnitDouble(5.0, SI.SECOND);
    private UnitDouble d_closeDelay = new UnitDouble(5.0, SI.SECOND);
    private UnitDouble d_nominalLoad = null;

    public Elevator(String name) {
        super(name);
        d_levelPriority = Collections.emptyList();
    }


    @Override
    public boolean accept(final ICompElement child) {
        if (child instanceof ElevatorRoom) {
            ElevatorRoom r = (ElevatorRoom) child;
            if (r.getDomain() == null) return true;
            return ((MerlinData) r.getDomain()).hierarchy.
                    getParent(r) == null;
        }
        return false;
    }


    @Override
    public Object getRestoreObj() {
        // The restore snapshot shares the level data values, priority list and discharge room with
        // this elevator rather than copying them.
        Elevator rest = (Elevator) super.getRestoreObj();
        rest.d_roomLevelData.putAll(d_roomLevelData);
        rest.d_levelPriority = d_levelPriority;
        rest.d_dischargeRoom = d_dischargeRoom;
        return rest;
    }


    @Override
    public Object clone() {
        // A clone starts without rooms of its own, so room-keyed state is reset instead of
        // pointing at the source's rooms; the nominal load is copied.
        Elevator clone = (Elevator) super.clone();
        clone.d_roomLevelData = new IdentityHashMap<ElevatorRoom, LevelData>();
        clone.d_levelPriority = Collections.emptyList();
        clone.d_dischargeRoom = null;
        clone.setNominalLoad(d_nominalLoad);
        return clone;
    }


    @Override
    public void restoreFrom(Object rest) {
        if (!(rest instanceof Elevator)) return;
        Elevator r = (Elevator) rest;

        // Updates are paused so that the many setters below fire one combined change rather than
        // one per field.
        pauseUpdates();
        super.restoreFrom(rest);
        // The composite is restored first because setDischargeRoom only accepts a room that is
        // already a member.
        setDischargeRoom(r.d_dischargeRoom);
        setDoorDelays(r.d_openDelay, r.d_closeDelay);
        d_levelPriority = r.d_levelPriority;
        d_roomLevelData.clear();
        d_roomLevelData.putAll(r.d_roomLevelData);
        setNominalLoad(r.d_nominalLoad);
        changedEvt();
        resumeUpdates();
    }


    private void writeObject(ObjectOutputStream stream) throws IOException {
        // Topology is written after the default fields, in deep-member order; readObject must walk
        // the members in the same order to read it back.
        stream.defaultWriteObject();

        for (IEgressObj o : getDeepMembers(IEgressObj.class))
            o.writeTopology(stream);
    }


    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        stream.defaultReadObject();

        for (IEgressObj o : getDeepMembers(IEgressObj.class))
            o.readTopology(stream);
    }


    @Override
    public void add(final ICompElement obj) {
        // Anything other than an elevator room is silently ignored.
        if (!(obj instanceof ElevatorRoom)) return;
        ElevatorRoom room = (ElevatorRoom) obj;
        pauseUpdates();
        super.add(obj);
        // Level data already present is kept, which matters when a room is re-added by undo.
        if (!d_roomLevelData.containsKey(obj))
            setLevelData(room, getDefaultLevelData(room));
        // The first room added becomes the discharge room, and its default level data is computed
        // before that, so it gets the open/close-only default.
        if (d_dischargeRoom == null) setDischargeRoom((ElevatorRoom) obj);
        resumeUpdates();
    }


    @Override
    public boolean remove(final ICompElement obj) {
        pauseUpdates();
        boolean removed = super.remove(obj);
        if (removed) {
            // When the discharge room goes, another member takes its place so the discharge room
            // stays set while any room remains.
            if (obj == d_dischargeRoom) {
                if (!isEmpty()) setDischargeRoom(
                        (ElevatorRoom) getMembers().iterator().next());
                else {
                    d_dischargeRoom = null;
                    changedEvt();
                }
            }
            // Level data is cleared after super.remove, but setLevelData returns early for rooms
            // that are not members, so the entry is not removed here.
            setLevelData((ElevatorRoom) obj, null);
            if (d_levelPriority.contains(obj)) {
                // The list may be the immutable empty list or one shared with a restore snapshot,
                // so it is copied before removal.
                d_levelPriority = new ArrayList<ElevatorRoom>(d_levelPriority);
                d_levelPriority.remove(obj);
            }
        }
        resumeUpdates();
        return removed;
    }


    @Override
    public void clear() {
        d_roomLevelData.clear();
        d_dischargeRoom = null;
        d_levelPriority = Collections.emptyList();
        super.clear();
    }

    // --------------------------- level behaviour ------------------------- //


    /**
     * Gets the discharge room.
     * 
     * @return the discharge room.
     */
    public ElevatorRoom getDischargeRoom() {
        return d_dischargeRoom;
    }


    /**
     * Sets the discharge room.
     * 
     * @param dischargeRoom the discharge room.
     * 
     * @return true if successful.
     */
    public boolean setDischargeRoom(ElevatorRoom dischargeRoom) {
        // Fails for rooms not in this elevator, including null, so clearing the discharge room
        // this way never succeeds.
        if (!contains(dischargeRoom)) return false;
        d_dischargeRoom = dischargeRoom;
        changedEvt();
        return true;
    }


    /**
     * Sets the discharge floor.
     * 
     * @param floor the discharge floor.
     * 
     * @return true if successful.
     */
    public boolean setDischargeFloor(Floor floor) {
        ElevatorRoom room = getFloorLevelMap().get(floor);
        if (room == null) return false;
        return setDischargeRoom(room);
    }


    /**
     * Gets the discharge floor.
     * 
     * @return the discharge floor.
     */
    public Floor getDischargeFloor() {
        MerlinData domain = (MerlinData) getDomain();
        return ElevatorUtil.getFloor(domain, getDischargeRoom());
    }


    /**
     * Builds a mapping between floors and elevator rooms.
     * 
     * @return the map.
     */
    private Map<Floor, ElevatorRoom> getFloorLevelMap() {
        // Built fresh on each call; if two rooms map to one floor, the later room in deep-member
        // order wins.
        Map<Floor, ElevatorRoom> floorRoomMap =
                new LinkedIdentityHashMap<Floor, ElevatorRoom>();
        for (ElevatorRoom r : getDeepMembers(ElevatorRoom.class)) {
            Floor f = ElevatorUtil.getFloor((MerlinData) getDomain(), r);
            if (f != null) floorRoomMap.put(f, r);
        }
        return floorRoomMap;
    }


    /**
     * Sets the floor priority list.
     * 
     * @param floorPriority the floor priority list.
     */
    public void setFloorPriority(final List<Floor> floorPriority) {
        final Map<Floor, ElevatorRoom> floorToRoomMap = getFloorLevelMap();
        ArrayList<ElevatorRoom> roomPriority =
                new ArrayList<ElevatorRoom>(floorPriority.size());
        for (Floor f : floorPriority) {
            ElevatorRoom room = floorToRoomMap.get(f);
            // Floors this elevator does not serve are dropped from the priority.
            if (room != null) roomPriority.add(room);
        }
        roomPriority.trimToSize();
        setLevelPriority(roomPriority);
    }


    /**
     * Gets the floor priority list.
     * 
     * @return the floor priority list.
     */
    public List<Floor> getFloorPriority() {
        List<Floor> floorPriority =
                new ArrayList<Floor>(d_levelPriority.size());
        for (ElevatorRoom r : d_levelPriority) {
            Floor f = ElevatorUtil.getFloor((MerlinData) getDomain(), r);
            if (f != null) floorPriority.add(f);
        }
        return floorPriority;
    }


    /**
     * Gets the floors serviced by this elevator.
     * 
     * @return the floor objects serviced by this particular elevator.
     */
    public Collection<Floor> getServableFloors() {
        return getFloorLevelMap().keySet();
    }


    /**
     * Gets the level priority list.
     * 
     * @return the level priority list.
     */
    public List<ElevatorRoom> getLevelPriority() {
        return Collections.unmodifiableList(d_levelPriority);
    }


    /**
     * Sets the level priority list.
     * 
     * @param levelPriority the level priority list
     */
    public void setLevelPriority(final List<ElevatorRoom> levelPriority) {
        // The caller's list is kept by reference, not copied.
        d_levelPriority = levelPriority.isEmpty() ? Collections.<ElevatorRoom>emptyList() : levelPriority;
        changedEvt();
    }


    /**
     * Sets the door opening delays.
     * 
     * @param openDelay opening delay.
     * @param closeDelay closing delay.
     */
    public void setDoorDelays(UnitDouble openDelay, UnitDouble closeDelay) {
        d_openDelay = openDelay;
        d_closeDelay = closeDelay;
        changedEvt();
    }


    /**
     * Gets the opening delay.
     * 
     * @return the opening delay.
     */
    public UnitDouble getOpenDelay() {
        return d_openDelay;
    }


    /**
     * Gets the closing delay.
     * 
     * @return the closing delay.
     */
    public UnitDouble getCloseDelay() {
        return d_closeDelay;
    }


    /**
     * Gets the nominal load for an area with the given size.
     * 
     * @param base a unit double with unset units to base the curve off of. 
     * @param size the size of the area.
     * 
     * @return the nominal load.
     */
    public static double getNominalLoad(UnitDouble base, double size) {
        // Time per person falls as the area grows: size 1 gives 3.062, size 2 gives about 1.32. A
        // size of zero gives an infinite result.
        double maxPersonTime = Math.max(0.0, 3.062 * Math.pow(size, -1.21));
        return Math.max(0.0,
                base.getValue(SIUS.unit(4)) * maxPersonTime);
    }


    /**
     * Gets the size factor that a given load corresponds too.
     *
     * @param base a unit double with unset units to base the curve off of.
     * @param load the load.
     * @return the size factor.
     * @note the original equation is (above):
     * x = 3.062 * y ^ -1.21
     * <p>
     * y = ( x / 3.062 ) ^ ( -1 / 1.21 )
     */
    public static double getSizeFactorFromLoad(UnitDouble base, double load) {
        // Inverse of getNominalLoad for the same base; a load of zero or below gives a NaN or
        // infinite size.
        return Math.exp(Math.log(load / base.getValue(SIUS.unit(4)) / 3.062)
                * (-1 / 1.21));
    }


    /**
     * Gets the nominal load for the elevator.
     * 
     * @return nominal load unit double.
     */
    public UnitDouble getNominalLoad() {
        return d_nominalLoad;
    }


    /**
     * Sets the nominal load for the area.
     * 
     * @param val the nominal load.
     */
    public void setNominalLoad(UnitDouble val) {
        // A fresh UnitDouble is stored so later changes to the caller's object do not reach this
        // elevator.
        d_nominalLoad = val == null ? null : new UnitDouble(val.getValueNoUnit(), val.getUnit());
        changedEvt();
    }


    /**
     * Gets the default level data for a specified level.
     * 
     * @param room the level of the level data.
     * 
     * @return level data for the level.
     */
    public LevelData getDefaultLevelData(ElevatorRoom room) {
        // With no discharge room there is no height to travel, so pickup and discharge times are
        // zero.
        if (d_dischargeRoom == null) return new LevelData(new UnitDouble(
                ITimingModel.DEF_MODEL.getOpenCloseTimes()[0],
                SI.SECOND), new UnitDouble(
                ITimingModel.DEF_MODEL.getOpenCloseTimes()[1],
                SI.SECOND), new UnitDouble(0.0, SI.SECOND), new UnitDouble(
                0.0, SI.SECOND), new UnitDouble(0.0, SI.SECOND));
        double dischZ = d_dischargeRoom.getBounds().getMinZ();
        double thisZ = room.getBounds().getMinZ();
        // Travel time depends only on the vertical distance between the floor bottoms of this
        // level and the discharge level.
        double dz = Math.abs(thisZ - dischZ);
        UnitDouble time = new UnitDouble(ITimingModel.DEF_MODEL
                .getTime(dz), SI.SECOND);
        return new LevelData(new UnitDouble(
                ITimingModel.DEF_MODEL.getOpenCloseTimes()[0],
                SI.SECOND), new UnitDouble(
                ITimingModel.DEF_MODEL.getOpenCloseTimes()[1],
                SI.SECOND), time, time, new UnitDouble(0.0, SI.SECOND));
    }


    /**
     * Sets the level data for a specified level.
     * 
     * @param room the level 
     * @param levelData the level data.
     */
    public void setLevelData(ElevatorRoom room, LevelData levelData) {
        // Rooms that are not members are ignored, and a null value removes the entry.
        if (!contains(room)) return;
        if (levelData != null)
            d_roomLevelData.put(room, levelData);
        else
            d_roomLevelData.remove(room);
        changedEvt();
    }


    /**
     * Gets the level data for a specified level.
     * 
     * @param room the level of interest.
     * 
     * @return the level data.
     */
    public LevelData getLevelData(ElevatorRoom room) {
        return d_roomLevelData.get(room);
    }


    /**
     * Gets the level data map. As long as there's exactly one level per floor,
     * this will be 1:1.
     * 
     * @return the level data map.
     */
    public Map<Floor, LevelData> getLevelData() {
        // Rooms with no floor are left out, and two rooms on one floor collapse to one entry.
        Map<Floor, LevelData> levelData =
                new IdentityHashMap<Floor, LevelData>(d_roomLevelData.size());
        for (Map.Entry<ElevatorRoom, LevelData> entry : d_roomLevelData.entrySet()) {
            Floor f = ElevatorUtil.getFloor((MerlinData) getDomain(),
                    entry.getKey());
            if (f != null) levelData.put(f, entry.getValue());
        }
        return levelData;
    }


    /**
     * Sets the level data for the elevator.
     * 
     * @param levelData the level data keyed by floor.
     */
    public void setLevelData(final Map<Floor, LevelData> levelData) {
        // Paused so that the whole map produces a single change event.
        pauseUpdates();
        final Map<Floor, ElevatorRoom> floorToRoomMap = getFloorLevelMap();
        for (Map.Entry<Floor, LevelData> entry : levelData.entrySet()) {
            ElevatorRoom elr = floorToRoomMap.get(entry.getKey());
            if (elr != null) setLevelData(elr, entry.getValue());
        }
        resumeUpdates();
    }

    // -----------------------------------------------------------------

    @Override
    public Set<Object> getPropTypes(boolean visibleOnly) {
        return PROP_TYPES;
    }


    @Override
    public Object getProperty(final Object key) {
        // Keys are compared by identity, so only the PROP_ constants themselves match.
        if (key == PROP_DISCHARGE_ROOM) return getDischargeRoom();
        else if (key == PROP_DISCHARGE_FLOOR) return getDischargeFloor();
        else if (key == PROP_OPEN_DELAY) return getOpenDelay();
        else if (key == PROP_CLOSE_DELAY) return getCloseDelay();
        else if (key == PROP_SERVABLE_FLOORS) return getServableFloors();
        else if (key == PROP_FLOOR_PRIORITY) return getFloorPriority();
        else if (key == PROP_LEVEL_DATA) return getLevelData();
        else if (key == PROP_NOMINAL_LOAD) return getNominalLoad();
        else return super.getProperty(key);
    }


    @SuppressWarnings("unchecked")
    @Override
    public <T> void setProperty(final Object key, final T value) {
        // Setting one delay keeps the current value of the other.
        if (key == PROP_DISCHARGE_ROOM)
            setDischargeRoom((ElevatorRoom) value);
        else if (key == PROP_DISCHARGE_FLOOR)
            setDischargeFloor((Floor) value);
        else if (key == PROP_OPEN_DELAY)
            setDoorDelays((UnitDouble) value, d_closeDelay);
        else if (key == PROP_CLOSE_DELAY)
            setDoorDelays(d_openDelay, (UnitDouble) value);
        else if (key == PROP_FLOOR_PRIORITY)
            setFloorPriority((List<Floor>) value);
        else if (key == PROP_LEVEL_DATA)
            setLevelData((Map<Floor, LevelData>) value);
        else if (key == PROP_NOMINAL_LOAD)
            setNominalLoad((UnitDouble) value);
        else super.setProperty(key, value);
    }

    // ------------------------------------------------------------------- //


    @Override
    public IGeom getGeom() {
        // Wall geometry is rebuilt on every call, including each getBounds call.
        List<IFace> walls = new ArrayList<IFace>();
        List<ElevatorRoom> levels =
                new ArrayList<ElevatorRoom>(getMembers(ElevatorRoom.class));
        Collections.sort(levels, new Comparator<ElevatorRoom>() {
            @Override
            public int compare(ElevatorRoom lhs, ElevatorRoom rhs) {
                return Double.compare(lhs.getBounds().getMinZ(),
                        rhs.getBounds().getMinZ());
            }
        });

        // Each level's walls are extruded up to the bottom of the next level, so levels are sorted
        // by floor height first.
        for (int i = 0; i < levels.size() - 1; ++i) {
            ElevatorRoom level = levels.get(i);
            ElevatorRoom nextLvl = levels.get(i + 1);
            Vector3d travel =
                    Util3D.vector(level.getBounds().getMin(), nextLvl.getBounds().getMin());
            getWalls(level, travel, walls);
        }

        // add a wall to the top floor
        Floor top = levels.isEmpty() ? null :
                ElevatorUtil.getFloor((MerlinData) getDomain(),
                        levels.get(levels.size() - 1));
        // The top level has no level above it, so its wall height comes from the gap to the next
        // floor, or the minimum auto floor distance when it sits on the top floor. With no rooms
        // there are no walls.
        if (top != null) {
            ElevatorRoom topLevel = levels.get(levels.size() - 1);
            List<Floor> floors =
                    new ArrayList<Floor>(((MerlinData) getDomain()).floors
                            .getMembers(Floor.class));
            int ind = floors.indexOf(top);
            UnitDouble h;
            if (ind < floors.size() - 1)
                h = floors.get(ind + 1).getWorkingZ().sub(top.getWorkingZ());
            else
                h =
                        (UnitDouble) ((MerlinData) getDomain()).floorSortOptions
                                .get(FloorSort.MIN_AUTO_FLOOR_DIST);
            getWalls(topLevel,
                    new Vector3d(0, 0, h.getValue(Geometry.LENGTH_UNIT)),
                    walls);
        }
        return new GeomGroup(walls);
    }


    @SuppressWarnings("unchecked")
    private static void getWalls(ElevatorRoom level, Vector3d travel,
                                 List<IFace> walls) {
        for (Edge edge : (Collection<Edge>) (Collection) level.getModel().getEdges()) {
            // Only edges in group 1 are turned into walls.
            if (!edge.partOfGroup(1))
                continue;
            Point3d p1 = edge.curve.get(0);
            Point3d p2 = edge.curve.get(1);
            Point3d p4 = Util3D.add(p2, travel);
            Point3d p3 = Util3D.add(p1, travel);
            // Vertices p1, p2, p4, p3 keep the quad's winding around its outline.
            IFace face = new Quad(p1, p2, p4, p3);
            walls.add(face);
        }
    }


    /**
     * The geometry is always derived from the rooms, so setting it has no effect.
     */
    @Override
    public void setGeom(IGeom geom) {
    }


    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        IGeom geom = getGeom();
        IPrimProps.Face shader =
                new IPrimProps.Face(
                        new Color(0.7f, 0.5f, 0.5f, 0.1f), false);
        return new DisplayGeom(geom, shader);
    }


    @Override
    public AABox getBounds() {
        // Bounds follow the wall geometry, not the rooms' own bounds.
        return getGeom().getBoundingBox(new AABox());
    }

    // picking stuff ----------------------------------------------------- //

    // box and isect tests are ignored; only the elevator as a whole is collected by getAll

    public void getAll(IBoxCollector c, IIsectFilter f) throws HaltException {
        if (f.acceptPickObject(this))
            c.add(this);
    }


    public void pickBox(IBoxCollector c, IIsectFilter f, Box3d box) throws HaltException {
    }


    @Override
    public void pickPoints(IIsectCollector c, IIsectFilter f, Point3d p0, Point3d p1, Vector3d dir, ITest<AABox> bbTest) throws HaltException {
    }


    /**
     * Level data for levels.
     */
    public static class LevelData implements Serializable {


        static final long serialVersionUID = 525324190123487L;


        public LevelData(UnitDouble openTime, UnitDouble closeTime,
                         UnitDouble pickupTime, UnitDouble dischargeTime,
                         UnitDouble delay) {
            this.openTime = openTime;
            this.closeTime = closeTime;
            this.pickupTime = pickupTime;
            this.dischargeTime = dischargeTime;
            this.delay = delay;
        }

        public final UnitDouble openTime;
        public final UnitDouble closeTime;
        public final UnitDouble pickupTime;
        public final UnitDouble dischargeTime;
        public final UnitDouble delay;


        private void readObject(ObjectInputStream stream)
                throws IOException, ClassNotFoundException {
            stream.defaultReadObject();
            // Older streams lack the door times; they are set to 3.5 s each and taken out of the
            // pickup and discharge times, which already included them. For example, a 10 s pickup
            // becomes 3 s.
            if (openTime == null) { // backwards compat
                try {
                    theUtil.assignFinalField(this, "openTime",
                            new UnitDouble(3.5, SI.SECOND));
                    theUtil.assignFinalField(this, "closeTime",
                            new UnitDouble(3.5, SI.SECOND));
                    // take the door times out of pickup and discharge times, not going below zero
                    UnitDouble doortime = openTime.add(closeTime);
                    final UnitDouble pu =
                            doortime.compareTo(pickupTime) <= 0
                                    ? pickupTime.sub(doortime)
                                    : new UnitDouble(0.0, SI.SECOND);
                    final UnitDouble dc =
                            doortime.compareTo(dischargeTime) <= 0
                                    ? dischargeTime.sub(doortime)
                                    : new UnitDouble(0.0, SI.SECOND);
                    theUtil.assignFinalField(this, "pickupTime", pu);
                    theUtil.assignFinalField(this, "dischargeTime", dc);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        @Override
        public int hashCode() {
            // Uses every field, matching equals; any null field makes this throw.
            return -202497206 + openTime.hashCode() + closeTime.hashCode() +
                    pickupTime.hashCode() + dischargeTime.hashCode() +
                    delay.hashCode();
        }


        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof LevelData)) return false;
            LevelData rhs = (LevelData) o;
            return openTime.equals(rhs.openTime) &&
                    closeTime.equals(rhs.closeTime) &&
                    pickupTime.equals(rhs.pickupTime) &&
                    dischargeTime.equals(rhs.dischargeTime) &&
                    delay.equals(rhs.delay);
        }
    }
}
