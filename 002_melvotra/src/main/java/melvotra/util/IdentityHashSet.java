package melvotra.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
* A "Set" analogous to IdentityHashMap, which uses IdentityHashMap internally.
*/
public class IdentityHashSet<T> implements Set<T>, Serializable {
	
	/** Serializable. */
	static final long serialVersionUID = 1L;
	
	/**
	 * Only the keys matter; every stored value is null.
	 */
	private final IdentityHashMap<T, T> d_map;  //pretty much a HashSet that replaces equals() with =='s
	
	/** Creates an empty IdentityHashSet */
	public IdentityHashSet() {
		d_map = new IdentityHashMap<T, T>();
	}
	
	/** Creates an empty IdentityHashSet with the given expected maximum size. */
	public IdentityHashSet(int expectedMaxSize) {
		d_map = new IdentityHashMap<T, T>(expectedMaxSize);
	}
	
	/** Creates an IdentityHashSet containing the given set.  It will contain exactly those elements which
	* exist in the given collection - touching re-encountered objects or altering elements/being altered
	* by the given collection will NOT alter this collection, which is different to some implementations.
	*/
	public IdentityHashSet(Collection<? extends T> set) {
		// IdentityHashMap takes this size as the expected maximum number of entries, so building
		// from a collection does not need to resize.
		d_map = new IdentityHashMap<T, T>(set.size());
		for( T obj : set )
			add(obj);
	}
	
	/** @See Set#size */
	public int size() {
		return d_map.size();
	}
	
	/** @See Set#isEmpty */
	public boolean isEmpty() {
		return d_map.isEmpty();
	}
	
	/** @See Set#contains */
	@SuppressWarnings("unchecked")
	public boolean contains(Object o) {
		return d_map.containsKey(o);
	}
	
	/** @See Set#containsAll */
	@SuppressWarnings("unchecked")
	public boolean containsAll(Collection<?> c) {
		for( Object o : c )
			if( !contains(o) )
				return false;
		return true;
	}
	
	/** @See Set#iterator */
	public Iterator<T> iterator() {
		return d_map.keySet().iterator();
	}
	
	/** @See Set#toArray */
	public Object[] toArray() {
		return d_map.keySet().toArray();
	}
	
	/** @See Set#toArray */
	public <T2> T2[] toArray(T2[] a) {
		return d_map.keySet().toArray(a);
	}
	
	/** @See Set#add */
	public boolean add(T o) {
		// The check comes first because put with a null value cannot tell a new key from one
		// already present.
		if( d_map.containsKey(o) )  return false;  //whether o was previously added
		d_map.put(o, null);
		return true;
	}
	
	/** @See Set#addAll */
	public boolean addAll(Collection<? extends T> c) {
		// Returns true only when every element was new, which is not the usual Set rule of
		// returning true if anything changed. An empty collection gives true.
		boolean allAdded = true;
		for( T o : c )
			allAdded &= add(o);
		return allAdded;
	}
	
	/** @See Set#remove */
	@SuppressWarnings("unchecked")
	public boolean remove(Object o) {
		// The key set is used because d_map.remove returns the null value stored for the key, so
		// its result could not show whether the key was there.
		return d_map.keySet().remove(o);
	}
	
	/** @See Set#removeAll */
	public boolean removeAll(Collection<?> c) {
		// The key set compares by identity, so only the exact same objects are removed, even if
		// others are equal to them.
		return d_map.keySet().removeAll(c);
	}
	
	/** @See Set#retainAll */
	public boolean retainAll(Collection<?> c) {
		return d_map.keySet().retainAll(c);
	}
	
	/** @See Set#clear */
	public void clear() {
		d_map.clear();
	}
	
	/** Gets the hashcode for this object, which currently is the hashcode for the set it backs itself with, as if that is ever going to change. */
	public int hashCode() {
		return d_map.keySet().hashCode();
	}
	
	/** Tests this object for equality with obj, treating it like the Set it wraps. */
	public boolean equals(Object obj) {
		if( obj == this )
			return true;
		// The comparison uses the identity key set's equality. The result can differ from the
		// other set's own equals, so the two may not agree in both directions.
		return (obj instanceof Set) && d_map.keySet().equals(obj);
	}
	
	/** @See Set#toString */
	public String toString() {
		return d_map.keySet().toString();
	}
	
}
