package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.OccPriority;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.path.Path;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter2D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.util.Pair;

/**
 * Wander around without colliding into the door. Only works when occ agent is
 * inside a room. If agent goes outside, just have agent go back in.
 * 
 */
public class WanderRoom implements ISeekCalc, Serializable {
    static final long serialVersionUID = 1L;

    /** rooms that agents can go in and out of. */
    private final Collection<ANode> d_rooms;
    /** desired travel direction when there is no door in the immediate path. */
    private Vector3d d_travelDir;
    /** the costs for the last evaluated directions. */
    private Pair<Vector3d, Double>[] d_dirCosts;

    /**
     * This will go back in the room if it is outside of it, using this pathplanner to
     * do that.
     */
    private final IPathPlanner d_backupPathPlanner;
    /**
     * This Seek instance will be doing the seeking outside the room, instead of this
     * class, until it gets back inside.
     */
    private Seek d_backupSeek;

    /**
     * @param rooms WILL NOT BE CLONED. These are necessary for the impl.
     */
    public WanderRoom(Collection<ANode> rooms, IPathPlanner backupPathPlanner) {
        // The collection is kept by reference, so rooms added or removed by the caller later
        // change which nodes count as inside.
        d_rooms = rooms;
        d_backupPathPlanner = backupPathPlanner;
        d_backupSeek = null;
    }

    public void doorCrossed(OccAgent agent, DoorQueue doorQueue) {
        if (d_backupSeek != null)
            d_backupSeek.doorCrossed(agent, doorQueue);
    }

    public Path getPath(OccAgent agent) {
        return (d_backupSeek != null ? d_backupSeek.getPath(agent) : null);
    }

    public IParametric3D generateSeekCurve(KB kb, OccAgent agent) throws LostException {
        final ANode n = agent.getOcc().tri.node;
        final boolean contains = d_rooms.contains(n);

        // The backup Seek lives only while the agent is outside every room; it is created once on
        // leaving and dropped on re-entry, so each excursion plans a fresh path back.
        if (!contains && d_backupSeek == null) {
            // outside the rooms. use the backupseek to get back into one of them.
            d_backupSeek = new Seek(kb, agent, d_backupPathPlanner);

        } else if (contains && d_backupSeek != null) {
            // back in one of the rooms
            d_backupSeek = null;
        }

        // if we have a backupseek, use that instead of this logic
        if (d_backupSeek != null)
            return d_backupSeek.generateSeekCurve(kb, agent);

        // Inside a room the seek curve is one unit along the current facing; the wander choice
        // itself is made in getSeekInfo through the sampled direction costs.
        return new LineSeg3D(agent.getPos(), Util3D.add(agent.getPos(), agent
                .getDirFacing()));
    }

    public SeekInfo getSeekInfo(KB kb, OccAgent agent, OccPriority priority,
            IParametric3D seekCurve) {
        // if we have a backupseek, use that instead
        if (d_backupSeek != null)
            return d_backupSeek.getSeekInfo(kb, agent, priority, seekCurve);

        // TODO: create the doorareas up front...
        final double TWO_PI = 2 * Math.PI;

        // Door areas come from the occupant's current node, while room membership above uses the
        // node of the occupant's triangle.
        final ANode curNode = agent.getOcc().curNode;

        // find all the door areas for this node that we're interested in and that we're
        // in/out of
        final List<DoorArea> inDoorAreas = new ArrayList<DoorArea>();
        final List<DoorArea> outDoorAreas = new ArrayList<DoorArea>();
        for (final DoorArea floorArea : getDoorAreas(curNode, agent)) {
            if (floorArea.contains(agent)) {
                inDoorAreas.add(floorArea);
            } else {
                outDoorAreas.add(floorArea);
            }
        }

        // sample angles relative to the travel direction
        final double[] sample = new double[] { 0, Double.NaN, Math.toRadians(-45),
                Math.toRadians(45), Math.toRadians(-90), Math.toRadians(90),
                Math.toRadians(-135), Math.toRadians(135), Math.toRadians(180) };
        // Keeping the travel direction between calls lets the wander hold a heading; it only
        // changes while the agent stands inside a door area.
        if (d_travelDir == null)
            d_travelDir = agent.getDirFacing();
        Vector3d[] directions = InvSteerUtil.generateSampleDirs(kb, agent, d_travelDir,
                sample);

        // generate the costs for each direction against the door areas (in and out),
        // then order the directions by cost, lowest first
        if (!inDoorAreas.isEmpty() || !outDoorAreas.isEmpty()) {
            final List<Pair<Vector3d, Double>> dirCost = new ArrayList<Pair<Vector3d, Double>>(
                    sample.length);

            for (final Vector3d testDir : directions) {
                final double dc = getDirCost(kb, agent, inDoorAreas, outDoorAreas,
                        testDir);
                dirCost.add(new Pair<Vector3d, Double>(testDir, dc));
            }

            // sort the dirCost
            Collections.sort(dirCost, new Comparator<Pair<Vector3d, Double>>() {
                public int compare(Pair<Vector3d, Double> o1, Pair<Vector3d, Double> o2) {
                    return o1.v2.compareTo(o2.v2);
                }
            });

            // d_dirCosts is stored sorted by cost, so index 0 is always the cheapest direction;
            // getCost reads it later for arbitrary directions.
            d_dirCosts = dirCost.toArray(new Pair[dirCost.size()]);
            directions = new Vector3d[dirCost.size()];
            for (int i = 0; i < dirCost.size(); i++)
                directions[i] = dirCost.get(i).v1;
        }

        // apply
        if (!inDoorAreas.isEmpty()) {
            // We're in a doorArea that we can't back out from. Go the direction that we
            // can go (or at least the one with the smallest cost)
            d_travelDir = d_dirCosts[0].v1;
            // Inside a door area the directions are binding (not optional) and a one-inch
            // tolerance is passed; elsewhere the agent may ignore them.
            return new SeekInfo(priority, directions, TWO_PI, false, Util.inchesToMeters(1));

        } else {
            // we got some directions, but we don't have to use 'em
            return new SeekInfo(priority, directions, TWO_PI, true);
        }
    }

