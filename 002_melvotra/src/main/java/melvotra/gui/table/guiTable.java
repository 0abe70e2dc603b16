package melvotra.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.gui.AbstractCommand;
import melvotra.gui.Command;
import melvotra.gui.ContextMenuModel;
import melvotra.gui.Validateable;
import melvotra.units.UnitDouble;
import melvotra.util.Global;

/**
 * The library's table: rows sortable by one column (ascending or descending) without touching
 * the model, clipboard copy, cut and paste of tab separated text (growing a growable model as
 * the pasted block needs), commands to insert, remove and move rows, per column editability, an
 * optional "add row" at the bottom, and a context menu.
 *
 * The sort is a snapshot (SortMod) taken when the order or column is set and again after rows
 * are removed; rows added later are shown after the sorted ones, in model order. Insert and move
 * do nothing while the table is sorted, since the order shown is not the model's.
 *
 * Options (ORed): SORTABLE (a header click sorts by that column), CLIPBOARD (Ctrl+C, Ctrl+X,
 * Ctrl+V), CONTEXT_MENU, RESIZABLE (paste may add rows and columns), ADD_ROW (a last "*" row:
 * a value entered there appends a row).
 */
public class guiTable extends JTable implements ContextMenuModel, Validateable
{
	/**
	 * Bit flags, combined with |.
	 */
	public static final int SORTABLE = 1;
	public static final int CLIPBOARD = 2;
	public static final int CONTEXT_MENU = 4;
	public static final int RESIZABLE = 8;
	public static final int ADD_ROW = 16;

	private final int d_options;
	/**
	 * JTable's constructor may call the overrides below before field initializers have run, hence
	 * their null checks on this field.
	 */
	private final SortMod d_sortMod = new SortMod();
	private int d_sortOrder = SortMod.NONE;
	private int d_sortColumn = 0;
	/** Rows in the sort snapshot */
	private int d_sortedRows = 0;
	private final Set<Integer> d_readOnlyColumns = new HashSet<Integer>();

	private InsertRowCmd d_insertRowCmd;
	private RemoveRowCmd d_removeRowCmd;
	private MoveRowCmd d_moveRowUpCmd;
	private MoveRowCmd d_moveRowDownCmd;

	public guiTable(TableModel model, int options)
	{
		super(model);
		d_options = options;

		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// a clipboard table selects cell blocks like a spreadsheet, others select rows
		if ((options & CLIPBOARD) != 0)
			setCellSelectionEnabled(true);
		// A typed key gives focus to the cell editor, so typing goes straight into the cell.
		setSurrendersFocusOnKeystroke(true);
		// An edit is committed when focus leaves the table, e.g. to a button of the dialog.
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		if ((options & SORTABLE) != 0)
			installHeaderSorting();
		if ((options & CLIPBOARD) != 0)
			installClipboardKeys();
		if ((options & CONTEXT_MENU) != 0)
			addMouseListener(new melvotra.gui.ContextMenuListener(this));
	}

	//---------------------------------------------------------------------
	// Sorting
	//---------------------------------------------------------------------

	/** @param order SortMod order: 0 none, 1 ascending, 2 descending */
	public void setSortOrder(int order)
	{
		d_sortOrder = order;
		resort();
	}

	public int getSortOrder()
	{
		return d_sortOrder;
	}

	/** Sorts by the model column */
	public void setSortColumn(int column)
	{
		d_sortColumn = column;
		resort();
	}

	public int getSortColumn()
	{
		return d_sortColumn;
	}

	public boolean isSorted()
	{
		return d_sortOrder != SortMod.NONE;
	}

