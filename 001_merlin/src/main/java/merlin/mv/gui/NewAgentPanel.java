/*
 * Builds the tool panel for dropping one occupant at a time. It has a section of name, profile and
 * behavior fields, then a location section, and each copies between its fields and the
 * AgentDropper being edited. updateFromProps fills the fields from the dropper, and updateToProps
 * writes them back. The name is trimmed and an empty one is stored as null, while a profile or
 * behavior with no selection leaves the dropper's value as it was.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.builders.AgentDropper;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiTextField;

/**
 * Tool panel for placing single occupants: the name, profile and behavior of the next occupant and
 * the location under the cursor.
 */
public class NewAgentPanel extends APropEditPanel<AgentDropper>
{
    private final MerlinData d_data;

    /**
     * Constructor.
     *
     * @param    data     context in which we're working.
     */
    public NewAgentPanel(MerlinData data)
    {
        d_data = data;
        addSection(new PropsPnl(data));
        addSeparator();
        // The location section watches LOC_CHANGED and shows the dropper's location; a null value
        // in the field is never written back.
        addSection(new LocationPanel<AgentDropper>(AgentDropper.LOC_CHANGED)
        {
            protected void updateFromProps(AgentDropper dropper)
            {
                setValue(dropper.getLocation());
            }

            protected void updateToProps(AgentDropper dropper)
            {
                if (getValue() != null)
                    dropper.setLocation(getValue());
            }
        });
    }

    /**
     * Name, profile and behavior.
     */
    private static class PropsPnl extends APropEditPanel<AgentDropper>
    {
        private final guiTextField d_nameFld;
        private final MerlinComboBox<OccProfile> d_profileCB;
        private final MerlinComboBox<Behavior> d_behaviorCB;

        public PropsPnl(MerlinData data)
        {
            super(AgentDropper.NAME_CHANGED, AgentDropper.PROFILE_CHANGED, AgentDropper.BEHAVIOR_CHANGED);
            d_nameFld = initValueField(new guiTextField());
            d_nameFld.setToolTipText(Intl.__("Name of the occupant; leave empty for a generated name."));
            d_profileCB = initComboBox(new MerlinComboBox<OccProfile>(data, OccProfile.class));
            d_behaviorCB = initComboBox(new MerlinComboBox<Behavior>(data, Behavior.class));

            GridBagHelper gbh = new GridBagHelper(this, false);
            gbh.addRow(new Object[] { Intl.__("Name:"), d_nameFld });
            gbh.addRow(new Object[] { Intl.__("Profile:"), d_profileCB });
            gbh.addRow(new Object[] { Intl.__("Behavior:"), d_behaviorCB });
        }

        protected void updateToProps(AgentDropper dropper)
        {
            String name = d_nameFld.getText().trim();
            // E.g. "  Lobby 1 " is stored as "Lobby 1", and blank text is stored as null, which
            // leaves the dropper to generate a name as the tooltip says.
            dropper.setName(name.length() == 0 ? null : name);
            if (d_profileCB.getSelectedItem() != null)
                dropper.setProfile((OccProfile) d_profileCB.getSelectedItem());
            if (d_behaviorCB.getSelectedItem() != null)
                dropper.setBehavior((Behavior) d_behaviorCB.getSelectedItem());
        }

        protected void updateFromProps(AgentDropper dropper)
        {
            // A null name shows as empty text, the same form that updateToProps turns back into
            // null.
            d_nameFld.setText(dropper.getName() == null ? "" : dropper.getName());
            d_profileCB.setSelectedItem(dropper.getProfile());
            d_behaviorCB.setSelectedItem(dropper.getBehavior());
        }
    }
}