    /**
     * Return the cost of traveling in this given direction
     * 
     * @param dir may be null
     */
    private double getDirCost(KB kb, OccAgent agent, List<DoorArea> inDoorAreas,
            List<DoorArea> outDoorAreas, Vector3d dir) {
        double res = 0;

        // A null direction stands for not moving; it costs 0.5 inside a door area, so moving out
        // of the area beats waiting but staying beats crossing the door plane.
        if (dir == null)
            return (inDoorAreas.isEmpty() ? 0 : 0.5);

        final Point2d pos = to2d(agent.getPos());
        final Vector2d dir2d = new Vector2d(dir.x, dir.y);
        dir2d.normalize();
        final double maxStopAccel = agent.getMaxStopAccel(kb);
        final double stopDistCur = OccAgent.calcStopDist(agent.getVel().length(),
                maxStopAccel);
        final double stopDistMax = OccAgent.calcStopDist(agent.getMaxVel(kb),
                maxStopAccel);

        // check the doorAreas that we're trying to travel out of
        for (final DoorArea da : inDoorAreas) {
            final double[] isect = Inter2D.lineCircleIsect(pos.x, pos.y, dir2d.x, dir2d.y,
                    da.center.x, da.center.y, da.radius, 1e-6);
            // Only hits ahead of the agent count; a circle lying entirely behind the travel line
            // adds no cost.
            if (isect != null && !(isect[1] <= 0)) {
                // Since the agent is inside this circle, the line's entry point must lie behind
                // it.
                assert isect[0] < 0;

                // we're IN this circle. The doorplane will lie in this circle, so check
                // if the direction of travel crosses the doorplane inside the circle
                // (then the cost should be 1.0).
                if (dir2d.dot(da.inDir) < 0) {
                    // The test segment runs from the agent to the circle exit point, so only
                    // crossings inside the area are charged the full cost of 1.0.
                    if (Inter2D.isectLinesegLineseg(pos, Util2D
                            .linePoint(pos, dir2d, isect[1]), to2d(da.door.base.n1.p),
                            to2d(da.door.base.n2.p), 1e-6) != null) {
                        return 1.0;
                    }
                }

                // we're in this circle, but not heading through the doorplane.

                // base the cost on how deep inside the circle we are and how far we
                // can travel before leaving it
                final double distToCen = pos.distance(da.center);

                // Maps depth inside the circle (radius minus distance to center, 0 to 2 * radius)
                // to a cost 1.0 down to 0, evaluated at the exit distance. E.g. radius 1, depth
                // 0.5 gives linInterp(0.5, 0, 2, 1, exit).
                final double dist = KnownFuncs
                        .linInterp(da.radius - distToCen, 0, 2 * da.radius, 1.0, isect[1]);
                final double c = InvSteerUtil.clampCost(dist);
                // The worst door area decides the cost; costs never add up across areas.
                if (c > res)
                    res = c;
            }
        }

        // check the doorAreas that we're trying to travel INTO
        for (final DoorArea da : outDoorAreas) {
            final double[] isect = Inter2D.lineCircleIsect(pos.x, pos.y, dir2d.x, dir2d.y,
                    da.center.x, da.center.y, da.radius, 1e-6);
            if (isect != null && !(isect[1] <= 0)) {
                // The agent is outside this circle, so both intersections lie ahead.
                assert isect[0] >= 0;

                // we're OUTSIDE of this circle. the intersection happened from looking
                // in.
                // This shouldn't be a sure sign that we can't move it. Just that we'll
                // enter it if we go in this direction. In other words, check for the
                // StopDistance.
                final double distToInInt = isect[0];

                // linearly interpolate between stopDistMax and stopDistCur, using the
                // distance to the entry point of the circle.
                final double c = InvSteerUtil.clampCost(KnownFuncs.linInterp(stopDistMax,
                        0.0, stopDistCur, 1.0, distToInInt));
                if (c > res)
                    res = c;
            }
        }
        return res;
    }

