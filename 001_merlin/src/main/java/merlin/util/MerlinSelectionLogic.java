/*
 * Applies mouse picks to the shared data's selection and can then open the application's context
 * menu. Both public entry points change the selection under the data write lock, release it, and
 * if a menu may be shown take the read lock and queue the menu as an event operation on the data.
 * handleSelection does the work inside paused updates: it clears the selection unless extending,
 * lifts each hit to its parent when escalating, and when extending either toggles a hit or, if an
 * ancestor is selected, splits that ancestor into its other children.
 */
package merlin.util;

import java.awt.Component;
import java.awt.Point;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import melvotra.util.IdentityHashSet;

public class MerlinSelectionLogic {
    public void handleSelectionSingle(final Component view, Point ptScreen, boolean extend, boolean escalate,
            boolean available, boolean canShowContextMenu,
            final Collection<? extends Object> allObjsUnderMouse) {
        {// perform selection
            final MerlinData data = MerlinApp.getApp().getData();
            data.beginWrite();
            try {
                Object obj = null;
                if (!allObjsUnderMouse.isEmpty()) {
                    // Only the first object under the mouse counts; with none, obj stays null and
                    // the null list entry is skipped in handleSelection, so a non-extending click
                    // on empty space just clears the selection.
                    obj = allObjsUnderMouse.iterator().next();
                }
                // When a menu may be shown and the object under the mouse is already selected, the
                // selection is left unchanged so the menu acts on everything currently selected.
                if (!canShowContextMenu
                        || canShowContextMenu && (obj == null || !data.selection.isSelected(obj))) {
                    handleSelection(extend, escalate, Arrays.asList(obj));
                }
            } finally {
                data.endWrite();
            }
            // The write lock is released before the read lock is taken for the menu.
            if (canShowContextMenu) {// show context menu
                data.beginRead();
                try {
                    showContextMenu(view, ptScreen);
                } finally {
                    data.endRead();
                }
            }
        }
    }

    /**
     * Unlike the single-object version, every object under the mouse is passed on and the
     * selection always changes, even when a menu will follow.
     */
    public void handleSelectionMultiple(final Component view, Point ptScreen, boolean extend, boolean escalate,
            boolean available, boolean canShowContextMenu,
            final Collection<?> allObjsUnderMouse) {
        {// perform selection
            final MerlinData data = MerlinApp.getApp().getData();
            data.beginWrite();
            try {
                handleSelection(extend, escalate, allObjsUnderMouse);
            } finally {
                data.endWrite();
            }

            if (canShowContextMenu) {// show context menu
                data.beginRead();
                try {
                    showContextMenu(view, ptScreen);
                } finally {
                    data.endRead();
                }
            }
        }
    }

    private void showContextMenu(final Component view, final Point ptScreen) {
        final JPopupMenu menu = MerlinApp.getContextMenu();
        if (menu != null) {
            // The menu is not shown at once but queued through pushEventOp; the screen point is
            // turned into view coordinates only when the queued operation runs.
            MerlinApp.getApp().getData().pushEventOp(false, new Runnable() {
                @Override
                public void run() {
                    Point pt = new Point(ptScreen.x, ptScreen.y);
                    SwingUtilities.convertPointFromScreen(pt, view);
                    menu.show(view, pt.x, pt.y);
                }
            });
        }
    }

    private void handleSelection(boolean extend, boolean escalate,
            final Collection<? extends Object> allObjsUnderMouse) {
        final MerlinData data = MerlinApp.getApp().getData();
        // All selection changes below happen between pauseUpdates and resumeUpdates, so they are
        // batched.
        data.pauseUpdates();
        {
            if (!extend) {
                data.selection.clear();
            }
            if (allObjsUnderMouse != null) {
                // Identity set of the hit objects, used to keep clicked children out of those
                // re-selected under a deselected ancestor.
                Set<Object> selMouseObjs = new IdentityHashSet<Object>(allObjsUnderMouse);

                // determine which objects to select/deselect
                Set<Object> objsToSel = new IdentityHashSet<Object>();
                Set<Object> objsToDesel = new IdentityHashSet<Object>();
                for (Object obj : allObjsUnderMouse) {
                    if (obj == null) {
                        continue;
                    }
                    boolean doSelect = true;
                    // option: select at the level of the parent object
                    if (escalate) {
                        // keeps obj if it has no parent
                        Object parent;
                        parent = data.hierarchy.getParent(obj);
                        if (parent != null) {
                            obj = parent;
                        }
                    }

                    // if extending, do not allow selecting objects
                    // whose parents are selected
                    if (extend) {
                        Object[] path = data.hierarchy.getPath(obj);
                        // exclude the last element which is obj itself
                        Object[] parents = null;
                        // The path ends with obj, so dropping its last element leaves the
                        // ancestors ordered from the root down; a path [A, B, obj] gives parents
                        // [A, B].
                        parents = Arrays.copyOf(path, path.length - 1);
                        boolean isParentSelected = false;

                        if (parents != null && !escalate) {
                            for (int i = 0; i < parents.length; ++i) {
                                // Once one ancestor is found selected, it and every deeper
                                // ancestor on the path are deselected and their children off the
                                // path are selected, moving the selection down toward obj. With
                                // path [A, B, obj] and A selected: A and B are deselected, A's
                                // children other than B are selected, and B's children not under
                                // the mouse are selected, while obj itself ends deselected.
                                if (isParentSelected || data.selection.isSelected(parents[i])) {
                                    isParentSelected = true;
                                    objsToSel.remove(parents[i]);
                                    objsToDesel.add(parents[i]);
                                    // select the children of the deselected
                                    // ancestor that are off the path to obj
                                    for (Object child : data.hierarchy.getChildren(parents[i])) {
                                        if (i < parents.length - 1 && child != parents[i + 1]
                                                || i == parents.length - 1 && !selMouseObjs.contains(child)) {
                                            objsToDesel.remove(child);
                                            objsToSel.add(child);
                                        }
                                    }
                                }
                            }
                            doSelect = false;
                        }

                        // With no ancestor selected the click toggles: a selected object is
                        // deselected and an unselected one is selected.
                        if (!isParentSelected) {
                            // no ancestor selected: toggle the object's
                            // selection
                            doSelect = !data.selection.isSelected(obj);
                        }
                    }
                    // Removing from the opposite set lets the last decision win when several hits
                    // lead to the same object, such as siblings escalated to one parent.
                    if (doSelect) {
                        objsToDesel.remove(obj);
                        objsToSel.add(obj);
                    } else {
                        objsToSel.remove(obj);
                        objsToDesel.add(obj);
                    }
                }

                // When not extending, doSelect stays true for every hit, so after the earlier
                // clear the selection becomes exactly the hits, or their parents when escalating.
                data.selection.deselectAll(objsToDesel);
                data.selection.selectAll(objsToSel);
            }

        }
        data.resumeUpdates();
    }
}
