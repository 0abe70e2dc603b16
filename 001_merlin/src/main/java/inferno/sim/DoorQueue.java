package inferno.sim;

import inferno.data2.ANode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import melvotra.util.LinkedIdentityHashSet;

/**
 * Queue of agents passing through a door node, releasing them in either
 * direction at the door's flow rate.
 */
public class DoorQueue implements Serializable
{

    static final long serialVersionUID = 1L;

    /** Simulation parameters */
    private Param d_params;

    /** Effective width */
    private double d_effWidth;

    /** the door node */
    private ANode d_node;

    /** one side */
    private ANode d_r1;

    /** other side */
    private ANode d_r2;

    /** agents in this queue, in order of entry */
    private Set<OccAgent> d_qids;

    /** for autonum */
    private int d_autonumCounter;

    /** time remaining until the next agent may be released */
    private double d_timeUntilNextRelease;

    /** agents queued by the side they are heading to */
    private List<OccAgent> d_r1Queue, d_r2Queue;

    /** flag to mark the first exit as a 'non-elapsed' release */
    private boolean d_waitingOnEmptyQueueFlag;

    /** Create a door queue */
    public DoorQueue(Param specKeyValuePairs, ANode node, ANode r1, ANode r2, double effWidth)
    {
        d_params = specKeyValuePairs;
        d_node = node;
        d_r1 = r1;
        d_r2 = r2;
        d_effWidth = effWidth;
        // Iteration order gives the front of the queue used by updateQueue.
        d_qids = new LinkedIdentityHashSet();
        d_autonumCounter = 0;
        d_timeUntilNextRelease = 0;
        d_r1Queue = new ArrayList<OccAgent>();
        d_r2Queue = new ArrayList<OccAgent>();
        d_waitingOnEmptyQueueFlag = false;
    }

    /** Returns the Effective width */
    public double getEffWidth()
    {
        return d_effWidth;
    }

    public ANode getR1()
    {
        return d_r1;
    }

    public ANode getR2()
    {
        return d_r2;
    }

    /** Return time until next release */
    private double getTForNextRelease(double density)
    {
        // A zero width gives no delay instead of 1 divided by a zero flow.
        if (d_effWidth == 0) {
            return 0d;
        }
        // E.g. specific flow 1.3 times width 0.9 gives 1.17, so about 0.855 between releases.
        return 1.d / getFlowRate(density);
    }

    /** Get flow rate */
    private double getFlowRate(double density)
    {
        return KnownFuncs.doorSpecificFlow(d_params, density) * d_effWidth;
    }

    /** Returns true if this door is an exit door */
    public boolean isExitDoor()
    {
        // For an exit door dest() returns null for an agent on the one existing side.
        return d_r1 == null || d_r2 == null;
    }

    @Override
    public String toString()
    {
        StringBuffer s = new StringBuffer("Door Queue[");
        s.append("name=" + d_node.name);
        s.append(", size=" + size());
        s.append("]");
        return s.toString();
    }

    /** Returns the node at the middle of this queue */
    public ANode getNode()
    {
        return d_node;
    }

    /** Returns the number of agents in this queue */
    public int size()
    {
        return d_qids.size();
    }

    /** Returns the node the agent is heading to */
    public ANode dest(OccAgent qid)
    {
        // Any agent not on r1 is taken as heading to r1.
        return qid.getOcc().curNode == d_r1 ? d_r2 : d_r1;
    }

    /** Returns the queue of agents heading to the given side */
    private List<OccAgent> getOccQueue(ANode r)
    {
        if (r == d_r1) {
            return d_r1Queue;
        } else if (r == d_r2) {
            return d_r2Queue;
        } else {
            assert false;
            return null;
        }
    }

    /** Returns the queue of agents heading away from the agent's current side */
    private List<OccAgent> getOccQueue(OccAgent a)
    {
        if (a.getOcc().curNode == d_r1) {
            return d_r2Queue;
        } else if (a.getOcc().curNode == d_r2) {
            return d_r1Queue;
        } else {
            assert false;
            return null;
        }
    }

    /**
     * Enter the queue.
     */
    public Object enter(KB params, OccAgent qid)
    {
        assert !d_qids.contains(qid);
        // test whether or not the queue will be waiting an immediate request for analysis in updateQueue
        if (d_qids.isEmpty() && d_timeUntilNextRelease <= 0) {
            d_waitingOnEmptyQueueFlag = true;
        }
        // there will now be an occupant.
        d_qids.add(qid);
        qid.enterQueue(this, params.getCurrentSimTime());
        // Keep the qid in the queue for its destination side
        this.getOccQueue(qid).add(qid);
        return qid;
    }

