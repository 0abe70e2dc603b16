package inferno.sim.steering.simple;

import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Path;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Util3D;
import melvotra.util.IObjectFilter;

/**
 * Direct navigation to goal. No reactive steering. Just pathfollowing.
 * <p>
 * Uses the {@link PathFollow} logic. Just moves between waypoints. Reactive steering
 * is not used.
 */
public class MoveToGoal implements ISteeringBehavior, Serializable {
    static final long serialVersionUID = 1L;

    private final PathFollow d_pathFollow;
    /** Velocity vector. Used if we can't calculate the desiredVel. */
    private Vector3d d_lastVel = new Vector3d();

    public MoveToGoal(final KB kb, final OccAgent occAgent, final IPathPlanner pathPlanner) {
        d_pathFollow = new PathFollow(kb, occAgent, pathPlanner);
    }

    public String getName() {
        return "Direct Navigation, No Reactive Steering";
    }

    public void doorCrossed(final OccAgent agent, final DoorQueue doorQueue) {
        d_pathFollow.getPathPlanner().doorCrossed(doorQueue);
    }

    public Path getPath(final OccAgent occAgent) {
        return d_pathFollow.getPath();
    }

    public IParametric3D generateSeekCurve(final KB kb, final OccAgent agent)
            throws LostException {
        // Path planning must run first so the seek point below reflects the current path.
        d_pathFollow.planPath(kb, agent);

        // get the "desiredDir"
        final Point3d pos = agent.getPos();
        final TriPoint seekPt = d_pathFollow.getSeekPt();

        // default... the agent is at this point.
        if (pos.epsilonEquals(seekPt.p, 1e-6)) {
            final Vector3d desiredDir = SteerUtil.getPredictDir(agent, d_pathFollow);
            return new LineSeg3D(pos, Util3D.add(pos, desiredDir));
        }
        return new LineSeg3D(agent.getPos(), seekPt.p);
    }

    public Steer steer(final KB kb, final OccAgent agent, final IParametric3D seekCurve,
            final IObjectFilter<OccAgent> occFilter) {
        final Vector3d desiredVel = getDesiredVel(seekCurve, agent.getOcc().tri, agent
                .getMaxVel(kb));

        // Zero or invalid velocities are ignored so the agent keeps its last valid velocity,
        // starting from zero.
        if (Util.isValid(desiredVel) && desiredVel.lengthSquared() > 0)
            d_lastVel = desiredVel;

        return new Steer(d_lastVel, d_lastVel, agent.getOcc().priority);
    }

    /**
     * Given the desired curve, find the desired velocity for moving along it.
     * 
     * @param seekCurve curve to follow
     * @param tri Triangle under agent to get z-eq to project onto. Usually the
     *            agent's current triangle.
     * @param maxVel Maximum velocity
     */
    public static Vector3d getDesiredVel(final IParametric3D seekCurve, final Tri tri,
            final double maxVel) {
        // Assumes a non-zero tangent at parameter 0; a zero tangent would normalize to NaN.
        Vector3d desiredVel = seekCurve.getTangent(0);
        desiredVel.normalize();
        desiredVel.scale(maxVel);

        // project to z-eq
        Util.projectAlongZEq(tri.plane, desiredVel);

        assert Util.isValid(desiredVel);
        return desiredVel;
    }
}
