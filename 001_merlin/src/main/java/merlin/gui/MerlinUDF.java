/*
 * Provides a unit-aware number field whose constructors all lead to the last one, filling in
 * defaults on the way: a unit looked up by constant in the application's unit system, a value of
 * 0.0, and an unbounded range. Every instance is registered with UnitDoubleFldUpdator as it is
 * created.
 */
package merlin.gui;

import merlin.MerlinApp;

import org.jscience.physics.units.Unit;

import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;

public class MerlinUDF extends guiUnitDoubleField {

    public MerlinUDF(int unitConstant) {
        this(MerlinApp.getApp().getUnitSystem().getUnit(unitConstant));
    }

    public MerlinUDF(int unitConstant, DoubleVR vr) {
        this(MerlinApp.getApp().getUnitSystem().getUnit(unitConstant), vr);
    }

    public MerlinUDF(double value, DoubleVR vr, int unitConstant) {
        this(value, vr, MerlinApp.getApp().getUnitSystem().getUnit(unitConstant));
    }

    public MerlinUDF(Unit unit) {
        this(new UnitDouble(0.0, unit));
    }

    public MerlinUDF(double value, Unit unit) {
        this(new UnitDouble(value, unit));
    }

    public MerlinUDF(UnitDouble value) {
        this(value, UnitDoubleVR.unbounded());
    }

    public MerlinUDF(Unit unit, DoubleVR vr) {
        // A plain range is converted into a range in the given unit.
        this(unit, UnitDoubleVR.from(vr, unit));
    }

    public MerlinUDF(Unit unit, UnitDoubleVR vr) {
        // The starting 0.0 is passed through the range's clampValue before it is shown.
        this((UnitDouble) vr.clampValue(new UnitDouble(0.0, unit)), vr);
    }

    public MerlinUDF(double value, DoubleVR vr, Unit unit) {
        this(new UnitDouble(value, unit), UnitDoubleVR.from(vr, unit));
    }

    /**
     * Registration happens after the field is built, for every constructor path.
     */
    public MerlinUDF(UnitDouble value, UnitDoubleVR vr) {
        super(value, vr);
        UnitDoubleFldUpdator.addField(this);
    }
}
