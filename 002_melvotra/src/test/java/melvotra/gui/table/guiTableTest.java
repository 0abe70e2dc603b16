/*
 * Tests a guiTable built over a six-row, two-column integer model: sorting, how selection maps
 * between view and model, pasting tab-and-newline text from the system clipboard, and the commands
 * that insert, remove and move rows. JUnit runs setUp before each test, so every test starts from
 * the same unsorted fixture in a fresh visible frame, and tearDown disposes that frame afterwards.
 * Each paste test first puts text on the clipboard through putOnClipboard, then selects a row and
 * calls paste, so the selected row is where the pasted block starts. Several tests repeat a case
 * under an active sort order to check how the table behaves while sorted.
 */
package melvotra.gui.table;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.table.TableModel;

import junit.framework.TestCase;

import melvotra.gui.Command;

public class guiTableTest extends TestCase {

	private guiTable d_table;
	/**
	 * Created once in the constructor and passed to every clipboard write, so every test uses the
	 * same owner.
	 */
	private ClipboardOwner d_owner;
	private ClipboardTableModel d_cbModel;
	private TableModel d_resizeModel;
	private String d_littleData;
	/**
	 * Each data string is clipboard text in which a tab ends a cell and a newline ends a row.
	 */
	private String d_wideData;
	private String d_tallData;
	private String d_bigData;
	private String d_intData;

	private JFrame d_frame;

	public guiTableTest(String name) {
		super(name);
		d_owner = new TestOwner();
	}

	/**
	 * Starts with sort order 0, which the assertions in testSort treat as the model's own row
	 * order. Column 0 holds 2,3,4,5,1,8 and column 1 holds 10,9,8,7,6,5, so each row has a
	 * distinct pair that later assertions can use to track it.
	 */
	public void setUp() {
		d_resizeModel = new guiDefaultTableModel(6, 2);
		((guiDefaultTableModel)d_resizeModel).setColumnClass(Integer.class);
		d_table = new guiTable( d_resizeModel, 15);
		d_table.setSortOrder(0);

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

		final String cs = "\t";
		final String rs = "\n";
		d_littleData = new StringBuilder( "Hi" ).append(cs)
				.append( "There" ).append(rs)
				.append( "Line" ).append(cs)
				.append( "Two" ).append(rs)
		.toString();

		// Two rows of three cells, one column wider than the two-column fixture.
		d_wideData = new StringBuilder( "This" ).append(cs)
				.append( "data" ).append(cs)
				.append( "is" ).append(rs)
				.append( "three" ).append(cs)
				.append( "columns" ).append(cs)
				.append( "wide." ).append(rs)
		.toString();

		d_tallData = new StringBuilder( "There" ).append(cs)
				.append( "are" ).append(rs)
				.append( "three" ).append(cs)
				.append( "lines" ).append(rs)
				.append( "of" ).append(cs)
				.append( "data." ).append(rs)
		.toString();

		// Rows have 7, 4, 1, 1, 3, 1, 5 and 1 cells, giving 8 rows with a widest row of 7. Two
		// cells are empty strings.
		d_bigData = new StringBuilder( "Here" ).append(cs)
				.append( "is" ).append(cs)
				.append( "a" ).append(cs)
				.append( "dataset" ).append(cs)
				.append( "that" ).append(cs)
				.append( "is" ).append(cs)
				.append( "large" ).append(rs)
				.append( "and" ).append(cs)
				.append( "irregular." ).append(cs)
				.append( "" ).append(cs)
				.append( "There's" ).append(rs)
				.append( "an" ).append(rs)
				.append( "empty" ).append(rs)
				.append( "cell" ).append(cs)
				.append( "" ).append(cs)
				.append( "<-empty" ).append(rs)
				.append( "before" ).append(rs)
				.append( "this" ).append(cs)
				.append( "sentence." ).append(cs)
				.append( "Make" ).append(cs)
				.append( "sure" ).append(cs)
				.append( "it's" ).append(rs)
				.append( "empty." ).append(rs)
		.toString();

		// The minus sign comes from this separator, so "-4", "-67" and "-1" reach the clipboard as
		// negative-number text. The rows have 3, 1, 3, 1, 1, 5, 3 and 3 cells.
		final String ms = "-";
		d_intData = new StringBuilder( "16" ).append(cs)
				.append( ms ).append( "4" ).append(cs)
				.append( "7" ).append(rs)
				.append( "3" ).append(rs)
				.append( "2" ).append(cs)
				.append( "22" ).append(cs)
				.append( "222").append(rs)
				.append( "50" ).append(rs)
				.append( ms ).append( "67" ).append(rs)
				.append( "15" ).append(cs)
				.append( "11" ).append(cs)
				.append( ms ).append( "1").append(cs)
				.append( "248" ).append(cs)
				.append( "9" ).append(rs)
				.append( "43" ).append(cs)
				.append( "29" ).append(cs)
				.append( "10" ).append(rs)
				.append( "430" ).append(cs)
				.append( "290" ).append(cs)
				.append( "100" ).append(rs)
		.toString();

		d_frame = new JFrame();
		d_frame.getContentPane().add(new JScrollPane(d_table));
		d_frame.setSize(300, 200);
		// Showing a JFrame needs a graphics environment, because Swing throws HeadlessException
		// when there is no display.
		d_frame.setVisible(true);

	}

