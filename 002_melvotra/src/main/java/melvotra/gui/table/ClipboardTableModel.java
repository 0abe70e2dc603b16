/*
 * Wraps another TableModel, forwarding every TableModel call to it unchanged, and adds paste,
 * which reads text from the system clipboard into the wrapped model. paste splits the text into
 * lines, and pasteRow splits each line into cells. Both write through setCell, which drops cells
 * past the model's current row or column count rather than growing the model.
 */
package melvotra.gui.table;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.StringTokenizer;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class ClipboardTableModel implements TableModel
{
	public static final String COL_SEPARATOR = "\t";
	public static final String ROW_SEPARATOR = "\n";
	
	private TableModel d_theModel;
	
	public ClipboardTableModel(TableModel theModel)
	{
		d_theModel = theModel;
	}

	public void paste(int pasteRow, int pasteCol)
	{
		// first get the system clipboard
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();

		// get the transferable representing the clipboard
		// and see if it contains any string data
		Transferable content = cb.getContents(this);
		String str;
		try
		{
			// Any failure here, including non-string content or a null Transferable, is caught
			// below, and the paste then does nothing.
			str = (String)content.getTransferData(DataFlavor.stringFlavor);
		}
		catch(Throwable e)
		{
			return;
		}

		// this split algorithm splits by first "\n" then "\t"
		// (the row delimiter then the column delimiter)
		StringTokenizer rows = new StringTokenizer(str, ROW_SEPARATOR, true);
		// Separators come back as tokens so that two in a row mark an empty line: "a\n\nb" gives
		// the tokens a, \n, \n, b, which pastes a, then "" in the first cell of the next row, then
		// b.
		String lastRowToken = "";
		String currRowToken = "";
		int row = pasteRow;
		while(rows.hasMoreTokens())
		{
			currRowToken = rows.nextToken();
			
			if(currRowToken.equals(ROW_SEPARATOR))
			{
				if(lastRowToken.equals(ROW_SEPARATOR))
					setCell("", row, pasteCol);
				else
					pasteRow(lastRowToken, row, pasteCol);
				// row advances once per separator, so a trailing separator adds no extra row.
				row++;
			}
			
			lastRowToken = currRowToken;
		}
		
		// and the last token won't be followed by a delimeter
		if(!lastRowToken.equals(ROW_SEPARATOR))
		{
			pasteRow(lastRowToken, row, pasteCol);
		}
	}

	/**
	 * Uses the same delimiter-token scheme for cells, and an empty line still writes "" to col.
	 */
	private void pasteRow(String data, int row, int col)
	{
		// put this row's objects in columns
		String lastColToken = "";
		String currColToken = "";
		StringTokenizer columns = new StringTokenizer(data, COL_SEPARATOR, true);
		while(columns.hasMoreTokens())
		{
			currColToken = columns.nextToken();

			if(currColToken.equals(COL_SEPARATOR))
			{
				if(lastColToken.equals(COL_SEPARATOR))
					setCell("", row, col);
				else
					setCell(lastColToken, row, col);
				col++;
			}

			lastColToken = currColToken;
		}

		// still a token left
		if(!lastColToken.equals(COL_SEPARATOR))
		{
			setCell(lastColToken, row, col);
		}
	}

	private void setCell(Object value, int row, int col)
	{
		// Only the upper bounds are checked, so an oversized block is clipped at the model's last
		// row and column.
		if(row < d_theModel.getRowCount() && col < d_theModel.getColumnCount())
			d_theModel.setValueAt(value, row, col);
	}
	
	public int getRowCount()
	{
		return d_theModel.getRowCount();
	}
	public int getColumnCount()
	{
		return d_theModel.getColumnCount();
	}	
	public String getColumnName(int columnIndex)
	{
		return d_theModel.getColumnName(columnIndex);
	}
	public Class getColumnClass(int columnIndex)
	{
		return d_theModel.getColumnClass(columnIndex);
	}
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return d_theModel.isCellEditable(rowIndex, columnIndex);
	}
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		return d_theModel.getValueAt(rowIndex, columnIndex);
	}
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		d_theModel.setValueAt(aValue, rowIndex, columnIndex);
	}
	public void addTableModelListener(TableModelListener l)
	{
		d_theModel.addTableModelListener(l);
	}
	public void removeTableModelListener(TableModelListener l)
	{
		d_theModel.removeTableModelListener(l);
	}

}
