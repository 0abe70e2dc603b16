/*
 * Static Swing helpers for the Merlin GUI: file choosers that remember the last directory under a
 * preference key, icon and cursor loading from the merlin/icons/ resource folder, toolbar and menu
 * buttons wired to actions, and tree-cell decoration that adds warning or error badges and builds
 * HTML tooltips from simulation errors. decorateCellRenderer drives the decoration path. Under a
 * data read lock it reads the name, font and icons from the value's tree entry point, then passes
 * the entry point's errors through decorateIcons, chooseErrorIcons and formatErrors. The two badge
 * icon sets are static and shared by every caller. The other helpers format unit values, shorten
 * text to a pixel width and build HTML labels.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.treeview.TVEntryPoint;
import merlin.treeview.Util;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.DecoratedIcon;
import melvotra.gui.SelectableAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.io.ExampleFileFilter;
import melvotra.units.UnitDouble;
import melvotra.util.Global;

public class guiUtil {
    /**
     * Badge icons are loaded once when the class initializes and reused for every decorated cell.
     * The warning set is chosen for errors at MODERATE severity or below, and the error set for
     * anything above it.
     */
    private static final ErrorIconSet s_warningIcon = new ErrorIconSet("warn16.gif", "warn8.gif");
    private static final ErrorIconSet s_errorIcon = new ErrorIconSet("error16.gif", "error8.gif");

    /**
     * @param filters Collection of string pairs:<br>
     *                a) the extension<br>
     *                b) description of extension
     */
    public static guiFileChooser getChooser(String pref, String initialName,
                                            String... filters) {
        // Filters come as extension/description pairs, so an odd count would leave an extension
        // without a description.
        assert filters.length % 2 == 0;
        guiFileChooser fc = MerlinApp.getApp().getFileChooser();
        ExampleFileFilter defaultFilter = null;

        // With more than one pair, a combined filter accepting every listed extension is added
        // first and made the default. For example, ("txt","Text","csv","CSV") gives "All Supported
        // Types" over {txt, csv}, followed by the Text and CSV filters.
        if (filters.length > 2) {
            String[] allFilters = new String[filters.length / 2];
            for (int i = 0; i < filters.length; i += 2)
                allFilters[i / 2] = filters[i];
            ExampleFileFilter all = new ExampleFileFilter(allFilters,
                    Intl.__("All Supported Types"));
            fc.addChoosableFileFilter(all);
            defaultFilter = all;
        }
        // Each pair also gets its own filter. With a single pair no combined filter exists, so
        // that pair's filter becomes the default.
        for (int i = 0; i < filters.length; i += 2) {
            ExampleFileFilter eff = new ExampleFileFilter(filters[i],
                    filters[i + 1]);
            fc.addChoosableFileFilter(eff);
            if (defaultFilter == null)
                defaultFilter = eff;
        }
        fc.setAcceptAllFileFilterUsed(true);
        fc.setFileFilter(defaultFilter);

        // The preference holds the directory saved after the last approved dialog. It is applied
        // only if that directory still exists, and the initial file name is set only when some
        // preference is stored.
        String oldpath = MerlinApp.getApp().getPreference(pref);
        if (oldpath != null) {
            File f = new File(oldpath);
            if (f.exists())
                fc.setCurrentDirectory(f);
            if (initialName != null)
                fc.setSelectedFile(new File(initialName));
        }
        return fc;
    }

    /**
     * @param filters Collection of string pairs:<br>
     *                a) the extension<br>
     *                b) description of extension
     */
    public static File getOpenFile(Component parent, String pref,
                                   String... filters) {
        guiFileChooser fc = getChooser(pref, null, filters);
        // Cancel or close returns null and leaves the stored directory untouched.
        int n = fc.showOpenDialog(parent);
        if (n != guiFileChooser.APPROVE_OPTION)
            return null;
        // Storing the chosen file's parent directory makes the next chooser for the same key open
        // there.
        MerlinApp.getApp().setPreference(pref,
                fc.getSelectedFile().getParentFile().getAbsolutePath());
        return fc.getSelectedFile();
    }

    /**
     * @param pref     preference key holding the last used directory
     * @param filters  Collection of string pairs:<br>
     *                 a) the extension<br>
     *                 b) description of extension
     */
    public static File getSaveFile(final Component parent, final String pref,
                                   final String initialName,
                                   final String... filters) {
        // Off the event dispatch thread, the method runs itself again on that thread and blocks
        // until the dialog closes. The one-element array carries the result out of the anonymous
        // Runnable, which can only capture final locals. Any exception is printed and null is
        // returned.
        if (!SwingUtilities.isEventDispatchThread()) {
            final File[] output = {null};
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        output[0] = getSaveFile(parent, pref, initialName, filters);
                    }
                });
            } catch (Throwable anyProblem) {
                anyProblem.printStackTrace();
            }
            return output[0];
        }
        guiFileChooser fc = getChooser(pref, initialName, filters);
        // Same approval rule and directory memory as getOpenFile.
        int n = fc.showSaveDialog(parent);
        if (n != guiFileChooser.APPROVE_OPTION)
            return null;
        MerlinApp.getApp().setPreference(pref,
                fc.getSelectedFile().getParentFile().getAbsolutePath());
        return fc.getSelectedFile();
    }

    public static String getFileNameNoExt(String name) {
        // Only a dot after the last path separator counts as an extension. On a '/' system,
        // "a/b.txt" gives "a/b", while "a.d/b" is returned unchanged because its dot lies in the
        // directory part.
        int index = name.lastIndexOf('.');
        if (index < 0 || index < name.lastIndexOf(File.separatorChar))
            return name;
        return name.substring(0, index);
    }

    public static ImageIcon loadMerlinIcon(String path) {
        return loadMerlinIcon(path, Integer.MAX_VALUE);
    }

    public static ImageIcon loadMerlinIcon(String path, int maxSize) {
        // Paths are relative to merlin/icons/; the one-argument form passes Integer.MAX_VALUE as
        // the size limit.
        return melvotra.gui.guiUtil.loadIcon("merlin/icons/" + path, maxSize);
    }

    public static Cursor createMerlinCursor(String name,
                                            String path, int hotspotX, int hotspotY) {
        return melvotra.gui.guiUtil.createCursor(name,
                "merlin/icons/" + path, hotspotX, hotspotY);
    }

    /** Shows the dialog modeless, moved up from its centered position toward the top of the parent */
    public static void startModelessAtTop(Component parent, guiDialog dialog) {
        // prepareSize runs first so that getSize and getCenter reflect the laid-out dialog.
        dialog.prepareSize();
        Dimension d = dialog.getSize();
        Dimension pSize = parent.getSize();
        Point c = dialog.getCenter();
        // The y coordinate is the centered y minus half the parent height plus the dialog height.
        // For example, center y 400, parent height 600 and dialog height 100 give 400 - 300 + 100
        // = 200.
        dialog.doModeless(new Point(c.x, c.y - (pSize.height / 2) + d.height));
    }

    public static void addSelectableMenuItem(JMenu menu, SelectableAction a) {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(a);
		// The action is also the item listener, so it sees every check and uncheck of the menu
		// item.
		item.addItemListener(a);
		menu.add(item);
	}

    /** Sets up JToggleButton for standard SelectableAction handling */
    public static JToggleButton createToolbarToggleButton(SelectableAction a) {
        JToggleButton b = new JToggleButton(a);
        initToolbarBtn(a, b);
        // Registering the action as item listener keeps it informed of the toggle state, as in
        // addSelectableMenuItem.
        b.addItemListener(a);
        return b;
    }

    public static JButton createToolbarButton(Action a) {
        JButton b = new JButton(a);
        initToolbarBtn(a, b);
        return b;
    }

    /** Sets up AbstractButton for Icon-only rendering; without a short description the name becomes the tooltip */
    private static void initToolbarBtn(Action a, AbstractButton b) {
        Icon icon = (Icon) a.getValue(Action.SMALL_ICON);
        // When the action has an icon, the button text is cleared so only the icon shows. Buttons
        // without an icon keep their text and tooltip unchanged.
        if (icon != null) {
            b.setText("");
        	String sDesc = (String)a.getValue(Action.SHORT_DESCRIPTION);
        	if(sDesc == null || sDesc.trim().equals(""))
        		b.setToolTipText((String)a.getValue(Action.NAME));
        }
    }

    public static void addMEMenuItems(JMenu menu, SelectableAction... actions) {
		// The button group makes the radio items mutually exclusive, and each action listens to
		// its own item's selection changes.
		ButtonGroup grp = new ButtonGroup();
		for(int i =0; i < actions.length; i++) {
			SelectableAction curAction = actions[i];
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(curAction);
			item.addItemListener(curAction);
			menu.add(item);
			grp.add(item);
		}
	}

    public static void addMEToolbarItems(JToolBar toolbar, SelectableAction... actions) {
		// The same exclusive grouping is applied to toolbar toggle buttons built by
		// createToolbarToggleButton.
		ButtonGroup grp = new ButtonGroup();
		for(int i =0; i < actions.length; i++) {
		    JToggleButton item = createToolbarToggleButton(actions[i]);
			toolbar.add(item);
			grp.add(item);
		}
	}

    public static Icon createDisabledIcon(Icon parent) {
        if (parent == null)
            return null;
        // An ImageIcon's image is grayed directly. Any other icon is first painted, with no
        // component, into an ARGB buffer of its own width and height, and then grayed.
        if (parent instanceof ImageIcon)
            return new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)parent).getImage()));

        BufferedImage buf = new BufferedImage(
            parent.getIconWidth(), parent.getIconHeight(),
            BufferedImage.TYPE_INT_ARGB
        );
        Graphics g = buf.getGraphics();
        parent.paintIcon(null, g, 0, 0);
        g.dispose();
        return new ImageIcon(GrayFilter.createDisabledImage(buf));
    }

    public static Icon[] decorateIcons(MerlinData data, TVEntryPoint ep, IMerlinObj obj, Collection<? extends SimError> errors) {
        // The entry point's array holds the normal icon at index 0 and the disabled icon at index
        // 1, matching how decorateCellRenderer assigns them.
        Icon[] icons = ep.getIcons(data, obj);

        // Without errors, the entry point's icons pass through unchanged.
        if (errors.isEmpty())
            return icons;
        ErrorIconSet set = chooseErrorIcons(errors);
        // A present base icon gets the small badge added through the shared DecoratedIcon. A
        // missing base icon is replaced by the large warning or error icon alone.
        return new Icon[] { icons[0] != null ? set.enabled.setBaseIcon(icons[0]) : set.icon,
            icons[1] != null ? set.disabled.setBaseIcon(icons[1]) : set.icon
        };
    }

    private static ErrorIconSet chooseErrorIcons(Collection<? extends SimError> errors) {
        // Scanning starts at MODERATE, so only errors with a higher severity switch to the error
        // set; a list at MODERATE or lower keeps the warning set.
        SimError.Level level = SimError.Level.MODERATE;
        for (SimError err : errors)
            if (err.level.severity > level.severity) {
                level = err.level;
            }
        return level == SimError.Level.MODERATE ? s_warningIcon : s_errorIcon;
    }

    public static boolean decorateCellRenderer(MerlinData data, Object value, JLabel l, boolean selected, boolean hasFocus) {
        // The read lock is released in finally, which covers both the early false return and any
        // exception from the entry point.
        data.beginRead();
        try {
            Object obj = null;
            TVEntryPoint ep = Util.getEP(value);
            // A value with no tree entry point leaves the label untouched and returns false.
            if (ep == null)
                return false;
            IMerlinObj mo = (IMerlinObj) value;
            l.setText(ep.getName(data, mo));
            l.setFont(ep.getFont(data, mo));
            // Visibility drives the enabled state, so hidden objects show the disabled icon from
            // index 1.
            l.setEnabled(ep.isVisible(data, mo));
            Collection<? extends SimError> errors = ep.getErrors(data, mo);
            Icon[] icons = decorateIcons(data, ep, mo, errors);
            l.setIcon(icons[0]);
            l.setDisabledIcon(icons[1]);
            // formatErrors returns null when there are no messages, and setting that null clears
            // any tooltip left from an earlier render of this label.
            String toolTip = formatErrors(errors);
            l.setToolTipText(toolTip);         
            return true;
        } finally {
            data.endRead();
        }
    }

    private static String formatErrors(Collection<? extends SimError> errors) {
        if (errors.isEmpty())
            return null;

        String sRet = "";
        for (SimError err : errors) {
            // Errors with an empty cause add nothing. If every cause is empty, the method returns
            // null rather than an empty html string.
            if (err.cause.isEmpty())
                continue;
            if (!sRet.isEmpty())
                sRet += "<br>";
            // CRITICAL errors appear bold with an "Error:" prefix, and every other level appears
            // as "Warning:". For example, CRITICAL "x" then MODERATE "y" gives <html><b>Error:
            // x</b><br>Warning: y</html>.
            sRet += err.level == SimError.Level.CRITICAL ? "<b>Error: " : "Warning: ";
            sRet += err.cause;
            if(err.level == SimError.Level.CRITICAL) 
            	sRet += "</b>";
        }
        if (sRet.isEmpty())
            return null;
        return "<html>" + sRet + "</html>";
    }

    /** Displays a <code>UnitDouble</code> according to the settings in the
     * <code>UnitSystem</code> used in the <code>MerlinApp</code>
     */
    public static String format(UnitDouble ud) {
        // A type of -1 means the unit system has no category for this unit, so the value is
        // formatted in its own unit. Otherwise it is first converted to the application's chosen
        // unit for that category.
        int type = UnitSystem.getType(ud.getUnit());

        if (type == -1)
            return Global.format(ud);

        return Global.format(ud.convert(MerlinApp.getApp().getUnitSystem().getUnit(type)));
    }

    /** Creates a text tooltip spanning multiple lines...
     */
    public static void setLongTooltip(JComponent c, String s) {
    	// Newlines become HTML line breaks so the Swing tooltip shows the text on several lines.
    	s = s.replace("\n", "<br>");
		c.setToolTipText("<html>" + s + "</html>");
	}

    /** Counts the wrapped lines shown by the text component */
	public static int getWrappedLines(JTextComponent editor) {
        int lines = 0;
        // The root view's first child is the document's view. Each of that view's children is a
        // paragraph-level view whose child count is its number of wrapped rows, and those counts
        // are summed.
        View rootView = editor.getUI().getRootView(editor);
        rootView = rootView.getView(0); //skip the outer root view
        int len = rootView.getViewCount();
        for (int i=0; i < len; i++){
            View view = rootView.getView(i);
            int nlines = view.getViewCount();
            lines += nlines;
        }
        return lines;
    }

    public static String shorten(String s, int targetWidth, FontMetrics fonts) {
        int realWidth = fonts.stringWidth(s);
        // Text that already fits is returned whole, without an ellipsis.
        if (realWidth <= targetWidth)
            return s;
        String last = "";
        // Prefixes grow one character at a time with "..." appended, and the last one that still
        // fits is returned. If even the first character plus "..." is too wide, the result is the
        // empty string.
        for (int i = 1; i < s.length(); i++) {
            String next = s.substring(0, i) + "...";
            if (fonts.stringWidth(next) > targetWidth)
                return last;
            last = next;
        }
        return last;
    }

    public static JEditorPane newHTMLLabel() {
        JEditorPane ret = new JEditorPane("text/html", "");
        //Use the label font for the HTML body
        Font font = UIManager.getFont("Label.font");
        // A body rule copies the Swing label font family and size into the HTML stylesheet, so the
        // pane's text matches ordinary labels.
        String bodyRule = String.format("body { font-family: %s; font-size: %dpt; }",
                font.getFamily(), font.getSize());
        ((HTMLDocument)ret.getDocument()).getStyleSheet().addRule(bodyRule);
        // Being transparent and read-only makes the pane look like a label while it still renders
        // links and markup.
        ret.setOpaque(false);
        ret.setEditable(false);
        return ret;
    }

    /**
     * Holds the icons for one severity. The large icon is used when there is no base icon. Two
     * badge overlays, built from the small icon, are used with enabled and disabled base icons.
     */
    private static class ErrorIconSet {
        public final Icon icon;
        public final DecoratedIcon enabled, disabled;
        public ErrorIconSet(String largeIcon, String smallIcon) {
            icon = guiUtil.loadMerlinIcon(largeIcon);
            ImageIcon warn2 = guiUtil.loadMerlinIcon(smallIcon);
            enabled = new DecoratedIcon(warn2, 3);
            disabled = new DecoratedIcon(warn2, 3);
        }
    }

}
