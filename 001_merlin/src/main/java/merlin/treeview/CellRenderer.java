package merlin.treeview;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import merlin.data.MerlinData;
import merlin.gui.guiUtil;

/**
 * Renders a tree node with the name, font and icon its entry point gives, greyed out when hidden,
 * with error or warning marks on the icon and the errors in the tooltip.
 */
@SuppressWarnings("serial")
public class CellRenderer extends DefaultTreeCellRenderer {

    private final MerlinData d_data;

    public CellRenderer(MerlinData data) {
        d_data = data;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // The default renderer sets the text, icon and selection colours first; the decoration
        // then overrides them.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // Objects without an entry point keep the default text and icon.
        if (!guiUtil.decorateCellRenderer(d_data, value, this, sel, hasFocus)) {
            // This one component renders every row, so an undecorated row must reset the enabled
            // state and clear any tooltip left by the row before it.
            setEnabled(tree.isEnabled());
            setToolTipText(null);
        }
        return this;
    }
}
