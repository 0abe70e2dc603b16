package melvotra.gui.table;

/**
 * Decides how a pasted cell value goes into a guiTable (conversion to the column's type, values
 * allowed).
 */
public interface guiTableClipboard
{
	/**
	 * Pastes one value at a view cell of the table.
	 * @return true if the value was written.
	 */
	public boolean pasteObject(guiTable table, Object data, int pasteRow, int pasteCol);
}
