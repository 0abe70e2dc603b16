package melvotra.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Implements a <code>Set</code> interface very similar to that of <code>HashSet</code> using an underlying <code>WeakHashMap</code> instance.
 * 
 * Element removal and addition is fairly quick.
 *
 * @param <T>
 */

public class WeakHashSet<T> implements Set<T> {
    /**
     * Elements are the weakly held keys, and values are always null. An element vanishes once it
     * is no longer strongly reachable elsewhere, so size and iteration can shrink between calls.
     */
    private final WeakHashMap<T, T> d_map = new WeakHashMap<T, T>();

    /** Reports the length of this instance as the size of the underlying WeakHashMap instance. */
    public int size() {
        return d_map.size();
    }

    /** Reports if this instance is empty. */
    public boolean isEmpty() {
        return d_map.isEmpty();
    }

    /** See {@link Set#contains(Object)}. */
    @SuppressWarnings("unchecked")
    public boolean contains(final Object o) {
        return d_map.containsKey(o);
    }

    /** See {@link Set#containsAll(Collection)}. */
    public boolean containsAll(final Collection<?> c) {
        return d_map.keySet().containsAll(c);
    }

    public Iterator<T> iterator() {
        // Iterates the live key set. Removing through this iterator removes the element from the
        // set.
        return d_map.keySet().iterator();
    }

    /** As per {@link Set#toArray()}. */
    public Object[] toArray() {
        return d_map.keySet().toArray();
    }

    /** As per {@link Set#toArray(Object[])}. */
    public <T2> T2[] toArray(final T2[] array) {
        return d_map.keySet().toArray(array);
    }

    /** As per {@link Set#add(Object)} but this operation is an O(1) operation. */
    public boolean add(final T o) {
        // Re-adding an existing element leaves the set unchanged, since only the key matters.
        d_map.put(o, null);
        return true;
    }

    /** As per {@link Set#addAll(Collection)}. */
    public boolean addAll(final Collection<? extends T> c) {
        boolean allAdded = true;

        for (final T o : c) {
            if (!add(o)) {
                allAdded = false;
            }
        }

        return allAdded;
    }

    /** See {@link Set#remove(Object)} but this operation is an O(1) operation. */
    public boolean remove(final Object o) {

        // Values are always null, so presence is checked on the key
        if (d_map.containsKey(o)) {
            d_map.remove(o);
            return true;
        } else {
            return false;
        }
    }

    /** See {@link Set#removeAll(Collection)}. */
    public boolean removeAll(final Collection<?> c) {
        boolean allRemoved = true;

        for (final Object o : c) {
            if (!remove(o)) {
                allRemoved = false;
            }
        }

        return allRemoved;
    }

    /** As per {@link Set#retainAll(Collection)}. */
    public boolean retainAll(final Collection<?> c) {
        // Delegates to the key set, so it returns true only if some element was removed.
        return d_map.keySet().retainAll(c);
    }

    /** Clears all of the elements in the underlying Set. */
    public void clear() {
        d_map.clear();
    }

}
