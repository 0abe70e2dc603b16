package inferno.sim;

import inferno.util.AgentSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;

/**
 * <p>
 * Wrapper for code to detect and resolve a stuck agent problem that can
 * occur when one agent is containing on a rooms seek curve and another
 * agent is stacked behind it.  In some cases, both agents can avoid each
 * other and can never move (particularly in the case of a closed loop of
 * avoiding agents).
 * </p>
 */
public class StuckResolver
{
    public static void resolve(KB kb, double dt, List<OccAgent> agents)
    {
        // Do nothing if collisions are not enabled.
        if (!kb.getParams().handle_collisions)
            return;

        // Don't interfere with reactive steering.
        if (kb.getParams().reactive_steering)
            return;

        double simTime = kb.getCurrentSimTime();

        // Agents already handled as part of a cycle are skipped by the lone-agent pass.
        Set<OccAgent> tested = new AgentSet(agents.size());

        // Gather all the cycles of non-moving agents.
        List<List<OccAgent>> cycles = detectNonMovingCycles(kb, simTime, agents);
        for (List<OccAgent> cycle : cycles)
        {
            // Pick a "winner" that gets to pass freely.
            resolveCycle(kb, dt, cycle);

            // Add all the agents in cycle to the tested set so they won't be
            // tested again below.
            tested.addAll(cycle);     
        }

        for (OccAgent occ : agents)
        {
            if (tested.contains(occ))
                continue;

            if (!occ.isStuck(kb, simTime))
                continue;

            OccAgent avoid = occ.getAvoidOcc();
            // A stuck agent only gets a pass when the agent it avoids is waiting. An agent
            // avoiding nobody is left alone.
            if (avoid == null || !avoid.isWaiting())
                continue;

            occ.giveFreePass(kb, dt);
        }
    }

    private static List<List<OccAgent>> detectNonMovingCycles(KB kb, 
            double simTime, List<OccAgent> agents)
    {
        // Shared across every start agent, so each agent is walked at most once per step and a
        // cycle is reported only once.
        AgentSet tested = new AgentSet(agents.size());
        List<List<OccAgent>> cycles = new ArrayList();

        for (OccAgent occ : agents)
        {
            List<OccAgent> cycle = detectCycle(kb, simTime, occ, tested);
            if (!cycle.isEmpty())
                cycles.add(cycle);
        }
        return cycles;
    }

