/*
 * A goal of reaching a fixed point, within a radius. begin steers with a planner that picks the
 * locally quickest way to the point, estimated from queue sizes. It uses mesh navigation when
 * reactive steering is on and a simple move otherwise. The goal counts as reached once the agent's
 * point is within the radius and the straight segment to the target is unobstructed on the
 * navigation mesh. Progress uses the shared seek-progress note.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorFilters;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LocalPathEstimate;
import inferno.sim.steering.LocallyQuickestPoint;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;

import melvotra.util.theUtil;

public class PointGoal implements ISeekGoal, Serializable
{
   static final long serialVersionUID = 1L;
   public final TriPoint point;
   public final double radius;
   
   public PointGoal( TriPoint point, double radius )
   {
      this.point = point;
      this.radius = radius;
   }   
   
   public int hashCode() {
      // Combines the point and radius hashes, matching equals, which requires both to match, with
      // the radius compared as an exact double.
      return 1714717917 + point.hashCode() + theUtil.hashCode( radius );
   }
   public boolean equals( Object obj )
   {
      if ( obj == this ) return true;
      if ( !(obj instanceof PointGoal) ) return false;
      PointGoal that = (PointGoal)obj;
      return point.equals( that.point ) && (this.radius == that.radius);
   }
   
   public TriPoint getSeekPoint( KB kb, OccAgent agent ) {
      return point;
   }

   public ISteeringBehavior begin( KB kb, OccAgent agent )
   {     
      ISeekCalc regularBehavior;
      LocalPathEstimate estimate = new LocalPathEstimate.QueueSizes();
      IPathPlanner pathPlanner = new LocallyQuickestPoint( estimate, point );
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

   /*
    * Check if close enough and whether the path to it is unobstructed.
    */
   public boolean isReached( KB kb, OccAgent agent, DoorQueue doorQueue, TriPoint pt, ANode prevRoom )
   {
      if ( contains( pt ) ) {
         Mesh navMesh = kb.getNavMesh();
         // Being within the radius is not enough: a point across a wall counts only if the segment
         // to the target is clear. The check uses zero width and accepts every door.
         return (!navMesh.isPathObstructed( pt, point, 0.0, DoorFilters.acceptAll() ));
      } else {
         return false;
      }
   }

   public boolean contains( TriPoint pt )
   {
      // Compares squared distances to avoid a square root. With radius 2, a point at offset (1.5,
      // 1.5) gives 4.5, which is more than 4, so it is outside.
      return pt.p.distanceSquared( point.p ) <= (radius * radius);
   }
   
   public IProgressNote getProgress( KB kb, OccAgent agent )
   {
      return GoalUtil.getSeekProgress( kb, agent );
   }
}
