package merlin.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.Vector;

import javax.swing.JMenu;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.RecentFilesEntry;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Manages the creation of a recent files list, updating of associated menu items,
 * and the initiation of files that are opened via the recent files list.
 * This class observes recent file events on the application data to maintain the list.
 */
public class RecentFilesAction implements IEventObserver
{
    /**
     * This caps how many slots init and store read and write. The list itself can grow past this
     * during a session, but only the first ten are persisted.
     */
    private static final int SZ_LIST = 10;
    /**
     * Property keys are 1-based, for example "MRU.1" through "MRU.10". Slot 1 is the most recent
     * file.
     */
    private static final String PREFIX = "MRU.";

    private MerlinData d_md;
    private JMenu d_topMenu = new JMenu(Intl.__("Recent Files"));
    /**
     * A Vector is used so the list is synchronized per call. Even so, the remove-then-add pair in
     * handleAdd is not atomic as a whole.
     */
    private List<String> d_fileList = new Vector(SZ_LIST);

    /**
     * Associates this recent files list with the application data.
     */
    public RecentFilesAction(MerlinData md)
    {
        d_md = md;
        d_md.getEvents().addObserver(this);
    }

    // Updates the list and the menu from added and removed recent file entries
    @Override
    public void update(Events events)
    {
        // Only channels for RecentFilesEntry are visited. Within each channel, additions are
        // processed before removals, so a file that is both added and removed in one batch ends up
        // absent.
        for (EventChannel ch : (Set<EventChannel>)(Set)events.getAffectedChannels(RecentFilesEntry.class))
        {
            for (RecentFilesEntry rfe : (Set<RecentFilesEntry>)(Set)ch.getAddedObjs()) {
                handleAdd(rfe);
            }
            for (RecentFilesEntry rfe : (Set<RecentFilesEntry>)(Set)ch.getRemovedObjs()) {
                handleRem(rfe);
            }
        }
    }

    private void handleAdd(RecentFilesEntry rfe)
    {
        String fn = rfe.fn;
        assert fn != null; // events' filenames may only be <nonnull>
        // Removing first keeps each filename in the list once. Reopening a listed file moves it to
        // the front instead of duplicating it.
        d_fileList.remove(fn);
        d_fileList.add(0, fn);
        updateMenu(d_topMenu, d_fileList);
    }

    private void handleRem(RecentFilesEntry rfe)
    {
        String fn = rfe.fn;
        assert fn != null; // events' filenames may only be <nonnull>
        d_fileList.remove(fn);
        updateMenu(d_topMenu, d_fileList);
    }

    /**
     * Initializes the menu, pulling recent files lists items from a properties list.
     */
    public void init(Properties props)
    {
        // Missing keys are skipped, so gaps in the numbering are compacted. This appends to any
        // existing entries, so calling init twice duplicates the list.
        for (int i = 1; i <= SZ_LIST; ++i)
        {
            String key = PREFIX + i;
            if (props.containsKey(key))
            {
                String filename = props.getProperty(key);
                d_fileList.add(filename);
            }
        }
        updateMenu(d_topMenu, d_fileList);
    }

    /** Updates the list of recent files that is kept in the recent files menu. */
    private static void updateMenu(JMenu topMenu, List<String> fileList)
    {
        topMenu.removeAll();
        int i = 1;
        for (String f : fileList)
        {
            // The full path goes to the operation, and only the shortened form is shown as menu
            // text.
            topMenu.add(new UIHook(new MRUEntry(f), getMRUString(f), null, false));
        }
        // An empty list disables the menu instead of showing an empty submenu.
        topMenu.setEnabled(!fileList.isEmpty());
    }

    /**
     * Writes the recent files lists to the properties list.
     */
    public void store(Properties props)
    {
        for (int i = 1; i <= SZ_LIST; ++i)
        {
            String key = PREFIX + i;
            // Slots beyond the list size are removed so stale entries from a longer earlier list
            // are not reloaded.
            if (d_fileList.size() >= i) {
                props.setProperty(key, d_fileList.get(i - 1));
            }
            else {
                props.remove(key);
            }
        }
    }

    /** Returns the menu containing the recent files list. */
    public JMenu getMenu()
    {
        return d_topMenu;
    }
    /**
     * Shortens a long path for display, replacing the middle directories with an ellipsis.
     */
    private static String getMRUString(String f)
    {
        // A path with no separator is shown unchanged.
        int baseIdx = f.indexOf(File.separatorChar);
        if (baseIdx == -1)
        {
            return f;
        }
        
        // A leading "\\" (a UNC path) makes the kept prefix extend to the server name. This line
        // assumes a character follows the first separator.
        if (f.charAt(baseIdx + 1) == File.separatorChar)
        {
            baseIdx = f.indexOf(File.separatorChar, baseIdx + 2);
        }
        int nextIdx = baseIdx;
        int trailIdx = baseIdx;
        int idx = baseIdx;

        // When the loop ends, trailIdx is the second-to-last separator, so the last directory and
        // the file name are kept.
        do
        {
            trailIdx = nextIdx;
            nextIdx = idx;
            idx = f.indexOf(File.separatorChar, idx + 1);
        }
        while (idx != -1);

        // Paths shorter than 25 characters, or those with no middle directories, are left whole.
        // For example, "C:\a\b\c\d\model.pth" becomes "C:\...\d\model.pth".
        if (baseIdx != trailIdx && f.length() >= 25) {
            StringBuffer sb = new StringBuffer(f.substring(0, baseIdx + 1));
            sb.append("...");
            sb.append(f.substring(trailIdx, f.length()));
            return sb.toString();
        }
        return f;
    }

