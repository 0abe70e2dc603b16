/*
 * Keeps a set of handles for every selected IManipulatable in step with data events, registering
 * each handle with geomLocation, and runs one handle drag at a time through a Manipulator.
 * update() sorts event objects into lists to add, remove and refresh, then rebuilds caches and
 * repairs the current and selected handle. A drag follows the order selectHandle, startManip,
 * moveHandle any number of times, then finishManip; the drag steps run as worker ops on the data
 * model. The map, the selected handle and d_currManip are shared between the calling thread and
 * those worker ops.
 */
package merlin.manip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.FloorSortActions;
import merlin.actions.SubtractAction;
import merlin.actions.Undo;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.GeomLocation;
import merlin.util.MerlinProps;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * this class allows users to modify geometry objects using handles attached to the selected objects.
 * handles are moved by the user to modify the attached objects' position.
 */
public class HandleManip extends MerlinProps implements IEventObserver {

	public static final Object HANDLE_SELECTED = "HandleManip.HANDLE_SELECTED";
	public static final Object MANIP_STARTED = "HandleManip.MANIP_STARTED";
	public static final Object MANIP_FINISHED = "HandleManip.MANIP_FINISHED";
	public static final Object HANDLE_MOVED = "HandleManip.HANDLE_MOVED";

	/**
	 * Keyed by reference identity, so two objects that are equal but distinct each get their own
	 * cache.
	 */
	private Map<IManipulatable, HandleCache> d_manipMap = new IdentityHashMap<IManipulatable, HandleCache>();
	private IHandle d_selectedHandle = null;
	/**
	 * Volatile because it is set by startManip on the calling thread and cleared inside end() from
	 * a worker op; readers copy it to a local first so it cannot change under them.
	 */
	private volatile Manipulator d_currManip = null;