	/** Takes a new sort snapshot; the selected model rows stay selected */
	public void resort()
	{
		// The edit is dropped, not committed, since its row may move under the editor.
		if (isEditing())
			getCellEditor().cancelCellEditing();
		// Read before the new snapshot, while view rows still map through the old order.
		int[] selected = getSelectedModelRows();
		takeSortSnapshot();

		ListSelectionModel sel = getSelectionModel();
		// Adjusting makes the re-selection reach listeners as one change.
		sel.setValueIsAdjusting(true);
		sel.clearSelection();
		for (int modelRow : selected)
		{
			int viewRow = convertRowIndexToView(modelRow);
			if (viewRow >= 0)
				sel.addSelectionInterval(viewRow, viewRow);
		}
		sel.setValueIsAdjusting(false);
		repaint();
		if (getTableHeader() != null)
			getTableHeader().repaint();
	}

	public int convertRowIndexToModel(int viewRowIndex)
	{
		if (d_sortMod == null)
			return viewRowIndex;
		return d_sortMod.getModelIndex(viewRowIndex);
	}

	public int convertRowIndexToView(int modelRowIndex)
	{
		if (d_sortMod == null || modelRowIndex < 0)
			return modelRowIndex;
		int view = d_sortMod.getSortIndex(modelRowIndex);
		// rows added after the sort snapshot keep their model position
		return view < 0 ? modelRowIndex : view;
	}

