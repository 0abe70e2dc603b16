/*
 * Turns mouse clicks and box drags in a 3D view into picks against the scene and passes the hits
 * to a MerlinSelectionLogic. A handle pick runs at once and returns the closest handle. A
 * single-click pick runs at once on the calling thread, but the selection update is queued as a
 * worker op on the application data. A box selection queues both the pick, taken under a data read
 * lock, and the update. Each selection reads the same modifier flags from the mouse event: Ctrl
 * adds to the selection, Alt selects the parent, a left double click edits, and Meta shows
 * metadata.
 */
package merlin.mv.tools;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point2d;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.manip.IHandle;
import merlin.util.MerlinSelectionLogic;

import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.IsectInfo;

public class Merlin3DSelector {
	/**
	 * Pick radius in pixels around the cursor for handle and single-click picks; box picks use the
	 * two corners instead.
	 */
	private static final double PICK_TOL_PX = 10;

	private final GeomPicker d_snapper;
	private final MerlinSelectionLogic d_selLogic;

	public Merlin3DSelector(GeomPicker snapper) {
		d_snapper = snapper;
		d_selLogic = new MerlinSelectionLogic();
	}

	/**
	 * Masks the extended modifiers, so the result is true whenever Ctrl is held, whatever other
	 * modifiers are down.
	 */
	private boolean shouldAddToSel(MouseEvent e) {
		return (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK;
	}

	private boolean shouldSelectParent(MouseEvent e) {
		return e.isAltDown();
	}

	/**
	 * Needs exactly two clicks of button 1, so a triple click (count 3) or a right double click
	 * gives false.
	 */
	private boolean shouldEditObjs(MouseEvent e) {
		return (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2);
	}

	private boolean shouldShowMeta(MouseEvent e) {
		return e.isMetaDown();
	}
	
	/**
	 * Occlusion filtering is switched off for this pick so a handle drawn behind geometry can
	 * still be grabbed, then put back to its earlier value. Returns null when no handle lies
	 * within PICK_TOL_PX pixels.
	 */
	public IHandle selectHandle(CursorTool tool, MouseEvent e, View worldView, Point2d viewPt) {
		final boolean oldEnabled = d_snapper.isOcclusionFilteringEnabled();
		d_snapper.setOcclusionFilteringEnabled(false);
		final Point2d pickPt = tool.getView().windowScreenToViewScreen(e.getPoint());
		final IsectInfo isect = d_snapper.pickClosest(GeomPicker.Mode.PICK, pickPt, PICK_TOL_PX, new DefaultFilter(
				IHandle.class));
		d_snapper.setOcclusionFilteringEnabled(oldEnabled);
		if (isect == null) {
			return null;
		}
		// The DefaultFilter limits hits to IHandle objects, so the cast matches the filter.
		return (IHandle) isect.obj;
	}

	/**
	 * The hits are gathered at click time from the event position; only the selection update is
	 * deferred. The modifier flags are read from the final event inside the runnable, and the hits
	 * are passed as a live view of their objects.
	 */
	public void handleSelectionSingle(CursorTool tool, final MouseEvent e, View worldView, Point2d viewPt) {
		Point2d pickPt = tool.getView().windowScreenToViewScreen(e.getPoint());
		
		final MerlinData data = MerlinApp.getApp().getData();
		final Collection<IsectInfo> isects = d_snapper.pick(GeomPicker.Mode.PICK, pickPt, PICK_TOL_PX,
				new DefaultFilter(IMerlinObj.class));
		data.pushWorkerOp(new Runnable() {
			public void run() {
				d_selLogic.handleSelectionSingle(e.getComponent(), e.getLocationOnScreen(), shouldAddToSel(e),
						shouldSelectParent(e), shouldEditObjs(e), shouldShowMeta(e), getSelectedFromIsects(isects));
			}
		});
	}

	public void handleSelectionMultiple(final CursorTool tool, final MouseEvent e, final View worldView,
			final Point2d viewPt1, final Point2d viewPt2) {
		// Nothing is picked on this thread; the box pick and the selection update both happen
		// later in the queued op.
		MerlinApp.getApp().getData().pushWorkerOp(new Runnable() {
			public void run() {
				handleSelectionMultiple2(tool, e, worldView, viewPt1, viewPt2);
			}
		});
	}

	private void handleSelectionMultiple2(final CursorTool tool, final MouseEvent e, final View worldView,
			final Point2d viewPt1, final Point2d viewPt2) {
		List<IsectInfo> emptyList = Collections.emptyList();
		Collection<IsectInfo> isects = emptyList;
		MerlinData data = MerlinApp.getApp().getData();
		// The read lock covers only the pick. endRead sits in finally so the lock is released even
		// if pickBox throws, and the selection logic then runs outside the lock.
		data.beginRead();
		try {
			isects = (Collection) d_snapper.pickBox(viewPt1, viewPt2, new DefaultFilter(IMerlinObj.class));
		} finally {
			data.endRead();
		}
		d_selLogic.handleSelectionMultiple(e.getComponent(), e.getLocationOnScreen(), shouldAddToSel(e),
				shouldSelectParent(e), shouldEditObjs(e), shouldShowMeta(e), isects);
	}

	/**
	 * Returns a live view, not a copy: iterating yields each hit's obj, size and isEmpty delegate
	 * to isects, and remove through the iterator removes the hit from isects itself.
	 */
	private static Collection<Object> getSelectedFromIsects(final Collection<IsectInfo> isects) {
		return new AbstractCollection<Object>() {
			@Override
			public Iterator<Object> iterator() {
				return new Iterator<Object>() {
					private Iterator<IsectInfo> d_baseIt = isects.iterator();

					public boolean hasNext() {
						return d_baseIt.hasNext();
					}

					public Object next() {
						return (d_baseIt.next()).obj;
					}

					public void remove() {
						d_baseIt.remove();
					}
				};
			}

			@Override
			public int size() {
				return isects.size();
			}

			@Override
			public boolean isEmpty() {
				return isects.isEmpty();
			}
		};
	}
}
