/*
 * Shows a list of labels as check boxes drawn inside a JTree with a hidden root, keeping each
 * item's checked state in a boolean array indexed by row. A mouse handler records the hovered and
 * pressed rows, which the renderer reads to draw rollover and pressed looks, and a press and
 * release on the same row toggles that item. Every change of checked state, whether from a click
 * or from setSelected, hands an EvtMessage with the new type and the row to d_comm.
 */
package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;

/**
 * Panel showing a list of items, each drawn as a check box. Toggling an item
 * sends an EvtMessage.
 */
public class CkBoxListPanel extends guiPanel {

    private final JTree d_tree = new JTree();
    /**
     * Row under the pointer; -1 when the pointer is over no row, the value getRowForLocation gives
     * for empty space.
     */
    private int d_overRow;
    /**
     * Row where the left button went down, and d_mouseUp where it came up; both use -1 for no row.
     */
    private int d_mouseDown;
    private int d_mouseUp;
    /**
     * One flag per item in the order given to setItems; since the root is hidden and each item is
     * a direct leaf of it, item i is also tree row i.
     */
    private boolean[] d_selected;

    public CkBoxListPanel() {

        // remove CTRL-A and CTRL-C from tree input
        d_tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK), new Object());
        // Binding these keystrokes to an object with no entry in the action map makes them do
        // nothing, so the tree's own select-all and copy bindings never run.
        d_tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK), new Object());

        d_overRow = -1;
        d_mouseDown = -1;
        d_mouseUp = -1;

        //
        // d_tree
        //
        d_selected = new boolean[0];
        d_tree.setRootVisible(false);
        // The renderer takes the tree's background so the check boxes blend into it.
        d_tree.setCellRenderer(new LayerCkRenderer(d_tree.getBackground()));

        MouseHandler mouseLogic = new MouseHandler(d_tree);
        d_tree.addMouseListener(mouseLogic);
        d_tree.addMouseMotionListener(mouseLogic);

        JScrollPane jsp = new JScrollPane(d_tree);
        jsp.setPreferredSize(new Dimension(115, 0));

        //
        // this
        //
        setLayout(new GridBagLayout());
        GridBagUtil.add(this, jsp, 0, 0, 1, 1, 0, 0, 0, 0,
                GridBagConstraints.BOTH, 1, 1);

    }

    /**
     * Replaces the whole model and clears every flag without sending any event; each item is shown
     * by its toString().
     */
    public void setItems(Object[] items) {
        d_selected = new boolean[items.length];
        Arrays.fill(d_selected, false);

        Node root = new Node("root");
        for (Object obj : items) {
            root.add(new Node(obj.toString()));
        }

        d_tree.setModel(new DefaultTreeModel(root));
    }

    public JTree getTree() {
        return d_tree;
    }

    public void setSelectedAll(boolean flag) {
        for (int i = 0; i < d_selected.length; i++) {
            setSelected(i, flag);
        }
    }

    public void setSelected(int row, boolean flag) {
        // Sends an event only when the flag actually changes; row must lie within the current
        // items, as the array is read here before any range check.
        if (d_selected[row] != flag) {
            toggleSelected(row);
        }
    }

    private void toggleSelected(int row) {

        // Rows outside the list, such as -1 from a release over empty space, are ignored.
        if ((row >= 0) && (row < d_selected.length)) {
            d_selected[row] = !d_selected[row];

            int type = (d_selected[row]) ? EvtMessage.TYPE_SELECTED
                    : EvtMessage.TYPE_DESELECTED;
            d_comm.touch(new EvtMessage(type, row));
        }

    }

    public boolean isSelected(int row) {
        if ((row >= 0) && ((d_selected.length > row))) {
            return d_selected[row];
        } else {
            return false;
        }
    }

    //
    // Inner classes
    //

    private static class Node extends DefaultMutableTreeNode {
        public Node() {
        }
        public Node(Object o) {
            super(o);
        }
        public Node(Object o, boolean allowsChildren) {
            super(o, allowsChildren);
        }
    }

    private class MouseHandler implements MouseMotionListener, MouseListener {

        private final JTree d_tree;

        public MouseHandler(JTree tree) {
            d_tree = tree;
        }

        private void over(int x, int y) {
            d_overRow = d_tree.getRowForLocation(x, y);
            d_tree.repaint();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            over(e.getX(), e.getY());
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            over(e.getX(), e.getY());
        }

        @Override
        public void mouseClicked(MouseEvent e) { // unused
        }

        @Override
        public void mousePressed(MouseEvent e) {

            if (e.getButton() != MouseEvent.BUTTON1) {
                return;
            }

            // Remembered so mouseReleased can tell whether the release lands on the same row;
            // other buttons leave this state untouched.
            d_mouseDown = d_tree.getRowForLocation(e.getX(), e.getY());
            d_mouseUp = -1;
            d_tree.repaint();

        }

        @Override
        public void mouseReleased(MouseEvent e) {

            if (e.getButton() != MouseEvent.BUTTON1) {
                return;
            }

            d_mouseUp = d_tree.getRowForLocation(e.getX(), e.getY());
            // Pressing on row 2 and releasing on row 3 toggles nothing; releasing on row 2 toggles
            // row 2.
            if ((d_mouseUp >= 0) && (d_mouseUp == d_mouseDown)) {
                toggleSelected(d_mouseUp);
            }
            d_mouseDown = -1;
            d_tree.repaint();

        }

        @Override
        public void mouseEntered(MouseEvent e) { // unused
        }

        @Override
        public void mouseExited(MouseEvent e) {
            over(e.getX(), e.getY());
        }
    }

    private class LayerCkRenderer extends guiCheckBox implements
            TreeCellRenderer {

        public LayerCkRenderer(Color bgColor) {
            super("");

            Insets margin = getMargin();
            margin.left = 3;
            setMargin(margin);

            setBackground(bgColor);
            setBorderPaintedFlat(true);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean selected, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {

            // The same check box component draws every row, so each state below must be set on
            // every call.
            setText(value.toString());

            // A hovered row shows rollover unless it is the pressed row; the pressed row looks
            // pushed only while the pointer stays on it, matching the rule that a release
            // elsewhere does not toggle.
            getModel().setRollover((d_mouseDown != row) && (d_overRow == row));
            getModel().setArmed((d_mouseDown == row) && (d_overRow == row));
            getModel().setPressed((d_mouseDown == row) && (d_overRow == row));
            // The check mark comes from d_selected, not from the tree's own selection.
            getModel().setSelected(CkBoxListPanel.this.isSelected(row));

            return this;
        }
    }

    /**
     * Row is the item index; type says whether the item became checked or unchecked.
     */
    public static class EvtMessage {
        public static final int TYPE_SELECTED = 0;
        public static final int TYPE_DESELECTED = 1;
        public final int type;
        public final int row;

        public EvtMessage(int type, int row) {
            this.type = type;
            this.row = row;
        }
    }
}
