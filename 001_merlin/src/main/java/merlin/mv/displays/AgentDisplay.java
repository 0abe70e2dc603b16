/*
 * Binds one EgressAgent to the native agent display, reading its location, profile, seed and color
 * from the agent on each native write; it is never a test agent and reports the agent as its
 * selection object.
 */
package merlin.mv.displays;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;

public class AgentDisplay extends AAgentDisplay {

    private final EgressAgent d_agent;

    public AgentDisplay(final EgressAgent agent) {
        d_agent = agent;
        // Registers with the native side only after d_agent is assigned.
        nativeConstructed(resolveNativeClass());
    }

    public EgressAgent getAgent() {
        return d_agent;
    }

    @Override
    protected long getProfileSeed() {
        return d_agent.getProfileSeed();
    }

    @Override
    protected Point3d getLocation() {
        return d_agent.getLocation();
    }

    @Override
    protected OccProfile getProfile() {
        return d_agent.getProfile();
    }

    @Override
    protected boolean isTestAgent() {
        return false;
    }

    @Override
    public Point3f getColor() {
        // Reaches the profile through the PROFILE property rather than getProfile(), then reads
        // its color property.
        return (Point3f) ((OccProfile) d_agent.getProperty(EgressAgent.PROFILE)).getProperty(OccProfile.PROP_COLOR);
    }

    public Object getSelectionObj() {
        return d_agent;
    }
}
