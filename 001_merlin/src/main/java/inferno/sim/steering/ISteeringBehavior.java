package inferno.sim.steering;

import inferno.data2.OccPriority;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Path;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.util.IObjectFilter;

/**
 * Represents how an entity steers itself every simulation delta.
 * 
 * Steering is broken up into two distinct categories:
 * 
 * -- a Seek behavior that prescribes where Occ wants to go.
 * 
 * -- a Steer behavior that is given a Seek and tries to achieve it, taking into
 * account all the other factors.
 */
public interface ISteeringBehavior {

	/**
	 * The value object a steering behavior produces each simulation delta; its fields are final.
	 */
	public static class Steer implements Serializable {
		
		static final long serialVersionUID = 1L;

		/**
		 * Velocity prescribed by steering behavior.
		 */
		public final Vector3d vel;
		
		/**
		 * Orientation prescribed by steering behavior.
		 */
		public final Vector3d goalOrient;
		
		/**
		 * Priority that the steering behavior wants assigned to Occ.
		 */
		public final OccPriority priority;
		
		/**
		 * May be null; the three-argument constructor sets it to null.
		 */
		public final OccAgent avoidOcc;
		
		public Steer(Vector3d vel, Vector3d goalOrient, OccPriority priority,
			OccAgent avoidOcc) {
			
			this.vel = vel;
			this.goalOrient = goalOrient;
			this.priority = priority;
			this.avoidOcc = avoidOcc;
		}
		
		public Steer(Vector3d vel, Vector3d goalOrient, OccPriority priority) {
			this(vel, goalOrient, priority, null);
		}
	}

	/**
	 * @param kb
	 * @param occ
	 * @param seek Curve prescribed by the seek behavior
	 * @param velocityOccFilter
	 */
	public Steer steer(KB kb, OccAgent occ, IParametric3D seek, 
		IObjectFilter<OccAgent> velocityOccFilter);
	
	/**
	 * @return a list of seek commands to be generated in order to generate
	 * the current steer.
	 */
	public Path getPath(OccAgent occProxy);
	
	public void doorCrossed(OccAgent occentProxy, DoorQueue dq);
	
	/**
	 * Throws LostException when no seek curve can be produced for the occupant.
	 */
	public IParametric3D generateSeekCurve(KB kb, OccAgent occent) throws LostException;
}
