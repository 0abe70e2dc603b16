/*
 * Static helpers shared by the goal classes. They test whether two agents' seek goals overlap,
 * give order-insensitive equality and hashing for the goals' node collections, and build the
 * progress note for seek goals. getSeekProgress reads the agent's path, finds the first door or
 * exit on it and pairs it with the remaining distance. A later SeekProgressNote then compares this
 * against the previous note.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorSeek;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GoalUtil
{
   /**
    * Two goals overlap when either goal's point lies inside the other, or when both are room goals
    * that share a room. Only a PointGoal yields a point here, so two exit goals never overlap.
    */
   public static boolean overlap( KB kb, OccAgent a1, ISeekGoal g1, 
         OccAgent a2, ISeekGoal g2 )
   {
      TriPoint loc = getLoc( kb, a1, g1 );
      if ( (loc != null) && g2.contains( loc ) ) return true;
      
      loc = getLoc( kb, a2, g2 );
      if ( (loc != null) && g1.contains( loc ) ) return true;
      
      if ( (g1 instanceof RoomGoal) && (g2 instanceof RoomGoal) ) {
         // Copying the first rooms keeps retainAll from changing the goal's own collection. What
         // remains is the intersection, so {A,B} and {B,C} leave {B} and overlap is true.
         Collection<ANode> rooms1 = new HashSet<ANode>( ((RoomGoal)g1).getRooms() );
         Collection<ANode> rooms2 = ((RoomGoal)g2).getRooms();
         rooms1.retainAll( rooms2 );
         // overlap if nonempty:
         return !rooms1.isEmpty();
      }
      
      return false;
   }
   
   public static int setHashCode( final Collection<?> coll ) {
      if ( coll == null ) return 0;
      // A non-Set collection is viewed as a set, so its hash is AbstractSet's sum of element
      // hashes and does not depend on order. Null gives 0.
      return (coll instanceof Set<?>) ? coll.hashCode() : new CollSet<>( coll ).hashCode();
   }
   
   public static boolean setsEqual( final Collection<?> coll1, final Collection<?> coll2 ) {
      if ( coll1 == null ) return coll2 == null;
      if ( coll2 == null ) return false;
      // Non-set collections are compared through CollSet, whose AbstractSet.equals checks equal
      // size and containment. So [A,B] equals [B,A], but [A,A,B] (size 3) does not equal {A,B}.
      return ((coll1 instanceof Set<?>) && (coll2 instanceof Set<?>))
          ? coll1.equals( coll2 ) : new CollSet<>( coll1 ).equals( new CollSet<>( coll2 ) );
   }
   
   /**
    * A Set view over any collection that gets AbstractSet's equals and hashCode without copying
    * the elements. Its size counts duplicates as they appear in the collection.
    */
   private static class CollSet<T> extends AbstractSet<T>
   {
      private final Collection<T> d_coll;
      
      public CollSet( Collection<T> coll ) {
         d_coll = coll;
      }
      
      public Iterator<T> iterator() { return d_coll.iterator(); }
      public int size() { return d_coll.size(); }
   }
   
   private static TriPoint getLoc( KB kb, OccAgent a, ISeekGoal g ) {
      if ( g instanceof PointGoal ) {
         return ((PointGoal)g).point;
      }
      return null;      
   }

   
   public static double distToGoal( OccAgent agent ) {
      Path path = agent.getPath();
      assert path != null;
      // The value from nearPt is used as the fraction of the path already covered, so the
      // remaining fraction times the length is the distance left. For example, 0.25 along a path
      // of length 40 leaves 30.
      return (1.0 - path.nearPt( agent.getPos(), null )) * path.length();
   }

   public static IProgressNote getSeekProgress( KB kb, OccAgent agent )
   {
      WingedEdge nextDoorInPath = null;
      Path path = agent.getPath();
      if ( path == null ) {
         /*
          * No path yet: always count as making progress.
          */
         return new IProgressNote() {
            public boolean isMakingProgress( KB kb, OccAgent agent, IProgressNote prevProgress ) {
               return true;
            }
         };
      }
      /*
       * Find the first door or exit edge along the path.
       */
      for ( IPathSeek seek : path.getPoints() ) {
         if ( seek instanceof DoorSeek ) {
            nextDoorInPath = ((DoorSeek)seek).door;
            break;
         } else if ( seek instanceof ExitSeek ) {
            nextDoorInPath = ((ExitSeek)seek).edge;
            break;
         }
      }
      
      return new SeekProgressNote( nextDoorInPath, distToGoal( agent ) );
   }
}
