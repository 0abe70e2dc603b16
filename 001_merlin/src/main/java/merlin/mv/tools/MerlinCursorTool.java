/*
 * A cursor tool that snaps two mouse positions, P0 and P1, to scene geometry and keeps each one's
 * world point, screen point and the hits it snapped to. Subclasses call snapP0 or snapP1 with a
 * mouse event; until then the getters return the origin and empty hit lists. The snap mode and
 * filter come from the current leaf tool function if it is an IMerlinToolFunc, otherwise from the
 * tool's own setting. No snapping happens while Space is held or when the view has no snapper.
 * Escape ends the tool as failed.
 */
package merlin.mv.tools;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.mv.ModelView;

import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.navtools.CompositeFunc;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolFunction;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.Pair;

public class MerlinCursorTool extends CursorTool {
	/**
	 * Hits from one snap: snappedInfos from the unfiltered pick, searchedInfos from the filtered
	 * one. Both start empty, never null. In ANY mode both refer to the same list.
	 */
	private static class SnapResult {
		private Collection<IsectInfo> snappedInfos = Collections.emptyList();
		private Collection<IsectInfo> searchedInfos = Collections.emptyList();
	}

	/**
	 * Snap setting used only when no IMerlinToolFunc is active; it starts as NONE with no filter.
	 */
	private Pair<SnapMode, IIsectFilter> d_snapInfo = new Pair<SnapMode, IIsectFilter>(SnapMode.NONE, null);
	/**
	 * The screen points are final and updated in place, and the world points are filled by set(),
	 * so the getters keep handing out the same objects whose values change on each snap.
	 */
	private final Point2d d_p0SnappedScreen = new Point2d();
	private Point3d d_p0SnappedWorld = new Point3d();
	private Collection<IsectInfo> d_p0SnapInfo = Collections.emptyList();
	private final Point2d d_p1SnappedScreen = new Point2d();
	private Point3d d_p1SnappedWorld = new Point3d();
	private Collection<IsectInfo> d_p1SnapInfo = Collections.emptyList();
	private boolean d_snapEnabled = true;

	public MerlinCursorTool(ModelView mv) {
		this(mv, null);
	}

	public MerlinCursorTool(ModelView mv, IToolFunction startFunc) {
		super(mv, startFunc, true);
		init();
	}

	@Override
	public ModelView getModelView() {
		return (ModelView) super.getModelView();
	}

	@Override
	public void repaintSurface() {
		if (getView() != null) {
			getView().getSurface().render();
		}
	}

	public void toolFinished(boolean failed) {
		getModelView().toolFinished(this, failed);
	}

	public GeomPicker getSnapper() {
		return getModelView().getSnapper();
	}

	public ModelScene getMainScene() {
		return getModelView().getMainScene();
	}

	protected void finish() {
		getModelView().toolFinished(this, false);
		repaintSurface();
	}

	public Point2d getP02d() {
		return d_p0SnappedScreen;
	}

	public Point2d getP12d() {
		return d_p1SnappedScreen;
	}

	public Point3d getP0() {
		return d_p0SnappedWorld;
	}

	/**
	 * True only when the filtered search found hits. In two-pass mode, a first-pass hit that the
	 * filter rejects moves the point onto that hit, yet this still returns false.
	 */
	public boolean p0Snapped() {
		return !d_p0SnapInfo.isEmpty();
	}

	public Collection<IsectInfo> getP0SnapInfo() {
		return d_p0SnapInfo;
	}

	public Point3d getP1() {
		return d_p1SnappedWorld;
	}

	public boolean p1Snapped() {
		return !d_p1SnapInfo.isEmpty();
	}

	public Collection<IsectInfo> getP1SnapInfo() {
		return d_p1SnapInfo;
	}

	protected void snapP0(MouseEvent e) {
		d_p0SnapInfo = createSnappedMousePos(e, d_p0SnappedWorld, new Point3d(), d_p0SnappedScreen);
	}

	protected void snapP1(MouseEvent e) {
		d_p1SnapInfo = createSnappedMousePos(e, d_p1SnappedWorld, new Point3d(), d_p1SnappedScreen);
	}

