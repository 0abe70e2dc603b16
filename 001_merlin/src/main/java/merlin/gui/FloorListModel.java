/*
 * Exposes the data's floors as a Swing list model backed by a SortCache built from getFloors,
 * which subclasses override to add extra items. As an event observer, update first fires removal
 * notices using the current cache's indexes. It then rebuilds the cache if the floor composite
 * reports children added, removed or changed. Last, it fires additions and changes using the new
 * cache's indexes. Index sets are collapsed into runs of contiguous indexes, so each run costs one
 * event.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractListModel;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.SortCache;

/**
 * Model for floor JLists
 */
public class FloorListModel extends AbstractListModel implements IEventObserver
{
    /**
     * Replaced as a whole by regenFloorCache, so indexes taken before a rebuild may not match it
     * afterwards.
     */
    private SortCache<Object> d_floorCache;
    private final MerlinData d_data;

    public FloorListModel(MerlinData data)
    {
        d_data = data;
        regenFloorCache();
    }

    public MerlinData getData()
    {
        return d_data;
    }

    private void regenFloorCache()
    {
        // Runs from the constructor, so an override of getFloors must not depend on subclass
        // instance fields, which are not yet set at that point.
        d_floorCache = new SortCache(getFloors(d_data));
    }

    private SortCache<Object> getFloorCache()
    {
        return d_floorCache;
    }

    /**
     * Overridable
     */
    protected Collection<?> getFloors(MerlinData data)
    {
        return data.floors.getMembers(Floor.class);
    }

    public Object getFloor(int i)
    {
        return getFloorCache().get(i);
    }

    @Override
    public Object getElementAt(int i)
    {
        return getFloor(i);
    }

    @Override
    public int getSize()
    {
        return getFloorCache().size();
    }

    @Override
    public void update(Events observable)
    {
        {
            // update removed rows
            SortedSet<Integer> ixes = new TreeSet();
            // Removed floors are looked up before the cache is rebuilt, while they still have
            // indexes in it.
            for (EventChannel channel : (Set<EventChannel>) (Set) observable.getAffectedChannels(Floor.class, new Class[0]))
                getIxes(ixes, channel.getRemovedObjs());
            List<int[]> intervals = getIntervals(ixes);

            // must remove in reverse order
            for (int i = intervals.size() - 1; i >= 0; i--)
            {
                // Going from the last interval back keeps earlier indexes valid: with runs [1,2]
                // and [5,5], removing 5 first leaves rows 1 to 2 where listeners expect them.
                int[] interval = intervals.get(i);
                fireIntervalRemoved(this, interval[0], interval[1]);
            }
        }

        {
            // see if floors added, removed or changed or floor order changed
            for (EventChannel channel : (Set<EventChannel>) (Set) observable.getAffectedChannels(FloorComposite.class, new Class[0]))
                if (channel.hasChangedObjs(MerlinData.CHILD_ADDED) ||
                    channel.hasChangedObjs(MerlinData.CHILD_REMOVED) ||
                    channel.hasChangedObjs(MerlinData.CHILDREN_CHANGED))
                {
                    // A single rebuild covers any number of matching channels.
                    regenFloorCache();
                    break;
                }
        }

        {
            // update for added and changed rows
            SortedSet<Integer> added = new TreeSet(), changed = new TreeSet();
            for (EventChannel channel : (Set<EventChannel>) (Set) observable.getAffectedChannels(Floor.class, new Class[0]))
            {
                // This runs after any rebuild, so added floors are found at their new positions.
                getIxes(added, channel.getAddedObjs());
                getIxes(changed, channel.getChangedObjs());
            }

            for (int[] interval : getIntervals(added))
                fireIntervalAdded(this, interval[0], interval[1]);

            for (int[] interval : getIntervals(changed))
                fireContentsChanged(this, interval[0], interval[1]);
        }
    }

    public int indexOf(Object obj)
    {
        return getFloorCache().indexOf(obj);
    }


    private void getIxes(Collection<Integer> ixes, Collection<? extends Floor> floors)
    {
        SortCache<Object> cache = getFloorCache();
        for (Floor floor : floors) ixes.add(cache.indexOf(floor));
    }

    /**
     * Split set of indexes into intervals of contiguous indexes.
     */
    private List<int[]> getIntervals(SortedSet<Integer> set)
    {
        // The shared empty list is immutable; callers only iterate over it.
        if (set.isEmpty()) return Collections.EMPTY_LIST;
        List<int[]> intervals = new ArrayList<int[]>();
        Iterator<Integer> iterator = set.iterator();
        // Walks the sorted indexes, extending the current run while each index is one more than
        // the last, so {1,2,3,7,8} gives [1,3] and [7,8].
        int min = iterator.next(), max = min;
        while (iterator.hasNext())
        {
            int ix = iterator.next();
            // A gap closes the current run and starts a new one at this index.
            if (ix != max + 1)
            {
                intervals.add(new int[] {min, max});
                min = ix;
            }
            max = ix;
        }
        intervals.add(new int[] {min, max});
        return intervals;
    }
}
