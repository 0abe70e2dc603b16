package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Path;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.util.theUtil;

/**
 * Seek cost calculation that follows the agent's planned path towards the
 * next seek point, sampling directions around the seek curve's tangent.
 */
public class Seek implements ISeekCalc, Serializable {
	static final long serialVersionUID = 1L;
	
	/**
	 * The agent counts as slow at or below 10% of its maximum speed.
	 */
	public static final double DEFAULT_SLOW_FACTOR = 0.1;
	
    private final double d_slowFactor;
    private final PathFollow d_pathFollow;
    
    /**
     * Creates it to use default slow-down factor.
     * <p>
     * Assumes agent is viewing everything in front of it in mesh (180deg arc in front)
     * 
     * @param kb knowledge base
     * @param agent agent to create
     * @param pathPlanner algorithm to use to plan paths
     */
    public Seek(KB kb, OccAgent agent, IPathPlanner pathPlanner) {
        this(kb, agent, pathPlanner, DEFAULT_SLOW_FACTOR);
    }
    
    /**
     * Creates it.
     * <p>
     * Assumes agent is viewing everything in front of it in mesh (180deg arc in front)
     * 
     * @param kb knowledge base
     * @param agent agent to create
     * @param pathPlanner algorithm to use to plan paths
     * @param slowDownPercent percent of max speed at which to switch to slow-down mode
     */
    public Seek(KB kb, OccAgent agent, IPathPlanner pathPlanner, double slowDownPercent) {
        d_pathFollow = new PathFollow(kb, agent, pathPlanner);
        d_slowFactor = slowDownPercent;
    }
    
	public void init(KB kb, OccAgent agent, IParametric3D desired) {
		// no info to collect
	}
    
    @Override
    public void doorCrossed(OccAgent agent, DoorQueue doorQueue) {
        d_pathFollow.getPathPlanner().doorCrossed(doorQueue);
    }
    
    @Override
    public Path getPath(OccAgent agent) {
        return d_pathFollow.getPath();
    }
    
    @Override
    public SeekInfo getSeekInfo(KB kb, OccAgent agent, OccPriority basePri, IParametric3D seekCurve) {
        // get the desired direction from here to next seek pt
        boolean isSlow = isSlow(getSpeedFraction(kb, agent));
        
        // The tangent is normalized, so the seek cost depends only on angle.
        Vector3d desired = seekCurve.getTangent(0.0);
        desired.normalize();
        
        // get seek samples from desired direction
        double fov;
        double[] sampleAngles;
        // A slow agent samples every 45 degrees over the full circle with a 360-degree view,
        // because it may need to back out. A moving agent samples 30-degree steps within plus or
        // minus 60 degrees, with a 180-degree view.
        if(isSlow) {
        	// need to be very careful when close to staying put
        	// so sample everywhere in full 360deg arc
        	fov = 2*Math.PI;
			sampleAngles = new double[] {
				0, Double.NaN,
				Math.toRadians(-45), Math.toRadians(45),
				Math.toRadians(-90), Math.toRadians(90),
				Math.toRadians(-135), Math.toRadians(135),
				Math.toRadians(180)
			};
        }
        else {
        	// assumes view/nav mesh contained in front of agent, not all 360deg around
	        fov = Math.PI;
			sampleAngles = new double[] { 
				0, Double.NaN, 
				Math.toRadians(-30), Math.toRadians(30),
				Math.toRadians(-60), Math.toRadians(60)
			};
        }
        
        Vector3d[] seekDirs = InvSteerUtil.generateSampleDirs(kb, agent, desired, sampleAngles);
                 
        return new SeekInfo(basePri, seekDirs, fov, false);
    }
    
    @Override
    public IParametric3D generateSeekCurve(KB kb, OccAgent agent) throws LostException {
        return InvSteerUtil.generateSeekCurve(kb, agent, d_pathFollow);
    }
    
    @Override
    public double getCost(KB kb, OccAgent agent, Senses senses, Vector3d desiredDir, Vector3d checkDir) {
        // Standing still always costs 0.5, the same as a sideways move.
        if(checkDir == null)        return 0.5;
        
        double delta = checkDir.angle(desiredDir);
        
        // weight off-degree to ensure we get adjusted towards desired dir
        // more quickly (and off of orthogonal dirs -- the grid problem)
        if(theUtil.eq(delta, Math.PI/2, 1e-6))      return 0.5;
        else                                        return delta / Math.PI;
    }

    @Override
    public boolean isDirectionAllowed(KB kb, OccAgent agent, Vector3d desiredDir, Vector3d dir) {
        // A slow agent may take a wall-adjusted direction in any heading; otherwise the direction
        // may not point backwards from the desired one.
        if(isSlow(getSpeedFraction(kb, agent)))
        	return true;
        
        return desiredDir.dot(dir) >= 0;
    }
    
    private static double getSpeedFraction(KB kb, OccAgent agent) {
        // A maximum speed of zero gives NaN or infinity here, and neither of those counts as slow.
        return agent.getVel().length() / agent.getMaxVel(kb);
    }
    
    private boolean isSlow(double speedFraction) {
        return speedFraction <= d_slowFactor;
    }
    
    private static boolean isMedium(double speedFraction) {
        return speedFraction <= 1.0;
    }
}
