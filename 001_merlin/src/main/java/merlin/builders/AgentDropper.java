/*
 * Holds the settings for placing one occupant by hand: profile, behavior, optional name and
 * location. setLocation moves the location to a valid spot and records its room, and a recorded
 * room is what allows createAgent and createAndAddAgent to run. createAndAddAgent builds the
 * agent, starts a new seed for the next one and queues an undoable insert that also selects it. As
 * a data-event observer, it swaps a deleted profile or behavior for the first one left.
 */
package merlin.builders;

import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.stat.ICurve;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class AgentDropper extends MerlinProps implements IEventObserver {
   public static final Object NAME_CHANGED = "AgentDropper.NAME_CHANGED"; //$NON-NLS-1$
   public static final Object LOC_CHANGED = "AgentDropper.LOC_CHANGED"; //$NON-NLS-1$
   public static final Object CREATE_AGENT = "AgentDropper.CREATE_AGENT"; //$NON-NLS-1$
   public static final Object PROFILE_CHANGED = "AgentDropper.PROFILE_CHANGED"; //$NON-NLS-1$
   public static final Object BEHAVIOR_CHANGED = "AgentDropper.BEHAVIOR_CHANGED"; //$NON-NLS-1$
   
   private final MerlinData d_data;
   
   private String d_name;
   /**
    * Starts at the origin in metres with no room, so nothing can be created until setLocation
    * finds a room.
    */
   private UnitPoint3D d_location = new UnitPoint3D(0,0,0,SI.METER);
   private IEgressOccupiable d_room = null;
   private OccProfile d_currentProfile;
   private Behavior d_behavior;
   /**
    * Seed used by the next agent. It is replaced after each creation so that consecutive agents
    * differ.
    */
   private long d_profileSeed = OccProfile.newSeed();
   
   public AgentDropper(MerlinData data) {
      d_data = data;
      // Needs at least one profile and one behavior, because next() on an empty collection throws.
      d_currentProfile = (OccProfile) d_data.profiles.getMembers().iterator().next();
      d_behavior = (Behavior) d_data.behaviors.getMembers().iterator().next();
      d_name = null;
      d_data.getEvents().addObserver(this);
   }
   
   public void setProfile(OccProfile p) {
      if (!lock()) return;
      d_currentProfile = p;
      firePropChanged(PROFILE_CHANGED);
      release();
   }
   
   public OccProfile getProfile() {
      return d_currentProfile;
   }
   
   public void setBehavior(Behavior b) {
      if (!lock()) return;
      d_behavior = b;
      firePropChanged(BEHAVIOR_CHANGED);
      release();
   }
   
   public Behavior getBehavior() {
      return d_behavior;
   }
   
   public void update(Events e) {
      // If the chosen profile or behavior was removed, the first remaining one is used instead.
      // This goes through the locked setters so listeners are told.
      if (e.getEvents(OccProfile.class).getRemovedObjs().contains(d_currentProfile)) {
         setProfile(d_data.profiles.getMembers(OccProfile.class).iterator().next());
      }
      if (e.getEvents(Behavior.class).getRemovedObjs().contains(d_behavior)) {
         setBehavior(d_data.behaviors.getMembers(Behavior.class).iterator().next());
      }
   }
   
   public long getProfileSeed() {
      return d_profileSeed;
   }
   
   public boolean canCreate() {
      return d_room != null;
   }
   
   public void setName(String name) {
      if (!lock()) return;
      d_name = name;
      firePropChanged(NAME_CHANGED);
      release();
   }
   
   public String getName() {
      return d_name;
   }
      
   public void setLocation(UnitPoint3D p) {
      if (!lock()) return;
      // The search uses the largest diameter of the current profile as the clearance.
      OccLocation loc = d_data.findValidOccLocation(p.getPoint3dValue(Geometry.LENGTH_UNIT),
            getShoulderWidth(), true, true, false);
      // A point with no room, or one overlapping agents or walls, is kept as given, but the room
      // is cleared so canCreate becomes false.
      if (loc.room == null || loc.isOverlappingAgents() || loc.overlapsWalls) {
         d_location = p;
         d_room = null;
      } else {
         // The adjusted point is converted back to the caller's unit, so getLocation keeps the
         // unit that was passed in.
         d_location = UnitPoint3D.convert(loc.point, Geometry.LENGTH_UNIT, p.getUnit());
         d_room = loc.room;
      }
      firePropChanged(LOC_CHANGED);
      release();
   }
   
   public UnitPoint3D getLocation() {
      return d_location;
   }
   
   public IEgressOccupiable getRoom() {
      return d_room;
   }

   public OccLocation getOccLocation() {
      // Builds the location from the stored room and point with an empty list and false, rather
      // than reusing the searched result.
      return new OccLocation(d_room, Collections.emptyList(), false, d_location.getPoint3dValue(Geometry.LENGTH_UNIT));
   }
   
   public UnitDouble getShoulderWidth() {
      // Shoulder width is taken as the maximum of the profile's diameter curve.
      return ((ICurve) d_currentProfile.getProperty(OccProfile.PROP_DIAMETER)).getMax();
   }
   
   public EgressAgent createAgent() {
      if (d_room == null) return null;
      EgressAgent a = new EgressAgent(d_currentProfile, d_behavior, d_profileSeed);
      // With no name set, each agent gets the next generated occupant name.
      a.setName(d_name != null ? d_name : d_data.occNameGen.nextName(false));
      a.setLocation(getOccLocation());
      return a;
   }
   
   public void createAndAddAgent() {
      final EgressAgent agent = createAgent();
      if (agent == null) return;
      // The new seed is drawn only after the agent has taken the old one.
      d_profileSeed = OccProfile.newSeed();
      final MerlinData data = MerlinApp.getApp().getData();
      data.pushWorkerOp(new Runnable() {
         public void run() {
            data.beginWrite();
            try {
               Undo.begin(Intl.__("New Occupant")); //$NON-NLS-1$
               // The delete entry is recorded before the add, so undoing removes the new agent.
               Undo.insertUndoEntry_delete(d_data, d_data.agents, agent);
               d_data.agents.add(agent);
               d_data.selection.set(agent);
               Undo.end(data);
            } finally {
               data.endWrite();
            }
         }
      });
      pause();
      firePropChanged(CREATE_AGENT);
      resume();
   }
}
