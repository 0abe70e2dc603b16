/*
 * Edits simulation parameters in a reusable dialog and announces the change through data events. A
 * mesh-change event is added only when settings that affect the mesh actually differ.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.gui.EditSimParamsDlg;

import melvotra.units.UnitDouble;

public class EditSimParams extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new EditSimParams(), Intl.__("Simulation &Parameters...,-,Edit Simulation Parameters"));
	private EditSimParamsDlg d_dlg = null;

	public void run(MerlinApp app, MerlinData data)
	{
		if(d_dlg == null)
			d_dlg = new EditSimParamsDlg(app.getMainFrame());

		SimParams simParams = data.simParams;
		d_dlg.load(simParams);

		// Returns unless the user pressed OK (1) and something in the dialog changed, so no events
		// fire for unchanged settings.
		if(d_dlg.doModal() != 1 || !d_dlg.isModified())
			return;

		// save a few things for comparison later
		boolean oldMeshFlag = simParams.maxEdgeLengthFlag;
		UnitDouble oldMaxEdgeLength = simParams.maxEdgeLength;
		double oldMinAngle = simParams.minAngle;

		data.beginWrite();
		d_dlg.store(simParams);
		data.endWrite();

		// Both events are raised between pauseUpdates and resumeUpdates.
		data.pauseUpdates();
		data.getEvents().changed(data, MerlinData.PREFS_CHANGED);

		boolean meshFlagChanged = simParams.maxEdgeLengthFlag != oldMeshFlag;
		boolean meshSizeChanged = !simParams.maxEdgeLength.equals(oldMaxEdgeLength);
		boolean minAngleChanged = simParams.minAngle != oldMinAngle;

		// Example: with the length limit off both before and after, a new edge length raises no
		// MESH_CHANGED. Switching the flag on or off always raises it, and while the flag is on, a
		// new length or minimum angle does too.
		if(meshFlagChanged ||
			(simParams.maxEdgeLengthFlag &&
				(meshSizeChanged || minAngleChanged)))
			data.getEvents().changed(data, MerlinData.MESH_CHANGED);
		data.resumeUpdates();
	}
}
