/*
 * Keeps an agent idling, with steering from AIdleGoal, until the room passed in as prevRoom is one
 * of the goal rooms. equals and hashCode treat those rooms as an unordered set.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;

public class WaitUntilInsideGoal extends AIdleGoal implements Serializable
{
   static final long serialVersionUID = 1L;
   private final Collection<ANode> d_goals;
   
   public WaitUntilInsideGoal( Collection<ANode> goals )
   {
      d_goals = goals;
   }
   public Collection<ANode> getGoals() { return d_goals; }
   
   public int hashCode() {
      return 2245153 + GoalUtil.setHashCode( d_goals );
   }
   public boolean equals( Object obj )
   {
      return (obj == this) || ((obj instanceof WaitUntilInsideGoal) && GoalUtil.setsEqual( d_goals, ((WaitUntilInsideGoal)obj).d_goals ));
   }
   
   public boolean isReached( KB kb, OccAgent agent, 
         DoorQueue queue, TriPoint pt, ANode prevRoom )
   {
      // Matches by identity rather than equals, unlike RoomGoal's contains. An empty collection is
      // never reached.
      for ( ANode room : d_goals ) {
         if ( prevRoom == room ) {
            return true;
         }
      }
      return false;
   }
}
