package merlin.gui.stat;

import java.awt.Component;
import java.awt.LayoutManager;

import merlin.data.stat.ICurve;

import melvotra.gui.guiPanel;

/**
 * Panel editing the parameters of one kind of curve (distribution). Enabling or disabling the
 * panel does the same to its parameter editors.
 */
@SuppressWarnings("serial")
public abstract class ACurveParamPnl extends guiPanel {

    /**
     * The layout is the subclass's choice.
     */
    public ACurveParamPnl(LayoutManager mgr) {
        super(mgr);
    }

    /** @return the fields that hold the curve's parameters */
    public abstract Component[] getParamEditors();

    /** @return a new curve made from the fields */
    public abstract ICurve getCurve();

    /** Loads the fields from a curve of this panel's kind. */
    public abstract void init(ICurve curve);

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Component[] editors = getParamEditors();
        // No editors, or null entries, are skipped. Only the panel itself is then enabled or
        // disabled.
        if (editors == null)
            return;
        for (Component c : editors)
            if (c != null)
                c.setEnabled(enabled);
    }
}
