package melvotra.geometry;

import java.util.Map;

/**
 * An ARTree whose objects are bounded by axis-aligned boxes.
 */
public class RTree<T> extends ARTree<T, AABox> {

	private static final long serialVersionUID = 1L;

	public RTree() {
		super();
	}

	public RTree(int minFill, int maxFill) {
		super(minFill, maxFill);
	}

	/**
	 * @return a new box holding every object of the tree; invalid (reset) when the tree is empty.
	 */
	public AABox getBoundingBox() {
		// Starting from a fresh reset box makes the result cover only this tree's objects.
		return getBounds(new AABox());
	}

	/**
	 * @return a copy of this tree with the same structure, each object replaced by its image in
	 * cloneMap; the boxes are shared with this tree.
	 */
	public RTree<T> clone(Map<T, T> cloneMap) {
		// The copy keeps this tree's fill limits, so later changes split and merge its nodes in
		// the same way.
		RTree<T> clone = new RTree<T>(getMinFill(), getMaxFill());
		clone(clone, cloneMap);
		return clone;
	}
}
