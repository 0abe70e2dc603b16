/*
 * Walks a source iterator and yields only the elements that are instances of a given class and
 * that the filter does not reject. An optional caller-supplied map can memoise each element's
 * filter verdict. hasNext and next both go through curr, which advances the source lazily and
 * holds one look-ahead element until next consumes it.
 */
package melvotra.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * An Iterator that uses a filter to skip over elements from another optional collection.
 */
public class FilteredIterator<T> implements Iterator<T> {

    /**
     * Sentinel objects compared by identity, so no element from the source can be mistaken for
     * them; CURR_END marks an exhausted source and CURR_UNDETERMINED means the next match has not
     * been looked up yet.
     */
    private final static Object CURR_END = new Object();
    private final static Object CURR_UNDETERMINED = new Object();
    private final Iterator<?> d_it;
    private IObjectFilter<T> d_filter;
    private Object d_curr;
    private final Class<T> d_type;
    /**
     * Optional map, null when not supplied, from element to the filter's verdict. It comes from
     * the caller, so it can be shared, and equal elements reuse one stored answer.
     */
    private final Map<T, Boolean> d_filterCache;

    public FilteredIterator(Collection<?> objs, Class<T> type) {
        this(objs.iterator(), type);
    }

    public FilteredIterator(Collection<?> objs, Class<T> type, IObjectFilter<T> filter) {
        this(objs.iterator(), type, filter);
    }

    public FilteredIterator(Collection<?> objs, Class<T> type, IObjectFilter<T> filter, Map<T, Boolean> filterCache) {
        this(objs.iterator(), type, filter, filterCache);
    }

    public FilteredIterator(Iterator<?> baseIt, Class<T> type) {
        // Without a filter, an AcceptAllFilter is used, so only the type test decides.
        this(baseIt, type, new AcceptAllFilter<T>());
    }

    public FilteredIterator(Iterator<?> baseIt, Class<T> type, IObjectFilter<T> filter) {
        this(baseIt, type, filter, null);
    }

    public FilteredIterator(Iterator<?> baseIt, Class<T> type, IObjectFilter<T> filter, Map<T, Boolean> filterCache) {
        d_it = baseIt;
        d_filter = filter;
        d_type = type;
        d_filterCache = filterCache;
        d_curr = CURR_UNDETERMINED;
    }

    /**
     * A true result means the element is skipped. With a cache, a missing entry triggers one
     * filter call whose answer is stored, and later lookups of an equal element bypass the filter.
     */
    private boolean shouldFilter(T obj) {
        if (d_filterCache != null) {
            Boolean result = d_filterCache.get(obj);
            if (result == null) {
                result = d_filter.shouldFilter(obj);
                d_filterCache.put(obj, result);
            }

            return result;
        }
        return d_filter.shouldFilter(obj);
    }

    /**
     * Returns the pending element, fetching it first if needed, so repeated calls without next do
     * not advance the source. A null from the source fails isInstance and is passed over.
     */
    protected Object curr() {
        Object o;

        if (d_curr == CURR_UNDETERMINED) {
            while (true) {
                // advance until an element of the right type passes the filter
                if (!d_it.hasNext()) {
                    d_curr = CURR_END;
                    break;
                }
                o = d_it.next();
                if (d_type.isInstance(o) && !shouldFilter(d_type.cast(o))) {
                    d_curr = o;
                    break;
                }
            }
        }

        return d_curr;
    }

    @Override
    public boolean hasNext() {
        if (curr() != CURR_END) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public T next() {
        Object curr = curr();
        // Once the end is reached, d_curr stays CURR_END, so every further call returns null
        // without touching the source again.
        if (d_curr != CURR_END) {
            d_curr = CURR_UNDETERMINED;
        }
        return (curr != CURR_END) ? d_type.cast(curr) : null;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
