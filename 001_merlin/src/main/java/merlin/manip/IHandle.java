package merlin.manip;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.IGeomSource;

import melvotra.scene3d.picking.IIsectFilter;

public interface IHandle extends IGeomSource {

	/** get the object that this handle can mutate */
	IManipulatable getAttachedObj();

	/**
	 * world position of the handle.
	 */
	Point3d getLocation();
	
	public void start();
	/**
	 * returns false when the ray gives no valid location; the handle is then expected to leave the
	 * object unchanged.
	 */
	public boolean modifyHandleLocation(Vector3d unitrayVec, Point3d rayOrigin, Point3d loc);	
	public void finish(boolean okay);
	
	/** get a filter that removes all objects that a cursor should not interact with if it's manipulating this handle. */
	public IIsectFilter getPickFilter();
}
