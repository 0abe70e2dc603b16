package merlin.mv.tools;

import javax.vecmath.Vector3d;

import merlin.mv.Snappers.GridSnapper;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.Pair;

/**
 * Picks the snapping used for point picks from the camera. With an orthographic camera whose
 * normalized view vector is within 1e-06 of +Z or -Z, snapping is filtered to skip GridSnapper
 * objects; any other camera snaps to any object with no filter.
 */
public abstract class ZPickListener implements IPointPickListener {
 
    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo(MerlinCursorTool t) {
        Camera c = t.getView().getCamera();
        
        if (c instanceof OrthoCamera) {
            Vector3d v = Util3D.normalize(c.getViewVector());
            
            if (v.epsilonEquals(GeomConstants.VEC3D_ZPOS, 1e-06) ||
                    v.epsilonEquals(GeomConstants.VEC3D_ZNEG, 1e-06)) {
                return new Pair<SnapMode, IIsectFilter>(SnapMode.FILTERED_ONE_PASS, 
                        new IgnoreSnapGridFilter());
            }
        }
        
        return new Pair<SnapMode, IIsectFilter>(SnapMode.ANY, null);
    }

    
    private static class IgnoreSnapGridFilter extends DefaultFilter {
        public boolean acceptPickObjType(Class type) {
            // Rejects GridSnapper and any of its subclasses; all other tests keep DefaultFilter
            // behaviour.
            return ! GridSnapper.class.isAssignableFrom(type);
        }
    }
}
