package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/**
 * A search for the boxes that a line segment passes through. A segment never holds a whole box,
 * so boxes it touches are INTERSECTS and the rest OUTSIDE.
 */
public class LineSegRTreeTest implements ITest<AABox> {

	/** boxes are grown by this much, so that flat boxes and grazing hits are not lost to rounding */
	private static final double TOL = 1e-9;

	private final Point3d d_p1;
	private final Vector3d d_dir;

	public LineSegRTreeTest(Point3d p1, Point3d p2) {
		d_p1 = new Point3d(p1);
		// The direction is p2 - p1 and is not normalised, so t = 0 is p1 and t = 1 is p2. The
		// range test below relies on that.
		d_dir = Util3D.vector(p1, p2);
	}

	@Override
	public Containment test(AABox bounds) {
		// An invalid (reset) box holds nothing, so nothing can pass through it.
		if (!bounds.isValid()) {
			return Containment.OUTSIDE;
		}
		double[] ts = Inter3D.lineAABoxIsect(d_p1, d_dir, bounds.getMin(), bounds.getMax(), TOL);
		// ts holds the entry and exit t along the line. The box is missed when the exit comes
		// before p1 or the entry comes after p2.
		if (ts == null || ts[1] < 0 || ts[0] > 1) {
			return Containment.OUTSIDE;
		}
		return Containment.INTERSECTS;
	}
}
