/*
 * Edits a standard-normal curve through four unit-aware fields: min, max, average and standard
 * deviation. init copies a StdNormCurve into the fields, and getCurve builds a new one from them.
 * validateData adds ordering checks on top of the base class field validation.
 */
package merlin.gui.stat;

import java.awt.Component;
import java.awt.GridBagLayout;

import merlin.Intl;
import merlin.data.stat.ICurve;
import merlin.data.stat.StdNormCurve;
import merlin.gui.MerlinUDF;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

public class StdNormPnl extends ACurveParamPnl {
    private guiUnitDoubleField d_min;
    private guiUnitDoubleField d_max;
    private guiUnitDoubleField d_avg;
    private guiUnitDoubleField d_stdDev;

    public StdNormPnl(int unit) {
        super(new GridBagLayout());
        d_min = new MerlinUDF(Double.valueOf(0), DoubleVR.above(0, true), unit);
        d_max = new MerlinUDF(Double.valueOf(0), DoubleVR.above(0, true), unit);
        d_avg = new MerlinUDF(Double.valueOf(0), DoubleVR.above(0, true), unit);
        d_stdDev = new MerlinUDF(Double.valueOf(0), DoubleVR.above(0, true), unit);

        GridBagHelper helper = new GridBagHelper(this, false);

        helper.addRow(Intl.__("Min:"), d_min, Intl.__("Max:"), d_max);
        helper.addRow(Intl.__("Avg:"), d_avg, Intl.__("Std. Dev:"), d_stdDev);
        helper.finalizeRows();
    }

    @Override
    public Component[] getParamEditors() {
        return new Component[]{d_min, d_max, d_avg, d_stdDev};
    }

    public ICurve getCurve() {
        return new StdNormCurve((UnitDouble) d_min.getValue(),
                (UnitDouble) d_max.getValue(),
                (UnitDouble) d_avg.getValue(),
                (UnitDouble) d_stdDev.getValue());
    }

    @Override
    public void init(ICurve curve) {
        // The cast requires a StdNormCurve; any other curve type throws ClassCastException.
        StdNormCurve snc = (StdNormCurve) curve;

        d_min.setValue(snc.getMin());
        d_max.setValue(snc.getMax());
        d_avg.setValue(snc.getAvg());
        d_stdDev.setValue(snc.getStdDev());
    }

    @Override
    public boolean validateData(boolean acceptBlank, boolean dispErrMsg) {
        // Field-level validation runs first, so the order checks below only see values that passed
        // it.
        if (!super.validateData(acceptBlank, dispErrMsg))
            return false;
        //Check order...
        UnitDouble min = (UnitDouble) d_min.getValue();
        UnitDouble max = (UnitDouble) d_max.getValue();
        // The check uses the sign of a difference: min 5 and max 3 give 2 > 0, so the entry is
        // rejected, while equal values pass.
        if (min.sub(max).getValueNoUnit() > 0) {
            guiDialog.showInvalidEntryMessage(this, Intl.__("Req: Min <= Max"));
            return false;
        }
        UnitDouble avg = (UnitDouble) d_avg.getValue();
        // The average must lie within [min, max] inclusive. For example, min 1 and avg 0.5 give
        // min - avg = 0.5 > 0, which fails.
        if (min.sub(avg).getValueNoUnit() > 0 || avg.sub(max).getValueNoUnit() > 0) {
            guiDialog.showInvalidEntryMessage(this, Intl.__("Req: Min <= Avg <= Max"));
            return false;
        }
        // Checks stop at the first failure, showing one message and returning false.
        if (((UnitDouble) d_stdDev.getValue()).getValueNoUnit() < 0) {
            guiDialog.showInvalidEntryMessage(this, Intl.__("Req: StdDev >= 0"));
            return false;
        }
        return true;
    }
}
