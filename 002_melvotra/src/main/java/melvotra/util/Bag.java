package melvotra.util;

import java.math.BigInteger;
import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * Hash set using open addressing with quadratic probing. Elements are matched by identity.
 */

public class Bag<E> extends AbstractCollection<E>  {

	private Object d_removeMark = new Object();
	private int d_removeMarkCount = 0;
	private static final int SZ_INIT = 17;
	private Object[] d_data = new Object[SZ_INIT];

	
	private double d_loadFactor = 0.49;
	
    private int d_size = 0;
	/**
	 * Adds the element unless it is already present, growing the table first when it is too full.
	 */
	public boolean add(E elem) {
		if (elem == null) throw new NullPointerException();
		// removed slots still occupy the table, so they count towards the load
		if (d_size + d_removeMarkCount > d_data.length * d_loadFactor) {
			d_data = rehash(this);
		}
		// Checked after a possible rehash so the insert index comes from the current table.
		if (!contains(elem)) {
			d_data[probeForInsertIx(d_data, elem)] = elem;
			d_size++;
			return true;
		}
		else {
			return false;
		}
	
	}
	
	public void clear() {
		d_data = new Object[SZ_INIT];
		d_size = 0;
		d_removeMarkCount = 0;
	}
	
	public boolean remove(Object elem) {
		return remove(this, find(d_data, elem));
	}
	
	private static boolean remove(Bag bag, final int ix) {
		if (ix != -1) {
			// A marker rather than null keeps probe chains through this slot intact for find.
			bag.d_data[ix] = bag.d_removeMark;
			bag.d_removeMarkCount++;
			bag.d_size--;
			
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean contains(Object elem) {
		if (find(d_data, elem) != -1) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private static int probeForInsertIx(final Object[] data, final Object elem ) {
		// Masking the sign bit keeps the start index non-negative for negative hash codes.
		int ix = (elem.hashCode() & 0x7fffffff) % data.length;
		int it = 1;
		// Insertion only stops at null, so removed slots are never reused before a rehash.
		while (data[ix] != null) {
			ix = (ix + it * it) % data.length;
			it++;
		}
		return ix;
	}
	
	private static int find(final Object[] data, final Object elem ) {
		
		if (elem == null)
			return -1;
		
		int ix = (elem.hashCode() & 0x7fffffff) % data.length;
		int it = 1;
		// Elements are matched with ==, not equals.
		while (data[ix] != elem) {
			if (data[ix] == null)
				return -1;
			ix = (ix + it * it) % data.length;
			it++;
		}
		return ix;
	}
	
	private static Object[] rehash(Bag bag) {
		// Next size is the first probable prime above about twice the old length, e.g. 17 gives 34
		// then 37.
		String strLen = Integer.toString((bag.d_data.length * 2) - 1);
		int szNext = new BigInteger(strLen).nextProbablePrime().intValue();
		Object[] newData = new Object[szNext];
		Iterator it = iterator(bag);
		while (it.hasNext()) {
			Object o = it.next();
			newData[probeForInsertIx(newData, o)] = o;
		}
		// Only live elements are copied, so the new table holds no removal markers.
		bag.d_removeMarkCount = 0;
		return newData;
	}
	
    /**
     * Returns an iterator over this set that iterates over all the
     * elements currently in it, in no particular order.
     */
	public Iterator<E> iterator() {
		return iterator(this);
	}

	private static <E> Iterator<E> iterator(final Bag bag) {
		return new Iterator<E>() {
			
			int ix = findNext(0);
			int current = -1;
			
			private int findNext(final int start) {
				for (int i = start; i < bag.d_data.length; i++) {
					if (bag.d_data[i] != null && bag.d_data[i] != bag.d_removeMark)
						return i;
				}
				return bag.d_data.length;
			}

			public boolean hasNext() {
				if (ix < bag.d_data.length)
					return true;
				else
					return false;
			}

			@SuppressWarnings("unchecked")
			public E next() {
				// No check for exhaustion: calling next past the end indexes outside the table.
				current = ix;
				ix = findNext(current +1);
				assert(bag.d_data[current] != null);
				return (E) (bag.d_data[current]);
			}

			public void remove() {
				// Marks the slot removed without moving entries, so iteration can continue from
				// ix.
				Bag.remove(bag, current);
			}
			
		};
	}

    /**
     * @return the number of elements in this set (its cardinality)
     */
	public int size() {
		return d_size;
	}


}
