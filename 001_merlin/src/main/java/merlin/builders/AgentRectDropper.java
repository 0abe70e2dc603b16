package merlin.builders;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Random;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.actions.OccGenerator;
import merlin.actions.OverlapUtil;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.scripting.Behavior;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import melvotra.geometry.nmt.Model;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.theUtil;

/**
 * Places many occupants inside given geometries and assigns them profiles and behaviors by weight.
 * Count and spacing go into an OccupancySpec. createRect queues a worker op that generates
 * positions under a read lock, asks the user what to do when a constant count falls short, and
 * then distributes the agents under a write lock inside one undo step. As a data-event observer it
 * keeps both weight maps free of deleted objects.
 */
public class AgentRectDropper extends MerlinProps implements IEventObserver {
   public static final Object COUNT_CHANGED = "AgentRectDropper.COUNT_CHANGED"; //$NON-NLS-1$
   public static final Object SPACING_CHANGED = "AgentRectDropper.SPACING_CHANGED"; //$NON-NLS-1$
   public static final Object PROFILE_CHANGED = "AgentRectDropper.PROFILE_CHANGED"; //$NON-NLS-1$
   public static final Object BEHAVIOR_CHANGED = "AgentRectDropper.BEHAVIOR_CHANGED"; //$NON-NLS-1$
   
   private final MerlinData d_data;
   
   private OccupancySpec d_occupancy;
   /**
    * Search limits handed to the generator: one eighth of a second and 200 tries.
    */
   private UnitDouble d_searchTimeout = new UnitDouble(1.0/8, SI.SECOND);
   private int d_maxNumTries = 200;
   
   /**
    * Identity-keyed weight maps meant to total 1.0. The getters return the live maps, and the
    * setters store the given map itself.
    */
   private Map<OccProfile, Double> d_profileDist;
   private Map<Behavior, Double> d_behaviorDist;
   /**
    * Pending count, copied into the spec only when createRect calls fixOccSpec.
    */
   private IOccCount d_occType;
   
   public AgentRectDropper(MerlinData data) {
      d_data = data;
      d_occupancy = d_data.getDefaultOccupancySpec();
      d_occupancy.setOccCount(new ConstOccCount(10));
      d_occupancy.setSpacing(1);
      
      d_occType = new ConstOccCount(10);
      OccProfile prof = d_data.profiles.getMembers(OccProfile.class).iterator().next();
      d_profileDist = new IdentityHashMap<>();
      d_profileDist.put(prof, 1.0);
      
      Behavior b = d_data.behaviors.getMembers(Behavior.class).iterator().next();
      d_behaviorDist = new IdentityHashMap<Behavior,Double>();
      d_behaviorDist.put(b, 1.0);
      d_data.getEvents().addObserver(this);
   }
   
   public void update(Events e) {
      updateDist(e, d_profileDist, OccProfile.class, d_data.profiles.getDeepMembers(OccProfile.class));
      updateDist(e, d_behaviorDist, Behavior.class, d_data.behaviors.getDeepMembers(Behavior.class));
   }
   
   /**
    * Runs only if a removed object was a key. When the remaining weights sum below 1 (tolerance
    * 1e-6), the first member of the list takes up the shortfall on top of its own weight. Example:
    * with {P:0.6, Q:0.4} and Q removed, P becomes 1.0. If the first member is R and R is not in
    * the map, R gets 0.4.
    */
   private static <T> void updateDist(Events e, Map<T, Double> m, Class<T> klass, Collection<T> list) {
      if (m.keySet().removeAll(e.getEvents(klass).getRemovedObjs())) {
         double weight = sum(m.values());
         if (theUtil.lt(weight, 1.0, 1e-06)) {
            // The assert demands at least one member remain to take the weight.
            assert !list.isEmpty();
            T u = list.iterator().next();
            m.put(u, 1 - (weight - (m.containsKey(u) ? m.get(u) : 0.0)));
         }
      }
   }
   
   private static double sum(Collection<Double> c) {
      double sum = 0.0;
      for (Double d : c) {
         sum += d;
      }
      return sum;
   }
   
