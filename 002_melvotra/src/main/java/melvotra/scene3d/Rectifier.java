package melvotra.scene3d;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Turns two opposite corners of a box into its minimum and maximum corners, in place.
 */
public class Rectifier {

	private Rectifier() {
	}

	/** Afterwards p1 holds the smaller and p2 the larger value of each coordinate. */
	public static void rectify(Point2d p1, Point2d p2) {
		// Each axis is swapped on its own: corners (3,1) and (1,4) become (1,1) and (3,4). A NaN
		// coordinate compares false and is left in place.
		if (p1.x > p2.x) {
			double t = p1.x; p1.x = p2.x; p2.x = t;
		}
		if (p1.y > p2.y) {
			double t = p1.y; p1.y = p2.y; p2.y = t;
		}
	}

	/** Afterwards p1 holds the smaller and p2 the larger value of each coordinate. */
	public static void rectify(Point3d p1, Point3d p2) {
		if (p1.x > p2.x) {
			double t = p1.x; p1.x = p2.x; p2.x = t;
		}
		if (p1.y > p2.y) {
			double t = p1.y; p1.y = p2.y; p2.y = t;
		}
		if (p1.z > p2.z) {
			double t = p1.z; p1.z = p2.z; p2.z = t;
		}
	}
}
