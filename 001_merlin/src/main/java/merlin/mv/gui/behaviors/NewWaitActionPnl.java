/*
 * Builds the panel for adding a wait action from two stacked sections, a time field and a commit
 * row, both editing the same WaitActionBuilder. TimePnl copies the field into the builder's time
 * in updateToProps and copies the builder's time back into the field in updateFromProps. CommitPnl
 * is generic over any ABehaviorActionBuilder. It shows the builder's current behavior and enables
 * Add only when a behavior is set and the builder is valid.
 */
package merlin.mv.gui.behaviors;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.builders.WaitActionBuilder;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiLabel;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

/**
 * Tool panel for adding a wait to the selected behavior: the time to wait, and buttons to add the
 * action or cancel.
 */
public class NewWaitActionPnl extends APropEditPanel<WaitActionBuilder>
{
    public NewWaitActionPnl()
    {
        // Sections are added top to bottom, so the time field sits above the separator and the Add
        // and Cancel buttons.
        addSection(new TimePnl());
        addSeparator();
        addSection(new CommitPnl<WaitActionBuilder>());
    }

    /**
     * The wait time.
     */
    private static class TimePnl extends APropEditPanel<WaitActionBuilder>
    {
        private final MerlinUDF d_timeFld;

        public TimePnl()
        {
            super(WaitActionBuilder.TIME_CHANGED);
            // The field is in time units and checked against a range bounded below at zero.
            d_timeFld = initValueField(new MerlinUDF(UnitSystem.TIME, DoubleVR.above(0.0, true)));
            new GridBagHelper(this, false).addRow(new Object[] { Intl.__("Wait Time:"), d_timeFld });
        }

        protected void updateToProps(WaitActionBuilder builder)
        {
            // The cast assumes the field's value is always a UnitDouble.
            builder.setTime((UnitDouble) d_timeFld.getValue());
        }

        protected void updateFromProps(WaitActionBuilder builder)
        {
            d_timeFld.setValue(builder.getTime());
        }
    }

    /**
     * Names the behavior the action goes into (the selected behavior, or the one holding the
     * selected action, after which it is inserted) and adds or cancels the action.
     */
    public static class CommitPnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T>
    {
        private final guiLabel d_behaviorLbl;
        private final JButton d_addBtn;
        private final JButton d_cancelBtn;

        public CommitPnl()
        {
            super(
                ABehaviorActionBuilder.BEHAVIOR_CHANGED,
                ABehaviorActionBuilder.VALIDITY,
                ABehaviorActionBuilder.COMMITTED,
                ABehaviorActionBuilder.CANCELLED);
            d_behaviorLbl = new guiLabel();
            d_addBtn = new JButton(Intl.__("Add"));
            addActionListener(d_addBtn, new IPropEditCommand()
            {
                public void updateProp(boolean ignored)
                {
                    // The same two conditions are checked again at click time, because the
                    // button's enabled state is only changed in updateFromProps.
                    if (props().getCurrentBehavior() != null && props().isValid())
                        props().commit();
                }
            });
            d_cancelBtn = new JButton(Intl.__("Cancel"));
            addActionListener(d_cancelBtn, new IPropEditCommand()
            {
                public void updateProp(boolean ignored)
                {
                    // Cancel needs no behavior or validity, so it is always passed to the builder.
                    props().cancel();
                }
            });
            GridBagHelper gbh = new GridBagHelper(this, false);
            gbh.addRow(new Object[] { Intl.__("Behavior:"), d_behaviorLbl });
            gbh.addRow(new Object[] { d_addBtn, d_cancelBtn });
        }

        protected void updateFromProps(T builder)
        {
            Behavior b = builder.getCurrentBehavior();
            // With no behavior selected, the label shows a prompt instead of a name.
            d_behaviorLbl.setText(b == null ? Intl.__("<select a behavior>") : b.getName());
            // For example, a selected behavior with an invalid builder leaves Add disabled.
            d_addBtn.setEnabled(b != null && builder.isValid());
        }
    }
}