	public void tearDown() {
		d_frame.dispose();
	}

	public void testSort() {

		Integer val= (Integer)d_table.getValueAt(0,0);
		assertEquals( 2, val.intValue() );
		val = (Integer)d_table.getValueAt(5, 0);
		assertEquals( 8, val.intValue() );
		val= (Integer)d_table.getValueAt(0,1);
		assertEquals( 10, val.intValue() );
		val = (Integer)d_table.getValueAt(5, 1);
		assertEquals( 5, val.intValue() );

		// Order 1 sorts ascending on column 0 and carries whole rows with it: 1 goes to the top
		// with its partner 6, and 8 stays at the bottom with 5.
		d_table.setSortOrder(1);

		val= (Integer)d_table.getValueAt(0,0);
		assertEquals( 1, val.intValue() );
		val = (Integer)d_table.getValueAt(5, 0);
		assertEquals( 8, val.intValue() );
		val= (Integer)d_table.getValueAt(0,1);
		assertEquals( 6, val.intValue() );
		val = (Integer)d_table.getValueAt(5, 1);
		assertEquals( 5, val.intValue() );

		// Order 2 reverses this: 8,5,4,3,2,1 in column 0, which leaves 6 as the last value in
		// column 1.
		d_table.setSortOrder(2);

		val= (Integer)d_table.getValueAt(0,0);
		assertEquals( 8, val.intValue() );
		val = (Integer)d_table.getValueAt(5, 0);
		assertEquals( 1, val.intValue() );
		val= (Integer)d_table.getValueAt(0,1);
		assertEquals( 5, val.intValue() );
		val = (Integer)d_table.getValueAt(5, 1);
		assertEquals( 6, val.intValue() );

		d_table.setSortOrder(1);
		// Sorting ascending on column 1 gives 5,6,7,8,9,10, so column 0 reads 8 at the top and 2
		// at the bottom.
		d_table.setSortColumn( 1 );

		val= (Integer)d_table.getValueAt(0,0);
		assertEquals( 8, val.intValue() );
		val = (Integer)d_table.getValueAt(5, 0);
		assertEquals( 2, val.intValue() );
		val= (Integer)d_table.getValueAt(0,1);
		assertEquals( 5, val.intValue() );
		val = (Integer)d_table.getValueAt(5, 1);
		assertEquals( 10, val.intValue() );
	}

