package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Observer;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import melvotra.util.theObservable;

/**
 * Panel that validates and tracks modification of the fields it holds. Children are searched
 * depth-first in component order; a child that is Validateable or Modifiable answers for itself
 * and its own children, any other container is searched through.
 *
 * Observers of the panel (addObserver) hear of edits through d_comm: subclasses touch it, or
 * install it as listener of their fields.
 */
public class guiPanel extends JPanel implements Modifiable, Validateable
{
	/** Tells the panel's observers that its contents changed */
	protected final Comm d_comm = new Comm();

	public guiPanel()
	{
		super();
	}

	public guiPanel(LayoutManager layout)
	{
		super(layout);
	}

	/**
	 * Validates the children in order and stops at the first invalid one, so only one warning
	 * shows.
	 */
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		return validateChildren(this, showWarn, allowModify);
	}

	protected static boolean validateChildren(Container parent, boolean showWarn, boolean allowModify)
	{
		for (Component c : parent.getComponents())
		{
			// A Validateable child is not searched further; a nested guiPanel validates its own
			// subtree.
			if (c instanceof Validateable)
			{
				if (!((Validateable)c).validateData(showWarn, allowModify))
					return false;
			}
			else if (c instanceof Container)
			{
				// Plain containers, such as a scroll pane and its viewport, are searched through.
				if (!validateChildren((Container)c, showWarn, allowModify))
					return false;
			}
		}
		return true;
	}

	/** True if any field inside is modified */
	public boolean isModified()
	{
		return isModified(this);
	}

	private static boolean isModified(Container parent)
	{
		for (Component c : parent.getComponents())
		{
			if (c instanceof Modifiable)
			{
				// Stops at the first modified field.
				if (((Modifiable)c).isModified())
					return true;
			}
			else if (c instanceof Container)
			{
				if (isModified((Container)c))
					return true;
			}
		}
		return false;
	}

	/** Sets the modified state of every field inside */
	public void setModified(boolean modified)
	{
		setModified(this, modified);
	}

	private static void setModified(Container parent, boolean modified)
	{
		for (Component c : parent.getComponents())
		{
			// Unlike the two searches above, this reaches every field.
			if (c instanceof Modifiable)
				((Modifiable)c).setModified(modified);
			else if (c instanceof Container)
				setModified((Container)c, modified);
		}
	}

	public Comm getComm()
	{
		return d_comm;
	}

	/** The observer is told, with the panel's change argument, each time the contents change */
	public void addObserver(Observer o)
	{
		// Observers are registered with d_comm, not the panel, so they hear only what d_comm is
		// told.
		d_comm.addObserver(o);
	}

	public void removeObserver(Observer o)
	{
		d_comm.deleteObserver(o);
	}

	/**
	 * Observable of a panel's changes; it listens to fields (documents, items, actions, changes)
	 * and passes every edit on to the observers.
	 */
	public static class Comm extends theObservable
		implements DocumentListener, ItemListener, ActionListener, ChangeListener
	{
		/** Notifies the observers with the given argument (unless paused) */
		public void touch(Object arg)
		{
			// Marked changed first; tryFireNotification may hold the notification while
			// notifications are paused.
			setChanged();
			tryFireNotification(arg);
		}

		public void insertUpdate(DocumentEvent e)
		{
			// Every listener method passes the event itself as the observers' argument.
			touch(e);
		}

		public void removeUpdate(DocumentEvent e)
		{
			touch(e);
		}

		public void changedUpdate(DocumentEvent e)
		{
			touch(e);
		}

		public void itemStateChanged(ItemEvent e)
		{
			touch(e);
		}

		public void actionPerformed(ActionEvent e)
		{
			touch(e);
		}

		public void stateChanged(ChangeEvent e)
		{
			touch(e);
		}
	}
}
