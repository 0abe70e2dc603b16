package melvotra.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeSet;

import javax.vecmath.Point3i;

/**
 * Merges adjacent cells into box-shaped groups. Cells are first merged into runs along z, the z runs
 * are merged along x, and the resulting slabs are merged along y. The merge query decides whether two
 * neighbouring values may be combined.
 */
public class AdjacencyMerger {

	/**
	 * Merges the cells of a one-dimensional array, indexed by x.
	 * 
	 * @param cells
	 * @param mergeQuery
	 * @return
	 */
	public static <T> Collection <MergedCell<T>> mergeCells(T[] cells, IMergeQuery <T> mergeQuery) {
		Collection <MergedCell<T>> mergeCells = new ArrayList<MergedCell<T>>();
		for (int m = 0; m < cells.length; m++) {
			T entry = cells[m];
			mergeCells.add(new MergedCell<T>(entry, m, m, 0, 0, 0, 0));
		}
		return mergeCells(mergeCells, mergeQuery);
	}
	
	/**
	 * Merges the cells of a two-dimensional array, indexed by [y][x].
	 * 
	 * @param cells
	 * @param mergeQuery
	 * @return
	 */
	public static <T> Collection <MergedCell<T>> mergeCells(T[][] cells, IMergeQuery <T> mergeQuery) {
		Collection <MergedCell<T>> mergeCells = new ArrayList<MergedCell<T>>();
		for (int m = 0; m < cells.length; m++) {
			T[] c1 = cells[m];
			for (int n = 0; n < c1.length; n++) {
				T entry = c1[n];
				mergeCells.add(new MergedCell<T>(entry, n, n, m, m, 0, 0));
			}
		}
		return mergeCells(mergeCells, mergeQuery);
	}
	
	/**
	 * Merges the cells of a three-dimensional array, indexed by [z][y][x].
	 * 
	 * @param cells
	 * @param mergeQuery
	 * @return
	 */
	public static <T> Collection <MergedCell<T>> mergeCells(T[][][] cells, IMergeQuery <T> mergeQuery) {
		Collection <MergedCell<T>> mergeCells = new ArrayList<MergedCell<T>>();
		for (int m = 0; m < cells.length; m++) {
			T[][] c1 = cells[m];
			for (int n = 0; n < c1.length; n++) {
				T[] c2 = c1[n];
				for (int o = 0; o < c2.length; o++) {
					T entry = c2[o];
					mergeCells.add(new MergedCell<T>(entry, o, o, n, n, m, m));
				}
			}
		}
		return mergeCells(mergeCells, mergeQuery);
	}
	
	/**
	 * Merges cells given as a map from cell index to value.
	 * 
	 * @param cells
	 * @param mergeQuery
	 * @return
	 */
	public static <T> Collection <MergedCell<T>> mergeCells2(Map<Point3i, T> cells, IMergeQuery<T> mergeQuery){
		Collection <MergedCell<T>> mergeCells = new ArrayList<MergedCell<T>>();
		for (Map.Entry<Point3i, T> entry : cells.entrySet()) {
			Point3i cellIx = entry.getKey();
			mergeCells.add(new MergedCell<T>(entry.getValue(), cellIx.x, cellIx.x, cellIx.y, cellIx.y, cellIx.z, cellIx.z));
		}
		
		return mergeCells(mergeCells, mergeQuery);
	}

	/**
	 * Merges cells given as a map from value to the indices of the cells holding it.
	 * 
	 * @param cells
	 * @param mergeQuery
	 * @return
	 */
	public static <T> Collection <MergedCell<T>> mergeCells3(Map<T, Collection<Point3i>> cells, IMergeQuery<T> mergeQuery){
		Collection <MergedCell<T>> mergeCells = new ArrayList<MergedCell<T>>();
		for (Map.Entry<T, Collection<Point3i>> entry : cells.entrySet()) {
			for (Point3i cellIx : entry.getValue()) {
				mergeCells.add(new MergedCell<T>(entry.getKey(), cellIx.x, cellIx.x, cellIx.y, cellIx.y, cellIx.z, cellIx.z));
			}
		}
		
		return mergeCells(mergeCells, mergeQuery);
	}
	
