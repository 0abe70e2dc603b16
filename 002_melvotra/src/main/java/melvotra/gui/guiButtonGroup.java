package melvotra.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/**
 * ButtonGroup built from its buttons; the buttons keep the group alive, so callers need not hold it.
 */
public class guiButtonGroup extends ButtonGroup
{
	public guiButtonGroup()
	{
		super();
	}

	public guiButtonGroup(AbstractButton[] buttons)
	{
		super();
		// Buttons join in array order; a null array throws NullPointerException.
		for (AbstractButton b : buttons)
			add(b);
	}
}
