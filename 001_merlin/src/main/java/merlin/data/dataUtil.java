package merlin.data;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.data.egress.Floor;
import merlin.geom.IGeomSource;

public class dataUtil
{
    // Is it floor filtered geometry? Agent behaviors share the floor filter and their primitives are in the agent set.  
    // MetaBehaviors will add a subgroup to the agent set during simulation but that is in a ModelGroup added to the send agent set
    // and will not affect the hierarchy.  Hence it's fine to catch just when a behavior is the IDomainObject of a sub behaviors search.
    public static boolean isFloorFilteredGeom(final MerlinData data, final Object obj)
    {
        // Geometry sources under sceneGeom, and any object under behaviors, are shown per floor.
        if(((obj instanceof IGeomSource) && data.hierarchy.isDescendent(data.sceneGeom, obj)) || (data.hierarchy.isDescendent(data.behaviors, obj))) return true;
        
        return false;
    }
    
    public static boolean isPointVisible(final Object obj, final Point3d p)
    {
        return isPointVisible(MerlinApp.getApp().getData(), obj, p);
    }
    
    public static boolean isPointVisible(final MerlinData data, final Object obj, final Point3d p)
    {
        // If possible, determine if <p> is within a floor in which <obj> is visible
        if(isFloorFilteredGeom(data, obj))
        {
            // A point counts as visible if it lies in the clipping region of any visible floor.
            // For geometry shown per floor with no visible floor, the result is false.
            for(final Floor floor : data.floors.getMembers(Floor.class))
                if(floor.isVisible() && data.floors.getClippingRegion(floor).contains(p)) return true;
                
                return false;
        }
        
        // Objects that are not shown per floor are always treated as visible.
        return true;
    }
}
