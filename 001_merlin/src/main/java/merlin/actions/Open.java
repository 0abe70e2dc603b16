/*
 * Runs the open-model command: once the user saves or discards pending changes and picks a file,
 * the model is read into a separate MerlinData and copied into the live data under a write lock
 * only if loading succeeds. Load failures, version mismatches and warnings are reported in
 * dialogs, and a wait cursor is shown throughout.
 */
package merlin.actions;

import java.awt.Component;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.RecentFilesEntry;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;

import melvotra.gui.WarningDlg;

public class Open extends AMerlinOp {
    public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/Open16.gif");
    /**
     * Registers a shared instance of this command with its icon and localized menu text.
     */
    public static final UIHook UI_HOOK = new UIHook(new Open(),
                                                    Intl.__("&Open...,O,Open File,Open a model file"),
                                                    ICON);

    /**
     * Preference key under which the file chooser remembers the last directory.
     */
    public static final String DIR_PREF = "LastDir.Open";

    /**
     * Returns the chosen file's absolute path, or null when no file is chosen.
     */
    private static String promptForOpenFile(JFrame frame) {
        File openFile = guiUtil.getOpenFile(frame, DIR_PREF, "pth",
                                            Intl.__("Pathfinder Model"));
        if (openFile == null) {
            return null;
        }
        return openFile.getAbsolutePath();
    }

    private static int promptSaveOldModel(JFrame parent) {
        return JOptionPane.showConfirmDialog(parent,
                                             Intl.__("Save changes to current model?"),
                                             Intl.__("Save Changes"),
                                             JOptionPane.YES_NO_CANCEL_OPTION);
    }

    /**
     * Stops early when the user cancels the save prompt or the file dialog; the finally block ends
     * the wait cursor on every path.
     */
    @Override
    public void run(MerlinApp app, MerlinData data) {
        try {
            app.beginWaitCursor();

            // save any changes to current model
            if (!app.promptSaveIfModified()) {
                return;
            }

            String filename = promptForOpenFile(app.getActiveFrame());
            if (filename == null) {
                return;
            }

            open(app, data, filename);

        } finally {
            app.endWaitCursor();
        }
    }

    /**
     * Returns false when loading fails, leaving the current model unchanged. Its wait-cursor calls
     * nest inside any begun by run(), and each begin is paired with its own end.
     */
    public static boolean open(MerlinApp app, MerlinData data, String filename) {
        app.setWorkingDir(filename);

        app.beginWaitCursor();
        try {
            // open into temp data structure to protect existing data upon failure
            MerlinIO io = new MerlinIO();
            MerlinData metaData = openModel(app.getActiveFrame(), io, filename);
            if (metaData == null) {
                return false;
            }

            // replace the current model with the loaded one
            data.beginWrite();
            try {
                // Marks a break in the undo history before the current model is replaced by the
                // loaded one.
                Undo.insertEntry_breakChain(data);
                data.loadFrom(metaData);
                data.filename = filename;
                // Announces the file as a RecentFilesEntry so listeners can record it.
                data.getEvents().added(new RecentFilesEntry(data.filename));
                System.gc();
            } finally {
                data.endWrite();
            }

        } finally {
            app.endWaitCursor();
        }
        return true;
    }

    /**
     * Runs the reader and reports the outcome: an error dialog for a failure or for a file version
     * that is too new or too old, and the warning dialog when a successful load produced warnings.
     * The caller treats a null result as failure.
     */
    private static MerlinData openModel(Component parent, MerlinIO io, String filename) {
        MerlinIO.OpenResult result = io.openModel(parent, filename);

        switch (result.reason) {
            case FAILED:
                {
                    result.err.printStackTrace();
                    String error = formatError(result.err);
                    showError(String.format(Intl.__("Could not open %1$s.\n" +
                                                    "The following error occurred:\n\n%2$s"), filename, error));
                    break;
                }

            case TOO_NEW:
                {
                    showError(String.format(Intl.__("Could not open %1$s.\n" +
                                                    "The file was made with a newer version of %2$s."),
                                            filename, "Pathfinder"));
                    break;
                }

            case TOO_OLD:
                {
                    showError(String.format(Intl.__("Could not open %1$s.\n" +
                                                    "The file was made with an old version of %2$s."),
                                            filename, "Pathfinder"));
                    break;
                }

            default:
                {
                    if (result.warnings != null && !result.warnings.isEmpty()) {
                        WarningDlg.create(parent, Intl.__("File Open Warnings"), "",
                                          result.warnings).doModal();
                    }
                    break;
                }
        }

        System.gc();
        return result.data;
    }

    /**
     * Exception class name, followed by ": " and the message when there is one, for example
     * "java.io.IOException: bad header".
     */
    private static String formatError(Throwable err) {
        String msg = err.getMessage();
        String cls = err.getClass().getName();
        return msg == null ? cls : (cls + ": " + msg);
    }

    private static void showError(String msg) {
        MerlinApp.getApp().error(Intl.__("File Error"), msg);
    }

}
