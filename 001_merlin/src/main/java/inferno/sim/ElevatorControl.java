/*
 * Holds all elevators and, on each update, advances them, dispatches them to active hall calls,
 * then clears every hall call. Elevators start in an unlinked set stored under the null key.
 * linkElevators moves a group to a new key, and that group's members then choose from their
 * combined service levels. The order inside update matters: elevators update first, then hall
 * calls are handled group by group in insertion order, then the calls of all in- and
 * out-of-service levels are cleared. As a result a hall call only affects dispatch in the cycle in
 * which it is active.
 */
package inferno.sim;

import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

public class ElevatorControl implements Serializable
{
    private static final long serialVersionUID = 492666562082182514L;

    /**
     * Every elevator in the order added; getElevator indexes into this order.
     */
    private List<Elevator> d_elevators = new ArrayList<Elevator>();
    /**
     * LinkedHashMap keeps groups in creation order, which is the dispatch order in update, and it
     * permits the null key used for the unlinked set.
     */
    private Map<Serializable,Set<Elevator>> d_elevatorLinkedSets = new LinkedHashMap<Serializable, Set<Elevator>>();

    public ElevatorControl()
    {
        // Creating the null entry up front means get(null) in addElevator and linkElevators always
        // finds a set.
        d_elevatorLinkedSets.put(null, new LinkedHashSet<Elevator>());
    }

    public void linkElevators(Collection<Elevator> elevators)
    {
        // The elevators are removed only from the unlinked set.
        d_elevatorLinkedSets.get(null).removeAll(elevators);
        // KeyObj does not override equals or hashCode, so each call adds a separate group under a
        // new identity key, even for the same elevators.
        d_elevatorLinkedSets.put(new KeyObj(), new LinkedHashSet<Elevator>(elevators));
    }

    private static class KeyObj implements Serializable
    {
        private static final long serialVersionUID = 3316529401959403292L;
    }

    public Collection<Set<Elevator>> getLinkedElevators()
    {
        List<Set<Elevator>> result = new ArrayList<Set<Elevator>>(d_elevatorLinkedSets.size());
        for (Map.Entry<Serializable,Set<Elevator>> e : d_elevatorLinkedSets.entrySet()) {
            // Skips the unlinked set and any group with a single member.
            if (e.getKey() != null && e.getValue().size() > 1) {
                result.add(e.getValue());
            }
        }
        return result;
    }

    public void addElevator(Elevator elevator)
    {
        // Every new elevator starts unlinked.
        d_elevatorLinkedSets.get(null).add(elevator);
        d_elevators.add(elevator);
    }

    public Elevator getElevator(int i)
    {
        return d_elevators.get(i);
    }

    public List<Elevator> getElevators()
    {
        // Read-only view; elevators added later still show through it.
        return Collections.unmodifiableList(d_elevators);
    }

    /**
     * Update all elevators one clock cycle
     */
    public void update(KB kb)
    {
        for (Elevator e : d_elevators) {
            e.update(kb);
        }

        // unlinked elevators are under the null key, linked groups under their own keys

        for (Serializable k : d_elevatorLinkedSets.keySet()) {
            // Null key: each unlinked elevator is dispatched using only its own in-service levels.
            if (k == null) {
                for (Elevator elevator : d_elevatorLinkedSets.get(k)) {
                    processHallCallsIndividual(kb, elevator);
                }
            } else {
                processHallCallsLinked(kb, d_elevatorLinkedSets.get(k));
            }
        }

        for (Elevator e : d_elevators) {
            // clear all hall calls
            clearCallStates(e);
        }
    }

    /**
     * Stateless hall call mechanics for this elevator
     */
    private void processHallCallsIndividual(KB kb, Elevator e)
    {
        int status = e.getState();
        // State 0 may start a new pickup and state 1 may redirect the current one; any other state
        // gets no hall-call handling here.
        if (status == 0) {
            ElevatorLevel place = getTopPriorityHallCall(e, e.getInServiceLevels());
            if (place != null) {
                e.beginPickup(kb, place.levelId);
            }
        } else if (status == 1) {
            ElevatorLevel place = shouldRerouteTo(e, e.getInServiceLevels());
            if (place != null) {
                e.changePickupTo(kb, place.levelId);
            }
        }
    }

