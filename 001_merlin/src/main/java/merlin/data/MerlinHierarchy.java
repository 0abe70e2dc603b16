package merlin.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;

public class MerlinHierarchy implements Serializable
{
    public static final long    serialVersionUID = 1L;

    /**
     * Both maps compare keys by reference, not equals(), so two equal but distinct objects are
     * separate nodes; each child in d_childParentMap appears in exactly one set of
     * d_parentChildMap.
     */
    private final Map<Object,Object>                d_childParentMap = new IdentityHashMap<Object,Object>();
    private final Map<Object,Set<Object>>           d_parentChildMap = new IdentityHashMap<Object,Set<Object>>();

    /**
     * Add child to be owned by parent. A child can only have one parent. It's
     * allowable to have multiple parents, it's just that there can be only one
     * parent at a time. If the child was previously placed under a parent, it
     * will be removed from that parent. 
     */
    public boolean addToHierarchy(final Object parent, final Object child)
    {
        // Remove the parent from the child - child should only have one parent at a time
        final Object oldParent = d_childParentMap.put(child, parent);
        // Re-adding a child to its current parent leaves the maps and the child's position in its
        // set unchanged.
        if(oldParent == parent)
            return true;
        
        // The old parent is restored so removeFromHierarchy takes the child out of the old
        // parent's set (dropped when empty), then the new parent is stored again.
        if(oldParent != null)
        {
            d_childParentMap.put(child, oldParent);
            removeFromHierarchy(child);
            d_childParentMap.put(child, parent);
        }
        
        Set<Object> childSet = d_parentChildMap.get(parent);
        if(childSet == null)
        {
            // A linked set keeps children in insertion order, which getChildren callers and
            // recursive walks follow.
            childSet = new LinkedIdentityHashSet<Object>();
            d_parentChildMap.put(parent, childSet);
        }
        childSet.add(child);
        return true;
    }
    
    /**
     * Every call to addToHierarchy returns true, so this also always returns true.
     */
    public boolean addAllToHierarchy(final Object parent, final Collection<?> children)
    {
        boolean res = true;
        for(final Object o : children)
        {
            if(!addToHierarchy(parent, o))
                res = false;
        }
        return res;
    }
    
    /**
     * Returns false only when the child had no parent; an emptied child set is dropped so
     * d_parentChildMap never holds empty sets.
     */
    public boolean removeFromHierarchy(final Object child)
    {
        final Object parent = d_childParentMap.remove(child);
        if(parent == null)
            return false;
        
        final Set<Object> childSet = d_parentChildMap.get(parent);
        assert(childSet != null);
        final boolean res = childSet.remove(child);
        assert(res);
        if(childSet.isEmpty())
            d_parentChildMap.remove(parent);
        return true;
    }
    
    public boolean removeAllFromHierarchy(final Collection<?> children)
    {
        boolean res = true;
        for(final Object o : children)
        {
            if(!removeFromHierarchy(o))
                res = false;
        }
        return res;
    }
    
    public <T> Iterator<T> iterateParents(final Class<T> parentType, final Object child)
    {
        return new ParentIterator<T>(parentType, child);
    }

    public Object getParent(final Object child)
    {
        return d_childParentMap.get(child);
    }
    
    /**
     * Returns the live set, not a copy, so adding or removing children while iterating it can
     * fail; the shared empty set is immutable.
     */
    public Set<Object> getChildren(final Object parent)
    {
        Set<Object> res = d_parentChildMap.get(parent);
        if(res == null)
            res = Collections.emptySet();
        return res;
    }
    
    /**
     * Counts all descendants, not just direct children, e.g. a parent with two children, one of
     * which has three children, gives 5. A cycle in the hierarchy would recurse without end.
     */
    public int getNumChildren(final Object item)
    {
    	int numChildren = 0;
    	for(final Object child : getChildren(item))
    		numChildren += 1 + getNumChildren(child);
    	return numChildren;
    }
    
