/*
 * Wraps a fixed occupant count as an IOccCount that compares by value, so two instances holding
 * the same count are equal.
 */
package merlin.data.egress.agents;

/**
 * A fixed number of occupants.
 */
public class ConstOccCount implements IOccCount
{
	static final long serialVersionUID = 1L;

	public final int count;

	public ConstOccCount(int count)
	{ this.count = count; }

	public boolean equals(Object o)
	{ return o == this || (o instanceof ConstOccCount && ((ConstOccCount)o).count == count); }

	/**
	 * The count itself serves as the hash, which keeps it consistent with equals.
	 */
	public int hashCode()
	{ return count; }

	public String toString()
	{ return Integer.toString(count); }
}
