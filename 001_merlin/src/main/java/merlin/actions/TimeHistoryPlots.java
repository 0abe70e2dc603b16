/*
 * Adds two menu hooks that open a plot dialog, one for door flow rates and one for room usage.
 * Each op guesses an input file next to the current data file, loads it into a fresh Plot2dDlg in
 * the matching mode, and shows the dialog sized to the main frame.
 */
package merlin.actions;

import java.io.File;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.Plot2dDlg;

public class TimeHistoryPlots
{

/**
 * The two-argument UIHook constructor parses the '&' mnemonic and runs the op on a worker thread
 * without waiting.
 */
public static final UIHook UI_HOOK_DOOR_FLOW = new UIHook(new DoorFlow(),
		Intl.__("Door &Flow Rates..."));
public static final UIHook UI_HOOK_ROOM_USAGE = new UIHook(new RoomUsage(), 
		Intl.__("Room &Usage..."));

private static void showDlg(MerlinApp app, Plot2dDlg dlg)
{
	JFrame mainFrame = app.getMainFrame();
	// Multiplying before dividing keeps integer precision: a 1200x900 main frame gives an 800x600
	// dialog.
	dlg.setSize(mainFrame.getWidth() * 2/3, mainFrame.getHeight() * 2/3);
	dlg.setLocationRelativeTo(app.getMainFrame());
	dlg.setVisible(true);
}

private static class DoorFlow extends AMerlinOp
{
	private File getDefaultFile(MerlinData data)
	{
		// With no saved filename there is no file to derive from, so null is passed on to
		// loadDataFile.
		if (data.filename != null)
		{
			File dataFileFile = new File(data.filename);
			final String rootFn = InfernoUtil.rootFn(dataFileFile.getPath());
			File parent = dataFileFile.getParentFile();
			return InfernoUtil.getDoorsFn(parent, rootFn);
		}
		return null;
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		Plot2dDlg dlg = new Plot2dDlg();
		dlg.loadDataFile(getDefaultFile(data), dlg.getFlowRateMode());
		showDlg(app, dlg);
	}
}
private static class RoomUsage extends AMerlinOp
{
	private File getDefaultFile(MerlinData data)
	{
		if (data.filename != null)
		{
			File dataFileFile = new File(data.filename);
			final String rootFn = InfernoUtil.rootFn(dataFileFile.getPath());
			File parent = dataFileFile.getParentFile();
			return InfernoUtil.getNodesFn(parent, rootFn);
		}
		return null;
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		Plot2dDlg dlg = new Plot2dDlg();
		dlg.loadDataFile(getDefaultFile(data), Plot2dDlg.CountMode.INSTANCE);
		showDlg(app, dlg);
	}
}

}
