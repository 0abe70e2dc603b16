package merlin.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import lombok.SneakyThrows;

import melvotra.gui.IDomainObject;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.SetMetrics;

public class MerlinSelectionModel extends AMerlinObj implements Serializable, IRestorable
{
	public static final long		serialVersionUID	= 1L;
	
	/**
	 * Holds only explicit selections; descendants of a selected object count as selected through
	 * isHierarchySelected, not because they are in this set.
	 */
	private final SetMetrics       d_selectionSet = new SetMetrics();

	/**
	 * Updates are paused so the clear and the re-select reach listeners as one change.
	 */
	public void restoreFrom(final Object obj)
	{
		final MerlinSelectionModel selModel = (MerlinSelectionModel)obj;
		pauseUpdates();
		clear();
		selectAll(selModel.getSelected(Object.class));
		resumeUpdates();
	}
	
	@SneakyThrows
	public Object getRestoreObj()
	{
		return clone();
	}
	
	public void set(final Object ... objs)
	{
	    set(Arrays.asList(objs));
	}
	
	public void set(final Collection<?> objs)
	{
		pauseUpdates();
		clear();
		selectAll(objs);
		resumeUpdates();
	}
	
	/**
	 * Fires for obj and all of its descendants, because their inherited selection state changes
	 * with obj.
	 */
	private <T> void fireHierarchySelEvt(final T obj)
	{
	    final MerlinData data = (obj instanceof IDomainObject) ? 
	            (MerlinData)((IDomainObject)obj).getDomain() :
	            (MerlinData)this.getDomain();
	    if(data != null)
	    {
    		data.getEvents().changed(obj, MerlinData.SELECTION_CHANGED);

    		final Set<Object> children = data.hierarchy.getChildren(obj);

    		// Fire a selection-changed event for the children
    		for(final Object child : children)
    			fireHierarchySelEvt(child);
	    }
	}
	
	private <T> void deselectChildren(final T obj)
	{
		final Set<Object> children = ((MerlinData)getDomain()).hierarchy.getChildren(obj);
		
		// If this object has children, loop through the object and deselect them.
		for(final Object child : children)
		{
		    d_selectionSet.remove(child);

			deselectChildren(child);
		}
	}
	
	/**
	 * This can be used to select objects.
	 * 
	 * @param obj
	 *            The object to select. Its children will always be deselected
	 *            (as selecting a child that is 'inside' of a selected object
	 *            isn't particularly useful).
	 */
	public <T> void select(final T obj)
	{
		pauseUpdates();
		
		// Only select the object if it isn't selected already.
		if(!isSelected(obj))
		{
			// Add the object to the selection set. This is a no-op if it already exists.
		    if(d_selectionSet.add(obj))
		    {
		        // Deselect the object's children since its parent is already selected.
		        deselectChildren(obj);

		        fireHierarchySelEvt(obj);
		    }
		}
		
		resumeUpdates();
	}
	
	public <T> void select(final T ... o)
	{
	    selectAll(Arrays.asList(o));
	}
	
    public <T> void selectAll(final Collection<? extends T> objs)
	{
		pauseUpdates();
		for(final T obj : objs)
			this.select(obj);
		resumeUpdates();
	}
	
	public <T> void deselect(final T obj)
	{
	    pauseUpdates();
	    if(d_selectionSet.remove(obj))
	    {
	        fireHierarchySelEvt(obj);
	    }
	    resumeUpdates();
	}
	
	public <T> void deselect(final T ... o)
	{
	    deselectAll(Arrays.asList(o));
	}
	
    public <T> void deselectAll(final Collection<? extends T> objs)
	{
	    pauseUpdates();
	    for(final T obj : objs)
	    	deselect(obj);
        resumeUpdates();
	}
	
	public int getSelectionCount()
	{
		return getSelectionCount(Object.class);
	}
	
	public int getSelectionCount(final Class<?> ... types)
	{
		return d_selectionSet.getNum(types);
	}
	
	public void clear()
	{
		deselectAll(d_selectionSet.filter(Object.class));
	}
	
	/**
	 * Returns whether or not an object is contained a selected parent.
	 * 
	 * @param obj
	 *            The object to test the parents of.
	 * @return True if a parent of object is selected, otherwise false.
	 */
	private boolean isHierarchySelected(final Object obj)
	{
	    final MerlinData domain = (MerlinData)getDomain();
	    if(domain == null) return false;
	    
		final Object parent = domain.hierarchy.getParent(obj);
		
		// Only the direct parent is checked, so a selected grandparent is not seen here; select()
		// keeps this consistent by clearing selected descendants.
		return parent != null ? isSelected(parent) : false;
	}
	
	public boolean isSelected(final Object obj)
	{
	    // A null object counts as selected only when nothing is selected.
	    if(obj == null) return isEmpty();
	    
		return d_selectionSet.contains(obj) || isHierarchySelected(obj);
	}
	
	/**
	 * Descendants that fail the filter are skipped together with their whole subtree.
	 */
	private <T> void collectChildren(final Collection<T> collection, final T root, final Class<? extends T> filter)
	{
		collection.add(root);
		for(final Object child : ((MerlinData)getDomain()).hierarchy.getChildren(root))
		{
			if(filter.isInstance(child))
			{
				final T childObj = filter.cast(child);
				collectChildren(collection, childObj, filter);
			}
		}
	}
	
	public <T> Set<T> getSelectedWithChildren(final Class<T> filter)
	{
		final Set<T> ret = new LinkedIdentityHashSet<T>();
		final Set<T> objs = d_selectionSet.filter(filter);
		for(final T obj : objs) collectChildren(ret, obj, filter);
		return ret;
	}
	
	public <T> Set<T> getSelected(final Class<? extends T>... filters)
	{
	    return d_selectionSet.filter(filters);
	}
	
	public <T> Set<T> getSelected(final SetMetrics.IFilter<T> filter)
	{
	    return d_selectionSet.filter(filter);
	}
	
    /**
     * The Composite members are added to the set returned by getSelected, so this relies on that
     * set being a new one on each call.
     */
    public <T> Set<T> getDeepSelected(final Class<? extends T>... filters)
    {
        final Set<T> selected = getSelected(filters);
        for(final Composite c : getSelected(Composite.class))
            for(final Class<? extends T> filter : filters)
                selected.addAll(c.<T>getDeepMembers(filter));
        return selected;
    }

    public boolean isDeepEmpty(final Class<?> filter)
    {
        if(!isEmpty(filter)) return false;
        
        for(final Iterator<Composite> iter = getSelected(Composite.class).iterator(); iter.hasNext(); )
            if(!iter.next().getDeepMembers(filter).isEmpty()) return false;
        
        return true;
    }

    public boolean isExclusive(final Class<?> ... types)
    {
        return d_selectionSet.isExclusive(types);
    }
    
    public boolean isEmpty()
    {
        return d_selectionSet.isEmpty();
    }
    
    public <T> boolean isEmpty(final SetMetrics.IFilter<T> filter)
    {
        return d_selectionSet.isEmpty(filter);
    }
    
    public boolean isEmpty(final Class<?> filter)
    {
        return d_selectionSet.isEmpty(new SetMetrics.DefFilter<Object>(filter));
    }
}
