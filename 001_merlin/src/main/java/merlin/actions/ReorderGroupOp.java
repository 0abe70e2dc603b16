package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinSelectionModel;

/**
 * Puts the members of a group into a new order; performing it gives back the op that restores the
 * order the members had before.
 */
public class ReorderGroupOp implements Undo.UndoOp {
	private final Composite d_group;
	private final List<ICompElement> d_oldOrder;
	private final List<ICompElement> d_newOrder;

	public ReorderGroupOp(Composite group, Collection<? extends ICompElement> oldOrder,
			Collection<? extends ICompElement> newOrder) {
		d_group = group;
		// Copied, so later changes to the caller's collections do not affect undo.
		d_oldOrder = new ArrayList<ICompElement>(oldOrder);
		d_newOrder = new ArrayList<ICompElement>(newOrder);
	}

	@SuppressWarnings("unchecked")
	public Undo.UndoOp perform(MerlinSelectionModel selection) {
		d_group.reorder(d_newOrder);
		// The returned op has the orders swapped, so undo and redo alternate between the two.
		return new ReorderGroupOp(d_group, d_newOrder, d_oldOrder);
	}

	@Override
	public String toString() {
		// Counts the members of the new order.
		return getClass().getName() + "[group=" + d_group.getName() + ",|members|=" + d_newOrder.size() + "]";
	}
}
