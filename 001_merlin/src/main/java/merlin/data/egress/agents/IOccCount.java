package merlin.data.egress.agents;

import java.io.Serializable;

/**
 * How many occupants to place: a fixed number ({@link ConstOccCount}) or one per area
 * ({@link OccArea}).
 */
public interface IOccCount extends Serializable
{
}
