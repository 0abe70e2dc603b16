package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

/*
 * A high level goal of an agent.
 */
public interface IGoal
{
   /*
    * Starts pursuing the goal and returns the steering behavior to use.
    */
   ISteeringBehavior begin( KB kb, OccAgent agent );
   /**
    * Called when the agent stops pursuing the goal, to release per-agent state.
    */
   void end( KB kb, OccAgent agent );

   /*
    * Returns a note used to check whether the agent is making progress.
    */
   IProgressNote getProgress( KB kb, OccAgent agent );
   
   /*
    * Checks to see if this goal has been accomplished.
    */
   public boolean isReached( KB kb, OccAgent agent, 
         DoorQueue doorQueue, TriPoint projPt, ANode projRoom );
}
