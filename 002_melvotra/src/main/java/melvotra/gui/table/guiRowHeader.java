package melvotra.gui.table;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import melvotra.gui.ContextMenuListener;

/**
 * Extension of JTable which displays a row header next to another <code>JTable</code>.
 */
public class guiRowHeader extends JTable {

	private guiTable d_mainTable;

	private TableColumn d_column;

	private TableColumnModel d_columnModel;

	private Dimension d_size;

	private final RowHeaderSelectionListener d_rowHeaderSelList;

	private final MainTableSelectionListener d_mainTableSelList;

	/**
	 * 
	 * Constructs a <code>guiRowHeader</code> for the <code>guiTable</code>
	 * passed in.
	 *
	 * @param mainTable
	 *            The table to get the data from.
	 */
	public guiRowHeader(guiTable mainTable) {

		// The model must be set before d_mainTable is assigned; getRowCount() therefore returns 0
		// during construction instead of dereferencing null.
		setModel(new guiRowHeaderModel());
		d_mainTable = mainTable;

		// Built while the table has no Graphics, so getColumn().getPreferredWidth() is the column
		// default; getPreferredScrollableViewportSize() refreshes it on each call.
		d_size = new Dimension(getColumn().getPreferredWidth(), getRowHeight());

		// Companion data model is aware of changes in the rows themselves.
		getModel().removeTableModelListener(this);

		// Set up Renderer
		setDefaultRenderer(Object.class, getTableHeader()
				.getDefaultRenderer());
		// Replaces the header renderer installed just above; each cell reuses the table header's
		// renderer so row numbers look like column headers.
		setDefaultRenderer(Object.class, new TableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {

				// Get the header renderer and configure it
				JComponent component = (JComponent) getTableHeader()
						.getDefaultRenderer().
						getTableCellRendererComponent(table, value, isSelected,
								hasFocus, row, column);
				// The 3 pixel left inset keeps the number off the header's left edge.
				component.setBorder(new EmptyBorder(0, 3, 0, 0));
				component.setEnabled(isEnabled());

				return component;
			}
		});

		//CRAZY Consider if we should stopEditing when focus lost or mouse
		// usage is detected.
		addFocusListener(new FocusAdapter() {


			// Clicking into the row header commits any edit in progress on the main table, so the
			// edited value is kept before selection moves.
			public void focusGained(FocusEvent e) {		
				TableCellEditor cellEditor = d_mainTable.getCellEditor();
				if (cellEditor != null) {
					cellEditor.stopCellEditing();
				}
			}
		});

		addMouseListener(new ContextMenuListener(mainTable));
		
		
		//TODO Is this really needed?
		//Set up selection listeners
		d_rowHeaderSelList = new RowHeaderSelectionListener();
		d_mainTableSelList = new MainTableSelectionListener();
		
		// Listens to both row and column selection of the header, so any header selection change
		// is mirrored into the main table.
		getSelectionModel().addListSelectionListener(d_rowHeaderSelList);
		getColumnModel().getSelectionModel().
				addListSelectionListener(d_rowHeaderSelList);

