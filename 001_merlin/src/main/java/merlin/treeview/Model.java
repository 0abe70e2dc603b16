package merlin.treeview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import merlin.Intl;
import merlin.actions.ChangeGroupAction;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import melvotra.gui.IDnDTreeModel;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IdentityHashSet;
import melvotra.util.SortCache;
import melvotra.util.theUtil;

/**
 * Tree model over the data hierarchy.
 * 
 * Heavily cached.
 */
public class Model implements IDnDTreeModel {

    private final MerlinData d_data;
    private final List<TreeModelListener> d_listeners;
    private boolean d_dragging;
    
    /** maintains a cache that records the child refs of a given ref, for 
     * sorting purposes on events */
    private Map<Object, SortCache> d_ixCacheMap;
    
    public Model(MerlinData data) {	
	d_data = data;
	d_listeners = new ArrayList<TreeModelListener>();
	d_dragging = false;
	// Caches are keyed by identity and live until update() or invalidation removes them.
	d_ixCacheMap = new IdentityHashMap<Object, SortCache>();
    }

    public void addTreeModelListener(TreeModelListener listener) {
	d_listeners.add(listener);
    }

    public void removeTreeModelListener(TreeModelListener listener) {
	d_listeners.remove(listener);
    }

    public Object getRoot() {
	return d_data;
    }
    
    public boolean  isLeafDroppable(Object to) {
	return to instanceof Composite;
    }
    
    public boolean canDrop(List/*<TreePath>*/ from, Object to) {
	// Every path must end in an ICompElement, or the cast throws.
	Set/*<IMerlinObj>*/ set = new IdentityHashSet();
	for (Iterator i = from.iterator(); i.hasNext();) {
	    set.add((ICompElement) ((TreePath) i.next()).getLastPathComponent());
	}
	
	// The drop is allowed only if the target is a valid change group for the whole dragged set.
	return ChangeGroupAction.getValidChangeGroups(d_data,
		(Set<ICompElement>) set).contains(to);	
    }

    public void drop(final List/*<TreePath>*/ from, final Object to,
	    final int insertPos) {
	final Set objs = new IdentityHashSet();
	for (Iterator i = from.iterator(); i.hasNext();) {
	    objs.add((ICompElement) ((TreePath) i.next()).getLastPathComponent());
	}
	
	// The move runs on the worker under the write lock as one undoable "Reorder" step; the tree
	// itself is not changed here.
	d_data.pushWorkerOp(new Runnable() {
	    public void run() {
		d_data.beginWrite();
		try {
		    Undo.begin(Intl.__("Reorder")); //changeGroup
		    ChangeGroupAction.move(d_data,
			    (Set<ICompElement>) objs,
			    (Composite) to, insertPos);
		    Undo.end(d_data);

		} finally {
		    d_data.endWrite();
		}
	    }
	});
    }
    
    public void drop(final List/*<TreePath>*/ from, final Object to) {
	// Without a position, items are inserted at index 0.
	drop(from, to, 0);
    }
    
    public boolean isDragging() {
	return d_dragging;
    }
    
    public void setDragging(boolean flag) {
	d_dragging = flag;
    }

    private void invalidateAllChildCaches() {
	d_ixCacheMap.clear();
    }
    
    private void invalidateChildCaches(Object...os) {
	invalidateChildCaches(Arrays.asList(os));
    }
    
    private void invalidateChildCaches(Collection<?> colls) {
	for (Iterator<?> i = colls.iterator(); i.hasNext();) {
	    d_ixCacheMap.remove(i.next());
	}
    }
    
    private SortCache getChildCache(Object ref) {
	// Child lists are built lazily and reused until invalidated, so every child change must reach
	// update() to keep indices correct.
	SortCache posCache = d_ixCacheMap.get(ref);
	if (posCache == null) {
	    // build a new cache from the entry point's children
	    TVEntryPoint p = Util.getEP(ref);
	    // No entry point means no cache; that null isn't stored, so the lookup repeats on each
	    // call.
	    if (p == null)
		return null;
	    IMerlinObj pObj = (IMerlinObj) ref;
	    Collection<IMerlinObj> children = p.getChildren(d_data, pObj);
	    posCache = new SortCache(children);
	    d_ixCacheMap.put(ref, posCache);
	}
	return posCache;
    }
    	
    public boolean isLeaf(Object ref) {
	TVEntryPoint p = Util.getEP(ref);
	if (p == null)
	    return true;
	return p.isLeaf(d_data, (IMerlinObj) ref);
    }
    
    public int getChildCount(Object parent) {
	// get the child cache for nth positioning
	SortCache posCache = getChildCache(parent);
	if (posCache == null)
	    return 0;
	return posCache.size();
    }

