package merlin.actions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.NewCompUtil;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.gui.MerlinComboBox;
import merlin.util.EgressDoorListCellRenderer;
import merlin.util.EgressDoorNameComparator;
import merlin.util.MerlinUtil;
import merlin.util.OccProfileListCellRenderer;
import merlin.util.OccProfileNameComparator;

import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IObjectFilter;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Deletes list of components
 */
public class Delete extends AMerlinOp implements IEventObserver
{
	/** icon for action */
	public static final Icon ICON = UIHook.loadIcon ("melvotra/gui/graphics/Delete16.gif");
	
	/** UI hook */
	public static final UIHook UI_HOOK = new UIHook 
		(
		new Delete(),
		Intl.__("&Delete..." + ',' + 'D' + ',' + "Delete selected objects"),
		ICON
		);
	
	static
		{
		// Delete and Backspace both trigger this action.
		UI_HOOK.putValue (Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke (KeyEvent.VK_DELETE, 0));
		UI_HOOK.putValue ("AcceleratorKey1", KeyStroke.getKeyStroke (KeyEvent.VK_BACK_SPACE, 0));
		}
	
	public Delete ()
		{
		// Listens to selection changes so the enabled state follows the selection.
		SelectionObserver.add (this, Object.class);
		update (null);
		}
	
	private boolean canDelete (MerlinData data)
		{
		return !data.selection.isEmpty();
		}

	/**
	 * enables the action whenever anything is selected
	 */
	@Override
	public void update (Events events)
		{
		setEnabled (canDelete (MerlinApp.getApp ().getData ()));
		}
	
	@Override
	public void run (MerlinApp app, MerlinData data)
		{
		// grab the list of objects
		Set<IMerlinObj> objs;
		data.beginRead ();
		try { objs = data.selection.getSelected (IMerlinObj.class); }
		finally { data.endRead (); }
		
		// delete it
		uiDelete (app, data, objs);
		}
	
