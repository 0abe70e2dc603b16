package melvotra.util;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import melvotra.gui.Mediator;

/**
 * This is a Composite class for use as a Command Pattern.
 * I.e., we treat the composite class just like the base class.
 *
 */
public class CompositeTask<T extends Mediator> implements Task {

	/**
	 * Task-adding phases; the state picks which list addTask fills, and run moves through them
	 * once.
	 */
	private static final int STATE_PREDETERMINEDTASKS = 0;
	private static final int STATE_FIRSTRUNTIMETASKS = 1;
	private static final int STATE_LASTRUNTIMETASKS = 2;
	private static final int STATE_TASKADDINGCOMPLETE = 3;
	
	// override for adding tasks that run before all others
	protected void queueBeginRuntimeTasks() {}
	
	// override for adding tasks that run after all others
	protected void queueEndRuntimeTasks() {}
	
	private int d_state;
	private List<Task> d_currentAddTasks;
	// these are the ones you add with addTask(...)
	private List<Task> d_predeterminedTasks;
	// these are the ones you might add in the queueBeginRuntimeTasks
	private List<Task> d_firstRuntimeTasks;
	// these are the ones you might add in queueEndRuntimeTasks
	private List<Task> d_lastRuntimeTasks;
	
	private final Set<T> d_mediators; // The "owners" of this Composite
	
	public CompositeTask(T mediator) {
		// A null mediator gives an empty owner set, so pause and resume then do nothing.
		this(mediator != null ? Sets.fromArrayIHS(mediator) : new IdentityHashSet<T>());
	}
	
	public CompositeTask(Set<T> mediators) {
		d_state = STATE_PREDETERMINEDTASKS;
		// Copied into an identity set, so later changes to the caller's set have no effect.
		d_mediators = new IdentityHashSet<T>(mediators);
	}
	
	public final Set<T> getDomains() {
		return d_mediators;
	}
	
	/**
	 * Adds a task to this compositeTask; null and the empty task are ignored.
	 */
	public void addTask(Task t) {
		// Compared by identity with the shared empty-task instance.
		if(t == EmptyTask.INSTANCE)
			return;
		
		assert d_predeterminedTasks == null || d_firstRuntimeTasks == null || d_lastRuntimeTasks == null;
		if(t == null) {
			return;
		} else {
			List<Task> tasks = getCurrentTasks();
			tasks.add(t);
		}
	}
	
	private List<Task> getCurrentTasks() {
		switch(d_state) {
		case STATE_PREDETERMINEDTASKS:
			if(d_predeterminedTasks == null) {
				d_predeterminedTasks = new ArrayList<Task>();
			}
			return d_predeterminedTasks;
		case STATE_FIRSTRUNTIMETASKS:
			if(d_firstRuntimeTasks == null) {
				d_firstRuntimeTasks = new ArrayList<Task>();
			}
			return d_firstRuntimeTasks;			
		case STATE_LASTRUNTIMETASKS:
			if(d_lastRuntimeTasks == null) {
				d_lastRuntimeTasks = new ArrayList<Task>();
			}
			return d_lastRuntimeTasks;	
		default:
			assert false;
		}
		return null;
	}
	
	public boolean canUndo() {
		if(canUndoList(d_predeterminedTasks) && canUndoList(d_firstRuntimeTasks) && canUndoList(d_lastRuntimeTasks)) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean canUndoList(List<Task> list) {
		if(list == null) {
			return true;
		}
		for(Task t : list) {
			if(!t.canUndo()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The largest single estimate across all lists, not a sum; 0 when no tasks exist.
	 */
	public int getEst() {
		int est = 0;
		int predetEst = getListEst(d_predeterminedTasks);
		int firstEst = getListEst(d_firstRuntimeTasks);
		int lastEst = getListEst(d_lastRuntimeTasks);
		
		if(predetEst > est) {
			est = predetEst;
		}
		
		if(firstEst > est) {
			est = firstEst;
		}
		
		if(lastEst > est) {
			est = lastEst;
		}
		return est;
	}
	
	public int getListEst(List<Task> list) {
		int est = 0;
		if(list == null) {
			return est;
		}
		for(Task t : list) {
			if(t.getEst() > est) {
				est = t.getEst();
			}
		}
		return est;
	}
	
	/**
	 * Mirrors run: last runtime, then predetermined, then first runtime, each list backwards.
	 */
	public void undo() {
		pauseUpdates();
		// run in reverse order
		undoList(d_lastRuntimeTasks);
		undoList(d_predeterminedTasks);
		undoList(d_firstRuntimeTasks);
		resumeUpdates();
	}
	
	private void undoList(List<Task> list) {
		if(list == null) {
			return;
		}
		ListIterator<Task> revIt = list.listIterator(list.size());
		while(revIt.hasPrevious()) {
			Task task = revIt.previous();
			task.undo();
		}
	}
	
	public void run() {
		pauseUpdates();
		// run in same order
		// queue the first list
		if(d_state != STATE_TASKADDINGCOMPLETE) {
			// State set before each hook so addTask inside the hook fills the matching list.
			d_state = STATE_FIRSTRUNTIMETASKS;
			queueBeginRuntimeTasks();
			
			// queue the last list
			d_state = STATE_LASTRUNTIMETASKS;
			queueEndRuntimeTasks();
			
			d_state = STATE_TASKADDINGCOMPLETE;
		}
		
		// First-runtime tasks run before the predetermined ones even though they are queued later.
		runList(d_firstRuntimeTasks);
		runList(d_predeterminedTasks);
		runList(d_lastRuntimeTasks);
		resumeUpdates();
	}
	
	private void runList(List<Task> list) {
		if(list == null) {
			return;
		}
		for(Task task : list) {
			task.run();
		}
	}
	
	protected void pauseUpdates(boolean listenToEvents) {
		for(T med : d_mediators) {
			med.pauseUpdates(listenToEvents);
		}
	}
	
	protected void pauseUpdates() {
		for(T med : d_mediators) {
			med.pauseUpdates();
		}
	}
	
	protected void resumeUpdates() {
		for(T med : d_mediators) {
			med.resumeUpdates();
		}
	}
}
