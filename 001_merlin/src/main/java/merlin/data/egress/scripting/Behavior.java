/*
 * Egress behavior: a composite that holds only IBehaviorAction members and also carries a set of
 * target exits and a random initial-delay curve. The two extra fields are exposed through the
 * property keys PROP_EXITS and PROP_INI_DELAY, compared by identity, alongside the inherited ones.
 * Setters fire change events, while restoreFrom batches its field copies between pauseUpdates and
 * resumeUpdates. The inner ExitDestination reads the current exits on each call to report whether
 * a component can reach them, and it falls back to every exit in the domain when the set is empty.
 */
package merlin.data.egress.scripting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.stat.ConstantCurve;
import merlin.data.stat.ICurve;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.FilteredCollection;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Sets;

public class Behavior extends GeomComposite<IBehaviorAction> {
   private static final long serialVersionUID=0x1L;

   public static final Object PROP_EXITS = "Behavior.LOC";
   public static final Object PROP_INI_DELAY = "Behavior.INI_DELAY";

   public static final Set<Object> PROP_TYPES = Sets.appendHS(GeomComposite.PROP_TYPES, PROP_EXITS, PROP_INI_DELAY);

   private ICurve d_initialDelay;
   private Set<EgressDoor> d_exits;

   public Behavior(String name) {
      // The default has no exits and a constant delay of zero seconds.
      this(name, Collections.<EgressDoor>emptySet(), new ConstantCurve(new UnitDouble(0, SI.SECOND)));
   }

   public Behavior(String name, Collection<EgressDoor> exits, ICurve delay) {
      super(name);
      setExits(exits);
      d_initialDelay = delay;
   }

   /** Doesn't preserve references */
   public Behavior(String name, Behavior cpy) {
      // The exit set and the delay curve are shared with cpy, since setExits keeps a Set as it is;
      // only IBehaviorAction members are cloned.
      this(name, cpy.d_exits, cpy.d_initialDelay);
      for (ICompElement elem : cpy.getMembers()) {
         if (elem instanceof IBehaviorAction)
            elem = (IBehaviorAction)((IBehaviorAction)elem).clone();
         add(elem);
      }
   }

   public boolean accept(ICompElement elem) {
      return elem instanceof IBehaviorAction;
   }

   /**
    * Behaviors have no subgroups, so null is returned.
    */
   public Composite newGroup(String name) {
      return null;
   }

   /**
    * Reseeds r from seed XORed with a fixed constant, so the delay drawn depends only on the given
    * seed and not on r's earlier use.
    */
   public UnitDouble getDelayVal(Random r, long seed) {
      r.setSeed(seed ^ s_delaySeed);
      return d_initialDelay.getValue(r);
   }
   private static final long s_delaySeed = 275670542901161L;

   public void restoreFrom(Object restoreObj) {
      if (!(restoreObj instanceof Behavior))
         return;
      Behavior that = (Behavior)restoreObj;
      // Pausing updates batches the inherited restore and the direct field assignments, which fire
      // no change events of their own.
      pauseUpdates();
      super.restoreFrom(that);
      d_exits = that.d_exits;
      d_initialDelay = that.d_initialDelay;
      resumeUpdates();
   }

   /**
    * Elements that are not actions are dropped silently rather than rejected with an error.
    */
   public void add(ICompElement elem) {
      if (!(elem instanceof IBehaviorAction))
         return;
      super.add(elem);
   }

   public void addAll(Collection<? extends ICompElement> elems) {
      // Wraps elems so the superclass only sees its IBehaviorAction members.
      super.addAll(new FilteredCollection<IBehaviorAction>((Collection<ICompElement>)elems, IBehaviorAction.class));
   }

   /**
    * An empty input becomes the shared immutable empty set. A Set is stored by reference, and any
    * other collection is copied into an insertion-ordered identity set.
    */
   public void setExits(Collection<EgressDoor> exits) {
      if (exits.isEmpty())
         d_exits = Collections.emptySet();
      else
         d_exits = (exits instanceof Set<?>)
            ? (Set<EgressDoor>)exits
            : new LinkedIdentityHashSet<EgressDoor>(exits);

      changedEvt();
   }

