package inferno.data2.ai;

import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import melvotra.geometry.Inter3D;

/**
 * Snapshot of the next door and the remaining path length, compared between checks.
 */
public class SeekProgressNote implements IProgressNote
{
   private final WingedEdge d_nextDoorInPath;
   private final double d_distToGoal;
   
   public SeekProgressNote( WingedEdge nextDoorInPath, double distToGoal ) {
      d_nextDoorInPath = nextDoorInPath;
      d_distToGoal = distToGoal;
   }
   
   /*
    * Progress is made if the next door changed or the distance to the goal shrank.
    * An agent waiting near a closed door that is expected to open also counts.
    */
   public boolean isMakingProgress( KB kb, OccAgent agent, IProgressNote prevProgress )
   {
      if ( !(prevProgress instanceof SeekProgressNote) ) {
         // Ok, fine. Skip my test.
         return true;
      }
      SeekProgressNote note = (SeekProgressNote)prevProgress;
      
      // Identity comparison: a new edge object counts as a new door.
      if ( d_nextDoorInPath != note.d_nextDoorInPath ) {
         // Moved on to another door.
         return true;
      }
      if ( d_distToGoal < note.d_distToGoal ) {
         // Got closer to the goal.
         return true;
      }
      // An infinite open-time estimate means the door is not expected to open, so waiting does not
      // count.
      if ( (d_nextDoorInPath != null) &&
           d_nextDoorInPath.data.node.isClosed() && (!Double.isInfinite( d_nextDoorInPath.data.node.getNextOpenTimeEst( kb ) )) ) {
         // Waiting at a closed door that will open: fine if close to it.
         return Math.sqrt( Inter3D.distSqToNearestPtOnLineSeg( d_nextDoorInPath.base.n1.p, d_nextDoorInPath.base.n2.p, agent.getPos() ) ) < (agent.getRadius() * 2.0);
      }
      // Everyone else is outta luck.
      return false;
   }
}
