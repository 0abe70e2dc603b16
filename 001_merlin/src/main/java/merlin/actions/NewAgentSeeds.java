/*
 * Gives every selected occupant agent a new profile seed as one undoable step. The constructor
 * registers for selection changes on EgressAgent, and update enables the action only while the
 * deep selection holds an agent. The undo entry keeps the agents' seeds and puts them back per
 * agent when restored.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashMap;

public class NewAgentSeeds extends AMerlinOp implements IEventObserver {
  public static final UIHook UI_HOOK = new UIHook(new NewAgentSeeds( ),
          Intl.__("Randomize,-,Generate new random seeds for occupant profiles"));

  public NewAgentSeeds( ) {
    SelectionObserver.add(this, EgressAgent.class);
    update(null);
  }

  public void update( Events arg0 ) {
    MerlinData data = MerlinApp.getApp( ).getData( );
    setEnabled(!data.selection.isDeepEmpty(EgressAgent.class));
  }

  public void run( MerlinApp app, MerlinData data ) {
    data.beginWrite( );
    try {
      Undo.begin(Intl.__("Randomize"));

      final Set<EgressAgent> agents = data.selection.getDeepSelected(EgressAgent.class);
      // With no agents selected it returns before Undo.end; the finally block still releases the
      // write lock.
      if (agents.isEmpty( )) return;
      
      // SeedRestorer pairs each agent with its seed in getRestoreObj and writes those seeds back
      // in restoreFrom.
      Undo.insertUndoEntry_restore(data, new SeedRestorer(agents));
      for (EgressAgent agent : agents) {
        agent.newProfileSeed( );
      }

      Undo.end(data);
    } finally {
      data.endWrite( );
    }
  }

  private static class SeedRestorer implements IRestorable {
    Collection<EgressAgent> d_selAgents;
    
    public SeedRestorer( Collection<EgressAgent> selAgents ) {
      d_selAgents = selAgents;
    }
    
    public Object getRestoreObj( ) {
      // Keys by identity, so distinct agents that compare equal still keep separate seeds.
      LinkedIdentityHashMap<Object, Object> seeds = 
        new LinkedIdentityHashMap<Object, Object>();
      for (EgressAgent agent : d_selAgents) {
        long seed = agent.getProfileSeed();
        seeds.put(agent, seed);
      }
      return seeds;
    }

    public void restoreFrom( Object restoreObj ) {
      assert (restoreObj instanceof Map);
      Map<Object, Object> seeds = (Map<Object, Object>)restoreObj;
      for (Map.Entry<Object, Object> e : seeds.entrySet()) {
        EgressAgent agent = (EgressAgent)e.getKey();
        // The values are boxed Longs put there by getRestoreObj, unboxed here.
        long seed = (Long)e.getValue();
        agent.setProfileSeed(seed);
      }
    }
    
  }
}
