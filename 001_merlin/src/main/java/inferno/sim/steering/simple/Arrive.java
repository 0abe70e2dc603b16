/*
 * Steers an agent straight toward a fixed point. generateSeekCurve gives a straight segment to it.
 * steer works out its own direction from the agent's position and slows down linearly when close.
 * getDistanceToGoal gives the straight-line distance to the point.
 */
package inferno.sim.steering.simple;

import inferno.data2.TriPoint;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Path;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Util3D;
import melvotra.util.IObjectFilter;

/**
 * Go in the direction of the given seek point.
 */
public class Arrive implements ISteeringBehavior, Serializable {
    static final long serialVersionUID = 1L;

    /**
     * The distance over which speed ramps down. For example, with maxVel 2 and the goal 0.5 away,
     * speed is min(2 * 0.5 / 1.0, 2) = 1.
     */
    private static final double SLOWING_DIST = 1.0;
    private final TriPoint d_seekPoint;

    public Arrive(final TriPoint seekPoint) {
        d_seekPoint = seekPoint;
    }

    public void doorCrossed(final OccAgent agent, final DoorQueue doorQueue) {
        // not used
    }

    public double getDistanceToGoal(final KB kb, final OccAgent agent) {
        // This is the straight 3D distance to the seek point, not a distance along any path.
        return agent.getPos().distance(d_seekPoint.p);
    }

    public Path getPath(final OccAgent agent) {
        return null;
    }

    public IParametric3D generateSeekCurve(final KB kb, final OccAgent agent)
            throws LostException {
        return new LineSeg3D(agent.getPos(), d_seekPoint.p);
    }

    public Steer steer(final KB kb, final OccAgent agent, final IParametric3D seekCurve,
            final IObjectFilter<OccAgent> occFilter) {
        // steer ignores the seekCurve argument and recomputes the direction from the current
        // position to the seek point.
        final Vector3d desiredDir = Util3D.vector(agent.getPos(), d_seekPoint.p);

        Vector3d desiredVel;
        // Within 0.1 of the goal it returns zero velocity and keeps the current facing, skipping
        // the projection below.
        if (desiredDir.length() < 1e-1) {
            return new Steer(Util3D.VEC_ZERO, agent.getDirFacing(), agent.getOcc().priority);

        } else {
            // calculate the desired speed, slowing down within SLOWING_DIST of the goal
            final double maxVel = agent.getMaxVel(kb);
            final double desiredSpeed = Math.min(maxVel
                    * (desiredDir.length() / SLOWING_DIST), maxVel);
            desiredVel = new Vector3d(desiredDir);
            // Scaling by desiredSpeed over the length turns desiredDir into a vector of length
            // desiredSpeed.
            desiredVel.scale(desiredSpeed / desiredDir.length()); // desired velocity
        }

        // project to zeq
        desiredVel = Util.projectAlongZEq(agent.getLoc().tri.plane, desiredVel);
        assert Util.isValid(desiredVel);

        // return the steer
        return new Steer(desiredVel, desiredVel, agent.getOcc().priority);
    }
}
