/*
 * Moves the selected composite elements under another group, with undo support. update enables the
 * action only when getValidChangeGroups finds at least one group. run snapshots the selection
 * under a read lock and recomputes the candidate groups. It then shows GroupChooserDlg, which
 * indents each group by its depth below a common reference composite, and under a write lock
 * inside an Undo block calls move. move records each node's old parent and index and hands a
 * MoveOp to Undo; MoveOp.perform moves forward or back depending on its direction flag and returns
 * the same op with the flag flipped, so undo and redo alternate.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.Floor;
import merlin.gui.guiUtil;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.util.Events;
import melvotra.util.FilteredCollection;
import melvotra.util.IEventObserver;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.SortCache;

/**
 * Changes a set of nodes to a new group.
 */
public class ChangeGroupAction extends AMerlinOp implements IEventObserver {
    /**
     * The hook wraps one instance built when the class loads; its constructor registers that
     * instance as a selection observer.
     */
    public static final UIHook UI_HOOK = new UIHook(new ChangeGroupAction(),
            Intl.__("Change &Group..."));

    //============================================================
    // Internals.
    //============================================================

    public ChangeGroupAction() {
        // Observes selection changes of any type, and update(null) sets the initial enabled state;
        // update ignores its events argument.
        SelectionObserver.add(this, Object.class);
        update(null);
    }

    //============================================================
    // Observation, enabling, etc.
    //============================================================

    public void update(Events events) {
        MerlinData data = MerlinApp.getApp().getData();
        // Recomputed on every selection change: enabled only if some group accepts every selected
        // ICompElement.
        setEnabled(!getValidChangeGroups(data, data.selection.getSelected(ICompElement.class))
                .isEmpty());
    }

    private static boolean isValidMoveSet(MerlinData data, Collection<?> topLevel, Object ancestor) {
        // A set is movable only if it holds no Floor and has a common parent other than the
        // MerlinData root itself.
        return !containsFloor(topLevel) && ancestor != null && ancestor != data;
    }

    private static boolean containsFloor(Collection<?> topLevel) {
        return !new FilteredCollection(topLevel, Floor.class).isEmpty();
    }

    /**
     * Finds the groups that accept every node of the set, excluding the
     * selected composites and their descendants.
     * 
     * @return Set of groups that are valid targets for the nodes.
     */
    public static Set<Composite> getValidChangeGroups(MerlinData data, Set<ICompElement> comps) {
        // topLevel is the nearest common parent of the whole set; isValidMoveSet rejects a null
        // result.
        Object topLevel = data.hierarchy.getCommonParent(comps);
        if (!isValidMoveSet(data, comps, topLevel)) return Collections.EMPTY_SET;

        Set changeGroups = new LinkedIdentityHashSet();
        data.beginRead();
        try {
            // Create list of contained items.
            Set selectedSubtree = new IdentityHashSet();
            for (ICompElement node : comps) {
                if (node instanceof Composite) {
                    Composite comp = (Composite) node;
                    selectedSubtree.add(comp);
                    selectedSubtree.addAll(comp.getDeepNodes());
                }
            }

            // Search below the top-level ancestor of the common parent.
            Object[] toplevelPath = data.hierarchy.getPath(topLevel, data, false);
            assert toplevelPath.length >= 1;
            Composite toplevel = (Composite) toplevelPath[0];
            // Under the floors container, each floor and its deep nodes are candidates, but the
            // floors container itself is not; otherwise the outermost composite itself is also a
            // candidate.
            if (toplevel == data.floors) {
                for (Floor floor : data.floors.getMembers(Floor.class)) {
                    addChangeGroup(data, changeGroups, comps, floor);
                    addChangeGroups(data, changeGroups, comps, floor.getDeepNodes());
                }
            }
            else {
                addChangeGroup(data, changeGroups, comps, (Composite) toplevel);
                addChangeGroups(data, changeGroups, comps, ((Composite) toplevel).getDeepNodes());
            }
            // Exclusion happens after the search because deep nodes of the top-level composite
            // include the selected subtrees.
            changeGroups.removeAll(selectedSubtree);
        }
        finally {
            // The read lock is released in finally so an exception during the search cannot leave
            // it held.
            data.endRead();
        }

        return changeGroups;
    }

