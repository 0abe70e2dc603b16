package inferno.io;

import inferno.sim.Engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import merlin.Intl;

/** Model Input Stream. */
public class InfernoOIS extends ObjectInputStream
{

    /** Model version read from the stream */
    private final int d_version;

    /** Last filename read from */
    private final String d_readFilename;

    /** Create model input stream */
    public InfernoOIS(InputStream in, String filename) throws IOException
    {
        super(in);
        d_readFilename = filename;
        // The stream must carry this int right after the object-stream header; it is read before
        // any object.
        d_version = readInt();
        // Without this, resolveObject below is never called for the objects read.
        enableResolveObject(true);
    }

    /** get filename read from */
    public String getReadFilename() { return d_readFilename; }

    /** get dir where file was read from */
    public String getReadDir()
    {
        File f = new File(d_readFilename);
        // Null when the filename has no directory part, e.g. a bare "model.sim".
        String parent = f.getParent();
        return parent;
    }

    /** true if this input stream can open the current version */
    public boolean canOpenVersion()
    {
        return true;
    }

    /** get version */
    public int getVersion() { return d_version; }

    /** Read the snapshot */
    public Engine readSnapshot() throws IOException, ClassNotFoundException
    {
        System.out.println("Loading snapshot (v " + d_version + ")...");
        if (!canOpenVersion()) {
            throw new IOException(String.format(Intl.__("[%s] Unsupported model version."), this.getClass().getName()));
        } else {
            return (Engine) readObject();
        }
    }

    /**
     * Delegates unchanged; this is the place to alter how classes named in the file are looked up.
     */
    @Override
    protected java.lang.Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
        return super.resolveClass(desc);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException
    {
        return super.resolveObject(obj);
    }
}
