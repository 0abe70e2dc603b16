package melvotra.gui;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Stack;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Mediator is a class that provides a base for Controllers/Mediators/Dialogs/etc,
 * allowing them easy pause/resume listening capability.
 *
 */
public abstract class Mediator
{
	private transient Events 	d_events = new Events(); // Events object (used to manage updates of this class).

	/**
	 * This flag is read once at construction. The static helpers below check the property on every
	 * call and ignore this flag.
	 */
	private boolean				d_printDebugStatements = System.getProperty("debug") != null; // True if debug statements should be printed.
	/**
	 * All instances share this stack, so started and ended calls must pair in nested order.
	 */
	private final static Stack<ListenerResponse> s_eventResponses = new Stack<ListenerResponse>(); // Stack of listener responses for debugging.
	private final static DecimalFormat s_timeFormat;

	static
	{
		// Locale.US fixes the decimal point. With the pattern below, 0.0123456 seconds prints as
		// "0.0123".
		s_timeFormat  = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
		s_timeFormat.applyPattern("0.0000");
	}

	protected void setEvents(Events events) { d_events = events; }
	public void setDebugPrintingEnabled(boolean enabled) 		{ d_printDebugStatements = enabled; }
	public Events getEvents() 					 				{ return d_events;  }
	public boolean willFireOnResume()							{ return d_events.willFireOnResume(); }
	public void pauseUpdates() 									{ pauseUpdates(true); }
	public void pauseUpdates(boolean listenToEvents)			{ d_events.pause(listenToEvents);     }
	public boolean isListening()  								{ return d_events.isListening();   }
	public boolean resumeUpdates()								{ return d_events.resume();        }

	/**
	 * Private object used for debugging purposes to track the time for all listener responses.
	 */
	private static class ListenerResponse
	{
		protected long d_timeStarted;
		protected final IEventObserver d_listener;

		public ListenerResponse(IEventObserver listener)
		{ d_listener = listener; }

		public void startResponse()
		{
			d_timeStarted = System.nanoTime();
			Mediator.debugPrintEvents(d_listener.getClass().getSimpleName());
		}

		public void endResponse()
		{
			long timeEnded = System.nanoTime();
			// Nanoseconds are converted to seconds, so 2,500,000 ns becomes 0.0025.
			double timeElapsed = ((double)(timeEnded - d_timeStarted))*1.e-9;
			Mediator.debugPrintElapsedTimeForEvents(d_listener.getClass().getSimpleName(), timeElapsed);
		}
	}

	/**
	 * Debugging method to track time elapsed for listeners in queue.
	 *
	 * @param listener that is about to receive a debug event.
	 */
	public static void debugResponseStarted(IEventObserver listener)
	{
		if (System.getProperty("debug") == null) return;

		ListenerResponse lr = new ListenerResponse(listener);
		s_eventResponses.push(lr);
		lr.startResponse();
	}

	/**
	 * Debugging method to track time elapsed for listeners in queue.
	 */
	public static void debugResponseEnded()
	{
		if (System.getProperty("debug") == null) return;

		// The assert only runs with assertions enabled. Otherwise, popping an empty stack throws
		// EmptyStackException, so each ended call needs an earlier started call made while the
		// property was set.
		assert !s_eventResponses.isEmpty();

		ListenerResponse lr = s_eventResponses.pop();
		lr.endResponse();
	}

	/**
	 * Debugging method to print a statement that an event response occured.
	 *
	 * @param sourceDesc simple name of object printing description.
	 */
	public static void debugPrintEvents(final String sourceDesc)
	{
		if (System.getProperty("debug") == null) return;

		System.out.println("----" + sourceDesc + " Responding to event...");
		System.out.flush();
	}

	/**
	 * Debugging method to print a statement with the amount of time needed to respond to an event.
	 *
	 * @param sourceDesc simple name of object responding to event.
	 * @param timeElapsed time (in seconds) to respond to event.
	 */
	public static void debugPrintElapsedTimeForEvents(final String sourceDesc, final double timeElapsed)
	{
		if (System.getProperty("debug") == null) return;

		String timeElapsedStr = s_timeFormat.format(timeElapsed);

		System.out.println("----" + sourceDesc + " Response to event took " + timeElapsedStr + " sec.");
		System.out.flush();
	}
}
