/*
 * Turns the floor list into a combo-box model whose entries start with three fixed items (add new,
 * show all, a separator) followed by the floors. Picking either of the first two runs that
 * action's UI hook instead of changing the selection, and the separator is ignored. Picking a
 * floor stores it, fires a change for its row and, unless suppressed, makes it the data's active
 * floor. When events report that the active floor changed, the selection is refreshed from the
 * data without writing it back.
 */
package merlin.gui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.ComboBoxModel;
import javax.swing.JSeparator;

import merlin.Intl;
import merlin.actions.NewFloor;
import merlin.actions.SetActiveFloor;
import merlin.actions.ShowAllFloors;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import melvotra.util.EventChannel;
import melvotra.util.Events;

/**
 * Model for floor input
 */
public class FloorComboModel extends FloorListModel implements ComboBoxModel
{
    /**
     * Held weakly, so once the floor has been garbage collected getSelectedItem returns null.
     */
    private WeakReference<Floor> d_selectedFloor;
    /**
     * A single permit guards setSelectedItem: a nested call made while a selection is in progress,
     * for example from listeners fired inside it, returns without doing anything.
     */
    private Semaphore d_lock = new Semaphore(1);

    public static final Object
        NEW_FLOOR_ITEM = Intl.__("<Add New...>"),
        SHOW_ALL_ITEM = Intl.__("<Show All>"),
        SEPARATOR = new JSeparator(JSeparator.HORIZONTAL);

    public FloorComboModel(MerlinData data)
    {
        super(data);
        updateSelectedFloor();
    }

    @Override
    protected Collection<?> getFloors(MerlinData data)
    {
        Collection<?> floors = super.getFloors(data);
        List<Object> newFloor = new ArrayList<Object>(floors.size() + 2);
        newFloor.add(NEW_FLOOR_ITEM);
        newFloor.add(SHOW_ALL_ITEM);
        newFloor.add(SEPARATOR);
        newFloor.addAll(floors);
        return newFloor;
    }

    @Override
    public Object getSelectedItem()
    {
        return d_selectedFloor.get();
    }

    @Override
    public void setSelectedItem(Object anObject)
    {
        setSelectedItem(anObject, true);
    }

    public void setSelectedItem(Object anObject, boolean notifyData)
    {
        if (anObject == NEW_FLOOR_ITEM) NewFloor.UI_HOOK.run();
        else if (anObject == SHOW_ALL_ITEM) ShowAllFloors.UI_HOOK.run();
        else if (anObject != SEPARATOR)
        {
            if (!d_lock.tryAcquire()) return;//prevent recursion
            d_selectedFloor = new WeakReference<Floor>((Floor)anObject);
            // The index counts the three leading fixed items, so the first floor sits at index 3.
            int ix = indexOf(d_selectedFloor.get());
            fireContentsChanged(this, ix, ix);
            // notifyData is false when the selection comes from the data itself, so the active
            // floor is not set again.
            if (notifyData) SetActiveFloor.setActiveFloor((Floor)anObject);
            d_lock.release();
        }
    }

    private void updateSelectedFloor()
    {
        setSelectedItem(getData().activeFloor(), false);
    }

    @Override
    public void update(Events observable)
    {
        super.update(observable);

        // One active-floor change among the FloorComposite channels is enough to refresh the
        // selection once.
        for (EventChannel channel : (Set<EventChannel>) (Set) observable.getAffectedChannels(FloorComposite.class, new Class[0]))
        {
            if (channel.hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED))
            {
                updateSelectedFloor();
                break;
            }
        }
    }
}