    private static void addChangeGroup(MerlinData data,
                                       Collection<Composite> changeGroups,
                                       Collection<? extends ICompElement> comps,
                                       Composite comp) {
        if (accept(data, comp, comps)) changeGroups.add(comp);
    }

    private static void addChangeGroups(MerlinData data,
                                        Collection<Composite> changeGroups,
                                        Collection<? extends ICompElement> comps,
                                        Collection<Composite> containingHierarchy) {
        for (Composite comp : containingHierarchy)
            addChangeGroup(data, changeGroups, comps, comp);
    }

    /**
     * True only if comp accepts every node; one refusal rejects the group for the whole set.
     */
    private static boolean accept(MerlinData data,
                                  Composite comp,
                                  Collection<? extends ICompElement> nodes) {
        for (ICompElement node : nodes) {
            if (!comp.accept(node)) return false;
        }

        return true;
    }

    //============================================================
    // grunt work.
    //============================================================

    public void run(MerlinApp app, MerlinData data) {
        MerlinSelectionModel sel = data.selection;
        // Precondition only asserted: the action is enabled from a non-empty selection.
        assert !sel.isEmpty();

        Set<ICompElement> moveObjects;
        // The selection is copied under its own read lock; getValidChangeGroups takes a separate
        // read lock afterwards.
        data.beginRead();
        try {
            moveObjects = sel.getSelected(ICompElement.class);
        }
        finally {
            data.endRead();
        }

        Set<Composite> validChangeGroups = getValidChangeGroups(data, moveObjects);
        // Rechecked because the selection may have changed since update last enabled the action.
        if (validChangeGroups.isEmpty()) return;

        GroupChooserDlg dlg = new GroupChooserDlg(app.getMainFrame(), validChangeGroups);
        int rslt = dlg.doModal();
        // Any dialog result other than 1 cancels with no change to the data.
        if (rslt != 1) return;

        // Perform move.
        data.beginWrite();
        try {
            Undo.begin(Intl.__("Change Group"));
            // The insert position equals the chosen group's child count, so the moved nodes go at
            // the end of the group.
            move(data, moveObjects, dlg.getGroup(), dlg.getGroup().getChildren().size());
            Undo.end(data);
        }
        finally {
            data.endWrite();
        }
    }

    /**
     * insertPos is an index into newParent's member list; MoveOp.doAction inserts after the last
     * non-moving member before that index.
     */
    public static void move(MerlinData data,
                            Collection<? extends ICompElement> moveObjects,
                            Composite newParent,
                            int insertPos) {

        // for performing the action, we need to record the move objects,
        // from whence they came, and which position in the list it came from.
        List<MoveRecord> movePairs = new ArrayList<MoveRecord>(moveObjects.size());
        // One SortCache per old parent, so each parent's member list is wrapped once and reused
        // for every indexOf lookup.
        Map<Composite, SortCache> parentMap = new IdentityHashMap<Composite, SortCache>();
        for (ICompElement moveNode : moveObjects) {
            Composite newNodeParent = ((Composite) data.hierarchy.getParent(moveNode));
            // Nodes with no parent are skipped and stay where they are.
            if (newNodeParent == null) continue;
            SortCache cache = (SortCache) parentMap
                    .get(newNodeParent);
            if (cache == null) {
                cache = new SortCache(newNodeParent.getMembers());
                parentMap.put(newNodeParent, cache);
            }

            // The index is taken before anything is removed; undoAction reinserts at exactly these
            // indices.
            int oldpos = cache.indexOf(moveNode);
            movePairs.add(new MoveRecord(moveNode, newNodeParent, oldpos));
        }
        // The forward move runs immediately, and the inverse op it returns is what gets stored as
        // the undo entry.
        Undo.insertEntry(data, new MoveOp(movePairs, newParent, insertPos, true)
                .perform(data.selection));
    }

