package melvotra.util;

/**
 * A command that {@link TaskManager} runs, and can undo if it says so.
 */
public interface Task {
	
	/** Does the work. */
	public void run();
	
	/** Reverses the work of {@link #run}; only called when {@link #canUndo} is true. */
	public void undo();
	
	/** @return true if the task can be undone. */
	public boolean canUndo();
	
	/** @return the run time estimate: 0 = short, 1 = medium (wait cursor shown), 2 = long. */
	public int getEst();
	
	/** The task that does nothing; composite tasks leave it out. */
	public static final class EmptyTask implements Task {
		
		/**
		 * The constructor is private, so this is the only instance.
		 */
		public static final EmptyTask INSTANCE = new EmptyTask();
		
		private EmptyTask() {
		}
		
		public void run() {
		}
		
		public void undo() {
		}
		
		/**
		 * Undoing does nothing, so the empty task can always claim to be undoable.
		 */
		public boolean canUndo() {
			return true;
		}
		
		public int getEst() {
			return 0;
		}
	}
}