    private static List<OccAgent> detectCycle(KB kb, double simTime,
            OccAgent start, Set<OccAgent> tested)
    {
        if (tested.contains(start))
            return Collections.emptyList();

        // Follow the avoider / avoidee links until an agent is seen twice
        // (a cycle is found) or until there are no more links (no cycle is
        // found).        
        OccAgent cur = start;
        Set<OccAgent> set = new AgentSet();
        set.add(cur);
        // Stops at an agent already walked from an earlier start, since that chain was already
        // explored.
        while (cur != null && tested.add(cur))
        {
            cur = getStopAgent(kb, cur, simTime);
            if (cur != null)
            {
                // Return the cycle if we already know this agent.
                if (!set.add(cur))
                    return getCycle(cur);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Follows avoid links from o until it comes back to o. This only ends if o lies on a closed
     * loop, which detectCycle ensures before calling.
     */
    private static List<OccAgent> getCycle(OccAgent o)
    {
        List<OccAgent> cycle = new ArrayList<OccAgent>();

        cycle.add(o);

        // Now add in the rest.
        OccAgent mate = o.getAvoidOcc();
        while (mate != o)
        {
            cycle.add(mate);
            mate = mate.getAvoidOcc();
        }

        return cycle;
    }

    /**
     * Only a stuck agent contributes a link, so a closed chain is made only of agents that are all
     * stuck.
     */
    private static OccAgent getStopAgent(KB kb, OccAgent occ, double simTime)
    {
        // Don't link if occ is not actually stuck.  This works better 
        // because if a cycle is formed, it should really be a closed loop
        // of actually stuck agents.
        return occ.isStuck(kb, simTime) ? occ.getAvoidOcc() : null;
    }

    private static void resolveCycle(KB kb, double dt, List<OccAgent> cycle)
    {
        // Don't try to detect anything for empty cycle.
        assert(!cycle.isEmpty());

        // Cycle should always be closed.
        assert(cycle.get(cycle.size()-1).getAvoidOcc() == cycle.get(0));

        // If there is a loop, find a persistent winner.
        OccAgent winner = getCycleWinner(kb, cycle);
        assert(winner != null);

        winner.giveFreePass(kb, dt);
    }    

    /**
     * Priority order: agents nearest a forward crossing with the agent they avoid, then agents
     * facing most away from it, then the whole cycle. Ties go to the lowest occupant id, so the
     * choice stays the same from step to step.
     */
    private static OccAgent getCycleWinner(KB kb, List<OccAgent> cycle)
    {
        assert(!cycle.isEmpty());

        // Pick out all the agents who are about to intersect.
        List<OccAgent> bestIsects = new ArrayList();
        double minIsectDistSq = Double.MAX_VALUE;
        for (OccAgent occ1 : cycle)
        {
            OccAgent occ2 = occ1.getAvoidOcc();
            Point3d isects[] = isectSeekCurves(occ1, occ2);
            if (isects != null)
            {
                double distSq = occ1.getPos().distanceSquared(isects[0]);
                // Ties with the current best are kept, so every equally close agent stays a
                // candidate.
                if (distSq <= minIsectDistSq)
                {
                    if (distSq < minIsectDistSq)
                        bestIsects.clear();
                    bestIsects.add(occ1);
                    minIsectDistSq = distSq;
                }
            }
        }

        // Pick out all the tail-end agents.  At this point, these agents
        // can't be affected by any other agents in the cycle, so if they
        // all avoid each other, they end up permanently stuck.
        double bestFacing = Double.MAX_VALUE;
        List<OccAgent> tailEnds = new ArrayList<OccAgent>();
        // Facing is only computed when no agent in the cycle has a forward crossing.
        if (bestIsects.isEmpty())
        {
            for (OccAgent occ : cycle)
            {
                Vector3d tan = getNormalizedPathTan(occ);
                if (tan == null)
                    continue;

                OccAgent aocc = occ.getAvoidOcc();

                // Get current direction to the agent this occupant is
                // avoiding.
                Vector3d vn = Util3D.vectorN(occ.getPos(), aocc.getPos());

                // Negative dot means walking away.
                double dot = tan.dot(vn);
                // The lowest dot value is the most turned away from the agent it avoids. Agents
                // with no tangent are skipped.
                if (dot <= bestFacing)
                {
                    if (dot != bestFacing)
                        tailEnds.clear();
                    tailEnds.add(occ);
                    bestFacing = dot;
                }
            }
        }

        // Prefer intersecting agents, then tail end agents, then the whole
        // cycle.
        List<OccAgent> winners2 = !tailEnds.isEmpty() ? tailEnds : cycle;
        if (!bestIsects.isEmpty())
            winners2 = bestIsects;

        // Pick agent with lowest id.
        assert(!winners2.isEmpty());
        if (winners2.size() == 1)
            return winners2.get(0);

        int minId = Integer.MAX_VALUE;
        OccAgent winner = null;
        for (OccAgent occ : winners2)
        {
            int id = occ.getOcc().id;
            if (id < minId)
            {
                minId = id;
                winner = occ;
            }
        }
        assert(winner != null);
        return winner;
    }


    /**
     * <p>
     * Return the pair of seek curve points, one for each agent, that
     * indicates where the agents will be closest if they travel their
     * respective seek curves.
     * </p>
     * <p>
     * Returns null if they are not expected to intersect.
     * </p>
     * 
     * @param occ1 an agent who is avoiding another agent
     * @param occ2 a mate of occ1
     * @return a pair of points where the agents will be closest
     */
    private static Point3d[] isectSeekCurves(OccAgent occ1, OccAgent occ2)
    {
        // Both agents need a non-zero seek direction. Without one, no crossing is reported.
        Vector3d vn1 = getNormalizedPathTan(occ1);
        if (vn1 == null)
            return null;

        Vector3d vn2 = getNormalizedPathTan(occ2);
        if (vn2 == null)
            return null;

        double timesforward[] = 
            Inter3D.lineLineProximityT(occ1.getPos(), vn1, occ2.getPos(), vn2, 
                1e-6);
        if (timesforward == null)
            return null;

        // Both closest-approach parameters must be ahead of the agents. A crossing behind either
        // one does not count.
        if (timesforward[0] <= 0.0 || timesforward[1] <= 0.0)
            return null;

        Point3d p[] = new Point3d[2];
        p[0] = Util3D.linePoint(occ1.getPos(), vn1, timesforward[0]);
        p[1] = Util3D.linePoint(occ2.getPos(), vn2, timesforward[1]);
        return p;
    }

    /**
     * Unit tangent at the start of the seek curve. Returns null when there is no curve or the
     * tangent has zero length, which avoids dividing by zero.
     */
    private static Vector3d getNormalizedPathTan(OccAgent occ)
    {
        IParametric3D curve = occ.getSeekCurve();
        if (curve == null)
            return null;
        Vector3d vn = curve.getTangent(0.0);
        double mSq = vn.lengthSquared();
        if (mSq == 0.0)
            return null;
        double m = Math.sqrt(mSq);
        vn.scale(1.0 / m);
        return vn;
    }
}
