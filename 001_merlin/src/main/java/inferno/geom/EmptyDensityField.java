package inferno.geom;

import javax.vecmath.Point2d;

/**
 * The field of a node nobody has been counted in yet: density 0 everywhere.
 */
public class EmptyDensityField implements IDensityField {
	static final long serialVersionUID = 1L;

	public static final EmptyDensityField INSTANCE = new EmptyDensityField();

	private EmptyDensityField() {}

	@Override
	public double getDensity(Point2d p) {
		// 0 everywhere, in line with IDensityField's rule of 0 where there is no data.
		return 0;
	}

	/** keeps the single instance across snapshots */
	private Object readResolve() {
		return INSTANCE;
	}
}
