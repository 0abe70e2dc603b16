/*
 * Radio button whose item listener sets a modified flag on each selection change, made by the user
 * or the program alike; setModified(false) clears it.
 */
package melvotra.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JRadioButton;

/**
 * Radio button that records whether its selection changed since the last setModified(false).
 */
public class guiRadioButton extends JRadioButton implements Modifiable
{
	private boolean d_modified = false;

	public guiRadioButton()
	{
		this("", false);
	}

	public guiRadioButton(String text)
	{
		this(text, false);
	}

	public guiRadioButton(String text, boolean selected)
	{
		super(text, selected);
		// Called after super(), so the initial selection given to the constructor does not mark
		// the button modified.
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
