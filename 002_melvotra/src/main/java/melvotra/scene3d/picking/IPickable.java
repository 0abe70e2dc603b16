package melvotra.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.ITest;

/**
 * An object a {@link GeomPicker} can pick by ray or by box.
 */
public interface IPickable {
	/**
	 * Reports to the collector the points where the segment start-end (unit direction dir) meets
	 * this object; stopTest bounds the search volume.
	 */
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d start,
			Point3d end, Vector3d dir, ITest<AABox> stopTest) throws HaltException;

	/** Reports this object (or its parts) when it meets the box. */
	public void pickBox(IBoxCollector collector, IIsectFilter filter, Box3d box) throws HaltException;

	/** Reports this object (or its parts) without testing, for a node wholly inside the pick box. */
	public void getAll(IBoxCollector collector, IIsectFilter filter) throws HaltException;
}
