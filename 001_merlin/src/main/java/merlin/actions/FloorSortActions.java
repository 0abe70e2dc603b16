package merlin.actions;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.units.UnitDouble;
import melvotra.util.IObjectFilter;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * Helpers that keep egress components on the floor matching their height, creating groups and
 * floors as the floor-sort options allow.
 */
public class FloorSortActions
{
    public static Collection<IEgressComp> getSortableObjs(final MerlinData md,
            Collection<? extends IMerlinObj> objs)
    {
        // Drops every component already under a floor, leaving only components outside the floor
        // hierarchy as candidates for sorting.
        return MerlinUtil.flatten(objs, IEgressComp.class,
                new IObjectFilter<IEgressComp>()
                {
                    @Override
                    public boolean shouldFilter(IEgressComp obj)
                    {
                        return !md.hierarchy.isDescendent(md.floors, obj);
                    }
                });
    }
    
    public static void updateComponentFloors(MerlinData data, Collection<? extends IEgressComp> objs)
    {
        // When automatic floor selection is off, components stay where they are and nothing is
        // moved or created.
        if (!data.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR)) return;
        
        for (IEgressComp obj : objs)
            chooseFloor(data, obj);
        
        // Each component has already been given a floor above, which may have created floors, so
        // the current floor list is read afterwards.
        resortComponents(data, objs, data.floors.getMembers(Floor.class));
    }
    
    /** moves each object onto the floor it belongs to, if that floor is in the given floors */
    public static void resortComponents(MerlinData data,
            Collection<? extends IEgressComp> objs, Collection<? extends Floor> floors)
    {
        if (objs.isEmpty() || floors.isEmpty()) return;
        // A floor collection that is not a Set is copied into an identity set so that each
        // membership test below is a hash lookup.
        Set<Floor> floorset = (floors instanceof Set) ? (Set<Floor>)floors :
            new IdentityHashSet<Floor>(floors);
        // map of (floor, include-group) to corresponding group on that floor
        Map<Pair<Floor, Composite>, Composite> map = new LinkedIdentityHashMap<Pair<Floor, Composite>, Composite>();
        for (IEgressComp obj : objs)
        {
            Floor floor = findFloor(data, obj);
            // Only components whose height floor is one of the given floors and differs from the
            // floor above them are moved. A null floor is never in the set, so it is skipped.
            if (floorset.contains(floor) && getParentFloor(data, obj) != floor)
            {
                Composite moveToGroup = getMoveToGroup(data, floor, obj, map);
                // Appending at the current child count puts the moved object last in the target
                // group.
                ChangeGroupAction.move(data, Arrays.asList(obj), moveToGroup, moveToGroup.getChildren().size());
            }
        }
        // delete any groups that are empty
        Set<Composite> removed = new LinkedIdentityHashSet<Composite>();
        // Groups reached through the map may end up empty, for example an existing group that was
        // reused but received nothing, so they are collected and deleted in one step.
        for (Pair<Floor, Composite> oldnewpath : map.keySet())
            if (oldnewpath.v2.isEmpty()) removed.add(oldnewpath.v2);
        Delete.deleteAll(data, removed);
    }
    
    /**
     * Walks up the hierarchy to the nearest Floor ancestor and returns null if the object is not
     * under any floor.
     */
    private static Floor getParentFloor(MerlinData data, Object obj)
    {
        Object parent = data.hierarchy.getParent(obj);
        while (parent != null && !(parent instanceof Floor))
            parent = data.hierarchy.getParent(parent);
        return (Floor)parent;
    }
    
    /**
     * Find the target group for obj when moved onto the given floor newFloor.
     * Creates groups if necessary on newFloor, and remembers the new groups
     * in map
     * @param map records any new groups created
     * @return the target group
     */
    private static Composite getMoveToGroup(MerlinData data, Floor newFloor, IMerlinObj obj,
            Map<Pair<Floor, Composite>, Composite> map)
    {
        // The path runs from the root down to obj. The last entry, obj itself, is excluded by the
        // loop bound.
        Object[] path = data.hierarchy.getPath(obj);
        Composite targetGroup = newFloor;
        // no point in getting new group corresponding to obj, since it's gonna be moved later
        boolean strictAncestor = false;
        // Groups above and including the floor are skipped. Each group below the floor is mirrored
        // on newFloor, so a/b/obj on floor F1 ends up under a/b on newFloor.
        for (int i = 0; i < path.length-1; i++)
        {
            Object group = path[i];
            if (!strictAncestor)
            {
                // once we reach a floor, start tracking
                strictAncestor |= group instanceof Floor;
                continue;
            }
            
            Composite newGroup = getNewGroup(data, newFloor, targetGroup, (Composite)group, map);
            assert newGroup != null;
            targetGroup = newGroup;
        }
        return targetGroup;
    }
    
    private static Composite getNewGroup(MerlinData data, Floor newFloor, Composite parent,
            Composite group, Map<Pair<Floor, Composite>, Composite> map)
    {
        // Map keys pair the target floor with the source group, so several objects from one group
        // share a single mirrored group per floor.
        Composite newGroup = map.get(new Pair<Floor, Composite>(newFloor, group));
        if (newGroup == null)
        {
            // A group with the same name that already exists under the parent is reused before a
            // new one is created.
            newGroup = findGroup(parent, group.getName());
            if (newGroup == null)
            {
                newGroup = new GeomComposite(group.getName());
                // The undo entry is recorded before the add, so undoing deletes the new group.
                Undo.insertUndoEntry_delete(data, parent, newGroup);
                parent.add(newGroup);
            }
            map.put(new Pair<Floor, Composite>(newFloor, group), newGroup);
        }
        return newGroup;
    }
    
    private static Composite findGroup(Composite<?> parent, String name)
    {
        // Returns the first direct member whose name matches exactly, or null if there is none.
        for (Composite c : parent.getMembers(Composite.class))
            if (c.getName().equals(name)) return c;
        return null;
    }
    
    /** chooses a selection target for a new object
     * the selection target can be either a floor or a group on a floor
     */
    public static Composite chooseGroup(MerlinData data, IEgressComp obj)
    {
        Floor targetFloor = chooseFloor(data, obj);
        // prefer not to move the object if it already is on the target floor
        Floor parentFloor = getParentFloor(data, obj);
        // An object already on the target floor keeps its current parent group and is not moved.
        if (targetFloor == parentFloor)
            return (Composite)data.hierarchy.getParent(obj);
        else
            return targetFloor.getWorkingGeomGroup();
    }
    
    /**
     * Decides on a floor the given object should be associated with.
     * Determined from the object's parent and bounding boxes. If the object
     * is not in a floor, it is implicitly assigned to the active floor
     * @param obj obj to find the floor for
     * @return the floor a new object should be assigned to
     */
    public static Floor chooseFloor(MerlinData data, IEgressComp obj)
    {
        // With automatic selection on, a valid bounding box decides the floor from its minimum Z.
        // An object with an invalid box falls through to its parent floor or the active floor.
        boolean alsoOptimize = data.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR);
        
        if (alsoOptimize)
        {
            AABox box = obj.getBounds();
            if (box.isValid())
                return chooseFloor(data, new UnitDouble(box.getMinZ(), Geometry.LENGTH_UNIT));
        }
        
        Floor parentFloor = getParentFloor(data, obj);
        if (parentFloor != null) return parentFloor;
        
        return data.activeFloor();
    }
    
    public static Floor chooseFloor(MerlinData data, UnitDouble loc)
    {
        boolean genData = data.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR);
        // With automatic selection off, the active floor is always returned and no floor is
        // created or changed.
        if (!genData) return data.activeFloor();
        
        Floor[] surround = data.floors.getSurroundingFloors(loc);
        
        // determine which floor loc is intended for
        UnitDouble floorLoc = calcFloorLoc(data, surround, loc);
        
        // check for the empty model case
        if (isEmptyModel(data))
        {
            // For an empty model, the active floor's working Z is moved to floorLoc with undo, and
            // no new floor is created.
            List<Floor> undo = Arrays.asList(data.floors.getActive());
            Undo.insertUndoEntry_propRestore(data, undo, Floor.WORKING_Z);
            
            data.floors.getActive().setWorkingZ(floorLoc);
            
            return data.floors.getActive();
        }
        
        // A new floor is created at floorLoc only if the option allows it and no surrounding floor
        // lies within the minimum distance. Otherwise the nearest surrounding floor is used.
        if (shouldCreateNewFloor(data, floorLoc, surround))
            return NewFloor.createFloor(data, floorLoc, false, false);
        else
            return findFloor(surround);
    }
    /**
     * @return true if the model is empty, a single default floor at z=0
     * if there's anything besides one floor with members or if it's elevation
     * is not at zero (the default) then false is returned
     */
    @SuppressWarnings("unchecked")
    private static boolean isEmptyModel(MerlinData data)
    {
        final Class<IMerlinObj> cls = (Class)IMerlinObj.class;
        // The model counts as empty when the floors hold exactly one object in total and the
        // active floor sits at 0 m.
        return data.floors.getDeepMembers(cls).size() == 1 &&
            data.floors.getActive().getWorkingZ().equals(new UnitDouble(0, SI.METER));
    }
    
    private static boolean shouldCreateNewFloor(MerlinData data, UnitDouble floorLoc, Floor[] surround)
    {
        boolean createFloor = data.floorSortOptions.get(FloorSort.AUTO_CREATE_FLOOR);
        if (!createFloor) return false;
        
        // A null lower neighbour means there is no floor at or below the location, so a new one is
        // always wanted when creation is allowed.
        if (surround[0] == null) return true;
        
        // no floors within MIN_AUTO_FLOOR_DIST of floorLoc got here
        double minFloorDist = data.floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST).getValue(Geometry.LENGTH_UNIT);
        for (Floor fl : surround)
        if (fl != null && theUtil.lt(fl.getWorkingZ().diff(floorLoc).getValue(Geometry.LENGTH_UNIT), minFloorDist, 1e-06))
            return false;
        
        return true;
    }
    
    private static UnitDouble calcFloorLoc(MerlinData data, Floor[] surround, UnitDouble loc)
    {
        // The base is the floor below, or the floor above if there is none below. With no floors
        // at all, base is null and the next lines fail.
        Floor base = findFloor(surround);
        double height = loc.getValue(Geometry.LENGTH_UNIT);
        double baseHeight = base.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
        double heightDiff = height - baseHeight;
        double minFloorDist = data.floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST).getValue(Geometry.LENGTH_UNIT);
        // The height is rounded up to the grid first. With base 0, step 3 and loc 5.9999999, the
        // ceiling gives 6, which is within 1e-6, so 6 is used.
        double floorDiff = Math.ceil(heightDiff / minFloorDist) * minFloorDist;
        height = baseHeight + floorDiff;
        // if very close to the floor, then choose that instead
        if (theUtil.eq(loc.getValue(Geometry.LENGTH_UNIT), height, 1e-06))
            return new UnitDouble(height, Geometry.LENGTH_UNIT);
        else
        {
            // Otherwise the height is rounded down. With base 0, step 3 and loc 5, the result is
            // 3. Below the base it still floors: loc -1 gives -3.
            floorDiff = Math.floor(heightDiff / minFloorDist) * minFloorDist;
            height = baseHeight + floorDiff;
            return new UnitDouble(height, Geometry.LENGTH_UNIT);
        }
    }
    
    /**
     * @return the floor at the given height, or null if there are no floors
     */
    public static Floor findFloor(MerlinData data, UnitDouble height)
    {
        Floor[] surround = data.floors.getSurroundingFloors(height);
        return findFloor(surround);
    }
    
    private static Floor findFloor(Floor[] surround)
    {
        // surround[0] is taken first and surround[1] is the fallback. The result is null if both
        // are null.
        return surround[0] != null ? surround[0] : surround[1];
    }
    
    /**
     * Finds a floor for obj using only its bounding box.
     * If obj has no valid bounding box, the active floor is returned.
     */
    public static Floor findFloor(MerlinData data, IEgressComp obj)
    {
        AABox box = obj.getBounds();
        // An object without a valid bounding box is assigned to the active floor.
        if (!box.isValid()) return data.activeFloor();
        return findFloor(data, new UnitDouble(box.getMinZ(), Geometry.LENGTH_UNIT));
    }
}
