package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.util.Pair;

public abstract class ASeparationCalc implements Serializable {

	static final long serialVersionUID = 1L;

	private Vector3d d_idealMoveVec;
	private double d_idealMoveDist;
	
	/** Returns true if this separation calc is indicating that current agent
	 * needs to separate from other agents. */
	public boolean isSeparating() {
		return d_idealMoveVec != null;
	}
		
	public void init(KB kb, OccAgent agent, IParametric3D curve, 
			Senses senses, OccPriority defPriority) {
		Pair p = calcMove(kb, agent, curve, senses, defPriority);
		d_idealMoveVec = (Vector3d) p.v1;
		d_idealMoveDist = (Double) p.v2;
	}
	
	/** Returns [0]: 1.0 if sep cost gives very bad value causing agent to strongly resist
	 * going in 'path' direction. 0.0 is ideal. Value between 0 and 1 is also possible - which 
	 * indicates how strongly agent might prefer going in another direction.
	 * [1]: possible sep dist along path. 0.0 means no sep possible along path
	 * (+INF means there's no need to separate). */
	public double[] getCost(KB kb, OccAgent agent, Senses senses, IParametric3D curve,
			Vector3d path) 
	{
		// No separation move was computed, so any direction costs nothing and no distance limit
		// applies.
		if (d_idealMoveVec == null) return new double[] {0, Double.POSITIVE_INFINITY};
		
		// A null path means standing still: free only if the ideal move distance is zero,
		// otherwise fully penalised with no separation gained.
		if (path == null) 	// just standing
			return d_idealMoveDist == 0 ? new double[] {0, Double.POSITIVE_INFINITY}
												: new double[] {1, 0};

		// The closer path points along the ideal move vector, the lower the cost. For example, a
		// clamped alignment of 0.8 gives cost 0.2 and separation distance 0.8 times the ideal
		// distance.
		double a = InvSteerUtil.clampCost(path.dot(d_idealMoveVec));		
		double cost = 1.0 - a;
		a = (a == 0 ? 0 : d_idealMoveDist * a);
		return new double[] {cost, a};
	}
	
	protected abstract Pair<Vector3d, Double> calcMove(KB kb, OccAgent agent, IParametric3D curve,
			Senses senses, OccPriority defPriority);

}