    /** Returns true if in queue */
    public boolean contains(Object active)
    {
        return d_qids.contains(active);
    }

    /** Update the queue with this timestep */
    public void updateQueue(KB params, double dt)
    {
        double timeStamp = params.getCurrentSimTime();

        // time remaining until release after this timestep
        double nextT = d_timeUntilNextRelease - dt;

        if (d_qids.isEmpty()) {
            // reset time-until-next-release while queue is empty
            d_timeUntilNextRelease = Math.max(0, nextT);
            return;
        }

        if (nextT > 0) {
            // still waiting...
            d_timeUntilNextRelease = nextT;
            return;
        }

        // there is a front-of-queue to advance...

        // Check direction
        OccAgent move1QId = d_qids.iterator().next();
        ANode dest1 = dest(move1QId);
        // to1 is the front agent's current side; the queue heading there is the opposing flow.
        ANode to1 = dest1 == d_r1 ? d_r2 : d_r1;

        // Check opposing flow
        OccAgent move2QId = null;
        ANode dest2 = null;
        ANode to2 = null;
        List<OccAgent> oQueue = this.getOccQueue(to1);
        if (!oQueue.isEmpty()) {
            move2QId = oQueue.get(0);
            dest2 = dest(move2QId);
            to2 = dest2 == d_r1 ? d_r2 : d_r1;
        }

        // Door closed: release agents back to their own side if there is room
        if (d_node.isClosed()) {
            if (to1.hasRoomForOneMore()) {
                // The return value is ignored here and below, so the delay stays at or below zero
                // and the next step can release again at once.
                exit(params, move1QId, timeStamp, to1, to1, dt);
            }
            if (move2QId != null && to2.hasRoomForOneMore()) {
                exit(params, move2QId, timeStamp, to2, to2, dt);
            }
            return;
        }

        // A null destination is an exit door; a destination equal to the current side means the
        // agent turns back.
        if (dest1 == null || to1 == dest1 || dest1.hasRoomForOneMore()) {
            // free agent, who can immediately leave when ready.
            d_timeUntilNextRelease = exit(params, move1QId, timeStamp, to1, dest1, dt);
            return;
        } else if (move2QId != null && (dest2 == null || dest2 == to2 || dest2.hasRoomForOneMore())) {
            // Opposing flow, who can leave immediately
            d_timeUntilNextRelease = exit(params, move2QId, timeStamp, to2, dest2, dt);
        } else if (move2QId != null) {
            assert to1 == dest2 && to2 == dest1;
            // both destinations are full: swap the two agents
            assert !dest1.hasRoomForOneMore();
            assert !dest2.hasRoomForOneMore();
            // Both exits get 0 so that this overshoot is subtracted only once, from the summed
            // gaps.
            double dBlockDelay = Math.abs(d_timeUntilNextRelease - dt);
            // Record agent status
            boolean waited = d_waitingOnEmptyQueueFlag;
            double dTFN1 = exit(params, move1QId, timeStamp, to1, dest1, 0d);
            // restore agent status
            d_waitingOnEmptyQueueFlag = waited;
            double dTFN2 = exit(params, move2QId, timeStamp, to2, dest2, 0d);
            assert !d_waitingOnEmptyQueueFlag;
            d_timeUntilNextRelease = dTFN1 + dTFN2 - dBlockDelay;
        } else if (to1.hasRoomForOneMore()) {
            exit(params, move1QId, timeStamp, to1, to1, dt);
        }

    }

    /**
     * Returns the delay to the next release: the full gap after an idle queue, else the gap less
     * the overshoot. Gap 0.85, remaining 0.02, dt 0.1 gives 0.85 - 0.08 = 0.77.
     */
    private double exit(KB params, OccAgent qid, double timeStamp, ANode to, ANode dest, double timeNextAfterExitOrBlock)
    {
        if (dest != null) {
            assert to != null;
            // Both nodes are told of the move before the agent leaves the queue.
            to.willExit(qid.getOcc());
            dest.willEnter(qid.getOcc());
        }
        d_qids.remove(qid);
        this.getOccQueue(qid).remove(qid);
        qid.exitQueue(params, this, dest, timeStamp);

        // Density of the side being left; an area of zero makes it non-finite.
        double density = to.getNumOccupants() / to.getArea();
        double timeTillNext = this.getTForNextRelease(density);

        if (d_waitingOnEmptyQueueFlag) {
            d_waitingOnEmptyQueueFlag = false;
            return timeTillNext;
        } else {
            return timeTillNext - Math.abs(d_timeUntilNextRelease - timeNextAfterExitOrBlock);
        }
    }

}
