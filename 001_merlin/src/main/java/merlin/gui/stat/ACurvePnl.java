/*
 * Abstract base for panels that edit a statistical curve in a given unit. It stores the unit code
 * for subclasses and keeps a list of listeners, which subclasses notify through fireEvt when the
 * curve changes. The static format turns a standard-normal, uniform or constant curve into a
 * one-line summary for display.
 */
package merlin.gui.stat;

import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import merlin.data.stat.ConstantCurve;
import merlin.data.stat.ICurve;
import merlin.data.stat.StdNormCurve;
import merlin.data.stat.UniformCurve;
import merlin.gui.guiUtil;

import melvotra.gui.guiPanel;

public abstract class ACurvePnl extends guiPanel {
    public static interface Listener {
        void curveChanged();
    }

    private int d_unit;
    private List<Listener> d_listeners;

    public ACurvePnl(int unit, LayoutManager mgr) {
        super(mgr);
        d_unit = unit;
        d_listeners = new ArrayList<Listener>();
    }

    public abstract void init(ICurve curve);

    public abstract ICurve getCurve();

    public void addListener(Listener l) {
        d_listeners.add(l);
    }

    public void removeListener(Listener l) {
        d_listeners.remove(l);
    }

    protected int getUnit() {
        return d_unit;
    }

    /**
     * Listeners are called in registration order. A listener added twice is called twice, and
     * removeListener drops only one occurrence.
     */
    protected void fireEvt() {
        for (Listener l : d_listeners)
            l.curveChanged();
    }

    protected static String format(ICurve curve) {
        String sVal;

        // Standard-normal curves read "u=<avg> s=<std dev> [<min>, <max>]", uniform ones read
        // "[<min>, <max>]", and constants show their max value. Any other type gives an empty
        // string, and each value goes through guiUtil.format for unit conversion.
        if (curve instanceof StdNormCurve)
        {
            StdNormCurve snc = (StdNormCurve) curve;
            sVal = String.format("u=%s s=%s [%s, %s]", guiUtil.format(snc.getAvg()),
                    guiUtil.format(snc.getStdDev()), guiUtil.format(snc.getMin()),
                    guiUtil.format(snc.getMax()));
        }
        else if (curve instanceof UniformCurve) {
            UniformCurve uc = (UniformCurve) curve;

            sVal = String.format("[%s, %s]", guiUtil.format(uc.getMin()), guiUtil.format(uc.getMax()));
        }
        else if (curve instanceof ConstantCurve)
            sVal = guiUtil.format(((ConstantCurve) curve).getMax());
        else
            sVal = "";
        
        return sVal;
    }
}
