package melvotra.gui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import melvotra.Intl;
import melvotra.io.ExampleFileFilter;

/**
 * The program's file dialog. On saving, a name typed without an extension gets the extension of
 * the selected filter (ExampleFileFilter), and replacing an existing file must be confirmed.
 */
public class guiFileChooser extends JFileChooser
{
	/** Open dialogs accept only existing files */
	private boolean d_mustExist = false;

	public guiFileChooser()
	{
		super();
	}

	/** Chooser with one filter, selected, for the extension (without dot) */
	public guiFileChooser(String extension, String description)
	{
		super();
		ExampleFileFilter filter = new ExampleFileFilter(extension, description);
		addChoosableFileFilter(filter);
		setFileFilter(filter);
	}

	/** Sets whether an open dialog accepts only a file that exists */
	public void setMustExist(boolean mustExist)
	{
		d_mustExist = mustExist;
	}

	/** Path of the selected file, or null */
	public String getFilename()
	{
		File f = getSelectedFile();
		return f != null ? f.getPath() : null;
	}

	public void approveSelection()
	{
		// A null selection also gets the warning, with an empty name.
		if (getDialogType() == OPEN_DIALOG && d_mustExist)
		{
			File file = getSelectedFile();
			if (file == null || !file.exists())
			{
				String msg = String.format(Intl.__("The file \"%s\" does not exist."),
										   file != null ? file.getName() : "");
				JOptionPane.showMessageDialog(this, msg, Intl.__("File Not Found"),
											  JOptionPane.WARNING_MESSAGE);
				// Returning without super.approveSelection keeps the dialog open for another
				// choice.
				return;
			}
		}
		if (getDialogType() == SAVE_DIALOG)
		{
			File file = getSelectedFile();
			if (file == null)
				return;
			FileFilter filter = getFileFilter();
			// A name any ExampleFileFilter already accepts keeps its extension; e.g. with filters
			// for "txt" and "csv", "data.csv" stays as typed even when "txt" is selected.
			boolean known = false;
			for (FileFilter f : getChoosableFileFilters())
				known |= f instanceof ExampleFileFilter && f.accept(file);
			if (filter instanceof ExampleFileFilter && !known)
			{
				// e.g. "report" with the "txt" filter becomes "report.txt".
				file = ((ExampleFileFilter)filter).appendExtension(file);
				setSelectedFile(file);
			}
			// Checked after the extension is added, so the warning names the file that will
			// actually be written.
			if (file.exists())
			{
				String msg = String.format(Intl.__("The file \"%s\" already exists.\nDo you want to replace it?"),
										   file.getName());
				int answer = JOptionPane.showConfirmDialog(this, msg, Intl.__("Confirm Replace"),
														   JOptionPane.YES_NO_OPTION,
														   JOptionPane.WARNING_MESSAGE);
				// Closing the confirmation (CLOSED_OPTION) counts as No.
				if (answer != JOptionPane.YES_OPTION)
					return;
			}
		}
		super.approveSelection();
	}
}
