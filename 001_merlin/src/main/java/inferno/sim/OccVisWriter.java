/*
 * Writes a binary occupant stream for playback. The header lists each agent's id, name and tagged
 * properties, ending each list with OCCPROP_DONE. After the lists comes a block with one float per
 * agent, set to Float.MAX_VALUE. Each frame writes the number of agents plus each agent's id,
 * position and orientation. The writer then seeks back into that block to store the frame time for
 * every done agent, using the header index held in d_occIxMap. The current write position is saved
 * and restored around every seek, so frame data continues where it left off.
 */
package inferno.sim;

import inferno.data2.Occupant;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.theUtil;

public class OccVisWriter extends AVisWriter implements Serializable {

   static final long serialVersionUID = 1L;

   private static final int VERSION = 5;

   private static final int FLAGS = 0;

   /**
    * Byte offset of the per-agent end-time block, or -1 before the header has been written.
    */
   private long d_endTimeBlock = -1;

   /**
    * Agents are keyed by identity, and each maps to its header slot.
    */
   private final Map<OccAgent, Integer> d_occIxMap = new IdentityHashMap<OccAgent, Integer>();

   private static final int OCCPROP_DONE = 0;

   private static final int OCCPROP_RADIUS = 1;

   private static final int OCCPROP_COLOR = 2;

   private static final int OCCPROP_SEED = 3;

   private static final int OCCPROP_MODELID = 4;

   public OccVisWriter( String mungedFilename ) {
      super( mungedFilename, VERSION, FLAGS );
   }

   /**
    * After deserialization, every agent not yet done gets its end-time slot reset to
    * Float.MAX_VALUE, then the write position is restored. Slot 3, for example, is at
    * d_endTimeBlock+12.
    */
   private void readObject( ObjectInputStream in ) throws IOException,
      ClassNotFoundException {
      in.defaultReadObject();
      long backup = getPos();
      for ( Map.Entry<OccAgent, Integer> entry : d_occIxMap.entrySet() ) {
         if ( !entry.getKey().isDone() ) {
            long pos = d_endTimeBlock + 4L * entry.getValue();
            setPos( pos );
            getStream().writeFloat( Float.MAX_VALUE );
         }
      }
      setPos( backup );
   }

   @Override
   protected void writeCustomHeaderData( KB kb, DataOutputStream stream ) throws IOException {
      // writes occupants data
      stream.writeInt( kb.getAgents().size() );
      for ( OccAgent agent : kb.getAgents() ) {
         Occupant occ = agent.getOcc();
         stream.writeInt( occ.id );
         // writeChars writes two bytes per character, and a zero char marks the end of the string.
         stream.writeChars( occ.name );
         stream.writeChar( 0 );
         // Each property is an int tag followed by its value, so a reader can skip tags it does
         // not know.
         stream.writeInt( OCCPROP_RADIUS );
         stream.writeDouble( occ.radius );
         stream.writeInt( OCCPROP_COLOR );
         stream.writeFloat( theUtil.toCCf( occ.visColor.x ) );
         stream.writeFloat( theUtil.toCCf( occ.visColor.y ) );
         stream.writeFloat( theUtil.toCCf( occ.visColor.z ) );
         stream.writeInt( OCCPROP_SEED );
         stream.writeLong( occ.rseed );
         if ( occ.modelid != null ) {
            stream.writeInt( OCCPROP_MODELID );
            stream.writeChars( occ.modelid );
            stream.writeChar( 0 );
         }
         // end of per-occ properties list
         stream.writeInt( OCCPROP_DONE );
         // Indexes run 0, 1, 2 in header order, because the map size is read before the put.
         d_occIxMap.put( agent, d_occIxMap.size() );
      }
      // The block start is recorded before its floats are written, so the offsets used later point
      // at the first slot.
      d_endTimeBlock = getPos();
      for ( int i = 0; i < kb.getAgents().size(); i++ ) {
         stream.writeFloat( Float.MAX_VALUE );
      }
   }

   public void writeFrame( KB kb, double simTime, List<OccAgent> occAgents ) {
      DataOutputStream stream = getStream();
      try {
         long beforePos = getPos();
         List<OccAgent> doneAgents = new ArrayList<OccAgent>( occAgents.size() );
         stream.writeInt( occAgents.size() );
         for ( OccAgent agent : occAgents ) {
            // A done agent still gets a position record in this frame.
            if ( agent.isDone() ) {
               doneAgents.add( agent );
            }

            // write occ data
            Occupant occ = agent.getOcc();
            stream.writeInt( occ.id );
            Point3d loc = occ.loc;
            stream.writeFloat( (float) loc.x );
            stream.writeFloat( (float) loc.y );
            stream.writeFloat( (float) loc.z );
            Vector3d orient = new Vector3d( occ.orient );
            // Only vectors longer than 0.01 are normalized, so a near-zero orientation is written
            // as it is rather than blown up.
            if ( orient.length() > 0.01 ) {
               orient.normalize();
            }
            stream.writeFloat( (float) orient.x );
            stream.writeFloat( (float) orient.y );
            stream.writeFloat( (float) orient.z );
         }
         // Every frame in which a listed agent is done rewrites its slot with that frame's time.
         if ( !doneAgents.isEmpty() ) {
            long backup = getPos();
            float simTimeF = (float) simTime;
            for ( OccAgent agent : doneAgents ) {
               int id = d_occIxMap.get( agent );
               long pos = d_endTimeBlock + 4L * id;
               setPos( pos );
               stream.writeFloat( simTimeF );
            }
            // The position is restored so that the frame index and the next frame follow this
            // frame's data.
            setPos( backup );
         }
         writeFrameIx( simTime, beforePos );
         stream.flush();
      } catch ( IOException ex ) {
         ex.printStackTrace();
      }
   }
}
