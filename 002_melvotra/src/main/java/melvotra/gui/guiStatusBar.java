package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A status bar at the bottom of a view, showing the text of its guiStatusMessage.
 */
public class guiStatusBar extends JPanel
{
	/** Label border styles for setLabelBorder */
	public static final int NO_BORDER = 0;
	public static final int BEVEL_BORDER = 1;
	public static final int ETCHED_BORDER = 2;

	/**
	 * Starts as a space so the label has a text height before any message is set.
	 */
	private final JLabel d_label = new JLabel(" ");
	private guiStatusMessage d_message;
	/**
	 * Kept in a field so setStatusMessage can remove this same instance from the old message.
	 */
	private final ChangeListener d_listener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			showMessage();
		}
	};

	public guiStatusBar()
	{
		super(new BorderLayout());
		d_label.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
		add(d_label, BorderLayout.CENTER);
		// keeps the bar's height when the text is empty
		setMinimumSize(new Dimension(0, d_label.getPreferredSize().height));
	}

	/** Sets the border drawn around the text: NO_BORDER, BEVEL_BORDER or ETCHED_BORDER */
	public void setLabelBorder(int style)
	{
		// Same padding as the constructor uses, so changing the border style keeps the text inset.
		Border inner = BorderFactory.createEmptyBorder(1, 4, 1, 4);
		Border outer;
		switch (style)
		{
			case BEVEL_BORDER:
				outer = BorderFactory.createLoweredBevelBorder();
				break;
			case ETCHED_BORDER:
				outer = BorderFactory.createEtchedBorder();
				break;
			// Any other value, NO_BORDER included, leaves only the padding.
			default:
				outer = null;
		}
		d_label.setBorder(outer == null ? inner : BorderFactory.createCompoundBorder(outer, inner));
	}

	/** Shows the given message and follows its changes */
	public void setStatusMessage(guiStatusMessage message)
	{
		// Detach from the old message first, or its changes would still rewrite this bar.
		if (d_message != null)
			d_message.removeChangeListener(d_listener);
		d_message = message;
		if (d_message != null)
			d_message.addChangeListener(d_listener);
		showMessage();
	}

	private void showMessage()
	{
		// Without a message the bar shows as empty.
		String text = d_message != null ? d_message.getMessage() : "";
		// a space keeps the label's height
		d_label.setText(text.length() == 0 ? " " : text);
	}
}
