package melvotra.scene3d.picking;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;

/**
 * The source of everything a {@link GeomPicker} can pick, and of how it is shown.
 */
public interface IPickRoot {
	/** Marks in the result every pickable whose bounds pass the test. */
	public void find(ITest<AABox> test, IResult<IPickable> result);

	public boolean isVisible(Object obj);

	/** Whether the point on the object's surface is shown (not clipped away). */
	public boolean isVisible(Object obj, Point3d p);

	/**
	 * For a wireframe object, FACE_EDGE and FACE_VERTEX hits are reported as EDGE and VERTEX.
	 */
	public boolean isWireframe(Object obj);

	/** False for objects that never hide what lies behind them. */
	public boolean testOcclusion(Object obj);

	/** Orders two hit objects that are otherwise equal; lower comes first. */
	public int compare(Object o1, Object o2);
}
