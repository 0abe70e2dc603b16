/*
 * Models a corridor in an egress model that joins two occupiable spaces at its two ends and holds
 * the agents and waypoints placed inside it. Its shape is stored as two attached edges, a
 * parameter on the first edge, a width and optional per-end door widths. Every geometric query
 * rebuilds an immutable CorridorGeom snapshot from these fields, and that snapshot derives the
 * four boundary points through StrutUtil. updateTopo searches the domain through CorridorUtil to
 * reattach the end rooms. Those room links and the contents are transient, so writeTopology and
 * readTopology carry them separately. Drag handles snapshot the geometry in start(), push new
 * snapshots through setGeom while dragging, and restore the snapshot in finish() when the drag is
 * cancelled.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.builders.CorridorUtil;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.DisplayGeom;
import merlin.geom.Geometry;
import merlin.geom.IDisplayProps;
import merlin.geom.IPrimProps;
import merlin.geom.IPropsSrc;
import merlin.geom.StrutUtil;
import merlin.manip.AHandle;
import merlin.manip.IHandle;
import merlin.manip.IManipulatable;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.APrimitive;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IDOG;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.Triangle;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.units.UnitDouble;
import melvotra.util.FilteredSet;
import melvotra.util.HashPool;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Sets;
import melvotra.util.theUtil;

/**
 * Boundary index convention used throughout: points 0 and 1 lie at the d_conn1 end on edge1, and
 * points 2 and 3 lie at the d_conn2 end on edge2, so sides 0-3 and 1-2 are the long sides.
 */
public class EgressCorridor extends AEgressComp implements java.io.Serializable, IEgressOccupiable, IManipulatable {
   static final long serialVersionUID = 1L;
   /**
    * Property keys are compared with == in setProperty and getProperty, so callers must pass these
    * exact objects; an equal string created elsewhere falls through to the superclass.
    */
   public static final Object WIDTH = "Corridor.WIDTH",
         DOOR1_WIDTH = "Corridor.DOOR1_WIDTH", DOOR2_WIDTH = "Corridor.DOOR2_WIDTH", DOOR_TOP_WIDTH = "Corridor.DOOR_TOP_WIDTH", DOOR_BOT_WIDTH = "Corridor.DOOR_BOT_WIDTH",
         LENGTH = "Corridor.LENGTH", SLOPE = "Corridor.SLOPE";
   /**
    * LENGTH and SLOPE are derived and read-only here; setProperty does not handle them, so a set
    * of either goes to the superclass.
    */
   public static final Set<Object> PROP_TYPES = Sets.appendHS(AEgressComp.PROP_TYPES, WIDTH, LENGTH, SLOPE, DOOR1_WIDTH, DOOR2_WIDTH, DOOR_TOP_WIDTH, DOOR_BOT_WIDTH);
   /**
    * NaN sentinel returned by the door getters when an end has no width of its own; the setters
    * test it by identity, so only this instance clears an override, while any other NaN value
    * would be stored.
    */
   public static final UnitDouble DOOR_STAIR_WIDTH = new UnitDouble(Double.NaN, SI.METER);

   /**
    * Edges of the end rooms that the corridor spans between; edge1 belongs to the d_conn1 end.
    */
   private LineSeg d_attachedEdge1, d_attachedEdge2;
   /**
    * Parameter along edge1 of the corridor's centre; setWidth spreads the new width symmetrically
    * around it.
    */
   private double d_tloc;
   // stored width data must be stairs-aware
   private UnitDouble d_width, d_door1Width, d_door2Width;

   // nonpersistent; contains agents and waypoints
   private transient Set<IEgressObj> d_containedObjs;
   /**
    * Rooms at each end, null when that end is unattached; they are transient, so they survive only
    * through writeTopology/readTopology, restoreFrom or updateTopo.
    */
   private transient IEgressOccupiable d_conn1, d_conn2;

   /**
    * Stores the geometry as given without checking that it yields a valid boundary; door widths
    * start null, so both doors use the corridor width.
    */
   public EgressCorridor(String name, IEgressOccupiable con1, IEgressOccupiable con2, LineSeg attachedEdge1, LineSeg attachedEdge2,
         double tloc, UnitDouble width) {
      super(name);
      d_conn1 = con1;
      d_conn2 = con2;
      d_attachedEdge1 = attachedEdge1;
      d_attachedEdge2 = attachedEdge2;
      d_tloc = tloc;
      d_width = width;

      d_containedObjs = new LinkedIdentityHashSet();
   }

   /**
    * Uses setGeom with updateTopo false, so construction fires a plain change event but no
    * TOPOLOGY event.
    */
   public EgressCorridor(String name, IEgressOccupiable con1, IEgressOccupiable con2, EgressCorridor.CorridorGeom geom) {
      super(name);
      d_conn1 = con1;
      d_conn2 = con2;
      setGeom(geom, false);

      d_containedObjs = new LinkedIdentityHashSet();
   }

   /**
    * Equality covers the superclass state, both edges, the centre parameter and the contents;
    * widths, door widths and end rooms are not compared.
    */
   @Override
   public boolean equals(Object o) {
      if (o == this)
         return true;
      if (!(o instanceof EgressCorridor))
         return false;
      EgressCorridor corr = (EgressCorridor) o;
      return super.equals(corr) && d_attachedEdge1.equals(corr.d_attachedEdge1) && d_attachedEdge2.equals(corr.d_attachedEdge2)
            && d_tloc == corr.d_tloc && d_containedObjs.equals(corr.d_containedObjs);
   }