	public void testSelectedRow() {
		int row = d_table.getSelectedRow();
		assertEquals( -1, row );
		int rows[] = d_table.getSelectedRows();
		assertEquals( 0, rows.length );
		int modrow = d_table.convertRowIndexToModel( 2 );
		assertEquals( 2, modrow );

		d_table.setRowSelectionInterval(2, 2);
		row = d_table.getSelectedRow();
		assertEquals( 2, row );
		rows = d_table.getSelectedRows();
		assertEquals( 1, rows.length );
		assertEquals( 2, rows[0] );

		// After sorting, the selected view row must still convert back to model row 2, so the
		// selection follows the data rather than staying at a screen position.
		d_table.setSortColumn( 0 );
		d_table.setSortOrder(1);
		row = d_table.getSelectedRow();
		row = d_table.convertRowIndexToModel( row );
		assertEquals( 2, row );
		rows = d_table.getSelectedRows();
		assertEquals( 1, rows.length );
		assertEquals( 2, d_table.convertRowIndexToModel( rows[0] ) );
	}

	public void testCut() {

	}

	public void testCopy() {

	}

	public void testPasteLittle() {
		putOnClipboard( d_littleData );

		// The 2x2 block overwrites rows 2-3 in columns 0-1. Rows 1 and 4 keep their integers, and
		// strings go in even though the column class is Integer.
		d_table.setRowSelectionInterval(2, 2);
		d_table.paste();

		Integer val= (Integer)d_table.getValueAt(1,0);
		assertEquals( 3, val.intValue() );
		val= (Integer)d_table.getValueAt(1, 1);
		assertEquals( 9, val.intValue() );
		assertEquals("Hi", d_table.getValueAt(2, 0));
		assertEquals("There", d_table.getValueAt(2, 1));
		assertEquals("Line", d_table.getValueAt(3, 0));
		assertEquals("Two", d_table.getValueAt(3, 1));
		val= (Integer)d_table.getValueAt(4, 0);
		assertEquals( 1, val.intValue() );
		val = (Integer)d_table.getValueAt(4, 1);
		assertEquals( 6, val.intValue() );
	}

	public void testPasteWide() {
		putOnClipboard( d_wideData );

		d_table.setRowSelectionInterval(2, 2);
		d_table.paste();

		//New columns added.
		assertEquals( 3, d_table.getColumnCount() );
		Integer val= (Integer)d_table.getValueAt(1,0);
		assertEquals( 3, val.intValue() );
		val= (Integer)d_table.getValueAt(1, 1);
		assertEquals( 9, val.intValue() );
		assertEquals("This", d_table.getValueAt(2, 0));
		assertEquals("data", d_table.getValueAt(2, 1));
		assertEquals("is", d_table.getValueAt(2, 2));
		assertEquals("three", d_table.getValueAt(3, 0));
		assertEquals("columns", d_table.getValueAt(3, 1));
		assertEquals("wide.", d_table.getValueAt(3, 2));
		val= (Integer)d_table.getValueAt(4, 0);
		assertEquals( 1, val.intValue() );
		val = (Integer)d_table.getValueAt(4, 1);
		assertEquals( 6, val.intValue() );
		assertEquals( null, d_table.getValueAt(4, 2));
	}

	public void testPasteTall() {
		putOnClipboard( d_tallData );

		d_table.setRowSelectionInterval(4, 4);
		d_table.paste();

		//New rows added.
		assertEquals( 7, d_table.getModel().getRowCount() );

		Integer val= (Integer)d_table.getValueAt(3, 0);
		assertEquals( 5, val.intValue() );
		val = (Integer)d_table.getValueAt(3, 1);
		assertEquals( 7, val.intValue() );
		assertEquals("There", d_table.getValueAt(4, 0));
		assertEquals("are", d_table.getValueAt(4, 1));
		assertEquals("three", d_table.getValueAt(5, 0));
		assertEquals("lines", d_table.getValueAt(5, 1));
		assertEquals("of", d_table.getValueAt(6, 0));
		assertEquals("data.", d_table.getValueAt(6, 1));

	}