    private ElevatorLevel shouldRerouteTo(Elevator elevator, Collection<ElevatorLevel> levels)
    {
        assert elevator.getState() == 1;
        if (elevator.isOpeningForPickup()) {
            return null; // complete an opening.
        }
        // The current position is interpolated from the discharge node toward the active level:
        // with the origin at z=0, the active level at z=30 and progress 0.5, currentPos is z=15.
        Point3d origin = elevator.getDischargeNode().getGeometryBounds().getMin();
        Point3d currentPos = new Point3d(elevator.getActiveLevel().pickupNode.getGeometryBounds().getMin()); // start at active level
        currentPos.sub(origin);
        currentPos.scale(elevator.getPickupProgress());
        currentPos.add(origin);

        List<ElevatorLevel> l = new ArrayList<ElevatorLevel>(levels);
        Collections.sort(l, elevator.getFloorSorter());
        // Levels are scanned in floor-sorter order, and reaching the active level ends the search,
        // so only levels ranked before it can be chosen.
        for (ElevatorLevel place : l) {
            if (place == elevator.getActiveLevel()) {
                return null;
            } else if (place.isHallCallActive() && elevator.isLevelInService(place.levelId)) {
                Point3d placeOrigin = place.pickupNode.getGeometryBounds().getMin();
                double currToPlace = currentPos.distanceSquared(placeOrigin);
                double originToCurr = origin.distanceSquared(currentPos);
                double originToPlace = origin.distanceSquared(placeOrigin);
                // The level must be farther from the origin than the car is, and nearer the car
                // than the origin is. With origin 0, car 15 and a call at 20: 225<400 and 25<400,
                // so the car reroutes. A call at -10 fails, since 225 is not less than 100.
                if (originToCurr < originToPlace && currToPlace < originToPlace) {
                    return place;
                }
            }
        }
        return null;
    }

    /**
     * Independent process of linked elevator elements (that share call states)
     */
    private void processHallCallsLinked(KB kb, Set<Elevator> elevators)
    {
        // HashSet merges levels shared by group members. Each elevator still passes its own
        // isLevelInService check, so a pooled level it does not serve is skipped.
        Collection<ElevatorLevel> serviceLevels = new HashSet<ElevatorLevel>();
        for (Elevator e : elevators) {
            serviceLevels.addAll(e.getInServiceLevels());
        }
        for (Elevator e : elevators) {
            int status = e.getState();
            if (status == 0) {
                ElevatorLevel place = getTopPriorityHallCall(e, serviceLevels);
                if (place != null) {
                    e.beginPickup(kb, place.levelId);
                }
            } else if (status == 1) {
                ElevatorLevel place = shouldRerouteTo(e, serviceLevels);
                if (place != null) {
                    e.changePickupTo(kb, place.levelId);
                }
            }
        }
    }

    private ElevatorLevel getTopPriorityHallCall(Elevator elevator, Collection<ElevatorLevel> levels)
    {
        List<ElevatorLevel> l = new ArrayList<ElevatorLevel>(levels);
        Collections.sort(l, elevator.getFloorSorter());
        // The first level in this elevator's sort order with an active call that it serves wins;
        // null if there is none.
        for (ElevatorLevel place : l) {
            if (place.isHallCallActive() && elevator.isLevelInService(place.levelId)) {
                return place;
            }
        }
        return null;
    }

    private void clearCallStates(Elevator e)
    {
        // Out-of-service levels are cleared too, so a call there never survives into the next
        // cycle.
        for (ElevatorLevel place : e.getInServiceLevels()) {
            place.clearCall();
        }
        for (ElevatorLevel place : e.getOutServiceLevels()) {
            place.clearCall();
        }
    }


}