   /**
    * After default deserialization the contents start empty and the end rooms are null until
    * readTopology runs.
    */
   private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
      stream.defaultReadObject();
      // contents are nonpersistent
      d_containedObjs = new LinkedIdentityHashSet();
   }

   /**
    * The cast requires o to be an EgressCorridor; the one-argument setGeom used here also marks
    * topology dirty, and all changes sit between pauseUpdates and resumeUpdates.
    */
   @Override
   public void restoreFrom(Object o) {
      pauseUpdates();
      super.restoreFrom(o);
      EgressCorridor corr = (EgressCorridor) o;
      setGeom(corr.getGeom());
      d_conn1 = corr.d_conn1;
      d_conn2 = corr.d_conn2;
      resumeUpdates();
   }

   /**
    * Writes contents, then room 1, then room 2; readTopology must read them back in exactly this
    * order.
    */
   public void writeTopology(java.io.ObjectOutputStream stream) throws IOException {
      stream.writeObject(d_containedObjs);
      stream.writeObject(d_conn1);
      stream.writeObject(d_conn2);
   }

   @SuppressWarnings("unchecked")
   public void readTopology(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
      d_containedObjs = (Set<IEgressObj>) stream.readObject();
      d_conn1 = (IEgressOccupiable) stream.readObject();
      d_conn2 = (IEgressOccupiable) stream.readObject();
   }

   /**
    * Agents may always be placed in a corridor.
    */
   public boolean getOccupantsAllowed() {
      return true;
   }

   public IEgressOccupiable getRoom1() {
      return d_conn1;
   }

   public IEgressOccupiable getRoom2() {
      return d_conn2;
   }

   /**
    * Returns the door edge at each end that touches occ; if both ends connect to the same room,
    * both edges are returned, and an unrelated room gets an empty list.
    */
   public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable occ) {
      if (occ != d_conn1 && occ != d_conn2)
         return Collections.emptyList();
      EgressCorridor.CorridorGeom geom = getGeom();
      Point3d[] bdy = geom.getBoundary();
      List<IParametric3D> edges = new ArrayList<IParametric3D>(2);
      if (occ == d_conn1)
         edges.add(new LineSeg3D(bdy[0], bdy[1]));
      if (occ == d_conn2)
         edges.add(new LineSeg3D(bdy[2], bdy[3]));
      return edges;
   }

   /**
    * Only non-room objects (agents, waypoints) are added here; a room passed in is ignored,
    * because end rooms are assigned only by updateTopo, restoreFrom or readTopology.
    */
   public void connectTo(IEgressObj con) {
      if (!(con instanceof IEgressOccupiable)) {
         d_containedObjs.add(con);
         changedEvt();
      }
   }

   /**
    * Removing a room clears only the first matching end, so a room on both ends loses only its
    * d_conn1 link per call; room removal also fires a TOPOLOGY event before the general change
    * event.
    */
   public void disconnectFrom(IEgressObj con) {
      if (con instanceof IEgressOccupiable) {
         IEgressOccupiable occ = (IEgressOccupiable) con;
         if (occ == d_conn1)
            d_conn1 = null;
         else if (occ == d_conn2)
            d_conn2 = null;
         markTopoDirty();
      } else {
         d_containedObjs.remove(con);
      }
      changedEvt();
   }

   /**
    * Returns whether more of the given obj type can be connected to this obj
    */
   public boolean hasOpenSpots(Class<? extends IEgressObj> cl) {
      // Non-room types are unlimited; a room fits only while at least one end is free.
      if (!IEgressOccupiable.class.isAssignableFrom(cl))
         return true; // has room for anything but rooms
      // count spots for occupiables
      return d_conn1 == null || d_conn2 == null;
   }

   public LineSeg getEdge1() {
      return d_attachedEdge1;
   }

   public LineSeg getEdge2() {
      return d_attachedEdge2;
   }

   /**
    * Picks the higher edge by the z of its first point; on equal heights edge1 counts as top and
    * edge2 as bottom.
    */
   public LineSeg getTopEdge() {
      return d_attachedEdge1.p1.z < d_attachedEdge2.p1.z ? d_attachedEdge2 : d_attachedEdge1;
   }

   public LineSeg getBottomEdge() {
      return d_attachedEdge1.p1.z < d_attachedEdge2.p1.z ? d_attachedEdge1 : d_attachedEdge2;
   }

   /**
    * Live filtered view of the contents holding only agents; a new wrapper is returned on each
    * call.
    */
   public Set<EgressAgent> getOccupants() {
      return new FilteredSet<EgressAgent>(d_containedObjs, EgressAgent.class);
   }

   public Occupancy getOccupancy() {
      return new Occupancy(this);
   }

   public Set<GotoWaypoint> getWaypoints() {
      return new FilteredSet<GotoWaypoint>(d_containedObjs, GotoWaypoint.class);
   }

   /**
    * Builds two new doors on each call from the current boundary: door 1 leads from d_conn1 into
    * the corridor and door 2 from the corridor to d_conn2, both centred at parameter 0.5.
    */
   public void getConnectors(Collection<? super IEgressConnector> coll) {
      Point3d[] boundary = getGeom().getBoundary();

      String s1 = String.format(Intl.__("%s door 1"), getName());
      String s2 = String.format(Intl.__("%s door 2"), getName());

      LineSeg ls1 = new LineSeg(boundary[0], boundary[1]);
      LineSeg ls2 = new LineSeg(boundary[2], boundary[3]);
      // A null door width falls back to the corridor width, so door widths are always defined when
      // the doors are built.
      UnitDouble w1 = d_door1Width == null ? d_width : d_door1Width, w2 = d_door2Width == null ? d_width
            : d_door2Width;
      // The same segment is passed twice, so each door's two edges coincide; the width is
      // converted to the geometry length unit.
      EgressDoor ed1 = new EgressDoor(s1, false, d_conn1, this, convert(ls1), convert(ls1), 0.5,
            w1.getValue(Geometry.LENGTH_UNIT));
      coll.add(ed1);
      EgressDoor ed2 = new EgressDoor(s2, false, this, d_conn2, convert(ls2), convert(ls2), 0.5,
            w2.getValue(Geometry.LENGTH_UNIT));
      coll.add(ed2);
   }

   private static LineSeg3D convert(LineSeg ls) {
      return new LineSeg3D(ls.p1, ls.p2);
   }

   // stairs can hide this
   public UnitDouble getDoor1Width() {
      // Hides a missing width behind the NaN sentinel instead of null, so property editors always
      // receive a value.
      return d_door1Width == null ? DOOR_STAIR_WIDTH : d_door1Width;
   }

   public void setDoor1Width(UnitDouble w) {
      // Identity test: passing the sentinel back clears the override, so the door again follows
      // the corridor width.
      d_door1Width = w == DOOR_STAIR_WIDTH ? null : w;
      changedEvt();
   }

   // stairs can hide this
   public UnitDouble getDoor2Width() {
      return d_door2Width == null ? DOOR_STAIR_WIDTH : d_door2Width;
   }

   public void setDoor2Width(UnitDouble w) {
      d_door2Width = w == DOOR_STAIR_WIDTH ? null : w;
      changedEvt();
   }

   /**
    * Shallow copy from the superclass; the copy gets its own empty contents and no end rooms, so
    * it must be reattached through updateTopo.
    */
   @Override
   public Object clone() {
      try {
         EgressCorridor c = (EgressCorridor) super.clone();
         c.d_containedObjs = new LinkedIdentityHashSet();
         // have nonpersistent links go to null
         c.d_conn1 = c.d_conn2 = null;
         return c;
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast is erased at runtime, so checked exceptions such as
      // CloneNotSupportedException pass through unwrapped; the RuntimeException return type lets
      // callers write "throw rethrow(t)".
      throw (T) thrown;
   }

   /**
    * Fires the TOPOLOGY change so that listeners recompute connections.
    */
   protected void markTopoDirty() {
      changedEvt(MerlinData.TOPOLOGY);
   }

   /**
    * Generator for sloped corridors whose slope is measured at the current centre parameter
    * between the two edges.
    */
   protected CorridorUtil.IBoundaryGen getBoundaryGen() {
      return new CorridorUtil.SlopedBoundaryGen(getSlope(d_attachedEdge1, d_tloc, d_attachedEdge2));
   }

   /**
    * Always returns true; the result only says that the topology was recomputed, not that both
    * ends found rooms.
    */
   public boolean updateTopo() {
      Point3d[] bdy = getGeom().getBoundary();
      // 12 degrees converted to radians is about 0.2094, the angle tolerance for matching room
      // edges.
      final double angTol = NonSI.DEGREE_ANGLE.getConverterTo(SI.RADIAN).convert(12);

      // First search starts from the d_conn1 end (points 0 and 1) heading toward point 2.
      CorridorUtil.SearchResult res = CorridorUtil.findCorr((MerlinData) getDomain(), bdy[0], bdy[1], bdy[2], angTol, 1e-6, false,
            true);

      // try starting from the other end
      if (res == null) {
         // Same search started from the other end, using points 2 and 3 toward point 0.
         res = CorridorUtil.findCorr((MerlinData) getDomain(), bdy[2], bdy[3], bdy[0], angTol, 1e-6, false, true);

         // else search for a sloped corridor
         if (res == null) {
            // Plane 0x+0y+1z-z3=0 is the horizontal plane at the height of point 3, which ends the
            // sloped search at that level.
            CorridorUtil.CustomTermCrit crit = new CorridorUtil.CustomTermCrit(new Plane3d(0, 0, 1, -bdy[3].z));

            // Sloped search from the d_conn1 end using the boundary generator built from the
            // current slope.
            res = CorridorUtil.findCorr((MerlinData) getDomain(), bdy[0], bdy[1], 1e-6, crit, getBoundaryGen(), true);
         }
      }

      if (res != null) {
         // setGeom replaces the door widths with those of the search result, so the user's
         // overrides are saved here and restored afterwards.
         UnitDouble oldDoor1 = d_door1Width, oldDoor2 = d_door2Width;

         d_conn1 = res.room1;
         d_conn2 = res.room2;
         // No extra TOPOLOGY event is needed because the topology was just recomputed; setGeom
         // still fires a plain change event.
         setGeom(res.geom, false);

         d_door1Width = oldDoor1;
         d_door2Width = oldDoor2;
         return true;
      }

      // no full connection found; keep whichever single end still attaches to a room
      Collection<Object[]> enterableSegs = CorridorUtil.getValidStartingSegs((MerlinData) getDomain(), bdy[0], bdy[1], 1e-6, true);
      // Only the first starting segment is used, and its element 0 is taken as the room.
      if (!enterableSegs.isEmpty()) {
         d_conn1 = (IEgressOccupiable) enterableSegs.iterator().next()[0];
         d_conn2 = null;
         changedEvt();
         return true;
      }

      // Falls back to the d_conn2 end when no room is found at the d_conn1 end.
      enterableSegs = CorridorUtil.getValidStartingSegs((MerlinData) getDomain(), bdy[2], bdy[3], 1e-6, true);
      if (!enterableSegs.isEmpty()) {
         d_conn1 = null;
         d_conn2 = (IEgressOccupiable) enterableSegs.iterator().next()[0];
         changedEvt();
         return true;
      }

      // No room found at either end: the corridor is left fully detached, but the geometry is
      // kept.
      d_conn1 = null;
      d_conn2 = null;
      changedEvt();
      return true;
   }

   /**
    * Agents, waypoints and rooms are the kinds of objects whose placement affects this corridor's
    * connections.
    */
   public Class<? extends IEgressObj>[] getTopoTypes() {
      return new Class[] { EgressAgent.class, GotoWaypoint.class, IEgressOccupiable.class };
   }

   /**
    * End rooms come first, in order room 1 then room 2, followed by the contents in their stored
    * order.
    */
   public Collection<? extends IEgressObj> getConnections() {
      List<IEgressObj> conns = new ArrayList<IEgressObj>(d_containedObjs.size() + 2);
      if (d_conn1 != null)
         conns.add(d_conn1);
      if (d_conn2 != null)
         conns.add(d_conn2);
      conns.addAll(d_containedObjs);
      return conns;
   }

   /**
    * The same set is returned whether or not a GUI is asking.
    */
   public Set<Object> getPropTypes(boolean gui) {
      return PROP_TYPES;
   }

   /**
    * Only width keys are settable here; LENGTH, SLOPE and all other keys are passed to the
    * superclass.
    */
   @Override
   public <T> void setProperty(Object prop, T val) {
      if (prop == WIDTH)
         setWidth((UnitDouble) val);
      else if (prop == DOOR1_WIDTH)
         setDoor1Width((UnitDouble) val);
      else if (prop == DOOR2_WIDTH)
         setDoor2Width((UnitDouble) val);
      else if (prop == DOOR_TOP_WIDTH)
         setTopDoorWidth((UnitDouble) val);
      else if (prop == DOOR_BOT_WIDTH)
         setBottomDoorWidth((UnitDouble) val);
      else
         super.setProperty(prop, val);
   }

   /**
    * LENGTH, SLOPE, AREA and OCC_COUNT are computed fresh on each call and never stored.
    */
   @Override
   public Object getProperty(Object prop) {
      if (prop == WIDTH)
         return getWidth();
      if (prop == DOOR1_WIDTH)
         return getDoor1Width();
      if (prop == DOOR2_WIDTH)
         return getDoor2Width();
      if (prop == DOOR_TOP_WIDTH)
         return getTopDoorWidth();
      if (prop == DOOR_BOT_WIDTH)
         return getBottomDoorWidth();
      if (prop == LENGTH)
         return getLength();
      if (prop == SLOPE)
         return getSlope();
      if (prop == AREA)
         return getArea();
      if (prop == OCC_COUNT)
         return getOccupants().size();

      return super.getProperty(prop);
   }

   /**
    * Length is area divided by width in the width's unit; for example, 12 square metres over 2
    * metres gives 6 metres, and a zero area from an invalid boundary gives 0.
    */
   public UnitDouble getLength() {
      UnitDouble area = getArea();
      UnitDouble width = getWidth();
      // area = length * width
      double len = area.getValue(width.getUnit().pow(2)) / width.getValue(width.getUnit());
      return new UnitDouble(len, width.getUnit());
   }

   /**
    * Rise over horizontal run between the midpoints of the two ends; for example, midpoints
    * (0,0,0) and (3,4,1) give 1/5 = 0.2. It is NaN without a boundary and infinite for a vertical
    * corridor.
    */
   public double getSlope() {
      Point3d[] bdy = getGeom().getBoundary();
      if (bdy == null)
         return Double.NaN;

      Vector3d slope = Util3D.vector(Util3D.getMidPoint(bdy[0], bdy[1]), Util3D.getMidPoint(bdy[2], bdy[3]));
      return slope.z / Math.sqrt(slope.x * slope.x + slope.y * slope.y);
   }

   /**
    * Higher end chosen by the z of each edge's first point; on a tie door 2 is treated as top and
    * door 1 as bottom.
    */
   public UnitDouble getTopDoorWidth() {
      return d_attachedEdge1.p1.z > d_attachedEdge2.p1.z ? getDoor1Width() : getDoor2Width();
   }

   public UnitDouble getBottomDoorWidth() {
      return d_attachedEdge1.p1.z > d_attachedEdge2.p1.z ? getDoor2Width() : getDoor1Width();
   }

   /**
    * The setter already fires a generic change; this adds an event naming both the end-specific
    * key and the top/bottom key so that both property views refresh.
    */
   public void setTopDoorWidth(UnitDouble width) {
      if (d_attachedEdge1.p1.z > d_attachedEdge2.p1.z) {
         setDoor1Width(width);
         changedEvt(DOOR1_WIDTH, DOOR_TOP_WIDTH);
      } else {
         setDoor2Width(width);
         changedEvt(DOOR2_WIDTH, DOOR_TOP_WIDTH);
      }
   }

   public void setBottomDoorWidth(UnitDouble width) {
      if (d_attachedEdge1.p1.z > d_attachedEdge2.p1.z) {
         setDoor2Width(width);
         changedEvt(DOOR2_WIDTH, DOOR_BOT_WIDTH);
      } else {
         setDoor1Width(width);
         changedEvt(DOOR1_WIDTH, DOOR_BOT_WIDTH);
      }
   }

   /**
    * Ignores values within 1e-6 of the current width and values that are not positive in their own
    * unit.
    */
   public void setWidth(UnitDouble len) {
      if (!d_width.epsilonEquals(len, 1e-6) && len.getValueNoUnit() > 0) {
         // Converts the width into a fraction of edge1's length; with edge1 10 long, width 2 and
         // centre 0.5, frac is 0.2, so t1 is 0.4 and t2 is 0.6.
         double frac = len.getValue(Geometry.LENGTH_UNIT) / d_attachedEdge1.length();
         double t1 = d_tloc - 0.5 * frac, t2 = d_tloc + 0.5 * frac;

         // StrutUtil may adjust both the width and the centre; the change is applied only if a
         // strut is found and its boundary is valid, and otherwise the corridor stays as it was
         // without notice.
         StrutUtil.StrutParam param = StrutUtil.calcStrutParam(d_attachedEdge1, d_attachedEdge2, t1, t2, 0, true);
         if (param != null && CorridorGeom.getBoundary(d_attachedEdge1, param.midt, d_attachedEdge2, param.width) != null) {
            d_width = new UnitDouble(param.width, Geometry.LENGTH_UNIT);
            d_tloc = param.midt;
            markTopoDirty();
            changedEvt(WIDTH);
         }
      }
   }

   /**
    * Returned as stored, in the unit it was entered with.
    */
   public UnitDouble getWidth() {
      return d_width;
   }

   // corridors are not walkable
   public boolean isWalkable(Point3d pos) {
      return false;
   }

   /**
    * Corridors cannot be split, merged or cut; these operations return empty results or false.
    */
   public Collection<IEgressComp> split(Point3d a, Point3d b) {
      return new ArrayList<IEgressComp>(0);
   }

   public boolean add(IEgressComp other) {
      return false;
   }

   public boolean sub(IEgressComp other) {
      return false;
   }

   /**
    * Adds faces with tag 0 and curves with tag 1; the double cast adapts the untyped lists that
    * explode returns.
    */
   @SuppressWarnings("unchecked")
   public Model getModel() {
      Model m = new Model();
      CorridorGeom geom = getGeom();
      for (IFace rect : (List<IFace>) (List) GeomUtil.explode(geom, new Class[] { IFace.class }))
         merlin.geom.GeomUtil.addFaceToModel(rect, m, 0);
      for (ICurve curve : (List<ICurve>) (List) GeomUtil.explode(geom, new Class[] { ICurve.class }))
         merlin.geom.GeomUtil.addCurveToModel(curve, m, 1);
      return m;
   }

   public DisplayGeom getDisplayGeom(IDisplayProps props) {
      // The value 2 bit of the draw options turns on the direction arrow.
      final int opts = props.getCorridorDrawOptions();

      // option bit 2 turns on the direction arrow
      final DispCorridorGeom dgeom = new DispCorridorGeom(getGeom(), ((opts & 2) != 0));
      // constructGeom yields EmptyGeom when the boundary is invalid, so nothing is drawn.
      if (GeomUtil.isEmpty(dgeom.getGeom()))
         return DisplayGeom.EMPTY;
      GeomGroup ggeom = (GeomGroup) dgeom.getGeom();
      // Each props entry covers the primitive count of one child, so the entries must follow the
      // child order of constructGeom: face, border, then the arrow.
      assert ggeom.children.size() >= 2;
      final IPropsSrc.Builder psb = new IPropsSrc.Builder();
      // 0 - face, 1 - boundary, 2 - (optional) dir arrow
      final IGeom face = (IGeom) ggeom.children.get(0), boundary = (IGeom) ggeom.children.get(1);

      // add corridor
      final IPrimProps face_props = props.getFaceProps(this, IDisplayProps.EgressType.CORRIDOR, getColor());
      final IPrimProps edge_props = props.getEdgeProps(this, IDisplayProps.EgressType.BOUNDARY);
      psb.add(face_props, face.getNumPrims(1));
      psb.add(edge_props, boundary.getNumPrims(2));
      int child = 2;

      final IPrimProps prop2 = props.getEdgeProps(this, IDisplayProps.EgressType.CORRIDOR);
      // The arrow uses the corridor edge colour at width 2 for its primitives.
      if (dgeom.dirArrow) {
         final IGeom arrow = (IGeom) ggeom.children.get(child++);
         psb.add(new IPrimProps.GenericProps(prop2.getColor(), false, 2, 1f), arrow.getNumPrims(7));
      }

      return new DisplayGeom(dgeom, psb);
   }

   /**
    * The z argument is not used; the result is a closed outline of the four corners plus a
    * surface.
    */
   public IGeom getInfernoGeom(double z) {
      Point3d[] bdy = getGeom().getBoundary();
      assert bdy != null;

      new Plane3d(new Point3d[] { bdy[0], bdy[1], bdy[2] }).distance(bdy[3]);

      List<IGeom> geoms = new ArrayList<IGeom>(3);
      geoms.add(new PolyLine(new Point3d[] { bdy[0], bdy[1], bdy[2], bdy[3], bdy[0] }));

      // Four coplanar corners make one quad; otherwise the surface is split along diagonal 0-2
      // into two triangles.
      if (Util3D.areCoplanar(1e-6, bdy)) {
         geoms.add(new Quad(bdy[0], bdy[1], bdy[2], bdy[3]));
      } else {
         geoms.add(new Triangle(bdy[0], bdy[1], bdy[2]));
         geoms.add(new Triangle(bdy[0], bdy[2], bdy[3]));
      }

      return new GeomGroup(geoms);
   }

   /**
    * Each call builds a new snapshot with its own empty drawable cache; null door widths stay
    * null.
    */
   public EgressCorridor.CorridorGeom getGeom() {
      return new CorridorGeom(d_attachedEdge1, d_tloc, d_attachedEdge2, d_width.getValue(Geometry.LENGTH_UNIT),
            d_door1Width != null ? d_door1Width.getValue(Geometry.LENGTH_UNIT) : null,
            d_door2Width != null ? d_door2Width.getValue(Geometry.LENGTH_UNIT) : null);
   }

   // doors will take care of themselves automatically
   public void setGeom(IGeom geom) {
      // Geometry of any other type is ignored without notice; accepted geometry also marks
      // topology dirty.
      if (!(geom instanceof EgressCorridor.CorridorGeom))
         return;
      setGeom((EgressCorridor.CorridorGeom) geom, true);
   }

   /**
    * Replaces every persistent geometry field; door widths become null whenever the snapshot's
    * door widths are null.
    */
   public void setGeom(EgressCorridor.CorridorGeom geom, boolean updateTopo) {
      d_attachedEdge1 = geom.edge1;
      d_attachedEdge2 = geom.edge2;
      d_tloc = geom.e1t;
      // Widths keep the unit of the previous value when there is one.
      d_width = newLenVal(d_width, geom.width);
      d_door1Width = newLenVal(d_door1Width, geom.door1Width);
      d_door2Width = newLenVal(d_door2Width, geom.door2Width);

      // Only a true flag fires the TOPOLOGY event; the general change event always fires.
      if (updateTopo)
         markTopoDirty();
      changedEvt();
   }

   /**
    * val is in the geometry length unit; a null val gives null, a null old value gives a new value
    * in the length unit, and otherwise val is passed to UnitDouble.from with the previous value's
    * unit.
    */
   private static UnitDouble newLenVal(final UnitDouble old, Double val) {
      return val == null ? null : old == null ? new UnitDouble(val, Geometry.LENGTH_UNIT) : UnitDouble.from(val,
            Geometry.LENGTH_UNIT, old.getUnit());
   }

   /**
    * Never breaks into separate pieces.
    */
   public Collection<IEgressComp> separate() {
      return Collections.emptyList();
   }

   /**
    * Returns the corridor itself, unchanged, as the only result.
    */
   public Collection<? extends IEgressComp> addBoundary(Point3d como, Point3d comout, double thickness) {
      // arguments are ignored; the corridor stays as it is
      return Arrays.asList(this);
   }

   /**
    * Plain polygon area of the four corners; an invalid boundary gives an area of 0.
    */
   public UnitDouble getArea() {
      Point3d[] bdy = getGeom().getBoundary();

      // flat polygon area of the boundary
      double area = bdy == null ? 0 : Util3D.simplePolygonArea(Arrays.asList(bdy));
      return new UnitDouble(area, Geometry.AREA_UNIT);
   }

   /**
    * Two room handles always; each connected end adds two corner handles, for at most six.
    */
   public Collection<? extends IHandle> generateManipHandles() {
      ArrayList<IHandle> list = new ArrayList<IHandle>(6);
      list.add(new RoomHandle(true));
      list.add(new RoomHandle(false));
      // edge handles only for connected ends
      if (d_conn1 != null) {
         list.add(new EdgeLocHandle(true, true));
         list.add(new EdgeLocHandle(true, false));
      }
      if (d_conn2 != null) {
         list.add(new EdgeLocHandle(false, true));
         list.add(new EdgeLocHandle(false, false));
      }
      return list;
   }

   /**
    * Immutable geometry snapshot of a corridor; its boundary is recomputed on demand, and the
    * drawable group is built lazily and held softly, so the garbage collector may drop it and it
    * is rebuilt on the next request.
    */
   public static class CorridorGeom implements IGeom, Serializable {
      static final long serialVersionUID = 1L;

      public final LineSeg edge1, edge2;
      public final double e1t, width;
      public final Double door1Width, door2Width;

      /**
       * Transient and null until first use, so it is rebuilt after deserialization.
       */
      private transient SoftReference<IGeom> d_geom;

      // lengths
      public static final double ARROW_LENGTH = 0.5, ARROW_WIDTH = 0.2;

      /**
       * door1Width and door2Width may be null, meaning the corridor width is used; widths are in
       * the geometry length unit.
       */
      public CorridorGeom(LineSeg e1, double e1t, LineSeg e2, double width, Double door1Width, Double door2Width) {
         edge1 = e1;
         edge2 = e2;
         this.e1t = e1t;
         this.width = width;
         this.door1Width = door1Width;
         this.door2Width = door2Width;

         d_geom = null;
      }

      /**
       * Valid exactly when getBoundary yields four points.
       */
      public boolean isValid() {
         return getBoundary() != null;
      }

      /**
       * Swaps the edges for pooled equivalents; it returns this when neither edge changed by
       * identity, and otherwise a new snapshot with the same parameters.
       */
      public CorridorGeom optimize(HashPool<Point3d> pts) {
         LineSeg e1p = edge1.optimize(pts), e2p = edge2.optimize(pts);
         return e1p == edge1 && e2p == edge2 ? this : new CorridorGeom(e1p, e1t, e2p, width, door1Width, door2Width);
      }

      public AABox getBoundingBox(AABox box) {
         return getGeom().getBoundingBox(box);
      }

      public boolean isAxisAlignedBlock(Matrix4d mat) {
         return false;
      }

      public boolean isShell() {
         return true;
      }

      public int getNumPrims(int types) {
         return getGeom().getNumPrims(types);
      }

      public boolean canExplode() {
         return true;
      }

      /**
       * Explodes into the single constructed group, not into its primitives.
       */
      public Collection<IGeom> explode(Collection<IGeom> reuse) {
         reuse.add(getGeom());
         return reuse;
      }

      public IDOG getDOG() {
         return IDOG.FREE;
      }

      /**
       * Always returns a new snapshot; the copy flag is not used.
       */
      public IGeom transform(Matrix4d xform, boolean copy) {
         LineSeg e1p, e2p;
         double e1t = this.e1t;
         Double door1Width = this.door1Width, door2Width = this.door2Width;
         final double origLen = edge1.p1.distance(edge1.p2);
         // Width is kept as a fraction of edge1's length so that it scales with the edge; width 2
         // on an edge of length 10 is 0.2, so after a 1.5x scale the width becomes 3.
         final double wloc = width / origLen;

         e1p = new LineSeg(Util3D.xform(xform, edge1.p1), Util3D.xform(xform, edge1.p2));
         e2p = new LineSeg(Util3D.xform(xform, edge2.p1), Util3D.xform(xform, edge2.p2));
         double len = e1p.p1.distance(e1p.p2);
         double width = wloc * len;

         // keep the boundary facing up; flip both edges if the transform turned it over
         Point3d[] bdy = getBoundary(e1p, e1t, e2p, width);
         // Normal of the plane through corners 0, 1 and 2, used to test whether the transform
         // turned the surface downward.
         Vector3d ar = Util3D.cross(Util3D.vector(bdy[0], bdy[1]), Util3D.vector(bdy[0], bdy[2]));
         ar.normalize();
         // A negative z component of that normal (beyond 1e-6) reverses both edges and mirrors the
         // centre parameter, so 0.3 becomes 0.7 and the centre stays at the same spot.
         if (theUtil.lt0(ar.dot(GeomConstants.VEC3D_ZPOS), 1e-6)) {
            e1p = new LineSeg(e1p.p2, e1p.p1);
            e2p = new LineSeg(e2p.p2, e2p.p1);
            e1t = 1 - e1t;
         }

         // Door 1 scales with the ratio of edge1's new and old lengths, and door 2 with the ratio
         // of edge2's new and old lengths.
         if (door1Width != null)
            door1Width = door1Width / origLen * e1p.p1.distance(e1p.p2);
         if (door2Width != null)
            door2Width = door2Width / edge2.p1.distance(edge2.p2) * e2p.p1.distance(e2p.p2);

         return new CorridorGeom(e1p, e1t, e2p, width, door1Width, door2Width);
      }

      /**
       * Never rejects a box, so every coarse box test passes.
       */
      public boolean intersectsBox(IIsectFilter limiter, Box3d box) {
         return true;
      }

      public void pickPoints(IIsectCollector c, IIsectFilter limiter, Object obj, Point3d start, Point3d rhs, Vector3d dir,
            ITest<AABox> coarseTest) throws HaltException {
         getGeom().pickPoints(c, limiter, obj, start, rhs, dir, coarseTest);
      }

      public void find(ITest<AABox> test, IResult<? super IPrimitive> result) throws HaltException {
         getGeom().find(test, result);
      }

      public void getAll(IResult<? super IPrimitive> result) throws HaltException {
         getGeom().getAll(result);
      }

      /**
       * Recomputed on each call; the result is not cached.
       */
      public Point3d[] getBoundary() {
         return getBoundary(edge1, e1t, edge2, width);
      }

      /**
       * Returns null when StrutUtil fails, when it gives other than four points, or when a long
       * side (0-3 or 1-2) is level within 1e-6, so both long sides must change height.
       */
      protected static Point3d[] getBoundary(LineSeg e1, double e1t, LineSeg e2, double width) {
         Point3d[] bdy = StrutUtil.calcStrutBoundary(e1, e2, e1t, width);
         final double eps = 1e-6;
         return bdy == null || bdy.length != 4 || theUtil.eq(bdy[0].z, bdy[3].z, eps) || theUtil.eq(bdy[1].z, bdy[2].z, eps) ? null : bdy;
      }

      /**
       * Builds the group on first use or after the soft reference was cleared, then caches it
       * again.
       */
      public IGeom getGeom() {
         IGeom geom = d_geom != null ? d_geom.get() : null;
         if (geom == null) {
            geom = constructGeom();
            d_geom = new SoftReference<IGeom>(geom);
         }
         return geom;
      }

      /**
       * Overridable hooks choosing which parts constructGeom builds; only the arrow is off by
       * default.
       */
      protected boolean includeDirArrow() {
         return false;
      }

      protected boolean includeFaces() {
         return true;
      }

      protected boolean includeBorder() {
         return true;
      }

      /**
       * Children are added in the order face, border, arrow, and getDisplayGeom indexes them in
       * that order.
       */
      protected IGeom constructGeom() {
         final boolean face = includeFaces(), gboundary = includeBorder(), arrow = includeDirArrow();

         Point3d[] bdy = getBoundary(edge1, e1t, edge2, width);
         if (bdy == null)
            return EmptyGeom.INSTANCE;
         ArrayList<IGeom> geoms = new ArrayList<IGeom>(3);
         if (face) {
            if (Util3D.areCoplanar(1e-6, bdy)) {
               geoms.add(new Quad(bdy[0], bdy[1], bdy[2], bdy[3]));
            } else {
               geoms.add(new GeomGroup(Arrays.asList(new Triangle(bdy[0], bdy[1], bdy[2]), new Triangle(bdy[0], bdy[2], bdy[3]))));
            }
         }

         // The border covers only the long sides 1-2 and 0-3; the door edges at each end are not
         // drawn.
         if (gboundary)
            geoms.add(new GeomGroup(Arrays.asList(new LineSeg(bdy[1], bdy[2]), new LineSeg(bdy[0], bdy[3]))));
         if (arrow)
            geoms.add(generateArrow(bdy));
         geoms.trimToSize();
         return new GeomGroup(geoms);
      }

      protected static IGeom generateArrow(Point3d[] bdy) {
         // A long side whose endpoints coincide within 1e-6 gives no arrow.
         if (bdy[0].epsilonEquals(bdy[3], 1e-6) || bdy[1].epsilonEquals(bdy[2], 1e-6))
            return EmptyGeom.INSTANCE;

         // arrow runs from the lower end to the upper end
         Point3d cp1 = Util3D.getMidPoint(bdy[0], bdy[1]), cp2 = Util3D.getMidPoint(bdy[2], bdy[3]);
         // Orders the end midpoints so that the arrow always points toward the higher end.
         if (cp2.z < cp1.z) {
            Point3d tmp = cp1;
            cp1 = cp2;
            cp2 = tmp;
         }

         LineSeg ls = new LineSeg(cp1, cp2);
         Vector3d tan = ls.getTangent(0, ICurve.Orient.POSITIVE, true);
         tan.scale(ARROW_LENGTH);
         // The base centre sits ARROW_LENGTH back from the tip along the axis, with the tip at the
         // higher midpoint.
         Point3d tipCenter = Util3D.sub(cp2, tan);

         // The base spreads ARROW_WIDTH/2 = 0.1 to each side, along the direction of the end from
         // corner 3 to corner 2.
         Vector3d span = Util3D.vectorN(bdy[3], bdy[2]);
         span.scale(ARROW_WIDTH * 0.5);
         Point3d tip1 = Util3D.sub(tipCenter, span), tip2 = Util3D.add(tipCenter, span);

         Triangle tri = new Triangle(tip1, tip2, cp2);
         // Raises the arrow by 0.01 so it sits above the corridor face.
         Matrix4d lift = Util.translateMat(0, 0, 0.01);
         tri = tri.transform(lift, false);
         ls = ls.transform(lift, false);
         return new GeomGroup(Arrays.asList(new APrimitive[] { tri, ls }));
      }
   }

   /**
    * Display variant whose arrow follows a flag; being a new snapshot, it has its own drawable
    * cache.
    */
   public static class DispCorridorGeom extends EgressCorridor.CorridorGeom {
      public final boolean dirArrow;

      public DispCorridorGeom(EgressCorridor.CorridorGeom o, boolean dirArrow) {
         super(o.edge1, o.e1t, o.edge2, o.width, o.door1Width, o.door2Width);
         this.dirArrow = dirArrow;
      }

      protected boolean includeDirArrow() {
         return dirArrow;
      }
   }

   /**
    * Drags one whole end while the other stays put; d_edge1Fixed true moves the d_conn2 end, whose
    * midpoint is the handle location.
    */
   private class RoomHandle extends Handle {
      private final boolean d_edge1Fixed;

      public RoomHandle(boolean edge1Fixed) {
         d_edge1Fixed = edge1Fixed;
      }

      @Override
      public boolean equals(Object obj) {
         if (!(obj instanceof EgressCorridor.RoomHandle))
            return false;
         EgressCorridor.RoomHandle hand2 = (EgressCorridor.RoomHandle) obj;
         return super.equals(obj) && d_edge1Fixed == hand2.d_edge1Fixed;
      }

      public Point3d getLocation() {
         Point3d[] bdy = EgressCorridor.this.getGeom().getBoundary();
         return d_edge1Fixed ? Util3D.getMidPoint(bdy[2], bdy[3]) : Util3D.getMidPoint(bdy[0], bdy[1]);
      }

      @Override
      public IIsectFilter getPickFilter() {
         return new DefaultFilter(IEgressOccupiable.class, GeomType.FACE_EDGE);
      }

      /**
       * Needs the snapshot from start(); oldAx is the edge on the d_edge1Fixed side, and its
       * corner span is kept as parameters oldT1 and oldT2.
       */
      public boolean modifyHandleLocation(final Vector3d rayDir, final Point3d rayOrigin, Point3d newLoc) {
         EgressCorridor.CorridorGeom res = null;

         Point3d[] bdy = d_tempCorr.getBoundary();
         LineSeg oldAx = d_edge1Fixed ? d_tempCorr.edge1 : d_tempCorr.edge2;
         int boundaryIdx = d_edge1Fixed ? 0 : 2;
         // The corners on oldAx: indices 0 and 1 for edge1, and 2 and 3 for edge2.
         Point3d old1 = bdy[boundaryIdx], old2 = bdy[(boundaryIdx + 1) % 4];
         double oldT1 = Inter3D.nearestTOnLineSeg(oldAx.p1, oldAx.p2, old1), oldT2 = Inter3D
               .nearestTOnLineSeg(oldAx.p1, oldAx.p2, old2);

         // Room edges near the cursor are tried in the order returned, and the first one that
         // yields a corridor wins.
         final double angTol = CorridorUtil.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
         // try suggested locations first, in order of priority.
         Collection<Object[]> bestLocs = CorridorUtil.getPotentialEdgeLocs((MerlinData) getDomain(), newLoc, 1e-6, CorridorUtil.DEF_MAX_EDGE_ANGLE
               .getValue(SI.RADIAN), false);
         if (!bestLocs.isEmpty()) {
            for (Object[] objs : bestLocs) {
               res = CorridorUtil.findBoundaryCorr(null, oldAx, oldT1, oldT2, (IEgressOccupiable) objs[0], (LineSeg) objs[1],
                     d_tempCorr.door1Width, d_tempCorr.door2Width, angTol, false);
               if (res != null)
                  break;
            }
         }

         // otherwise intersect the pick ray with the plane through the middle
         // of the moving end, perpendicular to it
         if (res == null) {
            // Fallback: the pick ray meets a plane through the midpoint of corners old1 and old2,
            // with its normal along old1 to old2; the offset from that midpoint moves a copy of
            // oldAx.
            Point3d nm = Util3D.getMidPoint(old1, old2);
            Vector3d dir = Util3D.vectorN(old1, old2);

            Point3d newMid = Inter3D.rayPlaneIntersection(rayOrigin, rayDir, new Plane3d(dir, nm), 1e-6);
            // Returns false when the ray is parallel to the plane.
            if (newMid == null)
               return false;

            // now try to create a corridor over this area
            Vector3d offset = Util3D.vector(nm, newMid);
            LineSeg newAx = oldAx.transform(Util.translateMat(offset.x, offset.y, offset.z), false);

            // Builds against the negated, moved axis with no room and no angle limit.
            res = CorridorUtil.findBoundaryCorr(null, oldAx, oldT1, oldT2, null, newAx.negate(), d_tempCorr.door1Width,
                  d_tempCorr.door2Width, Double.MAX_VALUE, true);
            if (res == null)
               return false;
         }

         // change the beginning point on the axis
         if (!d_edge1Fixed) {
            // flips the point references on the face
            res = reverse(res);
         }

         // set the data point and notify observers
         EgressCorridor.this.setGeom(res, false);
         return true;
      }
   }

   /**
    * Moves one corner of a connected end; d_edge1 selects the end and d_point1 the corner (0 or 1,
    * or 2 or 3).
    */
   private class EdgeLocHandle extends Handle {
      private final boolean d_edge1, d_point1;

      public EdgeLocHandle(boolean edge1, boolean point1) {
         d_edge1 = edge1;
         d_point1 = point1;
      }

      @Override
      public boolean equals(Object obj) {
         if (!(obj instanceof EgressCorridor.EdgeLocHandle))
            return false;
         EgressCorridor.EdgeLocHandle hand2 = (EgressCorridor.EdgeLocHandle) obj;
         return super.equals(obj) && d_edge1 == hand2.d_edge1 && d_point1 == hand2.d_point1;
      }

      public Point3d getLocation() {
         CorridorGeom geom = EgressCorridor.this.getGeom();
         Point3d[] bdy = geom.getBoundary();
         return d_edge1 ? d_point1 ? bdy[0] : bdy[1] : d_point1 ? bdy[2] : bdy[3];
      }

      /**
       * Works on the snapshot from start(); ax1 is the edge being adjusted and otherSeg the
       * opposite one.
       */
      public boolean modifyHandleLocation(final Vector3d rayDir, final Point3d rayOrigin, Point3d newLoc) {
         LineSeg ax1 = d_edge1 ? d_tempCorr.edge1 : d_tempCorr.edge2;
         LineSeg otherSeg = d_edge1 ? d_tempCorr.edge2 : d_tempCorr.edge1;

         // horizontal plane at the height of the edge
         Plane3d bigPlane = new Plane3d(0, 0, 1, -ax1.p1.z);

         // intersect the pick ray with it
         Point3d pt = Inter3D.rayPlaneIntersection(rayOrigin, rayDir, bigPlane, 1e-6);
         // Returns false when the ray is parallel to the horizontal plane.
         if (pt == null)
            return false;
         // project onto the segment axis
         Point3d cp = Inter3D.nearestPointOnLine(ax1.p1, ax1.getTangent(0, ICurve.Orient.POSITIVE, true), pt);

         // Sign -1 for the first corner and +1 for the second gives the direction in which the
         // width is laid off from the projected point.
         double sign = d_point1 ? -1 : 1;
         Point3d[] sidePts = CorridorUtil.getBeginningPointsFromSide((MerlinData) getDomain(), cp, sign * d_tempCorr.width, true, true);
         if (sidePts == null)
            return false;
         // Turns the two side points into parameters on ax1, which become the new corner span.
         double cperpt1 = Util3D.tOnLineSeg(ax1.p1, ax1.p2, sidePts[0]), cperpt2 = Util3D.tOnLineSeg(ax1.p1, ax1.p2, sidePts[1]);

         // points on the other edge matching the ends of this one
         double ep2t = StrutUtil.getCorrespondingT(ax1, otherSeg, ax1.p2, false);
         // Points on the other edge matching ax1's ends; the opposite segment runs from the match
         // of p2 to the match of p1.
         double ep1t = StrutUtil.getCorrespondingT(ax1, otherSeg, ax1.p1, false);
         Point3d fixedEnd = otherSeg.evaluate(ep2t), cp2;
         cp2 = otherSeg.evaluate(ep1t);

         // Builds against that segment with no room and no angle limit; failure leaves the
         // geometry unchanged.
         CorridorGeom res = CorridorUtil.findBoundaryCorr(null, ax1, cperpt1, cperpt2, null, new LineSeg(fixedEnd, cp2),
               d_tempCorr.door1Width, d_tempCorr.door2Width, Double.MAX_VALUE, true);
         if (res == null)
            return false;

         // change the beginning point on the axis
         if (!d_edge1)
            res = reverse(res);

         // set the data point and notify observers
         EgressCorridor.this.setGeom(res, false);
         return true;
      }
   }

   /**
    * Shared drag state for the handles: start() must run before modifyHandleLocation, which reads
    * the snapshot.
    */
   private abstract class Handle extends AHandle {
      protected CorridorGeom d_tempCorr;

      public IManipulatable getAttachedObj() {
         return EgressCorridor.this;
      }

      /**
       * Captures the geometry that the drag measures from and that a cancelled drag falls back to.
       */
      public void start() {
         // remember the geometry at the start of the drag
         d_tempCorr = EgressCorridor.this.getGeom();
      }

      /**
       * Restores the snapshot when the drag is cancelled; in either case it marks topology dirty
       * and drops the snapshot, so a later drag must call start() again.
       */
      public void finish(boolean commit) {
         if (!commit) {
            EgressCorridor.this.setGeom(d_tempCorr, false);
         }
         markTopoDirty();
         d_tempCorr = null;
      }

      /**
       * Rebuilds the given corridor with edge2 as the starting edge, so that edge1 again belongs
       * to the d_conn1 end.
       */
      protected CorridorGeom reverse(CorridorGeom othe) {
         Point3d[] bdy = othe.getBoundary();
         LineSeg ax = othe.edge2;
         // The span on edge2 runs from corner 2 to corner 3; the door widths are passed in their
         // existing order.
         double t2 = Util3D.tOnLineSeg(ax.p1, ax.p2, bdy[2]), t1 = Util3D.tOnLineSeg(ax.p1, ax.p2, bdy[3]);
         return CorridorUtil.findBoundaryCorr(null, othe.edge2, t2, t1, null, othe.edge1, othe.door1Width, othe.door2Width,
               Double.MAX_VALUE, false);
      }
   }

   /**
    * Slope from the point at parameter pt on v1 to where v2's line crosses the plane normal to v1
    * there, as rise over horizontal run.
    */
   public static double getSlope(LineSeg v1, double pt, LineSeg v2) {
      // plane through the point at pt on the first edge, normal to that edge
      final Vector3d tan = Util3D.vectorN(v1.p1, v1.p2);
      Point3d pt1 = v1.evaluate(pt);
      final Plane3d vec2_fixed = new Plane3d(tan, pt1);

      // intersect the line along the second edge with that plane
      Vector3d vec2 = v2.getTangent(0, ICurve.Orient.POSITIVE, false);
      // Uses the unnormalized direction of v2, so the hit may lie outside the segment itself.
      Point3d from = Inter3D.linePlaneIntersection(v2.p1, vec2, vec2_fixed, 1e-6);

      // A line parallel to the plane has no crossing and gives slope 0.
      if (from == null)
         return 0;

      // For example, pt1 at (0,0,0) and a crossing at (0,2,0.5) give 0.5/2 = 0.25.
      Vector3d slope = Util3D.vector(pt1, from);
      return slope.z / Math.sqrt(slope.x * slope.x + slope.y * slope.y);
   }
}
