// Stand-in for the de.caff DXF library (not served by any registry): an axis-aligned 3D box.
package de.caff.geom;

import de.caff.trafo.Point3D;

/**
 * A box that grows to hold the points added to it. While empty its corners are null.
 */
public class BoundingBox
{
	private Point3D d_min;
	private Point3D d_max;

	public BoundingBox()
	{
	}

	public void add(Point3D p)
	{
		if (d_min == null) {
			d_min = new Point3D(p);
			d_max = new Point3D(p);
			return;
		}
		d_min.x = Math.min(d_min.x, p.x);
		d_min.y = Math.min(d_min.y, p.y);
		d_min.z = Math.min(d_min.z, p.z);
		d_max.x = Math.max(d_max.x, p.x);
		d_max.y = Math.max(d_max.y, p.y);
		d_max.z = Math.max(d_max.z, p.z);
	}

	public void add(BoundingBox b)
	{
		if (b.d_min != null) {
			add(b.d_min);
			add(b.d_max);
		}
	}

	public boolean isEmpty()
	{
		return d_min == null;
	}

	/** A copy of the smallest corner, or null while the box is empty. */
	public Point3D getMinimalCorner()
	{
		return d_min == null ? null : new Point3D(d_min);
	}

	/** A copy of the largest corner, or null while the box is empty. */
	public Point3D getMaximalCorner()
	{
		return d_max == null ? null : new Point3D(d_max);
	}

	/** Radius of the sphere around the box: half its diagonal, 0 while empty. */
	public double getSphereRadius()
	{
		if (d_min == null)
			return 0;
		double dx = d_max.x - d_min.x, dy = d_max.y - d_min.y, dz = d_max.z - d_min.z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz) / 2;
	}
}
