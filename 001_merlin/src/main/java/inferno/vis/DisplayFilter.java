package inferno.vis;

import java.util.HashMap;
import java.util.Map;

import melvotra.util.IObjectFilter;
import melvotra.util.theObservable;

/**
 * Holds per-type render filters and notifies observers with the type whenever a filter changes.
 */
public class DisplayFilter
extends theObservable
{
    private static class FilterAll<T> implements IObjectFilter<T> {
        /**
         * One shared instance, so isFilteringAllOf can test for it with ==.
         */
        public static final FilterAll INSTANCE = new FilterAll();
        public boolean shouldFilter(T item) { return true; }
    }

    public static final IObjectFilter FILTER_ALL = FilterAll.INSTANCE;

    private final Map<Class,IObjectFilter> d_filters;

    protected void changed(Class type) {
        setChanged();
        tryFireNotification(type);
    }

    public DisplayFilter() {
        d_filters = new HashMap<Class,IObjectFilter>();
    }

    public <T> void registerFilter(
        Class<T>           type,
        IObjectFilter<? extends T> filter)
    {
        assert(filter != null):"Filter must not be null. To remove a filter, use the method, removeFilter.";
        // Observers are notified only when the new filter differs from the one it replaces.
        if (!filter.equals(d_filters.put(type, filter)))
            changed(type);
    }

    public <T> void filterAllOfType(Class<T> type) {
        registerFilter(type, FILTER_ALL);
    }

    public void removeFilter(Class type) {
        if (d_filters.remove(type) != null)
            changed(type);            
    }

    /**
     * True if a filter-all is registered for this type or any of its superclasses or interfaces.
     * Interfaces reached by more than one path are checked again each time.
     */
    public boolean isFilteringAllOf(Class type) {
        IObjectFilter f = d_filters.get(type);
        if (f == FILTER_ALL) return true;
        Class sup;
        if ((sup = type.getSuperclass()) != null)
            if (isFilteringAllOf(sup)) return true;
        for (Class infs : type.getInterfaces())
            if (isFilteringAllOf(infs)) return true;
        return false;
    }

    public boolean filter(Object o) {
        return filter(o, o.getClass());
    }

    /**
     * Checks if the given object should be filtered out, looking at the
     * filters for its type, its superclasses and its interfaces. Returns
     * true if the object's rendering should be filtered.
     */
    private boolean filter(Object o, Class type) {
        // A filter registered on a supertype also applies to subtypes, so one check on Object
        // covers everything.
        IObjectFilter f = d_filters.get(type);
        // filter object if there is a filter-all or it the filter
        // specifies that the object should be filtered
        if (f != null &&
            f.shouldFilter(o))
        {
            // object should be filtered!
            return true;
        }

        // the item should not be filtered, so try to filter the superclass
        // or one of the interfaces, if they exist
        Class sup;
        if ((sup = type.getSuperclass()) != null)
            if (filter(o, sup)) return true;
        for (Class infs : type.getInterfaces())
            if (filter(o, infs)) return true;
        return false;
    }
}
