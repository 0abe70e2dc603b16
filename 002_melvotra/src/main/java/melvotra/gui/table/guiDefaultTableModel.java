package melvotra.gui.table;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

/**
 * Table model of a guiTable: cells of any value, a class per column (for renderers and editors),
 * and limits on growth: whether rows (up to a maximum) and columns (up to a maximum) may be added,
 * e.g. by pasting or the insert command.
 */
public class guiDefaultTableModel extends DefaultTableModel
{
	private Class<?> d_allColumnsClass = Object.class;
	/**
	 * Per-column classes, keyed by model column index, override d_allColumnsClass.
	 */
	private final Map<Integer, Class<?>> d_columnClasses = new HashMap<Integer, Class<?>>();
	private final boolean d_canAddRows;
	private final int d_maxRows;
	private final boolean d_canAddColumns;
	private final int d_maxColumns;

	/** Model that may grow without limit */
	public guiDefaultTableModel(int rows, int columns)
	{
		// Integer.MAX_VALUE as maximum means no limit in practice.
		this(rows, columns, true, Integer.MAX_VALUE, true, Integer.MAX_VALUE);
	}

	/**
	 * @param canAddRows true if rows may be added, up to maxRows.
	 * @param canAddColumns true if columns may be added, up to maxColumns.
	 */
	public guiDefaultTableModel(int rows, int columns, boolean canAddRows, int maxRows,
								boolean canAddColumns, int maxColumns)
	{
		super(rows, columns);
		d_canAddRows = canAddRows;
		d_maxRows = maxRows;
		d_canAddColumns = canAddColumns;
		d_maxColumns = maxColumns;
	}

	/** Sets the class of every column, also of columns added later */
	public void setColumnClass(Class<?> clazz)
	{
		d_allColumnsClass = clazz;
		// Per-column classes are cleared so the new class applies to every column.
		d_columnClasses.clear();
	}

	/** Sets the class of one column */
	public void setColumnClass(int column, Class<?> clazz)
	{
		d_columnClasses.put(column, clazz);
	}

	public Class<?> getColumnClass(int column)
	{
		Class<?> c = d_columnClasses.get(column);
		return c != null ? c : d_allColumnsClass;
	}

	/** True if one more row may be added */
	public boolean canAddRow()
	{
		// False once the row count reaches maxRows.
		return d_canAddRows && getRowCount() < d_maxRows;
	}

	/** True if the model may hold that many rows */
	public boolean canHaveRows(int rows)
	{
		// Keeping or lowering the count is always allowed, even when rows may not be added.
		// Example: with 5 rows and maxRows 8, 3 and 8 are allowed, 9 is not.
		return rows <= getRowCount() || (d_canAddRows && rows <= d_maxRows);
	}

	/** True if the model may hold that many columns */
	public boolean canHaveColumns(int columns)
	{
		return columns <= getColumnCount() || (d_canAddColumns && columns <= d_maxColumns);
	}
}
