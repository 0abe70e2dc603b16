package merlin.geom;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.BoundingSphere;

/**
 * A sphere to search for objects in: its box is the coarse query, the sphere itself the exact test.
 */
public class SphereSearch extends BoundingSphere
{
	public SphereSearch(Point3d loc, double radius)
	{
		super(loc, radius);
	}

	public Point3d getLoc()
	{ return center; }

	public double getRadius()
	{ return radius; }

	/** @return the box around the sphere */
	public AABox getBounds()
	{
		// The box has side 2 * radius and holds the whole sphere, so a query with it misses
		// nothing. Its corners lie outside the sphere, though, so hits still need the exact test.
		return new AABox(center.x - radius, center.y - radius, center.z - radius,
			center.x + radius, center.y + radius, center.z + radius);
	}
}
