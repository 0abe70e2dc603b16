/*
 * Keeps a map from model classes to observers and a single shared instance that subscribes itself
 * to the model's events when it is built. On each event batch it looks at every affected channel
 * that changed the selection or added or removed objects, and gathers the observers that
 * theUtil.findObjectsForClass finds for that channel's object type. It then calls update once on
 * each gathered observer.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IdentityHashSet;
import melvotra.util.theUtil;

/** Notifies registered observers as the selection set or the model's objects change. */
public class SelectionObserver implements IEventObserver {
	private Map<Class, List<IEventObserver>> d_observers = new HashMap<Class, List<IEventObserver>>();
	
	/**
	 * Built when the class is first loaded, so MerlinApp.getApp() must already return an app with
	 * data before add() or any other static use.
	 */
	private static final SelectionObserver s_instance = new SelectionObserver();
	
	/** Registers an event observer directly which will be updated
	 * every time an object with the given class changes.*/
	public static void add(IEventObserver op, Class... classes) {
		for (Class cls : classes) {
			List<IEventObserver> l = s_instance.d_observers.get(cls);
			if (l == null) {
				l = new ArrayList<IEventObserver>();
				s_instance.d_observers.put(cls, l);
			}
			l.add(op);
		}
	}
	
	public SelectionObserver() {
		MerlinApp.getApp().getData().getEvents().addObserver(this);
	}
	
	public void update(Events events) {
		// An identity set, so an observer registered under several classes, or matched by several
		// channels, is updated only once per batch.
		final IdentityHashSet obs = new IdentityHashSet();
		for (EventChannel ch : events.getAffectedChannels(Object.class)) {
			if (ch.containsChange(MerlinData.SELECTION_CHANGED)
					|| ch.hasRemovedObjs() || ch.hasAddedObjs()) {
				var o = new ArrayList<List<IEventObserver>>();
				theUtil.findObjectsForClass(d_observers, ch.getObjectType(), o);
				for (List<IEventObserver> i : o) {
					obs.addAll(i);
				}
			}
		}
		
		for (Object observer : obs) {
			((IEventObserver) observer).update(events);
		}
	}
}