		// Any selection made directly in the main table clears the header's own selection through
		// MainTableSelectionListener.
		mainTable.getSelectionModel().
				addListSelectionListener(d_mainTableSelList);
		d_mainTable.getColumnModel().getSelectionModel().
		addListSelectionListener(d_mainTableSelList);
				
	} // Ends guiRowHeader constructor

	/**
	 * Listener for changes to the row header selection that
	 * will forward the changes to the associated <code>guiTable</code>.
	 */
	private class RowHeaderSelectionListener implements ListSelectionListener {
		/**
		 * Main table listeners are detached first; otherwise clearSelection and
		 * addRowSelectionInterval would fire MainTableSelectionListener, which clears this
		 * header's selection mid-loop.
		 */
		public void valueChanged(ListSelectionEvent e) {
			d_mainTable.getSelectionModel().
					removeListSelectionListener(d_mainTableSelList);
			d_mainTable.getColumnModel().getSelectionModel().
					removeListSelectionListener(d_mainTableSelList);
			// Rebuilt from scratch each time so the main table's rows equal the header's selected
			// rows exactly.
			d_mainTable.clearSelection();			
			
			//FIXME Consider whether to make a single call to set row selection interval
			//to reduce the number of selection change events.
			
			//FIXME If this destroys multiple selections because it calls add several
			// times this an be handled by turning selection off before changing selection
			// and updating it when done.
			
			for (int row : getSelectedRows()) {
				d_mainTable.addRowSelectionInterval(row, row);				
			}

			// Select the entire row
			//TODO Consider making this an option.
			d_mainTable.setColumnSelectionInterval(0, 
					d_mainTable.getColumnCount()-1);
			
			// Reattached only after the whole row and column selection is set, so later main table
			// changes sync again.
			d_mainTable.getSelectionModel().
			addListSelectionListener(d_mainTableSelList);
			d_mainTable.getColumnModel().getSelectionModel().
			addListSelectionListener(d_mainTableSelList);	        	
		}
	}
		
	
	private class MainTableSelectionListener implements ListSelectionListener {
		/**
		 * Header listener is detached so clearSelection here does not trigger
		 * RowHeaderSelectionListener and wipe the main table selection just made.
		 */
		public void valueChanged(ListSelectionEvent e) {
			getSelectionModel().removeListSelectionListener(d_rowHeaderSelList);
			getColumnModel().getSelectionModel().removeListSelectionListener(d_rowHeaderSelList);
			clearSelection();

			getSelectionModel().addListSelectionListener(d_rowHeaderSelList);
			getColumnModel().getSelectionModel().addListSelectionListener(d_rowHeaderSelList);
		}
	}	

	public void tableChanged(TableModelEvent e) {
		// Immediately defer to the superclass.
		super.tableChanged(e);
	} // Ends tableChanged()

	/**
	 * Turns off focusability.
	 */
	public boolean isFocusable() {
		//FIXME RowHeader should be focusable, otherwise
		// focus does not transfer properly.
		return false;
	}

	/**
	 * Returns the column used for the row numbers.
	 */
	private TableColumn getColumn() {
		if (d_column == null) {
			d_column = new guiRowHeaderColumn();
		}
		return d_column;
	}

	/**
	 * Returns the columnModel with a single column defined:
	 * the same one returned by <code>getColumn()</code>.
	 */
	public TableColumnModel getColumnModel() {
		// Built lazily because JTable's constructor calls getColumnModel() before this class's
		// fields are initialised. Every index maps to the one shared row header column.
		if (d_columnModel == null) {
			d_columnModel = new DefaultTableColumnModel() {
				public TableColumn getColumn(int columnIndex) {
					return guiRowHeader.this.getColumn();
				}
			};
		}
		return d_columnModel;
	}

	/**
	 * @see javax.swing.JTable#getPreferredScrollableViewportSize().
	 */
	public Dimension getPreferredScrollableViewportSize() {
		// Width is read live from getWidth(), which grows with the digit count of the largest row
		// number; the same Dimension object is reused and returned.
		d_size.setSize(getColumn().getWidth(), getRowHeight());
		return d_size;
	}

	/**
	 * @see javax.swing.JComponent#processKeyBinding(KeyStroke, KeyEvent, int,
	 *      boolean)
	 */
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e,
			int condition, boolean pressed) {
		
		// Delete is handled here before normal key bindings: it removes the main table's selected
		// rows, hands focus back, and consumes the event so no other binding sees it.
		if (e.getKeyCode() == KeyEvent.VK_DELETE) {
			// Acts only on the press, so one keystroke deletes once and not again on release.
			if (pressed && !ks.isOnKeyRelease()) {
				System.out.println("Delete.");
				d_mainTable.removeSelectedRows();
				d_mainTable.requestFocus();
				e.consume();
				return true;
			}
		}
		return super.processKeyBinding(ks, e, condition, pressed);
	}

	/**
	 * <code>AbstractTableModel</code> that mirrors the row counts 
	 * of the <code>guiTable</code> passed in, but only returns
	 * the row number in the <code>getValueAt()</code> method.
	 * <p>
	 * This class is contained in <code>guiRowHeader</code> so it 
	 * can access the <code>d_mainTable</code> field.
	 * <p>
	 * This class is designed to work with <code>guiRowHeader</code>
	 * only. It is not guaranteed to work in the general case.
	 */
	class guiRowHeaderModel extends AbstractTableModel {

		public int getRowCount() {
			if (d_mainTable == null) {
				return 0;
			}
			return d_mainTable.getRowCount();
		}

		public int getColumnCount() {
			return 1;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			// The add row, marked by the main table, shows "*" in place of a number.
			if (d_mainTable.isAddRow(rowIndex)) {
				return new String("*");
			}
			// Numbers are 1-based: model row 0 shows 1.
			return new Integer(rowIndex + 1);
		}
	} // Ends guiRowHeaderModel


	/**
	 * Defines a default column specifically for use in a row header.
	 * Uses a button-like component for the row header.
	 *
	 * NOTES: The guiRowHeader needs its own default column so
	 *   it can have a unique default renderer.
	 *   guiRowHeaderColumn needs to be an nested class of guiRowHeader,
	 *   otherwise problems arise when subclassing.
	 */
	class guiRowHeaderColumn extends TableColumn {

		private TableCellRenderer d_cellRenderer;
		private Component d_componentRenderer = new JButton();

		/**
		 * Constructor make sure to set the cellRenderer so that
		 * all row headers have the 'button' look and feel.
		 */
		public guiRowHeaderColumn () {
			super();

			d_cellRenderer = new TableCellRenderer () {
				public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
					((JButton)d_componentRenderer).add( new JLabel(Integer.toString(row)) );
					return d_componentRenderer;
				}
			};
		}

		/**
		 * This method must be overridden to ensure that the row header
		 * column is always wide enough to display all of the numbers.
		 * This is because after the table has been repainted, the
		 * width will be strangely reduced.
		 * <p>
		 * <em>LIMITATION</em>: Unfortunately, this method can only return
		 *   a static value since the width of the row header column
		 *   has to be computed at the last possible moment and it is
		 *   not possible to get graphics information during the painting
		 *   operation. In case we don't have a graphics object to get
		 *   the number width from yet, we assume 10 pixels is enough.
		 * @return an integer giving the width of the row header
		 *   column in pixels.
		 */
		public int getWidth () {
			Graphics graphics = guiRowHeader.this.getGraphics();

			if (graphics != null) {
				// When the main table has an add row, the last row shows "*", so the widest number
				// is one less; with 6 rows plus add row, "6" is measured, not "7".
				int longestRowNumber = getRowCount();
				if (d_mainTable.canAddRow() && longestRowNumber > 0){
					longestRowNumber--;
				}
				// The 8 pixels of padding sit beside the text width; without a Graphics, a fixed
				// 10 pixels is used.
				return guiRowHeader.this.getGraphics().getFontMetrics().
				stringWidth(Integer.toString(longestRowNumber)) + 8;
			} else {
				return 10;
			}
		}
	}  // Ends guiRowHeaderColumn

} // Ends GuiRowHeader
