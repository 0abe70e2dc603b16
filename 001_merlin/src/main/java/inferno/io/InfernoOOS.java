package inferno.io;

import inferno.sim.Engine;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** Model Output Stream: the snapshot version, then the engine; read back by InfernoOIS. */
public class InfernoOOS extends ObjectOutputStream
{
    /** Create model output stream; writes the version header */
    public InfernoOOS(OutputStream out) throws IOException
    {
        super(out);
        // Written before any object, so the reader must take this int before the engine.
        writeInt(InfernoIO.VER_CURRENT);
    }

    /** Write the snapshot */
    public void writeSnapshot(Engine engine) throws IOException
    {
        writeObject(engine);
        // Flushed so the whole snapshot reaches out even while the stream stays open.
        flush();
    }
}
