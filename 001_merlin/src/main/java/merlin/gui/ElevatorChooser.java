/*
 * Specializes SetChooser to pick a set of elevators from the model's data.elevators, with
 * setElevators and getElevators as thin wrappers around the generic setObjs and getObjs.
 */
package merlin.gui;

import java.util.Set;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;

public class ElevatorChooser extends SetChooser<Elevator>{

    public ElevatorChooser(MerlinData data){
        super(data, Intl.__("Elevators"), "any", data.elevators,
            Elevator.class, null);
    }

    public void setElevators(Set<Elevator> objs){
        setObjs(objs);
    }

    public Set<Elevator> getElevators(){
        return getObjs();
    }

}
