package melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Keeps a set in an ArrayList and decides membership with the IHasher in d_hasher instead of the
 * elements' own equals and hashCode, so add, remove and contains are linear scans. The
 * constructors that take no hasher use JavaHasher.INSTANCE.
 */
public class ListSet<T> extends AbstractSet<T> implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private IHasher<T> d_hasher;
	private final List<T> d_elements;
	
	public ListSet() {
		this(JavaHasher.INSTANCE);
	}
	
	public ListSet(int initCapacity) {
		this(initCapacity, JavaHasher.INSTANCE);
	}
	
	public ListSet(T... objs) {
		this(JavaHasher.INSTANCE, objs);
	}
	
	public ListSet(Collection<? extends T>objs) {
		this(JavaHasher.INSTANCE, objs);		
	}
	
	public ListSet(IHasher<T> hasher) {
		d_elements = new ArrayList<T>();
		d_hasher = hasher;
	}
	
	public ListSet(int initCapacity, IHasher<T> hasher) {
		d_elements = new ArrayList<T>(initCapacity);
		d_hasher = hasher;		
	}
	
	/**
	 * Copies the given elements as they are, without the duplicate check that add performs, so
	 * callers pass distinct elements.
	 */
	public ListSet(IHasher<T> hasher, T... objs) {
		d_elements = new ArrayList<T>(Arrays.asList(objs));
		d_hasher = hasher;
	}
	
	public ListSet(IHasher<T> hasher, Collection<? extends T> objs) {
		d_elements = new ArrayList<T>(objs);
		d_hasher = hasher;
	}

	/**
	 * Swaps a deserialized hasher for the shared instance only when its class is exactly
	 * IdentityHasher or JavaHasher; a subclass such as PtrHasher keeps its deserialized copy.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		// Read in any hidden stuff
		s.defaultReadObject();

		/* Ugly way of dealing with singletons */
		if (d_hasher.getClass().equals(IdentityHasher.class)) {
			d_hasher = IdentityHasher.INSTANCE;
		}
		else if (d_hasher.getClass().equals(JavaHasher.class)) {
			d_hasher = JavaHasher.INSTANCE;
		}
	}	
	
	@Override
	public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof Set))
            return false;
        Set set2 = (Set) o;
        // The sets are equal when their sizes match and each element here matches some element of
        // o under d_hasher.
        if (size() != set2.size())
            return false;
        for (T obj : d_elements) {
        	boolean found = false;
        	for (Object obj2 : set2) {
        		if (d_hasher.equal(obj, obj2)) {
        			found = true;
        			break;
        		}
        	}
        	if (found == false) {
        		return false;
        	}
        }

        return true;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		for (T obj : d_elements) {
			// Summing makes the result independent of element order, matching equals, which also
			// ignores order.
			hash += d_hasher.hash(obj);
		}
		return hash;
	}
	
	@Override
	public boolean add(T o) {
		// Skips elements already present under d_hasher, which keeps the list free of duplicates.
		if (contains(o) == false) {
			return d_elements.add(o);
		}
		return false;
	}

	@Override
	public boolean remove(Object o) {
		// Removes only the first element that d_hasher.equal matches.
		for (int m = 0; m < d_elements.size(); ++m) {
			T obj = d_elements.get(m);
			if (d_hasher.equal(obj, o)) {
				d_elements.remove(m);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean contains(Object o) {
		for (T obj : d_elements) {
			if (d_hasher.equal(obj, o)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void clear() {
		d_elements.clear();
	}

	@Override
	public Object [] toArray() {
		return d_elements.toArray();
	}
	
	@Override
	public <T2> T2 [] toArray(T2 [] a) {
		return d_elements.toArray(a);
	}

	@Override
	public Iterator<T> iterator() {
		return d_elements.iterator();
	}

	@Override
	public int size() {
		return d_elements.size();
	}
}