	/**
	 * Maps the mouse to view-screen coordinates and to a world point at screen depth 0, then
	 * snaps. The world result is the first hit's intersection point, or the raw mouse world point
	 * when there are no hits. That point is projected back to fill pScreenSnap. Only the filtered
	 * hit list is returned.
	 */
	private Collection<IsectInfo> createSnappedMousePos(MouseEvent e, Point3d pWorldSnap, Point3d pWorldMouse,
			Point2d pScreenSnap) {
		Point2d pScreenMouse = getView().windowScreenToViewScreen(e.getPoint());
		Point3d viewScreenMouse = new Point3d(pScreenMouse.x, pScreenMouse.y, 0);
		pWorldMouse.set(getView().screenToWorld(viewScreenMouse));
		SnapResult res = snapPoint(pScreenMouse);
		// Filtered hits win. Example: two-pass mode, the first pass hits an edge, and the filter
		// rejects everything at that spot. searchedInfos is empty, so snappedInfos is used and the
		// point lands on the edge.
		Collection<IsectInfo> snappedResInfos = !res.searchedInfos.isEmpty() ? res.searchedInfos : res.snappedInfos;
		Iterator<IsectInfo> snappedResIt = snappedResInfos.iterator();
		pWorldSnap.set(snappedResIt.hasNext() ? (snappedResIt.next()).isectPoint : pWorldMouse);
		Point3d tmp = getView().worldToScreen(pWorldSnap);
		pScreenSnap.set(tmp.x, tmp.y);
		return res.searchedInfos;
	}

	/**
	 * In NONE mode no case matches, both lists stay empty, and the caller falls back to the raw
	 * mouse position.
	 */
	protected SnapResult snapPoint(Point2d pt) {
		SnapResult res = new SnapResult();
		Pair<SnapMode, IIsectFilter> snapInfo = getSnapInfo();
		double t0 = System.nanoTime();
		switch (snapInfo.v1) {
		case ANY:
			res.searchedInfos = res.snappedInfos = getSnapper().pick(GeomPicker.Mode.SNAP, pt, 10);
			break;
		case FILTERED_ONE_PASS:
			assert snapInfo.v2 != null;
			res.searchedInfos = getSnapper().pick(GeomPicker.Mode.SNAP, pt, 10, snapInfo.v2);
			break;
		// Two passes: an unfiltered 10-pixel pick picks the main hit. Its point is projected to
		// the screen, and a filtered pick with only 0.5 pixel tolerance is run there. Filtered
		// hits therefore have to sit at the main hit's spot, not just near the cursor.
		case FILTERED_TWO_PASS: {
			res.snappedInfos = getSnapper().pick(GeomPicker.Mode.SNAP, pt, 10);
			if (!res.snappedInfos.isEmpty()) {
				assert snapInfo.v2 != null;
				IsectInfo mainIsect = res.snappedInfos.iterator().next();
				Point3d tmp = getView().worldToScreen(mainIsect.isectPoint);
				Point2d searchScreenPos = new Point2d(tmp.x, tmp.y);
				res.searchedInfos = getSnapper().pick(GeomPicker.Mode.SNAP, searchScreenPos, 0.5, snapInfo.v2);
			}
			break;
		}
		}
		double t1 = System.nanoTime();
		return res;
	}

	protected Pair<SnapMode, IIsectFilter> getSnapInfo() {
		// Returns a new NONE pair rather than changing d_snapInfo, so the stored setting comes
		// back when Space is released.
		if (!d_snapEnabled || getSnapper() == null) {
			return new Pair<SnapMode, IIsectFilter>(SnapMode.NONE, null);
		}
		IMerlinToolFunc func = getCurrentMerlinFunc();
		if (func != null) {
			return func.getSnapInfo(this);
		} else {
			return d_snapInfo;
		}
	}

	public void setSnapInfo(SnapMode mode, IIsectFilter filter) {
		d_snapInfo = new Pair<SnapMode, IIsectFilter>(mode, filter);
	}

	/**
	 * Unwraps nested CompositeFuncs down to the function that is actually running before checking
	 * its type.
	 */
	private IMerlinToolFunc getCurrentMerlinFunc() {
		IToolFunction func = getFunction();
		while (func instanceof CompositeFunc) {
			func = ((CompositeFunc) func).getCurrentFunc();
		}
		return (func instanceof IMerlinToolFunc) ? (IMerlinToolFunc) func : null;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		pauseRepaint();
		super.keyPressed(e);
		switch (e.getKeyCode()) {
		case KeyEvent.VK_ESCAPE:
			getModelView().toolFinished(this, true);
			break;
		case KeyEvent.VK_SPACE:
			// Snapping stays off while Space is held; keyReleased turns it back on. The repaint
			// shows the unsnapped state at once.
			d_snapEnabled = false;
			repaintSurface();
			break;
		}
		resumeRepaint();
	}

	@Override
	public void keyReleased(KeyEvent e) {
		pauseRepaint();
		super.keyReleased(e);
		switch (e.getKeyCode()) {
		case KeyEvent.VK_SPACE:
			d_snapEnabled = true;
			repaintSurface();
			break;
		default:
			break;
		}
		resumeRepaint();
	}
}
