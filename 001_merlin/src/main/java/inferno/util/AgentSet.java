/*
 * Narrows IdSet to OccAgent elements; its three constructors only forward to the matching IdSet
 * constructors.
 */
package inferno.util;

import inferno.sim.OccAgent;

import java.util.Collection;

public class AgentSet
extends IdSet<OccAgent>
{
    public AgentSet() {}

    public AgentSet(int maxID) {
        super(maxID);
    }

    public AgentSet(Collection<? extends OccAgent> agents) {
        super(agents);
    }
}
