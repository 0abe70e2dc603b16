package melvotra.geometry;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/**
 * A search for the boxes that lie in or touch a given box, grown by a tolerance (so boxes that
 * just touch it count as intersecting).
 */
public class AABoxTest implements ITest<AABox> {

	private final AABox d_box;
	private final double d_tol;

	/** The box is kept by reference. */
	public AABoxTest(AABox box, double tol) {
		// Changes made to the box after construction affect later tests.
		d_box = box;
		d_tol = tol;
	}

	@Override
	public Containment test(AABox bounds) {
		return d_box.test(bounds, d_tol);
	}
}
