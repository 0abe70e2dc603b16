package melvotra.geometry.objs;

import java.util.Collection;

/**
 * Simple geometry primitive: a face, a curve or a vertex.
 */
public interface IPrimitive extends IGeom {

    public static final byte FACE   = 1;
    public static final byte CURVE  = 1 << 1;
    public static final byte VERTEX = 1 << 2;

    /**
     * All three bits set together, value 7.
     */
    public static final byte ALL_PRIMTYPES = FACE | CURVE | VERTEX;

    public int getNumPrims(final int primTypes);
    public boolean canExplode();
    public Collection<IGeom> explode(Collection<IGeom> result);
}
