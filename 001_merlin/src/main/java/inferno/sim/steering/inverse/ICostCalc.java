/*
 * Contract for a cost term in direction choice. init gets the agent, curve, senses and default
 * priority. getCost then rates a direction, and getOccSensingRadius reports how far occupants must
 * be sensed.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;

public interface ICostCalc {

	void init(KB kb, OccAgent agent, IParametric3D curve, Senses senses,
			OccPriority defPriority);
	
	/** Returns cost and possible distance ahead before hitting a surface. 
	 */
	double[] getCost(KB kb, OccAgent agent, Senses senses, IParametric3D curve,
			Vector3d dir);

	double getOccSensingRadius(KB kb, OccAgent agent);


}
