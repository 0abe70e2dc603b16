package merlin.treeview;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.TreePath;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

/**
 * In-place rename of a tree node. Editing starts only on request (the Rename action or a key),
 * never by clicking, and only for objects that can be renamed. The field starts with the object's
 * name; the model applies the new name.
 */
public class CellEditor extends DefaultTreeCellEditor {

    private final MerlinData d_data;

    public CellEditor(MerlinData data, JTree tree, CellRenderer renderer) {
        // NameEditor does the editing; this class decides when editing may start and how it is
        // laid out.
        super(tree, renderer, new NameEditor(data));
        d_data = data;
    }

    @Override
    public boolean isCellEditable(EventObject event) {
        // clicks are left to selection and double-click properties
        if (event instanceof MouseEvent)
            return false;
        // The rename is for the selected node, whatever event asked for it.
        TreePath path = tree.getSelectionPath();
        if (path == null)
            return false;
        Object obj = path.getLastPathComponent();
        TVEntryPoint ep = Util.getEP(obj);
        // Nodes without an entry point can't be renamed.
        if (ep == null)
            return false;
        // canRename reads the model, so it runs under a read lock; finally releases the lock even
        // if canRename throws.
        d_data.beginRead();
        try {
            return ep.canRename(d_data, (IMerlinObj) obj);
        } finally {
            d_data.endRead();
        }
    }

    @Override
    protected void determineOffset(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf,
            int row) {
        // the icon shown while editing is the one the renderer shows for the object
        if (renderer != null) {
            // Asking for the component first makes getIcon return this value's icon rather than
            // the last one rendered.
            renderer.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, true);
            editingIcon = renderer.getIcon();
            // The text starts after the icon and the gap, e.g. a 16-pixel icon with a 4-pixel gap
            // gives offset 20; without an icon, just the gap.
            offset = editingIcon != null ? renderer.getIconTextGap() + editingIcon.getIconWidth()
                    : renderer.getIconTextGap();
        } else {
            editingIcon = null;
            offset = 0;
        }
    }

    /**
     * Text field editor that starts with the object's name rather than its toString().
     */
    @SuppressWarnings("serial")
    private static class NameEditor extends DefaultCellEditor {
        private final MerlinData d_data;

        public NameEditor(MerlinData data) {
            super(new JTextField());
            d_data = data;
            // A click count that is never reached, so clicking alone never starts an edit.
            setClickCountToStart(Integer.MAX_VALUE);
        }

        @Override
        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded,
                boolean leaf, int row) {
            // The superclass fills the field from the value; the object's name then replaces that
            // text.
            Component c = super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
            TVEntryPoint ep = Util.getEP(value);
            if (ep != null) {
                // getName reads the model, so it is called under the read lock.
                d_data.beginRead();
                try {
                    delegate.setValue(ep.getName(d_data, (IMerlinObj) value));
                } finally {
                    d_data.endRead();
                }
            }
            return c;
        }
    }
}