	public void testPasteBig() {
		putOnClipboard( d_bigData );

		d_table.setRowSelectionInterval(0, 0);
		d_table.paste();

		// The row count and column count come from the block's 8 lines and its widest line of 7
		// cells. An empty cell in the text comes back as "" at (4,1), not as null.
		assertEquals( 8, d_table.getModel().getRowCount() );
		assertEquals( 7, d_table.getColumnCount() );

		assertEquals( "Here", d_table.getValueAt(0,0) );
		assertEquals( "large", d_table.getValueAt(0,6) );
		assertEquals( "irregular.", d_table.getValueAt(1,1) );
		assertEquals( "empty", d_table.getValueAt(3,0) );
		assertEquals( "", d_table.getValueAt(4,1) );
		assertEquals( "empty.", d_table.getValueAt(7,0) );
	}

	public void testPasteSorted() {

		d_table.setSortOrder(1);
		((guiDefaultTableModel)d_resizeModel).setColumnClass( String.class );
		putOnClipboard( d_intData );

		d_table.setRowSelectionInterval(0, 0);
		d_table.paste();

		// Although the sort order is ascending, the assertions expect the pasted rows to come back
		// in clipboard line order, with "16" above "3" and "-67" on row 4. The 5 columns come from
		// the 5-cell row.
		assertEquals( 8, d_table.getModel().getRowCount() );
		assertEquals( 5, d_table.getColumnCount() );

		assertEquals( "16", d_table.getValueAt(0,0) );
		assertEquals( "3", d_table.getValueAt(1,0) );
		assertEquals( "22", d_table.getValueAt(2,1) );
		assertEquals( "-67", d_table.getValueAt(4,0) );
		assertEquals( "9", d_table.getValueAt(5,4) );
		assertEquals( "100", d_table.getValueAt(7,2) );

	}

	public void testInsertRows() {
		d_table.setRowSelectionInterval(3, 3);
		guiTable.InsertRowCmd cmd = d_table.getInsertRowCommand();

		// Both inserts happen at the selection, adding two null rows at 3 and 4. The old row 3,
		// holding 5, moves to row 5, while row 2, holding 4, stays where it is.
		cmd.execute();
		cmd.execute();

		assertEquals( 8, d_table.getModel().getRowCount() );

		assertEquals( new Integer(4), d_table.getValueAt(2,0) );
		assertEquals( null, d_table.getValueAt(3,0) );
		assertEquals( null, d_table.getValueAt(4,0) );
		assertEquals( new Integer(5), d_table.getValueAt(5,0) );

	}

	public void testInsertRowsSorted() {
		d_table.setSortOrder(1);
		assertEquals( 6, d_table.getModel().getRowCount() );
		assertEquals( new Integer(3), d_table.getValueAt(2,0) );
		assertEquals( new Integer(8), d_table.getValueAt(3,1) );
		d_table.setRowSelectionInterval(3, 3);

		guiTable.InsertRowCmd cmd = d_table.getInsertRowCommand();
		// With ascending sort active, the assertions expect both inserts to leave the row count at
		// 6 and the values unchanged.
		cmd.execute();
		cmd.execute();

		assertEquals( 6, d_table.getModel().getRowCount() );

		assertEquals( new Integer(3), d_table.getValueAt(2,0) );
		assertEquals( new Integer(8), d_table.getValueAt(3,1) );

	}

	public void testRemoveRows() {
		d_table.setRowSelectionInterval(3, 3);
		guiTable.RemoveRowCmd cmd = d_table.getRemoveRowCommand();
		cmd.execute();
		// The second call removes the row that moved into index 3. From
		// (2,10),(3,9),(4,8),(5,7),(1,6),(8,5) the two calls drop (5,7) and then (1,6), leaving
		// (4,8) at row 2 and (8,5) at row 3.
		cmd.execute();

		assertEquals( 4, d_table.getModel().getRowCount() );

		//FIXME This test doesn't work because the table
		// was not in sorted order.
		assertEquals( new Integer(4), d_table.getValueAt(2,0) );
		assertEquals( new Integer(8), d_table.getValueAt(2,1) );
		assertEquals( new Integer(5), d_table.getValueAt(3,1) );

	}

