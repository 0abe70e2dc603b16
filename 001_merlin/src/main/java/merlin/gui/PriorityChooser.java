/*
 * Shows an ordered list of references to objects of class d_clazz found under a root composite as
 * one hyperlinked line of names, and lets the user reorder that list in a modal table dialog. The
 * available objects are rebuilt at construction, when the filter or sorter changes, and when model
 * events affect d_clazz. They are the root's deep members minus those the filter flags, sorted by
 * d_sorter, and the current priority is then trimmed to them. Clicking the link opens EditDlg; an
 * accepted, changed order becomes the new priority and marks the panel modified.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import melvotra.gui.GridBagHelper;
import melvotra.gui.Modifiable;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IObjectFilter;

/**
 * The priority chooser allows the ordering of references to objects in a Merlin
 * model hierarchy.
 */
public class PriorityChooser<T extends IMerlinObj> extends guiPanel implements Modifiable, IEventObserver {
    private final MerlinData       d_data;
    private boolean                d_modified = false;
    private final JEditorPane      d_editor;

    private final String           d_desc, d_emptyDesc;

    private final Composite<? extends ICompElement> d_root;
    private final Class<T>         d_clazz;
    /**
     * Current priority order; starts as an empty list, and null stands for a mixed selection.
     */
    private List<T>                d_objs;
    /**
     * Objects the user may choose from, in d_sorter order; updateDesc reads it, so it must be set
     * first, which the constructor ensures by calling updateAvailable after the label exists.
     */
    private List<T>                d_availObjs;
    private IObjectFilter<T>       d_filter;
    private Comparator<T>          d_sorter;

