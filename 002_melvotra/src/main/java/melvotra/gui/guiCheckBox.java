package melvotra.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/**
 * Check box that records whether the user changed it since the last setModified(false).
 */
public class guiCheckBox extends JCheckBox implements Modifiable
{
	private boolean d_modified = false;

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
		init();
	}

	private void init()
	{
		addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				d_modified = true;
			}
		});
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
