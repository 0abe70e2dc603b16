/*
 * Asks the user for a snapshot file, reads the model's filename under the data read lock, then
 * loads the snapshot into an engine on a new thread and passes it to RunInferno.
 */
package merlin.actions;

import inferno.io.InfernoIO;
import inferno.sim.Engine;

import java.io.File;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

/**
 * Resume INFERNO simulation from snapshot
 */
public class ResumeInferno extends AMerlinOp
{
    /**
     * The UI hook for access to this operation (enabling, menu text,
     * etc.)
     */
    public static final UIHook UI_HOOK = new UIHook(new ResumeInferno(),
        Intl.__("Res&ume Simulation...,-,Resume Simulation"), null);

    /** Resumes an inferno simulation from a snapshot. */
    public void run(MerlinApp mApp, final MerlinData md)
    {
        final File snapshotFile = guiUtil.getOpenFile(mApp.getActiveFrame(), "LastDir.Open", "snapshot", Intl.__("Pathfinder snapshot files"));
        if (snapshotFile == null) { return; }
        
        md.beginRead();
        final String filename;
        // The read lock is released in finally even if the read throws, and the name is copied to
        // a final local so the thread can use it without the lock.
        try { filename = md.filename; }
        finally { md.endRead(); }

        // The parent frame is captured now, before the thread starts.
        final JFrame parent = mApp.getActiveFrame();
        // Loading runs on a separate thread, so run returns before the snapshot is opened.
        new Thread(new Runnable() {
            public void run()
            {
                InfernoIO iio = new InfernoIO();
                Engine eng = iio.openSnapshot(snapshotFile.getAbsolutePath());
                // A null engine ends the thread quietly, with no message to the user.
                if (eng == null) { return; }
                
                RunInferno.run(parent, filename, snapshotFile.getParentFile(), eng);
            }
        }).start();
    }
}
