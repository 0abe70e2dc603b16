/*
 * A goal of getting into any room of a set. equals and hashCode treat the rooms as an unordered
 * set. getPathPlanner builds a locally-quickest-room planner from queue-size estimates, which
 * begin wraps in mesh navigation or a simple move; AIdleGoal reuses the same planner for
 * wandering. The seek point is the center of the first triangle of the agent's current room, or
 * else of the first room. The goal is reached when the room passed as prevRoom is one of the set.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LocalPathEstimate;
import inferno.sim.steering.LocallyQuickestRoom;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class RoomGoal implements ISeekGoal, Serializable
{
   private static final long serialVersionUID = 3650842319151241671L;
   private final Collection<ANode> d_rooms;
   
   public RoomGoal( Collection<ANode> rooms )
   {
      d_rooms = rooms;
   }
   
   public int hashCode() {
      return -1883596 + GoalUtil.setHashCode( d_rooms );
   }
   public boolean equals( Object obj )
   {
      if ( obj == this ) return true;
      if ( !(obj instanceof RoomGoal) ) return false;
      RoomGoal that = (RoomGoal)obj;
      return GoalUtil.setsEqual( this.d_rooms, that.d_rooms );
   }
   
   /**
    * Returns the live collection; GoalUtil.overlap copies it before intersecting.
    */
   public Collection<ANode> getRooms() { return d_rooms; }
   
   public TriPoint getSeekPoint( KB kb, OccAgent agent ) {
      ANode room;
      // Choose the current room if possible.
      if ( d_rooms.contains( agent.getOcc().curNode ) ) {
         room = agent.getOcc().curNode;
      } else {
         // When the agent is in none of the goal rooms, the first room in iteration order is used.
         // An empty collection makes next() throw NoSuchElementException.
         room = d_rooms.iterator().next();
      }
      
      if ( room == null ) return null;
      List<Tri> mesh = room.getMesh();
      if ( mesh.isEmpty() ) return null;
      // Only the room's first triangle is used, so the seek point is that triangle's center, not
      // the center of the room.
      Tri tri = mesh.get( 0 );
      return new TriPoint( tri, tri.center );
   }

   public IPathPlanner getPathPlanner( KB kb, OccAgent agent ) {              
      LocalPathEstimate estimate = 
         new LocalPathEstimate.QueueSizes();
      return new LocallyQuickestRoom( estimate, d_rooms );
   }
   
   public ISteeringBehavior begin( KB kb, OccAgent agent )
   {     
      ISeekCalc regularBehavior;
      IPathPlanner pathPlanner = getPathPlanner( kb, agent );
      if ( kb.getParams().reactive_steering ) {
         regularBehavior = new Seek( kb, agent, pathPlanner );
         return new NavigateMesh( regularBehavior );
      } else {
         return new MoveToGoal( kb, agent, pathPlanner );
      }
   }

   public void end( KB kb, OccAgent agent )
   {
   }

   public boolean isReached( KB kb, OccAgent agent, 
         DoorQueue doorQueue, TriPoint pt, ANode prevRoom )
   {
      // Reaching depends on the room argument supplied by the caller, not on the triangle of pt.
      return d_rooms.contains( prevRoom );
   }
   
   public boolean contains( TriPoint pt )
   {
      // Membership is decided by the node that owns the point's triangle.
      return d_rooms.contains( pt.tri.node );
   }
   
   public IProgressNote getProgress( KB kb, OccAgent agent )
   {
      return GoalUtil.getSeekProgress( kb, agent );
   }
}
