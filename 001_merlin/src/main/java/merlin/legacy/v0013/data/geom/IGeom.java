/*
 * The single conversion that legacy geometry types provide, turning themselves into a current
 * element using a property pool.
 */
package merlin.legacy.v0013.data.geom;

import merlin.data.ICompElement;
import merlin.geom.IPrimProps;

import melvotra.util.HashPool;

public abstract interface IGeom
{
	ICompElement fromLegacy(HashPool<IPrimProps> defprops);
}
