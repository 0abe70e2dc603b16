/*
 * Presents the elements of a collection that match a type and pass a filter as a Set, by
 * forwarding contains, iterator, size and isEmpty to a FilteredCollection built from the same
 * arguments. AbstractSet derives the remaining Set methods from these.
 */
package melvotra.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * A FilteredSet is a Set with a filter applied
 */
public class FilteredSet<T> extends AbstractSet<T> {

    private final FilteredCollection<T> d_fcoll;

    public FilteredSet(Collection<?> objs, Class<T> type) {
        // Filter caching is off unless requested.
        this(objs, type, false);
    }

    public FilteredSet(Collection<?> objs, Class<T> type, boolean cacheFilter) {
        // With no filter given, AcceptAllFilter lets every element of type T through.
        this(objs, type, new AcceptAllFilter<T>(), cacheFilter);
    }

    public FilteredSet(Collection<?> objs, Class<T> type, IObjectFilter<T> filter) {
        this(objs, type, filter, false);
    }

    public FilteredSet(Collection<?> objs, Class<T> type, IObjectFilter<T> filter, boolean cacheFilter) {
        d_fcoll = new FilteredCollection<T>(objs, type, filter, cacheFilter);
    }

    @Override
    public boolean contains(Object o) {
        return d_fcoll.contains(o);
    }

    @Override
    public Iterator<T> iterator() {
        return d_fcoll.iterator();
    }

    @Override
    public int size() {
        return d_fcoll.size();
    }

    @Override
    public boolean isEmpty() {
        return d_fcoll.isEmpty();
    }
}
