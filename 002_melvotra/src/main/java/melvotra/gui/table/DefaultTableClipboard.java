package melvotra.gui.table;

import java.awt.Component;
import java.text.ParseException;

import javax.swing.CellEditor;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.Global;

public class DefaultTableClipboard implements guiTableClipboard
{
	public DefaultTableClipboard()
	{
	}

	/**
	 * Row and column are view indices and are converted to model indices only for the final write.
	 * Null data skips conversion and is written as is. Returns false when conversion fails or any
	 * exception is thrown.
	 */
	public boolean pasteObject(guiTable table, Object data, int pasteRow, int pasteCol)
	{
		try
		{
			if(data != null)
			{
				data = formatData(table, data, pasteRow, pasteCol);
				if(data == null)
					return false;
				data = checkData(table, data, pasteRow, pasteCol);
				if(data == null)
					return false;
			}
			table.getModel().setValueAt(data, table.convertRowIndexToModel(pasteRow), table.convertColumnIndexToModel(pasteCol));
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Returns a value of the column's class, or null when the data can't be converted. A
	 * text-field editor gets the first try so that its own parsing applies. If it rejects the
	 * text, editing is cancelled and the generic conversions below run.
	 */
	private Object formatData(guiTable table, Object data, int row, int column)
	{
		Class columnClass = table.getColumnClass(column);
		if(columnClass.isInstance(data))
				return data;
			
		// allow the cell editors a chance to filter the data
		//	(only applies to text component editors)
		TableCellEditor editor = table.getCellEditor(row, column);
		if(editor != null)
		{
			Component c = table.prepareEditor(editor, row, column);
			if(c instanceof JTextComponent)
			{
				JTextComponent tc = (JTextComponent)c;
				tc.setText(data.toString());
				if(editor.stopCellEditing())
					return editor.getCellEditorValue();
				else
					editor.cancelCellEditing();
			}
		}
		
		// can't tell what it is -- convert to the desired type (if possible)
		if(columnClass.isAssignableFrom(String.class))
			// no problem -- anything can become a string
			return data.toString();
		// Text that doesn't parse, for example "1.5" in an Integer column, yields null, and the
		// paste fails.
		if(Number.class.isAssignableFrom(columnClass))
		{
			if(data instanceof Number)
				// convert the number to the column's number type
				return castNumberToDesiredNumberType(columnClass, (Number)data);
			else
			{
				// attempt to generate an object of the proper type
				try
				{
					return getStringAsNumber(columnClass, data.toString());
				}
				catch(NumberFormatException e)
				{
					return null;
				}
			}
		}
		if(columnClass.isAssignableFrom(UnitDouble.class))
		{
			try
			{
				return Global.parseUnitDouble(data.toString(), null);
			}
			catch(ParseException e)
			{
				return null;
			}
		}
		
		// unsupported column type -- nothing to paste
		return null;
	}

	/**
	 * Only a UnitDouble that is being pasted into a cell with a UnitDoubleEditor is changed.
	 * Everything else passes through.
	 */
	private Object checkData(guiTable table, Object data, int pasteRow, int pasteCol)
	{
		if(data instanceof UnitDouble)
		{
			CellEditor editor = table.getCellEditor(pasteRow, pasteCol);
			if(editor instanceof guiTable.UnitDoubleEditor)
			{
				// make sure the UD has a corresponding unit ... else bad things happen (like trying to convert an enthalpy cell to temperature!)
				UnitDouble ud = (UnitDouble)data;
				Unit unit = ((guiTable.UnitDoubleEditor)editor).getDefaultUnit();
				return ud.reinterpret(unit);
			}
		}
		return data;
	}

	/**
	 * Double is tested first, so a column declared as Number receives a Double. With assertions
	 * disabled, any unlisted number type gives null.
	 */
	private Object getStringAsNumber(Class numberType, String string)
		throws NumberFormatException
	{
		if(numberType.isAssignableFrom(Double.class))
		{
			try
			{
				return Global.parseDouble(string);
			}
			catch(ParseException e)
			{
				// Falls back to Java's own parser when Global.parseDouble rejects the text. A
				// NumberFormatException from here reaches the caller.
				return new Double(string);
			}
		}
		else if(numberType.isAssignableFrom(Float.class))
			return new Float(string);
		else if(numberType.isAssignableFrom(Integer.class))
			return new Integer(string);
		else if(numberType.isAssignableFrom(Long.class))
			return new Long(string);
		else if(numberType.isAssignableFrom(Short.class))
			return new Short(string);
		else if(numberType.isAssignableFrom(Byte.class))
			return new Byte(string);
		// if it makes it here, trouble ...
		assert(false);
		return null;
	}
	
	/**
	 * Narrowing follows Java casts, so 3.7 becomes Integer 3 and 300 becomes Byte 44.
	 */
	public Object castNumberToDesiredNumberType(Class desiredNumberType, Number number)
	{
		if(desiredNumberType.isAssignableFrom(Double.class))
			return number.doubleValue();
		else if(desiredNumberType.isAssignableFrom(Float.class))
			return number.floatValue();
		else if(desiredNumberType.isAssignableFrom(Integer.class))
			return number.intValue();
		else if(desiredNumberType.isAssignableFrom(Long.class))
			return number.longValue();
		else if(desiredNumberType.isAssignableFrom(Short.class))
			return number.shortValue();
		else if(desiredNumberType.isAssignableFrom(Byte.class))
			return number.byteValue();
		// if it makes it here, trouble ...
		assert(false);
		return null;
	}
}
