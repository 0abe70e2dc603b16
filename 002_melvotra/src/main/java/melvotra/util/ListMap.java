/*
 * Stores a small map as one flat array, with keys at even indexes and each value right after its
 * key. Entries keep insertion order, and every lookup is a linear scan using theUtil.equal. Each
 * put of a new key and each remove allocates a new array two slots longer or shorter, while
 * overwriting an existing key writes in place. The entry, key and value views read that array
 * through the enclosing instance. Their iterators and entries reject remove and setValue, so clear
 * is the only change the views can make.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/* Lightweight map for small collections.  Uses a simple list
 * of objects for use with maps with 10 or less elements.  Anything
 * bigger should use a HashMap or TreeMap.
 */
public class ListMap<K, V> extends AbstractMap<K, V> implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;	

	@SuppressWarnings("hiding")
	private class EntryIterator<K, V> implements Iterator<Map.Entry<K, V>>, Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Advances two slots per call, so it always stays on a key index.
		 */
		private int d_index = 0;

		public boolean hasNext() {
			if (d_index < d_list.length) {
				return true;
			}
			return false;
		}

		@SuppressWarnings("unchecked")
		public Map.Entry<K, V> next() {
			// Reads the key and then the value, leaving d_index on the next key; e.g. from 0 it
			// returns the pair at 0 and 1 and ends at 2.
			K key = (K) d_list[d_index++];
			V val = (V) d_list[d_index++];
			return new Entry<K, V>(key, val);
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	@SuppressWarnings("hiding")
	private class VIterator<V> implements Iterator<V>, Serializable {

		private static final long serialVersionUID = 1L;
		private int d_index;

		/**
		 * Offset 0 walks the keys and offset 1 walks the values, stepping by two each time.
		 */
		public VIterator(int offset) {
			d_index = offset;
		}

		public boolean hasNext() {
			if (d_index < d_list.length) {
				return true;
			}
			return false;
		}

		@SuppressWarnings("unchecked")
		public V next() {
			V v = (V) d_list[d_index];
			d_index += 2;
			return v;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Holds the key and value as read at iteration time, so a later put on the same key does not
	 * change an Entry already returned.
	 */
	private static class Entry<K, V> extends Pair<K, V> implements Map.Entry<K, V>, 
		Serializable {
		
		private static final long serialVersionUID = 1L;

		public Entry(K v1, V v2) {
			super(v1, v2);
		}

		public K getKey() {
			return v1;
		}

		public V getValue() {
			return v2;
		}

		public V setValue(V value) {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Backs both keySet and values; ValT stands for K or V depending on the offset passed in.
	 */
	private class VSet<ValT> extends AbstractSet<ValT> implements Serializable {
	
		private static final long serialVersionUID = 1L;
	
		private final int d_offset;
	
		public VSet(int offset) {
			d_offset = offset;
		}
	
		public Iterator<ValT> iterator() {
			return new VIterator<ValT>(d_offset);
		}
	
		public boolean isEmpty() {
			return ListMap.this.isEmpty();
		}
	
		public void clear() {
			ListMap.this.clear();
		}
	
		public int size() {
			return ListMap.this.size();
		}
	}

	@SuppressWarnings("hiding")
	private class EntrySet<K, V> extends AbstractSet<Map.Entry<K, V>> implements Serializable {

		private static final long serialVersionUID = 1L;

		public Iterator<Map.Entry<K, V>> iterator() {
			return new EntryIterator<K, V>();
		}

		public boolean isEmpty() {
			return ListMap.this.isEmpty();
		}

		public void clear() {
			ListMap.this.clear();
		}

		public int size() {
			return ListMap.this.size();
		}
	}

	/**
	 * Shared zero-length array used whenever the map is empty, so empty maps allocate nothing of
	 * their own.
	 */
	private final static Object[] s_emptyList = new Object[0];
	private Object[] d_list = ListMap.s_emptyList;
	
	public ListMap() {
		this(Collections.emptyMap());
	}

	public ListMap(Map<K, V> map) {
		putAll(map);
	}

	public int size() {
		// Each entry takes two slots, e.g. a 6-slot array holds 3 entries.
		return d_list.length / 2;
	}

	public void clear() {
		d_list = ListMap.s_emptyList;
	}

	public boolean containsKey(Object key) {
		if (keyIndex(key) != -1) {
			return true;
		}
		return false;
	}

	public boolean containsValue(Object value) {
		for (int m = 1; m < d_list.length; m += 2) {
			Object v = d_list[m];
			if (theUtil.equal(v, value)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object clone() {
		try {
			@SuppressWarnings("unchecked")
			ListMap<K, V> rval = (ListMap<K, V>) super.clone();
			/* put() writes into the array in place, so the clone needs its own copy */
			rval.d_list = d_list.clone();
			return rval;
		}
		catch (CloneNotSupportedException e){
			return null;
		}
	}

	public boolean isEmpty() {
		if (d_list.length == 0) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public V get(Object key) {
		int ki = keyIndex(key);
		// A null result means either that the key is absent or that it maps to null; containsKey
		// tells the two apart.
		return (ki != -1 ? (V) d_list[ki + 1] : null);
	}

	@SuppressWarnings("unchecked")
	public V put(K key, V value) {
		int ki = keyIndex(key);
		if (ki == -1) {
			add(key, value);
			return null;
		}
		V old = (V) d_list[ki + 1];
		d_list[ki + 1] = value;
		return old;
	}
	
	private void add(K key, V value) {
		// Copies the old pairs and appends the new one at the end, so iteration order matches
		// insertion order.
		Object[] newList = new Object [d_list.length + 2];
		for (int m = 0; m < d_list.length; ++m) {
			newList[m] = d_list[m];
		}
		newList[newList.length - 2] = key;
		newList[newList.length - 1] = value;
		d_list = newList;
	}
	
	@SuppressWarnings("unchecked")
	public V remove(Object key) {
		int ki = keyIndex(key);
		if (ki != -1) {
			V old = (V) d_list[ki + 1];
			remove(ki);
			// Puts the shared empty array back after the last entry is removed.
			if (d_list.length == 0) {
				d_list = s_emptyList;
			}
			return old;
		}
		return null;
	}
	
	private void remove(int keyIndex) {
		Object[] newList = new Object[d_list.length - 2];
		for (int m = 0; m < keyIndex; ++m) {
			newList[m] = d_list[m];
		}
		// Skips the key and value slots at keyIndex and shifts every later slot down by two.
		for (int m = keyIndex + 2; m < d_list.length; ++m) {
			newList[m - 2] = d_list[m];
		}
		d_list = newList;
	}
	
	/**
	 * Returns the even index of the first matching key, or -1; e.g. for [a,1,b,2], key b gives 2
	 * and its value sits at 3.
	 */
	private int keyIndex(Object key) {
		for (int m = 0; m < d_list.length; m += 2) {
			@SuppressWarnings("unchecked")
			K k = (K) d_list[m];
			if (theUtil.equal(k, key)) {
				return m;
			}
		}
		return -1;
	}

	public Set<Map.Entry<K, V>> entrySet() {
		return new EntrySet<K, V>();
	}

	public Set<K> keySet() {
		return new VSet<K>(0);
	}

	public Collection<V> values() {
		return new VSet<V>(1);
	}

}
