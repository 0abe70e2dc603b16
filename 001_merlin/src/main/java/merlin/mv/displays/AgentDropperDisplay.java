/*
 * Shows an agent dropper's preview agent as a test agent through an AgentRenderer. The dropper
 * arrives through setProps and is held by a weak reference. When it is absent, the getters fall
 * back to seed 0, the origin, no profile and black. When the dropper reports a location or profile
 * change, update sets visibility from canCreate, marks the native data dirty and repaints the
 * surface. addToScene and removeFromScene hand this display to the renderer.
 */
package merlin.mv.displays;

import java.awt.Component;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.builders.AgentDropper;
import merlin.data.egress.agents.OccProfile;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

public class AgentDropperDisplay extends AAgentDisplay implements Observer, IPropsDisplay<AgentDropper> {

    private final MerlinProps.WeakRef<AgentDropper> d_dropper;

    private final Component d_surface;

    private final AgentRenderer d_renderer;

    public AgentDropperDisplay(final Component surface, final AgentRenderer renderer) {
        d_dropper = new MerlinProps.WeakRef<AgentDropper>(this);
        d_surface = surface;
        // Starts hidden; since the default is visible, this call also marks the native data dirty.
        setVisible(false);
        nativeConstructed(resolveNativeClass());
        // Assigned after nativeConstructed, so the renderer is not yet set during that call.
        d_renderer = renderer;
    }

    public void addToScene() {
        d_renderer.addDisplays(Arrays.asList(this));
    }

    public void removeFromScene() {
        d_renderer.removeDisplays(Arrays.asList(this));
    }

    /**
     * No IMerlinDisplay is offered; this display reaches the renderer through addToScene instead.
     */
    public IMerlinDisplay getDisplay() {
        return null;
    }

    public void setProps(final AgentDropper agentDropper) {
        d_dropper.set(agentDropper);
        markNativeDirty();
    }

    @Override
    protected long getProfileSeed() {
        return !d_dropper.isNull() ? d_dropper.val().getProfileSeed() : 0;
    }

    @Override
    protected Point3d getLocation() {
        return !d_dropper.isNull() ? d_dropper.val().getLocation().getPoint3dValue(Geometry.LENGTH_UNIT)
                : new Point3d();
    }

    @Override
    protected OccProfile getProfile() {
        return !d_dropper.isNull() ? d_dropper.val().getProfile() : null;
    }

    @Override
    protected boolean isTestAgent() {
        return true;
    }

    public Point3f getColor() {
        return !d_dropper.isNull() ? (Point3f) d_dropper.val().getProfile().getProperty(OccProfile.PROP_COLOR)
                : new Point3f(0, 0, 0);
    }

    public void update(final Observable o, final Object arg) {
        // Reads d_dropper.val() without a null check, so this assumes a dropper has been set.
        if (d_dropper.val().aPropChanged(AgentDropper.LOC_CHANGED, AgentDropper.PROFILE_CHANGED)) {
            pauseUpdates();
            setVisible(d_dropper.val().canCreate());
            // Still needed when visibility is unchanged, so that location and profile changes get
            // written.
            markNativeDirty();
            resumeUpdates();
            d_surface.repaint();
        }
    }

    public Object getSelectionObj() {
        return null;
    }
}
