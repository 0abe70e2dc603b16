/*
 * Wraps a GeomLocator and defers its updates: add and update only mark an object dirty, and
 * getBounds and getLocator flush every dirty object into the locator before answering. remove acts
 * at once on both the locator and the dirty set, so a removed object cannot be re-inserted by a
 * later flush.
 */
package merlin.geom;

import java.util.ArrayList;
import java.util.Set;

import merlin.data.MerlinData;

import melvotra.geometry.AABox;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Manages an object geometry locator, deferring updates of dirty
 * geometry until the locator is requested.
 */
public class GeomLocation
{
    private final GeomLocator d_locator;
    private final Set<IGeomSource> d_dirtyGeom;

    public GeomLocation(MerlinData data) {
        d_locator = new GeomLocator (data);
        d_dirtyGeom = new LinkedIdentityHashSet<IGeomSource> ();
    }

    public AABox getBounds() {
        updateDirty();
        return d_locator.getBounds();
    }

    public void add(IGeomSource obj) {
        d_dirtyGeom.add(obj);
    }
    public void remove(IGeomSource obj) {
        d_locator.remove(obj);
        d_dirtyGeom.remove(obj);
    }
    public void update(IGeomSource obj) {
        d_dirtyGeom.add(obj);
    }

    public GeomLocator getLocator() {
        updateDirty();
        return d_locator;
    }

    /** Update all dirty 3d objects. */
    public void updateDirty() {
        // update all dirty objects
        final ArrayList<IGeomSource> dirty = new ArrayList<IGeomSource> (d_dirtyGeom);
        // The loop runs over a snapshot and the set is cleared first. Objects marked dirty while
        // the loop runs therefore stay queued for the next flush instead of changing the set being
        // iterated.
        d_dirtyGeom.clear();
        for (final IGeomSource o : dirty)
            d_locator.update (o);
    }
}
