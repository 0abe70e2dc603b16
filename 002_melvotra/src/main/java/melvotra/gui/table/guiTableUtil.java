/*
 * Builds guiTable instances backed by a guiDefaultTableModel with a fixed set of columns, writing
 * each header onto the table's column model and each column class into the model. The shorter
 * fixedColumnTable overloads only supply defaults (0 starting rows, Integer.MAX_VALUE as the row
 * limit, options 24) and pass on to the full versions. The remaining static helpers work on any
 * TableModel, reading Double cells, finding null cells, or filling a column from a double array.
 */
package melvotra.gui.table;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Factory methods for class guiTable
 *
 * @see guiTable
 */
public class guiTableUtil
{
	/**
	 * The table starts empty, has no practical row limit and uses options 24.
	 */
	public static guiTable fixedColumnTable(String[] columnHeaders,
											Class[] columnClasses)
	{
		return fixedColumnTable(columnHeaders, columnClasses,
								0, Integer.MAX_VALUE,
								24);
	}

	/**
	 * Same defaults, but the given table is reused and its current model is replaced.
	 */
	public static guiTable fixedColumnTable(String[] columnHeaders, Class[] columnClasses,
											guiTable table)
	{
		return fixedColumnTable(columnHeaders, columnClasses, 0, Integer.MAX_VALUE,
								24, table);
	}

	public static guiTable fixedColumnTable(String[] columnHeaders,
											Class[] columnClasses,
											int options)
	{
		return fixedColumnTable(columnHeaders, columnClasses, 0, Integer.MAX_VALUE,
								options);
	}

	public static guiTable fixedColumnTable(String[] columnHeaders,
											Class[] columnClasses,
											int rows, int maxRows,
											int tableOptions)
	{
		// A length mismatch is rejected before any model or table is created.
		if (columnHeaders.length != columnClasses.length)
			throw new IllegalArgumentException("Must have same number of column headers as column classes.");

		// Bit 8 of tableOptions is passed on as the third constructor argument, so the default
		// options of 24 set it to true.
		guiDefaultTableModel model =
			new guiDefaultTableModel(rows, columnHeaders.length,
									 (tableOptions & 8)>0,
									 maxRows, false, columnHeaders.length);

		guiTable table = new guiTable(model, tableOptions);
		TableColumnModel tcm = table.getColumnModel();

		for (int i = 0; i < columnHeaders.length; i++)
		{
			tcm.getColumn(i).setHeaderValue(columnHeaders[i]);
			model.setColumnClass(i, columnClasses[i]);
		}

		return table;
	}

	public static guiTable fixedColumnTable(String[] columnHeaders,
											Class[] columnClasses,
											int rows, int maxRows,
											int tableOptions, guiTable table)
	{
		if (columnHeaders.length != columnClasses.length)
			throw new IllegalArgumentException("Must have same number of column headers as column classes.");

		guiDefaultTableModel model =
			new guiDefaultTableModel(rows, columnHeaders.length,
									 (tableOptions & 8)>0,
									 maxRows, false, columnHeaders.length);

		// The returned table is the same instance that was passed in.
		table.setModel(model);
		TableColumnModel tcm = table.getColumnModel();

		for (int i = 0; i < columnHeaders.length; i++)
		{
			tcm.getColumn(i).setHeaderValue(columnHeaders[i]);
			model.setColumnClass(i, columnClasses[i]);
		}

		return table;
	}

///////////////////////////////////////////////////////////////////////////////
// TableModel utility functions
///////////////////////////////////////////////////////////////////////////////
	public static double getDouble(TableModel model, int row, int col)
	{
		// A cell that is not a Double throws ClassCastException, and a null cell throws
		// NullPointerException.
		return ((Double)model.getValueAt(row, col)).doubleValue();
	}

	public static int rowWithNullEntry(TableModel model)
	{
		// Scans row by row, so the lowest row holding any null is returned; an empty model gives
		// -1.
		for (int row = 0; row < model.getRowCount(); row++)
		{
			for (int col = 0; col < model.getColumnCount(); col++)
			{
				if (model.getValueAt(row, col) == null)
					return row;
			}
		}
		return -1;
	}

	public static boolean containsNull(TableModel model)
	{
		for (int row = 0; row < model.getRowCount(); row++)
			for (int col = 0; col < model.getColumnCount(); col++)
			{
				if (model.getValueAt(row, col) == null)
					return true;
			}
		return false;
	}

	public static void setColumnData(DefaultTableModel model, int columnIndex, double[] data)
	{
		// A null model or a null array is ignored without changing anything.
		if(model == null || data == null)
			return;

		// The row count is made to match the array. For example, with 3 values a 5-row model loses
		// rows 3 and 4, while other columns of the kept rows keep their values.
		model.setRowCount(data.length);

		for(int i = 0; i < data.length; i++)
			model.setValueAt(new Double(data[i]), i, columnIndex);
	}
}
