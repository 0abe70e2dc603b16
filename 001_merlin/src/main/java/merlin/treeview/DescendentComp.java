package merlin.treeview;

import java.util.Comparator;

import javax.swing.tree.TreePath;

/**
 * Orders tree paths so that ancestors come before their descendants (shorter paths first); paths
 * to the same node compare equal, so a sorted set holds each node once and expands parents before
 * their children.
 */
public class DescendentComp implements Comparator<TreePath> {

    public int compare(TreePath p1, TreePath p2) {
        if (p1 == p2 || p1.equals(p2))
            return 0;
        // Shorter paths sort first, so an ancestor always comes before its descendants.
        int c = Integer.compare(p1.getPathCount(), p2.getPathCount());
        if (c != 0)
            return c;
        // same depth: order by the first differing node, so that siblings' subtrees stay together
        for (int i = 0; i < p1.getPathCount(); i++) {
            Object o1 = p1.getPathComponent(i), o2 = p2.getPathComponent(i);
            // Shared leading nodes are skipped; the order is set by the first node that differs.
            if (o1 == o2 || (o1 != null && o1.equals(o2)))
                continue;
            // Identity hash order is arbitrary but fixed for the run; it only has to tell
            // different nodes apart.
            c = Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
            if (c != 0)
                return c;
            // Two different nodes with the same identity hash are ordered by their text.
            return String.valueOf(o1).compareTo(String.valueOf(o2));
        }
        return 0;
    }
}
