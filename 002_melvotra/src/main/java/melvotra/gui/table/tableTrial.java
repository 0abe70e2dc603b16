/*
 * Manual check of the table editor. main opens a modal dialog holding a guiTableEditor around a
 * three-column guiTable. Once the dialog returns, it validates the data, reports whether any cell
 * is still null, and then exits.
 */
package melvotra.gui.table;

import java.awt.Container;
import java.awt.GridBagLayout;

import javax.swing.JOptionPane;
import javax.swing.JTable;

import melvotra.gui.guiDialog;

public class tableTrial
{
	private guiDialog d_dlg;
	private guiTableEditor d_editor;
	private guiTable d_table;

	public tableTrial()
	{
	}

	public void show()
	{
		d_dlg = new guiDialog(null, "guiTableEditor test", 16);
		d_dlg.setResizable(true);

		Container panel = d_dlg.getDialogPane();

		panel.setLayout(new GridBagLayout());

		// With this set to false, the guiTable branch below is the one that runs.
		boolean useJavaTable = false;
		if(useJavaTable)
		{
			JTable tab = new JTable(new Object [][] { { "6", "5" },
												 { new Double(4), new Double(3) } },
								  new String [] {"col1", "col2" });
			d_dlg.getDialogPane().add(tab);
			d_dlg.doModal();
		}
		else
		{
		    guiTable tab = guiTableUtil.fixedColumnTable(new String[] {"A String", "A Double", "An Object"},
													   new Class[] {String.class, Double.class, Object.class},
													   24);
			guiTableEditor ed = new guiTableEditor(tab, 62);
			d_dlg.getDialogPane().add(ed);
			d_dlg.doModal();

		// This runs only after doModal returns, so it checks whatever was entered in the dialog.
		tab.validateData(false, true);
		if(guiTableUtil.containsNull(tab.getModel()))
		    JOptionPane.showMessageDialog(d_dlg, "Contains NULLs.", "Table Info", JOptionPane.INFORMATION_MESSAGE);
		else
		    JOptionPane.showMessageDialog(d_dlg, "Does not contain NULLs.", "Table Info", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	public static void main(String[] args)
	{
		tableTrial tt = new tableTrial();

		tt.show();

		// Ending the JVM explicitly keeps the Swing threads that are still running from holding
		// the process open.
		System.exit(0);

	}
}