	/**
	 * Cells passed in may be reused as merge inputs; each pass builds new merged cells through
	 * init.
	 */
	public static <T> Collection <MergedCell<T>> mergeCells(Collection <MergedCell<T>> cells, IMergeQuery <T> mergeQuery) {
		// Each pass sorts its results so that candidates for the next pass end up next to each other:
		// z runs, then x runs of equal z runs, then y runs of equal xz slabs.
		Collection<MergedCell<T>> zMergedCells = mergeCells(cells, new PointComp<T>(), new  ZRunComp<T>(), new  ZRunMerger<T>(), mergeQuery, Dir.Z);
		cells = null;
		Collection<MergedCell<T>> xzMergedCells = mergeCells(zMergedCells, null, new  XZRunComp<T>(), new  XZRunMerger<T>(), mergeQuery, Dir.X);
		zMergedCells = null;
		// No post-sorter here, so the final result keeps the XZRunComp order of the slabs.
		Collection<MergedCell<T>> xyzMergedCells = mergeCells(xzMergedCells, null, null, new  XYZRunMerger<T>(), mergeQuery, Dir.Y);
		xzMergedCells = null;
		return xyzMergedCells;
	}
		
	private static <T> Collection<MergedCell<T>> mergeCells(Collection <MergedCell<T>> preMerges, Comparator<MergedCell<T>> optPreSorter, Comparator<MergedCell<T>> optPostSorter, Merger<T> merger, IMergeQuery<T> mergeQuery, Dir dir) {
		Collection<MergedCell<T>> preSorted;
		
		if (optPreSorter != null) {
			// A TreeSet both sorts and drops entries its comparator calls equal.
			preSorted = new TreeSet<MergedCell<T>>(optPreSorter);
			preSorted.addAll(preMerges);
		}
		else {
			preSorted = preMerges;
		}
		
		MergedCell<T>[] entries = preSorted.toArray(new MergedCell[preSorted.size()]);
		
		// Sorting results with a TreeSet also drops results the comparator calls equal, so the
		// comparators must tell distinct runs apart.
		Collection <MergedCell<T>> result = optPostSorter != null? new TreeSet<MergedCell<T>>(optPostSorter) : new ArrayList<MergedCell<T>>();
		
		// Greedy: each run grows from entry m while the next entry is adjacent and the query
		// accepts it, then the scan resumes at the first entry not taken.
		for (int m = 0; m < entries.length;) {
			MergedCell<T> prm1 = (MergedCell<T>)entries[m];
			MergedCell<T> merged = merger.init(prm1);
			int n;
			for (n = m + 1; n < entries.length; n++) {
				MergedCell<T> prm2 = (MergedCell<T>)entries[n];

				if (!merger.areCellsAdjacent(merged, prm2))
					break;
	
				// The query sees the value accumulated so far, not just the first cell's value.
				T mergedVal = mergeQuery.merge(merged.val, prm2.val, dir);
				// A null from the query ends the run even though the cells touch.
				if (mergedVal == null) {
					break;
				}
				
				merged = merger.merge(merged, prm2);
				merged.val = mergedVal;
			}
			result.add(merged);
			m = n;
		}
		
		return result;
	}
	
	private static class PointComp<T> implements Comparator<MergedCell<T>> {

		public int compare(MergedCell<T> p1, MergedCell<T> p2) {
			int ydiff = p1.y1 - p2.y1;
			if (ydiff != 0)
				return ydiff;
			int xdiff = p1.x1 - p2.x1;
			if (xdiff != 0) 
				return xdiff;
			return p1.z1 - p2.z1;
			
		}
		
	}
	
	private static class ZRunMerger<T> implements Merger<T> {
		public boolean areCellsAdjacent(MergedCell<T> cell1, MergedCell<T> cell2) {
			// Adjacent only when the next cell starts right after the run's last z in the same x,y
			// column.
			if (cell1.x1 == cell2.x1 && cell1.y1 == cell2.y1 && cell1.z2 == (cell2.z1 - 1))
				return true;
			else return false;
		}
		/**
		 * Returns a new single cell at the position of the given cell.
		 */
		public MergedCell<T> init(MergedCell<T> cell) {
			return new MergedCell<T>(cell.val, cell.x1, cell.x1, cell.y1, cell.y1, cell.z1, cell.z1);
		}
		public MergedCell<T> merge(MergedCell<T> cell1, MergedCell<T> cell2) {
			cell1.z2 = cell2.z1;
			return cell1;
		}
	}

