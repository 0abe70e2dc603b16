package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Path;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.Util3D;
import melvotra.util.IObjectFilter;
import melvotra.util.theUtil;

/**
 * Local mesh navigation for any one agent (i.e. ground unit, tile pt, etc.),
 * as opposed to abstract path planning.  This method generates a leading
 * spline that an agent generates to reach the next waypoint, and adjusts it
 * for the current location and conditions (i.e. other agents around).
 */
public class NavigateMesh implements ISteeringBehavior, Serializable
{
    static final long serialVersionUID = 1L;
    
    /** Cost at or below which a direction is accepted right away */
    private static final double LOWCOST_THRESHHOLD = 0.01;
    
    private ISeekCalc d_seek;
    private ICostCalc[] d_additionalCalcs;
            
    /**
     * Creates it with the specified seek behavior and additional
     * optional cost calcs to be used.
     * 
     * @param seek seek calculation method
     * @param additional (optional) additional cost calcs to use
     */
    public NavigateMesh(ISeekCalc seek, ICostCalc... additional) {
        d_seek = seek;
        d_additionalCalcs = additional;
    }
            
    /** 
     * {@inheritDoc} refers to pass-thru for seek method.
     */
    @Override
    public void doorCrossed(OccAgent agent, DoorQueue doorQueue) {
        d_seek.doorCrossed(agent, doorQueue);
    }
    
    /** 
     * {@inheritDoc} refers to pass-thru for seek method.
     */
    @Override
    public IParametric3D generateSeekCurve(KB kb, OccAgent agent) throws LostException {
        return d_seek.generateSeekCurve(kb, agent);
    }

    /** 
     * {@inheritDoc} refers to pass-thru for seek method.
     */
    @Override
    public Path getPath(OccAgent agent) {
        return d_seek.getPath(agent);
    }

    /** 
     * @return display name of this behavior
     */
    public String getName() {
        return "Inverse-steering Mesh Navigation";
    }
    
