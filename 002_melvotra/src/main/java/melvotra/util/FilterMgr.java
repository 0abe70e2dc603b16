/*
 * Resolves which IObjectFilter applies to an object by checking its class, then its superclasses,
 * then its interfaces, and caches the result per class. Filters registered for one class combine
 * into a composite that filters an object if any member does, while FILTER_ALL replaces whatever
 * was registered. Every registry change clears the cache and, when an Events instance was
 * supplied, reports a change of this manager keyed by the affected class.
 */
package melvotra.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilterMgr
{

	public static final IObjectFilter FILTER_ALL = FilterAll.INSTANCE;

	private final Events d_events;

	private final Map<Class, IObjectFilter> d_filters;

	private final Map<Class, IObjectFilter> d_cachedFilters;

	public FilterMgr(Events evts) {
		d_filters = new HashMap<Class, IObjectFilter>();
		d_cachedFilters = new HashMap<Class, IObjectFilter>();
		d_events = evts;
	}

	/**
	 * The cache must be cleared because a registration on a supertype changes the resolved filter
	 * of every subclass already cached.
	 */
	protected void changed(Class type) {
		d_cachedFilters.clear();
		if (d_events != null) {
			d_events.changed( this, type);
		}
	}

	@SuppressWarnings( { "unchecked" })
	public <T> void registerFilter(Class<T> clazz, IObjectFilter<? extends T> filter) {
		assert filter != null : "Filter must not be null. To remove a filter, use the method, removeFilter.";

		// FILTER_ALL overrides any existing filter or composite for the class; registering it
		// again reaches the simple replace below.
		if (filter.equals( FILTER_ALL)) {
			IObjectFilter old = d_filters.put( clazz, filter);
			if (!filter.equals( old)) {
				changed( clazz);
				return;
			}
		}
		IObjectFilter oldFilter = d_filters.get( clazz);

		// A filter already in the composite leaves it unchanged and reports no change.
		if (oldFilter instanceof CompositeFilter) {
			if (((CompositeFilter)oldFilter).add( filter)) {
				changed( clazz);
			}
		}
		else // not a composite
		if (oldFilter != null && !filter.equals( oldFilter)) {
			// need to make a composite
			CompositeFilter<T> newFilter = new CompositeFilter<T>( oldFilter, (IObjectFilter<T>)filter);
			d_filters.put( clazz, newFilter);
			changed( clazz);
		}
		else // simple replace
		{
			d_filters.put( clazz, filter);
			changed( clazz);
		}
	}

	public <T> void filterAllOfType(Class<T> type) {
		registerFilter( type, FilterAll.INSTANCE);
	}

	@SuppressWarnings( { "unchecked" })
	public <T> void removeFilter(Class<T> clazz, IObjectFilter<T> filter) {
		IObjectFilter<T> existing = d_filters.get( clazz);
		if (existing instanceof CompositeFilter) {
			CompositeFilter<T> cf = (CompositeFilter<T>)existing;
			if (cf.remove( filter)) {
				// Composites are built with two filters and only grow by add, so when removal
				// leaves one filter the composite collapses to that plain filter and is never left
				// empty.
				if (cf.d_filters.size() == 1) { // eliminate single element composite filters
					d_filters.put( clazz, cf.d_filters.get( 0));
				}

				changed( clazz);
			}
		}
		else if (filter.equals( existing)) {
			d_filters.remove( clazz);

			changed( clazz);
		}
	}

	public boolean isFilteringAllOf(Class type) {
		IObjectFilter filter = getFilter( type);
		return filter instanceof FilterAll;
	}

	/**
	 * Returns true when obj should be excluded; a class with no filter on itself or on any
	 * supertype is never filtered.
	 */
	public boolean filter(Object obj) {
		IObjectFilter filter = getFilter( obj.getClass());
		if (filter == null) { return false; }
		return filter.shouldFilter( obj);
	}

	private IObjectFilter getFilter(Class clazz) {
		// Uses containsKey rather than a null check, so a class that resolved to no filter is also
		// cached.
		if (d_cachedFilters.containsKey( clazz)) { return d_cachedFilters.get( clazz); }

		IObjectFilter filter = calculateFilter( clazz);
		d_cachedFilters.put( clazz, filter);
		return filter;
	}

	/**
	 * The search is depth-first: the whole superclass chain, including the interfaces along it, is
	 * checked before the class's own interfaces, and the first match wins.
	 */
	private IObjectFilter calculateFilter(Class clazz) {
		IObjectFilter filter = d_filters.get( clazz);
		if (filter != null) { return filter; }

		// check superclass first
		Class superClass = clazz.getSuperclass();
		if (superClass != null) {
			filter = calculateFilter( superClass);
			if (filter != null) { return filter; }
		}

		// then interfaces
		for (Class iface : clazz.getInterfaces()) {
			filter = calculateFilter( iface);
			if (filter != null) { return filter; }
		}

		// not present
		return null;
	}

	public void reset() {
		d_filters.clear();
		d_cachedFilters.clear();
		if (d_events != null) {
			// The change is reported with no change keys, so Events files it under its general
			// change.
			d_events.changed( this);
		}
	}

	private static class CompositeFilter<T> implements IObjectFilter<T>
	{

		private final List<IObjectFilter<T>> d_filters;

		public CompositeFilter(IObjectFilter<T>... filters) {
			d_filters = new ArrayList<IObjectFilter<T>>( Arrays.asList( filters));
		}

		public boolean add(IObjectFilter<T> filter) {
			int index = d_filters.indexOf( filter);
			if (index < 0) {
				d_filters.add( filter);
				return true;
			}
			return false;
		}

		public boolean remove(IObjectFilter<T> filter) {
			return d_filters.remove( filter);
		}

		/**
		 * An object is filtered if any member filters it, so adding filters only widens what is
		 * excluded.
		 */
		public boolean shouldFilter(T o) {
			for (IObjectFilter<T> filter : d_filters) {
				if (filter.shouldFilter( o)) { return true; }
			}
			return false;
		}
	}

	private static class FilterAll<T> implements IObjectFilter<T>
	{

		public static final FilterAll INSTANCE = new FilterAll();

		public boolean shouldFilter(T o) {
			return true;
		}
	}

}