    //============================================================
    // Common inner classes.
    //============================================================

    /** Record of starting location of a move object. */
    private static class MoveRecord {
        public final ICompElement moveObj;
        public final Composite oldParent;
        public final int oldPos;

        public MoveRecord(ICompElement moveObj, Composite oldParent, int oldPos) {
            this.moveObj = moveObj;
            this.oldParent = oldParent;
            this.oldPos = oldPos;
        }
    }

    private static class MoveOp implements Undo.UndoOp {
        /**
         * True makes perform run doAction (forward move); false makes it run undoAction (restore).
         */
        private final boolean d_ascend; // ascending sequence (select).
        private final List<MoveRecord> d_src;
        private final Composite d_dest;
        private final int d_insertPos;

        public MoveOp(List<MoveRecord> src,
                      Composite dest,
                      int insertPos,
                      boolean ascend) {
            d_dest = dest;
            d_src = src;
            d_insertPos = insertPos;
            d_ascend = ascend;
        }

        public Undo.UndoOp perform(MerlinSelectionModel sel) {
            //invert
            MoveOp inverseOp = new MoveOp(d_src, d_dest, d_insertPos, !d_ascend);
            // Updates stay paused during the structural edits and are resumed before the change
            // events below are sent.
            MerlinApp.getApp().getData().pauseUpdates(false);
            if (d_ascend) {
                doAction();
            }
            else {
                undoAction();
            }

            MerlinApp.getApp().getData().resumeUpdates();

            // In both directions the selection is reset to the moved objects, and the destination,
            // every old parent and every moved object get change events.
            sel.clear();
            d_dest.changedEvt(MerlinData.CHILDREN_CHANGED);
            for (MoveRecord record : d_src) {
                record.oldParent.changedEvt(MerlinData.CHILDREN_CHANGED);
                record.moveObj.changedEvt(MerlinData.PARENT_CHANGED);
                sel.select(record.moveObj);
            }

            return inverseOp;
        }

        public void doAction() {
            // work by inserting after the preceeding thing that doesn't move.
            Set<ICompElement> newChildren = new LinkedIdentityHashSet();
            for (MoveRecord record : d_src) {
                newChildren.add(record.moveObj);
            }

            // Walks the first d_insertPos members and remembers the last one that is not moving.
            // Example: members [A, X, B, C], X moving, insertPos 3 gives preceed = B.
            ICompElement preceed = null;
            Iterator iter = d_dest.getMembers().iterator();
            int pos = 0;
            while (iter.hasNext() && pos < d_insertPos) {
                ICompElement elem = (ICompElement) iter.next();
                if (!newChildren.contains(elem)) preceed = elem;
                ++pos;
            }
            // remove from old parents.
            for (MoveRecord record : d_src) {
                record.oldParent.remove(record.moveObj);
            }

            // compute preceeding position.
            pos = 0;
            if (preceed != null) {
                pos = 1;
                iter = d_dest.getMembers().iterator();
                while (iter.hasNext()) {
                    if (iter.next() == preceed) break;
                    ++pos;
                }
            }
            d_dest.insert(newChildren, pos);
        }

