/*
 * Mirrors an agent's drawing state into a native stream. Subclasses supply the location, occupant
 * profile, profile seed, test flag and color, and writeNativeData reads them fresh on every write,
 * while the visible and selected flags are kept here. The setters and update only mark the native
 * copy dirty, so new values reach the stream on the next write. getDisplayObjs hands back this
 * object as its single displayable.
 */
package merlin.mv.displays;

import java.util.Random;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.data.egress.agents.OccProfile;
import merlin.data.stat.ICurve;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.units.UnitDouble;

/**
 * Provides native method for agent (and test agent) display
 *
 */
public abstract class AAgentDisplay extends ANativelyMirrored implements
        IMerlinDisplay, IDisplayable {

    /**
     * Written first in each native record; starts true so a new display is shown.
     */
    private boolean d_visible = true;

    /**
     * Written right after the profile seed; starts false.
     */
    private boolean d_selected = false;

    protected abstract Point3d getLocation();

    /**
     * @return the profile to use in rendering
     */
    protected abstract OccProfile getProfile();

    /**
     * Written to the stream and also passed, with the shared random generator, to the profile's
     * bag lookup for the occupant model.
     */
    protected abstract long getProfileSeed();

    /**
     * @return true if this is a test agent; that is, no behavior should be executed
     */
    protected abstract boolean isTestAgent();

    protected abstract Point3f getColor();

    /**
     * Main constructor
     */
    public AAgentDisplay() {
    }

    /**
     * Returns the base class rather than getClass(), so every subclass maps to the same native
     * class unless it overrides this.
     */
    public Class resolveNativeClass() {
        return AAgentDisplay.class;
    }

    @Override
    public IDisplayable[] getDisplayObjs() {
        return new IDisplayable[] { this };
    }

    /**
     * Writes in a fixed order: visible, seed, selected, test flag, model name, position, radius,
     * color; reordering or retyping any of these changes the record layout.
     */
    public void writeNativeData(final INativeStream strm) {
        strm.writeBooleans(new boolean[] { d_visible });
        final long profileSeed = getProfileSeed();
        strm.writeLong(profileSeed);
        strm.writeBoolean(d_selected);
        strm.writeBoolean(isTestAgent());
        final OccProfile prof = getProfile();
        // With no profile, an empty model name is written.
        strm.writeString(prof != null ? (String) prof.getBagVal(
                OccProfile.PROP_OCCMODEL, s_rand, profileSeed) : "");
        final Point3d loc = getLocation();
        strm.writeFloats(new float[] { (float) loc.x, (float) loc.y, (float) loc.z });
        // Half of the largest value on the profile's diameter curve, converted to
        // Geometry.LENGTH_UNIT; for example, a curve maxing at 0.6 m gives 0.3 m in that unit.
        // With no profile the radius is 0.
        final double radius = 0.5 * (prof != null ? ((ICurve) prof.getProperty(OccProfile.PROP_DIAMETER)).getMax() : new UnitDouble(0.0, SI.METER)).getValue(Geometry.LENGTH_UNIT);
        strm.writeFloats(new float[] { (float) radius });
        final Point3f color = getColor();
        strm.writeFloats(new float[] { color.x, color.y, color.z });
    }

    /**
     * Marks dirty once if either flag differs; calling it with the current values does nothing.
     */
    public void setVisSel(final boolean isVisible, final boolean isSelected) {
        if ((d_visible != isVisible) || (d_selected != isSelected)) {
            d_selected = isSelected;
            d_visible = isVisible;
            markNativeDirty();
        }
    }

    public void setVisible(final boolean isVisible) {
        if (d_visible != isVisible) {
            d_visible = isVisible;
            markNativeDirty();
        }
    }

    public void setSelected(final boolean isSelected) {
        if (d_selected != isSelected) {
            d_selected = isSelected;
            markNativeDirty();
        }
    }

    public void update() {
        // this just causes properties of the agent to be set, since we are
        // constantly displaying
        markNativeDirty();
    }

    /**
     * Shared by all instances and paired with each display's own seed in the bag lookup.
     */
    private final static Random s_rand = new Random();

}
