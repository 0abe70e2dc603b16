/*
 * Keeps a standard HashMap whose keys are wrappers that route equals and hashCode through the
 * hasher. Every lookup or update wraps its argument afresh. The lazily made key, value and entry
 * views unwrap keys on the way out and write through to the backing map. Clone and deserialization
 * both rebuild the table through newBackingMap, so a subclass's choice of backing map is kept.
 */
package melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A hashed map whose key equality and hashcodes come from an {@link IHasher} instead of the keys'
 * own equals() and hashCode(): {@link JavaHasher} gives the usual map, {@link IdentityHasher} or
 * {@link PtrHasher} an identity map. Serialized as hasher, initial size, load factor, entry count,
 * then the keys and values in iteration order; the table is rebuilt on reading, so identity
 * hashcodes need not survive.
 */
public class theHashMap<K, V> extends AbstractMap<K, V> implements Map<K, V>, Cloneable, Serializable
{
	
	static final long serialVersionUID = 1L;
	
	private static final int DEFAULT_SIZE = 16;
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;
	
	private transient IHasher<? super K> d_hasher;
	private transient int d_initSize;
	private transient float d_loadFactor;
	/** Keys are wrapped so that the backing map compares them through the hasher. */
	private transient HashMap<HKey<K>, V> d_map;
	
	private transient Set<K> d_keySet;
	private transient Collection<V> d_values;
	private transient Set<Map.Entry<K, V>> d_entrySet;
	
	public theHashMap(IHasher<? super K> hasher)
	{ this(DEFAULT_SIZE, DEFAULT_LOAD_FACTOR, hasher); }
	
	public theHashMap(int initSize, IHasher<? super K> hasher)
	{ this(initSize, DEFAULT_LOAD_FACTOR, hasher); }
	
	public theHashMap(int initSize, float loadFactor, IHasher<? super K> hasher)
	{
		d_hasher = hasher;
		// A negative size becomes 0 because HashMap rejects a negative capacity; the load factor
		// is passed on unchanged.
		d_initSize = Math.max(initSize, 0);
		d_loadFactor = loadFactor;
		d_map = newBackingMap(d_initSize, d_loadFactor);
	}
	
	/** The backing map; linked subclasses give a map that keeps insertion order. */
	protected HashMap<HKey<K>, V> newBackingMap(int initSize, float loadFactor)
	{ return new HashMap<HKey<K>, V>(initSize, loadFactor); }
	
	/** @return the hasher keys are compared with. */
	@SuppressWarnings("unchecked")
	public IHasher<K> getHasher()
	{ return (IHasher<K>)d_hasher; }
	
	/**
	 * The cast is unchecked, so a key of any type is wrapped, and only the hasher's equal and hash
	 * ever look at it.
	 */
	private HKey<K> wrap(Object key)
	{
		@SuppressWarnings("unchecked") K k = (K)key;
		return new HKey<K>(k, d_hasher);
	}
	
	@Override
	public int size()
	{ return d_map.size(); }
	
	@Override
	public boolean isEmpty()
	{ return d_map.isEmpty(); }
	
	@Override
	public boolean containsKey(Object key)
	{ return d_map.containsKey(wrap(key)); }
	
	@Override
	public V get(Object key)
	{ return d_map.get(wrap(key)); }
	
	/**
	 * If the hasher finds an equal key, the backing HashMap keeps the wrapper that was stored
	 * first and replaces only the value, so the old key object stays in the map.
	 */
	@Override
	public V put(K key, V value)
	{ return d_map.put(wrap(key), value); }
	
	@Override
	public V remove(Object key)
	{ return d_map.remove(wrap(key)); }
	
	@Override
	public void clear()
	{ d_map.clear(); }
	
	@Override
	public Set<K> keySet()
	{
		if (d_keySet == null)
			d_keySet = new KeySet();
		return d_keySet;
	}
	
