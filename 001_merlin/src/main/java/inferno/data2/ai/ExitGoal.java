/*
 * Represents leaving the building through an exit door, either through one of the given nodes or,
 * when the node set is null, through any exit. The goal edges are looked up once from the
 * navigation mesh and cached. begin builds a planner that picks the locally quickest exit among
 * those edges, estimated from queue sizes. It wraps that planner in mesh navigation or a simple
 * move, depending on reactive steering. The goal is reached when the agent stands in an accepted
 * exit door's queue, and end records the occupant's finish time.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LocalPathEstimate;
import inferno.sim.steering.LocallyQuickestExit;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;

public class ExitGoal implements ISeekGoal, Serializable
{
   static final long serialVersionUID = 1L;
   /**
    * Exit nodes to accept, with null meaning any exit. equals and hashCode treat this as a set, so
    * the order of the nodes does not matter.
    */
   public final Collection<ANode> nodes;
   
   /**
    * Lazily filled cache of the goal edges. Being transient, it is null again after
    * deserialization and is rebuilt on the next getEdges call.
    */
   private transient Collection<WingedEdge> d_edges;
   
   /*
    * nodes == null means we don't care about any specific exit 
    */
   public ExitGoal( Collection<ANode> nodes )
   {
      this.nodes = nodes;
      d_edges = null;
   }
   
   public int hashCode() {
      // setHashCode ignores order, which keeps this hash consistent with setsEqual in equals. A
      // null node set contributes 0.
      return 7819907 + GoalUtil.setHashCode( nodes );
   }
   public boolean equals( Object obj )
   {
      return ((obj == this)
          || ((obj instanceof ExitGoal) && GoalUtil.setsEqual( nodes, ((ExitGoal)obj).nodes )));
   }
   
   
   public ISteeringBehavior begin( KB kb, OccAgent agent )
   {     
      ISeekCalc regularBehavior;
      LocalPathEstimate estimate = 
         new LocalPathEstimate.QueueSizes();
      IPathPlanner pathPlanner = 
         new LocallyQuickestExit( estimate, getEdges( kb.getNavMesh() ) );
      if ( kb.getParams().reactive_steering ) {
         regularBehavior = new Seek( kb, agent, pathPlanner );
         return new NavigateMesh( regularBehavior );
      } else {
         return new MoveToGoal( kb, agent, pathPlanner );
      }
   }
   

   public void end( KB kb, OccAgent agent )
   {
      // Reaching an exit ends the occupant's run, so the finish is stamped with the current
      // simulation time.
      agent.getOcc().finish( kb.getCurrentSimTime() );
   }

   
   public boolean isReached( 
         KB kb, OccAgent agent, DoorQueue queue, TriPoint pt, ANode prevRoom )
   {
      // Only a door queue can satisfy this goal. The queue must be at an exit door, and with a
      // node set its node must be one of the listed ones.
      if ( queue != null ) {
         return ( queue.isExitDoor() && ((nodes == null) || nodes.contains( queue.getNode() )) );
      } else {
         return false;
      }
   }
   
   /*
    * Returns the goal edges of the nodes (or of the whole mesh when nodes is null). 
    */
   public synchronized Collection<WingedEdge> getEdges( Mesh navMesh )
   {
      // The edges are computed on the first call only. Because the method is synchronized, the
      // null check and the fill happen under the goal's lock.
      if ( d_edges == null ) {
         if ( nodes == null ) {
            d_edges = Collections.unmodifiableCollection( navMesh.getGoalEdges( null ) );
         } else {
            // Edges from every listed node are gathered into one collection, with duplicates kept,
            // and then wrapped read-only.
            d_edges = new ArrayDeque<WingedEdge>();
            for ( ANode node : nodes ) {
               d_edges.addAll( navMesh.getGoalEdges( node ) );
            }
            d_edges = Collections.unmodifiableCollection( d_edges );
         }
      }
      return d_edges;
   }
   
   public boolean contains( TriPoint pt )
   {
      // Always false, so GoalUtil.overlap never finds another goal's point inside an exit goal.
      return false;
   }

   public TriPoint getSeekPoint( KB kb, OccAgent agent ) {
      for ( WingedEdge edge : getEdges( kb.getNavMesh() ) ) {
         // The table of shortened edges for the agent's radius is indexed by edge id, and null
         // entries are skipped. The first usable edge gives the point nearest the agent, and null
         // is returned when no edge is usable.
         Mesh.SplitEdge splitEdge = kb.getNavMesh().getShortenedEdges( agent.getRadius() )[edge.id];
         if ( splitEdge != null ) {
            return splitEdge.findClosest( agent.getLoc() );
         }
      }
      return null;
   }
   
   public IProgressNote getProgress( KB kb, OccAgent agent )
   {
      return GoalUtil.getSeekProgress( kb, agent );
   }
}
