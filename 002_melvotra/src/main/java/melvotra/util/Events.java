/*
 * Routes add, remove and change notifications to one EventChannel per exact runtime class.
 * Channels are created on first use and indexed under their class, superclasses and interfaces, so
 * a query by any supertype finds them. A pause counter batches notifications: each recording call
 * marks the instance changed, but observers fire only when no pause is open, and every channel is
 * cleared afterwards. pause and resume must be called in matched pairs. While a pause with
 * listening off is open, recording calls return false and record nothing.
 */
package melvotra.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Events
{

	public static final Object EVT_GENERAL = "Events.EVT_GENERAL";

	private final Set<IEventObserver> d_observers;

	private final Map<Class, EventChannel> d_typeChannelMap;

	/**
	 * Maps each class or interface to every channel whose object type is that type or a subtype;
	 * associateSuperclassesWithChannel fills it.
	 */
	private final Map<Class, Set<EventChannel>> d_superclassChannelMap;

	private int d_pauseCounter = 0;

	private boolean d_listening = true;

	/**
	 * Pause depth at which listening was last still on; while the counter exceeds it, a
	 * pause(false) is open.
	 */
	private int d_lastListeningPos = 0;

	private boolean d_changed = false;

	private boolean d_identityObjHashes;

	/**
	 * Shared record that getEvents returns when no matching channel has pending records, so no new
	 * object is allocated.
	 */
	private static final IEventRecord EMPTY_EVENT_REC = new AEventRec() {
		public boolean hasChanged() {
			return false;
		}

		@Override
		public Set getAddedObjs() {
			return Collections.emptySet();
		}

		@Override
		public Set getRemovedObjs() {
			return Collections.emptySet();
		}

		@Override
		public Set getChanges() {
			return Collections.emptySet();
		}

		@Override
		public Set getChangedObjs(Object... changes) {
			return Collections.emptySet();
		}

		@Override
		public boolean isChanged(Object obj) {
			return false;
		}

		@Override
		public boolean containsChange(Object change) {
			return false;
		}
	};

	public Events() {
		this( true);
	}

	public Events(boolean identityObjHashes) {
		d_observers = new WeakHashSet<IEventObserver>();
		d_typeChannelMap = new HashMap<Class, EventChannel>();
		d_superclassChannelMap = new HashMap<Class, Set<EventChannel>>();
		d_identityObjHashes = identityObjHashes;
	}

	public boolean isListening() {
		return d_listening;
	}

	public void addObserver(IEventObserver o) {
		d_observers.add( o);
	}

	public void removeObserver(IEventObserver o) {
		d_observers.remove( o);
	}

	public void clearObservers() {
		d_observers.clear();
	}

	/**
	 * Drops every channel and the supertype index; their pending records are lost, and channels
	 * are recreated on the next recording call.
	 */
	public void resetEvents() {
		d_typeChannelMap.clear();
		d_superclassChannelMap.clear();
	}

	/**
	 * Returns whether any channel of the given type or its subtypes was modified; same as isAffected.
	 */
	public boolean isChannelAffected(Class type) {
		return isAffected( type);
	}

	public boolean isAffected(Class type) {
		Set<EventChannel<?>> channels = getAffectedChannels( type);
		return !channels.isEmpty();
	}

	/**
	 * Starts from the channels indexed under type, which include the channel for type itself, and
	 * keeps the modified ones. It then removes any channel also indexed under an exclusion; for
	 * example, type Object with exclusion String drops the String channel.
	 */
	public <T> Set<EventChannel<? extends T>> getAffectedChannels(Class<T> type, Class... exclusions) {
		Set<EventChannel<? extends T>> affectedChannels = new IdentityHashSet<EventChannel<? extends T>>();
		Set<EventChannel> channels = d_superclassChannelMap.get( type);
		if (channels != null) {
			for (EventChannel channel : channels) {
				if (channel.isModified()) {
					affectedChannels.add( channel);
				}
			}
		}
		for (Class exclusion : exclusions) {
			Set<EventChannel> exlChannels = d_superclassChannelMap.get( exclusion);
			if (exlChannels != null) {
				affectedChannels.removeAll( exlChannels);
			}
		}
		return affectedChannels;
	}

	public <T> IEventRecord<T> getEvents(Class<T> type, Class... exclusions) {
		Set<EventChannel<? extends T>> channels = getAffectedChannels( type, exclusions);
		if (channels.isEmpty()) { return EMPTY_EVENT_REC; }
		// A single channel serves as the record directly; several channels are wrapped in a
		// composite.
		return channels.size() == 1 ? (AEventRec)channels.iterator().next() : new CompositeEvtRec<T>( channels);
	}

	public void pause() {
		pause( true);
	}

	public void pause(boolean listenToEvents) {
		d_pauseCounter++;

		// Once a pause has turned listening off, nested pauses only deepen the counter and cannot
		// turn listening back on.
		if (!d_listening) { return; }

		d_listening = listenToEvents;
		if (d_listening) {
			d_lastListeningPos = d_pauseCounter;
		}
	}

	/**
	 * Trace: pause(true) sets counter 1 and mark 1; pause(false) sets counter 2 with listening
	 * off. The first resume drops the counter to 1, which equals the mark, so listening comes back
	 * on and it returns false. The next resume drops both to 0 and tries to fire.
	 */
	public boolean resume() {
		assert d_pauseCounter > 0;
		if (d_pauseCounter > d_lastListeningPos) // must have been set to false
		{
			d_pauseCounter--;
			if (d_pauseCounter == d_lastListeningPos) {
				d_listening = true;
			}
			return false;
		}

		d_pauseCounter--;
		d_lastListeningPos--;
		return tryFireNotification();
	}

	/**
	 * True when exactly one pause is open and records are pending.
	 */
	public boolean willFireOnResume() {
		if (d_pauseCounter == 1 && d_changed) { return true; }
		return false;
	}

	private boolean d_tryFireLock = false;

	private boolean tryFireNotification() {
		if (d_pauseCounter == 0 && d_changed) {
			// Stops nested firing when an observer's update records further events; the nested
			// call returns false, and the outer call clears the channels afterwards.
			if (d_tryFireLock) { return false; }

			d_tryFireLock = true;

			fireNotification();
			// Channels are cleared only after every observer has run, so observers can read the
			// records through getEvents during update.
			for (EventChannel channel : d_typeChannelMap.values()) {
				channel.eventDispatched();
			}

			d_changed = false;
			d_tryFireLock = false;
			return true;
		}
		return false;
	}

	protected void fireNotification() {
		// Iterates over a copy, so observers may add or remove observers during update without
		// disturbing this loop.
		for (IEventObserver observer : new ArrayList<IEventObserver>(d_observers)) {
			observer.update( this);
		}
	}

	public Collection<EventChannel> getChannels() {
		return d_typeChannelMap.values();
	}

	/**
	 * Returns false while not listening; otherwise returns whether this call notified observers,
	 * which stays false while a pause is open.
	 */
	public boolean added(Object obj) {
		if (!d_listening) { return false; }
		return tryChange( getSpecificChannel( obj).added( obj));
	}

	public boolean added(Object... objs) {
		if (!d_listening) { return false; }
		boolean changed = false;
		for (Object obj : objs) {
			if (getSpecificChannel( obj).added( obj)) {
				changed = true;
			}
		}
		return tryChange( changed);
	}

	public boolean added(Collection<?> objs) {
		if (!d_listening) { return false; }
		boolean changed = false;
		for (Object obj : objs) {
			changed |= getSpecificChannel( obj).added( obj);
		}
		return tryChange( changed);
	}

	public boolean removed(Object obj) {
		if (!d_listening) { return false; }
		return tryChange( getSpecificChannel( obj).removed( obj));
	}

	public boolean removed(Object... objs) {
		if (!d_listening) { return false; }
		boolean changed = false;
		for (Object obj : objs) {
			if (getSpecificChannel( obj).removed( obj)) {
				changed = true;
			}
		}
		return tryChange( changed);
	}

	public boolean removed(Collection<?> objs) {
		if (!d_listening) { return false; }
		boolean changed = false;
		for (Object obj : objs) {
			if (getSpecificChannel( obj).removed( obj)) {
				changed = true;
			}
		}
		return tryChange( changed);
	}

	public boolean changed(Object obj, Object... changes) {
		if (!d_listening) { return false; }
		return tryChange( getSpecificChannel( obj).changed( obj, changes));
	}

	public boolean changed(Collection<?> objs, Object... changes) {
		if (!d_listening) { return false; }
		boolean changed = false;
		for (Object obj : objs) {
			changed |= getSpecificChannel( obj).changed( obj, changes);
		}
		return tryChange( changed);
	}

	/**
	 * Channels are keyed on the exact runtime class, so each subclass gets its own channel and a
	 * null argument fails here.
	 */
	private EventChannel getSpecificChannel(Object o) {
		Class type = o.getClass();
		EventChannel ec = d_typeChannelMap.get( type);
		if (ec == null) {
			ec = new EventChannel( type, d_identityObjHashes);
			d_typeChannelMap.put( type, ec);
			associateSuperclassesWithChannel( type, ec);
		}
		return ec;
	}

	@SuppressWarnings( { "unchecked" })
	private void associateSuperclassesWithChannel(Class clazz, EventChannel channel) {
		// The recursion stops past the root of a superclass chain and after an interface, because
		// getSuperclass returns null there.
		if (clazz == null) { return; }

		Set<EventChannel> channelSet = d_superclassChannelMap.get( clazz);
		if (channelSet == null) {
			channelSet = new IdentityHashSet<EventChannel>();
			d_superclassChannelMap.put( clazz, channelSet);
		}
		channelSet.add( channel);

		// An interface reached by several paths is visited again, but the identity set keeps the
		// channel only once.
		associateSuperclassesWithChannel( clazz.getSuperclass(), channel);

		for (Class ifaceClass : clazz.getInterfaces()) {
			associateSuperclassesWithChannel( ifaceClass, channel);
		}
	}

	private boolean tryChange(boolean changed) {
		if (changed) {
			d_changed = true;
			return tryFireNotification();
		}
		return false;
	}
}
