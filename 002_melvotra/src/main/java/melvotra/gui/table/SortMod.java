package melvotra.gui.table;

import java.util.Arrays;

import javax.swing.table.TableModel;

/**
 * Maps between sorted view rows and model rows for one column. The mapping is a snapshot taken by
 * sort and isn't updated when the model changes.
 */
class SortMod
{
	public static final int NONE = 0;
	public static final int ASCENDING = 1;
	public static final int DESCENDING = 2;
	
	private TableModel d_model; // the model used for sorting
	private SortObject[] d_sortArray;
	private int d_sortColIndex;
	private int d_sortDir;
	
	/**
	 * Creates a SortMod to sort a TableModel.
	 */
	public SortMod()
	{
	}

	public int getSortOrder()
	{
		return d_sortDir;
	}
	
	public int getSortColumn()
	{
		return d_sortColIndex;
	}
	
	@SuppressWarnings({ "unchecked", "null" })
	public void sort(TableModel mod, int column, int dir)
	{
		d_model = mod;
		d_sortColIndex = column;
		d_sortDir = dir;

		d_sortArray = null;
		if(dir != NONE)
		{
			Comparable comp;
			int numRows = d_model.getRowCount();
			SortObject[] sortArr = new SortObject[numRows];
			d_sortArray = sortArr;
			for(int i=0; i<numRows; i++)
			{
				// Every value in the column must be Comparable or null, otherwise this throws
				// ClassCastException.
				comp = (Comparable)d_model.getValueAt(i, column);
				sortArr[i] = new SortObject(comp, i);
			}
			// The array is always sorted ascending, and descending order comes from reading it
			// backwards. Arrays.sort is stable, so equal values keep their model order.
			Arrays.sort(sortArr);
		}
	}

	public int getModelIndex(int sortedIndex)
	{
		if(d_sortArray == null)
			// not sorted
			return sortedIndex;
		if(sortedIndex < 0)
			// invalid index
			return -1;
		// Rows added after the last sort pass through unchanged.
		if(sortedIndex >= d_sortArray.length)
			// beyond the sorted rows
			return sortedIndex;

		if(d_sortDir == ASCENDING)
			return d_sortArray[sortedIndex].getIndex();
		if(d_sortDir == DESCENDING)
		{
			// sort array 0,1,2,3 becomes 3,2,1,0 naturally !
			int maxrow = d_sortArray.length-1;
			// With 4 rows, sorted index 0 reads d_sortArray[3].
			return d_sortArray[maxrow-sortedIndex].getIndex();
		}
			
		// not sorted
		return sortedIndex;
	}
	
	/**
	 * Searches for the given model index in the sort list. Linear search is expensive. Use it sparingly.
	 * @return The sort index of the model or -1.
	 */
	public int getSortIndex(int modelRowIndex)
	{
		if(modelRowIndex < 0)
		{
			return -1;
		}
		if(d_sortDir == NONE)
			return modelRowIndex;
		
		// yuck, linear search ...
		for(int i=0; i<d_sortArray.length; i++)
		{
			if(d_sortArray[i].getIndex() == modelRowIndex)
			{
				if(d_sortDir == ASCENDING)
					return i;
				else
				{
					// sort array 0,1,2,3 becomes 3,2,1,0 naturally !
					int maxrow = d_sortArray.length-1;
					return maxrow-i;
				}
			}
		}
		
		// The model row wasn't present in the last sort.
		return -1;
	}
}