    public Object getChild(Object parent, int index) {
	SortCache posCache = getChildCache(parent);
	// The parent must have an entry point; the assert only runs with assertions enabled.
	assert posCache != null;
	return posCache.get(index);
    }

    public int getIndexOfChild(Object parent, Object child) {
	SortCache posCache = getChildCache(parent);
	assert posCache != null;
	return posCache.indexOf(child);
    }
    
    public void valueForPathChanged(final TreePath path, final Object newValue) {
	d_data.pushWorkerOp(new Runnable() {
	    public void run() {
		d_data.beginWrite();
		try {
		    final Object lastPathComponent = path.getLastPathComponent();
		    TVEntryPoint ep = Util.getEP(lastPathComponent);
		    // The worker op may return early, and the finally block still releases the write lock.
		    if (ep == null)
			return;
		    // newValue must be a String. Names that are blank after trimming are ignored.
		    String newName = ((String) newValue).trim();
		    if (newName.length() == 0)
			return;
		    ep.setName(d_data, (IMerlinObj) lastPathComponent, newName);
		} finally {
		    d_data.endWrite();
		}
	    }
	});
    }

    protected void fireTreeStructureChanged(TreeModelEvent e) {
	for (TreeModelListener tml : d_listeners) {
	    tml.treeStructureChanged(e);
	}
    }

    protected void fireTreeNodesChanged(TreeModelEvent e) {
	for (TreeModelListener tml : d_listeners) {
	    tml.treeNodesChanged(e);
	}
    }

    protected void fireTreeNodesInserted(TreeModelEvent e) {
	for (TreeModelListener tml : d_listeners) {
	    tml.treeNodesInserted(e);
	}
    }

    protected void fireTreeNodesRemoved(TreeModelEvent e) {
	for (TreeModelListener tml : d_listeners) {
	    tml.treeNodesRemoved(e);
	}
    }

    public TreePath getPath(Object item) {
	Object[] model_path = d_data.hierarchy.getPath(item);
	return new TreePath(model_path);
    }
    
    public TreePath[] getPaths(Collection<?> items) {
	TreePath[] paths = new TreePath[items.size()];
	
	int i = 0;
	for (Object item : items) {
	    paths[i++] = getPath(item);
	}
	
	return paths;
    }
    /**
     * Order matters: stale child caches are dropped first, so the index lookups for the events
     * below read current children.
     */
    public void update(Events events) {
	// remove any caches and then get clean caches upon insertion
	for (EventChannel eventChannel : events.getAffectedChannels(IMerlinObj.class)) {
	    // Any parent whose children were added, removed or changed has its cache dropped.
	    invalidateChildCaches(eventChannel.getChangedObjs(new Object[] {
		    MerlinData.CHILD_ADDED, MerlinData.CHILD_REMOVED,
	    		MerlinData.CHILDREN_CHANGED }));
	}
	Set structureChanged = new IdentityHashSet();
	Set objsChanged = new IdentityHashSet();
	Set<IMerlinObj> added = new IdentityHashSet();
	for (EventChannel eventChannel : events.getAffectedChannels(IMerlinObj.class)) {
	    // Removals are reported as a structure change of the parent, not as node removals.
	    structureChanged.addAll(eventChannel.getChangedObjs(new Object[] {
		    MerlinData.CHILDREN_CHANGED, MerlinData.CHILD_REMOVED }));
	    added.addAll(eventChannel.getAddedObjs());
	    // Reparented objects are reported as insertions under their new parent.
	    added.addAll(eventChannel.getChangedObjs(MerlinData.PARENT_CHANGED));
	    // Everything else except selection and parent changes becomes a node-changed event.
	    objsChanged.addAll(eventChannel.getChangedNotOfType(
		    MerlinData.SELECTION_CHANGED, MerlinData.PARENT_CHANGED));
	    // A floor without a name of its own is labelled with its height in the current units.
	    if (eventChannel.hasChangedObjs(MerlinData.UNITSYSTEM_CHANGED))
		objsChanged.addAll(d_data.floors.getMembers());
	}
	// get the inserted events, so that we can send high-level events if possible
	for (Iterator i = toInsertionTreeEvents(pruneToHighestParents(added)).iterator(); i.hasNext();) {
	    TreeModelEvent e = (TreeModelEvent) i.next();
	    fireTreeNodesInserted(e);
	}

	// send out structure changed events, for those nodes that have 
	//  changed their children; a parent's event covers its children (a child's
	//  sent first would have JTree look it up at its old index in the parent)
	for (Object parent : pruneToHighestParents(structureChanged)) {
	    TreePath path = getPath(parent);
	    if (path != null) {
		TreeModelEvent e = new TreeModelEvent(this, path);
		fireTreeStructureChanged(e);
	    }
	}

	// pump out tree model events and notify outside listeners
	for (Iterator i = toGeneralTreeEvents(objsChanged).iterator(); i.hasNext();) {
	    TreeModelEvent e = (TreeModelEvent) i.next();
	    fireTreeNodesChanged(e);
	}

    }

