/*
 * Builds the tool panel for dropping a rectangle of occupants, made of a distribution section and
 * a count section over the same AgentRectDropper. Each section copies its fields to the dropper in
 * updateToProps and back in updateFromProps. The distribution section writes a distribution only
 * when its editor was modified and is non-empty, then clears the modified flags. The count section
 * turns the chosen radio button into a constant count or an area density, and writes spacing as 0
 * for uniform or 1 for random.
 */
package merlin.mv.gui;

import java.awt.Component;

import javax.swing.AbstractButton;

import merlin.Intl;
import merlin.builders.AgentRectDropper;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiIntField;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;

/**
 * Tool panel for placing a rectangular group of occupants: how profiles and behaviors are spread
 * over the group, how many occupants it gets (a number, or a density over the rectangle's area),
 * and whether they are placed uniformly or at random.
 */
public class NewAgentRectPanel extends APropEditPanel<AgentRectDropper>
{
    /**
     * Constructor.
     *
     * @param    data     context in which we're working.
     */
    public NewAgentRectPanel(MerlinData data)
    {
        // The distribution section comes first, then a separator and the count section, from top
        // to bottom.
        addSection(new DistPnl(data));
        addSeparator();
        addSection(new CountPnl());
    }

    /**
     * Profile and behavior distributions.
     */
    private static class DistPnl extends APropEditPanel<AgentRectDropper>
    {
        private final DistributionEditor<OccProfile> d_profileDist;
        private final DistributionEditor<Behavior> d_behaviorDist;

        public DistPnl(MerlinData data)
        {
            super(AgentRectDropper.PROFILE_CHANGED, AgentRectDropper.BEHAVIOR_CHANGED);
            d_profileDist = new DistributionEditor<OccProfile>(data, Intl.__("Profile"), data.profiles, OccProfile.class, null);
            d_behaviorDist = new DistributionEditor<Behavior>(data, Intl.__("Behavior"), data.behaviors, Behavior.class, null);
            // A change in either distribution editor runs the panel's update-to command right
            // away, so the edited distribution is written to the dropper without waiting on
            // another field.
            d_profileDist.addObserver(new java.util.Observer()
            {
                public void update(java.util.Observable o, Object arg)
                {
                    getUpdateToCommand().updateProp(true);
                }
            });
            d_behaviorDist.addObserver(new java.util.Observer()
            {
                public void update(java.util.Observable o, Object arg)
                {
                    getUpdateToCommand().updateProp(true);
                }
            });

            GridBagHelper gbh = new GridBagHelper(this, false);
            gbh.addRow(new Object[] { Intl.__("Profile:"), d_profileDist });
            gbh.addRow(new Object[] { Intl.__("Behavior:"), d_behaviorDist });
        }

        protected void updateToProps(AgentRectDropper dropper)
        {
            // An editor is written only if it changed since the last load or store, and an empty
            // distribution is never stored, so the dropper keeps its current one.
            if (d_profileDist.isModified() && !d_profileDist.getDistribution().isEmpty())
                dropper.setProfileDist(d_profileDist.getDistribution());
            if (d_behaviorDist.isModified() && !d_behaviorDist.getDistribution().isEmpty())
                dropper.setBehaviorDist(d_behaviorDist.getDistribution());
            // Clearing both flags after each store means a later store writes only edits made
            // after this one.
            d_profileDist.setModified(false);
            d_behaviorDist.setModified(false);
        }

        protected void updateFromProps(AgentRectDropper dropper)
        {
            d_profileDist.setDistribution(dropper.getProfileDist());
            d_behaviorDist.setDistribution(dropper.getBehaviorDist());
            // A fresh load counts as unmodified, so loading and then storing with no edits writes
            // nothing back to the dropper.
            d_profileDist.setModified(false);
            d_behaviorDist.setModified(false);
        }
    }

    /**
     * Occupant count and placement.
     */
    private static class CountPnl extends APropEditPanel<AgentRectDropper>
    {
        private final guiRadioButton d_byNumberBtn;
        private final guiRadioButton d_byDensityBtn;
        private final guiIntField d_countFld;
        private final MerlinUDF d_densityFld;
        private final guiRadioButton d_uniformBtn;
        private final guiRadioButton d_randomBtn;

        public CountPnl()
        {
            super(AgentRectDropper.COUNT_CHANGED, AgentRectDropper.SPACING_CHANGED);
            d_byNumberBtn = initButton(new guiRadioButton(Intl.__("By Number:")));
            d_byDensityBtn = initButton(new guiRadioButton(Intl.__("By Density:")));
            // The group makes counting by number and counting by density exclusive choices.
            new guiButtonGroup(new AbstractButton[] { d_byNumberBtn, d_byDensityBtn });
            d_countFld = initValueField(new guiIntField(10, IntVR.above(0, false)));
            d_densityFld = initValueField(new MerlinUDF(UnitSystem.OCC_DENSITY, DoubleVR.above(0.0, false)));
            LinkStatus.link(d_byNumberBtn, new Component[] { d_countFld });
            LinkStatus.link(d_byDensityBtn, new Component[] { d_densityFld });

            d_uniformBtn = initButton(new guiRadioButton(Intl.__("Uniform")));
            d_randomBtn = initButton(new guiRadioButton(Intl.__("Random")));
            new guiButtonGroup(new AbstractButton[] { d_uniformBtn, d_randomBtn });

            GridBagHelper gbh = new GridBagHelper(this, false);
            gbh.addRow(new Object[] { d_byNumberBtn, d_countFld });
            gbh.addRow(new Object[] { d_byDensityBtn, d_densityFld });
            gbh.addRow(new Object[] { d_uniformBtn, d_randomBtn });
        }

        protected void updateToProps(AgentRectDropper dropper)
        {
            // If neither count button is selected, the count stays null and the dropper's count is
            // left unchanged.
            IOccCount count = null;
            // By number, e.g. 25 in the field gives a ConstOccCount of 25; by density, the field's
            // value with its unit becomes an OccArea.
            if (d_byNumberBtn.isSelected())
                count = new ConstOccCount(((Integer) d_countFld.getValue()).intValue());
            else if (d_byDensityBtn.isSelected())
                count = new OccArea((UnitDouble) d_densityFld.getValue());
            if (count != null)
                dropper.setOccCount(count);
            // uniform is 0, random 1, as in the occupancy spec
            dropper.setSpacing(d_randomBtn.isSelected() ? 1 : 0);
        }

        protected void updateFromProps(AgentRectDropper dropper)
        {
            IOccCount count = dropper.getOccCount();
            // A count of any other type selects neither button and leaves both fields as they
            // were.
            if (count instanceof ConstOccCount)
            {
                d_byNumberBtn.setSelected(true);
                d_countFld.setValue(((ConstOccCount) count).count);
            }
            else if (count instanceof OccArea)
            {
                d_byDensityBtn.setSelected(true);
                d_densityFld.setValue(((OccArea) count).getArea());
            }
            // Any spacing other than 0 shows as random, which matches updateToProps writing only 0
            // or 1.
            if (dropper.getSpacing() == 0)
                d_uniformBtn.setSelected(true);
            else
                d_randomBtn.setSelected(true);
        }
    }
}
