/*
 * Holds a fixed list of values and picks one of them at random on each call.
 */
package merlin.data.stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Draws random values, with replacement, from a fixed list.
 */
public class Urn<T> implements Serializable 
{
	private List<T> d_values;

	public Urn (Collection<String> values ) 
	{
		// Null or empty input becomes an immutable empty list, so getValue then returns null.
		if (values != null && values.size() > 0) 
		{
			d_values = new ArrayList(values);
		} 
		else 
		{
			d_values = Collections.emptyList();
		}
	}

	public List<T> getValues() 
	{
		return d_values;
	}

	public T getValue(Random rand) 
	{
		if (d_values == null || d_values.size() == 0) 
		{
			return null;
		}

		// Each index from 0 to size minus 1 is equally likely, and the drawn value stays in the
		// list.
		int index = rand.nextInt(d_values.size());
		return d_values.get(index);
	}

	@Override
	public String toString() 
	{
		return Arrays.toString(d_values.toArray());
	}

} // END class Urn
