/*
 * Stores a set of identifiable objects as a BitSet of their ids, so membership, size and bulk
 * operations work on bits rather than on hashes. Only the id is kept, so two distinct objects with
 * the same id count as one member, and the objects themselves cannot be recovered from the set.
 * When the other collection is also an IdSet, addAll, retainAll and removeAll map directly to
 * BitSet or, and and andNot.
 */
package inferno.util;

import inferno.data2.IIdentifiable;

import java.util.AbstractSet;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * Set implementation for objects which support getId().
 */
public class IdSet <
    T extends IIdentifiable
>
extends AbstractSet<T>
{
    /**
     * Bit i is set exactly when an object with id i is a member; ids must be non-negative, since
     * BitSet rejects negative indices.
     */
    private final BitSet d_set;

    /////////////////////////////////////////////////////////////////////////////

    public IdSet() {
        d_set = new BitSet();
    }

    public IdSet(int maxID) {
        d_set = new BitSet(maxID);
    }

    /**
     * The element count is only an initial capacity hint; the BitSet grows to fit larger ids.
     */
    public IdSet(Collection<? extends T> objects) {
        this(objects.size());
        addAll(objects);
    }

    /////////////////////////////////////////////////////////////////////////////

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<T> iterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(Object o) {
        return (o instanceof IIdentifiable) &&
               d_set.get(((IIdentifiable)o).getId());
    }

    @Override
    public boolean add(T o) {
        int idx = o.getId();
        // Example: adding two different objects that both have id 3 sets bit 3 once, so the second
        // call returns false and size stays 1.
        if (!d_set.get(idx)) {
            d_set.set(idx);
            return true;
        } else
            return false;
    }

    @Override
    public boolean addAll(Collection<? extends T> objs) {
        if (objs instanceof IdSet) {
            @SuppressWarnings("unchecked")
            IdSet<T> idSet = (IdSet<T>)objs;
            d_set.or(idSet.d_set);
            return true;
        } else
            return super.addAll(objs);
    }

    @Override
    public boolean retainAll(Collection<?> objs) {
        if (objs instanceof IdSet) {
            @SuppressWarnings("unchecked")
            IdSet<T> idSet = (IdSet<T>)objs;
            d_set.and(idSet.d_set);
            return true;
        } else
            return super.retainAll(objs);
    }

    @Override
    public boolean removeAll(Collection<?> objs) {
        if (objs instanceof IdSet) {
            @SuppressWarnings("unchecked")
            IdSet<T> idSet = (IdSet<T>)objs;
            d_set.andNot(idSet.d_set);
            return true;
        } else {
            // Falls back to removing by id one element at a time; changed ends true if any of them
            // was present.
            boolean changed = false;
            for (Object o : objs)
                changed |= remove(o);
            return changed;
        }
    }

    @Override
    public boolean remove(Object o) {
        if (!(o instanceof IIdentifiable))
            return false;
        else {
            int idx = ((IIdentifiable)o).getId();
            // Reads the bit before clearing it, so the return value reports whether the id was a
            // member.
            boolean prev = d_set.get(idx);
            d_set.clear(idx);
            return prev;
        }
    }

    @Override
    public boolean isEmpty() {
        return d_set.isEmpty();
    }

    @Override
    public void clear() {
        d_set.clear();
    }

    @Override
    public int size() {
        return d_set.cardinality();
    }
}
