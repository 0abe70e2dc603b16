package inferno.geom;

import java.io.Serializable;

import javax.vecmath.Point2d;

/**
 * Occupant density over a node's floor, in persons per square meter, sampled in plan. A node
 * keeps one (ANode.getDensityField) and snapshots write it with the node.
 */
public interface IDensityField extends Serializable {
	/** @return the density at p; 0 where the field has no data */
	public double getDensity(Point2d p);
}
