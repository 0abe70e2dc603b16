/*
 * Indexes IGeomSource objects for spatial search. Objects with finite bounds go into an R-tree.
 * Objects with null or infinite bounds go into a plain set, and every search reports them as
 * intersecting whatever the search test. update is a remove followed by an add, so changed bounds
 * are re-indexed. find walks the tree first and then the set, dropping objects that MerlinData
 * reports as invisible unless told to ignore visibility.
 */
package merlin.geom;

import java.util.Collection;
import java.util.Set;

import merlin.data.MerlinData;

import melvotra.geometry.AABox;
import melvotra.geometry.RTree;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Maps geometry to objects in the world.
 * <p>
 * This implementation is not thread-safe, so external locking should be used.
 */
public class GeomLocator
{
    private final RTree<IGeomSource> d_finite;
    private final Set<IGeomSource> d_infinite;
    private final MerlinData d_data;

    public GeomLocator(MerlinData data) {
        d_data = data;
        d_finite = new RTree<IGeomSource> (2, 16);
        d_infinite = new LinkedIdentityHashSet<IGeomSource> ();
    }

    public AABox getBounds() {
        return d_finite.getBoundingBox();
    }

    public void pauseCondensing() {
        d_finite.pauseCondensing();
    }
    public void resumeCondensing() {
        d_finite.resumeCondensing();
    }

    public void add(IGeomSource obj)
    {
	final AABox bounds = obj.getBounds();
	// A null bounds counts as infinite, so such objects are never placed in the tree.
	if (bounds != null && !bounds.isInfinite())
	    d_finite.insert(bounds, obj);
	else
	    d_infinite.add(obj);
    }
    public void add(Collection<? extends IGeomSource> toAdd)
    {
	for (IGeomSource add : toAdd)
	    add (add);
    }

    public boolean remove(IGeomSource obj)
    {
	pauseCondensing();
        boolean ok = true;
	// ok starts true, so &= leaves it equal to the set's result. The tree is searched only when
	// the object was not in the set, and the method returns true if either store held the object.
	ok &= d_infinite.remove(obj);
	if (!ok)
	    ok = d_finite.remove(obj);
	resumeCondensing();
	return ok;
    }
    public boolean remove(Collection<? extends IGeomSource> toRemove)
    {
	pauseCondensing();
        // Every object is still attempted after a failure. The result is false if any object was
        // found in neither store.
        boolean ok = true;
	for (IGeomSource remove : toRemove)
	    ok &= remove (remove);
	resumeCondensing();
	return ok;
    }

    public void update(IGeomSource obj)
    {
        // An object that was never indexed makes remove return false, and add then inserts it, so
        // update also works as a first insert.
        remove (obj);
        add (obj);
    }

    /**
     * Retrieves all indexed objects which intersect this search volume.
     * Visibility tests are applied before passing to results unless ignoreVisibility is true.
     * @param ignoreVisibility if true, ignore visibility test before returning result
     */
    public void find (ITest<AABox> test, IResult<? super IGeomSource> result, boolean ignoreVisibility)
    {
        // A HaltException thrown by the result's mark ends the whole search quietly. If it is
        // thrown during the tree search, the unbounded objects are not reported.
        try
        {
            find (test, result, d_finite, ignoreVisibility);
            // Unbounded objects bypass the test and are always reported with
            // Containment.INTERSECTS.
            find (result, d_infinite, ignoreVisibility);
        }
        catch (HaltException ex)
        {
        }
    }

    private void find (ITest<AABox> test, final IResult<? super IGeomSource> result, RTree<IGeomSource> tree, boolean ignoreVisibility)
    {
        IResult<? super IGeomSource> toUse = result;
        if (!ignoreVisibility)
	{
	    // The caller's result is wrapped so that invisible elements are filtered out before it
	    // sees them.
	    toUse = new IResult<IGeomSource> () {
		    @Override
		    public void mark(IGeomSource elem, Containment test) throws HaltException
		    {
			if (!isVisible(elem))
			    return;
			result.mark(elem, test);
		    }
		};
	}
        tree.find (test, toUse);
    }

    private void find (IResult<? super IGeomSource> result, Set<IGeomSource> toCheck, boolean ignoreVisibility) throws HaltException
    {
        for (IGeomSource visual : toCheck)
        {
            if (!ignoreVisibility && !isVisible(visual))
                continue;
            result.mark(visual, Containment.INTERSECTS);
        }
    }

    private boolean isVisible(IGeomSource visual)
    {
        return d_data.isVisible(visual);
    }
}