        public void undoAction() {
            Map<Composite, List<MoveRecord>> sortedMovers = new LinkedIdentityHashMap();
            // sort element moves by group.
            for (int i = d_src.size() - 1; i >= 0; --i) {
                MoveRecord record = (MoveRecord) d_src.get(i);
                // remove from destination
                d_dest.remove(record.moveObj);
                List<MoveRecord> list = (List<MoveRecord>) sortedMovers
                        .get(record.oldParent);
                if (list == null) {
                    list = new ArrayList<MoveRecord>();
                    sortedMovers.put(record.oldParent, list);
                }
                list.add(record);
            }

            // Orders records by ascending original index, so each parent receives its objects in
            // the order they held before the move.
            Comparator<MoveRecord> comp = new Comparator<MoveRecord>() {
                public int compare(MoveRecord a, MoveRecord b) {
                    return a.oldPos - b.oldPos;
                }
            };

            // insert back into the old parents.
            for (Map.Entry<Composite, List<MoveRecord>> entry : sortedMovers.entrySet()) {
                List<MoveRecord> list = (List<MoveRecord>) entry.getValue();
                Collections.sort(list, comp);
                // Parallel arrays pair each object with its recorded index for one insert call per
                // parent.
                ICompElement[] moveObjects = new ICompElement[list.size()];
                int[] pos = new int[list.size()];
                for (int i = 0; i < list.size(); ++i) {
                    MoveRecord record = (MoveRecord) list.get(i);
                    moveObjects[i] = record.moveObj;
                    pos[i] = record.oldPos;
                }
                Composite comp2 = (Composite) entry.getKey();
                comp2.insert(moveObjects, pos);
            }
        }
    }

    /**
     * An inner class: the dialog offers the candidate groups in a combo box.
     */
    public class GroupChooserDlg extends guiDialog {
        private guiComboBox d_groups;

        public GroupChooserDlg(JFrame frame, Collection<Composite> groups) {
            super(frame, Intl.__("Change Group"), 9);

            // The reference composite makes the indentation relative, so the shallowest candidates
            // appear unindented.
            Object topLevel = getTopLevel(groups);
            d_groups = new guiComboBox(groups);
            d_groups.setRenderer(new CompositeRenderer(topLevel));

            guiPanel panel = getDialogPane();
            panel.setLayout(new GridBagLayout());
            int x = 0, y = 0;

            // One row: the label, then the combo box in the next column.
            GridBagUtil.add(panel, new guiLabel(Intl.__("New Group") + ":"), x++, y, 1, 1,
                    0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(panel, d_groups, x++, y++, 1, 1, 0, 6, 0, 0, 1,
                    1.0, 1.0, GridBagConstraints.WEST);
        }

        /** Find the common parent of the groups with the shortest paths. */
        private Object getTopLevel(Collection<Composite> groups) {
            // Keeps only the shallowest groups and returns their common parent. Path lengths are
            // cached in the first pass and matched by position in the second, which relies on both
            // loops iterating in the same order. Example: lengths 2, 2 and 3 keep the first two
            // groups.
            MerlinData data = MerlinApp.getApp().getData();
            int[] lengths = new int[groups.size()];
            int r = 0;
            int shortestLength = Integer.MAX_VALUE;
            for (Composite comp : groups) {
                Object[] path = data.hierarchy.getPath(comp);
                lengths[r++] = path.length;
                if (path.length < shortestLength) shortestLength = path.length;
            }

            List topLevel = new ArrayList();
            r = 0;
            for (Composite comp : groups) {
                if (lengths[r++] == shortestLength) topLevel.add(comp);
            }
            return data.hierarchy.getCommonParent(topLevel);
        }

        /** Retrieve selected group. */
        public Composite getGroup() {
            return (Composite) d_groups.getSelectedItem();
        }
    }

    private static class CompositeRenderer extends DefaultListCellRenderer {
        private final Object d_topLevel;

        public CompositeRenderer(Object topLevel) {
            d_topLevel = topLevel;
        }

        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);
            MerlinData data = MerlinApp.getApp().getData();
            Composite comp = (Composite) value;

            // Indents four spaces per path element beyond the first; a path of length 3 gives
            // eight spaces.
            Object[] path = MerlinApp.getApp().getData().hierarchy.getPath(
                    comp, d_topLevel, false);
            String prefix = "";
            for (int i = 0; i < path.length - 1; ++i)
                prefix += "    ";

            String name = prefix + comp.getName();

            // Decoration runs before setText, so the indented name is the text that finally shows.
            guiUtil.decorateCellRenderer(data, value, this, isSelected, cellHasFocus);
            setText(name);
            return this;
        }
    }
}
