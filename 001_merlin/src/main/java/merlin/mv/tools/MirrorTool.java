/*
 * An interactive mirror. The user places two points; the mirror plane contains the line through
 * them and a plane vector taken from the camera's view direction on activation. Before P1 is
 * committed it follows the mouse. A left press commits P1, then moving previews P2. A second
 * press, or a release after a drag past tolerance, commits P2. Each change to P2 gives the plane
 * to the props, and a left release transforms when the props allow it. MirrorDisp draws the points
 * and the line in red.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;
import merlin.manip.MirrorManip;
import merlin.mv.ModelView;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.units.UnitPoint3D;
import melvotra.util.theUtil;

public class MirrorTool extends ATransformTool<MirrorManip> {
	private UnitPoint3D d_p1;
	private UnitPoint3D d_p2;
	private boolean d_p1Committed;
	private boolean d_p2Committed;
	/**
	 * Direction that lies in the mirror plane. reset sets it to +Z, and activate replaces it with
	 * the camera view vector.
	 */
	private Vector3d d_planeVec;

	private final MirrorDisp d_display = new MirrorDisp();

	public MirrorTool(ModelView mv) {
		super(mv);
		reset();
	}

	public IDisplayable getDisplay() {
		return d_display;
	}

	/**
	 * Normalized so that the dot-product test in getMirrorPlane compares against 1 as a cosine.
	 */
	private void setPlaneVec(Vector3d planeVector) {
		d_planeVec.set(planeVector);
		d_planeVec.normalize();
		d_display.update();
	}

	/**
	 * Index 0 sets P1 and any other index sets P2. Only a P2 change pushes the plane to the props,
	 * and that plane may be null.
	 */
	private void setPoint(int ptIdx, UnitPoint3D pt, boolean committed) {
		if (ptIdx == 0) {
			d_p1 = pt;
			d_p1Committed = committed;
		} else {
			d_p2 = pt;
			d_p2Committed = committed;
			props().setPlane(getMirrorPlane());
		}
		d_display.update();
	}

	private Vector3d getPlaneVec2() {
		return Util3D.vectorN(d_p1.getPoint3dValue(Geometry.LENGTH_UNIT), d_p2
				.getPoint3dValue(Geometry.LENGTH_UNIT));
	}

	@Override
	protected void reset() {
		d_planeVec = new Vector3d(0, 0, 1);
		d_p1 = null;
		d_p2 = null;
		d_p2Committed = false;
		d_p1Committed = false;
		d_display.update();
	}

	/**
	 * Returns null when a point is missing, when the points are equal, or when the line is
	 * parallel to the plane vector. Example: plane vector (0,0,1) and points (0,0,0) and (0,0,5)
	 * give an absolute dot product of 1, so the result is null. Otherwise the normal is the plane
	 * vector crossed with the line direction, and the plane passes through P1.
	 */
	private Plane3d getMirrorPlane() {
		if (d_p1 == null || d_p2 == null || d_p1.equals(d_p2)) {
			return null;
		}
		Vector3d planeVec2 = getPlaneVec2();
		if (theUtil.eq(Math.abs(planeVec2.dot(d_planeVec)), 1, 1e-6)) {
			return null;
		}
		Vector3d normVec = new Vector3d();
		normVec.cross(d_planeVec, planeVec2);
		return new Plane3d(normVec, d_p1.getPoint3dValue(Geometry.LENGTH_UNIT));
	}

	// MOUSE LISTENER
	@Override
	public void mouseExited(MouseEvent e) {
		pauseRepaint();
		super.mouseExited(e);
		// Only an uncommitted P1 preview is cleared when the cursor leaves; a committed point and
		// the P2 preview stay.
		if (!d_p1Committed) {
			setPoint(0, null, false);
		}
		resumeRepaint();
	}

	@Override
	public void activate() {
		super.activate();
		ModelScene mainScene = getModelView().getMainScene();
		Vector3d viewVector = mainScene.getCamera().getViewVector();
		viewVector.normalize();
		setPlaneVec(viewVector);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		super.mouseMoved(e);
		if (!d_p1Committed) {
			UnitPoint3D pos = getFirstPoint(false);
			setPoint(0, pos, false);
		} else {
			// The P2 preview uses the P1 snap state, while a press uses the P0 snap state.
			UnitPoint3D pos = getNextPoint(d_p1, getP1(), p1Snapped());
			setPoint(1, pos, false);
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);
		if (getPressedButton() == MouseEvent.BUTTON1) {
			if (!d_p1Committed) {
				UnitPoint3D pos = getFirstPoint(true);
				setPoint(0, pos, true);
			} else {
				UnitPoint3D pos = getNextPoint(d_p1, getP0(), p0Snapped());
				setPoint(1, pos, true);
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// The button is read before the superclass handles the release, so it belongs to the press
		// this release ends.
		int oldPressedBtn = getPressedButton();
		super.mouseReleased(e);
		if (oldPressedBtn == MouseEvent.BUTTON1) {
			boolean shouldTransform = false;
			props().pause();
			// Once the drag passes the tolerance, the release point commits P2, so press, drag and
			// release define the line in one gesture.
			if (dragAboveTolerance(0)) {
				UnitPoint3D pt = getNextPoint(d_p1, getP1(), p1Snapped());
				setPoint(1, pt, true);
			}
			// The transform only runs when the props report that they can transform, for example
			// once a non-null plane has been set.
			if (props().canTransform()) {
				props().transform();
				shouldTransform = true;
			}
			props().resume();
		}
	}

	private class MirrorDisp extends GenericActor {
		public MirrorDisp() {
			setPointSize(10);
			setLineWidth(2);
		}

		/**
		 * Rebuilds the geometry from scratch on each call: P1 alone is drawn as one point, and the
		 * line appears only when both points exist.
		 */
		public void update() {
			resetData();
			if (d_p1 != null) {
				Point3d p1 = d_p1.getPoint3dValue(Geometry.LENGTH_UNIT);
				addPoint(p1, Color.RED);
				if (d_p2 != null) {
					Point3d p2 = d_p2.getPoint3dValue(Geometry.LENGTH_UNIT);
					addPoint(p2, Color.RED);
					addLine(p1, p2, Color.RED);
				}
			}
			finalizeData();
			repaintSurface();
		}
	}
}
