/*
 * Pairs a cell value with its model row index, so SortMod can sort the values and still map each
 * one back to its row.
 */
package melvotra.gui.table;

class SortObject implements Comparable
{
	private Comparable d_object;
	private int d_index;
	
	public SortObject(Comparable obj, int index)
	{
		d_object = obj;
		d_index = index;
	}

	public Comparable getObject()
	{
		return d_object;
	}
	
	/**
	 * @return The target's original index into the model.
	 */
	public int getIndex()
	{
		return d_index;
	}

	public int compareTo(Object obj)
	{
		SortObject obj2 = (SortObject)obj;
		// Nulls sort after every non-null value, and Strings compare ignoring case, so "b" and "B"
		// tie.
		if(obj2.d_object == null && d_object == null)
			return 0;
		else if(obj2.d_object == null)
			return -1; // obj to left
		else if(d_object == null)
			return 1;
		else
		{
			if(d_object instanceof String)
				return ((String)d_object).compareToIgnoreCase((String)obj2.d_object);
			return d_object.compareTo(obj2.d_object);
		}
	}
}