    public boolean isDirectionAllowed(KB kb, OccAgent agent, Vector3d dir,
            Vector3d avoidDir) {
        if (d_backupSeek != null)
            return d_backupSeek.isDirectionAllowed(kb, agent, dir, avoidDir);
        else
            return true;
    }

    public double getCost(KB kb, OccAgent agent, Senses senses, Vector3d seekDir,
            Vector3d dir) {
        // if we have a backupseek, use that instead
        if (d_backupSeek != null)
            return d_backupSeek.getCost(kb, agent, senses, seekDir, dir);

        // Before any door area was seen no costs exist, so every direction is free.
        if (d_dirCosts == null)
            return 0.0; // we always go anywhere we want

        // find the closest sampled direction, and use its cost as the returned
        // cost
        double minDot = -Double.MAX_VALUE;
        Pair<Vector3d, Double> bestDirCost = null;

        for (final Pair<Vector3d, Double> p : d_dirCosts) {
            if (p.v1 == null && dir == null)
                return p.v2;

            if (p.v1 == null || dir == null)
                continue; // just to prevent a nullPointerException

            final double dot = p.v1.dot(dir);
            if (dot > minDot) {
                minDot = dot;
                bestDirCost = p;
            }
        }

        // Assumes d_dirCosts holds at least one non-null direction; otherwise bestDirCost stays
        // null.
        return bestDirCost.v2;
    }

    /**
     * Return the doorareas for the given {@link ANode}
     */
    public static List<DoorArea> getDoorAreas(ANode node, OccAgent agent) {
        final List<DoorArea> free = new ArrayList<DoorArea>(node.getDoorEdges().size());
        for (final WingedEdge e : node.getDoorEdges()) {
            if (isAvoidDoor(e, node))
                free.add(getDoorArea(node, e, agent));
        }
        return free;
    }

    // check if this is a door we should avoid: must "touch" this node, and not a
    // dead-end door
    private static boolean isAvoidDoor(WingedEdge e, ANode node) {
        final ANode n1 = e.getNode1();
        final ANode n2 = e.getNode2();
        // n1 != n2 excludes doors whose both sides are the same node.
        return (n1 == node || n2 == node) && n1 != n2;
    }

    private static DoorArea getDoorArea(ANode node, WingedEdge e, OccAgent agent) {
        // calculate the 2d vector...
        final Vector3d p1 = (e.getNode1() == node ? Util3D.vector(e.base.n1.p, e.base.n2.p)
                : Util3D.vector(e.base.n2.p, e.base.n1.p));
        // ..and rotate it 90 degrees
        final Vector2d inDir = new Vector2d(-p1.y, p1.x);

        // Radius is half the door width plus comfort distance plus the agent radius. E.g. a 1 m
        // door with 0.3 comfort and 0.25 radius gives 1.05.
        final double r = 0.5 * Math.sqrt(lengthSq2d(e))
                + (Separation.COMFORT_DIST + agent.getRadius());
        final DoorArea da = new DoorArea(e, getMidPoint2d(e), r, inDir);
        return da;
    }

    private static double lengthSq2d(WingedEdge e) {
        return (e.base.n1.p.x - e.base.n2.p.x) * (e.base.n1.p.x - e.base.n2.p.x)
                + (e.base.n1.p.y - e.base.n2.p.y) * (e.base.n1.p.y - e.base.n2.p.y);
    }

    private static Point2d getMidPoint2d(WingedEdge e) {
        return new Point2d((e.base.n1.p.x + e.base.n2.p.x) * 0.5,
                (e.base.n1.p.y + e.base.n2.p.y) * 0.5);
    }

    private static Point2d to2d(Point3d p3d) {
        return new Point2d(p3d.x, p3d.y);
    }

    /**
     * A circular area around a door of a room, which the occAgent should avoid
     * running into.
     */
    public static class DoorArea implements Serializable {
        static final long serialVersionUID = 1L;

        /** the real door. assumed to be in 3D space */
        public final WingedEdge door;
        /** The 2D midpoint of the {@link #door}, the center of this area. */
        public final Point2d center;
        /** the radius of this area. */
        public final double radius;
        /** The direction in 2D perpendicular to the door. */
        public final Vector2d inDir;

        public DoorArea(final WingedEdge door, final Point2d center, final double radius,
                final Vector2d inDir) {
            this.door = door;
            this.center = center;
            this.radius = radius;
            this.inDir = inDir;
        }

        /** Return true if the agent's position lies within this area. */
        public boolean contains(final OccAgent agent) {
            // squared 2D dist between the center and the agent
            final double d2d2 = (center.x - agent.getPos().x) * (center.x
                    - agent.getPos().x) + (center.y - agent.getPos().y)
                    * (center.y - agent.getPos().y);
            // Boundary counts as inside; z is ignored.
            final boolean res = d2d2 <= radius * radius;
            return res;
        }

    }

}
