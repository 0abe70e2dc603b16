package melvotra.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A section title in a dialog: the title text followed by a separator line filling the rest of
 * the width.
 */
public class TitleSeparator extends JPanel
{
	private final JLabel d_label;

	public TitleSeparator(String title)
	{
		super(new GridBagLayout());
		d_label = new JLabel(title);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		// A 6-pixel gap between the title and the line.
		c.insets = new Insets(0, 0, 0, 6);
		add(d_label, c);
		c.gridx = 1;
		// The separator takes all spare width; the title keeps its preferred size.
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, 0);
		add(new JSeparator(JSeparator.HORIZONTAL), c);
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// A panel does not pass setEnabled on to its children, so the label is greyed out here.
		d_label.setEnabled(enabled);
	}
}
