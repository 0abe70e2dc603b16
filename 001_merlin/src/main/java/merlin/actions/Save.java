/*
 * Saves the model to disk, prompting for a .pth file when the model has none yet or when the
 * caller asks for a prompt. Once the file is written, the model's filename is updated, its
 * modified flag cleared, and recent-file and saved events are fired.
 */
package merlin.actions;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.RecentFilesEntry;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;

public class Save extends AMerlinOp {
	public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/Save16.gif");
	public static final UIHook UI_HOOK = new UIHook(new Save(), Intl.__("&Save,S,Save model,Save the current model"),
			ICON);

	@Override
	public void run(MerlinApp app, final MerlinData data) {
		saveToFile(app, data, false);
	}

	/**
	 * Opens the save dialog at initial, or at untitled.pth when the model has no file; returns the
	 * absolute path, or null if the dialog was cancelled.
	 */
	private static String promptForSaveFile(JFrame frame, String initial) {
		if (initial == null) {
			initial = Intl.__("untitled.pth");
		}
		File file = guiUtil.getSaveFile(frame, "LastDir.Open", initial,
				"pth", Intl.__("Pathfinder Model"));

		return (file == null) ? null : file.getAbsolutePath();
	}

	/**
	 * Save the MerlinData to file.
	 * 
	 * @param note always prompt for a file, even if the model already has one
	 * @return true if the model was saved
	 */
	public static boolean saveToFile(MerlinApp app, MerlinData data, boolean note) {
		int errcount = 0;

		String filename;

		// The filename is read under the read lock, and the lock is released before any dialog
		// opens.
		data.beginRead();
		filename = data.filename;
		data.endRead();
		if (note || filename == null) {
			filename = promptForSaveFile(app.getActiveFrame(), filename);
			if (filename == null) return false;

			app.setWorkingDir(filename);
		}

		app.beginWaitCursor();
		try {
			MerlinIO io = new MerlinIO();
			// On failure the model keeps its old filename and modified flag; the last I/O error is
			// printed before the user sees the message.
			if (!io.writeModel(filename, data)) {
				if (io.getLastError() != null) {
					io.getLastError().printStackTrace();
				}
				app.error(Intl.__("File Error"), String.format(Intl
						.__("An error occured saving %s.  \nCheck write permissions for the file and try again."),
						filename));
				return false;
			}

			// clear flags and record the filename
			data.beginWrite();
			try {
				data.filename = filename;
				data.modified = false;
				data.getEvents().added(new RecentFilesEntry(data.filename));
				data.getEvents().changed(data, MerlinData.MODEL_SAVED);
			} finally {
				data.endWrite();
			}

			return true;
		} finally {
			app.endWaitCursor();
		}
	}
}
