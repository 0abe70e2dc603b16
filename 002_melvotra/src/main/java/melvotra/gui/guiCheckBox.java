package melvotra.gui;

import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;

/**
 * Check box that records whether the user changed it since the last setModified(false).
 */
public class guiCheckBox extends JCheckBox implements Modifiable
{
	private boolean d_modified = false;
	/** Set while the program, not the user, changes the selection */
	protected boolean d_programmatic = false;

	public guiCheckBox()
	{
		this("", false);
	}

	public guiCheckBox(String text)
	{
		this(text, false);
	}

	public guiCheckBox(String text, boolean selected)
	{
		super(text, selected);
	}

	public void setSelected(boolean selected)
	{
		// The old flag is restored, not cleared, so a nested call (setState calling setSelected)
		// keeps it set until the outer call ends.
		boolean old = d_programmatic;
		d_programmatic = true;
		try
		{
			super.setSelected(selected);
		}
		finally
		{
			d_programmatic = old;
		}
	}

	/** Only a change made by the user marks the box modified, before the listeners hear of it */
	protected void fireItemStateChanged(ItemEvent e)
	{
		// Programmatic changes still reach the listeners; only the modified flag ignores them.
		if (!d_programmatic)
			d_modified = true;
		super.fireItemStateChanged(e);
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
