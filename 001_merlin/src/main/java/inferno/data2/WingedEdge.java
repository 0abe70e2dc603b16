package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

import melvotra.delaunay.GeomTests;

/**
 * Information about edges in the mesh. Note that by itself it doesn't contain
 * much data. It mostly exists to maintain connectivity between triangles.
 */
@SuppressWarnings("deprecation")
public class WingedEdge implements Serializable, IIdentifiable
{
	static final long serialVersionUID = 1L;

	public final int id;

	/** Based on graph parameters. */
	public final EdgeData data;

	/** Base edge. */
	public final Edge base;

	/** On positive side of directed base edge. */
	public final Tri t1;

	/** On negative side of directed base edge. */
	public final Tri t2;

	public WingedEdge(int id, EdgeData data, Edge e, Tri t1, Tri t2)
	{
		this.id = id;
		this.data = data;
		this.base = e;
		this.t1 = t1;
		this.t2 = t2;
	}

	@Override
	public int getId()
	{
		return this.id;
	}

	public Tri triForPt(Point3d p)
	{
		// if it's >= 0 then it's on the positive side of the base edge in r2
		return GeomTests.orient2d(this.base.n1.p.x, this.base.n1.p.y, this.base.n2.p.x, this.base.n2.p.y, p.x, p.y) >= 0
				? this.t1 : this.t2;
	}

	public boolean isBoundary()
	{
		// Type codes: 4 boundary, 3 exit; the low bit marks a door, so an exit (3) is also a door
		// while a boundary (4) is not.
		return this.data.type == 4;
	}

	public boolean isExit()
	{
		return this.data.type == 3;
	}

	public boolean isDoor()
	{
		// it's a door if it has the door bit set
		return ((this.data.type & 1) > 0);
	}

	public ANode getNode1()
	{
		return (this.t1 == null) ? null : this.t1.node;
	}

	public ANode getNode2()
	{
		return (this.t2 == null) ? null : this.t2.node;
	}

	public Tri getAdjTri(Tri t)
	{
		// A t not on this edge still returns t2 side or t1 rather than failing.
		return (t == this.t1) ? this.t2 : this.t1;
	}
  
	public Tri[] getAdjTris()
	{
		// Collapses a missing or duplicated side so each distinct triangle appears once; both null
		// gives an empty array.
		if ((t1 == null) || (t2 == null) || (t1 == t2))
		{
			if (t1 != null)
			{
				return new Tri[] {t1};
			}
			else if (t2 != null)
			{
				return new Tri[] {t2};
			}
			else
			{
				return new Tri[0];
			}
		}
		return new Tri[] {t1, t2};
	}

	@Override
	public String toString()
	{
		// A missing side prints as id -1.
		return String.format("WingedEdge[node=%s, (%s) -> (%s)] : %d (%d, %d)",
				this.data.node.name, this.base.n1.p.toString(), this.base.n2.p.toString(), this.data.type,
				(this.t1 != null) ? this.t1.id : -1, (this.t2 != null) ? this.t2.id : -1);
	}
}
