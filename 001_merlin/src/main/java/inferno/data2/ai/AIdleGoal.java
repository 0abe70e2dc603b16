/*
 * Lets an agent linger while keeping it near where it was headed. begin takes the agent's current
 * seek goal, not this goal. With reactive steering on, a RoomGoal makes the agent wander its rooms
 * through mesh navigation, and any other seek goal makes it arrive at that goal's seek point.
 * Without reactive steering, a simple arrive at the seek point is used. end does nothing, progress
 * is always reported as made, and subclasses decide when the wait is over.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.inverse.Arrive;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.WanderRoom;

import java.io.Serializable;
import java.util.Arrays;

public abstract class AIdleGoal implements IIdleGoal, Serializable
{
   static final long serialVersionUID = 1L;
   
   /**
    * One shared note that returns true whatever the previous note was, so an idle agent is never
    * judged stuck.
    */
   private static final IProgressNote s_alwaysMakingProgress = new IProgressNote(){
      public boolean isMakingProgress( KB kb, OccAgent agent, IProgressNote progNote ) {
         return true;
      }
   };
   
   public ISteeringBehavior begin( KB kb, OccAgent agent ) {
      // Steering aims at the seek goal the agent already holds, so the idle goal only changes how
      // the agent moves, not where.
      ISeekGoal seekGoal = agent.getCurrentSeekGoal();
      if ( kb.getParams().reactive_steering ) {
         if ( seekGoal instanceof RoomGoal ) {
            RoomGoal roomGoal = (RoomGoal)seekGoal;
            IPathPlanner pathPlanner = roomGoal.getPathPlanner( kb, agent );
            // The room goal's own planner is reused, so wandering stays within the same set of
            // rooms the room goal seeks.
            ISeekCalc wanderRoom = new WanderRoom( roomGoal.getRooms(), pathPlanner );
            return new NavigateMesh( wanderRoom );
         } else {
            // The seek point becomes the only goal of a Shortest planner, so Arrive slows down at
            // that single point.
            PathGen.PointGoal pointGoal = new PathGen.PointGoal( seekGoal.getSeekPoint( kb, agent ) );
            IPathPlanner pathPlanner = new Shortest( Arrays.asList( pointGoal ) );
            ISeekCalc regularBehavior = new Arrive( kb, agent, pathPlanner );
            return new NavigateMesh( regularBehavior );
         }      
      } else {
         // Without reactive steering only the seek point is used, even when the seek goal is a
         // room.
         return new inferno.sim.steering.simple.Arrive( seekGoal.getSeekPoint( kb, agent ) );
      }
   }

   public void end( KB kb, OccAgent agent ) {
   }

   /*
    * Idle goals always count as making progress.
    */
   public IProgressNote getProgress( KB kb, OccAgent agent ) {
      return s_alwaysMakingProgress;
   }
}
