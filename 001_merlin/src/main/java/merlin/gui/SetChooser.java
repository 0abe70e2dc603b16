/*
 * Shows a chosen subset of one class's objects from a hierarchy root as an HTML link, and lets the
 * user edit that subset in a dialog with Any/Choose radio buttons and a checkbox table. The chosen
 * set has three states: null means mixed, empty means any, and otherwise it holds the chosen
 * objects. The available objects are the root's deep members of the class that pass the filter,
 * sorted by name. They are recomputed whenever a data event affects that class, and chosen objects
 * that are no longer available are dropped. When the dialog closes with a result of 1, that result
 * replaces the set, marks the panel modified and touches the comm.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.Modifiable;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.table.guiTable;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IObjectFilter;
import melvotra.util.IdentityHashSet;

/**
 * Maybe replace with a ListPtrGadget?
 */
@SuppressWarnings("serial")
public class SetChooser<T extends IMerlinObj> extends guiPanel implements Modifiable, IEventObserver {

  /**
   * Source of the data events; this panel registers itself as their observer in the constructor.
   */
  private final MerlinData                          d_data;
  private       boolean                             d_modified    = false;

  private final JEditorPane                         d_editor;
  private final String                              d_desc;
  private final String                              d_emptyDesc;
  private final Composite<? extends ICompElement>   d_root;
  private final Class<T>                            d_clazz;
  private final IObjectFilter<T>                    d_filter;

  /**
   * The sorted list built by updateAvailable. updateDesc reads it, so it must be set before the
   * description is first built.
   */
  private       List<T>                             d_availObjs;
  //null means mixed, empty means any
  private       Set<T>                              d_objs;

