package melvotra.gui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Free text field: any text is valid. It selects its text on focus (guiField) and records
 * whether the text was edited since the last setModified(false).
 */
public class guiTextField extends guiField
{
	private boolean d_modified = false;

	public guiTextField()
	{
		this("");
	}

	public guiTextField(String text)
	{
		super();
		// Set before the listener is added, so the initial text does not mark the field modified.
		setText(text);
		// Any change of the text, setValue included, marks the field modified until
		// setModified(false).
		getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				d_modified = true;
			}

			public void removeUpdate(DocumentEvent e)
			{
				d_modified = true;
			}

			public void changedUpdate(DocumentEvent e)
			{
				d_modified = true;
			}
		});
	}

	/** Returns the text, the value of the field */
	public String getValue()
	{
		return getText();
	}

	public void setValue(String text)
	{
		setText(text);
	}

	/** Text is always valid */
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		return true;
	}

	public boolean isModified()
	{
		return d_modified;
	}

	public void setModified(boolean modified)
	{
		d_modified = modified;
	}
}
