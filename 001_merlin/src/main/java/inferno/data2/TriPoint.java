package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A point on the mesh together with the triangle it lies in. tri may be null where the triangle
 * is not known (e.g. the far end of an obstruction test). Both fields may be reset, as
 * Mesh.traceMovingSphere does with its result argument.
 */
public class TriPoint implements Serializable
{
	static final long serialVersionUID = 1L;

	public Tri tri;
	public Point3d p;

	/** An empty point, to be filled in later; p stays null until then. */
	public TriPoint()
	{
		this.tri = null;
		this.p = null;
	}

	public TriPoint(Tri tri, Point3d p)
	{
		this.tri = tri;
		this.p = p;
	}

	public void set(Tri tri, Point3d p)
	{
		this.tri = tri;
		this.p = p;
	}

	/** Equal when on the same triangle at the same coordinates. */
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof TriPoint))
			return false;
		TriPoint tp = (TriPoint) o;
		// tri is compared by reference and p by value (Point3d.equals). A null p only matches a
		// null p.
		return (this.tri == tp.tri) && ((this.p == null) ? (tp.p == null) : this.p.equals(tp.p));
	}

	@Override
	public int hashCode()
	{
		// The hash changes when set() or a field write changes tri or p, so a TriPoint held in a
		// hash set or map key must not be changed.
		return System.identityHashCode(this.tri) * 31 + ((this.p == null) ? 0 : this.p.hashCode());
	}

	@Override
	public String toString()
	{
		return "TRIPOINT[" + ((this.tri == null) ? -1 : this.tri.id) + ", " + this.p + "]";
	}
}