    // this action's operation does open a named file
    private static class MRUEntry extends AMerlinOp
    {
        private String d_fn;

        /**
         * @param filename A name of a possible model (assumes that the file exists).
         */
        public MRUEntry(String filename)
        {
            d_fn = filename;
        }

        @Override
        public void run(MerlinApp mApp, MerlinData md)
        {
            // The file is classified on every use. A file that no longer matches its type, or no
            // longer exists, will fail to open.
            int type = Classifier.classify(d_fn);
            boolean opened = false;
            switch (type)
            {
                case Classifier.PTH:
                    // Only native .pth files replace the current model, so the user may first save
                    // or cancel. Cancelling returns before the entry could be dropped.
                    if (!mApp.promptSaveIfModified()) {
                        return;
                    }
                    opened = Open.open(mApp, md, d_fn);
                    break;
                case Classifier.INFERNO:
                    // not opened from the recent files list
                    break;
                case Classifier.FDS4:
                case Classifier.FDS5:
                case Classifier.PSM:
                case Classifier.DXF:
                    opened = Import.open(mApp, md, d_fn, true);
                    break;
                case Classifier.UNKNOWN:
                    // fall through, unknown file type
                default:
                    break;
            }
            // Any type that is not opened, including INFERNO and UNKNOWN, is removed from the
            // list.
            if (!opened) {
                md.getEvents().removed(new RecentFilesEntry(d_fn));
            }
        }
    }

    /*
     * A simple classifier for typing files by their extension and contents.
     */
    private static class Classifier
    {
        public static final int PTH = 0;
        public static final int INFERNO = 1;
        public static final int FDS4 = 2;
        public static final int FDS5 = 3;
        public static final int PSM = 4;
        public static final int DXF = 5;
        public static final int UNKNOWN = -1;

        /**
         * Provides a heuristic means of typing a file that exists.
         * @param filename Path to the file to type.
         * @return The type of the file or {@link #UNKNOWN} if the file could not be typed.
         */
        public static int classify(String filename)
        {
            String ext = null;

            /* what is the extenion of the filename? */
            int extIdx = filename.lastIndexOf('.');
            if (extIdx > -1) {
                ext = filename.substring(extIdx);
            }
            /* check for extension-based determination of type */
            if (ext != null && ext.equalsIgnoreCase(".PTH")) {
                return PTH;
            }
            if (ext != null && ext.equalsIgnoreCase(".DXF")) {
                return DXF;
            }

            /* try to open the file and determine what type it is */
            int infernoScore = classifyScoreINFERNO(filename);
            int fds4Score = classifyScoreFDS4(filename);
            int fds5Score = classifyScoreFDS5(filename);

            /* try to determine the order based on a priority of score */
            if (fds4Score > 0 && fds4Score > fds5Score && fds4Score > infernoScore) {
                return FDS4;
            }
            else if (fds5Score > 0 && fds5Score > fds4Score && fds5Score > infernoScore) {
                return FDS5;
            }
            else if (infernoScore > 0 && infernoScore > fds4Score && infernoScore > fds5Score) {
                return INFERNO;
            }
            return UNKNOWN;
        }

        private static int classifyScoreINFERNO(String filename)
        {
            File fInferno = new File(filename);
            int score = 0;
            score += findInFile(
                    fInferno,
                    "[NODES]", "[VERTS]", "[NAVMESH]", "[DOORS]", "[EDGES]",
                    "[PARAM]", "[PROFILES]", "[OCCUPANTS]");
            return score;
        }

        private static int classifyScoreFDS4(String filename)
        {
            File fInferno = new File(filename);
            int score = 0;
            score += findInFile(
                    fInferno,
                    "&GRID", "&HEAT", "&PDIM", "&PIPE", "&PL3D", "&SPRK", "&THCP");
            return score;
        }

        private static int classifyScoreFDS5(String filename)
        {
            File fInferno = new File(filename);
            int score = 0;
            score += findInFile(
                    fInferno,
                    "&CLIP", "&CTRL", "&DEVC", "&DUMP", "&MATL",
                    "&MESH", "&PROF", "&PROP", "&TABL", "&ZONE");
            return score;
        }

        /*
         * Returns how many of the tokens appear (case-insensitively) in the file.
         */
        private static int findInFile(File file, String... tokens)
        {
            List<String> checkList = new ArrayList<String>();
            for (String tok : tokens)
            {
                checkList.add(tok);
            }
            Scanner s = null;
            try {
                s = new Scanner(file);
                List<String> toRemove = new ArrayList<String>();
                // The scan stops early once every token has been found.
                while (s.hasNextLine() && !checkList.isEmpty())
                {
                    // The tokens are all uppercase, so upper-casing the line makes the match
                    // case-insensitive.
                    String line = s.nextLine().toUpperCase();
                    toRemove.clear();
                    for (String str : checkList)
                    {
                        if (line.contains(str)) {
                            toRemove.add(str);
                        }
                    }
                    checkList.removeAll(toRemove);
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
            finally {
                if (s != null) {
                    s.close();
                }
            }
            return tokens.length - checkList.size();
        }
    }
}
