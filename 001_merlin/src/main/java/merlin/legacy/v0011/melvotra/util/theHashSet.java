/*
 * Legacy set that hands every set operation to a map whose keys are the elements and whose values
 * are one shared marker. The map is transient and is built only in readObject, so set operations
 * need a deserialized instance. readObject reads a hasher, a size, a load factor and an element
 * count, then puts each element with the marker. The hasher stays with the map: hashCode uses it,
 * and convert checks it to pick an identity set or a java.util.HashSet.
 */
package merlin.legacy.v0011.melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import melvotra.util.IHasher;
import melvotra.util.IdentityHashSet;
import melvotra.util.PtrHasher;
import melvotra.util.theHashMap;
import melvotra.util.theLinkedHashMap;

public class theHashSet<E> extends AbstractSet<E> implements Set<E>, Cloneable, Serializable
{
	
	static final long serialVersionUID = -5024744406713321676L;
	
	private transient theHashMap<E, Object> map;
	
	// Dummy value to associate with an Object in the backing Map
	private static final Object PRESENT = new Object();
	
	@Override
	public Iterator<E> iterator()
	{
		return this.map.keySet().iterator();
	}
	
	@Override
	public int size()
	{
		return this.map.size();
	}
	
	@Override
	public boolean isEmpty()
	{
		return this.map.isEmpty();
	}
	
	@Override
	public boolean contains(Object o)
	{
		return this.map.containsKey(o);
	}
	
	@Override
	public boolean add(E e)
	{
		// put returns null only for a key that was not there before, so true means the element was
		// newly added.
		return this.map.put(e, PRESENT) == null;
	}
	
	@Override
	public boolean remove(Object o)
	{
		// The map holds only PRESENT as a value, so this is true exactly when the element was
		// present.
		return this.map.remove(o) == PRESENT;
	}
	
	@Override
	public void clear()
	{
		this.map.clear();
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		@SuppressWarnings("unchecked") IHasher<E> hasher = (IHasher<E>)in.readObject();
		int size = in.readInt();
		float loadFactor = in.readFloat();
		
		// A theLinkedHashSet instance gets a theLinkedHashMap and any other gets a theHashMap;
		// both are built with the hasher read from the stream.
		this.map = (this instanceof theLinkedHashSet) ? new theLinkedHashMap<E, Object>(size,
			loadFactor, hasher) : new theHashMap<E, Object>(size, loadFactor, hasher);
		
		// The element count is read separately from the size header and decides how many objects
		// are read next.
		int count = in.readInt();
		for (int i = 0; i < count; ++i)
		{
			@SuppressWarnings("unchecked") E e = (E)in.readObject();
			this.map.put(e, PRESENT);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Object clone()
	{
		try
		{
			theHashSet<E> ret = (theHashSet<E>)super.clone();
			// Gives the clone its own copy of the map, so adding to or removing from one set
			// leaves the other unchanged.
			ret.map = (theHashMap<E, Object>)this.map.clone();
			return ret;
		}
		catch (CloneNotSupportedException oops) { throw new InternalError(); }
	}
	
	@Override
	public boolean removeAll(Collection<?> c)
	{
		boolean ret = false;
		// Each element of c is removed in turn, and the result is true if any removal succeeded; a
		// duplicate in c only counts the first time.
		for (Object o : c)
			ret |= remove(o);
		return ret;
	}
	
	@Override
	public int hashCode()
	{
		// Sums hashes from the map's hasher instead of each element's hashCode, so the sum follows
		// how this set tells keys apart; null elements add 0.
		IHasher<? super E> hasher = this.map.getHasher();
		int ret = 0;
		for (E e : this)
			if (e != null)
				ret += hasher.hash(e);
		return ret;
	}
	
	protected IHasher<E> getHasher()
	{ return this.map.getHasher(); }
	
	public Set<E> convert()
	{ return getHasher() instanceof PtrHasher ? new IdentityHashSet<E>(this) : new HashSet<E>(this); }
}
