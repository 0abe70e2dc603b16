/*
 * Builds the ramp tool's panel from sections over one RampBuilder, and the constructor chooses
 * them by CorridorBuilder.Mode. WidthPnl edits the width and, in one-point mode, the length, and
 * only one-point mode adds a SlopePnl that edits the slope as an angle or as rise over run. The
 * builder holds signed width and slope values, but the fields show only their sizes. Each
 * updateToProps takes the absolute field value and reapplies the sign the builder already has, and
 * each updateFromProps shows absolute values.
 */
package merlin.mv.gui;

import java.awt.Component;

import javax.swing.AbstractButton;

import merlin.Intl;
import merlin.builders.CorridorBuilder;
import merlin.builders.CorridorUtil;
import merlin.builders.RampBuilder;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.NonSI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

/**
 * Tool panel for new ramps: the ramp width; in one-point mode also its slope, as an angle or as
 * rise over run, and its (horizontal) length, which decides where it ends. In two-point mode the
 * two picked edges decide the slope.
 */
public class NewRampPanel extends APropEditPanel<RampBuilder>
{
    /**
     * Constructor.
     *
     * @param    mode     the mode of the tools this panel goes with.
     */
    public NewRampPanel(CorridorBuilder.Mode mode)
    {
        // The length row and the slope section exist only in ONE_POINT mode. In the other mode the
        // ramp's slope is not edited here.
        addSection(new WidthPnl(mode == CorridorBuilder.Mode.ONE_POINT));
        if (mode == CorridorBuilder.Mode.ONE_POINT)
        {
            addSeparator();
            addSection(new SlopePnl());
        }
    }

    /**
     * The ramp's width and, in one-point mode, its length.
     */
    private static class WidthPnl extends APropEditPanel<RampBuilder>
    {
        private final MerlinUDF d_widthFld;
        private final MerlinUDF d_lengthFld;

        public WidthPnl(boolean withLength)
        {
            super(CorridorBuilder.WIDTH_CHANGED, CorridorBuilder.TERM_CRITERIA_CHANGED, CorridorBuilder.COMPLETED,
                CorridorBuilder.CANCELLED);
            d_widthFld = initValueField(new MerlinUDF(UnitSystem.LENGTH, DoubleVR.above(0.0, false)));
            // The field is null outside one-point mode, and every later use checks for null first.
            d_lengthFld = withLength ? initValueField(new MerlinUDF(UnitSystem.LENGTH, DoubleVR.above(0.0, false))) : null;
            GridBagHelper gbh = new GridBagHelper(this, false);
            gbh.addRow(new Object[] { Intl.__("Width:"), d_widthFld });
            if (d_lengthFld != null)
                gbh.addRow(new Object[] { Intl.__("Length:"), d_lengthFld });
        }

        protected void updateToProps(RampBuilder builder)
        {
            UnitDouble w = (UnitDouble) d_widthFld.getValue();
            // The field gives the size and the builder keeps the sign. If the builder holds -2 m
            // and the field reads 3 m, the builder gets -3 m. If it holds 2 m, it gets 3 m.
            builder.setWidth(builder.getWidth().getValueNoUnit() < 0 ? w.abs().negate() : w.abs());
            if (d_lengthFld != null)
            {
                // The length is turned into a plain double in Geometry.LENGTH_UNIT and wrapped in
                // a new LengthTermCrit, which replaces any criterion the builder had.
                double len = ((UnitDouble) d_lengthFld.getValue()).getValue(Geometry.LENGTH_UNIT);
                builder.setTermCriteria(new CorridorUtil.LengthTermCrit(len));
            }
        }

        protected void updateFromProps(RampBuilder builder)
        {
            d_widthFld.setValue(builder.getWidth().abs());
            // The length is shown only when the builder's criterion is a LengthTermCrit. Under any
            // other criterion the field keeps the value it last showed.
            if (d_lengthFld != null && builder.getTermCriteria() instanceof CorridorUtil.LengthTermCrit)
                d_lengthFld.setValue(new UnitDouble(((CorridorUtil.LengthTermCrit) builder.getTermCriteria()).d_length,
                    Geometry.LENGTH_UNIT));
        }
    }

    /**
     * The slope, as an angle or as a ratio. Shift (in the tool) makes the ramp slope the other
     * way; the fields show the size of the slope either way.
     */
    private static class SlopePnl extends APropEditPanel<RampBuilder>
    {
        private final guiRadioButton d_angleBtn;
        private final guiRadioButton d_ratioBtn;
        private final MerlinUDF d_angleFld;
        private final guiDoubleField d_ratioFld;

        public SlopePnl()
        {
            super(RampBuilder.SLOPE, CorridorBuilder.COMPLETED, CorridorBuilder.CANCELLED);
            d_angleBtn = initButton(new guiRadioButton(Intl.__("Angle:")));
            d_ratioBtn = initButton(new guiRadioButton(Intl.__("Rise/Run:")));
            new guiButtonGroup(new AbstractButton[] { d_angleBtn, d_ratioBtn });
            // The angle is limited to the range from 0 to 90 degrees and the ratio to values above
            // 0. Both hold sizes only, because the direction comes from the builder.
            d_angleFld = initValueField(new MerlinUDF(NonSI.DEGREE_ANGLE, DoubleVR.between(0.0, 90.0, true, false)));
            d_ratioFld = initValueField(new guiDoubleField(0.0, DoubleVR.above(0.0, true)));
            LinkStatus.link(d_angleBtn, new Component[] { d_angleFld });
            LinkStatus.link(d_ratioBtn, new Component[] { d_ratioFld });

            GridBagHelper gbh = new GridBagHelper(this, false);
            gbh.addRow(new Object[] { d_angleBtn, d_angleFld });
            gbh.addRow(new Object[] { d_ratioBtn, d_ratioFld });
        }

        protected void updateToProps(RampBuilder builder)
        {
            // The direction is read from whichever form the builder uses now, and it is then
            // applied to the form selected in the panel. For example, a builder at -10 degrees
            // with the ratio button selected and 0.2 entered gets setSlope(-0.2).
            boolean down = builder.isUsingSlopeAngle() ? builder.getSlopeAngle().getValueNoUnit() < 0 : builder.getSlope() < 0;
            if (d_angleBtn.isSelected())
            {
                UnitDouble a = ((UnitDouble) d_angleFld.getValue()).abs();
                builder.setSlopeAngle(down ? a.negate() : a);
            }
            else
            {
                // The ratio field holds a Double, not a UnitDouble, so it is unboxed and given the
                // sign by hand.
                double s = Math.abs(((Double) d_ratioFld.getValue()).doubleValue());
                builder.setSlope(down ? -s : s);
            }
        }

        protected void updateFromProps(RampBuilder builder)
        {
            if (builder.isUsingSlopeAngle())
            {
                d_angleBtn.setSelected(true);
                d_angleFld.setValue(builder.getSlopeAngle().abs());
                // The ratio field is filled with |tan(angle)| so that switching to rise/run starts
                // from the matching value. For example, 45 degrees gives 1.0 and 30 degrees gives
                // about 0.577.
                d_ratioFld.setValue(Math.abs(Math.tan(builder.getSlopeAngle().getValue(org.jscience.physics.units.SI.RADIAN))));
            }
            else
            {
                d_ratioBtn.setSelected(true);
                // In ratio mode the angle field is not refreshed and keeps whatever it last
                // showed.
                d_ratioFld.setValue(Math.abs(builder.getSlope()));
            }
        }
    }
}
