/*
 * Edits table cells with a guiComboBox as the editor component, while drawing all other cells
 * through a plain DefaultTableCellRenderer, so only the cell being edited shows the combo box.
 * getTableCellEditorComponent records the row and column it was asked for, and getEditedRow and
 * getEditedColumn report them afterwards; setValues replaces the combo box's items.
 */
package melvotra.gui.table;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import melvotra.gui.guiComboBox;

public class ComboBoxTableCell<T> extends DefaultCellEditor implements TableCellRenderer
{
	private final TableCellRenderer d_ren = new DefaultTableCellRenderer();
	/**
	 * These are zero until the first editor request, and afterwards hold the last cell handed an
	 * editor; they are not cleared when editing stops.
	 */
	private int d_row;
	private int d_col;

	public ComboBoxTableCell(T[] vals)
	{
		this(Arrays.asList(vals));
	}

	public ComboBoxTableCell(Collection<? extends T> vals)
	{
		this(new guiComboBox<T>(vals));
	}
	
	public ComboBoxTableCell(guiComboBox<T> box)
	{
		super(box);
	}
	
	public int getEditedRow()
	{
		return d_row;
	}
	
	public int getEditedColumn()
	{
		return d_col;
	}
	
	public void setValues(T[] vals)
	{
		((guiComboBox)editorComponent).setItems(vals);
	}
	
	public void setValues(Collection<? extends T> vals)
	{
		((guiComboBox)editorComponent).setItems(vals);
	}
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		d_row = row;
		d_col = column;
		
		Component editorComp = super.getTableCellEditorComponent(table, value, isSelected, row, column);
		return editorComp;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean sel, boolean hasFocus, int row, int column)
	{
		Component c = d_ren.getTableCellRendererComponent(table, value, sel, hasFocus, row, column);
		return c;
	}
	
	@Override
	public boolean isCellEditable(EventObject obj)
	{
		// A disabled source component, such as a disabled table, blocks editing; events without a
		// component source fall back to DefaultCellEditor's own rule.
		if(obj != null && obj.getSource() instanceof Component)
		{
			Component c = (Component)obj.getSource();
			if(c.isEnabled() && super.isCellEditable(obj))
				return true;
			else
				return false;
		}
		else
			return super.isCellEditable(obj);
	}
	
}
