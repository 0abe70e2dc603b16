/*
 * Decides for each object whether it is filtered, using filters registered against classes and
 * interfaces. registerFilter and removeFilter edit d_filters, combining several filters for one
 * class into a CompositeFilter and unwrapping it when one is left. Each edit goes through changed,
 * which empties the lookup cache and fires a change event. filter looks up the object's runtime
 * class through getFilter, which caches what calculateFilter finds by searching the class, its
 * superclasses and its interfaces.
 */
package merlin.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melvotra.gui.ADomainObject;
import melvotra.util.IObjectFilter;

/**
 * Class for filtering display of objects by type.  Filters can be registered
 * and deregistered for different display object classes.
 */
public class DisplayFilter extends ADomainObject<MerlinData>
{
   public static final IObjectFilter FILTER_ALL = FilterAll.INSTANCE;
   
   /**
    * Filters as registered, keyed by exact class or interface. A value is either a single filter
    * or a CompositeFilter holding two or more.
    */
   private final Map<Class, IObjectFilter> d_filters
                           = new HashMap<Class, IObjectFilter>();
   /**
    * calculateFilter results for each queried class, including null for classes with no filter. It
    * must be emptied whenever d_filters changes, or stale answers would be returned.
    */
   private final Map<Class, IObjectFilter> d_cachedFilters
                           = new HashMap<Class, IObjectFilter>();
   
   
   public DisplayFilter(MerlinData domain)
   {
      setDomain(domain);
   }

   protected void changed(Class filterClass)
   {
      d_cachedFilters.clear();
      changedEvt(filterClass);
   }
   
   public <T> void registerFilter(Class<T> filterClass, IObjectFilter<? extends T> filter)
   {
      assert (filter != null) : "Filter must not be null. "
                              + "To remove a filter, use the method, removeFilter.";
      
      // The put inside the condition runs only when filter is FILTER_ALL. It replaces whatever was
      // registered, so filtering all of a type discards earlier filters for that class instead of
      // combining with them.
      if (filter.equals(FILTER_ALL) 
       && !filter.equals(d_filters.put(filterClass, filter)))
      {
         changed(filterClass);
         return;
      }
      
      IObjectFilter currFilter = d_filters.get(filterClass);
      if(currFilter instanceof CompositeFilter)
      {
         CompositeFilter cf = (CompositeFilter) currFilter;
         if (cf.add(filter))
         {
            changed(filterClass);
         }
      }
      else if (currFilter == null || filter.equals(currFilter))
      {
         // A first filter for the class, or one equal to the current one, is stored on its own.
         d_filters.put(filterClass, filter);
         changed(filterClass);
      }
      else
      {
         // A second distinct filter wraps the existing one and the new one. For example, A then B
         // gives Composite[A, B], and a later C is appended through cf.add.
         CompositeFilter cf = new CompositeFilter(currFilter, filter);
         d_filters.put(filterClass, cf);
         changed(filterClass);
      }
   }
   
   public <T> void filterAllOfType(Class<T> filterClass)
   {
      registerFilter(filterClass, FILTER_ALL);
   }
   
   public <T> void removeFilter(Class<T> filterClass, IObjectFilter<T> filter)
   {
      IObjectFilter currFilter = d_filters.get(filterClass);
      if(currFilter instanceof CompositeFilter)
      {
         CompositeFilter cf = (CompositeFilter) currFilter;
         if (cf.remove(filter))
         {
            if (cf.d_filters.size() == 1)
            {
               //there is just one filter left
               //switch to just using it
               d_filters.put(filterClass, (IObjectFilter) cf.d_filters.get(0));
            }
            changed(filterClass);
         }
      }
      else if (filter.equals(currFilter))
      {
         // Only an exactly matching single filter is removed; a filter not registered for this
         // class is ignored and fires no event.
         d_filters.remove(filterClass);
         changed(filterClass);
      }               
   }
   
   public boolean isFilteringAllOf(Class filterClass)
   {
      // Uses the inherited lookup, so this is true even when FILTER_ALL is registered only for a
      // superclass or interface.
      return getFilter(filterClass) instanceof FilterAll;
   }
   
   public boolean filter(Object obj)
   {
      // obj must not be null; the lookup uses its runtime class, not its declared type.
      IObjectFilter filter = getFilter(obj.getClass());
      if (filter != null)
      {
         return filter.shouldFilter(obj);
      }
      
      // no filter present      
      return false;
   }
   
   private IObjectFilter getFilter(Class c)
   {
      // Uses containsKey rather than a null check on get, so a cached "no filter" answer is reused
      // instead of searching again.
      if (d_cachedFilters.containsKey(c))
      {
         return d_cachedFilters.get(c);
      }
      
      IObjectFilter filter = calculateFilter(c);
      d_cachedFilters.put(c, filter);
      
      return filter;
   }
   
   private IObjectFilter calculateFilter(Class c)
   {
      {
         // The search order is the exact class, then the whole superclass chain (which checks each
         // superclass's interfaces on the way), then this class's own interfaces. The first hit
         // wins, so a filter on a superclass beats one on an interface the subclass implements
         // directly.
         IObjectFilter filter = d_filters.get(c);
         if (filter != null)
         {
            return filter;
         }
      }

      // try and find filters defined for the superclass
      Class superClass = c.getSuperclass();
      if (superClass != null)
      {
         IObjectFilter filter = calculateFilter(superClass);
         if (filter != null)
         {
            return filter;
         }
      }

      // try and find filters defined for any of the interfaces
      Class[] interfaces = c.getInterfaces();
      for (Class i : interfaces)
      {
         IObjectFilter filter = calculateFilter(i);
         if (filter != null)
         {
            return filter;
         }
      }

      // couldn't find a filter so no match
      return null;
   }

    public void reset()
    {
        // Clears the cache as well, so no stale lookups survive. The event carries no class
        // argument.
        d_filters.clear();
        d_cachedFilters.clear();
        changedEvt();
    }
   
   /**
    * ORs its members: an object is filtered if any member filters it, and an empty list filters
    * nothing.
    */
   private static class CompositeFilter<T> implements  IObjectFilter<T>
   {
      private final List<IObjectFilter<T>> d_filters;
      
      public CompositeFilter(IObjectFilter<T>... filters)
      {
         super();
         d_filters = new ArrayList<IObjectFilter<T>>(Arrays.asList(filters));
      }
      
      public boolean add(IObjectFilter<T> filter)
      {
         // Duplicates are judged by equals. Returning false makes registerFilter skip the change
         // event.
         if (d_filters.indexOf(filter) < 0)
         {
            d_filters.add(filter);
            return true;
         }
         return false;
      }
      
      public boolean remove(IObjectFilter<T> filter)
      {
         // Reports whether the filter was found, so removeFilter fires an event only when
         // something changed.
         return d_filters.remove(filter);
      }
      
      @Override
      public boolean shouldFilter(T o)
      {
         for(IObjectFilter<T> f : d_filters)
         {
            if (f.shouldFilter(o))
            {
               return true;
            }
         }
         
         return false;
      }
   }
   
   /**
    * Filters every object. The shared INSTANCE is what FILTER_ALL refers to, and isFilteringAllOf
    * recognises it by type.
    */
   private static class FilterAll<T> implements IObjectFilter<T>
   {
      public static final FilterAll INSTANCE = new FilterAll();

      @Override
      public boolean shouldFilter(T t)
      {
         return true;
      }
   }
}
