// Stand-in for the de.caff DXF library (not served by any registry): a point in 3D space.
package de.caff.trafo;

/**
 * A point with public coordinates. Equal when all three coordinates are equal.
 */
public class Point3D
{
	public double x;
	public double y;
	public double z;

	public Point3D()
	{
	}

	public Point3D(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Point3D(Point3D p)
	{
		this(p.x, p.y, p.z);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Point3D))
			return false;
		Point3D p = (Point3D)o;
		return x == p.x && y == p.y && z == p.z;
	}

	@Override
	public int hashCode()
	{
		long h = Double.doubleToLongBits(x);
		h = h * 31 + Double.doubleToLongBits(y);
		h = h * 31 + Double.doubleToLongBits(z);
		return (int)(h ^ (h >>> 32));
	}

	@Override
	public String toString()
	{
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
