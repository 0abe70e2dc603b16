/*
 * Behavior action and destination that sends occupants to a chosen set of elevators, or to every
 * elevator in the domain when none are chosen. Reachability counts an elevator when the component
 * connects to a door of any of its rooms other than the discharge room. getExitComponents returns
 * the discharge rooms as the components where the trip ends. A null set name yields a name built
 * from the elevator selection. Property access covers only the name and the elevator set.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.util.MerlinUtil;

import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Sets;

/** Behavior action that sends occupants to elevators (any elevator if none are set). */
public class GotoElevators extends NamedMerlinObj implements IBehaviorAction, IDestination {
   static final long serialVersionUID = -7706651152609813492L;

   /**
    * Declared as a Collection but handled as a Set: getElevators and restoreFrom cast it.
    */
   private Collection<Elevator> d_elevators;

   public static final Object PROP_ELEVATORS = "GotoElevators.ELEVATORS";

   public static final Set<Object> PROP_TYPES = Sets.fromArrayHS(NAME, PROP_ELEVATORS);

   public GotoElevators(Set<Elevator> elevators) {
      super(null);
      d_elevators = elevators;
   }

   /**
    * Equality is by identity, so two actions with the same elevators are still distinct.
    */
   @Override public boolean equals(Object obj) {return obj==this;}

   /**
    * A deserialized List is turned into an insertion-ordered identity set so the Set casts
    * elsewhere hold.
    */
   private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
      is.defaultReadObject();
      if (d_elevators instanceof List<?>)
         d_elevators = new LinkedIdentityHashSet<Elevator>(d_elevators);
   }

   /**
    * Clone failures are rethrown unchecked, so callers need no throws clause.
    */
   public Object getRestoreObj() {
      try {
         return clone();
      }
      catch (Throwable ex) {
         throw sneakyThrow(ex);
      }
   }

   /** Rethrows a checked exception without declaring it. */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   public void restoreFrom(Object restoreObj) {
      if (!(restoreObj instanceof GotoElevators))
         return;
      GotoElevators that = (GotoElevators)restoreObj;
      pauseUpdates();
      setElevators((Set<Elevator>)that.d_elevators);
      // Uses the explicitly set name, so a null name stays null and the name keeps being derived.
      setName(that.getSetName());
      resumeUpdates();
   }

   public void setElevators(Set<Elevator> elevators) {
      d_elevators = elevators;
      changedEvt();
   }

   public Set<Elevator> getElevators() {
      return Collections.unmodifiableSet((Set<Elevator>)d_elevators);
   }

   /**
    * With no set name: one elevator gives "Goto" plus its name, none gives "Goto Any Elevator",
    * and several give "Goto Elevators".
    */
   @Override public String getName() {
      String name = super.getName();
      if (name==null) {
         if (d_elevators.size()==1)
            name = String.format(Intl.__("Goto %s"), d_elevators.iterator().next().getName());
         else if (d_elevators.isEmpty())
            name = Intl.__("Goto Any Elevator");
         else
            name = String.format(Intl.__("Goto Elevators"));
      }
      return name;
   }
   public String getSetName() {
      return super.getName();
   }

   @Override public Set<Object> getPropTypes(boolean all) {
      return PROP_TYPES;
   }

   @Override public Object getProperty(Object type) {
      if (type==NAME)
         return getName();
      if (type==PROP_ELEVATORS)
         return getElevators();
      // Keys other than the name and elevators report NOT_SUPPORTED; setProperty ignores them.
      return ICompElement.NOT_SUPPORTED;
   }

   @Override public <T> void setProperty(Object type, T val) {
      if (type==NAME)
         setName((String)val);
      else if (type==PROP_ELEVATORS)
         setElevators((Set<Elevator>)val);
   }

   /**
    * Returns null as soon as comp connects to a door of any non-discharge room of a target
    * elevator. If no target elevator exists, a critical error is always returned.
    */
   public IUnreachable getUnreachable(IEgressComp comp) {
      Collection<? extends Elevator> elevators
         = d_elevators.isEmpty()
         ? ((MerlinData)getDomain()).elevators.getDeepMembers(Elevator.class)
         : d_elevators;

      for (Elevator elev : elevators)
         for (ElevatorRoom elevRoom : elev.getDeepMembers(ElevatorRoom.class)) {
            if (elevRoom==elev.getDischargeRoom())
               continue;
            for (IEgressConnector door : elevRoom.getDoors())
               if (MerlinUtil.areConnected(comp, door))
                  return null;
         }

      return new IUnreachable() {
         public SimError getError(IMerlinObj obj) {
            String name = MerlinUtil.getName(obj);
            return new SimError(SimError.Level.CRITICAL, String.format(Intl.__("\"%s\" cannot reach the next elevator."), name),
             String.format(Intl.__("Move \"%s\" or change the next destination."), name), obj);
         }
      };
   }

   /**
    * Returns one discharge room per target elevator, in the elevators' iteration order.
    */
   public Collection<? extends IEgressComp> getExitComponents() {
      Collection<? extends Elevator> elevators = d_elevators.isEmpty()
         ? ((MerlinData)getDomain()).elevators.getDeepMembers(Elevator.class) : d_elevators;

      List<ElevatorRoom> dischRooms = new ArrayList<ElevatorRoom>(elevators.size());
      for (Elevator elev : elevators)
         dischRooms.add(elev.getDischargeRoom());

      return dischRooms;
   }
}
