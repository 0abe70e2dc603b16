/*
 * Builds a resizable dialog around a WarningReport: the optional message at the top, a sortable
 * table of the warnings in the centre and a button at the bottom that writes the report to a
 * chosen file. The table reads its rows and columns once, when the dialog is built, through
 * WarningModel. Saving goes through the report's own writeReport, and a failure there is reported
 * in a message box.
 */
package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import melvotra.Intl;
import melvotra.util.IWarning;
import melvotra.util.WarningReport;

/**
 * Dialog listing the warnings of a WarningReport in a table, one column per info type of the
 * report, with an optional message above. The report can be saved as a text file.
 */
public class WarningDlg extends guiDialog
{
	private final WarningReport<? extends IWarning> d_report;

	public WarningDlg(Window owner, String title, String message, WarningReport<? extends IWarning> report)
	{
		super(owner, title, CLOSE);
		d_report = report;
		init(message, report);
	}

	/** Dialog owned by the window of the component (none if null) */
	public WarningDlg(Component parent, String title, String message, WarningReport<? extends IWarning> report)
	{
		this(windowOf(parent), title, message, report);
	}

	private static Window windowOf(Component c)
	{
		// A null component becomes a null owner, and a component that is itself a window owns the
		// dialog directly, without a search for an ancestor.
		if (c == null || c instanceof Window)
			return (Window)c;
		return SwingUtilities.getWindowAncestor(c);
	}

	private void init(String message, WarningReport<? extends IWarning> report)
	{
		setResizable(true);

		guiPanel pane = getDialogPane();
		// With a null or empty message no label is added, and the table starts at the top of the
		// pane.
		if (message != null && message.length() > 0)
		{
			MultiLineLabel label = new MultiLineLabel(message);
			pane.add(label, BorderLayout.NORTH);
		}

		JTable table = new JTable(new WarningModel(report));
		// Every cell is a string from getValueAt, so clicking a column header sorts the rows by
		// their text.
		table.setAutoCreateRowSorter(true);
		// Makes the table's background fill the whole scroll area even when there are only a few
		// rows.
		table.setFillsViewportHeight(true);
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(640, 300));
		pane.add(scroll, BorderLayout.CENTER);

		JButton save = new JButton(Intl.__("Save Report..."));
		save.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				saveReport();
			}
		});
		JPanel savePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 6));
		savePanel.add(save);
		pane.add(savePanel, BorderLayout.SOUTH);
	}

	/** Builds the dialog; show it with doModal() */
	public static WarningDlg create(Component parent, String title, String message,
									WarningReport<? extends IWarning> report)
	{
		return new WarningDlg(windowOf(parent), title, message, report);
	}

	public WarningReport<? extends IWarning> getReport()
	{
		return d_report;
	}

	private void saveReport()
	{
		JFileChooser fc = new JFileChooser();
		fc.setSelectedFile(new File("warnings.txt"));
		// Cancelling or closing the chooser returns without writing anything.
		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		try
		{
			d_report.writeReport(fc.getSelectedFile().getPath());
		}
		catch (IOException e)
		{
			// The error is shown here and does not propagate out of the button's listener.
			JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), Intl.__("Error"),
										  JOptionPane.ERROR_MESSAGE);
		}
	}

	/** One row per warning, one column per info type of the report */
	private static class WarningModel extends AbstractTableModel
	{
		private final List<IWarning> d_rows;
		private final int[] d_types;
		private final String[] d_names;

		public WarningModel(WarningReport<? extends IWarning> report)
		{
			// The warnings are copied when the dialog is built, so warnings added to the report
			// later do not appear in the table.
			d_rows = new ArrayList<IWarning>(report.getWarnings());
			d_types = report.getInfoTypes();
			d_names = report.getInfoDescriptions();
		}

		public int getRowCount()
		{
			return d_rows.size();
		}

		public int getColumnCount()
		{
			return d_types.length;
		}

		public String getColumnName(int col)
		{
			// A column with no description, or beyond the end of the description array, falls back
			// to the default names A, B, C and so on.
			return d_names != null && col < d_names.length ? d_names[col] : super.getColumnName(col);
		}

		public Object getValueAt(int row, int col)
		{
			// Column col shows the info of the type at position col of getInfoTypes; a warning
			// without that info shows an empty cell.
			Object info = d_rows.get(row).getWarningInfo(d_types[col]);
			return info != null ? info.toString() : "";
		}
	}
}
