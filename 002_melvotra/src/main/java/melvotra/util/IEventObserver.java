package melvotra.util;

/**
 * Observer of an {@link Events} hub; update is called once per dispatched batch of events.
 */
public interface IEventObserver {
	
	/** Called when the events hold changes; query them with {@link Events#getEvents}. */
	public void update(Events events);
}
