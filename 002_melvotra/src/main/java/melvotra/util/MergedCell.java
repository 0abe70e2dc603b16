package melvotra.util;

/**
 * A box of cells, from (x1, y1, z1) to (x2, y2, z2) inclusive, holding one value; the result of
 * {@link AdjacencyMerger}.
 */
public class MergedCell<T> {
	
	public T val;
	public int x1;
	public int x2;
	public int y1;
	public int y2;
	public int z1;
	public int z2;
	
	/**
	 * Note the argument order: x1, x2, y1, y2, z1, z2. Bounds are inclusive, so a single cell has
	 * x1 == x2.
	 */
	public MergedCell(T val, int x1, int x2, int y1, int y2, int z1, int z2) {
		this.val = val;
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
		this.z1 = z1;
		this.z2 = z2;
	}
	
	public String toString() {
		return val + " [" + x1 + ".." + x2 + ", " + y1 + ".." + y2 + ", " + z1 + ".." + z2 + "]";
	}
}
