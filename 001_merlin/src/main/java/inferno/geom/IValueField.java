/*
 * Contract for sampling a scalar value at a point on the mesh.
 */
package inferno.geom;

import inferno.data2.TriPoint;

public interface IValueField {
	/**
	 * NaiveDistanceField returns the point's straight-line distance to its goal edge.
	 */
	public double getValue(TriPoint point);
}