   public Set<EgressDoor> getExits() {
      return d_exits;
   }

   /**
    * Each call returns a new view that reads d_exits at query time, so later setExits calls are
    * seen.
    */
   public IDestination getExitDestination() {
      return new ExitDestination();
   }

   public ICurve getInitialDelay() {
      return d_initialDelay;
   }

   public void setInitialDelay(ICurve delay) {
      d_initialDelay = delay;
      changedEvt();
   }

   public Set<Object> getPropTypes(boolean all) {
      return PROP_TYPES;
   }

   public Object getProperty(Object type) {
      if (type==PROP_EXITS)
         return getExits();
      if (type==PROP_INI_DELAY)
         return getInitialDelay();
      return super.getProperty(type);
   }

   /**
    * Unknown keys go to the superclass; the casts assume values of the matching type.
    */
   public <T> void setProperty(Object type, T val) {
      if (type==PROP_EXITS)
         setExits((Collection<EgressDoor>)val);
      else if (type==PROP_INI_DELAY)
         setInitialDelay((ICurve)val);
      else
         super.setProperty(type, val);
   }

   private class ExitDestination implements IDestination {
      /**
       * Returns null when the component can reach at least one exit it needs. With no exits set,
       * reaching any domain exit is enough, and a domain with no exits reports nothing.
       */
      public IUnreachable getUnreachable(IEgressComp comp) {
         if (d_exits.isEmpty()) {
            List<? extends IEgressConnector> allExits = ((MerlinData)getDomain()).getAllExits();
            if (allExits.isEmpty())
               return null;
            for (IEgressConnector exit : allExits)
               if (MerlinUtil.areConnected(comp, exit))
                  return null;

            return allExitsUnreachable();
         }

         List<EgressDoor> exits = new ArrayList<EgressDoor>(d_exits.size());
         for (EgressDoor ed : d_exits)
            if (!MerlinUtil.areConnected(comp, ed))
               exits.add(ed);

         // Example: with three exits, none reachable gives a critical error, one unreachable gives
         // a moderate error listing that door, and all reachable gives null.
         if (exits.size()==d_exits.size())
            return allExitsUnreachable();
         return !exits.isEmpty() ? someExitsUnreachable(exits) : null;
      }

      private IUnreachable allExitsUnreachable() {
         return new IUnreachable() {
            public SimError getError(IMerlinObj obj) {
               String name = MerlinUtil.getName(obj);
               return new SimError(SimError.Level.CRITICAL, String.format(Intl.__("\"%s\" cannot reach any exits."), name),
                  String.format(Intl.__("Move \"%s,\" move the exits, or connect their rooms."), name), obj);
            }
         };
      }

      private IUnreachable someExitsUnreachable(final List<? extends IEgressConnector> exits) {
         return new IUnreachable() {
            public SimError getError(IMerlinObj obj) {
               // The unreachable exits are listed first and the occupant object last, so all of
               // them are attached to the error.
               IMerlinObj[] objs = new IMerlinObj[1 + exits.size()];
               for (int i = 0; i < exits.size(); i++)
                  objs[i] = (IMerlinObj)exits.get(i);
               objs[objs.length-1] = obj;

               String name = MerlinUtil.getName(obj);
               return new SimError(SimError.Level.MODERATE, String.format(Intl.__("\"%1$s\" cannot reach %2$d of its exits."), name, exits.size()),
                String.format(Intl.__("Move \"%1$s,\" move the unreachable exits, or connect their rooms."), name), objs);
            }
         };
      }

      /**
       * Exit destinations contribute no extra target components.
       */
      public Collection<? extends IEgressComp> getExitComponents() {
         return Collections.emptyList();
      }
   }
}
