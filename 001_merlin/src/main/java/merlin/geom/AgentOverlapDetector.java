/*
 * Finds which egress agents overlap a query sphere, using a GeomLocator to index each agent by its
 * bounds. add and update only mark an agent dirty, and its entry in the index goes stale until the
 * next flush; remove drops it from both the index and the dirty set at once. Each query first
 * re-indexes the dirty agents that are not being ignored. It then collects the agents whose boxes
 * fall within the search sphere's bounding box and keeps only those that also pass an exact
 * sphere-sphere test.
 */
package merlin.geom;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

/**
 * Detects overlap between 3D agent spheres.
 */
public class AgentOverlapDetector {
    private final GeomLocator d_locator;
    /**
     * Agents whose positions in d_locator may be stale; they are re-inserted by the next flush or
     * query.
     */
    private final Set<EgressAgent> d_dirtyAgents;

    public AgentOverlapDetector(MerlinData data) {
        d_locator = new GeomLocator (data);
        d_dirtyAgents = new LinkedIdentityHashSet<EgressAgent> ();
    }

    public GeomLocator getLocator() {
	return d_locator;
    }

    public void add(EgressAgent obj) {
        d_dirtyAgents.add(obj);
    }
    public void update(EgressAgent obj) {
        d_dirtyAgents.add(obj);
    }
    public void remove(EgressAgent obj) {
        d_locator.remove(obj);
        d_dirtyAgents.remove(obj);
    }

    /** Update all dirty 3d agents. */
    public void updateDirty() {
        // update all dirty objects
        for (final EgressAgent obj : d_dirtyAgents)
            updateDirtyObj (obj);
        // Cleared only after the loop, once every agent has been re-indexed.
        d_dirtyAgents.clear();
    }
    /** Update all dirty 3d agents, except those in the given array. */
    private void updateDirty(EgressAgent... except) {
        // An explicit iterator lets flushed agents be removed during the loop. Excepted agents
        // stay dirty for a later flush: with dirty {A, B} and except {A}, B is re-indexed and
        // removed, and A remains.
        for (Iterator<EgressAgent> iter = d_dirtyAgents.iterator(); iter.hasNext(); ) {
            final EgressAgent obj = iter.next();
            if (!theUtil.contains(obj, except)) {
                updateDirtyObj(obj);
                iter.remove();
            }
        }
    }
    private void updateDirtyObj(EgressAgent obj) {
        d_locator.update (obj);
    }

    private static double getRadius (EgressAgent obj)
    {
        // An agent's sphere radius is half its shoulder width in Geometry.LENGTH_UNIT, so a
        // shoulder width of 0.5 gives a radius of 0.25.
        return obj.getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * 0.5;
    }

    public Collection<EgressAgent> detectOverlap(EgressAgent obj) {
	// Passing obj as the ignored agent keeps it from matching itself. It also stays dirty, so its
	// own index entry is not refreshed by this call.
	return detectOverlap (obj.getLocation(), 0.5 * obj.getShoulderWidth().getValue(Geometry.LENGTH_UNIT), obj);
    }
    public Collection<EgressAgent> detectOverlap(Point3d loc, double radius) {
	// With an empty ignore array, every dirty agent is flushed and no agent is excluded.
	return detectOverlap (loc, radius, new EgressAgent[0]);
    }
    public Collection<EgressAgent> detectOverlap(Point3d loc, double radius, EgressAgent... toIgnore) {
        // update transient 3d objects
        updateDirty(toIgnore);

        final IdentityHashSet<EgressAgent> toIgnoreSet = new IdentityHashSet<EgressAgent> (Arrays.asList(toIgnore));
	// The box of the search sphere is only a coarse filter; the exact test is made in mark below.
	final SphereSearch search = new SphereSearch (loc, radius);
	AABox box = search.getBounds();
	final Set<EgressAgent> overlapping = new LinkedIdentityHashSet<EgressAgent> ();
	// The final true makes the locator skip its visibility check, so hidden agents still count as
	// overlapping.
	d_locator.find (box, new IResult<IGeomSource>() {
		@Override
		public void mark(IGeomSource elem, Containment test) {
                    assert (elem instanceof EgressAgent);
                    final EgressAgent person = (EgressAgent)elem;
		    if (toIgnoreSet.contains(person))
			return;
		    // Candidates from the box search that do not really touch the sphere are dropped here,
		    // within a tolerance of 1e-6.
		    if (!Inter3D.sphereSphereIsect (search.getLoc(), search.getRadius(),
							    person.getLocation(), getRadius(person),
							    1e-6))
			return;
		    // agent intersects
		    overlapping.add(person);
		}
	    }, true);
	// When nothing overlaps, the shared empty list is returned, so callers should not modify the
	// result.
	return overlapping.isEmpty() ? Collections.<EgressAgent> emptyList() : overlapping;
    }
}
