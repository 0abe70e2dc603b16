package melvotra.gui.table;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Accepts only data equal to one of the given values.
 */
public class LimitedTableClipboard extends DefaultTableClipboard
{
	private Collection<Object> d_values;
	
	public LimitedTableClipboard(Collection<? extends Object> values)
	{
		super();
		setValues(values);
	}

	public void setValues(Collection<? extends Object> values)
	{
		// The values are copied, so later changes to the caller's collection have no effect.
		d_values = new ArrayList<Object>(values);
	}

	public boolean pasteObject(guiTable table, Object data, int pasteRow, int pasteCol)
	{
		// find the pastable object that matches the given object... then run the super method
		//	with that object
		// if multiple objects in the list equal the object parameter, the first match is used
		for(Object existing : d_values)
		{
			if(existing.equals(data))
			{
				// The stored value, not the argument, is pasted, so the cell receives the listed
				// instance.
				return super.pasteObject(table, existing, pasteRow, pasteCol);
			}
		}
		// no matching pastable object
		return false;
	}
}
