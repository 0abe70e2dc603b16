/*
 * A read-only view over a backing collection that yields only instances of the given type that the
 * filter does not reject. Iteration is done by FilteredIterator, which shares an optional
 * identity-keyed cache of filter results. Size and emptiness are computed on first request and
 * kept, so later changes to the backing collection do not update them.
 */
package melvotra.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public class FilteredCollection<T> extends AbstractCollection<T>
{
	private final Map<T, Boolean> d_filterCache;

	private int d_size = -1;

	private final Class<T> d_type;

	private final Collection<?> d_objs;

	private IObjectFilter<T> d_filter;

	private Boolean d_cachedEmpty = null;

	public FilteredCollection(Collection<?> objs, Class<T> type) {
		this( objs, type, false);
	}

	public FilteredCollection(Collection<?> objs, Class<T> type, boolean cacheFilter) {
		this( objs, type, new AcceptAllFilter(), cacheFilter);
	}

	public FilteredCollection(Collection<?> objs, Class<T> type, IObjectFilter<T> filter) {
		this( objs, type, filter, false);
	}

	public FilteredCollection(Collection<?> objs, Class<T> type, IObjectFilter<T> filter, boolean cacheFilter) {
		d_objs = objs;
		d_filter = filter;
		d_type = type;
		d_filterCache = cacheFilter ? new IdentityHashMap<T, Boolean>() : null;
	}

	@SuppressWarnings( { "unchecked" })
	@Override
	public boolean contains(Object o) {
		// The type and filter checks reject an object before the linear scan in
		// AbstractCollection.contains.
		if (!d_type.isInstance( o)) { return false; }
		if (d_filter.shouldFilter( (T)o)) { return false; }

		return super.contains( o);
	}

	@Override
	public Iterator<T> iterator() {
		return new FilteredIterator<T>( d_objs, d_type, d_filter, d_filterCache);
	}

	@Override
	public int size() {
		// -1 marks a size not yet counted; the first call walks the full filtered iteration.
		if (d_size == -1) {
			d_size = 0;
			for (T obj : this) {
				d_size++;
			}
		}
		return d_size;
	}

	@Override
	public boolean isEmpty() {
		if (d_cachedEmpty == null) {
			// Without a count, only the first element is needed to decide emptiness.
			if (d_size == -1) // this collection has not been counted
			{
				Iterator<T> it = iterator();
				d_cachedEmpty = it.hasNext() ? false : true;
			}
			else {
				d_cachedEmpty = d_size == 0;
			}
		}
		return d_cachedEmpty;
	}
}
