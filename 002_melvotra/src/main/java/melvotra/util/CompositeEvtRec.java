/*
 * Presents several event-record channels as one record. The yes/no queries (modified, changed,
 * contains change) answer true as soon as any channel does, checked in channel order. The added,
 * removed and changed-object sets are fresh views over the channels: each view fetches a channel's
 * set on first use, keeps it by channel, and then answers size, contains, emptiness and iteration
 * from those kept sets. The union of changes is built on the first getChanges call and reused by
 * later calls.
 */
package melvotra.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompositeEvtRec<ObjT> extends AEventRec<ObjT> {
	private final List<? extends IEventRecord<? extends ObjT>> d_channels;	
	
	public CompositeEvtRec(Collection<? extends IEventRecord<? extends ObjT>> channels) {
		// A List argument is kept as given rather than copied, so channel order is the caller's
		// order; any other collection is copied into an ArrayList in its iteration order.
		d_channels = channels instanceof List ? (List)channels : new ArrayList(channels);
	}
	
	public boolean isModified() {
		for(IEventRecord<? extends ObjT> rec : d_channels) {
			if(rec.isModified()) {
				return true;
			}
		}
		return false;
	}
	
	public Set<ObjT> getAddedObjs() {
		return new CompAddSet();
	}
	
	public Set<ObjT> getRemovedObjs() {
		return new CompRemoveSet();
	}
	
	// cached union of all channels' changes
	private Set<Object> d_cachedChanges;
	
	/**
	 * Returns the union of the changes of all channels, computed once and cached.
	 */
	public Set<Object> getChanges() {
		if(d_cachedChanges == null) {
			// Entries keep the channels' order, and a change reported by two channels is kept
			// once.
			d_cachedChanges = new LinkedHashSet<Object>(); // dupe free
			for(IEventRecord rec : d_channels) {
				d_cachedChanges.addAll(rec.getChanges());
			}
		}
		return d_cachedChanges;
	}
	
	public Set<ObjT> getChangedObjs(Object... changes) {
		return new CompChangedObjsSet(changes);
	}
	
	public boolean isChanged(Object obj) {
		for(IEventRecord<? extends ObjT> channel : d_channels) {
			if(channel.isChanged(obj)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean containsChange(Object change) {
		for(IEventRecord<? extends ObjT> channel : d_channels) {
			if(channel.containsChange(change)) {
				return true;
			}
		}
		return false;
	}
	
	private abstract class CompositeSet<E> extends AbstractSet<E> {
		/**
		 * Keyed by reference, so two channels that compare equal still keep separate sets.
		 */
		private final Map<IEventRecord<? extends ObjT>, Set<? extends E>> d_cachedSets
			= new IdentityHashMap<IEventRecord<? extends ObjT>, Set<? extends E>>();
		
		public CompositeSet() {}
		
		protected abstract Set<? extends E> getSet(IEventRecord<? extends ObjT> channel);
		
		protected Set<? extends E> getCachedSet(IEventRecord<? extends ObjT> channel) {
			Set<? extends E> set = d_cachedSets.get(channel);
			if(set == null) {
				set = getSet(channel);
				d_cachedSets.put(channel, set);
			}
			return set;
		}
		
		public Iterator<E> iterator() {
			List<Set<? extends E>> sets = new ArrayList<Set<? extends E>>(d_channels.size());
			for(IEventRecord<? extends ObjT> channel : d_channels) {
				sets.add(getCachedSet(channel));
			}
			return new CompositeIterator<E>(sets);
		}
		
		/**
		 * Sums per-channel sizes, matching what the iterator yields: an object present in two
		 * channels is counted, and iterated, twice.
		 */
		public int size() {
			int size = 0;
			for(IEventRecord<? extends ObjT> channel : d_channels) {
				size += getCachedSet(channel).size();
			}
			return size;
		}
		
		public boolean contains(Object o) {
			for(IEventRecord<? extends ObjT> channel : d_channels) {
				if(getCachedSet(channel).contains(o)) {
					return true;
				}
			}
			return false;
		}
		
		public boolean isEmpty() {
			for(IEventRecord<? extends ObjT> channel : d_channels) {
				if(!getCachedSet(channel).isEmpty()) {
					return false;
				}
			}
			return true;
		}
	}
	
	private class CompAddSet extends CompositeSet<ObjT> {
		protected Set<? extends ObjT> getSet(IEventRecord<? extends ObjT> channel) {
			return channel.getAddedObjs();
		}
	}
	
	private class CompRemoveSet extends CompositeSet<ObjT> {
		protected Set<? extends ObjT> getSet(IEventRecord<? extends ObjT> channel) {
			return channel.getRemovedObjs();
		}
	}
	
	private class CompChangedObjsSet extends CompositeSet<ObjT> {
		private final Object[] d_changes;
	
		public CompChangedObjsSet(Object[] changes) {
			d_changes = changes;
		}
		
		/**
		 * Each channel is handed the same changes array the caller passed.
		 */
		protected Set<? extends ObjT> getSet(IEventRecord<? extends ObjT> channel) {
			return channel.getChangedObjs(d_changes);
		}
	}
}
