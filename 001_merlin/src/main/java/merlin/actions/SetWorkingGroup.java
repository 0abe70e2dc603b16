package merlin.actions;

import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.Floor;

/**
 * Sets the group of a floor into which new geometry is put, undoably. Callers hold the write lock
 * and an open Undo.begin().
 */
public class SetWorkingGroup {
	public static void setWorkingGroup(MerlinData data, Floor floor, Composite<?> group) {
		// No entry is recorded when nothing changes, so undo holds no empty step.
		if (floor == null || group == null || floor.getWorkingGeomGroup() == group)
			return;
		// The old group is recorded before it is replaced.
		Undo.insertEntry(data, new SetGroupOp(floor, floor.getWorkingGeomGroup()));
		floor.setWorkingGeomGroup(group);
	}

	/** Restores a floor's working group; performing it returns the op that sets it back. */
	private static class SetGroupOp implements Undo.UndoOp {
		private final Floor d_floor;
		private final Composite<?> d_group;

		public SetGroupOp(Floor floor, Composite<?> group) {
			d_floor = floor;
			d_group = group;
		}

		public Undo.UndoOp perform(MerlinSelectionModel selection) {
			// The current group is captured before it is overwritten; that gives the redo op.
			Undo.UndoOp op = new SetGroupOp(d_floor, d_floor.getWorkingGeomGroup());
			d_floor.setWorkingGeomGroup(d_group);
			return op;
		}
	}
}