	/**
	 * Deletes a selection of objects.
	 * @param app
	 * @param data
	 * @param objs 
	 */
	public static void uiDelete
		(
		MerlinApp app, 
		MerlinData data, 
		Collection<? extends IMerlinObj> objs
		) {
		app.beginWaitCursor ();
		try
			{
			// Stays empty unless the user gets through the confirm dialog and the replacement
			// dialogs.
			List<PropReplacement> propRepl = Collections.emptyList ();
			List<IEgressComp> newComps = new ArrayList<> ();

			// read phase: figure out the list of objects that need to be deleted
			Set<IMerlinObj> deleteList;

			// All decisions and dialogs happen under the read lock; writing starts only after it
			// is released.
			data.beginRead ();
			try
				{
				// get the list of objects, with all other deletile entities appended
					{
					deleteList = new LinkedIdentityHashSet<> (objs);
					getOtherDeletes (data, objs, deleteList);
					}

				// go over the list of objects, removing any roots:  a root cannot be deleted
				flattenRoots (data, deleteList);

				// prvent non delete-able objects from being put into the delete list
				try {removeNonDelObjs (data, deleteList);}
				catch (Exception e)
					{
					// show the error to the user instead of propagating it
					guiDialog.showInvalidEntryMessage (app.getActiveFrame (), e.getLocalizedMessage ());
					// An error is shown only when no object passed the check; in that case nothing
					// is deleted.
					return;
					}

				// based on the remaining list, figure out any auto delete members
				calcAutoDeletes (data, deleteList);

				// if the list is empty then just return
				if (deleteList.size () == 0) return;

				// append any additional children
				int numObjs = deleteList.size ();
					{
					// Count of children is added on top of the delete-set size, so a group of 3
					// children counts as 4 here; the group loop below takes the 1 back off.
					for (IMerlinObj iMerlinObj : deleteList) numObjs += data.hierarchy.getNumChildren (iMerlinObj);
					}

				// remove out any groups
				int numGroups = 0;
					{
					for (IMerlinObj iMerlinObj : deleteList)
						if (iMerlinObj instanceof Composite)
							{
							// A Composite was counted once as an object by the size above; it is
							// moved from the object count to the group count, so numObjs counts
							// only non-group objects plus children.
							--numObjs;
							++numGroups;
							}
					}

				// handle pluralization
				String strGroups = (numGroups == 1) ? Intl.__("1 group") : String.format (Intl.__("%d groups"), numGroups);
				// Says "1 object" only when exactly one non-group object remains after the group
				// adjustment.
				String msg = (numObjs == 1)
					? String.format (Intl.__("Are you sure you want to remove 1 object (%s)?"), strGroups)
					: String.format (Intl.__("Are you sure you want to remove %1$d objects (%2$s)?"), numObjs, strGroups);
				if (JOptionPane.showConfirmDialog
					(app.getActiveFrame (), msg, Intl.__("Remove?"), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
					{
					return;
					}

				// get property replacements for remaining objects that reference deleted ones
				try { propRepl = getReplacements (deleteList, app, data); } catch (CancelledException e) { return; }

				// handle elevators
					{
					Collection<Elevator> elevators = MerlinUtil.filter (deleteList, Elevator.class);
					if (!elevators.isEmpty ())
						{
						int answer = JOptionPane.showConfirmDialog (app.getActiveFrame (),
							Intl.__("Would you like to leave the discharge rooms of the deleted elevators?"),
							Intl.__("Leave Discharge Rooms?"), JOptionPane.YES_NO_CANCEL_OPTION);
						// Yes keeps the discharge rooms as plain rooms and doors; No deletes them;
						// Cancel or closing the dialog stops the delete.
						if (answer == JOptionPane.YES_OPTION)
							{
							for (Elevator elevator : elevators) convertElevatorDischargeComps (elevator, newComps);
							}
						else if (answer != JOptionPane.NO_OPTION) return;
						}
					}
				}
			finally {data.endRead ();}

			// write phase:  now everything should be good to go, delete phase
			data.beginWrite ();
			try
				{
				Undo.begin (Intl.__("Delete"));
				// Replacements run before the deletes so references move off the deleted objects
				// while those objects still exist, and all of it is in one undo step.
				for (PropReplacement propReplacement : propRepl) propReplacement.perform (data);
				// Runs inside the write lock and the open undo block; each delete records its own
				// undo entry first.
				deleteAll (data, deleteList);
				// Discharge room copies are added after the deletion, so they stand in for the
				// elevators' rooms rather than clash with them.
				NewCompUtil.addEgressComps (data, newComps);
				Undo.end (data);
				}
			finally {data.endWrite ();}

			// reset the occ name generator if no agents remain
			if (data.agents.getDeepMembers ().isEmpty ()) data.occNameGen.reset ();

			}
		finally {app.endWaitCursor ();}

		}

	private static void convertElevatorDischargeComps 
		(
		Elevator elevator, 
		List<IEgressComp> newComps
		) {
		ElevatorRoom dischargeRoom = elevator.getDischargeRoom ();
		EgressRoom egressRoom;
			{
			// The new room copies the name and model of the elevator discharge room.
			egressRoom = new EgressRoom (dischargeRoom.getName (), dischargeRoom.getModel ());
			newComps.add (egressRoom);
			}
		
		for (ElevatorDoor elevatorDoor : dischargeRoom.getElevatorDoors ())
			{
			// Each elevator door turns into a plain door with the same geometry, joined to the new
			// room in place of the discharge room.
			EgressDoor egressDoor = new EgressDoor
				(elevatorDoor.getName (), false,
				elevatorDoor.getRoom1 () == dischargeRoom ? egressRoom : elevatorDoor.getRoom1 (),
				elevatorDoor.getRoom2 () == dischargeRoom ? egressRoom : elevatorDoor.getRoom2 (),
				elevatorDoor.getGeom ());
			newComps.add (egressDoor);
			}
		}

	private static void getOtherDeletes
		(
		MerlinData data, 
		Collection<? extends IMerlinObj> objs, 
		Set<IMerlinObj> others
		) {
		// Entry points may add related objects to the set; because the set is by identity,
		// duplicates are not added twice.
		for (IMerlinObj obj : objs)
			{
			EntryPoint ep = EntryPointFactory.get (obj);
			ep.getOtherDeleteObjs (data, others, obj);
			}
		}

	/**
	 * remove any root groups that are included in the delete list and add their children in their place
	 * @param objs -- set to be pruned of roots
	 */
	private static void flattenRoots (MerlinData data, Set<IMerlinObj> objs)
		{
		// Only top-level objects are roots; a root is swapped for its children so its contents go
		// away while the root itself stays.
		for (IMerlinObj obj : data.getChildren ())
			{
			if (objs.contains (obj))
				{
				objs.remove (obj);
				objs.addAll (obj.getChildren ());
				}
			}
		}

	/**
	 * given a set of objects, hand them off to their entry point and determine if will disqualify deletion
	 * @param data
	 * @param objs
	 */
	private static void removeNonDelObjs (MerlinData data, Set<IMerlinObj> objs) throws Exception
		{
		Exception firstException = null;
		List<IMerlinObj> badObjs = new ArrayList<> ();

		// determine any objects that cannot be deleted
		for (IMerlinObj obj : objs)
			{
			try {EntryPointFactory.get (obj).checkDelete (data, obj, objs);}
			catch (Exception e)
				{
				// Only the first failure is kept for the message; every failing object is dropped
				// so the rest can still be deleted.
				if (firstException == null) firstException = e;
				badObjs.add (obj);
				}
			}
		// Removal is deferred until after the loop because objs is being iterated and is also
		// passed to each check.
		objs.removeAll (badObjs);

		// if anything failed and nothing is left to delete, rethrow the first failure
		if (firstException != null && objs.isEmpty ()) throw firstException;
		}

	/**
	 * takes the deletable list, "objs", and based on it, calculates any objects that should
	 * be auto-deleted.  Removes objects contained within the auto-delete group and appends
	 * the auto-delete group itself.
	 * @param data
	 * @param deleteSet
	 */
	private static void calcAutoDeletes (MerlinData data, Set<IMerlinObj> deleteSet)
		{
		Set<IMerlinObj> autoDeleteGroups = getAutoDeleteGroups (data, deleteSet);
		while (!autoDeleteGroups.isEmpty ())
			{
			// A group is absorbed when it is already marked or when every child is marked: its
			// children leave the set and the group alone stays, so it is deleted once as a whole.
			for (IMerlinObj group : autoDeleteGroups)
				if (deleteSet.contains (group) || deleteSet.containsAll (group.getChildren ()))
					{
					deleteSet.removeAll (group.getChildren ());
					deleteSet.add (group);
					}
			// Walks one level up: the next round tests the parents of the groups just found, so
			// nested auto-delete groups collapse bottom-up until no parent qualifies.
			autoDeleteGroups = getAutoDeleteGroups (data, autoDeleteGroups);
			}
		}

	private static Set<IMerlinObj> getAutoDeleteGroups (MerlinData data, Set<IMerlinObj> objs)
		{
		Set<IMerlinObj> parents = new LinkedIdentityHashSet<> ();
		for (IMerlinObj obj : objs)
			{
			// Assumes every object has a parent in the hierarchy; the parent is passed straight to
			// the entry point lookup.
			IMerlinObj parent = (IMerlinObj) data.hierarchy.getParent (obj);
			EntryPoint entryPoint = EntryPointFactory.get (parent);
			if (entryPoint.isAutoDeleteGroup (data, parent)) parents.add (parent);
			}
		return parents;
		}

	/**
	 * For all objects in `objs' call their entrypoint getOtherDeleteObjs to collect a list
	 * of objects that also shall be deleted.
	 * @param data
	 * @param objs
	 */
	public static Set<IMerlinObj> collectObjs (MerlinData data, Set<? extends IMerlinObj> objs)
		{
		Set<IMerlinObj> ret = new LinkedIdentityHashSet<> (objs);
		for (IMerlinObj obj : objs)
			{
			EntryPoint ep = EntryPointFactory.get (obj);
			// Objects with no entry point are kept in the result but add nothing.
			if (ep == null) continue;
			ep.getOtherDeleteObjs (data, ret, obj);
			}

		return ret;
		}

	public static void deleteAll (MerlinData data, Set<? extends IMerlinObj> objs)
		{
		// special undo hook for deleting doors effects all rooms [if any of the objects are rooms]
		Set<IEgressConnector> doors = new LinkedIdentityHashSet<> ();
		for (IMerlinObj obj : objs)
			{
			if (obj instanceof EgressRoom)
				{
				EgressRoom room = (EgressRoom) obj;
				for (IEgressConnector door : room.getDoors ()) doors.add (door);
				}
			}
		// Doors of deleted rooms are saved for undo before anything is removed, so restoring the
		// rooms also brings their doors back.
		if (!doors.isEmpty ()) Undo.insertUndoEntry_restore (data, doors);

		// XXX: maybe these should be rolled into the relevant entrypoints ...

		// reset the working group of floors whose working geom group is going away
		for (Floor floor : getDeletingWorkingGroups (data, objs))
			SetWorkingGroup.setWorkingGroup (data, floor, floor);

		// handle all the objects
		for (IMerlinObj obj : objs)
			{
			// retrieve the entry point and call it
			EntryPoint ep = EntryPointFactory.get (obj);
			// Objects with no entry point are skipped and get no undo entry.
			if (ep == null) continue;

			// perform the operation
			if (obj instanceof IBehaviorAction) Undo.insertUndoEntry_insert (data, obj);
			else Undo.insertUndoEntry_add (data, obj);
			ep.delete (data, obj);
			}
		}

	/**
	 * @param data
	 * @param objs
	 * @return the floors that are not being deleted but whose working geom group is being deleted
	 */
	private static List<Floor> getDeletingWorkingGroups (MerlinData data, Set<? extends IMerlinObj> objs)
		{
		List<Floor> floors = new ArrayList<> ();
		for (Floor floor : data.floors.getMembers (Floor.class))
			if (!selSetContains (data, objs, floor) 
				&& selSetContains (data, objs, floor.getWorkingGeomGroup ())) floors.add (floor);
		return floors;
		}

	/**
	 *
	 * @param mdat
	 * @param sel 
	 * @param from
	 * @return true if any object in the hierarchy starting at `from' is in the selection set `sel'
	 */
	private static boolean selSetContains (MerlinData mdat, Set<? extends IMerlinObj> sel, Object from)
		{
		// Walks from the object up through its parents; an object counts as deleted when it or any
		// ancestor is in the set.
		while (from != null)
			{
			if (sel.contains (from)) return true;
			from = mdat.hierarchy.getParent (from);
			}
		return false;
		}

	/**
	 * @param type
	 * @param objs
	 * @return the number of objects with the designated type
	 */
	private static int countTypes (Collection<?> objs, Class<?> type)
		{
		int num = 0;
		for (Object obj : objs)
			if (type.isInstance (obj))
				{
				++num;
				}
		return num;
		}

	/**
	 * @return the post-delete property replacement list
	 */
	public static List<PropReplacement> getReplacements 
		(
		Set<IMerlinObj> objs, 
		MerlinApp app, 
		MerlinData mdat
		) throws CancelledException
		{
		ArrayList<PropReplacement> cmds = new ArrayList<> ();
		getProfileRepl (objs, app, mdat, cmds);
		getBehaviorRepl (objs, app, mdat, cmds);
		getExitRepl (objs, app, mdat, cmds);
		getElevatorRepl (objs, app, mdat, cmds);
		getRoomRepl (objs, app, mdat, cmds);

		return cmds;
		}

	private static void getProfileRepl
		(
		final Set<IMerlinObj> objs, 
		MerlinApp app, 
		MerlinData mdat, 
		List<PropReplacement> cmds
		) throws CancelledException
		{
		Set<EgressAgent> agents = new LinkedIdentityHashSet<> ();
		Set<OccProfile> profiles = new IdentityHashSet<> ();

		// get the list of agents that are using profiles that are going to be deleted
		for (EgressAgent agent : mdat.agents.getDeepMembers (EgressAgent.class))
			{
			// Agents that are deleted themselves need no new profile.
			if (objs.contains (agent)) continue;
			OccProfile profile = agent.getProfile ();
			if (!objs.contains (profile)) continue;
			profiles.add (profile);
			agents.add (agent);
			}

		// this is the new profile
		OccProfile sel = null;

		// if there are any agents, show dialog
		if (!agents.isEmpty ())
			{
			// get list of profiles not to be deleted
			Collection<OccProfile> relProfiles = new LinkedIdentityHashSet<> (mdat.profiles.getDeepMembers (OccProfile.class));

			// if nothing is left, report it and cancel
			relProfiles.removeAll (objs);
			List<OccProfile> relProfiles2 = new ArrayList<> (relProfiles);
			Collections.sort (relProfiles2, new OccProfileNameComparator ());
			// With no profile left, the delete cannot continue, so it is cancelled after the
			// message.
			if (relProfiles2.size () == 0)
				{
				JOptionPane.showMessageDialog (app.getActiveFrame (),
					Intl.__("Some occupants are using the selected profiles and are unable to select new ones.\n" +
					"Either change their profiles manually or create a new profile and try again."),
					Intl.__("Profile in Use"), JOptionPane.ERROR_MESSAGE);
				throw CancelledException.INSTANCE;
				}

			// show a dialog
			guiDialog dlg = new guiDialog (app.getActiveFrame (), Intl.__("Profile in Use"), 9);
			dlg.getDialogPane ().setLayout (new GridBagLayout ());

			guiLabel txtLabel1 = new guiLabel (String.format (Intl.__(
				"%1$d selected profiles are being referenced by a total of %2$d occupants."),
				profiles.size (), agents.size ()));

			guiLabel txtLabel2 = new guiLabel (Intl.__("Reassign conflicted agents to:"));

			guiComboBox combo = new guiComboBox (relProfiles2);
			combo.setRenderer (new OccProfileListCellRenderer ());

			GridBagUtil.add (dlg.getDialogPane (), txtLabel1, 0, 0, 2, 1,
				12, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add (dlg.getDialogPane (), txtLabel2, 0, 1, 1, 1,
				6, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add (dlg.getDialogPane (), combo,     1, 1, 1, 1,
				6, 6, 0, 0, 2, 0.0, 0.0, GridBagConstraints.WEST);

			// Any dialog result other than 1 cancels the delete.
			if (dlg.doModal () != 1) throw CancelledException.INSTANCE;
			sel = (OccProfile) combo.getSelectedItem ();

			}

		// All affected agents get the same chosen profile.
		if (sel != null) cmds.add (new PropReplacement (EgressAgent.PROFILE, agents, sel));
		}

	@SuppressWarnings ("CodeBlock2Expr")
	private static void getBehaviorRepl
		(
		final Set<IMerlinObj> objs, 
		MerlinApp app, 
		MerlinData mdat, 
		List<PropReplacement> cmds
		) throws CancelledException
		{
		Set<EgressAgent> agents = new LinkedIdentityHashSet<> ();
		Set<Behavior> behaviors = new IdentityHashSet<> ();

		// get the list of agents that are using behaviors that are going to be deleted
		for (EgressAgent agent : mdat.agents.getDeepMembers (EgressAgent.class))
			{
			if (objs.contains (agent)) continue;
			Behavior behavior = agent.getBehavior ();
			if (!objs.contains (behavior)) continue;
			behaviors.add (behavior);
			agents.add (agent);
			}

		// this is the new behavior
		Behavior sel = null;

		// if there are any agents, show dialog
		if (!agents.isEmpty ())
			{
			// get list of behaviors not to be deleted
			IObjectFilter fl = new IObjectFilter<Behavior> ()
				{
				@Override
				public boolean shouldFilter (Behavior v)
					{
					return objs.contains (v);
					}
				};
			MerlinComboBox combo = new MerlinComboBox <Behavior> (mdat, Behavior.class, fl);
			// With no behavior left to choose, the delete cannot continue.
			if (combo.getModel ().getSize () <= 0)
				{
				JOptionPane.showMessageDialog (app.getActiveFrame (),
					Intl.__("Some occupants are using the selected behaviors and are unable to select new ones.\n" +
					"Either change their profiles manually or create a new profile and try again."),
					Intl.__("Profile in Use"), JOptionPane.ERROR_MESSAGE);
				throw CancelledException.INSTANCE;
				}

			// show a dialog
			guiDialog dlg = new guiDialog (app.getActiveFrame (), Intl.__("Behavior in Use"), 9);
			dlg.getDialogPane ().setLayout (new GridBagLayout ());

			guiLabel txtLabel1 = new guiLabel (String.format (Intl.__(
				"%1$d selected behaviors are being referenced by a total of %2$d occupants."),
				behaviors.size (), agents.size ()));

			guiLabel txtLabel2 = new guiLabel (Intl.__("Reassign conflicted agents to:"));

			GridBagUtil.add (dlg.getDialogPane (), txtLabel1, 0, 0, 2, 1,
				12, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add (dlg.getDialogPane (), txtLabel2, 0, 1, 1, 1,
				6, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add (dlg.getDialogPane (), combo,     1, 1, 1, 1,
				6, 6, 0, 0, 2, 0.0, 0.0, GridBagConstraints.WEST);

			if (dlg.doModal () != 1) throw CancelledException.INSTANCE;
			sel = (Behavior) combo.getSelectedItem ();

			}

		// All affected agents get the same chosen behavior.
		if (sel != null) cmds.add (new PropReplacement (EgressAgent.BEHAVIOR, agents, sel));
		}

	@SuppressWarnings ("CodeBlock2Expr")
	private static void getExitRepl
		(
		final Set<IMerlinObj> objs, 
		MerlinApp app, 
		MerlinData mdat, 
		List<PropReplacement> cmds
		) throws CancelledException
		{
		Set<Behavior> behaviors = new LinkedIdentityHashSet<> ();
		Set<EgressDoor> doors = new IdentityHashSet<> ();

		for (Behavior behavior : mdat.behaviors.getMembers (Behavior.class))
			{
			if (objs.contains (behavior)) continue;
			for (EgressDoor door : behavior.getExits ())
				if (objs.contains (door))
					{
					doors.add (door);
					behaviors.add (behavior);
					}
			}

		EgressDoor sel = null;
		if (!behaviors.isEmpty ())
			{
			guiDialog dlg = new guiDialog (app.getActiveFrame (), Intl.__("Door in Use"), 9);
			dlg.getDialogPane ().setLayout (new GridBagLayout ());

			guiLabel txtLabel1 = new guiLabel (String.format (Intl.__(
				"%1$d selected doors are being referenced by a total of %2$d behaviors."),
				doors.size (), behaviors.size ()));

			guiLabel txtLabel2 = new guiLabel (Intl.__("Re-route conflicted behaviors to:"));

			// build a list of doors not to be deleted
			Collection<EgressDoor> doorList = new LinkedIdentityHashSet<> (mdat.floors.getDeepMembers (EgressDoor.class));
			doorList.removeAll (objs);
			List<EgressDoor> doors2 = new ArrayList<> (doorList.size () + 1);
			// The null entry lets the user re-route to no door, which only removes the deleted
			// doors from each behavior. It is added before sorting, so the comparator must accept
			// null.
			doors2.add (null);
			doors2.addAll (doorList);
			Collections.sort (doors2, new EgressDoorNameComparator ());

			guiComboBox combo = new guiComboBox (doors2);
			combo.setRenderer (new EgressDoorListCellRenderer ());

			GridBagUtil.add (dlg.getDialogPane (), txtLabel1, 0, 0, 2, 1,
				12, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add (dlg.getDialogPane (), txtLabel2, 0, 1, 1, 1,
				6, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add (dlg.getDialogPane (), combo,     1, 1, 1, 1,
				6, 6, 0, 0, 2, 0.0, 0.0, GridBagConstraints.WEST);

			if (dlg.doModal () != 1) throw CancelledException.INSTANCE;
			sel = (EgressDoor) combo.getSelectedItem ();

			}

		// update all the behaviors
		if (!behaviors.isEmpty ())
			{
			List<Set<EgressDoor>> exits = new ArrayList<> (behaviors.size ());
			Map<Set<EgressDoor>, Set<EgressDoor>> doorSet = new HashMap<> ();
			for (Behavior behavior : behaviors)
				{
				// A fresh copy is edited, so the behavior's current exits stay untouched until the
				// replacement runs inside the undo block.
				Set<EgressDoor> exitSet = new IdentityHashSet<> (behavior.getExits ());
				exitSet.removeAll (doors);
				if (sel != null) exitSet.add (sel);
				// The same exit set is shared between behaviors whose resulting sets are equal,
				// e.g. two behaviors that both end with {doorA, sel} get one set instance. The map
				// key is looked up by the set's own equality.
				Set<EgressDoor> realExitSet = doorSet.get (exitSet);
				if (realExitSet == null)
					{
					doorSet.put (exitSet, exitSet);
					realExitSet = exitSet;
					}
				exits.add (realExitSet);
				}
			// One list entry per behavior, in the set's iteration order, matching perform.
			cmds.add (new PropReplacement (Behavior.PROP_EXITS, behaviors, exits));
			}

		}

	@SuppressWarnings ("CodeBlock2Expr")
	private static void getElevatorRepl
		(
		final Set<IMerlinObj> objs, 
		MerlinApp app, 
		MerlinData mdat, 
		List<PropReplacement> cmds
		) throws CancelledException
		{
		Set<GotoElevators> behaviors = new LinkedIdentityHashSet<> ();
		Set<Elevator> elevators = new IdentityHashSet<> ();

		for (GotoElevators behavior : mdat.behaviors.getDeepMembers (GotoElevators.class))
			{
			if (objs.contains (behavior)) continue;
			for (Elevator elevator : behavior.getElevators ())
				if (objs.contains (elevator))
					{
					elevators.add (elevator);
					behaviors.add (behavior);
					}
			}

		Elevator sel = null;
		if (!behaviors.isEmpty ())
			{
			guiDialog dlg = new guiDialog (app.getActiveFrame (), Intl.__("Elevator in Use"), 9);
			dlg.getDialogPane ().setLayout (new GridBagLayout ());

			// build a list of elevators not to be deleted
			IObjectFilter fl = new IObjectFilter<Elevator> ()
				{
				@Override
				public boolean shouldFilter (Elevator v)
					{
					return objs.contains (v);
					}
				};

			MerlinComboBox<Elevator> combo = new MerlinComboBox<Elevator> (mdat, Elevator.class, fl)
				{
				@Override
				protected List<Elevator> getItems (MerlinData data)
					{
					List<Elevator> items = super.getItems (data);
					// A null first entry gives a "[None]" choice; choosing it only strips the
					// deleted elevators from each behavior.
					items.add (0, null);
					return items;
					}
				};
			combo.setNullName (Intl.__("[None]"));

			String txtStr = String.format
				(Intl.__("%1$d selected elevators are being referenced by a total of %2$d behaviors."),
				elevators.size (), behaviors.size ());

			GridBagHelper gbh = new GridBagHelper (dlg.getDialogPane ());
			gbh.addRow (txtStr, 0);
			gbh.addRow (Intl.__("Re-route conflicted behaviors to:"), combo);
			gbh.finalizeRows ();

			if (dlg.doModal () != 1) throw CancelledException.INSTANCE;
			sel = (Elevator) combo.getSelectedItem ();

			}

		// update all the behaviors
		if (!behaviors.isEmpty ())
			{
			List<Set<Elevator>> exits = new ArrayList<> (behaviors.size ());
			Map<Set<Elevator>, Set<Elevator>> elevatorSet = new HashMap<> ();
			for (GotoElevators behavior : behaviors)
				{
				Set<Elevator> exitSet = new IdentityHashSet<> (behavior.getElevators ());
				exitSet.removeAll (elevators);
				if (sel != null) exitSet.add (sel);
				Set<Elevator> realExitSet = elevatorSet.get (exitSet);
				if (realExitSet == null)
					{
					elevatorSet.put (exitSet, exitSet);
					realExitSet = exitSet;
					}
				exits.add (realExitSet);
				}
			cmds.add (new PropReplacement (GotoElevators.PROP_ELEVATORS, behaviors, exits));
			}

		}

	@SuppressWarnings ("CodeBlock2Expr")
	private static void getRoomRepl
		(
		final Set<IMerlinObj> objs, 
		MerlinApp app, 
		MerlinData mdat, 
		List<PropReplacement> cmds
		) throws CancelledException
		{
		Set<GotoRooms> behaviors = new LinkedIdentityHashSet<> ();
		Set<EgressRoom> rooms = new IdentityHashSet<> ();

		// build two lists: 1) rooms that are going to be deleted, 2) behaviors that reference them
		for (GotoRooms behavior : mdat.behaviors.getDeepMembers (GotoRooms.class))
			{
			if (objs.contains (behavior)) continue;
			for (EgressRoom room : behavior.getRooms ())
				if (objs.contains (room))
					{
					rooms.add (room);
					behaviors.add (behavior);
					}
			}

		EgressRoom sel = null;
		if (!behaviors.isEmpty ())
			{
			guiDialog dlg = new guiDialog (app.getActiveFrame (), Intl.__("Room in Use"), 9);
			dlg.getDialogPane ().setLayout (new GridBagLayout ());

			// build a list of rooms not to be deleted
			IObjectFilter fl = new IObjectFilter<EgressRoom> ()
				{
				@Override
				public boolean shouldFilter (EgressRoom v)
					{
					return objs.contains (v);
					}
				};

			MerlinComboBox<EgressRoom> combo = new MerlinComboBox<EgressRoom> (mdat, EgressRoom.class, fl)
				{
				@Override
				protected List<EgressRoom> getItems (MerlinData data)
					{
					List<EgressRoom> items = super.getItems (data);
					// A null first entry gives a "[None]" choice; choosing it only strips the
					// deleted rooms from each behavior.
					items.add (0, null);
					return items;
					}
				};
			combo.setNullName (Intl.__("[None]"));

			String txtStr = String.format
				(Intl.__("%1$d selected rooms are being referenced by a total of %2$d behaviors."),
				rooms.size (), behaviors.size ());

			GridBagHelper gbh = new GridBagHelper (dlg.getDialogPane ());
			gbh.addRow (txtStr, 0);
			gbh.addRow (Intl.__("Re-route conflicted behaviors to:"), combo);
			gbh.finalizeRows ();

			if (dlg.doModal () != 1) throw CancelledException.INSTANCE;
			sel = (EgressRoom) combo.getSelectedItem ();

			}

		// remove the deleted rooms from each behavior's room set and use the new sets instead
		if (!behaviors.isEmpty ())
			{
			List<Set<EgressRoom>> exits = new ArrayList<> (behaviors.size ());
			Map<Set<EgressRoom>, Set<EgressRoom>> roomSet = new HashMap<> ();
			for (GotoRooms behavior : behaviors)
				{
				Set<EgressRoom> exitSet = new IdentityHashSet<> (behavior.getRooms ());
				exitSet.removeAll (rooms);
				if (sel != null) exitSet.add (sel);
				Set<EgressRoom> realExitSet = roomSet.get (exitSet);
				if (realExitSet == null)
					{
					roomSet.put (exitSet, exitSet);
					realExitSet = exitSet;
					}
				exits.add (realExitSet);
				}
			cmds.add (new PropReplacement (GotoRooms.PROP_ROOMS, behaviors, exits));
			}

		}

	public static class PropReplacement
		{
		public final Object propKey;
		public final Collection<? extends ICompElement> objs;
		public final List<?> replacements;

		/**
		 * Fills one copy of the value per object, e.g. 3 agents gives a list of 3 equal entries.
		 */
		public PropReplacement (Object propKey, Collection<? extends ICompElement> objs, Object replacement)
			{ this (propKey, objs, fill (replacement, objs.size ())); }

		public PropReplacement
			(Object propKey, Collection<? extends ICompElement> objs, List<?> replacements)
			{
			this.propKey = propKey;
			this.objs = objs;
			this.replacements = replacements;
			}

		private static List<?> fill (Object replacement, int size)
			{
			List<Object> list = new ArrayList<> (size);
			for (int i = 0; i < size; ++i) list.add (replacement);
			return list;
			}

		public void perform (MerlinData data)
			{
			// Old values are saved for undo before any property changes.
			Undo.insertUndoEntry_propRestore (data, objs, propKey);
			int i = 0;
			// The i-th replacement goes to the i-th object in iteration order, so both must have
			// the same size and order.
			for (ICompElement ice : objs) ice.setProperty (propKey, replacements.get (i++));
			}
		}

	}
