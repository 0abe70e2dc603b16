package merlin.actions;

import java.util.Arrays;
import java.util.List;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/**
 * Inserts new objects into a group at a given index, undoably. Callers hold the write lock and an
 * open Undo.begin().
 */
public class AddObject {
	public static <T extends ICompElement> void add(MerlinData data, Composite<? super T> parent, int index, T[] objs) {
		// For an empty array nothing is inserted and no undo entry is recorded.
		if (objs.length == 0)
			return;
		// The same list is inserted and kept by the undo op.
		List<T> list = Arrays.asList(objs);
		// an index past the end appends
		int ix = Math.max(0, Math.min(index, parent.getMembers().size()));
		// The clamped index is the one recorded, so undo and redo act where the objects went; e.g.
		// index 9 in a 3-member group records 3.
		parent.insert(list, ix);
		// undoing removes the objects again; redoing puts them back at the same index
		Undo.insertEntry(data, new Undo.InsertOp<T>(parent, list, ix));
	}
}
