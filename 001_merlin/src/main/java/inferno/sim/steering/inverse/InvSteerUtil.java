package inferno.sim.steering.inverse;

import inferno.data2.TriPoint;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.SteerUtil;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Spline3D;
import melvotra.geometry.Util3D;

/**
 * Useful utility methods for inverse:
 * <ul>
 * <li>clamping cost variable within bounds</li>
 * <li>sample generation</li>
 * <li>seekers</li>
 * </ul>
 */
public class InvSteerUtil
{
    /**
     * Clamps the specified cost to the range: [0,1]
     * @param cost cost to clamp
     * @return resulting clamped cost
     */
    public static double clampCost(double cost) {
        if(cost > 1)        cost = 1;
        else if(cost < 0)   cost = 0;
        
        return cost;
    }
    
    /**
     * Generates sample directions by rotating the specified direction
     * (projected onto the agent's triangle plane) about the triangle normal
     * by each of the specified angles.
     * <p>
     * Generates only as many samples as specified by angles. A NaN angle
     * yields a null entry.
     * 
     * @param kb knowledge base
     * @param agent agent to use
     * @param desired direction to sample around
     * @param angles specific angular values around which to sample, specified 
     *      in radians.
     * @return array of directions, one per angle
     */
    public static Vector3d[] generateSampleDirs(KB kb, OccAgent agent, Vector3d desired, double[] angles) {
        TriPoint loc = agent.getLoc();
        // The direction is flattened onto the agent's triangle plane first, so every rotated
        // sample about the triangle normal stays in that plane.
        desired = Util.projectAlongZ(loc.tri.plane, desired);
        
        AxisAngle4d rot = new AxisAngle4d();
        Matrix3d mat = new Matrix3d();
        Vector3d[] result = new Vector3d[angles.length];
        for(int i = 0; i < angles.length; i++) {
            double ang = angles[i];
            // A NaN angle leaves a null slot; callers treat a null direction as "stay put" and
            // still score it.
            if(Double.isNaN(ang))       result[i] = null;
            else if(ang == 0.0)         result[i] = desired;
            else                        result[i] = rotateVec(desired, loc.tri.normal, ang, rot, mat);
        }
        
        return result;
    }
    
    /**
     * The rotation and matrix are scratch objects passed in so one pair serves every sample in a
     * loop; their old contents are overwritten.
     */
    public static Vector3d rotateVec(Vector3d vec, Vector3d axis, double angle, AxisAngle4d rot, Matrix3d mat) {
        rot.set(axis, angle);
        mat.set(rot);
        
        Vector3d result = new Vector3d();
        mat.transform(vec, result);
        
        return result;
    }
    
    /**
     * Generates a curve representing the path out to the next seek point.
     * <p>
     * Helper for inverse steer seeker implementations. 
     * 
     * @param kb knowledge base
     * @param agent agent to generate for
     * @param pathFollow path info for the agent
     * @return resulting curve
     * @throws LostException if no path could be generated out
     */
    public static IParametric3D generateSeekCurve(KB kb, OccAgent agent, PathFollow pathFollow)
        throws LostException
    {
        // The path is planned before the seek point is read, so the seek point matches the current
        // plan.
        pathFollow.planPath(kb, agent);
        
        TriPoint loc = agent.getLoc();
        TriPoint seekPt = pathFollow.getSeekPt();
        
        // The seek point takes the agent's own height, so the curve is built as if both ends were
        // on one level.
        Point3d pt = new Point3d(seekPt.p.x, seekPt.p.y, loc.p.z);
        
        // current estimate of future velocity
        Vector3d dir = SteerUtil.getPredictDir(agent, pathFollow);
        
        // straight line
        if(loc.p.epsilonEquals(pt, 1e-6))
            return new LineSeg3D(loc.p, Util3D.add(loc.p, dir));
        
        // curve line with bezier control point approaching dest pt
        double d = 0.25 * pt.distance(loc.p);
        double maxLen = agent.getRadius();
        if(d > 2*maxLen)        d = 2 * maxLen;
                
        Vector3d tangent = new Vector3d(dir);
        tangent.scale(-d);
        
        // generate control pt by subtracting away from the seek pt
        Point3d control = new Point3d(pt);
        // The predicted direction is scaled by -d, so the control point lies behind the seek point
        // and the curve arrives there heading along the predicted direction.
        control.add(tangent);
        
        // The curve starts at getPos(), not at the flattened location used above.
        return new Spline3D.Quadratic(new Point3d(agent.getPos()), new Point3d(control), new Point3d(pt));        
    }
}
