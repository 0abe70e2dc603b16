package merlin.geom;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.IGeom;
import melvotra.scene3d.picking.IPickable;

/**
 * Represents an owner of geometry usable for {@link DisplayGeom}s.
 */
public interface IGeomSource extends IPickable, Cloneable
{
    /**
     * Geometry whose bounds are indexed by GeomLocator; changing it needs an update there to keep
     * queries right.
     */
    IGeom getGeom();
    void setGeom (IGeom geom);
    DisplayGeom getDisplayGeom(IDisplayProps props);

    boolean isVisible();
    void setVisible(boolean visible);

    Object clone();

    /** Retrieves this geometry's bounds. */
    AABox getBounds();
}
