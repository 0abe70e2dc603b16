/*
 * Builds a pure translation from one stored move vector, converted to Geometry.LENGTH_UNIT; with
 * no vector or a zero-length one canTransform is false, and reset clears the vector.
 */
package merlin.manip;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.geom.Geometry;

import melvotra.geometry.Util;
import melvotra.units.UnitPoint3D;

/** moves a number of objects a set distance along a direction vector. */
public class TranslateManip extends ATransformManip {
    private UnitPoint3D d_moveVec = null;

    public void setMoveVec(UnitPoint3D moveVec) {
        if (!lock()) {
            return;
        }
        d_moveVec = moveVec;
        firePropChanged(ATransformManip.TRANSFORM_CHANGED);
        release();
    }

    public UnitPoint3D getMoveVec() {
        return d_moveVec;
    }

    protected String getActionName() {
        return Intl.__("Move");
    }

    public boolean canTransform() {
        return d_moveVec != null && d_moveVec.getVector3dValue(Geometry.LENGTH_UNIT).lengthSquared() > 0.0;
    }

    protected Matrix4d getXform(int copyIdx) {
        Vector3d translateVec = d_moveVec.getVector3dValue(Geometry.LENGTH_UNIT);
        // Copy n is shifted n+1 times the vector: with a move vector of (2, 0, 0) m, copyIdx 1
        // gives (4, 0, 0) m.
        translateVec.scale(copyIdx + 1);
        return Util.translateMat(translateVec.x, translateVec.y, translateVec.z);
    }

    protected void reset() {
        d_moveVec = null;
    }
}
