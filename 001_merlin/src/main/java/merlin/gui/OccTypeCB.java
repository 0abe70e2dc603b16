package merlin.gui;

import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccAreaMgr;

import melvotra.gui.guiComboBox;

public class OccTypeCB extends guiComboBox<OccArea> {

	public OccTypeCB(OccAreaMgr mgr) {
		// make a combobox of all the known occupant areas
		super(new ToStringSortedSet(mgr.getTypes()));

		// set the default actual item.
		setSelectedItem(mgr.getDefault());
	}
}
