package merlin.manip;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.actions.TransformAction;
import merlin.data.IMerlinObj;
import merlin.geom.Geometry;
import merlin.geom.IGeomSource;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.Util;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/** rotates a selection of objects about an axis and point */
public class RotateManip extends ATransformManip {
    private Vector3d d_axis = null;
    private UnitPoint3D d_base = null;
    private UnitDouble d_angle = null;

    public RotateManip() {
        //note: dont set the base to center here! the user may not have their selection
        //selected yet, which means that getting the center won't produce the correct result!
        d_angle = new UnitDouble(0.0, NonSI.DEGREE_ANGLE);
        d_base = new UnitPoint3D(0.0, 0.0, 0.0, SI.METER);
        d_axis = new Vector3d(0.0, 0.0, 1.0);
    }

    public void setSelection(Collection<? extends IMerlinObj> newSel) {
        pause();
        super.setSelection(newSel);
        //if the user hasn't copied anything yet then we can automatically center this puppy
        if (getNumCopies() == 0) {
            setBaseToCenter();
        }
        resume();
    }

    public void setRotateAxis(Vector3d v) {
        if (!lock()) {
            return;
        }
        // copied so later changes to the caller's vector do not alter the axis.
        d_axis = new Vector3d(v);
        firePropChanged(ATransformManip.TRANSFORM_CHANGED);
        release();
    }

    public Vector3d getAxis() {
        return d_axis;
    }

    /** set the base to the center of the bounds of the selected geometry */
    public void setBaseToCenter() {
        // an empty selection leaves the box empty, so its center is whatever AABox reports for no
        // content.
        AABox bounds = new AABox();
        for (IGeomSource src : TransformAction.getGeom(getSelection())) {
            bounds.add(src.getBounds());
        }
        setBase(new UnitPoint3D(bounds.getCenter(), Geometry.LENGTH_UNIT));
    }

    public void setBase(UnitPoint3D p) {
        if (!lock()) {
            return;
        }
        d_base = p;
        firePropChanged(ATransformManip.TRANSFORM_CHANGED);
        release();
    }

    public UnitPoint3D getBase() {
        return d_base;
    }

    public void setAngle(UnitDouble d) {
        if (!lock()) {
            return;
        }
        d_angle = d;
        firePropChanged(ATransformManip.TRANSFORM_CHANGED);
        release();
    }

    public UnitDouble getAngle() {
        return d_angle;
    }

    protected String getActionName() {
        return Intl.__("Rotate");
    }

    public boolean canTransform() {
        // a zero axis or zero angle would give an identity or undefined rotation, so both block
        // the transform.
        return d_axis.lengthSquared() > 0.0 && d_angle.getValueNoUnit() != 0.0;
    }

    protected Matrix4d getXform(int copyIdx) {
        Point3d base = d_base.getPoint3dValue(Geometry.LENGTH_UNIT);
        // each copy rotates one step further: with 30 degrees, copy 0 turns 30, copy 1 turns 60,
        // copy 2 turns 90.
        double angle = ((copyIdx + 1) * d_angle.getValue(Geometry.ANGLE_UNIT));
        // matrix order is translate back, rotate, translate to origin, applied right to left, so
        // the rotation centers on the base point.
        Matrix4d result = Util.translateMat(base.x, base.y, base.z);
        result.mul(Util.rotMat(d_axis.x, d_axis.y, d_axis.z, angle));
        result.mul(Util.translateMat(-base.x, -base.y, -base.z));
        return result;
    }

    protected void reset() {
        //dont reset the base! it looks weird if after each transform we jump back to the 0/center location and then
        //back to where we were. just set the angle back to 0.
        d_angle = new UnitDouble(0.0, NonSI.DEGREE_ANGLE);
    }
}