    /** prunes all values whose parent is also in the set. */
    private Set<IMerlinObj> pruneToHighestParents(Set<IMerlinObj> all) {
	// Containment is by identity. A candidate whose parent is also in the set is dropped.
	Set<IMerlinObj> pruned = new IdentityHashSet(all.size());
	for (IMerlinObj candidate : all) {
	    Object parent = d_data.hierarchy.getParent(candidate);
	    if (!all.contains(parent)) {
		// note that if it is null, the parent will never be there, so it's fine.
		pruned.add(candidate);
	    }
	}
	return pruned;
    }

    private Set<Object> getParents(Collection<?> objs) {
	return d_data.hierarchy.getParents(objs);
    }

    private <E> List<TreeModelEvent> toGeneralTreeEvents(Collection<E> objs) {
	return toGeneralTreeEvents(getParentChildMap(objs));
    }

    private <E> List<TreeModelEvent> toGeneralTreeEvents(Map<?, Set<E>> parentToChildren) {
	// One event per parent, carrying each child's index from the freshly built cache.
	List<TreeModelEvent> events = new ArrayList<TreeModelEvent>(parentToChildren.size());

	for (Map.Entry<?, Set<E>> entry : parentToChildren.entrySet()) {
	    Object parent = entry.getKey();
	    Object[] children = entry.getValue().toArray();
	    TreePath path = getPath(parent);
	    int[] childIndices = new int[children.length];

	    for (int i = 0; i < children.length; i++) {
		childIndices[i] = getIndexOfChild(parent, children[i]);
	    }

	    events.add(new TreeModelEvent(this, path, childIndices, children));
	}
	return events;
    }

    private <C, E> List<TreeModelEvent> toInsertionTreeEvents(Set<E> objs) {
	// group the objs by their parent, so that siblings end up in a single
	//  event at the parent level.
	return toAddRemoveTreeEvents(getParentChildMap(objs), true);
    }

    private <C, E> List<TreeModelEvent> toRemovalTreeEvents(Set<E> objs) {
	return toAddRemoveTreeEvents(getParentChildMap(objs), false);
    }

    private <E> List<TreeModelEvent> toAddRemoveTreeEvents(Map<?, Set<E>> parentToChildren, boolean isAddition) {
	List<TreeModelEvent> events = new ArrayList<TreeModelEvent>(parentToChildren.size());

	for (Map.Entry<?, Set<E>> entry : parentToChildren.entrySet()) {
	    Object parent = entry.getKey();
	    Set<E> childSet = entry.getValue();
	    TreePath path = getPath(parent);

	    // for a given parent, determine the child indices, and then sort the 
	    //  tandem array for good measure
	    NavigableMap<Integer, E> sortedIndexMap = new TreeMap<Integer, E>();
	    for (Iterator i = childSet.iterator(); i.hasNext();) {
		Object child = i.next();
		int childIndex = getIndexOfChild(parent, child);
		sortedIndexMap.put(childIndex, (E) child);
	    }

	    int[] childIndices;
	    Set<Integer> keySet;
	    if (!isAddition) {
		// for removal, propagate from the highest to the lowest index, since they
		// represent a reverse-order traversal of the array
		sortedIndexMap = sortedIndexMap.descendingMap();
		keySet = sortedIndexMap.keySet();
	    } else {
		// for insertion, propagate from the lowest to the highest index, since they
		// represent an ascending-order traversal of the array
		keySet = sortedIndexMap.keySet();
	    }
	    // Indices and children both come from the same map, so the two arrays stay in tandem.
	    childIndices = theUtil.toIntArray(keySet);

	    Object[] children = sortedIndexMap.values().toArray();

	    events.add(new TreeModelEvent(this, path, childIndices, children));
	}
	return events;
    }

    /**
     * Groups children under their parent by identity. Objects with no parent are skipped, so no
     * event is made for them.
     */
    private <E> Map<Object, Set<E>> getParentChildMap(Collection<E> childs) {
	// group the children by their parent
	Map<Object, Set<E>> parentToChildren =
	    new IdentityHashMap<Object, Set<E>>();

	for (Iterator<E> i = childs.iterator(); i.hasNext();) {
	    Object child = i.next();
	    Object parent = d_data.hierarchy.getParent(child);
	    if (parent == null)
		continue;
	    Set<E> set = parentToChildren.get(parent);
	    if (set == null) {
		set = new IdentityHashSet<E>();
		parentToChildren.put(parent,set);
	    }
	    set.add((E) child);
	}

	return parentToChildren;
    }
}
