/*
 * Gives one triangle's directed view of a shared winged edge. POS keeps the base edge's n1-to-n2
 * order and NEG reverses it, so n1, n2 and edgeDir all follow the same orientation.
 */
package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;

public class WingedEdgeUse implements Serializable
{
	static final long serialVersionUID = 1L;

	public static final byte POS = 1;
	public static final byte NEG = -1;

	public final WingedEdge wedge;
	public final byte dir;

	public WingedEdgeUse(WingedEdge wedge, byte dir)
	{
		this.wedge = wedge;
		this.dir = dir;
	}

	public Vertex n1()
	{
		return (this.dir == POS) ? this.wedge.base.n1 : this.wedge.base.n2;
	}

	public Vertex n2()
	{
		return (this.dir == POS) ? this.wedge.base.n2 : this.wedge.base.n1;
	}

	public Vector3d edgeDir()
	{
		// Builds the vector from the same vertex order as n1() to n2().
		return ((this.dir == POS) ? Util3D.vector(this.wedge.base.n1.p, this.wedge.base.n2.p) : Util3D.vector(this.wedge.base.n2.p,
				this.wedge.base.n1.p));
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
		if (!(o instanceof WingedEdgeUse))
		{
			return false;
		}
		WingedEdgeUse wu = (WingedEdgeUse) o;
		// Requires the identical edge object and the same direction, so the two uses of one edge
		// are not equal.
		return this.wedge == wu.wedge && wu.dir == this.dir;
	}

	@Override
	public int hashCode()
	{
		// Matches equals: the POS and NEG uses of one edge always get hashes two apart.
		return this.wedge.hashCode() + this.dir;
	}
}