    public PriorityChooser(MerlinData data, String desc, String emptyDesc, Composite<? extends ICompElement> rootComp,
            Class<T> clazz, IObjectFilter<T> filter) {
        d_data = data;
        d_desc = desc;
        d_emptyDesc = emptyDesc;
        d_root = rootComp;
        d_clazz = clazz;
        d_sorter = ObjSorter.INSTANCE;
        d_objs = Collections.emptyList();
        // A null filter is replaced by one that excludes nothing, so d_filter is never null.
        d_filter = filter == null ? new AcceptAll<>() : filter;

        d_editor = guiUtil.newHTMLLabel();
        d_editor.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent evt) {
                // Editing starts only on an activated link and only while the label is enabled;
                // updateDesc adds the link only when there are available objects.
                if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED && d_editor.isEnabled())
                    edit();
            }
        });
        GridBagHelper gbc = new GridBagHelper(this);
        gbc.addRow(new Object[] { d_editor, 1.0 });
        gbc.finalizeRows();

        d_data.getEvents().addObserver(this); // get any changes in objects and
                                              // update the display.

        updateAvailable();
    }

    /**
     * Re-sorts the available objects with the new comparator and refreshes the label; the order of
     * the current priority itself is kept.
     */
    public void setSorter(Comparator<T> sorter) {
        d_sorter = sorter;
        updateAvailable();
    }

    /**
     * Edits the list, update the priority if the user accepts any changes.
     */
    private void edit() {
        // Builds the dialog's starting list: the current priority in its order, then each
        // available object not already in it, in sorter order. For example, priority [B] with
        // available [A, B, C] gives [B, A, C]; a null (mixed) priority contributes nothing.
        List<T> list = new ArrayList<>(d_availObjs.size());
        if (null != d_objs)
            list.addAll(d_objs);
        for (T obj : d_availObjs)
            if (d_objs == null || !d_objs.contains(obj))
                list.add(obj);
        Window parent = (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
        EditDlg<T> dlg = new EditDlg<>(parent, d_desc, d_root, d_clazz, d_sorter, list);
        // Any dialog result other than 1 leaves the priority untouched.
        if (dlg.doModal() != 1)
            return;

        List<T> newList = dlg.get();
        // An accepted but unchanged order counts as no edit, so the modified flag stays as it was.
        if (newList.equals(list))
            return;

        // The new priority holds every available object, not only the previously prioritized ones,
        // because the dialog returns all of its rows.
        setPriority(newList);

        // Must follow setPriority, which resets d_modified to false.
        d_modified = true;
        getComm().touch(this);
    }

    // -------------------------------------------------------------------------
    // -- IEventObserver interface
    // -------------------------------------------------------------------------

    @Override
    public void update(Events evts) {
        // Only events touching the chosen class trigger a rebuild.
        if (evts.isAffected(d_clazz))
            updateAvailable();
    }

    // -------------------------------------------------------------------------
    // -- Modifiable interface
    // -------------------------------------------------------------------------

    public void updateAvailable() {
        d_availObjs = getAllAvailableObjs();
        // Drops priority entries that are no longer available, e.g. priority [C, A] with available
        // [A, B] becomes [A]. The list is copied first so a list handed to setPriority is not
        // changed in place; empty and null (mixed) priorities are left as they are.
        if (d_objs != null) {
            if (!d_objs.isEmpty()) {
                d_objs = new ArrayList<>(d_objs);
                d_objs.retainAll(d_availObjs);
            }
        }
        updateDesc();
    }

    @Override
    public void setModified(boolean mod) {
        // Keeps the local flag, which isModified reports, in step with the base panel's state.
        d_modified = mod;
        super.setModified(mod);
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }

    // ------------------------------------------------------------------------
    // -- Getters/Setters
    // ------------------------------------------------------------------------

    /**
     * Set a filter for the objects that can be referenced
     */
    public void setFilter(IObjectFilter<T> filt) {
        if (filt == null)
            filt = new AcceptAll<>();
        // Setting the same filter instance again skips the rebuild.
        if (d_filter == filt)
            return;
        d_filter = filt;
        updateAvailable();
    }

    /**
     * Returns a list of all available objects.
     */
    @SuppressWarnings("unchecked")
    private List<T> getAllAvailableObjs() {
        // shouldFilter returning true excludes an object; the rest are sorted with d_sorter, so
        // the order comes from the sorter rather than the hierarchy.
        List<T> list = new ArrayList<>();
        for (T obj : d_root.getDeepMembers(d_clazz))
            if (!d_filter.shouldFilter(obj))
                list.add(obj);
        Collections.sort(list, d_sorter);
        return list;
    }

    /**
     * Set the display list of objects, pass null for a mixed selection.
     */
    public void setPriority(List<T> list) {
        // Stored by reference; the modified flag is cleared because this counts as loading a
        // value, and edit sets the flag again afterwards.
        d_objs = list;
        updateDesc();
        d_modified = false;
    }

    /**
     * Returns the display list of objects, will be null for a mixed selection.
     */
    public List<T> getPriority() {
        return d_objs;
    }

    protected void updateDesc() {
        // create the new description
        String desc = null;
        // Three cases: null shows the translated mixed marker, empty shows the empty description
        // in brackets, otherwise names are joined with "; ", e.g. "A; B; C".
        if (d_objs == null)
            desc = Intl.__("[mixed]");
        else if (d_objs.isEmpty()) {
            desc = "[" + d_emptyDesc + "]";
        } else {
            desc = "";
            for (IMerlinObj obj : d_objs) {
                if (!desc.isEmpty())
                    desc += "; ";
                desc += MerlinUtil.getName(obj);
            }
        }

        // shorten if too large
        String tip = desc;
        // Shortens the text to 100 using the label's font metrics; only when this changed the text
        // does the full text become the tooltip.
        desc = guiUtil.shorten(tip, 100, d_editor.getFontMetrics(d_editor.getFont()));
        boolean hasTip = !desc.equals(tip);
        // add hyperlink color if we can edit
        if (!d_availObjs.isEmpty())
            desc = "<html><a href=\"blank\">" + desc + "</a></html>";
        // set the string and tooltip
        d_editor.setText(desc);
        if (hasTip)
            d_editor.setToolTipText(tip);
        else
            d_editor.setToolTipText(null);
    }

    // ------------------------------------------------------------------------
    // -- internal classes
    // ------------------------------------------------------------------------

    private static class AcceptAll<T> implements IObjectFilter<T> {
        @Override
        public boolean shouldFilter(T e) {
            // Never excludes anything.
            return false;
        }

    }

    private static class ObjSorter<T extends IMerlinObj> implements Comparator<T> {
        public static final ObjSorter INSTANCE = new ObjSorter();

        @Override
        public int compare(T o1, T o2) {
            MerlinApp.getApp().getData();

            String n1 = MerlinUtil.getName(o1);
            String n2 = MerlinUtil.getName(o2);
            // Compares display names ignoring case, so "alpha" and "Alpha" compare equal.
            int c = n1.compareToIgnoreCase(n2);
            // objects with equal names compare as equal and keep their
            // relative order in the stable sort.
            return c;
        }
    }

    /**
     * Modal dialog with a one-column table of the objects. The row count is fixed at construction,
     * so set and get always deal with that many entries. The column is not editable, so the order
     * changes only through the move and sort buttons.
     */
    private static class EditDlg<T extends IMerlinObj> extends guiDialog {
        private final guiTable      d_table;
        private Composite<? extends ICompElement> d_root;

        public EditDlg(Window owner, String desc, Composite<? extends ICompElement> rootComp, Class<T> clazz,
                final Comparator<T> sorter, List<T> list) {
            super(owner, desc, 9);
            setResizable(true);
            d_root = rootComp;

            final JButton upBtn = new JButton(Intl.__("Move Up"));
            upBtn.addActionListener(new PriorityButtonListener(-1));
            final JButton downBtn = new JButton(Intl.__("Move Down"));
            downBtn.addActionListener(new PriorityButtonListener(1));
            JButton sortBtn = new JButton(Intl.__("Sort top-down"));
            sortBtn.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Sorts the rows currently shown with the same comparator used for the
                    // available list, replacing any manual moves.
                    List<T> list = EditDlg.this.get();
                    Collections.sort(list, sorter);
                    EditDlg.this.set(list);
                }

            });
            guiDefaultTableModel model = new guiDefaultTableModel(list.size(), 1, false, list.size(), false, 1);
            model.setColumnClass(clazz);
            d_table = new guiTable(model, 16);
            d_table.getColumnModel().getColumn(0).setHeaderValue(desc); // column name
            // Renders each cell by the object's display name rather than by toString.
            d_table.setDefaultRenderer(clazz, new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                        int row, int col) {
                    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
                    setText(MerlinUtil.getName((IMerlinObj) value));
                    return this;
                }
            });
            d_table.setColumnEditable(0, false);

            JScrollPane scroll = new JScrollPane(d_table);

            GridBagHelper gbc = new GridBagHelper(getDialogPane());
            gbc.addFilledRow(scroll);
            gbc.addRow(new Object[] { upBtn, GridBagHelper.Anchor.CENTER, downBtn, GridBagHelper.Anchor.CENTER });
            gbc.addRow(new Object[] { sortBtn, 0, GridBagHelper.Anchor.CENTER });
            gbc.finalizeRows();

            set(list);
            d_table.autoSizeColumns();

            // Sets the table area's preferred height to 200 pixels while keeping its natural
            // width.
            scroll.setPreferredSize(new Dimension(scroll.getPreferredSize().width, 200));

            d_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

                @Override
                public void valueChanged(ListSelectionEvent e) {
                    updateButtonStates(upBtn, downBtn);
                }
            });
            // No row is selected yet, so both move buttons start disabled.
            updateButtonStates(upBtn, downBtn);
        }

        private void updateButtonStates(JButton upBtn, JButton downBtn) {
            boolean hasSel = d_table.getSelectedRowCount() > 0;
            upBtn.setEnabled(hasSel);
            downBtn.setEnabled(hasSel);
        }

        /**
         * Set the object list to the given list.
         */
        public void set(List<T> list) {
            guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
            // Overwrites rows 0 to list.size()-1; the list must be as long as the table, because
            // the row count never changes.
            for (int i = 0; i < list.size(); ++i)
                model.setValueAt(list.get(i), i, 0);
        }

        /**
         * Get the list of objects in the order shown in the table.
         */
        @SuppressWarnings("unchecked")
        public List<T> get() {
            List<T> list = new ArrayList<>(d_table.getModel().getRowCount());
            // Reads every row from top to bottom into a new list, so callers may sort or change it
            // freely.
            for (int r = 0; r != d_table.getModel().getRowCount(); ++r)
                list.add((T) d_table.getModel().getValueAt(r, 0));
            return list;
        }

        private class PriorityButtonListener implements ActionListener {

            private final int d_dir;

            /**
             * Create new PriorityButtonListener for given direction, -1 is
             * "up", 1 is "down".
             */
            public PriorityButtonListener(int dir) {
                d_dir = dir;
            }

            @SuppressWarnings("unchecked")
            @Override
            public void actionPerformed(ActionEvent e) {
                // The buttons are enabled only while rows are selected, so rows is not empty here.
                // The selected objects are removed and reinserted as one contiguous block at
                // offset.
                int rows[] = d_table.getSelectedRows();
                List<T> list = EditDlg.this.get();

                Arrays.sort(rows);
                int offset;
                if (d_dir == -1) {
                    offset = rows[0] - 1;
                } else // d_dir == 1
                {
                    // For rows [1, 2] moving down, offset is 2 - 2 + 2 = 2, so the block is
                    // reinserted at 2 and occupies rows 2 and 3, one step lower. Moving up uses
                    // the row before the first selected one, e.g. rows [2, 3] give 1.
                    offset = rows[rows.length - 1] - rows.length + 2;
                }

                // Keeps the block inside the list: for size 5 and rows [3, 4] moving down, offset
                // 4 is clamped to 5 - 2 = 3, so the block stays at the end. A selection with gaps
                // such as [0, 3] moving up becomes rows 0 and 1.
                if (offset < 0)
                    offset = 0;
                else if (offset >= list.size() - rows.length)
                    offset = list.size() - rows.length;

                List<T> rem = new ArrayList<>(rows.length);
                for (int row : rows)
                    rem.add(list.get(row));
                list.removeAll(rem);

                list.addAll(offset, rem);
                EditDlg.this.set(list);

                // Reselects the moved block so repeated clicks keep moving the same objects.
                d_table.setRowSelectionInterval(offset, offset + rem.size() - 1);
            }

        }

        private static class SortableObj<T> implements Comparable<SortableObj<T>> {
            private final T obj;

            /**
             * Create instance
             */
            public SortableObj(T obj) {
                this.obj = obj;
            }

            @Override
            public int compareTo(SortableObj<T> o) {
                return 0;
            }
        }

    }

}
