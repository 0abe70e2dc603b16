package merlin.actions;

import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

/** Implements a command which makes all floors visible.*/
public class ShowAllFloors extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(
			new ShowAllFloors(), Intl.__("Show All Floors"));
	
	/** Sets all floors in the model to visible. */
	public void run(MerlinApp app, MerlinData data) {
		data.beginWrite();
		try {
			Undo.begin(Intl.__("Show All Floors"));
			Visibility.setVisibility(data, 
					data.floors.getMembers(Floor.class), 
					Collections.EMPTY_LIST, true);
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}
}
