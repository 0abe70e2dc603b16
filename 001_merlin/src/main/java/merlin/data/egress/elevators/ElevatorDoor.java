/*
 * Models an elevator-room door whose enabled flag controls both visibility and which connections
 * it takes. Connection checks look at the other object's type: elevator rooms are always allowed,
 * anything else only while the door is enabled. Width edits are ignored and no manipulation
 * handles are offered, so the geometry stays as it was built. Toggling the flag fires visibility,
 * general and topology events together, so listeners refresh both display and connectivity.
 */
package merlin.data.egress.elevators;

import java.util.Collection;
import java.util.Collections;

import merlin.data.IDisablable;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.manip.IHandle;

import melvotra.geometry.LineSeg3D;
import melvotra.util.EventChannel;

/**
 * Door of an elevator room.
 * 
 * @note while disabled, the door is hidden and only connects to
 * 		 elevator rooms; a connection to a non-elevator room is
 * 		 only removed when both of the door's rooms are elevator
 * 		 rooms.
 * 
 */
public class ElevatorDoor extends EgressDoor
        implements IElevatorComp, IDisablable {

    static final long serialVersionUID = 234111234908734L;

    private boolean d_enabled = true;


    /**
     * The handedness flag is always passed as false here, whatever the source door used.
     */
    public ElevatorDoor(EgressDoor other) {
        this(other.getName(), false,
             other.getRoom1(), other.getRoom2(),
             other.getEdge1(), other.getEdge2(),
             other.getTLoc(), other.getWidth());
    }


    public ElevatorDoor(String name, boolean left,
                        IEgressOccupiable r1, IEgressOccupiable r2,
                        LineSeg3D edge1, LineSeg3D edge2,
                        double tloc, double width) {
        super(name, left, r1, r2, edge1, edge2, tloc, width);
    }


    @Override
    public void restoreFrom(Object rest) {
        if (!(rest instanceof ElevatorDoor)) return;
        ElevatorDoor r = (ElevatorDoor) rest;
        pauseUpdates();
        super.restoreFrom(rest);
        // Set inside the paused-update block after the superclass restore, so the whole restore is
        // reported as one batch of changes.
        d_enabled = r.isEnabled();
        resumeUpdates();
    }


    @Override
    public boolean hasOpenSpots(final Class<? extends IEgressObj> connectionType) {
        // A connection type of ElevatorRoom or any subclass skips the enabled check and goes
        // straight to the superclass count.
        if (!ElevatorRoom.class.isAssignableFrom(connectionType)
                && !isEnabled()) return false;
        return super.hasOpenSpots(connectionType);
    }


    @Override
    public void connectTo(IEgressObj other) {
        if (!(other instanceof ElevatorRoom) && !isEnabled()) return;
        super.connectTo(other);
    }


    @Override
    public void disconnectFrom(IEgressObj other) {
        // Disconnecting from a non-elevator object always goes through; disconnecting from an
        // elevator room goes through only when both of this door's rooms are elevator rooms.
        if ((getRoom1() instanceof ElevatorRoom && getRoom2() instanceof ElevatorRoom)
                || !(other instanceof ElevatorRoom))
            super.disconnectFrom(other);
    }


    @Override
    public Collection<? extends IHandle> generateManipHandles() {
        return Collections.emptyList();
    }


    /**
     * Deliberately empty, so the width set by the constructor is kept.
     */
    @Override
    public void setWidth(double width) {
    }


    // -------------------------------------------------------

    @Override
    public boolean isVisible() {
        return d_enabled && super.isVisible();
    }


    @Override
    public boolean isEnabled() {
        return d_enabled;
    }


    @Override
    public void setEnabled(boolean enable) {
        // Events fire only on a real change, so repeated calls with the same value stay silent.
        if (enable != d_enabled) {
            d_enabled = enable;
            changedEvt(MerlinData.VISIBILITY, EventChannel.EVT_GENERAL,
                       MerlinData.TOPOLOGY);
        }
    }
}
