/*
 * Manages displays for egress agents but hands them to an AgentRenderer instead of the scene: the
 * base manager's add and remove hooks forward to the renderer. update pauses the renderer, runs
 * the base event handling, then refreshes every display whose agent's profile was added, removed
 * or changed, and resumes. Picking and bounds queries also go to the renderer, except getAll,
 * which filters the managed agents directly.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.mv.displays.scenefinders.DefSceneFinder;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickable;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IdentityHashSet;

public class AgentDispMgr extends
        AMerlinDispMgr<EgressAgent, AgentDisplay> implements IPickable {

    private final AgentRenderer d_renderer;

    /**
     * The scene is only wrapped in a DefSceneFinder for the base class; the displays themselves go
     * to the renderer.
     */
    public AgentDispMgr(final MerlinData md, final ModelScene scene,
            final AgentRenderer renderer) {
        super(md, new DefSceneFinder(scene));
        d_renderer = renderer;
    }

    /**
     * Empty input returns a new AABox without asking the renderer. Each agent's display is looked
     * up in the manager's map, so the agents are expected to be managed here.
     */
    public AABox getBoundingBox(final Collection<EgressAgent> objs) {
        if (objs.isEmpty()) {
            return new AABox();
        }
        final ArrayList<AgentDisplay> displays = new ArrayList<AgentDisplay>(objs.size());
        for (final EgressAgent obj : objs) {
            displays.add(getDisplay(obj));
        }
        return d_renderer.getBoundingBox(displays);
    }

    protected Collection<? extends EgressAgent> getAllObjs(
            final Composite comp) {
        return comp.getDeepMembers(EgressAgent.class);
    }

    /**
     * sc is not used; the base class calls this once for each scene it groups the new displays
     * under.
     */
    @Override
    protected void addDisplays(final ModelScene sc,
            final Collection<AgentDisplay> objs) {
        d_renderer.addDisplays(objs);
        // don't want to actually add displays since they are handled in a
        // special way with the agent renderer
    }

    /**
     * sc is not used; the base class calls this once for each possible scene with the full list of
     * removed displays.
     */
    @Override
    protected void removeDisplays(final ModelScene sc,
            final Collection<AgentDisplay> objs) {
        d_renderer.removeDisplays(objs);
        // don't want to actually remove displays since they are handled in a
        // special way with the agent renderer
    }

    @Override
    protected AgentDisplay createDisplay(final EgressAgent obj) {
        return new AgentDisplay(obj);
    }

    protected Class<EgressAgent> getType() {
        return EgressAgent.class;
    }

    /**
     * The manager has no selection object of its own; getAll adds agents to collectors one by one.
     */
    public Object getSelectionObj() {
        return null;
    }

    @Override
    public void update(final Events events) {
        // Pausing before the base update and resuming at the end brackets every addition, removal
        // and refresh made in this call.
        d_renderer.pauseUpdates();
        super.update(events);
        // Identity set, so profiles are matched by reference, not by equals.
        final IdentityHashSet<OccProfile> changedProfiles = new IdentityHashSet<OccProfile>();
        final Collection<EventChannel<OccProfile>> egressProfEvents = (Collection) events.getAffectedChannels(
                OccProfile.class);
        for (final EventChannel<OccProfile> cp : egressProfEvents) {
            changedProfiles.addAll(cp.getAddedObjs());
            // Removed profiles count too, so agents still pointing at a removed profile get
            // refreshed.
            changedProfiles.addAll(cp.getRemovedObjs());
            changedProfiles.addAll(cp.getChangedObjs());
        }
        if (!changedProfiles.isEmpty()) {
            // Checks every display; with 1000 agents and one changed profile, all 1000 agent
            // profiles are compared and only matching displays are marked dirty.
            for (final AgentDisplay ad : getDisplays()) {
                if (changedProfiles.contains(ad.getAgent().getProfile())) {
                    ad.update();
                }
            }
        }
        d_renderer.resumeUpdates();
    }

    public void pickBox(final IBoxCollector collector,
            final IIsectFilter filter, final Box3d box) throws HaltException {
        d_renderer.pickBox(collector, filter, box);
    }

    public void pickPoints(final IIsectCollector collector,
            final IIsectFilter filter, final Point3d origin, final Point3d last,
            final Vector3d dir, final ITest<AABox> metric) throws HaltException {
        d_renderer.pickPoints(collector, filter, origin, last, dir, metric);
    }

    /**
     * Bounds over all managed displays, computed by the renderer.
     */
    public AABox getBounds() {
        return d_renderer.getBoundingBox(getDisplays());
    }

    /**
     * Bypasses the renderer: walks every managed agent and adds each one the filter accepts.
     */
    public void getAll(final IBoxCollector collector,
            final IIsectFilter filter) throws HaltException {
        for (final EgressAgent agent : getObjs()) {
            if (filter.acceptPickObject(agent)) {
                collector.add(agent);
            }
        }
    }
}
