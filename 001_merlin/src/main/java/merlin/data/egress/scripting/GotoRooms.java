/*
 * Models a behavior action and destination that sends an occupant toward a set of egress rooms. It
 * holds that room set and an optional explicitly set name. When no name is set, getName builds one
 * from the room set. NAME and PROP_ROOMS property access is routed to the getters and setters.
 * restoreFrom copies rooms and name from another instance between pauseUpdates and resumeUpdates.
 * getUnreachable reports a critical error when none of the rooms is connected to the starting
 * component.
 */
package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.util.MerlinUtil;

import melvotra.util.Sets;

public class GotoRooms extends NamedMerlinObj implements IBehaviorAction, IDestination {

    static final long serialVersionUID = 2349523402345098738L;
    
    public static final Object PROP_ROOMS = "GotoRooms.ROOMS";
    public static final Set<Object> PROP_TYPES =
        Sets.fromArrayHS(NAME, PROP_ROOMS);

    private Set<EgressRoom> d_rooms;
    
    public GotoRooms(Set<EgressRoom> rooms) {
        super(null);
        d_rooms = rooms;
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality: two distinct instances holding the same rooms and name are never
        // equal.
        return o == this;
    }

    public GotoRooms getRestoreObj() {
        return (GotoRooms)clone();
    }

    public void restoreFrom(Object oOther) {
        //check type
        if (!(oOther instanceof GotoRooms))
            return;

        //normal case
        GotoRooms oth = (GotoRooms)oOther;
        pauseUpdates();

        // The other instance's set object itself is assigned, so both instances share one set
        // afterwards.
        setRooms(oth.d_rooms);
        // getSetName rather than getName, so a generated label is not copied in as an explicit
        // name.
        setName(oth.getSetName());
        
        resumeUpdates();        
    }

    /**
     * Gets a read-only view of the rooms.
     * @return an unmodifiable set view.
     */
    public Set<EgressRoom> getRooms() {
        return Collections.unmodifiableSet(d_rooms);
    }

    public void setRooms(Set<EgressRoom> rooms) {
        d_rooms = rooms;
        changedEvt();
    }

    @Override
    public String getName() {
        //generated name
        String ret = super.getName();
        // A null stored name means none was set. One room named Lobby gives "Goto Lobby". An empty
        // set or two or more rooms give the generic label.
        if (ret == null) {
            if (d_rooms.size() == 1) {
                ret = String.format(Intl.__("Goto %s"),
                    d_rooms.iterator().next().getName());
            } else {
                ret = String.format(Intl.__("Goto Rooms"));
            }
        }
        
        return ret;
    }
    
    /** {@inheritDoc} */
    public String getSetName() {
        return super.getName();
    }
    
    /** {@inheritDoc} */
    public Set<Object> getPropTypes(boolean bFilterByType) {
        return PROP_TYPES;
    }

    /** {@inheritDoc} */
    public Object getProperty(Object key) {
        // Keys are compared by reference, so only the shared constants match, not equal strings
        // that are different objects.
        if (key == NAME)
            return getName();
        if (key == PROP_ROOMS)
            return getRooms();

        return ICompElement.NOT_SUPPORTED;
    }

    /** {@inheritDoc} */
    public <T> void setProperty(Object key, T value) {
        if (key == NAME)
            setName((String)value);
        else if (key == PROP_ROOMS)
            setRooms((Set<EgressRoom>)value);
    }
    
    /** {@inheritDoc} */
    public IUnreachable getUnreachable(final IEgressComp fromRoom) {
        //check if there's a room that is connected
        Iterator<EgressRoom> roomIt = d_rooms.iterator();
        // One connected room is enough to return null. An empty set always falls through to the
        // error.
        while (roomIt.hasNext())
            if (MerlinUtil.areConnected(fromRoom, roomIt.next()))
                return null;
        
        return new IUnreachable() {
            public SimError getError(IMerlinObj fromObj) {
                String fromName = MerlinUtil.getName(fromObj);
                return new SimError(SimError.Level.CRITICAL,
                    String.format(Intl.__("\"%s\" cannot reach the next room."), fromName),
                    String.format(Intl.__("Move \"%s\" or change the next destination."), fromName),
                    fromObj);
            }
        };
    }

    /** {@inheritDoc} */
    public Collection<? extends IEgressComp> getExitComponents() {
        // The rooms themselves are the exits, returned through the read-only view.
        return getRooms();
    }
}
