/*
 * Creates buffered binary and text output streams for a file path or a SerializedOutputStream.
 * When the target is null or cannot be opened, it falls back to a stream that discards everything
 * written, so the callers are never handed null.
 */
package inferno.sim;

import inferno.io.SerializedOutputStream;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class Output {

   public static OutputStream createStream( String pref ) {
      BufferedOutputStream osOut = null;
      if ( pref != null ) {
         try {
            // A file that cannot be opened is ignored silently, and output goes to the discarding
            // stream without any notice.
            osOut = new BufferedOutputStream( new FileOutputStream( pref ) );
         } catch ( FileNotFoundException e ) {
         }
      }
      return osOut != null ? osOut : new NullOutputStream();
   }

   public static OutputStream createStream( SerializedOutputStream pref ) {
      BufferedOutputStream osOut = null;
      if ( pref != null ) {
         try {
            // Here pref.stream() is the call that can raise FileNotFoundException, and a failure
            // is handled the same way as for a path.
            osOut = new BufferedOutputStream( pref.stream() );
         } catch ( FileNotFoundException e ) {
         }
      }
      return osOut != null ? osOut : new NullOutputStream();
   }

   public static DataOutputStream openBinStream( SerializedOutputStream pref ) {
      return new DataOutputStream( createStream( pref ) );
   }

   public static DataOutputStream openBinStream( String pref ) {
      return new DataOutputStream( createStream( pref ) );
   }

   public static PrintStream openTxtStream( SerializedOutputStream pref ) {
      return new PrintStream( createStream( pref ) );
   }

   public static PrintStream openTxtStream( String pref ) {
      return new PrintStream( createStream( pref ) );
   }

   /**
    * A failure while closing is printed instead of thrown, so callers carry on.
    */
   public static void close( Closeable closeable ) {
      try {
         closeable.close();
      } catch ( IOException e ) {
         e.printStackTrace();
      }
   }

   /**
    * Every byte is discarded, and OutputStream's array writes route through this single-byte
    * write.
    */
   private static class NullOutputStream extends OutputStream {

      @Override
      public void write( int b ) throws IOException {
         // do nothing
      }

   }

}
