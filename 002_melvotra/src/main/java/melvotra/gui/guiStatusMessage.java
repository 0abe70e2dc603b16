package melvotra.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The current status text of a view; a guiStatusBar shows it. Listeners are told on the event
 * thread each time the text changes, whatever thread set it.
 */
public class guiStatusMessage
{
	private String d_message = "";
	private final List<ChangeListener> d_listeners = new ArrayList<ChangeListener>();

	public guiStatusMessage()
	{
	}

	public synchronized String getMessage()
	{
		return d_message;
	}

	/** Sets the text; null counts as empty */
	public void setMessage(String message)
	{
		if (message == null)
			message = "";
		// Only the compare and store are locked; listeners are told outside the lock.
		synchronized (this)
		{
			// Setting the same text again fires nothing.
			if (message.equals(d_message))
				return;
			d_message = message;
		}
		fireChanged();
	}

	public synchronized void addChangeListener(ChangeListener l)
	{
		d_listeners.add(l);
	}

	public synchronized void removeChangeListener(ChangeListener l)
	{
		d_listeners.remove(l);
	}

	private void fireChanged()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				ChangeListener[] ls;
				synchronized (guiStatusMessage.this)
				{
					// Copied under the lock so a listener may add or remove listeners while being
					// told.
					ls = d_listeners.toArray(new ChangeListener[0]);
				}
				ChangeEvent e = new ChangeEvent(guiStatusMessage.this);
				for (ChangeListener l : ls)
					l.stateChanged(e);
			}
		};
		// Set on the event thread, listeners are told at once; from another thread, later on the
		// event thread.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	public String toString()
	{
		return getMessage();
	}
}
