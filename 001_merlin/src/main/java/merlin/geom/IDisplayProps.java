package merlin.geom;

import java.awt.Color;

import merlin.data.egress.IEgressObj;

/**
 * Visitor used to obtain display geometry from actual objects.
 */
public interface IDisplayProps
{
    /**
     * Kinds of egress objects, used to pick display properties.
     */
    public enum EgressType
    {
	/** An edge of the whole model. */
	BOUNDARY,
	ROOM,
	CORRIDOR,
	THIN_DOOR,
	THICK_DOOR,
	EXIT_DOOR
    }

    /**
     * Bit flags for getCorridorDrawOptions; combine them with bitwise or.
     */
    public static final int CDO_EDGES = 1;
    public static final int CDO_DIR_ARROW = 2;

    IPrimProps getFaceProps (IEgressObj obj, EgressType type, Color def);
    IPrimProps getEdgeProps (IEgressObj obj, EgressType type);
    /**
     * Tolerances used when turning curves and faces into display primitives.
     */
    double getCurveError();
    double getFaceError();
    /** Bitmask indicating which parts of the corridor are drawn. */
    public int getCorridorDrawOptions();
}
