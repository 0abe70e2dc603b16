/*
 * Makes a triangle-and-edge pair usable as a key, with equals and hashCode both going by the
 * object identity of the two fields, so the two triangles beside one edge give two different keys.
 */
package inferno.data2;

import java.io.Serializable;

/**
 * An edge of the mesh as seen from one of the triangles beside it.
 */
public class TriEdge implements Serializable
{
	static final long serialVersionUID = 1L;

	public final Tri tri;
	public final WingedEdge edge;

	public TriEdge(Tri tri, WingedEdge edge)
	{
		this.tri = tri;
		this.edge = edge;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof TriEdge))
			return false;
		TriEdge te = (TriEdge) o;
		return (this.tri == te.tri) && (this.edge == te.edge);
	}

	@Override
	public int hashCode()
	{
		// identityHashCode of null is 0, so a pair with a null tri or edge still hashes without an
		// exception.
		return System.identityHashCode(this.tri) * 31 + System.identityHashCode(this.edge);
	}

	@Override
	public String toString()
	{
		return "TRIEDGE[" + ((this.tri == null) ? -1 : this.tri.id) + ", " + this.edge + "]";
	}
}
