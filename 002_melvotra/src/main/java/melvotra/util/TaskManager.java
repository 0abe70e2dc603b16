package melvotra.util;

import java.util.Observable;
import java.util.Stack;

import melvotra.Intl;
import melvotra.gui.Application;

/**
 * Allows tasks to be executed
 */
public class TaskManager extends Observable
{
 private final Stack<DescribedTask> d_undo = new Stack<>();
 private final Stack<DescribedTask> d_redo = new Stack<>();

 /** @return A string to describe the upcoming undo operation */
 public String describeUndo()
 {
	return !d_undo.isEmpty() && d_undo.peek().desc != null ? String.format(Intl.__("Undo %s"), d_undo.peek().desc) : Intl.__("Undo");
 }

 /** @return A string to describe the upcoming redo operation */
 public String describeRedo()
 {
	return !d_redo.isEmpty() && d_redo.peek().desc != null ? String.format(Intl.__("Redo %s"), d_redo.peek().desc) : Intl.__("Redo");
 }

 /** Removes all undo/redo history */
 public void clearHistory()
 {
	d_undo.clear();
	d_redo.clear();
 }

 public void clearRedoHistory()
 {
	d_redo.clear();
 }

 public void clearUndoHistory()
 {
	d_undo.clear();
 }

 /**
  * Executes a task
  * @param tsk The task to run
  */
 public void exec(Task tsk, String desc)
 {
	exec(new DescribedTask(tsk, desc), false);
 }

 private void exec(DescribedTask tsk, boolean isRedo)
 {
	//clear the redo list
	if (!isRedo)
		d_redo.clear();

	// Pushed before running, so observers notified afterwards see the updated undo state.
	if (tsk.task.canUndo())
		d_undo.push(tsk);
	else
	{
		//a task that made it to here doesn't allow undo, so nothing valid to undo
		d_undo.clear();
		//could give user a message here that they won't be able to undo the next operation
	}

	// run estimate: 0 = short, 1 = medium, 2 = long
	switch (tsk.task.getEst())
	{
		case 0:
			runShort(tsk.task);
			break;
		case 1:
			runMed(tsk.task);
			break;
		case 2:
			runLong(tsk.task);
			break;
		default:
			assert (false);
			//give the user a message here about a function that cant be run at the moment?
			break;
	}

	setChanged();
	notifyObservers();
 }

 //don't show a wait cursor
 private void runShort(Task tsk)
 {
	tsk.run();
 }

 //show a wait cursor
 private void runMed(Task tsk)
 {
	// If run throws, endWaitCursor is skipped.
	Application.getApp().beginWaitCursor();
	tsk.run();
	Application.getApp().endWaitCursor();
 }

 //don't show a wait cursor
 private void runLong(Task tsk)
 {
	tsk.run();
 }

 //don't show a wait cursor
 private void undoShort(Task tsk)
 {
	tsk.undo();
 }

 //show a wait cursor
 private void undoMed(Task tsk)
 {
	Application.getApp().beginWaitCursor();
	tsk.undo();
	Application.getApp().endWaitCursor();
 }

 //don't show a wait cursor
 private void undoLong(Task tsk)
 {
	tsk.undo();
 }

 /**
  * Tells if an undo operation can be performed
  * @return True if an undo operation can be performed, false otherwise
  */
 public boolean canUndo()
 {
	return !d_undo.empty();
 }

 /**
  * Tells a task to undo itself.  Precond: canUndo() == true
  */
 public void undo()
 {
	assert (canUndo());
	DescribedTask tsk = d_undo.pop();
	assert (tsk.task.canUndo());
	// Pushed onto redo before undoing; redo later calls exec with isRedo set, so the entry goes
	// back onto the undo stack.
	d_redo.push(tsk);
	switch (tsk.task.getEst())
	{
		case 0:
			undoShort(tsk.task);
			break;
		case 1:
			undoMed(tsk.task);
			break;
		case 2:
			undoLong(tsk.task);
			break;
		default:
			assert (false);
			break;
	}

	setChanged();
	notifyObservers();
 }

 /**
  * Tells if a redo operation can be performed
  * @return True if a redo operation can be performed, false otherwise
  */
 public boolean canRedo()
 {
	return !d_redo.empty();
 }

 /**
  * Tells a task to redo itself.  Precond: canRedo() == true
  */
 public void redo()
 {
	assert (canRedo());
	DescribedTask tsk = d_redo.pop();
	exec(tsk, true); //execute the tasks run operation
 }

 private static class DescribedTask
 {
	public final Task task;
	public final String desc;

	public DescribedTask(Task t, String desc)
	{
		task = t;
		this.desc = desc;
	}
 }
}
