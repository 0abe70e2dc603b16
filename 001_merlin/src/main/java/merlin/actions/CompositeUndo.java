package merlin.actions;

import java.util.ArrayList;

import merlin.data.MerlinSelectionModel;

/**
 * One named undo step made of the entries recorded between Undo.begin() and Undo.end().
 * Performing it runs the entries newest first and gives back the step that redoes them.
 */
public class CompositeUndo implements Undo.UndoOp {
	private final String d_name;
	private ArrayList<Undo.UndoOp> d_entries = new ArrayList<Undo.UndoOp>();

	public CompositeUndo(String name) {
		d_name = name;
	}

	public String getName() {
		return d_name;
	}

	public void insertEntry(Undo.UndoOp op) {
		// Null entries are dropped.
		if (op != null)
			d_entries.add(op);
	}

	/** The current position, to roll back to with cancel(). */
	public int marker() {
		return d_entries.size();
	}

	public boolean isEmpty() {
		return d_entries.isEmpty();
	}

	/** No more entries are expected; the entry list is trimmed. */
	public void complete() {
		d_entries.trimToSize();
	}

	/**
	 * Undoes and drops the entries recorded after the marker, newest first.
	 */
	public void cancel(int marker, MerlinSelectionModel selection) {
		// A marker at or past the end undoes nothing; e.g. marker 2 with 5 entries undoes entries
		// 4, 3 and 2, leaving 2.
		for (int i = d_entries.size() - 1; i >= marker && i >= 0; i--) {
			// Removed before it is performed; the reverse op it returns is discarded, so a
			// cancelled entry cannot be redone.
			Undo.UndoOp op = d_entries.remove(i);
			op.perform(selection);
		}
	}

	public Undo.UndoOp perform(MerlinSelectionModel selection) {
		CompositeUndo reverse = new CompositeUndo(d_name);
		// the reverse entries are kept in the order they are made, so that performing the result
		// (newest first) replays them in the original order
		for (int i = d_entries.size() - 1; i >= 0; i--)
			reverse.insertEntry(d_entries.get(i).perform(selection));
		// Nothing is added to the reverse step after this.
		reverse.complete();
		return reverse;
	}

	@Override
	public String toString() {
		return getClass().getName() + "[name=" + d_name + ",|entries|=" + d_entries.size() + "]";
	}
}
