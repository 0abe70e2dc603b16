/*
 * Edits a uniform curve through min and max unit fields. init copies a UniformCurve into the
 * fields, getCurve builds a new one from them, and validateData adds a min <= max check after the
 * base validation.
 */
package merlin.gui.stat;

import java.awt.Component;
import java.awt.GridBagLayout;

import merlin.Intl;
import merlin.data.stat.ICurve;
import merlin.data.stat.UniformCurve;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.Unit;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

public class UniformPnl extends ACurveParamPnl {
    public guiUnitDoubleField d_min;
    public guiUnitDoubleField d_max;

    public UniformPnl(int unit) {
        super(new GridBagLayout());
        d_min = new MerlinUDF(Double.valueOf(0), DoubleVR.above(0, true), unit);
        d_max = new MerlinUDF(Double.valueOf(0), DoubleVR.above(0, true), unit);
        GridBagHelper helper = new GridBagHelper(this, false);

        helper.addRow(Intl.__("Min:"), d_min, Intl.__("Max:"), d_max);
        helper.finalizeRows();
    }

    @Override
    public Component[] getParamEditors() {
        return new Component[]{d_min, d_max};
    }

    public ICurve getCurve() {
        return new UniformCurve((UnitDouble) d_min.getValue(),
                (UnitDouble) d_max.getValue());
    }

    public void init(ICurve curve) {
        // Only a UniformCurve is accepted; any other curve type fails the cast.
        UniformCurve uc = (UniformCurve) curve;

        d_min.setValue(uc.getMin());
        d_max.setValue(uc.getMax());
    }

    @Override
    public boolean validateData(boolean acceptBlank, boolean dispErrMsg) {
        if (!super.validateData(acceptBlank, dispErrMsg))
            return false;
        //Check order...
        UnitDouble min = (UnitDouble) d_min.getValue();
        UnitDouble max = (UnitDouble) d_max.getValue();
        // Both bounds are read in min's unit so they compare on one scale even if the fields hold
        // different units. Equal bounds pass the check.
        Unit unit = min.getUnit();
        if (min.getValue(unit) > max.getValue(unit)) {
            guiDialog.showInvalidEntryMessage(this, Intl.__("Req: Min <= Max"));
            return false;
        }
        return true;
    }
}
