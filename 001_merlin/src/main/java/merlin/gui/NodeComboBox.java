package merlin.gui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;

import merlin.EntryPointFactory;
import merlin.data.IMerlinObj;

import melvotra.gui.guiComboBox;

/**
 * Combo box over a NodeComboModel: the groups of a tree, each indented by its depth; other entries
 * (markers such as "<Add New...>", separators) are shown as they are.
 */
@SuppressWarnings({ "serial", "unchecked", "rawtypes" })
public class NodeComboBox<T extends IMerlinObj> extends guiComboBox {
    // Pixels of left indent per depth level: depth 2 gives 24 pixels.
    private static final int INDENT = 12;

    private final NodeComboModel<T> d_model;

    public NodeComboBox(NodeComboModel<T> model) {
        super(model);
        d_model = model;
        setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // Separator entries draw themselves instead of a text row.
                if (value instanceof JSeparator)
                    return (JSeparator) value;
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Groups are named by their composite's entry point. The border is reset on every
                // call because the renderer component is reused.
                if (value instanceof NodeComboModel.CompositeItem) {
                    NodeComboModel.CompositeItem<T> item = (NodeComboModel.CompositeItem<T>) value;
                    setText(EntryPointFactory.get(item.composite).tvEntryPoint.getName(d_model.getData(), item.composite));
                    // the closed combo shows the group without indent
                    setBorder(javax.swing.BorderFactory.createEmptyBorder(0, index < 0 ? 0 : INDENT * item.depth, 0, 0));
                } else {
                    // Markers show their toString(), and null shows blank.
                    setText(value == null ? "" : value.toString());
                }
                return this;
            }
        });
    }

    // Selecting by node is left to the model.
    public void setSelectedNode(T node) {
        d_model.setSelectedNode(node);
    }

    public T getSelectedNode() {
        return d_model.getSelectedNode();
    }
}