   public Map<OccProfile, Double> getProfileDist() {
      return d_profileDist;
   }
   
   public void setProfileDist(Map<OccProfile, Double> m) {
      if (!lock()) return;
      d_profileDist = m;
      firePropChanged(PROFILE_CHANGED);
      release();
   }
   
   public Map<Behavior, Double> getBehaviorDist() {
      return d_behaviorDist;
   }
   
   public void setBehaviorDist(Map<Behavior, Double> m) {
      if (!lock()) return;
      d_behaviorDist = m;
      firePropChanged(BEHAVIOR_CHANGED);
      release();
   }
   
   public IOccCount getOccCount() {
      return d_occType;
   }
   
   public void setOccCount(IOccCount ct) {
      if (!lock()) return;
      d_occType = ct;
      firePropChanged(COUNT_CHANGED);
      release();
   }
   
   public int getSpacing() {
      return d_occupancy.getSpacing();
   }
   
   public void setSpacing(int spacing) {
      if (!lock()) return;
      d_occupancy.setSpacing(spacing);
      firePropChanged(SPACING_CHANGED);
      release();
   }
   
   private void fixOccSpec() {
      d_occupancy.setOccCount(d_occType);
   }
   
   public void createRect(final Collection<Model> pgeoms) {
      fixOccSpec();
      
      d_data.pushWorkerOp(new Runnable() {
         public void run() {
            // Reads the maps when the op runs, not when it is queued, so setters called in between
            // take effect.
            Map<Behavior,Double> bdist = d_behaviorDist;
            Map<OccProfile,Double> pdist = d_profileDist;
            Collection agents = null;
            d_data.beginRead();
            try {
               // Fixed seed, so the same inputs give the same placement.
               Random rand = new Random(0);
               UnitDouble maxDiam = OccGenerator.getMaxDiam(pdist.keySet());
               // Generation space is sized by the largest diameter among the weighted profiles.
               OccGenerator gen = new OccGenerator(d_data, rand, pgeoms, d_occupancy, maxDiam, d_searchTimeout, d_maxNumTries, false, false);
               agents = gen.generate();
               
               // handle non-exact count
               if (!(d_occupancy.getOccCount() instanceof ConstOccCount) ||
                     agents.size() >= ((ConstOccCount) d_occupancy.getOccCount()).count) {
                  // all is well
               } else if (agents.size() > 0 || d_occupancy.getSpacing() == 0) {
                  // ask how to handle the missing occupants
                  int ans = OverlapUtil.promptOverlap(d_occupancy.getSpacing(), agents.size(),
                        ((ConstOccCount) d_occupancy.getOccCount()).count);
                  // YES retries with overlap allowed. Cancel or closing the dialog drops every
                  // agent. Any other answer keeps the partial set. A shortfall with zero agents
                  // and nonzero spacing skips the prompt, leaving an empty set.
                  if (ans == JOptionPane.YES_OPTION) {
                     // regenerate with overlap allowed
                     agents.clear();
                     gen.setOverlap(true);
                     agents = gen.generate();
                     // A count still short after overlap only shows a failure notice, and the
                     // agents that were generated are kept.
                     if (agents.size() != ((ConstOccCount) d_occupancy.getOccCount()).count) {
                        OverlapUtil.showOverlapFailure();
                     }
                  }
                  if (ans == JOptionPane.CANCEL_OPTION || ans == JOptionPane.CLOSED_OPTION) {
                     // op cancelled; do not execute
                     agents.clear();
                  }
               }
            } finally {
               // The read lock is released before the write lock is taken, so generation never
               // holds the write lock.
               d_data.endRead();
            }
            
            d_data.beginWrite();
            try {
               Undo.begin(Intl.__("New Occupants")); //$NON-NLS-1$
               // Distributing an empty collection still opens and closes an undo step.
               OccGenerator.distributeAgents(d_data, agents, bdist, pdist);
               Undo.end(d_data);
            } finally {
               d_data.endWrite();
            }
         }
      });
   }
}
