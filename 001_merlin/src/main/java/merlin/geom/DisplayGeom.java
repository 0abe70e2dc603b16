package merlin.geom;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;

/**
 * Combination of geometry and properties needed to represent
 * the graphical display (as opposed to analytical semantics) of the object.
 */
public class DisplayGeom
{
    /**
     * Shared empty display with no geometry and no properties.
     */
    public static final DisplayGeom EMPTY = new DisplayGeom (EmptyGeom.INSTANCE, new IPropsSrc.Flattened());

    public final IGeom geom;
    public final IPropsSrc props;

    public DisplayGeom(IGeom geom, IPropsSrc props)
    {
	this.geom = geom;
	this.props = props;
    }
    /**
     * One property set applied uniformly to all primitives.
     */
    public DisplayGeom(IGeom geom, IPrimProps props)
    {
	this (geom, new IPropsSrc.Uniform (props));
    }
    /**
     * Several property sets kept in order, one per primitive group.
     */
    public DisplayGeom(IGeom geom, IPrimProps... props)
    {
	this (geom, new IPropsSrc.Flattened (props));
    }
}
