/*
 * Object output stream that writes a fixed header on construction (current file version, then the
 * second version int, then a string) before writeModel serializes the whole model as a single
 * object.
 */
package merlin.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import merlin.data.MerlinData;

public class MerlinOOS extends ObjectOutputStream {
    
    public MerlinOOS( final OutputStream out ) throws IOException {
        super( out );
        writeInt( merlin.io.MerlinIO.VER_CURRENT );
        writeInt( merlin.io.MerlinIO.TECI_VERSION );
        this.writeObject( "2011.1.1702" );
    }
    
    public boolean writeModel( MerlinData data ) throws IOException {
        writeObject( data );
        return true;
    }
}