	@Override
	public Collection<V> values()
	{
		if (d_values == null)
			d_values = new Values();
		return d_values;
	}
	
	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		if (d_entrySet == null)
			d_entrySet = new EntrySet();
		return d_entrySet;
	}
	
	/** Sums the hasher's hash of each key xor the value's hashcode, in line with the hasher's equality. */
	@Override
	public int hashCode()
	{
		// A null key contributes 0 ^ value hash. For example, a key that the hasher hashes to 5
		// with a value hashing to 3 adds 5 ^ 3 = 6. The views are inner objects bound to this map,
		// so one made for the original would still read the original's table.
		int h = 0;
		for (Map.Entry<HKey<K>, V> e : d_map.entrySet())
			h += e.getKey().hashCode() ^ (e.getValue() == null ? 0 : e.getValue().hashCode());
		return h;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Object clone()
	{
		try
		{
			theHashMap<K, V> ret = (theHashMap<K, V>)super.clone();
			// super.clone copies field references, so without this the copy would share the
			// backing table and the cached views. The new table is made by the copy, so an
			// override of newBackingMap applies, and it starts no smaller than the current entry
			// count.
			ret.d_map = ret.newBackingMap(Math.max(d_initSize, size()), d_loadFactor);
			ret.d_map.putAll(d_map);
			ret.d_keySet = null;
			ret.d_values = null;
			ret.d_entrySet = null;
			return ret;
		}
		catch (CloneNotSupportedException oops) { throw new InternalError(); }
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Every instance field is transient, so the default part writes no fields. Keys are
		// written unwrapped because HKey is not Serializable, and readObject must read these items
		// back in exactly this order.
		out.defaultWriteObject();
		out.writeObject(d_hasher);
		out.writeInt(d_initSize);
		out.writeFloat(d_loadFactor);
		out.writeInt(d_map.size());
		for (Map.Entry<HKey<K>, V> e : d_map.entrySet())
		{
			out.writeObject(e.getKey().key);
			out.writeObject(e.getValue());
		}
	}
	
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		d_hasher = (IHasher<? super K>)in.readObject();
		// The shared hasher instances stay unique, as in ListSet.
		if (d_hasher.getClass().equals(IdentityHasher.class))
			d_hasher = IdentityHasher.INSTANCE;
		else if (d_hasher.getClass().equals(JavaHasher.class))
			d_hasher = JavaHasher.INSTANCE;
		d_initSize = in.readInt();
		d_loadFactor = in.readFloat();
		int count = in.readInt();
		// Keys are rewrapped and reinserted, so their hashes are recomputed on reading. This
		// happens only after d_hasher is restored, because wrap captures it.
		d_map = newBackingMap(Math.max(d_initSize, count), d_loadFactor);
		for (int i = 0; i < count; ++i)
		{
			K key = (K)in.readObject();
			V value = (V)in.readObject();
			d_map.put(wrap(key), value);
		}
	}
	
	/** A key with the hasher's equality and hashcode. */
	protected static final class HKey<K>
	{
		final K key;
		private final IHasher<? super K> d_hasher;
		
		HKey(K key, IHasher<? super K> hasher)
		{
			this.key = key;
			d_hasher = hasher;
		}
		
		@Override
		public int hashCode()
		{ return key == null ? 0 : d_hasher.hash(key); }
		
		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof HKey))
				return false;
			Object other = ((HKey<?>)o).key;
			// Null equals only null. For two non-null keys, this wrapper's hasher decides, and the
			// other wrapper's hasher is ignored.
			if (key == null || other == null)
				return key == other;
			return ((IHasher<K>)d_hasher).equal(key, other);
		}
	}
	
	private final class KeySet extends AbstractSet<K>
	{
		@Override
		public Iterator<K> iterator()
		{
			final Iterator<HKey<K>> it = d_map.keySet().iterator();
			return new Iterator<K>() {
				public boolean hasNext() { return it.hasNext(); }
				public K next() { return it.next().key; }
				public void remove() { it.remove(); }
			};
		}
		
		@Override
		public int size()
		{ return d_map.size(); }
		
		@Override
		public boolean contains(Object o)
		{ return containsKey(o); }
		
		@Override
		public boolean remove(Object o)
		{ return d_map.keySet().remove(wrap(o)); }
		
		@Override
		public boolean removeAll(Collection<?> c)
		{
			// AbstractSet.removeAll may iterate this set and ask c.contains, which would compare
			// by c's own equality. Removing each element of c here keeps the hasher's equality.
			boolean ret = false;
			for (Object o : c)
				ret |= remove(o);
			return ret;
		}
		
		@Override
		public void clear()
		{ d_map.clear(); }
	}
	
	private final class Values extends AbstractCollection<V>
	{
		@Override
		public Iterator<V> iterator()
		{ return d_map.values().iterator(); }
		
		@Override
		public int size()
		{ return d_map.size(); }
		
		@Override
		public void clear()
		{ d_map.clear(); }
	}
	
	private final class EntrySet extends AbstractSet<Map.Entry<K, V>>
	{
		@Override
		public Iterator<Map.Entry<K, V>> iterator()
		{
			final Iterator<Map.Entry<HKey<K>, V>> it = d_map.entrySet().iterator();
			return new Iterator<Map.Entry<K, V>>() {
				public boolean hasNext() { return it.hasNext(); }
				// Each step yields a fresh Entry whose setValue writes into the backing map.
				public Map.Entry<K, V> next() { return new Entry(it.next()); }
				public void remove() { it.remove(); }
			};
		}
		
		@Override
		public int size()
		{ return d_map.size(); }
		
		@Override
		public boolean contains(Object o)
		{
			if (!(o instanceof Map.Entry))
				return false;
			Map.Entry<?, ?> e = (Map.Entry<?, ?>)o;
			// The key goes through the hasher, but the value is compared with equals. Checking
			// containsKey first tells a key mapped to null apart from an absent key.
			HKey<K> k = wrap(e.getKey());
			if (!d_map.containsKey(k))
				return false;
			V v = d_map.get(k);
			return v == null ? e.getValue() == null : v.equals(e.getValue());
		}
		
		@Override
		public boolean remove(Object o)
		{
			if (!contains(o))
				return false;
			d_map.remove(wrap(((Map.Entry<?, ?>)o).getKey()));
			return true;
		}
		
		@Override
		public void clear()
		{ d_map.clear(); }
	}
	
	/** An entry of the backing map, seen with its plain key; setValue writes through. */
	private final class Entry implements Map.Entry<K, V>
	{
		private final Map.Entry<HKey<K>, V> d_entry;
		
		Entry(Map.Entry<HKey<K>, V> entry)
		{ d_entry = entry; }
		
		public K getKey()
		{ return d_entry.getKey().key; }
		
		public V getValue()
		{ return d_entry.getValue(); }
		
		public V setValue(V value)
		{ return d_entry.setValue(value); }
		
		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof Map.Entry))
				return false;
			Map.Entry<?, ?> e = (Map.Entry<?, ?>)o;
			// The other entry's key is wrapped, so keys compare by the hasher, as in the map
			// itself.
			return d_entry.getKey().equals(wrap(e.getKey()))
				&& (getValue() == null ? e.getValue() == null : getValue().equals(e.getValue()));
		}
		
		@Override
		public int hashCode()
		{ return d_entry.getKey().hashCode() ^ (getValue() == null ? 0 : getValue().hashCode()); }
		
		@Override
		public String toString()
		{ return getKey() + "=" + getValue(); }
	}
}
