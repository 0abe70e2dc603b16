package inferno.data2;

import java.io.Serializable;

/**
 * What an edge of the mesh stands for. Type codes: 0 interior, 1 door, 3 exit door, 4 boundary;
 * the low bit marks a door. node is the door's node, null for interior and boundary edges.
 */
public class EdgeData implements Serializable
{
	static final long serialVersionUID = 1L;

	public final ANode node;
	public final int type;

	public EdgeData(ANode node, int type)
	{
		this.node = node;
		this.type = type;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof EdgeData))
			return false;
		EdgeData ed = (EdgeData) o;
		// nodes are compared by identity, a null node only matches a null node
		return (this.type == ed.type) && (this.node == ed.node);
	}

	@Override
	public int hashCode()
	{
		// Identity hash, to match equals, which compares nodes by reference. A null node adds 0,
		// so interior and boundary edges hash by type alone.
		return 31 * this.type + ((this.node == null) ? 0 : System.identityHashCode(this.node));
	}

	@Override
	public String toString()
	{
		return "EdgeData[" + this.type + ", " + this.node + "]";
	}
}
