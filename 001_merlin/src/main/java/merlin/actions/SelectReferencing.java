package merlin.actions;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoRooms;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;

/**
 * A selection command that selects all objects that reference a selected object.
 */
public class SelectReferencing extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(
			new SelectReferencing(), Intl.__("Select Referencing Objects"));
	
	public SelectReferencing() {
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}
	
	public void update(Events events) {
		// Enabled only when every selected object is one of these types; rooms are searched in run
		// but are not listed here.
		Class[] valids = new Class[] {Elevator.class, EgressDoor.class, 
				OccProfile.class, Behavior.class};
		setEnabled(MerlinApp.getApp().getData().selection.isExclusive(valids));
	}
	
	/** Selects all objects in the model that reference any selected object.*/
	public void run(MerlinApp app, MerlinData data) {
		data.beginWrite();
		try {
			// Each flag limits the search to the kinds of referenced object actually selected, so
			// unselected kinds skip their loops entirely.
			final boolean elevs = !data.selection.isDeepEmpty(Elevator.class);
			final boolean conns = !data.selection.isDeepEmpty(IEgressConnector.class);
			final boolean profs = !data.selection.isDeepEmpty(OccProfile.class);
			final boolean behavs= !data.selection.isDeepEmpty(Behavior.class);
			final boolean rooms = !data.selection.isDeepEmpty(EgressRoom.class);
			
			final Set newsel = new LinkedIdentityHashSet();
			// SelAsSet answers only contains(), which is all that getObjReferences calls on objs;
			// the referenced set is passed as null because only the referencing objects are
			// selected.
			getObjReferences(data, new SelAsSet(data), elevs, rooms, conns, profs, behavs,
					newsel, null);
			data.selection.set(newsel);
		} finally {
			data.endWrite();
		}
	}
	
	/**
	 * Gets references to a set of {@link IMerlinObj}s. All resulting elements are put
	 * into a set.
	 * 
	 * @param data The model.
	 * @param objs The set of objects to find.
	 * @param referencers If non-<code>null</code>, all referencing objects get added here.
	 * @param referenced If non-<code>null</code>, all referenced objects get added here.
	 */
	public static void getObjReferences(MerlinData data, Set<? extends IMerlinObj> objs, Set<? super IMerlinObj> referencers,
			Set<? super IMerlinObj> referenced) {
		// Searches every kind of reference, at the cost of walking both agents and behaviors.
		getObjReferences(data, objs, true, true, true, true, true, referencers, referenced);
	}
	
	/**
	 * Gets references to a set of {@link IMerlinObj}s. All resulting elements are put
	 * into a set.
	 * 
	 * @param data The model.
	 * @param objs The set of objects to find.
	 * @param elevs If <code>true</code>, search for {@link Elevator} references.
	 * @param rooms If <code>true</code>, search for {@link EgressRoom} references.
	 * @param conns If <code>true</code>, search for {@link EgressDoor} references.
	 * @param profs If <code>true</code>, search for {@link OccProfile} references.
	 * @param behavs If <code>true</code>, search for {@link Behavior} references.
	 * @param referencers If non-<code>null</code>, all referencing objects get added here.
	 * @param referenced If non-<code>null</code>, all referenced objects get added here.
	 */
	public static void getObjReferences(MerlinData data, Set<? extends IMerlinObj> objs,
			boolean elevs, boolean rooms, boolean conns, boolean profs, boolean behavs,
			Set<? super IMerlinObj> referencers, Set<? super IMerlinObj> referenced) {
		if (behavs || profs)
			for (EgressAgent agent : data.agents.getDeepMembers(EgressAgent.class)) {
				// Behavior and profile are both tested whichever of the two flags was set, so an
				// agent that references either is reported.
				final boolean refb = objs.contains(agent.getBehavior());
				final boolean refp = objs.contains(agent.getProfile());
				if (refb || refp) {
					if (referencers != null) referencers.add(agent);
					if (referenced != null && refb) referenced.add(agent.getBehavior());
					if (referenced != null && refp) referenced.add(agent.getProfile());
				}
			}
		
		// go through each behavior and check for references
		if (conns || elevs || rooms)
			for (Behavior behavior : data.behaviors.getDeepMembers(Behavior.class)) {
				// Any selected IEgressConnector is matched only against a behavior's exits, which
				// are typed as doors.
				if (conns) for (EgressDoor door : behavior.getExits()) {
					SelectReferencing.addReference(objs, referencers, referenced,
							behavior, door);
				}
				// Elevator and room references live in nested GotoElevators and GotoRooms members,
				// so the referencer added is the goto object, not the behavior.
				if (elevs) for (GotoElevators g : behavior.getDeepMembers(GotoElevators.class)) {
					for (Elevator elevator : g.getElevators()) {
						SelectReferencing.addReference(objs, referencers, referenced, 
								g, elevator);
					}
				}
				if (rooms) for (GotoRooms g : behavior.getDeepMembers(GotoRooms.class)) {
					for (EgressRoom room : g.getRooms()) {
						SelectReferencing.addReference(objs, referencers, referenced, 
								g, room);
					}
				}
			}
	}
	
	/**
	 * Adds nothing when the referent is absent from objs; the sets may receive the same object
	 * repeatedly, so they are expected to ignore duplicates.
	 */
	private static void addReference(Set<? extends IMerlinObj> objs, Set<? super IMerlinObj> referencers, 
			Set<? super IMerlinObj> referenced, IMerlinObj referrer, IMerlinObj referrent) {
		if (objs.contains(referrent)) {
			if (referencers != null) referencers.add(referrer);
			if (referenced != null) referenced.add(referrent);
		}
	}
	
	/** Wraps the current selection model to mimic a set containing all selected objects.*/
	private static class SelAsSet extends AbstractSet<IMerlinObj> {
		private final MerlinData d_data;
		
		public SelAsSet(final MerlinData data) { d_data = data; }
		
		/**
		 * iterator and size are never needed by the reference search; calling them throws.
		 */
		public Iterator<IMerlinObj> iterator() { throw new UnsupportedOperationException(); }
		
		public int size() { throw new UnsupportedOperationException(); }
		
		public boolean contains(Object obj) { return d_data.selection.isSelected(obj); };
	}
}
