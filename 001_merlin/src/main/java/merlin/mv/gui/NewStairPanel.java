/*
 * Builds the stair tool's panel from a width section and a tread section over one StairBuilder.
 * The tread section adds a step-count field only in one-point mode. The builder keeps signed
 * width, rise and run, which the tool flips, while the fields show only sizes. Each updateToProps
 * takes absolute field values and reapplies the builder's current signs, and each updateFromProps
 * shows absolute values.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.builders.CorridorBuilder;
import merlin.builders.StairBuilder;
import merlin.builders.StairUtil;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiIntField;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;

/**
 * Tool panel for new stairs: the stair width and the tread rise and run; in one-point mode also
 * the number of steps, which decides where the stair ends.
 */
public class NewStairPanel extends APropEditPanel<StairBuilder>
{
    /**
     * Constructor.
     *
     * @param    mode     the mode of the tools this panel goes with.
     */
    public NewStairPanel(CorridorBuilder.Mode mode)
    {
        addSection(new WidthPnl());
        addSeparator();
        // Only ONE_POINT mode gets the step count. In the other mode the stair's end is not set
        // from this panel.
        addSection(new TreadPnl(mode == CorridorBuilder.Mode.ONE_POINT));
    }

    /**
     * The stair's width (its sign, which shift flips in the tool, is kept).
     */
    private static class WidthPnl extends APropEditPanel<StairBuilder>
    {
        private final MerlinUDF d_widthFld;

        public WidthPnl()
        {
            super(CorridorBuilder.WIDTH_CHANGED, CorridorBuilder.COMPLETED, CorridorBuilder.CANCELLED);
            d_widthFld = initValueField(new MerlinUDF(UnitSystem.LENGTH, DoubleVR.above(0.0, false)));
            new GridBagHelper(this, false).addRow(new Object[] { Intl.__("Width:"), d_widthFld });
        }

        protected void updateToProps(StairBuilder builder)
        {
            UnitDouble w = (UnitDouble) d_widthFld.getValue();
            // If the builder holds -1.2 m and the field reads 1.5 m, the builder gets -1.5 m. A
            // positive builder width gets 1.5 m.
            builder.setWidth(builder.getWidth().getValueNoUnit() < 0 ? w.abs().negate() : w.abs());
        }

        protected void updateFromProps(StairBuilder builder)
        {
            d_widthFld.setValue(builder.getWidth().abs());
        }
    }

    /**
     * Tread rise and run, and the number of steps.
     */
    private static class TreadPnl extends APropEditPanel<StairBuilder>
    {
        private final MerlinUDF d_riseFld;
        private final MerlinUDF d_runFld;
        private final guiIntField d_stepsFld;

        public TreadPnl(boolean withSteps)
        {
            super(StairBuilder.TRISE_CHANGED, StairBuilder.TRUN_CHANGED, CorridorBuilder.TERM_CRITERIA_CHANGED,
                CorridorBuilder.COMPLETED, CorridorBuilder.CANCELLED);
            d_riseFld = initValueField(new MerlinUDF(UnitSystem.SHORT_LENGTH, DoubleVR.above(0.0, false)));
            d_runFld = initValueField(new MerlinUDF(UnitSystem.SHORT_LENGTH, DoubleVR.above(0.0, false)));
            // The step count starts at 17 and is limited to 1 through 1000, with true passed for
            // both ends. The field is null outside one-point mode.
            d_stepsFld = withSteps ? initValueField(new guiIntField(17, IntVR.between(1, 1000, true, true))) : null;

            GridBagHelper gbh = new GridBagHelper(this, false);
            gbh.addRow(new Object[] { Intl.__("Tread Rise:"), d_riseFld });
            gbh.addRow(new Object[] { Intl.__("Tread Run:"), d_runFld });
            if (d_stepsFld != null)
            {
                d_stepsFld.setToolTipText(Intl.__("Number of steps (hold Shift to go down instead of up)."));
                gbh.addRow(new Object[] { Intl.__("Steps:"), d_stepsFld });
            }
        }

        protected void updateToProps(StairBuilder builder)
        {
            // the signs, which shift flips in the tool, are kept
            UnitDouble rise = ((UnitDouble) d_riseFld.getValue()).abs();
            UnitDouble run = ((UnitDouble) d_runFld.getValue()).abs();
            // The sign of each value is restored separately. A builder with rise -0.18 m and run
            // 0.28 m, given fields of 0.2 m and 0.3 m, ends with rise -0.2 m and run 0.3 m.
            if (builder.getTreadRise().getValueNoUnit() < 0) rise = rise.negate();
            if (builder.getTreadRun().getValueNoUnit() < 0) run = run.negate();
            // The rise is set before the criterion is built, and the criterion uses the signed
            // rise converted to Geometry.LENGTH_UNIT. So 10 steps with a rise of -0.2 m give
            // StepCountTermCrit(10, -0.2 m in that unit).
            builder.setTreadRise(rise);
            builder.setTreadRun(run);
            if (d_stepsFld != null)
            {
                int steps = ((Integer) d_stepsFld.getValue()).intValue();
                // Each edit replaces the builder's criterion with a new object rather than
                // changing the old one.
                builder.setTermCriteria(new StairUtil.StepCountTermCrit(steps, rise.getValue(Geometry.LENGTH_UNIT)));
            }
        }

        protected void updateFromProps(StairBuilder builder)
        {
            d_riseFld.setValue(builder.getTreadRise().abs());
            d_runFld.setValue(builder.getTreadRun().abs());
            // The count is shown only while the criterion is a StepCountTermCrit. Otherwise the
            // field keeps its last value.
            if (d_stepsFld != null && builder.getTermCriteria() instanceof StairUtil.StepCountTermCrit)
                d_stepsFld.setValue(((StairUtil.StepCountTermCrit) builder.getTermCriteria()).d_numSteps);
        }
    }
}