	public HandleManip() {
		// Registering here is what makes update receive every event batch from the data model.
		MerlinApp.getApp().getData().getEvents().addObserver(this);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void update(Events evs) {
		MerlinSelectionModel selection = MerlinApp.getApp().getData().selection;

		// first identify all the objects that we need to create handles for,
		// and the ones we need to discard the handles for. then we can cleanly iterate over the 'add' list,
		// and the 'remove' lists.
		List<IManipulatable> toAdd = new ArrayList<IManipulatable>();
		List<IManipulatable> toRemove = new ArrayList<IManipulatable>();
		List<IManipulatable> toRefresh = new ArrayList<IManipulatable>();

		boolean currHandleRemoved = false;
		boolean selectedHandleRemoved = false;

		for (EventChannel chan : (Set<EventChannel>) (Set) evs.getAffectedChannels(IManipulatable.class)) {
			for (IManipulatable obj : (Set<IManipulatable>) (Set) chan.getAddedObjs()) {
				if (selection.isSelected(obj)) {
					toAdd.add(obj);
				}
			}

			for (IManipulatable obj : (Set<IManipulatable>) (Set) chan.getRemovedObjs()) {
				if (d_manipMap.containsKey(obj)) {
					toRemove.add(obj);
				}
			}

			// A selection change either adds or drops handles; removals run before additions
			// below, so an object in both lists ends up with a fresh cache.
			for (IManipulatable obj : (Set<IManipulatable>) (Set) chan.getChangedObjs(MerlinData.SELECTION_CHANGED)) {
				if (selection.isSelected(obj)) {
					toAdd.add(obj);
				} else {
					toRemove.add(obj);
				}
			}

			// Non-selection changes only matter for selected objects; ones with no cache yet are
			// skipped in the refresh loop.
			for (IManipulatable obj : (Set<IManipulatable>) (Set) chan.getChangedNotOfType(MerlinData.SELECTION_CHANGED)) {
				if (selection.isSelected(obj)) {
					toRefresh.add(obj);
				}
			}
		}

		GeomLocation gl = md().geomLocation;

		for (IManipulatable obj : toRemove) {
			HandleCache manCache = d_manipMap.remove(obj);
			if (manCache == null) {
				continue;
			}

			for (IHandle handle : manCache.getHandles()) {
				gl.remove(handle);
				// Records whether the handle being dragged is gone, so the drag can be stopped
				// after all lists are handled.
				currHandleRemoved |= d_currManip != null && handle == d_currManip.d_currentHandle; // a handle is dead. lets stop the current op.
				selectedHandleRemoved |= handle == d_selectedHandle;
			}
		}

		for (IManipulatable obj : toAdd) {
			if (d_manipMap.containsKey(obj)) {
				continue;
			}

			HandleCache manCache = new HandleCache(obj);

			d_manipMap.put(obj, manCache);
			for (IHandle handle : manCache.getHandles()) {
				gl.add(handle);
			}
		}

		for (IManipulatable obj : toRefresh) {
			HandleCache manCache = d_manipMap.get(obj);
			if (manCache == null) {
				continue;
			}

			// While an object is being dragged its handles are only moved in place, which keeps
			// d_currentHandle valid for the running Manipulator.
			if (d_currManip != null && manCache.getHandles().contains(d_currManip.d_currentHandle)) {
				// if the object that changed is the object of the (one and only) active manipulator,
				// just update the position of the handles without messing around with adds and removes to geomlocation
				updateHandles(manCache);
			} else {
				// otherwise, we need to kill off the handles and create new ones.
				for (IHandle handle : manCache.getHandles()) {
					gl.remove(handle);
					currHandleRemoved |= d_currManip != null && handle == d_currManip.d_currentHandle; // a handle is dead. lets stop the current op.
					selectedHandleRemoved |= handle == d_selectedHandle;
				}

				// The old handles are taken out of geomLocation first, then the handle set is read
				// again after marking it dirty and added back.
				manCache.markHandlesDirty();

				for (IHandle handle : manCache.getHandles()) {
					gl.add(handle);
				}
			}
		}
		// The notifications below (MANIP_FINISHED, HANDLE_SELECTED and the event batch) are fired
		// between pause and resume.
		pause();

		// stopManip runs before the reselection so that selectHandle is not blocked by a drag
		// whose handle no longer exists.
		if (currHandleRemoved) {
			// the handle that was being manipulated got clobbered. stop the manipulation.
			stopManip();
		}

		// A rebuilt handle that equals the old one stays selected; if none matches, or the object
		// lost its cache, the selection becomes null.
		if (selectedHandleRemoved) {
			IHandle newHandle = null;

			assert d_selectedHandle != null;

			HandleCache cache = d_manipMap.get(d_selectedHandle.getAttachedObj());
			if (cache != null) {
				for (IHandle handle : cache.getHandles()) {
					if (handle.equals(d_selectedHandle)) {
						newHandle = handle;
						break;
					}
				}
			}
			selectHandle(newHandle);
		}
		firePropChanged(evs);
		resume();
	}

	public HandleCache getHandles(IManipulatable data) {
		return d_manipMap.get(data);
	}

	public IHandle getSelectedHandle() {
		return d_selectedHandle;
	}

	public boolean isManipStarted() {
		return d_currManip != null;
	}

	/**
	 * Returns true when no drag is running, so callers only see false after a rejected move.
	 */
	public boolean wasLastMoveValid() {
		final Manipulator currManip = d_currManip;
		return currManip != null ? currManip.d_lastMoveValid : true;
	}

	/**
	 * Ignored during a drag so the handle being moved cannot change.
	 */
	public void selectHandle(IHandle handle) {
		if (d_currManip != null) {
			// can't change the selection while manipulation is underway.
			return;
		}

		d_selectedHandle = handle;
		firePropChanged(HANDLE_SELECTED);
	}

	/**
	 * Does nothing without a selected handle or while a drag exists; d_currManip is set at once on
	 * this thread, so a second call is a no-op even before begin has run.
	 */
	public void startManip() {
		if (d_currManip != null || d_selectedHandle == null) {
			return;
		}

		final Manipulator newManip = new Manipulator(d_selectedHandle);
		d_currManip = newManip;
		final Object source = getCurrentSource();

		md().pushWorkerOp(new Runnable(){
			public void run() {
				newManip.begin(source);
			}
		});
	}

	/**
	 * The arguments reach modifyHandleLocation as (direction, origin, where); no move is queued
	 * while the Manipulator reports a move in progress.
	 */
	public void moveHandle(Point3d origin, Vector3d direction, Point3d where) {
		final Manipulator currManip = d_currManip;

		if (currManip == null) {
			return;
		}
		final Object source = getCurrentSource();
		if (!currManip.isMoving()) {
			md().pushWorkerOp(new Runnable(){
				public void run() {
					currManip.move(source, origin, direction, where);
				}
			});
		}
	}

	/**
	 * okay true commits the edit with an undo entry; false calls finish(false) and records no
	 * undo.
	 */
	public void finishManip(final boolean okay) {
		final Manipulator currManip = d_currManip;

		if (currManip == null) {
			return;
		}
		final Object source = getCurrentSource();

		md().pushWorkerOp(new Runnable() {
			public void run() {
				currManip.end(source, okay);
			}
		});
	}

	/**
	 * Drops the drag without calling the handle's finish; worker ops already queued keep their own
	 * Manipulator reference.
	 */
	private void stopManip() {
		d_currManip = null;
		firePropChanged(MANIP_FINISHED);
	}

	private static MerlinData md() {
		return MerlinApp.getApp().getData();
	}

	private static void updateHandles(HandleCache manCache) {
		GeomLocation geomLocation = MerlinApp.getApp().getData().geomLocation;
		assert manCache != null;
		for (IHandle handle : manCache.getHandles()) {
			geomLocation.update(handle);
		}
	}

	/**
	 * One drag session on one handle; begin, move and end run inside worker ops.
	 */
	private class Manipulator {

		private final IHandle d_currentHandle;
		private boolean d_manipStarted = false;
		private boolean d_modified = false;
		private Object d_currentMemento = null;
		private boolean d_lastMoveValid = true;
		/**
		 * Guarded by the synchronized accessors because moveHandle reads it from the calling
		 * thread.
		 */
		private boolean d_moving = false;

		public Manipulator(IHandle handle) {
			d_currentHandle = handle;
		}

		private synchronized void setMoving(boolean set) {
			d_moving = set;
		}

		public synchronized boolean isMoving() {
			return d_moving;
		}

		/**
		 * The memento is taken under the write lock and before start(), so it holds the object's
		 * state from before the drag.
		 */
		public void begin(final Object source) {
			MerlinData mdata = MerlinApp.getApp().getData();
			mdata.beginWrite();
			try {
				// cache the undo memento before the handle modifies the object.
				if (d_currentHandle.getAttachedObj() instanceof IRestorable) {
					d_currentMemento = ((IRestorable) d_currentHandle.getAttachedObj()).getRestoreObj();
				}
				d_currentHandle.start();
			} finally {
				mdata.endWrite();
			}
			// move and end do nothing until this flag is set.
			d_manipStarted = true;
			mdata.pushEventOp(false, new Runnable() {
				public void run() {
					firePropChanged(source, MANIP_STARTED);
				}
			});
		}

		public void move(final Object source, Point3d organl, Vector3d unitRay, Point3d where) {
			if (!d_manipStarted) {
				return;
			}
			setMoving(true);
			MerlinData mdata = MerlinApp.getApp().getData();
			mdata.beginWrite();

			boolean success;
			try {
				success = d_currentHandle.modifyHandleLocation(unitRay, organl, where);
			} finally {
				mdata.endWrite();
			}
			// d_modified stays true once any move succeeded, while d_lastMoveValid reflects only
			// the latest move.
			d_modified |= success;
			d_lastMoveValid = success;
			
			mdata.pushEventOp(false, new Runnable(){
				public void run() {
					firePropChanged(source, HANDLE_MOVED);
				}
			});
			setMoving(false);
		}

		public void end(final Object source, boolean okay) {
			if (!d_manipStarted) {
				return;
			}

			// Cleared first so isManipStarted reports false and a new drag can begin.
			d_currManip = null;
			MerlinData mdata = MerlinApp.getApp().getData();
			mdata.beginWrite();

			try {
				if (!okay) {
					d_currentHandle.finish(false);
				} else {
					Undo.begin(Intl.__("Edit"));

					IManipulatable obj = d_currentHandle.getAttachedObj();
					// an undo entry is inserted even if nothing was modified.
					if (d_currentMemento != null) {
						boolean selected = mdata.selection.isSelected(obj);
						Undo.insertUndoEntry_restore(mdata, (IRestorable) obj, d_currentMemento, selected);
					} else {
						Undo.insertEntry_breakChain(mdata);
					}

					d_currentHandle.finish(true);

					// Rooms, and egress components below, get their dependent data recomputed
					// inside the same undo group.
					if (obj instanceof EgressRoom) {
						// update room intersections
						SubtractAction.subtract(MerlinApp.getApp(), mdata, new EgressRoom[] { (EgressRoom) obj });
					}

					if (obj instanceof IEgressComp) {
						//update our component floors
						FloorSortActions.updateComponentFloors(mdata, Arrays.asList(new IEgressComp[] {(IEgressComp) obj}));
					}

					Undo.end(mdata);
				}
			} finally {
				mdata.endWrite();
			}

			mdata.pushEventOp(false, new Runnable() {
				public void run() {
					firePropChanged(source, MANIP_FINISHED);
				}
			});
		}
	}
}
