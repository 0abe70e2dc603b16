/*
 * Places occupants on the mesh and holds them in a set ordered by location. finish then hands them
 * to the KB in that location order. Ids come from the set size at insertion, so they follow the
 * order of the add calls rather than the KB order.
 */
package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.data2.ai.IGoal;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import javax.vecmath.Point3d;

public class OccAdder {

   private final TreeSet<Occupant> d_occs;

   private final Mesh d_mesh;

   public OccAdder( Mesh mesh ) {
      d_occs = new TreeSet<Occupant>( new OccComp() );
      d_mesh = mesh;
   }

   public Occupant add( String name, String modelId, List<IGoal> goalList, Point3d loc ) {
      // When the location does not project onto any mesh triangle, a message is printed and null
      // is returned without adding the occupant.
      TriPoint out = d_mesh.projectToMesh( loc );
      if ( out == null || out.tri == null ) {
         System.err.println( String.format(
            "Invalid occupant, \"%s\", being added to simulation at location %s.", name,
            loc.toString() ) );
         return null;
      }

      // The occupant is stored at its projected point on the mesh, not at the requested location.
      Occupant occ = new Occupant( d_occs.size(), name, modelId, goalList, out.tri, out.p );
      d_occs.add( occ );
      return occ;
   }

   public void finish( KB kb ) {
      for ( Occupant occ : d_occs ) {
         kb.addOcc( occ );
      }
   }

   /**
    * Orders points by x, then y, then z, using Double.compare so that NaN and signed zero have a
    * fixed order.
    */
   private static int compare( Point3d a, Point3d b ) {
      int c = Double.compare( a.x, b.x );
      if ( c != 0 ) {
         return c;
      }
      c = Double.compare( a.y, b.y );
      if ( c != 0 ) {
         return c;
      }
      c = Double.compare( a.z, b.z );
      if ( c != 0 ) {
         return c;
      }
      return c;
   }

   private static class OccComp implements Comparator<Occupant> {

      @Override
      public int compare( Occupant a, Occupant b ) {
         int c = OccAdder.compare( a.loc, b.loc );
         if ( c == 0 ) {
            // Occupants at the same point are separated by hash code, so the set keeps both
            // instead of dropping one as a duplicate.
            c = Integer.signum( a.hashCode() - b.hashCode() );
         }
         return c;
      }

   }
}
