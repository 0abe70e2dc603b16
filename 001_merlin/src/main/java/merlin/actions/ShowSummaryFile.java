/*
 * Opens the simulation summary file with the platform handler for its extension. The file's
 * location is derived through InfernoUtil from the model's saved filename and folder. If the model
 * is unsaved or the file does not exist, a message is shown instead.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

import melvotra.gui.Win32;

/** Implements an op for viewing simulation results file. */
public class ShowSummaryFile extends AMerlinOp {	
	/** Returns the file to be opened for the current MerlinData. */
	private File getDefaultFile(MerlinData d) {
		// An unsaved model has no filename, so run reports the summary as missing.
		if (d.filename == null) return null;
		File file = new File(d.filename);
		String rootFn = InfernoUtil.rootFn(file.getPath());
		return InfernoUtil.getSummaryFn(file.getParentFile(), rootFn);
	}
	
	public static final UIHook UI_HOOK = new UIHook(
			new ShowSummaryFile(), Intl.__("Show Summary File"));
	
	public void run(MerlinApp app, MerlinData data) {
		File file = getDefaultFile(data);
		if (file == null || !file.exists()) {
			String msg = Intl.__("Unable to locate simulation summary file.\nHave you run the simulation?");
			JOptionPane.showMessageDialog(app.getMainFrame(), msg);
		} else {
			try {
				Win32.launchViaExtension(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
