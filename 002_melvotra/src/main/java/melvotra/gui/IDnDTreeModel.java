package melvotra.gui;

import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree model of an AbstractDnDTree: says where dragged paths may be dropped and performs drops.
 */
public interface IDnDTreeModel extends TreeModel
{
	/** True while the tree drags nodes */
	public boolean isDragging();

	/**
	 * Sets the state that isDragging reports, so the model can tell whether a drag of nodes is
	 * under way.
	 */
	public void setDragging(boolean dragging);

	/** True if the dragged paths (TreePath list) may be dropped into the target node */
	public boolean canDrop(List from, Object to);

	/** True if a leaf can take a drop */
	public boolean isLeafDroppable(Object to);

	/** Moves the dragged paths into the target node at the child index */
	public void drop(List from, Object to, int insertPos);

	/** Moves the dragged paths into the target node */
	public void drop(List from, Object to);

	/** Path from the root to the node, or null if it is not in the tree */
	public TreePath getPath(Object node);
}
