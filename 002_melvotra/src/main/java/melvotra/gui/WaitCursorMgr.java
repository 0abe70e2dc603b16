package melvotra.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Shows the wait cursor over a component, or over a list of components (the application's
 * frames), while long operations run. Begin and end calls nest: the cursor goes back to normal at
 * the end matching the first begin. A delayed begin shows the cursor only if the operation is
 * still running when the delay has passed.
 */
public class WaitCursorMgr
{
	/** Delay used by beginWaitCursor(true), in milliseconds */
	public static final int DEFAULT_DELAY = 500;

	private final Component d_component;
	private final List<? extends Component> d_components;
	/**
	 * Begins not yet ended; the wait cursor may show only while this is above 0.
	 */
	private int d_count = 0;
	private Timer d_timer;
	/**
	 * True once the wait cursor was set, so an end that comes before the delay passes leaves the
	 * cursor alone.
	 */
	private boolean d_showing = false;

	/** Manages the cursor of one component */
	public WaitCursorMgr(Component component)
	{
		d_component = component;
		d_components = null;
	}

	/**
	 * Manages the cursor of every component of the list, read each time the cursor changes, so
	 * components added later are covered.
	 */
	public WaitCursorMgr(List<? extends Component> components)
	{
		d_component = null;
		d_components = components;
	}

	public void beginWaitCursor()
	{
		beginWaitCursor(0);
	}

	/** @param delay true to show the cursor only after DEFAULT_DELAY */
	public void beginWaitCursor(boolean delay)
	{
		beginWaitCursor(delay ? DEFAULT_DELAY : 0);
	}

	/** @param delayMillisecs time before the cursor shows; 0 or less shows it at once */
	public synchronized void beginWaitCursor(int delayMillisecs)
	{
		// Only the outermost begin sets the cursor or starts a timer; the delays of nested begins
		// are ignored.
		if (d_count++ > 0)
			return;

		if (delayMillisecs <= 0)
		{
			setCursors(true);
		}
		else
		{
			// The Swing Timer fires its action on the event thread.
			d_timer = new Timer(delayMillisecs, new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					synchronized (WaitCursorMgr.this)
					{
						// Checked again under the lock: the matching end may run after the timer
						// fired but before this action runs.
						if (d_count > 0)
							setCursors(true);
					}
				}
			});
			d_timer.setRepeats(false);
			d_timer.start();
		}
	}

	public synchronized void endWaitCursor()
	{
		// An end without a begin is ignored.
		if (d_count == 0)
			return;
		if (--d_count > 0)
			return;

		// Stops a delay still pending, so a short operation never shows the cursor.
		if (d_timer != null)
		{
			d_timer.stop();
			d_timer = null;
		}
		if (d_showing)
			setCursors(false);
	}

	private void setCursors(final boolean wait)
	{
		// Recorded at once under the caller's lock, though the cursor itself may change later on
		// the event thread.
		d_showing = wait;
		Runnable r = new Runnable()
		{
			public void run()
			{
				// A null cursor makes each component use its parent's cursor again.
				Cursor cursor = wait ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null;
				List<? extends Component> comps = d_components != null
					? d_components
					: Collections.singletonList(d_component);
				// Iterates a copy, so components added to or removed from the list meanwhile do
				// not disturb the loop.
				for (Component c : comps.toArray(new Component[0]))
				{
					// Null entries are skipped, e.g. a manager built for a null component.
					if (c != null)
						c.setCursor(cursor);
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
