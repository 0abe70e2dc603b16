package merlin.builders;

import java.util.Collections;
import java.util.Set;

import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import melvotra.geometry.GeomConstants;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Builds a goto action for the selected behavior: to a waypoint (a point on a room with an arrive
 * radius), to a set of rooms, or to a set of elevators, depending on the type.
 */
public class GotoActionBuilder extends ABehaviorActionBuilder {
   /**
    * Keys passed to firePropChanged. DEST_CHANGED covers all three kinds of destination.
    */
   public static final Object DEST_CHANGED = "GotoActionBuilder.DEST_CHANGED"; //$NON-NLS-1$
   public static final Object ARRIVE_RADIUS_CHANGED = "GotoActionBuilder.ARRIVE_RADIUS_CHANGED"; //$NON-NLS-1$

   public static enum Type {
      /** a point with an arrive radius */
      WAYPOINT,
      /** any of a set of rooms */
      ROOMS,
      /** any of a set of elevators */
      ELEVATORS
   }

   private final Type d_type;

   // waypoint destination
   private IEgressOccupiable d_room = null;
   /**
    * Defaults to +z. It is copied when set and again in create, so a made action never shares this
    * vector.
    */
   private Vector3d d_roomNormal = new Vector3d(GeomConstants.VEC3D_ZPOS);
   private UnitPoint3D d_destLoc = null;
   /**
    * Default 0.5 m. reset leaves it alone, so the next waypoint keeps the last radius.
    */
   private UnitDouble d_arriveRadius = new UnitDouble(0.5, SI.METER);

   // set destinations
   private Set<EgressRoom> d_rooms = Collections.emptySet();
   /**
    * Never null: the setters and reset map null to an empty set, and isValid fails while the set
    * is empty.
    */
   private Set<Elevator> d_elevators = Collections.emptySet();

   public GotoActionBuilder(MerlinData data, Type type) {
      super(data);
      d_type = type;
   }

   public Type getType() {
      return d_type;
   }

   @Override
   protected IBehaviorAction create() {
      // The type is fixed at construction. ELEVATORS is handled by the default branch.
      switch (d_type) {
      case WAYPOINT:
         // a null name makes the waypoint name itself after its location
         return new GotoWaypoint(null, d_destLoc.getPoint3dValue(Geometry.LENGTH_UNIT), d_room,
               new Vector3d(d_roomNormal), d_arriveRadius);
      case ROOMS:
         // Each action gets its own set, so later setRoomsDest calls do not change actions already
         // made.
         return new GotoRooms(new LinkedIdentityHashSet<EgressRoom>(d_rooms));
      default:
         return new GotoElevators(new LinkedIdentityHashSet<Elevator>(d_elevators));
      }
   }

   @Override
   protected void reset() {
      // The arrive radius is not reset. Observers get DEST_CHANGED before VALIDITY, as they do
      // from the setters.
      pause();
      d_room = null;
      d_destLoc = null;
      d_roomNormal = new Vector3d(GeomConstants.VEC3D_ZPOS);
      d_rooms = Collections.emptySet();
      d_elevators = Collections.emptySet();
      firePropChanged(DEST_CHANGED);
      firePropChanged(VALIDITY);
      resume();
   }

   /**
    * A waypoint needs a location on a room; a set needs at least one member. All need a behavior
    * to go into.
    */
   @Override
   public boolean isValid() {
      if (getCurrentBehavior() == null)
         return false;
      switch (d_type) {
      case WAYPOINT:
         // A zero radius is accepted. A negative or null radius is not.
         return d_destLoc != null && d_room != null && d_arriveRadius != null && d_arriveRadius.getValueNoUnit() >= 0;
      case ROOMS:
         return !d_rooms.isEmpty();
      default:
         return !d_elevators.isEmpty();
      }
   }

   public void setWaypointDest(IEgressOccupiable room, Vector3d normal, UnitPoint3D loc) {
      // If lock() fails, the call is dropped and nothing changes or fires.
      if (!lock())
         return;
      d_room = room;
      // A null normal means +z.
      d_roomNormal = normal == null ? new Vector3d(GeomConstants.VEC3D_ZPOS) : new Vector3d(normal);
      d_destLoc = loc;
      firePropChanged(DEST_CHANGED);
      firePropChanged(VALIDITY);
      release();
   }

   public IEgressOccupiable getRoom() {
      return d_room;
   }

   /**
    * Returns the held vector itself. Changing it changes what the next create copies.
    */
   public Vector3d getRoomNormal() {
      return d_roomNormal;
   }

   public UnitPoint3D getDestLoc() {
      return d_destLoc;
   }

   public UnitDouble getArriveRadius() {
      return d_arriveRadius;
   }

   public void setArriveRadius(UnitDouble radius) {
      if (!lock())
         return;
      d_arriveRadius = radius;
      firePropChanged(ARRIVE_RADIUS_CHANGED);
      firePropChanged(VALIDITY);
      release();
   }

   public Set<EgressRoom> getRooms() {
      // A read-only view. setRoomsDest replaces the set rather than editing it, so a view taken
      // earlier keeps showing the old rooms.
      return Collections.unmodifiableSet(d_rooms);
   }

   public void setRoomsDest(Set<EgressRoom> rooms) {
      if (!lock())
         return;
      // Copied, so later changes to the caller's set are not seen here.
      d_rooms = rooms == null ? Collections.<EgressRoom> emptySet() : new LinkedIdentityHashSet<EgressRoom>(rooms);
      firePropChanged(DEST_CHANGED);
      firePropChanged(VALIDITY);
      release();
   }

   public Set<Elevator> getElevators() {
      return Collections.unmodifiableSet(d_elevators);
   }

   public void setElevatorsDest(Set<Elevator> elevators) {
      if (!lock())
         return;
      d_elevators = elevators == null ? Collections.<Elevator> emptySet() : new LinkedIdentityHashSet<Elevator>(elevators);
      firePropChanged(DEST_CHANGED);
      firePropChanged(VALIDITY);
      release();
   }
}
