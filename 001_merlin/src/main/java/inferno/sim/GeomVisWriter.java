/*
 * Writes a binary stream of per-node animation poses for playback. The header lists the animation
 * id of each node that the filter in getAnimatedNodes keeps, meaning those with a non-negative id.
 * Each frame then writes an offset and a rotation quaternion for those same nodes. Each frame's
 * start position is recorded through writeFrameIx. A reader can pair frame records with header ids
 * only because both passes walk kb.getNodes() with the same filter and in the same order, so nodes
 * must not be added or have their ids changed after the header is written.
 */
package inferno.sim;

import inferno.data2.ANode;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import melvotra.util.FilteredCollection;
import melvotra.util.IObjectFilter;

/**
 * Writes geometry vis
 *
 */
public class GeomVisWriter extends AVisWriter implements Serializable {

   static final long serialVersionUID = 1L;

   private static final int VERSION = 0;

   private static final int FLAGS = 0;

   public GeomVisWriter( String mungedFilename ) {
      super( mungedFilename, VERSION, FLAGS );
   }

   private Collection<ANode> getAnimatedNodes( KB kb ) {
      // shouldFilter returns true for nodes whose animation id is negative, and only the remaining
      // nodes are treated as animated.
      return new FilteredCollection<>( kb.getNodes(), ANode.class, new IObjectFilter<ANode>() {
         @Override
         public boolean shouldFilter( ANode obj ) {
            return obj.getAnimationId() < 0;
         }
      } );
   }

   @Override
   protected void writeCustomHeaderData( KB kb, DataOutputStream stream ) throws IOException {
      // write animation indices
      Collection<ANode> animatedNodes = getAnimatedNodes( kb );
      // The count comes first so that a reader knows how many ids follow and how many pose records
      // each frame holds.
      stream.writeInt( animatedNodes.size() );
      for ( ANode node : animatedNodes ) {
         stream.writeInt( node.getAnimationId() );
      }
   }

   public void writeFrame( KB kb, double simTime ) {
      DataOutputStream stream = getStream();
      try {
         // The position is taken before any pose bytes so that the frame index points at the start
         // of this frame.
         long beforePos = getPos();
         for ( ANode node : getAnimatedNodes( kb ) ) {
            Vector3d off = node.getAnimOffset();
            Quat4d rot = node.getAnimRot();
            // Each node takes 7 floats, or 28 bytes, so a frame with 3 animated nodes is 84 bytes
            // before its index entry.
            stream.writeFloat( (float) off.x );
            stream.writeFloat( (float) off.y );
            stream.writeFloat( (float) off.z );
            stream.writeFloat( (float) rot.x );
            stream.writeFloat( (float) rot.y );
            stream.writeFloat( (float) rot.z );
            stream.writeFloat( (float) rot.w );
         }
         writeFrameIx( simTime, beforePos );
         stream.flush();
      } catch ( IOException ex ) {
         ex.printStackTrace();
      }
   }
}
