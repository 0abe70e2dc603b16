/*
 * Holds a set of elevators as one geometric composite: only Elevator members are accepted, and
 * newGroup returns null, so no subgroups are created through it.
 */
package merlin.data.egress.elevators;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

public class ElevatorGroup extends GeomComposite<Elevator> {
    private static final long serialVersionUID = 112111235934383234L;


    public ElevatorGroup(String name) {
        super(name);
    }


    @Override
    public boolean accept(ICompElement obj) {
        return obj instanceof Elevator;
    }


    @Override
    public Composite newGroup(String name) {
        return null;
    }
}
