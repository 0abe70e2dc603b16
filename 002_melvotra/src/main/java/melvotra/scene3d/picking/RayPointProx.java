/*
 * Orders pick candidates by squared screen offset from the pick point, then by distance along the
 * ray from its near end, comparing each with a tolerance.
 */
package melvotra.scene3d.picking;

import melvotra.util.theUtil;

public class RayPointProx implements Comparable<RayPointProx> {

	public RayPointProx(final double zDist, final double rDist) {
		d_zDist = zDist;
		d_rDist = rDist;
	}

	@Override
	public int compareTo(final RayPointProx o) {
		if (o == this) {
			return 0;
		}
		// Offsets within 1e-9 count as equal and fall to zDist, compared by theUtil.compare with
		// 1e-6. Otherwise an offset of 4 comes before 9 whatever the zDist values.
		if (Math.abs(d_rDist-o.d_rDist) < RDIST_EPSILON) {
			return theUtil.compare(d_zDist, o.d_zDist, ZDIST_EPSILON);
		} else {
			if (d_rDist < o.d_rDist) {
				return -1;
			} else {
				return 1;
			}
		}
	}

	public double getZDist() {
		return d_zDist;
	}

	public double getRDist() {
		return d_rDist;
	}


	private final double d_zDist, d_rDist;

	private static final double ZDIST_EPSILON = 1e-6;
	private static final double RDIST_EPSILON = 1e-9;
}
