package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.data.DisplayFilter;
import merlin.data.MerlinData;
import merlin.geom.IGeomSource;
import merlin.mv.displays.scenefinders.ISceneFinder;

import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.EventChannel;
import melvotra.util.Events;

/**
 * Keeps one display per data object of getType(). The map is keyed by identity, so equal but
 * distinct objects get separate displays. Scenes are kept in step with the add, remove and change
 * events.
 */
public abstract class AMerlinDispMgr<MerlinT extends IGeomSource, DispT extends IMerlinDisplay>
        implements IMerlinDispMgr {

    private final MerlinData d_md;

    private final ISceneFinder d_sceneFinder;

    protected abstract Class<MerlinT> getType();

    /**
     * Collects the displayable objects of all the given displays
     */
    protected List<IDisplayable> getDisplays(final Collection<DispT> objs) {
        // The capacity is only a lower bound, because each display may contribute several
        // displayables.
        final List<IDisplayable> displays = new ArrayList<IDisplayable>(
                objs.size());
        for (final IMerlinDisplay dispObj : objs) {
            final IDisplayable[] addlDisplays = dispObj.getDisplayObjs();
            displays.addAll(Arrays.asList(addlDisplays));
        }
        return displays;
    }

    /**
     * Actually adds the displays to the given Model Scene
     */
    protected void addDisplays(final ModelScene sc,
            final Collection<DispT> objs) {
        sc.addObjects(getDisplays(objs));
    }

    /**
     * Actually removes the displays from the given Model Scene
     */
    protected void removeDisplays(final ModelScene sc,
            final Collection<DispT> objs) {
        sc.removeObjects(getDisplays(objs));
    }

    /**
     * Actually takes care of updating the display
     *
     * @param displayObjs
     *            list of all the displays to be updated.
     */
    protected void updateDisplays(final ModelScene sc,
            final Collection<DispT> displayObjs) {
    }

    /**
     * Runs the full refresh for every known object, and also re-applies visibility and selection.
     */
    public void updateAll() {
        updateDisplays(getObjs());
    }

    /**
     * Maps the original objects to their displays. The display map is built
     * using all objects that are in the merlin data for the given type
     */
    private Map<MerlinT, DispT> d_dispMap = new IdentityHashMap<MerlinT, DispT>();

    public AMerlinDispMgr(final MerlinData md,
            final ISceneFinder sceneFinder) {
        d_md = md;
        d_sceneFinder = sceneFinder;
    }

    public MerlinData getData() {
        return d_md;
    }

    protected abstract DispT createDisplay(MerlinT obj);

    /**
     * Gets the display for the given object
     */
    public DispT getDisplay(final MerlinT obj) {
        return d_dispMap.get(obj);
    }

    public Collection<DispT> getDisplays() {
        return d_dispMap.values();
    }

    public Collection<MerlinT> getObjs() {
        return d_dispMap.keySet();
    }

    /**
     * Right now, we expect any displayed type to work with selection. This
     * means that the ancestors of all display types must be events. They should
     * only have to contain Events though if Composite=true
     */
    public void update(final Events events) {
        final Collection<EventChannel<MerlinT>> expectedUpdates = (Collection) events.getAffectedChannels(
                getType());
        for (final EventChannel<MerlinT> currEvent : expectedUpdates) {
            final Set<MerlinT> addedObjs = currEvent.getAddedObjs();
            final Set<MerlinT> removedObjs = currEvent.getRemovedObjs();

            // Additions run first because the changed-object pass looks up a display for each
            // object. An object added in the same event must already be in the map by then.
            addDisplays(addedObjs);
            removeDisplays(removedObjs);
            updateDisplays(currEvent);
        }
        // Filter changes are handled after the channels, so displays created in this batch are
        // re-evaluated too.
        if (updateVis(events)) {
            updateAllVisSel();
        }
    }

    /**
     * @return true if we have to update the visibility of all objects because a
     *         {@link DisplayFilter} changed
     */
    private boolean updateVis(final Events events) {
        final Collection<EventChannel<DisplayFilter>> expectedUpdates = (Collection) events.getAffectedChannels(
                DisplayFilter.class);
        for (final EventChannel<DisplayFilter> channel : expectedUpdates) {
            for (final Object change : channel.getChanges()) {
                // A change that is a Class names the type whose filter changed. A match on
                // getType() or any of its supertypes refreshes every display, so one match is
                // enough to return.
                if (change instanceof Class) {
                    final Class clazz = (Class) change;
                    if (clazz.isAssignableFrom(getType())) {
                        // don't need to go through each object
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void addDisplays(final Collection<? extends MerlinT> objs) {
        // An empty set returns before the scenes are queried.
        if (objs.isEmpty()) {
            return;
        }
        final ModelScene[] scenes = d_sceneFinder.getPossibleScenes();
        final Map<ModelScene, List<DispT>> tmpObjMap = new IdentityHashMap<ModelScene, List<DispT>>();
        for (final ModelScene scene : scenes) {
            tmpObjMap.put(scene, new ArrayList<DispT>(objs.size()));
        }
        // getScene must return one of getPossibleScenes(), otherwise the list lookup below yields
        // null.
        for (final IGeomSource obj : objs) {
            // Each object may be added only once. Its visibility and selection are set before it
            // is handed to any scene.
            assert !d_dispMap.containsKey(obj);
            final DispT dispObj = createDisplay((MerlinT) obj);
            dispObj.setVisible(d_md.isVisible(obj));
            dispObj.setSelected(d_md.selection.isSelected(obj));
            d_dispMap.put((MerlinT) obj, dispObj);
            // TODO: figure out some way to have multiple ModelScene's?
            tmpObjMap.get(d_sceneFinder.getScene(obj)).add(dispObj);
        }
        // Every possible scene receives one batch, which may be empty.
        for (final Map.Entry<ModelScene, List<DispT>> entry : tmpObjMap.entrySet()) {
            addDisplays(entry.getKey(), entry.getValue());
        }
    }

    private void removeDisplays(final Collection<? extends MerlinT> objs) {
        if (objs.isEmpty()) {
            return;
        }
        final List<IMerlinDisplay> displayObjs = new ArrayList<IMerlinDisplay>(
                objs.size());
        for (final IGeomSource obj : objs) {
            // Each removed object must have a display. The scene it went to is not recorded, so
            // removal is sent to every possible scene.
            final IMerlinDisplay dispObj = d_dispMap.remove(obj);
            assert dispObj != null;
            displayObjs.add(dispObj);
        }
        final ModelScene[] scenes = d_sceneFinder.getPossibleScenes();
        for (final ModelScene scene : scenes) {
            removeDisplays(scene, (Collection<DispT>) displayObjs);
        }
    }

    private void updateDisplays(final EventChannel<? extends MerlinT> event) {
        // Selection and visibility changes only need the flags re-applied. All other change types
        // get the full refresh, which re-applies the flags as well.
        final Object[] ANY_TYPE = new Object[] { MerlinData.SELECTION_CHANGED,
                MerlinData.VISIBILITY };
        final Set<? extends MerlinT> selectionChanges = event.getChangedObjs(
                ANY_TYPE);
        updateVisSel(selectionChanges);
        Set<? extends MerlinT> otherChanges = event.getChangedNotOfType(
                ANY_TYPE);
        updateDisplays(otherChanges);
    }

    /**
     * Every object must already have a display. update() runs before setVisSel.
     */
    protected void updateDisplays(final Collection<? extends MerlinT> objs) {
        for (final IGeomSource obj : objs) {
            final IMerlinDisplay dispObj = d_dispMap.get(obj);
            dispObj.update();
            final boolean isSelected = d_md.selection.isSelected((MerlinT) obj);
            dispObj.setVisSel(d_md.isVisible(obj), isSelected);
        }
    }

    /**
     * Updates visibilities and selections of all objects of this type. However,
     * it does not check to see whether any of these values have changed,
     * therefore the
     * {@link IMerlinDisplay#setVisSel(boolean, boolean)} must check if something
     * is necessary
     */
    public void updateAllVisSel() {
        // This relies on setVisSel ignoring unchanged values, because it touches every display.
        for (final Map.Entry<MerlinT, DispT> entry : d_dispMap.entrySet()) {
            updateVisSel(entry.getKey(), entry.getValue());
        }
    }

    private void updateVisSel(final Collection<? extends MerlinT> objs) {
        for (final IGeomSource obj : objs) {
            updateVisSel((MerlinT) obj, d_dispMap.get(obj));
        }
    }

    private void updateVisSel(final MerlinT obj, final DispT dispObj) {
        final boolean isSelected = d_md.selection.isSelected(obj);
        dispObj.setVisSel(d_md.isVisible(obj), isSelected);
    }
}
