package melvotra.gui;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import melvotra.Intl;

//===========================================================================

/**
 * guiField features:
 *
 * The contents are automatically selected after gaining focus.
 */
public abstract class guiField 
	extends JTextField
	implements Modifiable, Validateable
{
	private boolean d_selectAll;

	/** Validate when focus is permanently lost */
	private boolean d_validate = false;

	public guiField()
	{
		d_selectAll = true;
		// Fixed preferred width
		Dimension d = getPreferredSize();
		// Every field starts 90 pixels wide regardless of content, keeping the height the text
		// field computes.
		setPreferredSize( new Dimension( 90, d.height ) );
		setHorizontalAlignment(LEFT);

		// Self select contents of field on focus gained. Execute later
		// so contents exist.
		addFocusListener(new FocusAdapter()
		{
			public void focusGained(FocusEvent e)
			{
				// Select all is deferred so it runs after the focus change and text update in
				// progress, which would otherwise clear the selection.
				SwingUtilities.invokeLater(new Runnable(){
					public void run()
					{
						if (d_selectAll)
							selectAll();
					}
				});
			}

			public void focusLost(FocusEvent e)
			{
				// Temporary losses, such as a popup or another window taking focus, neither reset
				// select-all nor validate.
				if (!e.isTemporary())
				{
					d_selectAll = true;
					if (d_validate)
						validateData();
				}
			}
		});

		// Install a mouse listener that turns off the select all when we
		// start selecting with the mouse
		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				// A mouse press cancels the coming select-all so the user's own selection is kept;
				// the next permanent focus loss turns it back on.
				d_selectAll = false;
			}
		});
	}
	
	/** turn on and off auto validation when field loses focus */ 
	public void setAutoValidate(boolean flag)
	{
		d_validate = flag;
	}
	
	// Returns true if should validate; only enabled fields are validated
	protected boolean shouldValidate()
	{
		return isEnabled();
	}

	protected void showMessageBox(String msg)
	{
		showMessageBox(msg, false);
	}

	protected void showMessageBox(String msg, boolean removeFocusListeners)
	{
		// With removeFocusListeners set, focus listeners are detached while the message box shows,
		// so the focus loss it causes does not validate again and show the message a second time.
		// They are put back afterwards in their original order.
		FocusListener[] listeners = null;
		if (removeFocusListeners)
		{
			listeners = getFocusListeners();
			for (FocusListener listener : listeners)
				removeFocusListener(listener);
		}

		Window parent =
			(Window)SwingUtilities.getAncestorOfClass(Window.class,this);
		JOptionPane.showMessageDialog(parent,
									  msg,
									  Intl.__("Invalid Entry"),
									  JOptionPane.WARNING_MESSAGE);

		if (removeFocusListeners)
		{
			for (FocusListener listener : listeners)
				addFocusListener(listener);
		}
	}

	protected void requestFocusHack()
	{
		// Request focus once pending events have been processed
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					requestFocus();
				}
			});
	}

	private void setControls()
	{
		setPreferredSize(new Dimension(getPreferredSize().width,24));
	}

	/**
	 * Calls full validation with warning messages
	 */
	public boolean validateData()
	{
		return(validateData(true,true));
	}
}
