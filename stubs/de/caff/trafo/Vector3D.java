// Stand-in for the de.caff DXF library (not served by any registry): a direction in 3D space.
package de.caff.trafo;

/**
 * A vector with public components. normalize changes it in place.
 */
public class Vector3D
{
	public double x;
	public double y;
	public double z;

	public Vector3D(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3D(Vector3D v)
	{
		this(v.x, v.y, v.z);
	}

	public double length()
	{
		return Math.sqrt(x * x + y * y + z * z);
	}

	/**
	 * Scales this vector to length 1; a zero vector stays as it is.
	 */
	public Vector3D normalize()
	{
		double len = length();
		if (len > 0) {
			x /= len;
			y /= len;
			z /= len;
		}
		return this;
	}

	/** The cross product this x v, as a new vector. */
	public Vector3D cross(Vector3D v)
	{
		return new Vector3D(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Vector3D))
			return false;
		Vector3D v = (Vector3D)o;
		return x == v.x && y == v.y && z == v.z;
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
		return "[" + x + ", " + y + ", " + z + "]";
	}
}
