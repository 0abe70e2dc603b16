/*
 * Exercises pasting tab- and newline-separated text into a guiTable. setUp fills a six-row,
 * two-column model with Integers and builds four text blocks. Each paste test puts one block on
 * the system clipboard, selects a row, calls the table's paste and checks which cells changed and
 * how the table grew. The system clipboard is shared state, so these tests need a non-headless AWT
 * environment, where getSystemClipboard does not throw HeadlessException.
 */
package melvotra.gui.table;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import junit.framework.TestCase;

public class DefaultTableClipboardTest extends TestCase
{
	private guiTable d_table;
	private ClipboardOwner d_owner = new TestOwner();
	private DefaultTableClipboard d_cb;
	
	private String d_littleData;
	private String d_wideData;
	private String d_tallData;
	private String d_bigData;
	
	public DefaultTableClipboardTest(String name)
	{
		super(name);
	}
	
	@Override
    public void setUp()
    {
		d_cb = new DefaultTableClipboard();

		// Column 0 holds 2, 3, 4, 5, 1, 8 and column 1 holds 10 down to 5; the checks on untouched
		// cells rely on these values.
		d_table = new guiTable(new guiDefaultTableModel(6, 2), 8);
		d_table.setValueAt(new Integer(2), 0, 0);
		d_table.setValueAt(new Integer(3), 1, 0);
		d_table.setValueAt(new Integer(4), 2, 0);
		d_table.setValueAt(new Integer(5), 3, 0);
		d_table.setValueAt(new Integer(1), 4, 0);
		d_table.setValueAt(new Integer(8), 5, 0);

		d_table.setValueAt(new Integer(10), 0, 1);
		d_table.setValueAt(new Integer(9), 1, 1);
		d_table.setValueAt(new Integer(8), 2, 1);
		d_table.setValueAt(new Integer(7), 3, 1);
		d_table.setValueAt(new Integer(6), 4, 1);
		d_table.setValueAt(new Integer(5), 5, 1);
		
		// Building the blocks from ClipboardTableModel's constants keeps them on the separators
		// that ClipboardTableModel.paste splits on.
		String cs = ClipboardTableModel.COL_SEPARATOR;
		String rs = ClipboardTableModel.ROW_SEPARATOR;
		
		// Every block ends with a row separator; the row counts asserted below show that the
		// trailing one adds no extra row.
		d_littleData = new StringBuilder("Hi").append(cs).append("There").append(rs)
		                                       .append("Line").append(cs).append("Two").append(rs)
		                                       .toString();
			
		d_wideData = new StringBuilder("This").append(cs).append("data").append(cs).append("is").append(rs)
									  .append("three").append(cs).append("columns").append(cs).append("wide.").append(rs)
									  .toString();
		
		d_tallData = new StringBuilder("There").append(cs).append("are").append(rs)
									  .append("three").append(cs).append("lines").append(rs)
									  .append("of").append(cs).append("data.").append(rs)
									  .toString();
									
		// irregular shape
		d_bigData = new StringBuilder("Here").append(cs).append("is").append(cs).append("a").append(cs).append("dataset").append(cs).append("that").append(cs).append("is").append(cs).append("large").append(rs)
		                              .append("and").append(cs).append("irregular.").append(cs).append(cs).append("There's").append(rs)
		                              .append("an").append(rs)
		                              .append("empty").append(rs)
		                              .append("cell").append(cs).append(cs).append("<-empty").append(rs)
		                              .append("before").append(rs).append("this").append(cs).append("sentence.").append(cs).append("Make").append(cs).append("sure").append(cs).append("it's").append(rs)
		                              .append("empty.").append(rs)
									  .toString();
	}
	
	public void testCut()
	{
		// TODO
	}
	
	public void testCopy()
	{
		// TODO
	}
	
