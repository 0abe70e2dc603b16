/*
 * Saves and loads models as Java object streams through MerlinOOS and MerlinOIS, reporting
 * outcomes as values instead of throwing. writeModel serializes between data.beginRead and
 * data.endRead and keeps any IOException for getLastError. openModel rejects files too old to
 * open, asks the user before reading a file from a newer revision, and returns an OpenResult
 * holding the model, a reason code, any error and the reader's warnings. The topology-reset flag
 * from the last successful open stays on the instance for the caller to query afterwards.
 */
package merlin.io;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.data.MerlinData;

import melvotra.util.IWarning;
import melvotra.util.WarningReport;

/**
 * 
 * MerlinIO class for reading and writing Merlin Model files
 * 
 */
public class MerlinIO {

    // FILE VERS ( REVISIONS )
    public static final int VER_ALPHA = 0;
    public static final int VER_0001 = 1;
    public static final int VER_0002 = 2;
    public static final int VER_0003 = 3;
    public static final int VER_0004 = 4;
    public static final int VER_0005 = 5;
    public static final int VER_0006 = 6;
    public static final int VER_0007 = 7;
    public static final int VER_0008 = 8;
    public static final int VER_0009 = 9;
    public static final int VER_0010 = 10;
    public static final int VER_0011 = 11;
    public static final int VER_0012 = 12;
    public static final int VER_0013 = 13;
    public static final int VER_0014 = 14;
    public static final int VER_0015 = 15;
    public static final int VER_0016 = 16;
    public static final int VER_0017 = 17;
    public static final int VER_0018 = 18;
    public static final int VER_0019 = 19;
    public static final int VER_0020 = 20;
    public static final int VER_0021 = 21;
    public static final int VER_0022 = 22;
    public static final int VER_0023 = 23;
    /**
     * MerlinOOS writes this at the head of every saved file, so a new file revision needs a new
     * VER_ constant with this pointing at it.
     */
    public static final int VER_CURRENT = VER_0023;

    /**
     * Written as the second header int, right after VER_CURRENT.
     */
    public static final int TECI_VERSION = 5;

    /**
     * Set only by a successful openModel and never cleared, so it reflects the last successful
     * open by this instance.
     */
    private boolean d_topologyResetNeeded = false;
    /**
     * Set only when writeModel hits an IOException; successful calls do not clear it, and
     * openModel puts its errors in the OpenResult instead.
     */
    private Throwable d_err = null;

    public Throwable getLastError() {
        return d_err;
    }

    public boolean isTopologyResetNeeded() {
        return d_topologyResetNeeded;
    }

    public boolean writeModel( String path, MerlinData data ) {
        MerlinOOS oos = null;
        try {
            // endRead runs even if writing throws, and the stream is closed only after it.
            data.beginRead();
            try {
                final FileOutputStream fos = new FileOutputStream( path );
                final BufferedOutputStream bos = new BufferedOutputStream( fos );
                oos = new MerlinOOS( bos );
                oos.writeModel( data );
            } finally {
                data.endRead();
            }
            // Closing flushes the buffered data; nulling oos keeps the finally block from closing
            // it a second time, and a failed close is caught below and returns false.
            oos.close();
            oos = null;
            return true;

        } catch ( final IOException e ) {
            // Only IOException is caught; any other exception reaches the caller after the finally
            // block runs.
            d_err = e;
            return false;
        } finally {
            try {
                if ( oos != null ) {
                    oos.close();
                }
            } catch ( final IOException ex ) {
                // A close failure after an earlier error is only printed, so d_err keeps the first
                // error.
                ex.printStackTrace();
            }
        }
    }

    public OpenResult openModel( final Component parent, final String path ) {
        MerlinOIS ois = null;
        try {
            final FileInputStream fis = new FileInputStream( path );
            final BufferedInputStream bis = new BufferedInputStream( fis );
            ois = new MerlinOIS( bis );
            // Too-old files are rejected before any model data is read.
            if ( !ois.canOpenVersion() ) {
                return new OpenResult( null, OpenResult.Reason.TOO_OLD, null, null );
            }
            if ( ois.isNewer() ) {
                // Any answer but Yes cancels the open.
                if ( JOptionPane.showConfirmDialog(parent,
                        String.format( Intl.__( "This file was created with %s, which is newer\n" + "than this version.  Would you like to try to open it anyway?\n" + "NOTE: Some newer features may be lost if the file is resaved." ), "Pathfinder" + " " + ois.getRevision() ),
                        String.format( Intl.__( "Newer %s File" ), "Pathfinder" ), JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION ) {
                    return new OpenResult( null, OpenResult.Reason.CANCELLED, null, null );
                }
            }
            MerlinData data = ois.readModel();
            data.setUSfromInt();
            d_topologyResetNeeded = ois.isTopologyResetNeeded();
            return new OpenResult( data, OpenResult.Reason.SUCCEEDED, null, ois.getWarnings() );
        } catch ( final Throwable t ) {
            // A failure while reading a file from a newer revision is reported as TOO_NEW rather
            // than FAILED, so the caller can tell a version mismatch apart from other read errors.
            if ( ( ois != null ) && ois.isNewer() ) {
                return new OpenResult( null, OpenResult.Reason.TOO_NEW, t, null );
            } else {
                return new OpenResult( null, OpenResult.Reason.FAILED, t, null );
            }
        } finally {
            try {
                if ( ois != null ) {
                    // Runs on every path, including the early TOO_OLD and CANCELLED returns.
                    ois.close();
                }
            } catch ( final Throwable t ) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Data and warnings are set only for SUCCEEDED, and err only for FAILED and TOO_NEW.
     */
    public static class OpenResult {
        public static enum Reason { 
            SUCCEEDED, FAILED, CANCELLED, TOO_NEW, TOO_OLD
        }
        public final MerlinData data;
        public final Reason reason;
        public final Throwable err;
        public final WarningReport<? extends IWarning> warnings;

        public OpenResult( final MerlinData data, final Reason reason, final Throwable err, final WarningReport<? extends IWarning> warnings ) {
            this.data = data;
            this.reason = reason;
            this.err = err;
            this.warnings = warnings;
        }
    }

}
