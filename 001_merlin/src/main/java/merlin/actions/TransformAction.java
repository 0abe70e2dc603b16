package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.IGeomSource;
import merlin.util.MerlinUtil;

import melvotra.util.IObjectFilter;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.theUtil;

public class TransformAction extends AMerlinOp
{

/***
 * There is no default run behavior.
 */
@Override
public void run(MerlinApp app, MerlinData data)
{
}
public static Collection<IGeomSource> getGeom(Collection<? extends IMerlinObj> validObjs)
{
	return MerlinUtil.flatten(validObjs, IGeomSource.class);
}

public static Set<IMerlinObj> getValidObjs(MerlinData data)
{
	// grab all selected objects
	Set<IMerlinObj> validObjs = data.selection.getSelected(IMerlinObj.class);
	
	// replace root comps with their members
	flattenRoots(data, validObjs);
	
	// convert elevator comps selected as children to top parent
	modifySelElevatorComponents(data, validObjs);

	// Composites holding no geometry and objects that are not geometry sources are dropped, since
	// they have nothing to transform.
	return MerlinUtil.filter(validObjs, IMerlinObj.class, new IObjectFilter<IMerlinObj>()
	{
		@Override
		public boolean shouldFilter(IMerlinObj entity)
		{
			if (entity instanceof Composite)
			{
				return ((Composite)entity).getDeepMembers(IGeomSource.class).isEmpty();
			}
			else
				return !(entity instanceof IGeomSource);
		}
	});
}

/**
 * Replaces selected root composites with their members.
 * @param validObjs
 */
private static void flattenRoots(MerlinData data, Set<IMerlinObj> validObjs)
{
	List<IMerlinObj> outObjs = new ArrayList<>();
	List<IMerlinObj> rootsToRemove = new ArrayList<>();
	
	for (IMerlinObj obj : validObjs)
		flattenRoots(data, obj, outObjs, rootsToRemove);
	
	// Removal and addition happen after the loop because the set cannot change while it is
	// iterated.
	validObjs.removeAll(rootsToRemove);
	validObjs.addAll(outObjs);
}

/**
 * (Recursive function.)  Replaces a root composite with its members; members that are
 * root composites themselves are replaced in turn.
 * 
 * This proc returns true if comp was a root comp.
 * @param outObjs - results list
 * @param rootsToRemove - comp roots removed from selection
 */
private static boolean flattenRoots(MerlinData data, IMerlinObj comp, List<IMerlinObj> outObjs, List<IMerlinObj> rootsToRemove)
{
	if (comp instanceof Composite)
	{
		Composite composite = (Composite)comp;
		if (isDuplicateRoot(data, composite))
		{
			rootsToRemove.add(composite);
			Collection<? extends ICompElement> members = composite.getMembers();
			// flatten child root comps recursively
			for (ICompElement childComp : members)
			{
				// A member that is itself a floor or data-root child is expanded in place instead
				// of being added whole.
				boolean singleRoot = flattenRoots(data, childComp, outObjs, rootsToRemove);
				if (!singleRoot)
					outObjs.add((IMerlinObj)childComp);
			}
			return true;
		}
	}
	return false;
}

/**
 * Returns true if composite is a floor or a direct child of the data root.
 * @param data
 * @param composite
 * @return
 */
private static boolean isDuplicateRoot(MerlinData data, Composite composite)
{
	if (composite instanceof Floor)
		return true;
	boolean isDataRoot = data.getChildren().contains(composite);
	return isDataRoot;
}

/**
 * Removes selected elevator rooms and doors, and adds their elevator when all of its rooms are selected.
 * @param data
 * @param validObjs
 */
private static void modifySelElevatorComponents(MerlinData data,
		Set<IMerlinObj> validObjs)
{
	Set<Elevator> selElevs = new IdentityHashSet<>();
	List<IMerlinObj> removeObjs = new ArrayList<>();
	
	for (IMerlinObj entity : validObjs)
	{
		// A door is replaced by its elevator only when every room of that elevator is selected;
		// otherwise the door is just dropped from the selection.
		if (entity instanceof ElevatorDoor)
		{
			removeObjs.add(entity);
			// Assumes a door's parent is an elevator room whose parent is an elevator; any other
			// hierarchy throws ClassCastException.
			ElevatorRoom room = (ElevatorRoom)data.hierarchy.getParent(entity);
			Elevator elevator = (Elevator)data.hierarchy.getParent(room);
			if (validObjs.containsAll(elevator.getDeepMembers(ElevatorRoom.class)))
			{
				selElevs.add(elevator);
			}
		}
		else if (entity instanceof ElevatorRoom)
		{
			removeObjs.add(entity);
			Elevator elevator = (Elevator)data.hierarchy.getParent(entity);
			if (validObjs.containsAll(elevator.getDeepMembers(ElevatorRoom.class)))
			{
				selElevs.add(elevator);
			}
		}
	}
	validObjs.removeAll(removeObjs);
	validObjs.addAll(selElevs);
}

/**
 * Transform a list of components.
 * @param app
 * @param data
 * @param validObjs
 * @param copyCount
 * @param transformMxes matrices to transform set of objects
 */
public static void transform(MerlinApp app, MerlinData data, Collection<? extends IMerlinObj> validObjs, int copyCount, Matrix4d... transformMxes)
{
	// Either a single move (no copies, one matrix) or exactly one matrix per copy.
	assert copyCount == 0 && transformMxes.length == 1 || transformMxes.length == copyCount;
	if (copyCount == 0)
	{
		// Restore state is recorded before any geometry changes so undo returns the original
		// positions.
		Undo.insertUndoEntry_restore(data, MerlinUtil.flatten(validObjs, IRestorable.class));
		List<EgressRoom> toSub = new ArrayList<EgressRoom>();
		for (final IGeomSource entity : getGeom(validObjs))
		{
			entity.setGeom(entity.getGeom().transform(transformMxes[0], false));
			
			// sub immediately after translation
			if (entity instanceof EgressRoom)
			{
				toSub.add((EgressRoom)entity);
			}
		}
		// Moved rooms are subtracted from their new neighbours but never from each other.
		SubtractAction.subtract(app, data, toSub);
		FloorSortActions.updateComponentFloors(data, FloorSortActions.
				getSortableObjs(data, validObjs));
	}
	else
	{
		List<List<IMerlinObj>> copies = new ArrayList<>(copyCount);
		int i = 0;
		for (Matrix4d mx : transformMxes)
		{
			List<IMerlinObj> copyList = new ArrayList<IMerlinObj>(validObjs.size());
			copies.add(copyList);
			i++;
			// Copies are numbered from 1, e.g. a room named Lobby becomes "Lobby (Copy 2)" in the
			// second set.
			String nameAddition = String.format(Intl.__(" (Copy %s)"), i);
			
			for (IMerlinObj comp : validObjs)
			{
				IMerlinObj copiedComp = copy(data, comp, mx);
				
				// update name if named
				if (copiedComp instanceof INamed)
				{
					String name = ((INamed)copiedComp).getName();
					String newName = name + nameAddition;
					((INamed)copiedComp).setName(newName);
				}
				
				Composite oldParent = (Composite)data.hierarchy.getParent(comp);
				// Undoing the insertion deletes the copy from the same parent as its source.
				Undo.insertUndoEntry_delete(data, oldParent, copiedComp);
				
				oldParent.add((ICompElement)copiedComp);
				copyList.add(copiedComp);
			}
			
			Collection<EgressRoom> rooms = MerlinUtil.flatten(copyList, EgressRoom.class);
			for (EgressRoom room : rooms)
				room.setColor(theUtil.newRandomColor());
		}
		
		List sortable = new ArrayList<>();
		for (List<IMerlinObj> list : copies)
			sortable.addAll(FloorSortActions.getSortableObjs(data, list));
		
		// Floors are assigned for all copies before subtraction, so subtraction works on final
		// floor membership.
		FloorSortActions.updateComponentFloors(data, sortable);
		
		// subtract each copy set together with the later ones from the rooms around them
		for (int j = 0; j < copies.size(); j++)
		{
			List<IMerlinObj> subjectSet = new ArrayList<IMerlinObj>(copies.get(j));
			for (int k = j + 1; k < copies.size(); k++)
			{
				subjectSet.addAll(copies.get(k));
			}
			
			SubtractAction.subtract(app, data, MerlinUtil.flatten(subjectSet, EgressRoom.class));
		}
		
		// set new selection to transformed components
		data.selection.clear();
		for (List<IMerlinObj> objList : copies)
		{
			for (IMerlinObj obj : objList)
			{
				// only select copies that are still in the hierarchy
				if (data.hierarchy.getParent(obj) != null)
					data.selection.select(obj);
			}
		}
	}
}

private static IMerlinObj copy(MerlinData data, IMerlinObj comp, Matrix4d mx)
{
	if (comp instanceof Elevator)
		return copyElevator((Elevator)comp, mx);
	else
		return copyNonElevator(data, comp, mx);
}

private static IMerlinObj copyNonElevator(MerlinData data, IMerlinObj comp, Matrix4d mx)
{
	if (comp instanceof Composite)
	{
		Composite composite = (Composite)comp;
		
		Composite comp_ = (Composite)composite.clone();
		// The clone is emptied so its members are replaced by transformed copies instead of shared
		// with the source.
		comp_.clear();
		
		// copy all children
		Collection<? extends ICompElement> members = composite.getMembers();
		for (ICompElement member : members)
		{
			comp_.add((ICompElement)copy(data, member, mx));
		}
		return comp_;
	}
	else
	{
		assert comp instanceof IGeomSource;
		IGeomSource comp_ = (IGeomSource)((IGeomSource)comp).clone();
		
		comp_.setGeom(comp_.getGeom().transform(mx, false));
		
		return (IMerlinObj)comp_;
	}
}

private static Elevator copyElevator(Elevator comp, Matrix4d mx)
{
	Elevator elevator_ = (Elevator)comp.clone();
	
	// Maps each source room to its copy, so the discharge room and the priority list can point at
	// the copied rooms.
	Map<ElevatorRoom, ElevatorRoom> roomMap = new LinkedIdentityHashMap<ElevatorRoom, ElevatorRoom>();
	
	// transform children and then add them to new elevator
	Collection<ElevatorRoom> rooms = comp.getMembers(ElevatorRoom.class);
	for (ElevatorRoom room : rooms)
	{
		// transform geom of room
		ElevatorRoom room_ = (ElevatorRoom)room.clone();
		room_.setGeom(room_.getGeom().transform(mx, false));
		
		// transform doors of room
		Collection<ElevatorDoor> doors = MerlinUtil.filter(room_.getDoors(), ElevatorDoor.class);
		for (ElevatorDoor door : doors)
		{
			// The doors come from the cloned room, so moving them here affects the copy's doors.
			door.setGeom(door.getGeom().transform(mx, false));
		}
		
		// add room to new elevator
		roomMap.put(room, room_);
		elevator_.add(room_);
		elevator_.setLevelData(room_, comp.getLevelData(room));
	}
	// A discharge room outside the elevator's members maps to null.
	elevator_.setDischargeRoom(roomMap.get(comp.getDischargeRoom()));

	// transform priority
	if (!comp.getLevelPriority().isEmpty())
	{
		// map original rooms to new copies
		List<ElevatorRoom> priority = comp.getLevelPriority();
		List<ElevatorRoom> priority_ = new ArrayList<>(priority.size());
		for (ElevatorRoom room : priority)
		{
			priority_.add(roomMap.get(room));
		}
		
		elevator_.setLevelPriority(priority_);
	}
	
	return elevator_;
}

}