	private static class XZRunMerger<T> implements Merger<T> {
		public boolean areCellsAdjacent(MergedCell<T> cell1, MergedCell<T> cell2) {
			if (cell1.y1 == cell2.y1 && cell1.z1 == cell2.z1 && cell1.z2 == cell2.z2 && cell1.x2 == (cell2.x1 - 1))
				return true;
			else return false;
		}
		public MergedCell<T> init(MergedCell<T> cell) {
			return new MergedCell<T>(cell.val, cell.x1, cell.x1, cell.y1, cell.y1, cell.z1, cell.z2);
		}
		public MergedCell<T> merge(MergedCell<T> cell1, MergedCell<T> cell2) {
			cell1.x2 = cell2.x1;
			return cell1;
		}
	}
	
	private static class XYZRunMerger<T> implements Merger<T> {
		public boolean areCellsAdjacent(MergedCell<T> cell1, MergedCell<T> cell2) {
			// Only slabs covering exactly the same x and z extents can join along y.
			if (cell1.x1 == cell2.x1 && cell1.x2 == cell2.x2 && cell1.z1 == cell2.z1 && cell1.z2 == cell2.z2 && cell1.y2 == (cell2.y1 - 1))
				return true;
			else return false;
		}
		public MergedCell<T> init(MergedCell<T> cell) {
			return new MergedCell<T>(cell.val, cell.x1, cell.x2, cell.y1, cell.y1, cell.z1, cell.z2);
		}
		public MergedCell<T> merge(MergedCell<T> cell1, MergedCell<T> cell2) {
			cell1.y2 = cell2.y1;
			return cell1;
		}
	}
	
	private static class ZRunComp<T> implements Comparator<MergedCell<T>> {
		public int compare(MergedCell<T> r1, MergedCell<T> r2) 
		 {
			// Groups z runs with the same y, start and length so the x pass finds them in order of
			// x.
			int ydiff = r1.y1 - r2.y1;
			if (ydiff != 0)
				return ydiff;
			int z1diff = r1.z1 - r2.z1;
			if (z1diff != 0)
				return z1diff;
			int rzlen1 = r1.z2 - r1.z1 + 1;
			int rzlen2 = r2.z2 - r2.z1 + 1;
			int rzdiff = rzlen1 - rzlen2;
			if (rzdiff != 0)
				return rzdiff;
			return r1.x1 - r2.x1;
		}
	}
	
	private static class XZRunComp<T> implements Comparator<MergedCell<T>> {
		public int compare(MergedCell<T> r1, MergedCell<T> r2) 
		 {
			// Orders by x start and length, then z extent, then y, so slabs with the same x and z
			// extents sit in order of y for the y pass.
			int x1diff = r1.x1 - r2.x1;
			if (x1diff != 0)
				return x1diff;
			int rxlen1 = r1.x2 - r1.x1 + 1;
			int rxlen2 = r2.x2 - r2.x1 + 1;
			int rxdiff = rxlen1 - rxlen2;
			if (rxdiff != 0)
				return rxdiff;
			int z1diff = r1.z1 - r2.z1;
			if (z1diff != 0)
				return z1diff;
			int rzlen1 = r1.z2 - r1.z1 + 1;
			int rzlen2 = r2.z2 - r2.z1 + 1;
			int rzdiff = rzlen1 - rzlen2;
			if (rzdiff != 0)
				return rzdiff;
			return r1.y1 - r2.y1;
		}
	}
	
	private interface Merger<T> {
		MergedCell<T> init(MergedCell<T> cell);
		boolean areCellsAdjacent(MergedCell<T> cell1, MergedCell<T> cell2);
        MergedCell<T> merge(MergedCell<T> cell1, MergedCell<T> cell2);

	}
	
	public interface IMergeQuery <T> {
		
		/**
		 * Return null when the values cannot be combined. Return the combined value otherwise.
		 * 
		 * @param dir	the axis along which the values are being merged
		 */
		T merge(T val1, T val2, Dir dir);
		
	}

	public static enum Dir {X, Y, Z};
}
