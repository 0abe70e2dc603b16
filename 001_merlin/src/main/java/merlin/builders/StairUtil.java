package merlin.builders;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;

/**
 * Helpers for stairs.
 */
public class StairUtil {
	/**
	 * Ends a stair after a number of steps: at the level numSteps rises above (or, with a negative
	 * rise, below) the start.
	 */
	public static class StepCountTermCrit implements CorridorUtil.ITermCriteria {
		public final int d_numSteps;
		public final double d_rise;

		/**
		 * @param numSteps number of steps
		 * @param rise signed rise of one step, in Geometry.LENGTH_UNIT
		 */
		public StepCountTermCrit(int numSteps, double rise) {
			d_numSteps = numSteps;
			d_rise = rise;
		}

		public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d dir) {
			// The height is measured from the mid-height of p1 and p2, and dir is not used. For
			// example, p1.z 0, p2.z 0.2, 10 steps of 0.18 give z = 0.1 + 1.8 = 1.9. The plane is z
			// = 1.9.
			double z = 0.5 * (p1.z + p2.z) + d_numSteps * d_rise;
			return new Plane3d(0, 0, 1, -z);
		}
	}
}