  /**
   * @param desc Description of whole thing
   * @param emptyDesc Description for nothing selected
   * @param root Hierarchy object to use for pathnames
   * @param filter Filter to restrict objects, or null to allow all objects
   */
  public SetChooser(MerlinData data, String desc, String emptyDesc,
      Composite<? extends ICompElement> root, Class<T> clazz, IObjectFilter<T> filter)
  {
    d_data = data;
    d_desc = desc;
    d_emptyDesc = emptyDesc;
    d_root = root;
    d_clazz = clazz;
    // The panel starts in the "any" state (empty set), not in the mixed state.
    d_objs = Collections.emptySet();
    // A null filter is replaced by one that accepts everything, so getAllAvailableObjs never has
    // to check for null.
    d_filter = (filter != null ? filter : new AcceptAll<T>());

    d_editor = guiUtil.newHTMLLabel();
    d_editor.addHyperlinkListener(new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          // Link clicks on a disabled panel are ignored.
          if (d_editor.isEnabled()) {
            edit();
          }
        }
      }});

    GridBagHelper gbh = new GridBagHelper(this);
    gbh.addRow(new Object[]{d_editor,1.0});
    gbh.finalizeRows();

    // updateAvailable runs after registration and fills d_availObjs before updateDesc reads it.
    d_data.getEvents().addObserver(this);
    updateAvailable();
  }

  private void edit() {
    // The dialog's parent is the nearest enclosing Window, found by walking up the component
    // ancestors.
    Window parent = (Window)SwingUtilities.getAncestorOfClass(Window.class, this);
    ObjDlg<T> dlg = new ObjDlg<T>(parent, d_desc, d_root);
    dlg.setObjs(d_availObjs, d_objs);
    // Any result other than 1 counts as a cancel and leaves the set unchanged.
    if (dlg.doModal() != 1) return;
    setObjs(dlg.getObjs());
    // setObjs clears d_modified, so the flag must be set after it or the edit would not register.
    d_modified = true;
    getComm().touch(this);
  }

  @Override
  public void update(Events e) {
    // Only events that affect the chosen class trigger a recompute.
    if (e.isAffected(d_clazz)) updateAvailable();
  }

  /**
   * Updates available set and drops chosen objects that are no longer available.
   */
  protected void updateAvailable() {
    d_availObjs = getAllAvailableObjs();
    // The mixed (null) and any (empty) states are left alone. Otherwise the set is copied so that
    // retainAll does not change the set handed to setObjs. For example, chosen {A,B} with
    // available {A,C} leaves {A}.
    if (d_objs != null && !d_objs.isEmpty()) {
      d_objs = new IdentityHashSet<T>(d_objs);
      d_objs.retainAll(d_availObjs);
    }
    updateDesc();
  }

  @Override
  public void setModified(boolean v) {
    // Keeps the local flag and the base panel's state in step.
    d_modified = v;
    super.setModified(v);
  }
  @Override
  public boolean isModified() {return d_modified;}

  private List<T> getAllAvailableObjs() {
    List<T> result = new ArrayList<T>();
    // Objects for which the filter's shouldFilter returns true are left out.
    for (T curObj : d_root.getDeepMembers(d_clazz)) {
      if (!d_filter.shouldFilter(curObj)) result.add(curObj);
    }
    Collections.sort(result, ObjSorter.INSTANCE);
    return result;
  }

  /**
   * Takes null for mixed. The flag is cleared because this loads a value into the panel rather
   * than recording a user edit.
   */
  public void setObjs(Set<T> objs) {
    d_objs = objs;
    updateDesc();
    d_modified = false;
  }

  public Set<T> getObjs() {return d_objs;}

  protected void updateDesc() {
    String desc;
    // The text is chosen by state: "[mixed]", the empty description in brackets, or the chosen
    // names sorted and joined with "; ". For example, {beta, Alpha} gives "Alpha; beta".
    if (d_objs == null) {
      desc = Intl.__("[mixed]");
    } else if (d_objs.isEmpty()) {
      desc = String.format("[%s]",d_emptyDesc);
    } else {
      List<T> allObjs = new ArrayList<T>(d_objs);
      Collections.sort(allObjs, ObjSorter.INSTANCE);
      desc = "";
      int numAppended = 0;
      for (T curObj : allObjs) {
        if (!desc.isEmpty()) desc += "; ";
        desc += MerlinUtil.getName(curObj);
      }
    }

    // The text is shortened with a limit of 100, measured with the editor's font metrics. When it
    // is cut, the full text goes into the tooltip.
    String shortDesc =
        guiUtil.shorten(desc, 100, d_editor.getFontMetrics(d_editor.getFont()));
    boolean isShortened = !shortDesc.equals(desc);

    // The text is wrapped as a link only when objects are available. Plain text fires no hyperlink
    // event, so the dialog cannot be opened when there is nothing to choose. The href value itself
    // is never used.
    boolean enableControl = (!d_availObjs.isEmpty());
    if (enableControl) shortDesc = "<html><a href=\"blank\">"+shortDesc+"</a></html>";
    d_editor.setText(shortDesc);
    if (isShortened) d_editor.setToolTipText(desc);
    else d_editor.setToolTipText(null);
  }

  /**
   * Draws the header of the checkbox column using its own selected state, not the header value. It
   * also listens on the table header, so a click anywhere on the header toggles it and fires its
   * action listeners.
   */
  @SuppressWarnings("serial")
  private static class BooleanRenderer extends JCheckBox implements TableCellRenderer, MouseListener
  {
    private final static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

    public BooleanRenderer() {
      super();
      setHorizontalAlignment(CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column)
    {
      if (table != null) {
        JTableHeader header = table.getTableHeader();
        if (header != null) {
          // Removing before adding keeps exactly one registration, although this runs on every
          // header paint.
          header.removeMouseListener(this);
          header.addMouseListener(this);
        }
      }
      return this;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
      // doClick toggles the selection and fires action events, with no visible press delay.
      doClick(0);
    }

    @Override public void mouseEntered(MouseEvent e) {}
    @Override public void mouseExited(MouseEvent e) {}

    @Override public void mousePressed(MouseEvent e) {}
    @Override public void mouseReleased(MouseEvent e) {}

  }

  private static class ObjDlg<T extends IMerlinObj> extends guiDialog {

    private final guiRadioButton d_anyBtn;
    private final guiRadioButton d_chooseBtn;
    private final guiTable d_table;
    private final BooleanRenderer d_enabledRend;
    private final Composite<? extends ICompElement>  d_root;

    public ObjDlg(Window parent, String title, Composite<? extends ICompElement> root) {
      // The ObjDlg dialog is built with the parent window, the chooser's description as its title,
      // and the value 9 passed to guiDialog.
      super(parent, title, 9);
      d_root = root;

      d_anyBtn = new guiRadioButton(Intl.__("Any"));
      d_chooseBtn = new guiRadioButton(Intl.__("Choose"));
      // The group makes the two radio buttons mutually exclusive; no reference to it is needed
      // afterwards.
      new guiButtonGroup(new AbstractButton[]{d_anyBtn, d_chooseBtn});

      ObjTableModel model = new ObjTableModel();
      model.setColumnCount(2);
      d_table = new guiTable(model, JTable.AUTO_RESIZE_OFF);
      d_table.setRowSelectionAllowed(true);
      d_table.setColumnSelectionAllowed(false);
      d_table.setShowVerticalLines(false);
      d_enabledRend = new BooleanRenderer();
      // A one-element array, so that the checkbox listener and the cell renderer share one mutable
      // flag.
      final boolean[] showPath = {false};

      TableColumn enabledCol = d_table.getColumnModel().getColumn(0);
      // The header value is only a placeholder, because BooleanRenderer ignores it.
      enabledCol.setHeaderValue(Boolean.FALSE);
      enabledCol.setHeaderRenderer(d_enabledRend);
      enabledCol.setCellRenderer(d_table.getDefaultRenderer(Boolean.class));
      enabledCol.setCellEditor(d_table.getDefaultEditor(Boolean.class));

      TableColumn objCol = d_table.getColumnModel().getColumn(1);
      objCol.setHeaderValue(title);

      MouseAdapter ma = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          // The name column is not editable, so a left click on a name toggles that row's
          // checkbox. A null value counts as false, so it becomes true.
          if (SwingUtilities.isLeftMouseButton(e) && d_table
              .columnAtPoint(e.getPoint()) == 1) { // name column
            int row = d_table.rowAtPoint(e.getPoint());
            Boolean value = (Boolean)d_table.getValueAt(row, 0);
            d_table.setValueAt(value != null ? !value : true, row, 0);
          }
        }
      };
      d_table.addMouseListener(ma);

      objCol.setCellRenderer(new DefaultTableCellRenderer() {
        @Override
        public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
          Component res = super.getTableCellRendererComponent(table, value, isSelected,
              hasFocus, row, column);
          // The shown text comes from format, so the "Show groups" box only needs a repaint to
          // switch views.
          setText(format((IMerlinObj)value, showPath[0], d_root));
          return res;
        }
      });
      // Used as a reentrancy guard. Select-all sets every row, and each change fires tableChanged;
      // that listener fails tryAcquire and skips recomputing the header on every row.
      final Semaphore lock = new Semaphore(1);
      d_enabledRend.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          if (!lock.tryAcquire()) return;
          for (int i=0; i<d_table.getModel().getRowCount(); i++) {
            d_table.setValueAt(d_enabledRend.isSelected(), i, 0);
          }
          lock.release();
          // The header is repainted because the renderer's state has changed.
          d_table.getTableHeader().repaint();//update partial check
        }});
      d_table.getModel().addTableModelListener(new TableModelListener() {
        @Override
        public void tableChanged(TableModelEvent e) {
          if (!lock.tryAcquire()) return;
          if (e.getColumn() == 0) {
            // The header box is checked only when every row is ticked. An empty table counts as
            // all ticked (0 == 0).
            boolean selAll = areAllEnabled();
            d_enabledRend.setSelected(selAll);
            d_table.getTableHeader().repaint();
          }
          lock.release();
        }});

      final guiLabel countLbl = new guiLabel("test");
      countLbl.setFont(countLbl.getFont().deriveFont(Font.BOLD));
      // Recounts on every model change, including the row changes from setObjs, so the placeholder
      // text "test" is replaced once rows are loaded.
      d_table.getModel().addTableModelListener(new TableModelListener() {@Override
      public void tableChanged(TableModelEvent e) {
        int selCount = getEnabledCount();
        String text = (selCount == 1 ? Intl.__("1 object selected.") :
          String.format(Intl.__("%d objects selected."),selCount));
        countLbl.setText(text);
      }
      });
      final guiCheckBox showPathBox = new guiCheckBox(Intl.__("Show groups"));
      showPathBox.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          showPath[0] = showPathBox.isSelected();
          d_table.repaint();
        }});

      LinkStatus.link(d_chooseBtn, new Component[]{d_table,countLbl,showPathBox});

      JScrollPane scroller = new JScrollPane(d_table);
      scroller.setPreferredSize(new Dimension(150,120));

      GridBagHelper gbh = new GridBagHelper(getDialogPane());
      gbh.addRow(new Object[]{d_anyBtn});
      gbh.addRow(new Object[]{d_chooseBtn});
        gbh.indent();
        gbh.addRow(new Object[]{scroller,new double[]{1,1}});
        gbh.addRow(new Object[]{countLbl});
        gbh.addRow(new Object[]{showPathBox});

      // Narrows the checkbox column to fit its header.
      enabledCol.sizeWidthToFit();

      setResizable(true);
    }

    private static <T extends IMerlinObj> String format(T obj, boolean showPath, Composite<? extends ICompElement> root) {
      MerlinData data = MerlinApp.getApp().getData();
      String str;
      // Joins the names along the path from root to obj with "->", skipping entries that are not
      // merlin objects or have no name. For example, a path of an unnamed root, then "G", then "X"
      // gives "G->X".
      if (showPath) {
        Object[] arr = data.hierarchy.getPath(obj, root, false);
        str = "";
        for (int i=0; i<arr.length; i++) {
          Object curObj = arr[i];
          if (!(curObj instanceof IMerlinObj)) continue;
          String name = MerlinUtil.getName((IMerlinObj)curObj);
          if (name == null || name.isEmpty()) continue;
          if (!str.isEmpty()) str += "->";
          str += name;
        }
      } else {
        str = MerlinUtil.getName(obj);
      }
      return str;
    }

    /**
     * Sets none enabled if the given set is null, and all enabled
     * if it's empty.
     */
    public void setObjs(List<T> avail, Set<T> objs) {
      // Rows follow the order of the available list. Column 0 always receives a Boolean, which
      // getObjs relies on when it unboxes.
      DefaultTableModel model = (DefaultTableModel)d_table.getModel();
      model.setRowCount(avail.size());
      for (int i=0; i<avail.size(); i++) {
        T curObj = avail.get(i);
        model.setValueAt(objs != null && (objs.isEmpty() || objs.contains(curObj)),  i, 0);
        model.setValueAt(curObj, i, 1);
      }
      // For the mixed state both radio buttons are set to false, which matches getObjs returning
      // null when neither is selected.
      if (objs == null) {
        d_anyBtn.setSelected(false);
        d_chooseBtn.setSelected(false);
      } else if (objs.isEmpty()) {
        d_anyBtn.setSelected(true);
      } else {
        d_chooseBtn.setSelected(true);
      }
    }

    public Set<T> getObjs() {
      // Any takes priority and yields the empty set, which means "any".
      if (d_anyBtn.isSelected()) return Collections.emptySet();
      if (d_chooseBtn.isSelected()) {
        // Collects the ticked rows into an identity-based set.
        Set<T> set = new IdentityHashSet<T>();
        TableModel model = d_table.getModel();
        for (int i=0; i<model.getRowCount(); i++) {
          boolean enabled = (Boolean)model.getValueAt(i, 0);
          if (enabled) set.add((T)model.getValueAt(i, 1));
        }
        return set;
      }
      //neither button selected
      return null;
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
      // Choose with no row ticked would come back as an empty set, which means any.
      if (d_chooseBtn.isSelected() && getEnabledCount() == 0) {
        // A warning is shown only when requested, but the data is rejected either way.
        if (showWarn) showMessageBox(Intl.__("Choose at least one object."));
        return false;
      }
      return super.validateData(showWarn, allowModify);
    }

    private boolean areAllEnabled() {
      // An empty table counts as all enabled.
      return getEnabledCount() == d_table.getRowCount();
    }

    private int getEnabledCount() {
      int enabled = 0;
      for (int i=0; i<d_table.getRowCount(); i++) {
        Boolean value = (Boolean)d_table.getValueAt(i, 0);
        if (value != null && value.booleanValue()) enabled++;
      }
      return enabled;
    }

    /**
     * Only the checkbox column can be edited; names are toggled through the mouse adapter instead.
     */
    private static class ObjTableModel extends DefaultTableModel {
      @Override
      public boolean isCellEditable(int row, int column) {
        return column == 0;
      }
    }

  }

  /**
   * A shared comparator that sorts case-insensitively by name, so "alpha" sorts before "Beta".
   */
  private static class ObjSorter<T extends IMerlinObj> implements Comparator<T> {
    public static final ObjSorter INSTANCE = new ObjSorter();

    @Override
    public int compare(T o1, T o2) {
      MerlinData data = MerlinApp.getApp().getData();
      int res = MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
      // Objects with equal names compare as equal and keep their order in the stable sort.
      return res;
    }
  }

  /**
   * Never filters anything out.
   */
  private static class AcceptAll<T> implements IObjectFilter<T> {
    @Override
    public boolean shouldFilter(T obj) {
      return false;
    }
  }

}
