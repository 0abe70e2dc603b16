/*
 * Stores a fixed estimate and undo flag for a Task; the shorter constructors default the estimate
 * to 0 and undoable to false, and neither value changes afterwards.
 */
package melvotra.util;

public abstract class ATask implements Task {
	
	private final int d_estimate;
	private final boolean d_undoable;
	
	public ATask() {
		this(0, false);
	}
	
	public ATask(int estimate) {
		this(estimate, false);
	}
	
	public ATask(boolean undoable) {
		this(0, undoable);
	}
	
	public ATask(int estimate, boolean undoable) {
		d_estimate  = estimate;
		d_undoable = undoable;
	}
	
	public boolean canUndo() {
		return d_undoable;
	}
	
	public int getEst() {
		return d_estimate;
	}
}