	private int[] getSelectedModelRows()
	{
		int[] rows = getSelectedRows();
		List<Integer> result = new ArrayList<Integer>();
		for (int r : rows)
		{
			// The add row has no model row.
			if (isAddRow(r))
				continue;
			result.add(convertRowIndexToModel(r));
		}
		int[] out = new int[result.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = result.get(i);
		return out;
	}

	public void tableChanged(TableModelEvent e)
	{
		super.tableChanged(e);
		// An unsorted table has no snapshot to update.
		if (d_sortMod == null || d_sortOrder == SortMod.NONE)
			return;
		// removed rows invalidate the snapshot; added rows are shown after the sorted ones
		if (e.getType() == TableModelEvent.DELETE || getModel().getRowCount() < d_sortedRows)
			takeSortSnapshot();
		repaint();
	}

	/** Sorts again without touching the selection */
	private void takeSortSnapshot()
	{
		TableModel model = getModel();
		int order = d_sortOrder;
		// A column out of range, e.g. after columns were removed, sorts as unsorted.
		if (d_sortColumn < 0 || d_sortColumn >= model.getColumnCount())
			order = SortMod.NONE;
		d_sortMod.sort(model, d_sortColumn, order);
		// Row count at the snapshot; tableChanged compares against it to notice removed rows.
		d_sortedRows = order == SortMod.NONE ? 0 : model.getRowCount();
	}

	private void installHeaderSorting()
	{
		JTableHeader header = getTableHeader();
		if (header == null)
			return;
		header.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				int viewCol = columnAtPoint(e.getPoint());
				if (viewCol < 0)
					return;
				// Model column, so the sort stays with the column when the user drags it
				// elsewhere.
				int col = convertColumnIndexToModel(viewCol);
				// a click on the sorted column cycles ascending, descending, unsorted
				if (col == d_sortColumn)
				{
					// (1 + 1) % 3 = 2 descending, (2 + 1) % 3 = 0 unsorted, (0 + 1) % 3 = 1
					// ascending.
					d_sortOrder = (d_sortOrder + 1) % 3;
				}
				else
				{
					d_sortColumn = col;
					// Another column always starts ascending.
					d_sortOrder = SortMod.ASCENDING;
				}
				resort();
			}
		});
	}

	//---------------------------------------------------------------------
	// Add row and editability
	//---------------------------------------------------------------------

	/** True if the table shows an add row (ADD_ROW option and a model that may grow) */
	public boolean canAddRow()
	{
		if ((d_options & ADD_ROW) == 0)
			return false;
		TableModel m = getModel();
		// Only a guiDefaultTableModel knows its limits; other models never show an add row.
		return m instanceof guiDefaultTableModel && ((guiDefaultTableModel)m).canAddRow();
	}

	/** True if the view row is the add row */
	public boolean isAddRow(int row)
	{
		// The add row is the view row just past the model's rows, so it stays last whatever the
		// sort.
		return canAddRow() && row == getModel().getRowCount();
	}

	public int getRowCount()
	{
		int rows = super.getRowCount();
		// JTable calls this while being built, before the options are set
		if (d_readOnlyColumns != null && canAddRow())
			rows++;
		return rows;
	}

	public Object getValueAt(int row, int column)
	{
		// The add row shows empty cells.
		if (isAddRow(row))
			return null;
		return super.getValueAt(row, column);
	}

	/** A value entered in the add row appends a row first (null adds nothing) */
	public void setValueAt(Object value, int row, int column)
	{
		if (isAddRow(row))
		{
			// An empty entry in the add row adds no row.
			if (value == null || "".equals(value))
				return;
			((DefaultTableModel)getModel()).addRow(new Object[getModel().getColumnCount()]);
		}
		// After the append the add row's index names the new model row, which also shows last
		// while sorted.
		super.setValueAt(value, row, column);
	}

	/** Sets whether the cells of the (model) column may be edited */
	public void setColumnEditable(int column, boolean editable)
	{
		if (editable)
			d_readOnlyColumns.remove(column);
		else
			d_readOnlyColumns.add(column);
	}

	public boolean isCellEditable(int row, int column)
	{
		int modelCol = convertColumnIndexToModel(column);
		// A read-only column stays read-only even in the add row.
		if (d_readOnlyColumns.contains(modelCol))
			return false;
		if (isAddRow(row))
			return true;
		return super.isCellEditable(row, column);
	}

	/** Sets each column's width to fit its header and cells */
	public void autoSizeColumns()
	{
		for (int c = 0; c < getColumnCount(); c++)
		{
			TableColumn column = getColumnModel().getColumn(c);
			// At least 20 pixels wide.
			int width = 20;
			TableCellRenderer hr = column.getHeaderRenderer();
			if (hr == null && getTableHeader() != null)
				hr = getTableHeader().getDefaultRenderer();
			if (hr != null)
			{
				// Row -1 marks the header cell.
				Component comp = hr.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, -1, c);
				width = Math.max(width, comp.getPreferredSize().width);
			}
			// Includes the add row, whose cells are empty.
			for (int r = 0; r < getRowCount(); r++)
			{
				Component comp = prepareRenderer(getCellRenderer(r, c), r, c);
				width = Math.max(width, comp.getPreferredSize().width);
			}
			// Room for the grid line and 8 pixels of padding: a 60 pixel header with spacing 1
			// gives 69.
			width += getIntercellSpacing().width + 8;
			column.setPreferredWidth(width);
		}
	}

	/**
	 * Commits the cell being edited.
	 * @return false if the editor holds an invalid entry (it stays open).
	 */
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		if (!isEditing())
			return true;
		// Without allowModify an open edit cannot be committed and counts as not valid.
		if (allowModify)
			return getCellEditor().stopCellEditing();
		return false;
	}

	//---------------------------------------------------------------------
	// Clipboard
	//---------------------------------------------------------------------

	private void installClipboardKeys()
	{
		// The platform's menu shortcut key, e.g. Cmd on macOS, Ctrl elsewhere.
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_C, mask), "guiTable.copy", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				copy();
			}
		});
		bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_X, mask), "guiTable.cut", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				cut();
			}
		});
		bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_V, mask), "guiTable.paste", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				paste();
			}
		});
	}

	private void bindKey(KeyStroke ks, String name, AbstractAction action)
	{
		// Bound in both maps so the keys also work while a cell editor has focus.
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, name);
		getInputMap(JComponent.WHEN_FOCUSED).put(ks, name);
		getActionMap().put(name, action);
	}

	/**
	 * Copies the selected cells (the rectangle from the first to the last selected row and
	 * column) as text: cells separated by tabs, rows ended by newlines; an empty cell is empty
	 * text.
	 */
	public void copy()
	{
		int[] rows = getSelectedRows();
		int[] cols = getSelectedColumns();
		if (rows.length == 0)
			return;
		// With rows selected and no column selection, whole rows are copied.
		if (cols.length == 0 || getRowSelectionAllowed() && !getColumnSelectionAllowed())
		{
			cols = new int[getColumnCount()];
			for (int i = 0; i < cols.length; i++)
				cols[i] = i;
		}
		StringBuilder sb = new StringBuilder();
		for (int r : rows)
		{
			// The add row is never copied.
			if (isAddRow(r))
				continue;
			for (int i = 0; i < cols.length; i++)
			{
				if (i > 0)
					sb.append(ClipboardTableModel.COL_SEPARATOR);
				Object v = getValueAt(r, cols[i]);
				if (v != null)
					sb.append(v instanceof UnitDouble ? Global.format((UnitDouble)v) : v.toString());
			}
			sb.append(ClipboardTableModel.ROW_SEPARATOR);
		}
		StringSelection sel = new StringSelection(sb.toString());
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
	}

	/** Copies the selected cells, then empties the editable ones */
	public void cut()
	{
		// Copy first: it reads the cells before they are emptied.
		copy();
		int[] rows = getSelectedRows();
		int[] cols = getSelectedColumns();
		if (cols.length == 0 || getRowSelectionAllowed() && !getColumnSelectionAllowed())
		{
			cols = new int[getColumnCount()];
			for (int i = 0; i < cols.length; i++)
				cols[i] = i;
		}
		for (int r : rows)
		{
			if (isAddRow(r))
				continue;
			for (int c : cols)
				if (isCellEditable(r, c))
					setValueAt(null, r, c);
		}
	}

	/**
	 * Pastes the clipboard's text (tab separated cells, newline separated rows) with its top left
	 * cell at the first selected row and column (column 0 if no column is selected). A block that
	 * runs past the table adds rows and columns if the model may grow; cells outside the model
	 * otherwise are dropped. The cells are written as text, whatever the column's class.
	 */
	public void paste()
	{
		// Committed first, or closing the editor later would write its text over the pasted cell.
		if (isEditing())
			getCellEditor().stopCellEditing();

		int row = getSelectedRow();
		int col = getSelectedColumn();
		if (row < 0)
			row = 0;
		if (col < 0)
			col = 0;

		String text = getClipboardText();
		if (text == null)
			return;

		// grow the model to take the block
		int[] size = blockSize(text);
		// Example: a 3 by 2 block pasted at row 4, column 1 needs 7 rows and 3 columns.
		ensureSize(row + size[0], col + size[1]);

		// Writes through ViewModel, so cells land where they show on screen while sorted or with
		// moved columns.
		new ClipboardTableModel(new ViewModel()).paste(row, col);
		repaint();
	}

	private static String getClipboardText()
	{
		try
		{
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable content = cb.getContents(null);
			if (content == null || !content.isDataFlavorSupported(DataFlavor.stringFlavor))
				return null;
			return (String)content.getTransferData(DataFlavor.stringFlavor);
		}
		catch (Exception e)
		{
			// An unreadable clipboard pastes nothing.
			return null;
		}
	}

	/** Rows and columns of a block of text as ClipboardTableModel reads it */
	private static int[] blockSize(String text)
	{
		// Limit -1 keeps trailing empty parts; "a\tb\nc\n" gives 2 rows of at most 2 columns.
		String[] lines = text.split(ClipboardTableModel.ROW_SEPARATOR, -1);
		int rows = lines.length;
		// a final newline ends the last row, it adds none
		if (rows > 0 && lines[rows - 1].length() == 0)
			rows--;
		int cols = 0;
		for (int i = 0; i < rows; i++)
		{
			String[] cells = lines[i].split(ClipboardTableModel.COL_SEPARATOR, -1);
			int n = cells.length;
			// A final tab ends the row without adding a column: "a\t" is 1 column.
			if (n > 1 && cells[n - 1].length() == 0)
				n--;
			cols = Math.max(cols, n);
		}
		return new int[] { rows, cols };
	}

	/**
	 * With the RESIZABLE option, adds rows and columns to the model up to the sizes given, as far
	 * as its limits allow.
	 */
	private void ensureSize(int rows, int cols)
	{
		TableModel m = getModel();
		// Without the RESIZABLE option the model keeps its size and overflowing cells are dropped.
		if ((d_options & RESIZABLE) == 0 || !(m instanceof DefaultTableModel))
			return;
		DefaultTableModel dm = (DefaultTableModel)m;
		guiDefaultTableModel gm = m instanceof guiDefaultTableModel ? (guiDefaultTableModel)m : null;
		// Columns are added all or none.
		if (cols > dm.getColumnCount() && (gm == null || gm.canHaveColumns(cols)))
			dm.setColumnCount(cols);
		int target = rows;
		if (gm != null)
			while (target > dm.getRowCount() && !gm.canHaveRows(target))
				target--;
		if (target > dm.getRowCount())
			dm.setRowCount(target);
	}

	/**
	 * The table as seen on screen (sorted rows, moved columns) as a TableModel; writing a cell writes the model
	 * cell shown there.
	 */
	private class ViewModel extends javax.swing.table.AbstractTableModel
	{
		public int getRowCount()
		{
			// The model's count, so the add row is never a paste target.
			return getModel().getRowCount();
		}

		public int getColumnCount()
		{
			return guiTable.this.getColumnCount();
		}

		public Object getValueAt(int r, int c)
		{
			return getModel().getValueAt(convertRowIndexToModel(r), convertColumnIndexToModel(c));
		}

		public void setValueAt(Object value, int r, int c)
		{
			// Cells past the edge are dropped, not added.
			if (r < getRowCount() && c < getColumnCount())
				getModel().setValueAt(value, convertRowIndexToModel(r), convertColumnIndexToModel(c));
		}
	}

	//---------------------------------------------------------------------
	// Row commands
	//---------------------------------------------------------------------

	public InsertRowCmd getInsertRowCommand()
	{
		if (d_insertRowCmd == null)
			d_insertRowCmd = new InsertRowCmd();
		return d_insertRowCmd;
	}

	public RemoveRowCmd getRemoveRowCommand()
	{
		if (d_removeRowCmd == null)
			d_removeRowCmd = new RemoveRowCmd();
		return d_removeRowCmd;
	}

	public Command getMoveRowUpCommand()
	{
		if (d_moveRowUpCmd == null)
			d_moveRowUpCmd = new MoveRowCmd(true);
		return d_moveRowUpCmd;
	}

	public Command getMoveRowDownCommand()
	{
		if (d_moveRowDownCmd == null)
			d_moveRowDownCmd = new MoveRowCmd(false);
		return d_moveRowDownCmd;
	}

	/**
	 * Removes the selected rows from the model; the row now at the first removed position is
	 * selected, so repeated removal goes on down the table.
	 */
	public void removeSelectedRows()
	{
		// The edit is dropped, since its row may be removed.
		if (isEditing())
			getCellEditor().cancelCellEditing();
		TableModel m = getModel();
		if (!(m instanceof DefaultTableModel))
			return;
		DefaultTableModel dm = (DefaultTableModel)m;
		int[] viewRows = getSelectedRows();
		if (viewRows.length == 0)
			return;
		int firstView = Integer.MAX_VALUE;
		List<Integer> modelRows = new ArrayList<Integer>();
		for (int r : viewRows)
		{
			if (isAddRow(r))
				continue;
			// Lowest view row removed; the row that takes its place is selected afterwards.
			firstView = Math.min(firstView, r);
			modelRows.add(convertRowIndexToModel(r));
		}
		if (modelRows.isEmpty())
			return;
		// remove from the bottom up so the other indices stay valid
		Integer[] sorted = modelRows.toArray(new Integer[0]);
		Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--)
			dm.removeRow(sorted[i]);

		clearSelection();
		// The view row selected below is taken in the new order.
		if (isSorted())
			takeSortSnapshot();
		int rows = dm.getRowCount();
		if (rows > 0)
		{
			// Example: rows 3 and 4 of 5 removed leave 3 rows, so row 2 is selected.
			int sel = Math.min(firstView, rows - 1);
			setRowSelectionInterval(sel, sel);
		}
		repaint();
	}

	/** Inserts an empty row at the selection; does nothing in a sorted table or a full model */
	public class InsertRowCmd extends AbstractCommand
	{
		public InsertRowCmd()
		{
			super(Intl.__("Insert Row"), null);
		}

		public void execute()
		{
			super.execute();
			TableModel m = getModel();
			// While sorted, the row shown at the selection is not the model's row there.
			if (isSorted() || !(m instanceof DefaultTableModel))
				return;
			if (m instanceof guiDefaultTableModel && !((guiDefaultTableModel)m).canAddRow())
				return;
			// Committed before row indices change.
			if (isEditing())
				getCellEditor().stopCellEditing();
			DefaultTableModel dm = (DefaultTableModel)m;
			int row = getSelectedRow();
			// With no selection, or the add row selected, the row is appended.
			if (row < 0 || row > dm.getRowCount())
				row = dm.getRowCount();
			dm.insertRow(row, new Object[dm.getColumnCount()]);
		}
	}

	/** Removes the selected rows */
	public class RemoveRowCmd extends AbstractCommand
	{
		public RemoveRowCmd()
		{
			super(Intl.__("Remove Rows"), null);
		}

		public void execute()
		{
			super.execute();
			removeSelectedRows();
		}
	}

	/**
	 * Moves the selected rows one up or down, the selection with them; does nothing in a sorted
	 * table or when the block is already at the edge.
	 */
	public class MoveRowCmd extends AbstractCommand
	{
		private final boolean d_up;

		public MoveRowCmd(boolean up)
		{
			super(up ? Intl.__("Move Up") : Intl.__("Move Down"), null);
			d_up = up;
		}

		public void execute()
		{
			super.execute();
			TableModel m = getModel();
			if (isSorted() || !(m instanceof DefaultTableModel))
				return;
			if (isEditing())
				getCellEditor().stopCellEditing();
			DefaultTableModel dm = (DefaultTableModel)m;
			int[] rows = getSelectedRows();
			List<Integer> list = new ArrayList<Integer>();
			for (int r : rows)
				if (!isAddRow(r))
					list.add(r);
			if (list.isEmpty())
				return;
			// The block from the first to the last selected row moves as one, unselected rows
			// between included.
			int first = list.get(0), last = list.get(list.size() - 1);
			for (int r : list)
			{
				first = Math.min(first, r);
				last = Math.max(last, r);
			}
			// The add row is not counted, so a block never moves into it.
			if (d_up ? first <= 0 : last >= dm.getRowCount() - 1)
				return;
			// moveRow's target is the new index of the block's first row: rows 3 to 5 go to 2 when
			// moved up, to 4 when moved down.
			int to = d_up ? first - 1 : first + 1;
			dm.moveRow(first, last, to);
			// The selection follows the block; view and model rows match as the table is unsorted.
			setRowSelectionInterval(to, to + last - first);
			int[] cols = getSelectedColumns();
			// Selects every column so the moved rows show as selected in a table that selects cell
			// blocks.
			if (cols.length == 0 && getColumnCount() > 0)
				setColumnSelectionInterval(0, getColumnCount() - 1);
		}
	}

	//---------------------------------------------------------------------
	// Context menu
	//---------------------------------------------------------------------

	/** Menu of the table's commands, for the CONTEXT_MENU option; null otherwise */
	public JPopupMenu getContextMenu(MouseEvent e)
	{
		// A disabled table shows no menu.
		if ((d_options & CONTEXT_MENU) == 0 || !isEnabled())
			return null;

		// a right click outside the selection selects the row clicked
		if (e.getComponent() == this)
		{
			int row = rowAtPoint(e.getPoint());
			if (row >= 0 && !isRowSelected(row))
				setRowSelectionInterval(row, row);
		}

		JPopupMenu menu = new JPopupMenu();
		menu.add(menuItem(Intl.__("Cut"), new Runnable() { public void run() { cut(); } }));
		menu.add(menuItem(Intl.__("Copy"), new Runnable() { public void run() { copy(); } }));
		menu.add(menuItem(Intl.__("Paste"), new Runnable() { public void run() { paste(); } }));
		menu.addSeparator();
		boolean hasSel = getSelectedRowCount() > 0;
		JMenuItem insert = cmdItem(getInsertRowCommand());
		// Insert needs no selection: without one it appends.
		insert.setEnabled(!isSorted());
		menu.add(insert);
		JMenuItem remove = cmdItem(getRemoveRowCommand());
		remove.setEnabled(hasSel);
		menu.add(remove);
		JMenuItem up = cmdItem(getMoveRowUpCommand());
		up.setEnabled(hasSel && !isSorted());
		menu.add(up);
		JMenuItem down = cmdItem(getMoveRowDownCommand());
		down.setEnabled(hasSel && !isSorted());
		menu.add(down);
		return menu;
	}

	private static JMenuItem menuItem(String name, final Runnable r)
	{
		JMenuItem item = new JMenuItem(name);
		item.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				r.run();
			}
		});
		return item;
	}

	private static JMenuItem cmdItem(final Command cmd)
	{
		return menuItem(cmd.name(), new Runnable()
		{
			public void run()
			{
				cmd.execute();
			}
		});
	}

	//---------------------------------------------------------------------
	// Unit cells
	//---------------------------------------------------------------------

	/** Shows a UnitDouble as number and unit */
	public static class UnitDoubleRenderer extends DefaultTableCellRenderer
	{
		public UnitDoubleRenderer()
		{
			setHorizontalAlignment(RIGHT);
		}

		protected void setValue(Object value)
		{
			if (value instanceof UnitDouble)
				setText(Global.format((UnitDouble)value));
			else
				setText(value == null ? "" : value.toString());
		}
	}

	/**
	 * Edits a UnitDouble as text in the editor's unit: "2" is 2 of the default unit, "2 min" is
	 * converted to it; an empty cell is null. An entry that is not a number, or has a unit that
	 * does not fit, keeps the editor open with a red border.
	 */
	public static class UnitDoubleEditor extends DefaultCellEditor
	{
		private final Unit d_unit;
		private UnitDouble d_value;

		public UnitDoubleEditor(Unit defaultUnit)
		{
			super(new JTextField());
			d_unit = defaultUnit;
			((JTextField)getComponent()).setHorizontalAlignment(JTextField.RIGHT);
		}

		public Unit getDefaultUnit()
		{
			return d_unit;
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
													 int row, int column)
		{
			JTextField tf = (JTextField)super.getTableCellEditorComponent(table, value, isSelected, row, column);
			// Black resets the red border of a refused entry in an earlier cell.
			tf.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			// Cleared so a value from an earlier cell never carries over.
			d_value = null;
			String text = "";
			if (value instanceof UnitDouble)
			{
				UnitDouble ud = (UnitDouble)value;
				if (UnitDouble.areCompatible(ud.getUnit(), d_unit))
					ud = ud.convert(d_unit);
				// Only the number is shown; the editor's unit is implied.
				text = Global.format(ud.getValueNoUnit());
			}
			tf.setText(text);
			return tf;
		}

		public boolean stopCellEditing()
		{
			JTextField tf = (JTextField)getComponent();
			String text = tf.getText().trim();
			try
			{
				if (text.length() == 0)
					d_value = null;
				else
				{
					UnitDouble ud = Global.parseUnitDouble(text, d_unit);
					// A value whose unit does not fit the editor's unit is kept in its own unit.
					d_value = UnitDouble.areCompatible(ud.getUnit(), d_unit) ? ud.convert(d_unit) : ud;
				}
			}
			catch (ParseException e)
			{
				tf.setBorder(BorderFactory.createLineBorder(Color.RED));
				// Returning false keeps the editor open for the user to correct the entry.
				return false;
			}
			// The table then reads the value parsed here through getCellEditorValue.
			return super.stopCellEditing();
		}

		public Object getCellEditorValue()
		{
			return d_value;
		}
	}
}