    public Set<Object> getParents(final Collection<?> objects)
    {
        final Set<Object> parentSet = new IdentityHashSet<Object>();
        for(final Object obj : objects)
        {
            final Object[] path = getPath(obj);
            
            // Stop before the last index to exclude the 'current' object (the last object in the list)
            for(int i = 0; i < (path.length-1); ++i)
                parentSet.add(path[i]);
        }
        return parentSet;
    }
    
    /**
     * The path includes obj itself, so an object counts as its own descendant.
     */
    public boolean isDescendent(final Object anchor, final Object obj)
    {
        // Traverse up the family tree and see if we track down the anchor
        final Object[] path = getPath(obj);
        for(final Object pathObj : path)
        {
            if(pathObj == anchor)
                return true;
        }
        return false;
    }

    /**
     * Returns the deepest strict ancestor of the first object that also contains every other
     * object, or null when none exists. If an object in the list is itself that ancestor, it is
     * not returned, because only strict ancestors of the first object are considered.
     */
    public Object getCommonParent(final Collection<?> objectList)
    {
        if(objectList.isEmpty()) return null;
        
        // Loop through objects collecting all paths up to the top of the hierarchy node containing all objects.
        final Iterator<?> objIter = objectList.iterator();
        
        final Object[] path = getPath(objIter.next());      
        
        // Start at size - 1 (number of elements in path - 1 to account for the current object)     
        int parentIdx = path.length - 2;
        
        // parentIdx only moves upward, because an ancestor that fails one object cannot be the
        // answer.
        while(objIter.hasNext() && parentIdx >= 0)
        {
            final Object obj = objIter.next();

            while(parentIdx >= 0 && !isDescendent(path[parentIdx], obj))
                --parentIdx;
        }
        
        // Of the compatible parents, return the one that is closest to the bottom (largest index)
        // or null if the index is still negative
        return parentIdx >= 0 ? path[parentIdx] : null;
    }

    /**
     * Path from the root down to obj, with obj last; an object with no parent gives a one-element
     * path.
     */
    public Object[] getPath(final Object obj)
    {
        return getPath(obj, null, false);
    }
    
    public Object[] getPath(final Object obj1, final Object obj2, final boolean includeObj2)
    {
        final List<Object> list = new ArrayList<Object>();
        getPath(list, obj1, obj2, includeObj2);
        return list.toArray();
    }
    
    /**
     * Recursion adds the ancestors first, so the list is ordered from the top down. If stopAt is
     * found, the walk ends there, and stopAt is included only when includeStopAt is set.
     */
    private void getPath(final List<Object> list, final Object obj, final Object stopAt, final boolean includeStopAt)
    {
    	if(obj != stopAt)
        {
            final Object parent = d_childParentMap.get(obj);
            if(parent != null)
                getPath(list, parent, stopAt, includeStopAt);

            list.add(obj);
        }
    	if(obj == stopAt && includeStopAt) list.add(obj);
   	}

    public class ParentIterator<T> implements Iterator<T>
    {
        private Class<T>    d_parentType;
        private T           d_nextParent = null;
        
        public ParentIterator(final Class<T> parentType, final Object child)
        {
            d_parentType = parentType;
            prefetchNext(child);
        }
        
        /**
         * Walks the ancestors of after and skips any that are not of the requested type; when it
         * reaches the root, d_nextParent is null and iteration ends.
         */
        private void prefetchNext(final Object after)
        {
            // Iterate from the item 'after' to the top of the tree looking
            // for the item that of the correct parentType. The first found is
            // the parent we want to return next.
            Object nextParent = getParent(after);
            while((nextParent != null) && (!d_parentType.isInstance(nextParent)))
                nextParent = getParent(nextParent);
            
            // If we reached the end of the tree without finding another
            // parent (this isn't unusual), set next to null.
            if(nextParent == null)
                d_nextParent = null;
            else
                d_nextParent = d_parentType.cast(nextParent);
        }
        
        public boolean hasNext() { return d_nextParent != null; }

        /**
         * When hasNext is false this returns null instead of throwing NoSuchElementException.
         */
        public T next()
        {
            final T ret = d_nextParent;
            prefetchNext(ret);
            return ret;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }
}
