/*
 * Keeps an agent idling for a fixed span of simulation time, with steering from AIdleGoal. Start
 * times are stored per occupant id, so one goal object can time several agents at once. begin
 * records the start, isReached compares the current time with start plus span, and end removes the
 * entry. For a given agent, begin must come before isReached.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import melvotra.util.theUtil;

public class WaitGoal extends AIdleGoal implements Serializable
{
   static final long serialVersionUID = 1L;
   public final double time;
   
   /**
    * Start time of each occupant currently waiting, keyed by occupant id.
    */
   private Map<Integer,Double> d_tBeginMap;
   
   public WaitGoal( double time )
   {
      this.time = time;
      d_tBeginMap = new HashMap<Integer,Double>();
   }
   
   public int hashCode() {
      return 54521850 + theUtil.hashCode( time );
   }
   public boolean equals( Object obj )
   {
      // Equality depends on the span alone, so the start times being tracked play no part.
      return (obj == this) || ((obj instanceof WaitGoal) && (((WaitGoal)obj).time == time));
   }
   
   public ISteeringBehavior begin( KB kb, OccAgent agent )
   {     
      d_tBeginMap.put( agent.getOcc().id, kb.getCurrentSimTime() );
      return super.begin( kb, agent );
   }

   
   public void end( KB kb, OccAgent agent )
   {
      d_tBeginMap.remove( agent.getOcc().id );
   }
   
   
   public boolean isReached( KB kb, OccAgent agent, 
         DoorQueue queue, TriPoint pt, ANode prevRoom )
   {
      // Starting at 10.0 with time 5.0, the goal is reached from 15.0 onward. Without an entry for
      // the agent, unboxing the null value throws NullPointerException.
      return kb.getCurrentSimTime() >= (d_tBeginMap.get( agent.getOcc().id ) + time);
   }
}