	public void testRemoveRowsSorted() {

		d_table.setSortOrder(2);
		assertEquals( 6, d_table.getModel().getRowCount() );
		// In descending order the rows are (8,5),(5,7),(4,8),(3,9),(2,10),(1,6). Removing view
		// rows 2-4 leaves (8,5),(5,7),(1,6), so removal works on view positions while sorted.
		d_table.setRowSelectionInterval(2, 4);

		guiTable.RemoveRowCmd cmd = d_table.getRemoveRowCommand();
		cmd.execute();

		assertEquals( 3, d_table.getModel().getRowCount() );

		assertEquals( new Integer(5), d_table.getValueAt(1,0) );
		assertEquals( new Integer(7), d_table.getValueAt(1,1) );
		assertEquals( new Integer(1), d_table.getValueAt(2,0) );
	}

	public void testMoveRowsUp() {
		d_table.setRowSelectionInterval(3, 3);
		Command cmd = d_table.getMoveRowUpCommand();
		// The second move shifts the same row again, so the selection must follow the moved row:
		// value 5 climbs from row 3 to row 1.
		cmd.execute();
		cmd.execute();

		//Now should be in order:
		//2 5 3 4 1
		//each with it's corresponding:
		//10 7 9 8 6

		assertEquals( 6, d_table.getModel().getRowCount() );

		assertEquals( new Integer(2), d_table.getValueAt(0,0) );
		assertEquals( new Integer(5), d_table.getValueAt(1,0) );
		assertEquals( new Integer(3), d_table.getValueAt(2,0) );
		assertEquals( new Integer(4), d_table.getValueAt(3,0) );
		assertEquals( new Integer(1), d_table.getValueAt(4,0) );
	}

	public void testMoveRowsUpSorted() {
		d_table.setSortOrder(1);
		assertEquals( 6, d_table.getModel().getRowCount() );
		assertEquals( new Integer(3), d_table.getValueAt(2,0) );
		assertEquals( new Integer(8), d_table.getValueAt(3,1) );

		d_table.setRowSelectionInterval(3, 4);
		Command cmd = d_table.getMoveRowUpCommand();
		// Under ascending sort, the assertions expect two move-up calls to change nothing.
		cmd.execute();
		cmd.execute();

		assertEquals( 6, d_table.getModel().getRowCount() );
		assertEquals( new Integer(3), d_table.getValueAt(2,0) );
		assertEquals( new Integer(8), d_table.getValueAt(3,1) );
	}

	public void testMoveRowsDown() {
		d_table.setRowSelectionInterval(1, 1);
		Command cmd = d_table.getMoveRowDownCommand();
		// Value 3 goes down two places, from row 1 to row 3. The second call relies on the
		// selection following it as in testMoveRowsUp.
		cmd.execute();
		cmd.execute();

		//Now should be in order:
		//2 4 5 3 1
		//each with it's corresponding:
		//10 8 7 9 6

		assertEquals( 6, d_table.getModel().getRowCount() );

		assertEquals( new Integer(2), d_table.getValueAt(0,0) );
		assertEquals( new Integer(4), d_table.getValueAt(1,0) );
		assertEquals( new Integer(5), d_table.getValueAt(2,0) );
		assertEquals( new Integer(3), d_table.getValueAt(3,0) );
		assertEquals( new Integer(1), d_table.getValueAt(4,0) );

	}
	private void putOnClipboard( String content) {
		// Writes to the real system clipboard, so these tests share state with anything else on
		// the machine that uses it.
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable contents = new StringSelection(content);
		cb.setContents(contents, d_owner);
	}

	class TestOwner implements ClipboardOwner {
		/**
		 * Intentionally empty: losing clipboard ownership needs no action in these tests.
		 */
		public void lostOwnership(Clipboard clipboard,
				Transferable contents)
		{ ; }
	}
}