    /**
     * Sets a new seek cost calculator, to determine how agent seeks towards
     * current waypoint.
     * 
     * @param seek new seek calculator
     */
    public void setSeekCostCalc(ISeekCalc seek) {
        d_seek = seek;
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public Steer steer(KB kb, OccAgent agent, IParametric3D seekCurve, IObjectFilter<OccAgent> neighborFilter) {        
        // find the lowest-cost direction
        Dir dir = getLowestCostDir(kb, agent, seekCurve, neighborFilter);
        
        // speed relative to how close we are to destination
        double stopDist = OccAgent.calcStopDist(agent.getVel().length(), agent.getMaxStopAccel(kb));
        double speed;
        // Speed is all or nothing: zero once the open distance in the chosen direction is within
        // the stopping distance, otherwise full speed.
        if(dir.moveDist <= stopDist)          speed = 0.0;
        else                                  speed = agent.getMaxVel(kb);
        
        Vector3d vel = Util3D.scale(dir.dir, speed);
        assert Util.isValid(vel);
        
        Vector3d facingDir;
        if(agent.isWaiting()) {
            if(vel.lengthSquared() == 0.0)          facingDir = agent.getDirFacing();
            else                                    facingDir = Util3D.normalize(vel); 
        }
        else {
            // Away from waiting, the facing follows the seek curve; reversing keeps the agent
            // facing forward by negating the velocity rather than turning around.
            Vector3d tan = seekCurve.getTangent(0.0);
            
            if(vel.lengthSquared() == 0.0)       facingDir = tan; 
            else if(vel.dot(tan) < 0.0)          facingDir = Util3D.negate(vel);
            else                                 facingDir = new Vector3d(vel);
            
            facingDir.normalize();
        }
        
        // compose new steer-instructions to generate delta path for agent
        OccAgent avoidAgent;
        // Only the first agent to avoid is passed on in the steer result.
        if(dir.avoidOccs.isEmpty())     avoidAgent = null;
        else                            avoidAgent = dir.avoidOccs.get(0);
        
        return new Steer(vel, facingDir, dir.priority, avoidAgent);
    }
    
    /** @return non-null direction with lowest cost */
    private Dir getLowestCostDir(KB kb, OccAgent agent, IParametric3D seekCurve, IObjectFilter<OccAgent> neighborFilter) {
        // determine the default (but no less than local) priority this pass
        OccPriority basePri = agent.getOcc().priority.lower();
        
        // get the seek directions
        ISeekCalc.SeekInfo seekInfo = d_seek.getSeekInfo(kb, agent, basePri, seekCurve);
        OccPriority defaultPri = seekInfo.defaultPriority;
        Vector3d[] seekDirs = seekInfo.dirs;
        
        if(KB.DEBUG_STEERING && agent.isSelected())
            System.out.printf("Selected Agent (t=%s):%n", kb.getCurrentSimTime());
        
        // determine the maximum sensing radius that we might need, factoring
        // in the separation distance we're doing right now.
        double viewFOV = seekInfo.sensingFOV;           
        // The widest radius any cost calc needs is used, so one Senses gather serves them all.
        double sensingRadius = Math.max(
                Separation.getSensingRadius(kb, agent, seekInfo.sepDist),
                AvoidOccs.getSensingRadius(kb, agent, seekInfo.sepDist));
        for(ICostCalc cost : d_additionalCalcs) {
            double r = cost.getOccSensingRadius(kb, agent);
            if(r > sensingRadius)               sensingRadius = r;
        }
        
        // gather info about our surrounds
        Senses senses = new Senses(kb, agent, seekCurve, neighborFilter, viewFOV, sensingRadius);
        
        // find lowest cost amongst all desired directions
        Dir bestDir = getLowestCostDir(kb, agent, seekCurve, seekDirs, senses, defaultPri, seekInfo.forceSep, seekInfo.sepDist);

        // allow a temporary raise of priority if we can get a free pass.  Only do this
        // if the best direction doesn't move us along the seek direction
        if(!defaultPri.isLocallyHighest() && seekDirs[0] != null &&           
            (bestDir.moveDist == 0.0 || bestDir.dir.dot(seekDirs[0]) <= 0.0))
        {
            AvoidOccs.FreePassResult freePass = AvoidOccs.getFreePass(kb, agent, bestDir.avoidOccs, seekCurve);
            if(freePass.freePass) {
                // With nothing to avoid, the agent takes the first seek sample with unlimited move
                // distance.
                if(bestDir.avoidOccs.isEmpty()) {
                    return new Dir(seekDirs[0], Double.POSITIVE_INFINITY, 
                            defaultPri, Collections.<OccAgent>emptyList());
                }
                else {
                    OccPriority highPri = defaultPri.raise();
                    Dir highPriDir = getLowestCostDir(kb, agent, seekCurve, seekDirs, senses, 
                            highPri, seekInfo.forceSep, seekInfo.sepDist);
                    
                    // The raised-priority result is kept unless the agent already held that
                    // priority and the raised pass still yields no movement.
                    if(agent.getOcc().priority != highPri || 
                       (highPriDir.dir.lengthSquared() > 0.0 && highPriDir.moveDist > 0.0))
                    {
                        bestDir = highPriDir;
                    }
                }
            }
            else {
                // Without a free pass, the best direction stays as it was but is tagged with the
                // agent that blocked it.
                bestDir = new Dir(bestDir.dir, bestDir.moveDist, defaultPri, Arrays.asList(freePass.avoidOcc));
            }
        }
        
        return bestDir;
    } 
    
    /** @return non-null direction with lowest cost */
    private Dir getLowestCostDir(KB kb, OccAgent agent, IParametric3D seekCurve, 
        Vector3d[] dirs, Senses senses, OccPriority pri, boolean forceSep, double sepDist)
    {
        // Costs are compared through betterDirection, so ties within 1e-6 go to the direction
        // whose nearest obstacle is farther away.
        double minCost = Double.MAX_VALUE;
        double bestNearest = Double.POSITIVE_INFINITY;
        Vector3d bestDir = null;
        // This list is filled by AvoidOccs only for directions that do not point against the first
        // sample; it can therefore collect agents from several directions.
        List<OccAgent> bestAvoid = new ArrayList<OccAgent>(2);            
        
        Separation sep = new Separation(forceSep, sepDist);
        sep.init(kb, agent, seekCurve, senses, pri);
        
        AvoidOccs avoidOccs = new AvoidOccs(kb, agent, senses, seekCurve, pri, sepDist);
        
        for(ICostCalc cost : d_additionalCalcs)
            cost.init(kb, agent, seekCurve, senses, pri);
        
        dirs_loop:
        for(int i = 0; i < dirs.length; i++) {
            Vector3d dir = dirs[i];
            
            // adjust for nearby walls
            if(dir != null) {
                Vector3d newDir = AvoidWalls.adjustDir(kb, agent, senses, dir);
                // When a wall changes a direction, the new direction is dropped if it has zero
                // length or if the seek calculator rejects it.
                if(!newDir.equals(dir)) {
                    if(newDir.lengthSquared() == 0.0 ||
                       !d_seek.isDirectionAllowed(kb, agent, dirs[0], newDir))
                    {
                        continue;
                    }
                }
                
                dir = newDir;
            }
            
            // compute costs as summation until above max
            double c = 0.0, curC, curNearest = Double.POSITIVE_INFINITY;
            
            // start with seek        
            curC = 0.0;
            // While separating, the seek cost is skipped, so separation alone drives the choice.
            if(!sep.isSeparating()) {
                // only attempt calc if not separating => behave as before (no need to seek)
                // weight seek direction less so when other factors hit they'll be the predominant
                // factor (i.e. don't get lost going nowhere)
                c = 0.5 * d_seek.getCost(kb, agent, senses, dirs[0], dir);
                curC += c;
                
                // get out if high-cost already (will never be negative cost)
                if(!betterDirection(curC, Double.POSITIVE_INFINITY, minCost, bestNearest))
                    continue;
            }
                
            if(KB.DEBUG_STEERING && agent.isSelected())
                System.out.printf("\t%d: seek=%.4f%n", i, c);
            
            // separate from other teammates and evade enemies
            double[] vals = sep.getCost(kb, agent, senses, seekCurve, dir);
            curC += vals[0];
            if(vals[1] < curNearest)    curNearest = vals[1];
            if(KB.DEBUG_STEERING && agent.isSelected())
                System.out.printf("\t%d: separation=%.2f : %.2f%n", i, vals[0], vals[1]);
            
            if(!betterDirection(curC, curNearest, minCost, bestNearest))
                continue;

            // slow if heading towards wall or wall is near
            vals = AvoidWalls.getCost(kb, agent, senses, seekCurve, dir);
            curC += vals[0];
            if(vals[1] < curNearest)    curNearest = vals[1];
            if(KB.DEBUG_STEERING && agent.isSelected())
                System.out.printf("\t%d: avoid-walls=%.2f : %.2f%n", i, vals[0], vals[1]);
            
            // if wall too high-cost, then get outta here (don't even bother seeing who is behind it)
            if(vals[0] >= 1.0)
                continue;

            if(!betterDirection(curC, curNearest, minCost, bestNearest))
                continue;
                                            
            // avoid occupied spaces and enemies
            List<OccAgent> agents = dirs[0] != null && dir != null && dir.dot(dirs[0]) >= 0.0 ? bestAvoid : null;
            vals = avoidOccs.getCost(kb, agent, senses, seekCurve, dir, pri, !sep.isSeparating(), sepDist, agents);
            curC += vals[0];
            if(vals[1] < curNearest)    curNearest = vals[1];
            if(KB.DEBUG_STEERING && agent.isSelected())
                System.out.printf("\t%d: avoid-occs=%.2f : %.2f%n", i, vals[0], vals[1]);
            
            if(!betterDirection(curC, curNearest, minCost, bestNearest))
                continue;
            
            for(ICostCalc cost : d_additionalCalcs) {
                vals = cost.getCost(kb, agent, senses, seekCurve, dir);
                curC += vals[0];
                if(vals[1] < curNearest)    curNearest = vals[1];
                if(KB.DEBUG_STEERING && agent.isSelected())
                    System.out.printf("\t%d: %s=%.2f : %.2f%n", i, cost.getClass().getSimpleName(), 
                            vals[0], vals[1]);
                
                if(!betterDirection(curC, curNearest, minCost, bestNearest))
                    continue dirs_loop;
            }
            
            // done, got a winner
            minCost = curC;
            bestNearest = curNearest;
            bestDir = dir;
            
            // this is a pretty good direction
            if(minCost <= LOWCOST_THRESHHOLD)
                break;
        }
        
        // When every direction is rejected, a zero vector is returned so the result is never null.
        if(bestDir == null)     bestDir = new Vector3d(0, 0, 0);
                
        return new Dir(bestDir, bestNearest, pri, bestAvoid);
    }   
    
    private static boolean betterDirection(double cost, double nearest, double curBest, double curBestNearest) {
        if(theUtil.eq(cost, curBest, 1e-6))         return nearest > curBestNearest;
        else                                        return cost < curBest;
    }
    
    /** @return text-form of list of angles in degrees */
    @SuppressWarnings("unused")
    private static String toString(double[] vals) {
        String result = "";
        for(double val : vals)
            result += Math.round(val * 180.0 / Math.PI) + " ";
        
        return result;
    }
    
    private static class Dir
    {
        public final Vector3d dir;
        public final double moveDist;
        public final OccPriority priority;
        public final List<OccAgent> avoidOccs;
        
        public Dir(Vector3d dir, double moveDist, OccPriority priority, List<OccAgent> avoidOccs) {
            this.dir = dir;
            this.moveDist = moveDist;
            this.priority = priority;
            this.avoidOccs = avoidOccs;
        }
    }
}
