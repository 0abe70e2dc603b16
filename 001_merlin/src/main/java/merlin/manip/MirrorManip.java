package merlin.manip;

import javax.vecmath.Matrix4d;

import merlin.Intl;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;

/** transforms data by mirroring it across a plane. */
public class MirrorManip extends ATransformManip {
    private Plane3d d_mirrorPlane = null;

    /** set the plane that defines the mirror used in this transform. */
    public void setPlane(Plane3d p) {
        // setters do nothing when the lock cannot be taken.
        if (!lock()) {
            return;
        }
        d_mirrorPlane = p;
        firePropChanged(ATransformManip.TRANSFORM_CHANGED);
        release();
    }

    public Plane3d getPlane() {
        return d_mirrorPlane;
    }

    protected String getActionName() {
        return Intl.__("Mirror");
    }

    public boolean canTransform() {
        // the transform stays disabled until a plane is chosen, and reset clears it after each
        // use.
        return d_mirrorPlane != null;
    }

    protected Matrix4d getXform(int copyIdx) {
        // only one copy is expected, as mirroring twice returns the original.
        assert copyIdx == 0; // should only think to mirror once.
        return Util.mirrorMat(d_mirrorPlane.x, d_mirrorPlane.y, d_mirrorPlane.z, d_mirrorPlane.w);
    }

    protected void reset() {
        d_mirrorPlane = null;
    }
}
