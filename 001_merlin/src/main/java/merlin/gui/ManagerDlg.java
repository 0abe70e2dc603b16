/*
 * Provides a generic Swing dialog that lists the records supplied by a manager on the left, edits
 * the selected record in a pluggable editor in the centre, and can edit the manager itself at the
 * top. init must be called before the dialog is used: it installs the manager, editors and action
 * buttons and selects the first record. Selection changes pass from the inner JList through
 * RecordList to the dialog's valueChanged, which offers to save a modified record before loading
 * the next one into the editor. Commits run between pauseUpdates and resumeUpdates on the
 * MerlinData, and the delete action deletes on a background thread before refreshing the list
 * through the data's event queue.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Delete;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import melvotra.gui.DlgListener;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;

/**
 * T is the record type shown in the list, and MgrT is the collection that supplies, orders and
 * describes those records.
 */
public class ManagerDlg<T extends IMerlinObj, MgrT extends ManagerDlg.IManager<T>> extends guiDialog implements
        ListSelectionListener, DlgListener, Observer, ActionListener {

    /**
     * size gives the record count, getSorted returns the records in display order, and describe
     * gives the text shown for one record, both in the list and in the save prompt.
     */
    public interface IManager<T> {
        abstract int size();

        abstract String describe(T value);

        abstract Collection<T> getSorted();
    }

    private final JFrame d_owner;
    private final guiPanel d_mgrEdPanel;
    private final guiPanel d_actPanel;
    private final guiPanel d_edPanel;
    private final ListCellRenderer d_ren;

    /**
     * Action property name holding a keystroke; further keystrokes go under KEY followed by 1, 2
     * and so on, and init binds each of them on the record list.
     */
    public static final String KEY = "KEY";

    private MgrT d_mgr;
    private RecordList d_recs;
    private IEditor<T> d_editor;
    private IEditor<MgrT> d_mgrEditor;

    private MerlinData d_md;

    /**
     * Row whose record is loaded in the editor, or -1 when none is loaded; valueChanged compares
     * it with the list selection to tell a real change from a repeat.
     */
    protected int d_edix;

    /**
     * Builds only the layout and listeners; the manager and editors stay null until init, and the
     * renderer and selection handlers rely on them being set.
     */
    protected ManagerDlg(JFrame frame, String title) {
        super(frame, title, 11);
        d_owner = frame;
        d_mgr = null;
        d_editor = null;
        d_mgrEditor = null;
        d_md = null;

        d_ren = new ManagedListCellRen();

        d_recs = new RecordList();
        d_recs.addListener(this);
        d_edix = -1;
        addDlgListener(this);

        // Escape and the window close button both go to CloseListener instead of the inherited
        // cancel listener, so every way of closing reports the same status.
        CloseListener close = new CloseListener();
        KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        this.getRootPane().unregisterKeyboardAction(escape);
        this.getRootPane().registerKeyboardAction(close, escape, JComponent.WHEN_IN_FOCUSED_WINDOW);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        removeWindowListener(d_cancelListener);
        addWindowListener(close);

        Container dlgPane = getDialogPane();
        dlgPane.setLayout(new BorderLayout());
        d_mgrEdPanel = new guiPanel(new GridBagLayout());
        guiPanel lp = new guiPanel(new GridBagLayout());
        d_edPanel = new guiPanel(new GridBagLayout());
        dlgPane.add(d_mgrEdPanel, BorderLayout.NORTH);
        dlgPane.add(lp, BorderLayout.WEST);
        dlgPane.add(d_edPanel, BorderLayout.CENTER);

        d_actPanel = new guiPanel(new GridBagLayout());
        // Glue in row 100 takes the spare height, so the buttons that init adds in rows 0, 1, 2
        // and so on stay packed at the top.
        GridBagUtil.add(d_actPanel, Box.createGlue(), 0, 100, 1, 1, 0, 0, 0, 0, 0,
                1.0, 1.0);

        // The record list takes the extra space in the left column, and the action buttons sit
        // below it.
        GridBagUtil.add(lp, d_recs, 0, 0, 1, 1, 0, 0, 12, 12,
                1, 1.0, 1.0);
        GridBagUtil.add(lp, d_actPanel, 0, 1, 1, 1, 0, 0, 0, 12, 1,
                1.0, 0.0);
    }

    public MerlinData getMerlinData() {
        return d_md;
    }

    /**
     * Any action event sent to the dialog is handled like a close, reporting the same status as
     * CloseListener.
     */
    public void actionPerformed(ActionEvent e) {
        d_status = 16;
        this.fireButtonPressed(16);
    }

    private class CloseListener extends WindowAdapter implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            close();
        }

        public void windowClosing(WindowEvent e) {
            close();
        }

        private void close() {
            d_status = 16;
            fireButtonPressed(16);
        }
    }

    public RecordList getList() {
        return d_recs;
    }

    @SuppressWarnings("serial")
    protected class DeleteAction extends guiAction {
        public DeleteAction() {
            super(Intl.__("Delete..."));
            putValue(KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true));
            putValue(KEY + 1, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0, true));
        }

        public void actionPerformed(ActionEvent e) {

            // The row and its object are captured now because the list is read again only after
            // the deletion has finished on the other thread.
            final int ix = getList().getSelectedIx();
            final IMerlinObj sm = getList().getItem(ix);

            Runnable run = new Runnable() {
                public void run() {
                    // uiDelete runs on this background thread, so the list refresh is queued
                    // afterwards with pushEventOp rather than done here.
                    Delete.uiDelete(MerlinApp.getApp(), getMerlinData(), Arrays.asList(
                            new IMerlinObj[] { sm }));
                    // once this operation completes...

                    Runnable ui = new Runnable() {
                        public void run() {
                            // Holds the data's read lock while the hierarchy is checked and the
                            // list rebuilt; the finally block releases it even on the early
                            // return.
                            d_md.beginRead();
                            try {
                                if (d_md.hierarchy.getParent(sm) != null) {
                                    // the object still has a parent, so the list stays as it is
                                    return;
                                }

                                // mark as not modified since we are about to init() 
                                // which would otherwise ask to save.
                                d_editor.getEditorPanel().setModified(false);

                                // update the list of all items
                                getList().updateModelView(d_mgr);

                                // Selects the row above the deleted one, or row 0 when the first
                                // row went and records remain. E.g. deleting row 3 selects row 2;
                                // deleting row 0 of five selects row 0; deleting the only record
                                // gives -1.
                                int selix = (ix - 1 < 0) && (d_mgr.size() > 0) ? 0 : ix - 1;

                                getList().select(selix);

                                // This can only be true when row 0 was deleted and at least one
                                // record remains.
                                if (selix == ix) {
                                    //selecting same item will not force a getList valueChanged() event
                                    //so init d_editor manually.
                                    d_editor.init(getList().getItem(selix));
                                }
                            } finally {
                                d_md.endRead();
                            }

                        }
                    };
                    d_md.pushEventOp(false, ui);
                }
            };

            // actionPerformed returns at once; the deletion and the refresh happen later.
            new Thread(run).start();
        }
    }

    private class ManagedListCellRen extends DefaultListCellRenderer {
        /**
         * Both fonts are created once per renderer and reused for every row.
         */
        private Font d_italic = new Font("SansSerif", Font.ITALIC, 11);
        private Font d_plain = new Font("SansSerif", Font.PLAIN, 11);

        @SuppressWarnings("unchecked")
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            // Shows the manager's description of the record instead of its toString, and draws the
            // row loaded in the editor in italics while the editor has unsaved changes.
            Component c = super.getListCellRendererComponent(list, d_mgr.describe((T) value), index,
                    isSelected, cellHasFocus);
            boolean modifiedEditor = (index == d_edix) && d_editor.isModified();
            if (modifiedEditor) {
                c.setFont(d_italic);
            } else {
                c.setFont(d_plain);
            }
            return c;
        }
    }

    /**
     * Wraps a single-selection JList in a scroll pane and passes its selection events on to its
     * own listeners, which can be muted while the model is rebuilt.
     */
    public class RecordList extends guiPanel implements ListSelectionListener {
        private final JList<T> d_list;
        private final JScrollPane d_jsp;

        private final List d_listeners;
        /**
         * True only while updateModelView refills the model, so clearing and re-adding rows sends
         * no events on.
         */
        private boolean d_suppressNotify;

        @SuppressWarnings("unchecked")
        public RecordList() {
            d_list = new JList();
            d_list.addListSelectionListener(this);
            d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            d_jsp = new JScrollPane(d_list);
            d_jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            d_jsp.setPreferredSize(new Dimension(120, 180));
            this.setLayout(new BorderLayout());
            this.add(d_jsp, BorderLayout.CENTER);

            d_suppressNotify = false;
            d_listeners = new ArrayList();
        }

        public int getSelectedIx() {
            return d_list.getSelectedIndex();
        }

        public T getItem(int ix) {
            // DefaultListModel throws for an index outside 0..size-1, so callers holding a
            // selected index must handle -1 first.
            return d_list.getModel().getElementAt(ix);
        }

        public void select(int ix) {
            // JList fires nothing when the row is already selected, hence the direct call as well;
            // when both fire, the dialog ignores the second because d_edix already matches.
            d_list.setSelectedIndex(ix);
            // notify the listeners directly as well
            valueChanged();
        }

        public void select(T value) {
            d_list.setSelectedValue(value, true);
            // notify the listeners directly as well
            valueChanged();
        }

        /**
         * A fresh DefaultListModel is installed because updateModelView casts the model to that
         * class.
         */
        public void setModel(MgrT mgr, ListCellRenderer ren) {
            d_list.setCellRenderer(ren);
            d_list.setModel(new DefaultListModel());
            updateModelView(mgr);
        }

        @SuppressWarnings("unchecked")
        public void updateModelView(MgrT mgr) {
            DefaultListModel model = (DefaultListModel) d_list.getModel();
            // The selection and scroll position are saved before the model is cleared so they can
            // be restored after refilling.
            Object selevalue = d_list.getSelectedValue();
            int jspvalue = d_jsp.getVerticalScrollBar().getValue();

            d_suppressNotify = true;
            model.clear();
            for (T value : getModelColl(mgr)) {
                model.addElement(value);
            }
            d_suppressNotify = false;

            // The saved scroll value is capped at the new maximum because the list may have
            // shrunk.
            jspvalue = Math.min(jspvalue, d_jsp.getVerticalScrollBar().getMaximum());
            d_jsp.getVerticalScrollBar().setValue(jspvalue);

            // The old selection is kept if it is still listed; otherwise row 0 is picked. Setting
            // the selection is no longer muted, so the change is passed on to the dialog.
            if (model.contains(selevalue)) {
                d_list.setSelectedValue(selevalue, false);
            } else {
                d_list.setSelectedIndex(0);
            }
        }

        public void addListener(ListSelectionListener listener) {
            d_listeners.add(listener);
        }

        public void removeListener(Object listener) {
            d_listeners.remove(listener);
        }

        private void valueChanged() {
            int ix = d_list.getSelectedIndex();
            // Builds a non-adjusting event for the current row so the dialog's valueChanged acts
            // on it.
            valueChanged(new ListSelectionEvent(this, ix, ix, false));
        }

        public void valueChanged(ListSelectionEvent e) {
            if (d_suppressNotify) {
                return;
            }
            // Listeners are called in the order they were added.
            for (ListSelectionListener listener : (List<ListSelectionListener>) d_listeners) {
                listener.valueChanged(e);
            }
        }

        public int getNumItems() {
            return d_list.getModel().getSize();
        }
    }

    /**
     * Acts only when the selection differs from the edited row. If the editor holds unsaved
     * changes to a row the manager still has, the user is asked: Yes commits after validation, No
     * discards, and Cancel or failed validation moves the selection back. Otherwise the new
     * record, or null when nothing is selected, is loaded.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {
            return;
        }
        int ix = getList().getSelectedIx();

        if (d_edix == ix) {
            return;
        }

        int reply = JOptionPane.CANCEL_OPTION;
        // The range check skips the prompt when the edited row no longer exists in the manager.
        if ((-1 < d_edix && d_edix < d_mgr.size()) && d_editor.isModified()) {
            reply = showConfirm();
            switch (reply) {
            case JOptionPane.YES_OPTION:
                if (!handleYes()) {
                    handleCancel();
                    return;
                }
                break;
            case JOptionPane.NO_OPTION:
                break;
            default:
                handleCancel();
                return;
            }
            // Reached only after Yes with a successful commit, or after No: the newly selected
            // record is loaded.
            handleNo(ix);
            d_edix = ix;
            return;
        }

        // With no unsaved changes the new row is loaded directly, and -1 clears the editor by
        // passing null.
        if (ix > -1) {
            d_edix = ix;
            handleNo(ix);
        } else {
            d_edix = ix;
            d_editor.init(null);
        }
    }

    /**
     * Validates with error display and stops at the first error; on failure the edited row is
     * reselected and false tells callers to stay on it.
     */
    protected boolean handleYes() {
        T obj = getList().getItem(d_edix);

        if (!d_editor.getEditorPanel().validateData(true, true)) {
            d_recs.select(d_edix);
            return false; // yes selected, but validate failed
        }

        commit(obj);
        return true;
    }

    /**
     * Loads the record at ix, or null for -1, into the editor and records ix as the edited row.
     */
    protected void handleNo(int ix) {
        d_edix = ix;
        T obj = d_edix > -1 ? getList().getItem(d_edix) : null;
        d_editor.init(obj);
    }

    /**
     * Moves the selection back to the edited row; the event this causes is ignored because d_edix
     * already matches.
     */
    protected void handleCancel() {
        d_recs.select(d_edix);
    }

    /**
     * Returns a JOptionPane option constant; callers treat anything other than Yes or No,
     * including a closed prompt, as Cancel.
     */
    public int showConfirm() {
        T obj = getList().getItem(d_edix);
        return JOptionPane.showConfirmDialog(this, Intl.__("Save changes to: ") + d_mgr.describe(obj) + Intl.__("?"));
    }

    /**
     * OK saves the same way Apply does, without validation.
     */
    public void okPressed() {
        applyPressed();
    }

    public void cancelPressed() {

    }

    /**
     * With unsaved changes the same prompt as a row change is shown: Yes hides the dialog only if
     * validation passes, No reloads the stored record to drop the edits before hiding, and Cancel
     * keeps the dialog open.
     */
    public void closePressed() {
        if (d_editor.isModified()) {
            switch (showConfirm()) {
            case JOptionPane.YES_OPTION:
                if (handleYes()) {
                    handleNo(d_edix);
                    setVisible(false);
                } else {
                    handleCancel();
                }
                break;
            case JOptionPane.NO_OPTION:
                handleNo(d_edix);
                setVisible(false);
                break;
            default:
                handleCancel();
            }
        } else {
            setVisible(false); // preemptive close
        }
    }

    public void helpPressed() {

    }

    public void resetPressed() {

    }

    // saves the MerlinObj model for this object
    private void commit(T obj) {
        d_md.pauseUpdates();
        d_editor.commit(obj);
        d_md.resumeUpdates();
    }

    // save operation without validation
    public void applyPressed() {
        // Commits the selected record if its editor is modified, then the manager editor if there
        // is one, all within one pause of data updates; repaint redraws the rows, whose font
        // depends on the editor's modified state.
        d_md.pauseUpdates();
        if (d_editor.isModified()) {
            int ix = getList().getSelectedIx();
            T obj = getList().getItem(ix);
            d_editor.commit(obj);
            getList().repaint();
        }

        if (d_mgrEditor != null && d_mgrEditor.isModified()) {
            d_mgrEditor.commit(d_mgr);
        }
        d_md.resumeUpdates();
    }

    /**
     * Valid only if the record editor passes and, when present, the manager editor passes; the
     * manager editor is not checked once the record editor fails.
     */
    public boolean validateData(boolean displayErrors, boolean stopAtFirst) {
        boolean result = d_editor.getEditorPanel().validateData(displayErrors, stopAtFirst);
        boolean r2 = true;
        if (result && d_mgrEditor != null) {
            r2 = d_mgrEditor.getEditorPanel().validateData(displayErrors, stopAtFirst);
        }
        return result && r2;
    }

    /**
     * Shorthand for a dialog without a manager editor.
     */
    protected void init(MerlinData md, MgrT mgr, IEditor<T> editor, Action[] actions) {
        init(md, mgr, editor, null, actions);
    }

    /**
     * May be called again on the same dialog: the old editor stops being observed, and the list,
     * panels and action buttons are rebuilt for the new ones.
     */
    protected void init(MerlinData md, MgrT mgr, IEditor<T> editor, IEditor<MgrT> mgrEditor, Action[] actions) {
        d_md = md;
        // Detaches from the old editor so its changes no longer repaint this list.
        if (d_editor != null)
            d_editor.removeObserver(this);

        d_mgr = mgr;
        d_editor = editor;
        d_mgrEditor = mgrEditor;

        d_recs.setModel(d_mgr, d_ren);

        if (d_mgrEditor != null) {
            d_mgrEditor.init(d_mgr);
        }

        // d_edix is reset so selecting row 0 counts as a change and loads the first record; with
        // no records nothing is selected.
        d_edix = -1;
        if (d_mgr.size() > 0) {
            d_recs.select(0);
        }

        d_actPanel.removeAll();
        // E.g. DeleteAction stores Delete under KEY and Backspace under KEY1, so both are bound
        // before the lookup under KEY2 returns null and the button is added in row i.
        for (int i = 0; i < actions.length; i++) {
            int j = 0;
            // bind every keystroke stored under KEY, KEY1, KEY2, ... then add the button
            while (true) {
                String key = (j == 0) ? KEY : KEY + j;
                j++;

                KeyStroke stroke = (KeyStroke) actions[i].getValue(key);
                if (stroke == null) {
                    JButton btn = new JButton(actions[i]);
                    GridBagUtil.add(d_actPanel, btn, 0, i, 1, 1, 0, 0, 6, 0, 2, 1.0, 0.0);
                    break;
                }
                // need configurable key event handler...but this works for now
                String act = "released";
                d_recs.d_list.getActionMap().put(act, actions[i]);
                d_recs.d_list.getInputMap().put(stroke, act);
            }
        }

        // Panels are emptied first so repeated init calls do not stack old editors.
        d_mgrEdPanel.removeAll();
        if (d_mgrEditor != null)
            GridBagUtil.add(d_mgrEdPanel, d_mgrEditor.getEditorPanel(), 0, 0, 1, 1, 0, 0, 12, 0,
                    1, 1.0, 1.0, 18);

        d_edPanel.removeAll();
        GridBagUtil.add(d_edPanel, d_editor.getEditorPanel(), 0, 0, 1, 1, 0, 0, 0, 0, 1,
                1.0, 1.0, 18);
        d_editor.addObserver(this); // this enables our model updates to match editor changes in real time
        // pack sizes the dialog to the newly added editor panels.
        pack();
    }

    /**
     * Called when the observed editor reports a change; the repaint lets the renderer switch the
     * edited row to italics.
     */
    public void update(Observable observable, Object obj) {
        d_recs.repaint();
    }

    // This method can be overriden 
    protected Collection<? extends T> getModelColl(MgrT mgr) {
        // By default lists the manager's sorted collection; subclasses can override this to narrow
        // or reorder the listed records.
        return mgr.getSorted();
    }
}
