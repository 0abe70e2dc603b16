/*
 * Holds a changeable name for a domain object; two instances are equal when their names match, and
 * renaming announces the change through changedEvt.
 */
package merlin.data;

public class NamedMerlinObj extends AMerlinObj implements INamed
{
	static final long serialVersionUID = 1L;

	public static final Object	NAME	= "NamedMerlinObj.NAME";
	
	private String d_name;
	
	public NamedMerlinObj()
	{
		this("");
	}
	
	public NamedMerlinObj(final String name)
	{
		d_name = name;
	}
	
	public boolean equals(final Object obj)
	{
		if(obj == this) return true;
		
		if(!(obj instanceof NamedMerlinObj))
			return false;
		
		final NamedMerlinObj merlinObj = (NamedMerlinObj)obj;
		// Equality rests on the name alone, so distinct objects that share a name count as equal.
		return this.getName().equals(merlinObj.getName());
	}

	public String getName()
	{
		return d_name;
	}
	
	public String getSetName()
	{
	    return d_name;
	}

	public void setName(final String name)
	{
		d_name = name;
		// Fired after the field is set, so listeners read the new name.
		changedEvt();
	}
	
	public String toString()
	{
		return super.toString() + ": " + d_name;
	}
}
