package inferno.data2.ai;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * A goal that the agent moves toward.
 */
public interface ISeekGoal extends IGoal
{
   /*
    * Whether the point lies inside this goal.
    */
   boolean contains( TriPoint pt );
   
   /*
    * This gets the 'seek' point. For a PointGoal it returns the point, for a room
    * the center of a triangle of one of the rooms, and for an ExitGoal the closest
    * point on one of the exit edges.
    */
   TriPoint getSeekPoint( KB kb, OccAgent agent );
}
