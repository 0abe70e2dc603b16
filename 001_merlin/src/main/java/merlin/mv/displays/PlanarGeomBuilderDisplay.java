package merlin.mv.displays;

import java.awt.Color;
import java.awt.Shape;

import merlin.builders.PlanarGeomBuilder;
import merlin.data.ImportedGeom;
import merlin.geom.Geometry;
import merlin.geom.IGeomSource;
import merlin.geom.IPrimProps;
import merlin.mv.ModelView;

import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.ShapeGeom;

/**
 * Displays model-builder-editing geometry.
 */
public class PlanarGeomBuilderDisplay extends APropsDisplay<PlanarGeomBuilder>
{
    /**
     * Constructor.
     *
     * @param    modelView    the ModelView to display in.
     */
    public PlanarGeomBuilderDisplay(ModelView modelView)
    {
        super(modelView);
    }

    /**
     * Get the changes that represent changes that should cause the geometry to be rebuilt.
     */
    protected Object[] getInterestingChanges()
    {
        // No change keys are listed, so nothing beyond the base class's own triggers causes a
        // rebuild.
        return new Object[] {};
    }

    /**
     * Construct and return the new geometry.
     */
    protected IGeomSource constructGeom(PlanarGeomBuilder data)
    {
        Shape shape = data.getShape();
        // A builder with no shape yet produces no geometry rather than an empty one.
        if (shape == null)
        {
            return null;
        }

        ShapeGeom shapeGeom = new ShapeGeom(shape, getPlane(data));
        // Outline is drawn as edges only, three units wide, in the display colour.
        IPrimProps.Edge primProps = new IPrimProps.Edge(getColor(), 3.0);
        return new ImportedGeom("", shapeGeom, primProps);
    }

    protected Shape getOutline(PlanarGeomBuilder data)
    {
        return data.getShape();
    }

    protected Plane3d getPlane(PlanarGeomBuilder data)
    {
        // Plane is z = zLoc written as ax+by+cz+d=0, so d is the negated height; a z of 2 gives
        // (0, 0, 1, -2).
        double d = -data.getZLoc().getValue(Geometry.LENGTH_UNIT);
        return new Plane3d(0, 0, 1, d);
    }

    protected Color getColor()
    {
        return Color.GREEN;
    }
}
