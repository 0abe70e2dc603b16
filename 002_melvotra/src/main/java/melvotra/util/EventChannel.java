/*
 * Collects pending add, remove and change records for objects of one runtime type between
 * dispatches, and keeps each object in at most one of the three kinds of record. The add and
 * remove sets keep insertion order, and change records are grouped by change key in a map that
 * also keeps insertion order. The recording methods return true when a record stands that the
 * owner must deliver. The getters expose this pending state, and eventDispatched empties it once
 * observers have been notified.
 */
package melvotra.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class EventChannel<ObjT> extends AEventRec<ObjT>
{

	public static final Object EVT_GENERAL = Events.EVT_GENERAL;

	private final Set<ObjT> d_adds;

	private final Set<ObjT> d_removes;

	private final Map<Object, Set<ObjT>> d_changeMap;

	private final Class<ObjT> d_type;

	/**
	 * When true, objects are matched by reference rather than by equals, both in the add and
	 * remove sets and in every set that newObjSet creates.
	 */
	private final boolean d_identityObjHash;

	public EventChannel(Class<ObjT> objType, boolean identityObjHash) {
		d_type = objType;
		d_identityObjHash = identityObjHash;
		d_adds = identityObjHash ? new LinkedIdentityHashSet<ObjT>() : new LinkedHashSet<ObjT>();
		d_removes = identityObjHash ? new LinkedIdentityHashSet<ObjT>() : new LinkedHashSet<ObjT>();
		d_changeMap = new LinkedHashMap<Object, Set<ObjT>>();
	}

	public Class<ObjT> getObjectType() {
		return d_type;
	}

	public boolean handlesSubType(Class type) {
		return type.isAssignableFrom(d_type);
	}

	protected Set<ObjT> newObjSet() {
		return d_identityObjHash ? new IdentityHashSet<ObjT>() : new HashSet<ObjT>();
	}

	public boolean added(ObjT obj) {
		// A removal that is still pending is cancelled and reported as a change instead, so
		// removing and then adding one object yields a single general change rather than both
		// events.
		if (d_removes.remove( obj)) { return changed( obj); }
		d_adds.add( obj);
		return true;
	}

	public boolean added(ObjT... objs) {
		boolean evtFired = false;
		for (ObjT obj : objs) {
			if (added( obj)) {
				evtFired = true;
			}
		}
		return evtFired;
	}

	public boolean added(Collection<? extends ObjT> objs) {
		boolean evtFired = false;
		for (ObjT obj : objs) {
			if (added( obj)) {
				evtFired = true;
			}
		}
		return evtFired;
	}

	/**
	 * Strips the object from every change key and drops any key left with no objects, so
	 * getChanges never reports an empty key.
	 */
	private void removeChangesTo(ObjT obj) {
		Iterator<Map.Entry<Object, Set<ObjT>>> changeIt = d_changeMap.entrySet().iterator();
		while (changeIt.hasNext()) {
			Map.Entry<Object, Set<ObjT>> entry = changeIt.next();
			Set<ObjT> objs = entry.getValue();
			if (objs.remove( obj)) {
				if (objs.isEmpty()) {
					changeIt.remove(); // remove entry
				}
			}
		}
	}

	private void addChangeTo(ObjT obj, Object change) {
		Set<ObjT> changedObjs = d_changeMap.get( change);
		if (changedObjs == null) {
			changedObjs = newObjSet();
			d_changeMap.put( change, changedObjs);
		}
		changedObjs.add( obj);
	}

	public boolean removed(ObjT obj) {
		if (d_adds.remove( obj)) { return false; }// obj was added but never fired; therefore event never fired
		// Recording a removal discards the object's earlier changes, so a removed object appears
		// only in the removed set.
		removeChangesTo( obj);
		d_removes.add( obj);
		return true;
	}

	public boolean removed(ObjT... objs) {
		boolean evtFired = false;
		for (ObjT obj : objs) {
			evtFired |= removed( obj);
		}
		return evtFired;
	}

	public boolean removed(Collection<? extends ObjT> objs) {
		boolean evtFired = false;
		for (ObjT obj : objs) {
			evtFired |= removed( obj);
		}
		return evtFired;
	}

	public boolean changed(ObjT obj, Object... changes) {
		// Changes to an object that is already pending add or removal are ignored and return
		// false, because that record already covers the object.
		if (d_adds.contains( obj) || d_removes.contains( obj)) { return false; }
		// With no change keys the object is filed under EVT_GENERAL: changed(o) files o under
		// EVT_GENERAL, while changed(o, "a", "b") files it under both "a" and "b".
		if (changes.length == 0) {
			addChangeTo( obj, EVT_GENERAL);
		}
		else {
			for (Object change : changes) {
				addChangeTo( obj, change);
			}
		}
		return true;
	}

	public boolean changed(Collection<? extends ObjT> objs, Object... changes) {
		boolean evtFired = false;
		for (ObjT obj : objs) {
			evtFired |= changed( obj, changes);
		}
		return evtFired;
	}

	@Override
	public Set<ObjT> getAddedObjs() {
		return Collections.unmodifiableSet( d_adds);
	}

	@Override
	public Set<ObjT> getRemovedObjs() {
		return Collections.unmodifiableSet( d_removes);
	}

	@Override
	public Set<Object> getChanges() {
		return Collections.unmodifiableSet( d_changeMap.keySet());
	}

	@Override
	public Set<ObjT> getChangedObjs(Object... changes) {
		if (d_changeMap.isEmpty()) { return Collections.emptySet(); }
		if (changes.length == 0) {
			// With a single key, the stored set itself is returned rather than a copy. With
			// several keys, the union is built in a fresh set, so an object changed under both "a"
			// and "b" appears once.
			if (d_changeMap.size() == 1) { return d_changeMap.values().iterator().next(); }

			Set<ObjT> allObjs = newObjSet();
			for (Set<ObjT> objs : d_changeMap.values()) {
				allObjs.addAll( objs);
			}
			return allObjs;
		}
		else if (changes.length == 1) {
			Set<ObjT> changedObjs = d_changeMap.get( changes[0]);
			if (changedObjs == null) { return Collections.emptySet(); }
			return changedObjs;
		}
		else {
			Set<ObjT> objs = newObjSet();
			for (Object change : changes) {
				Set<ObjT> changedObjs = d_changeMap.get( change);
				if (changedObjs != null) {
					objs.addAll( changedObjs);
				}
			}
			return objs;
		}
	}

	@Override
	public boolean isChanged(Object obj) {
		for (Set<ObjT> changedObjs : d_changeMap.values()) {
			if (changedObjs.contains( obj)) { return true; }
		}
		return false;
	}

	@Override
	public boolean containsChange(Object change) {
		return d_changeMap.containsKey( change);
	}

	/**
	 * The owner calls this after observers were notified; it clears all pending records so the
	 * next cycle starts empty.
	 */
	protected void eventDispatched() {
		d_adds.clear();
		d_removes.clear();
		d_changeMap.clear();
	}

	@Override
	public String toString() {
		return new StringBuilder( "EventChannel of ").append( d_type).toString();
	}
}
