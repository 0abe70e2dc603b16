package merlin.treeview;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import merlin.data.MerlinData;

import melvotra.util.EventChannel;
import melvotra.util.Events;

/**
 * Handles the translation between domain and jtree selection.  When the
 * selection in the domain changes, then so will the tree reflect that change.
 * When a user manipulates the selection in the tree, the underlying
 * domain will be updated on the worker, such that the two will remain
 * synchronized.
 */
public class SelectionHandler implements TreeSelectionListener {

    private final MerlinData d_data;
    private final TreeSelectionModel d_tsm;
    private final Model d_ptm;
    private final Semaphore d_sema;
        
    public SelectionHandler(MerlinData data, TreeSelectionModel tsm, final Model model) {	
	d_data = data;
	d_tsm = tsm;
	d_ptm = model;
	// One permit acts as a non-blocking reentry guard. While update() changes the tree selection,
	// the resulting valueChanged() fails to lock and returns, so those changes aren't written back
	// to the domain.
	d_sema = new Semaphore(1);
	d_tsm.addTreeSelectionListener(this);
    }

    public boolean lock() {
	// Never blocks; false means a sync is already in progress.
	return d_sema.tryAcquire();
    }
    
    public void unlock() {
	d_sema.release();
    }
    
    private boolean isSelectable(Object obj) {
	// The tree shows only topmost selected objects: selected in the domain, with no selected
	// parent.
	return d_data.selection.isSelected(obj) &&
	    !Util.objectsParentIsSelected(d_data, obj);
    }
    
    public void update(Events events) {
	if (!lock()) // cannot sync the selections now
	    return;

	List<Object> selectionPaths = new ArrayList<Object>();
	List<Object> deselectionPaths = new ArrayList<Object>();
	
	// If it's a selection change, then for all objects that 
	//  are no longer selected, or whose parents are selected, deselect them.
	// If it's a data delta event, then add the elements that are selected
	//  in the domain, and deselect removed objects.
	
	for (EventChannel eventChannel : events.getAffectedChannels(Object.class)) {
	    for (Object obj : eventChannel.getChangedObjs(MerlinData.SELECTION_CHANGED)) {
		if (isSelectable(obj)) {
		    selectionPaths.add(obj);
		} else {
		    deselectionPaths.add(obj);
		}
	    }

	    // for removals, deselect so that there are no hanging selections
	    for (Object selectableObj : eventChannel.getRemovedObjs()) {
		// A removed object is deselected in the tree only if the domain no longer has it selected.
		if (!d_data.selection.isSelected(selectableObj)) {
		    deselectionPaths.add(selectableObj);
		}
	    }

	    // for additions, sync with the domain selection
	    for (Object selectableObj : eventChannel.getAddedObjs()) {
		if (isSelectable(selectableObj)) {
		    selectionPaths.add(selectableObj);
		}
	    }
	    for (Object selectableObj : eventChannel.getChangedObjs(MerlinData.PARENT_CHANGED)) {
		if (isSelectable(selectableObj)) {
		    selectionPaths.add(selectableObj);
		}
	    }
	}
	

	// Every return after lock() must unlock first, or later syncs are skipped for good.
	if (selectionPaths.isEmpty() && deselectionPaths.isEmpty()) {
	    unlock();
	    return;	// nothing to do
	}
	
	// cache the selections and deselections
	TreePath[] deselectedPaths = d_ptm.getPaths(deselectionPaths);
	TreePath[] selectedPaths = d_ptm.getPaths(selectionPaths);
	
	// Deselections go first, so an object in both lists ends up selected.
	d_tsm.removeSelectionPaths(deselectedPaths);
	d_tsm.addSelectionPaths(selectedPaths);
	
	unlock();
    }
    
    public void valueChanged(final TreeSelectionEvent evt) {
	// Selection changes made while dragging are not passed to the domain.
	if (d_ptm.isDragging())
	    return;
	if (!lock()) // cannot sync the selections now
	    return;
	// The lock only covers scheduling; the worker writes the domain after it is released.
	d_data.pushWorkerOp(true, new Runnable() {
	    public void run() {
		final TreePath[] paths = evt.getPaths();
		// An empty event returns before the write lock is taken.
		if (paths.length == 0)
		    return;
		d_data.beginWrite();
		try {
		    // Deselect first, then select. An object hidden from the tree because its parent is
		    // selected keeps its domain selection.
		    for (int i = 0; i < paths.length; ++i) {
			// only remove if the parent isn't selected
			assert (paths[i] != null);			
			final Object path = paths[i].getLastPathComponent();

			// change the domain state
			if (evt.isAddedPath(i)
				|| Util.objectsParentIsSelected(d_data, path))
			    continue;
			d_data.selection.deselect(path);
		    }
		    for (int i = 0; i < paths.length; ++i) {
			assert (paths[i] != null);			
			Object path = paths[i].getLastPathComponent();

			if (evt.isAddedPath(i)) {
			    d_data.selection.select(path);
			}
		    }
		} finally {
		    d_data.endWrite();
		}
	    }
	});
	
	unlock();
    }
}
