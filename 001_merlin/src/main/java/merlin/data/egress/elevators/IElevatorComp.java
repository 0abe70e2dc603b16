package merlin.data.egress.elevators;

import merlin.data.IMerlinObj;

/**
 * Marks the rooms and doors that belong to an {@link Elevator}; they can only be deleted with it.
 */
public interface IElevatorComp extends IMerlinObj
{
}
