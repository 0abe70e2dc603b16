package merlin.gui.stat;

import java.awt.Window;

import merlin.data.stat.ICurve;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;

/**
 * Dialog editing the parameters of a curve in its own window, with OK and Cancel.
 */
@SuppressWarnings("serial")
public class EditCurveDlg extends guiDialog {
    /**
     * Builds the curve; the dialog only frames it.
     */
    private final ACurveParamPnl d_pnl;

    public EditCurveDlg(Window owner, String title, ACurveParamPnl pnl) {
        // OK | CANCEL
        super(owner, title, 9);
        d_pnl = pnl;
        GridBagHelper helper = new GridBagHelper(getDialogPane());
        helper.addRow(pnl);
        helper.finalizeRows();
    }

    /** @return the curve made from the panel's fields */
    public ICurve getCurve() {
        // A new curve from the current fields on each call. It does not check how the dialog was
        // closed.
        return d_pnl.getCurve();
    }
}
