package inferno.geom;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;

import melvotra.geometry.Inter3D;

public class NaiveDistanceField implements Serializable, IValueField {
	
	private static final long serialVersionUID = 2533441525863686389L;

	/**
	 * <p>
	 * The wedge from which to measure distance
	 * </p>
	 * <p>
	 * Invariant: d_goal != null
	 * </p>
	 */
	private WingedEdge d_goal;
	
	/**
	 * @requires goal != null
	 * @effects constructs a new NaiveDistanceField that measures distance from
	 * the specified edge
	 */
	public NaiveDistanceField(WingedEdge goal) {
		assert goal != null;
		d_goal = goal;
	}

	/**
	 * Distance is measured to the closed segment between the base edge's endpoints, so points
	 * beyond either end measure to that endpoint; the result is never negative.
	 */
	@Override
	public double getValue(TriPoint point) {
		return Math.sqrt(Inter3D.distSqToNearestPtOnLineSeg(
				d_goal.base.n1.p, d_goal.base.n2.p, point.p));
	}

}