	public void testPasteLittle()
	{
		// note that the 2x2 dataset fits in the rest of the table
		
		putOnClipboard(d_littleData);
		
		// Pasting at row 2 fills rows 2 and 3 of the six, so rows 1 and 4 must keep their
		// Integers.
		d_table.setRowSelectionInterval(2, 2);
		d_table.paste();
		
		Integer val = (Integer)d_table.getValueAt(1, 0);
		assertEquals(3, val.intValue()); // this cell should not have been overwritten!
		val = (Integer)d_table.getValueAt(1, 1);
		assertEquals(9, val.intValue()); // this cell should not have been overwritten!
		
		// The pasted text arrives as Strings, replacing the Integers in these cells.
		assertEquals("Hi", d_table.getValueAt(2, 0));
		assertEquals("There", d_table.getValueAt(2, 1));
		assertEquals("Line", d_table.getValueAt(3, 0));
		assertEquals("Two", d_table.getValueAt(3, 1));
		
		val = (Integer)d_table.getValueAt(4, 0);
		assertEquals(1, val.intValue()); // this cell should not have been overwritten!
		val = (Integer)d_table.getValueAt(4, 1);
		assertEquals(6, val.intValue()); // this cell should not have been overwritten!
	}
	
	public void testPasteWide()
	{
		putOnClipboard(d_wideData);
		
		d_table.setRowSelectionInterval(2, 2);
		d_table.paste();
		
		// Three columns of text pasted into a two-column model means the table must gain a third
		// column; row 4 of that new column was never written, so it stays null.
		assertEquals(3, d_table.getColumnCount());
	
		Integer val = (Integer)d_table.getValueAt(1, 0);
		assertEquals(3, val.intValue()); // this cell should not have been overwritten!
		val = (Integer)d_table.getValueAt(1, 1);
		assertEquals(9, val.intValue()); // this cell should not have been overwritten!
		
		assertEquals("This", d_table.getValueAt(2, 0));
		assertEquals("data", d_table.getValueAt(2, 1));
		assertEquals("is", d_table.getValueAt(2, 2));
		assertEquals("three", d_table.getValueAt(3, 0));
		assertEquals("columns", d_table.getValueAt(3, 1));
		assertEquals("wide.", d_table.getValueAt(3, 2));
		
		val = (Integer)d_table.getValueAt(4, 0);
		assertEquals(1, val.intValue()); // this cell should not have been overwritten!
		val = (Integer)d_table.getValueAt(4, 1);
		assertEquals(6, val.intValue()); // this cell should not have been overwritten!
	
		assertEquals(null, d_table.getValueAt(4, 2));
	}
	
	public void testPasteTall()
	{
		putOnClipboard(d_tallData);
		
		d_table.setRowSelectionInterval(4, 4);
		d_table.paste();
		
		// Three lines starting at row 4 cover rows 4, 5 and 6, one past the original last row 5,
		// so the table must grow to seven rows.
		assertEquals(7, d_table.getRowCount());
	
		Integer val = (Integer)d_table.getValueAt(3, 0);
		assertEquals(5, val.intValue()); // this cell should not have been overwritten!
		val = (Integer)d_table.getValueAt(3, 1);
		assertEquals(7, val.intValue()); // this cell should not have been overwritten!
		
		assertEquals("There", d_table.getValueAt(4, 0));
		assertEquals("are", d_table.getValueAt(4, 1));
		assertEquals("three", d_table.getValueAt(5, 0));
		assertEquals("lines", d_table.getValueAt(5, 1));
		assertEquals("of", d_table.getValueAt(6, 0));
		assertEquals("data.", d_table.getValueAt(6, 1));
	}
	
	// big is irregular shape
	public void testPasteBig()
	{
		putOnClipboard(d_bigData);

		d_table.setRowSelectionInterval(0, 0);
		d_table.paste();

		// The block has eight lines, and its longest line, the first, has seven cells, hence 8
		// rows and 7 columns. The line cell, "", <-empty lands on row 4, which puts the empty
		// string at column 1.
		assertEquals(8, d_table.getRowCount());
		assertEquals(7, d_table.getColumnCount());

		assertEquals("Here", d_table.getValueAt(0, 0));
		assertEquals("large", d_table.getValueAt(0, 6));
		
		assertEquals("irregular.", d_table.getValueAt(1, 1));

		assertEquals("empty", d_table.getValueAt(3, 0));
		assertEquals("", d_table.getValueAt(4, 1)); // empty cell in dataset

		assertEquals("empty.", d_table.getValueAt(7, 0));
	}
	
	/**
	 * setContents needs an owner; TestOwner does nothing when another program replaces the
	 * clipboard contents.
	 */
	private void putOnClipboard(String data)
	{
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
		                                                                new StringSelection(data),
		                                                                d_owner);
	}

	class TestOwner implements ClipboardOwner
	{
		public void lostOwnership(Clipboard clipboard, Transferable contents)
		{
		}
	}
}
