package melvotra.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A set that compares its elements by reference, like {@link IdentityHashSet}, and iterates in
 * insertion order, like {@link java.util.LinkedHashSet}: adding an element again keeps its place.
 */
public class LinkedIdentityHashSet<T> extends AbstractSet<T> implements Set<T>, Cloneable, Serializable {
	
	static final long serialVersionUID = 1L;
	
	/** Only the keys matter. */
	private LinkedIdentityHashMap<T, Boolean> d_map;
	
	public LinkedIdentityHashSet() {
		d_map = new LinkedIdentityHashMap<T, Boolean>();
	}
	
	public LinkedIdentityHashSet(int expectedSize) {
		d_map = new LinkedIdentityHashMap<T, Boolean>(expectedSize);
	}
	
	/** A set of the elements of c, in c's iteration order, each object once. */
	public LinkedIdentityHashSet(Collection<? extends T> c) {
		d_map = new LinkedIdentityHashMap<T, Boolean>(c.size());
		addAll(c);
	}
	
	public int size() {
		return d_map.size();
	}
	
	public boolean isEmpty() {
		return d_map.isEmpty();
	}
	
	public boolean contains(Object o) {
		return d_map.containsKey(o);
	}
	
	public Iterator<T> iterator() {
		return d_map.keySet().iterator();
	}
	
	public boolean add(T o) {
		// The check gives add its false result. An element already held keeps its place in the
		// order.
		if (d_map.containsKey(o))
			return false;
		d_map.put(o, Boolean.TRUE);
		return true;
	}
	
	public boolean remove(Object o) {
		// Every stored value is Boolean.TRUE, so a non-null result means the element was present.
		return d_map.remove(o) != null;
	}
	
	/** Removes the very objects of c, not objects equal to them. */
	public boolean removeAll(Collection<?> c) {
		boolean ret = false;
		// AbstractSet's removeAll may iterate this set and ask c.contains, which compares by
		// equals. Going through remove keeps removal by reference.
		for (Object o : c)
			ret |= remove(o);
		return ret;
	}
	
	public void clear() {
		d_map.clear();
	}
	
	/** Sums the identity hashcodes of the elements, in line with the identity equality. */
	public int hashCode() {
		// Sums are independent of order, so two sets of the same objects get the same hashcode.
		int h = 0;
		for (T o : this)
			h += System.identityHashCode(o);
		return h;
	}
	
	@SuppressWarnings("unchecked")
	public Object clone() {
		try {
			LinkedIdentityHashSet<T> ret = (LinkedIdentityHashSet<T>) super.clone();
			// Without its own map, the copy would share the original's entries and see each
			// other's changes. The elements themselves are shared.
			ret.d_map = (LinkedIdentityHashMap<T, Boolean>) d_map.clone();
			return ret;
		}
		catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}
}
