/*
 * Contract for a seek behaviour in inverse steering. It builds the seek curve and path, which may
 * throw LostException. It also reacts to door crossings and rates or vetoes candidate directions.
 * getSeekInfo bundles the candidate directions with the default priority, sensing field of view
 * and separation settings for each decision.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Path;
import inferno.sim.steering.LostException;

import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;

public interface ISeekCalc {

	@SuppressWarnings("serial")
	public static class SeekInfo {
		public final Vector3d[] dirs;
		public final OccPriority defaultPriority;
		public final double sensingFOV;
		/** If true, separation rules are applied instead of giving way to
		 * other seeking agents.
		 */
		public final boolean forceSep;
		public final double sepDist;	
		
		public SeekInfo(OccPriority defaultPriority,
			Vector3d[] dirs, double sensingFOV, boolean forceSep) 
		{
			// Without an explicit separation distance, Separation.COMFORT_DIST is used.
			this(defaultPriority, dirs, sensingFOV, forceSep
				, Separation.COMFORT_DIST);
		}
		
		public SeekInfo(OccPriority defaultPriority,
				Vector3d[] dirs, double sensingFOV, boolean forceSep, double sepDist) 
		{
			this.defaultPriority = defaultPriority;
			this.dirs = dirs;
			this.sensingFOV = sensingFOV;
			this.forceSep = forceSep;
			this.sepDist = sepDist;
		}
	}  
	
	void doorCrossed(OccAgent agent, DoorQueue doorQueue);
	
	IParametric3D generateSeekCurve(KB kb, OccAgent agent) throws LostException;
	
	Path getPath(OccAgent agent);
	
	/** 0: ideal. More than 1, bad move. +INF - no move possible */
	double getCost(KB kb, OccAgent agent, Senses senses, Vector3d dir, 
			Vector3d dirToFinalDest);

	/**
	 * Arrive treats a null direction as standing still and always allows it.
	 */
	boolean isDirectionAllowed(KB kb, OccAgent agent, Vector3d dir, Vector3d dirToFinalDest);
	
	SeekInfo getSeekInfo(KB kb, OccAgent agent, OccPriority defaultPriority,
		IParametric3D curve);


}
