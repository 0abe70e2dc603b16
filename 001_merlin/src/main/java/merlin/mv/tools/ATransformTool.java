/*
 * Base for tools that move or copy the current selection through a manipulator props object of
 * type T. On activate the props get a copy count of 0 and the valid objects found in the app data,
 * set between pause and resume; deactivate empties that selection again. Holding Ctrl during key
 * events switches to one copy. When the props report that objects were transformed or cancelled
 * the tool finishes, which runs the subclass reset before the base finish. getFirstPoint and
 * getNextPoint turn screen picks into 3D points for subclasses.
 */
package merlin.mv.tools;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.actions.TransformAction;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.manip.ATransformManip;
import merlin.manip.TranslateManip;
import merlin.mv.ModelView;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.units.UnitPoint3D;

public abstract class ATransformTool<T extends ATransformManip>
  extends MerlinTool<T>
{
  public ATransformTool(final ModelView view)
  {
    super(view);
  }

  @Override
  public void cancel()
  {
    // The props are cancelled first, then the subclass reset runs, and only then the base cancel.
    props().cancel();
    reset();
    super.cancel();
  }

  @Override
  protected void finish()
  {
    reset();
    super.finish();
  }

  @Override
  public void activate()
  {
    super.activate();
    props().pause();

    // Each activation starts with no copies; only updateCopyMode changes this later.
    props().setNumCopies(0);

    // update selection
    final MerlinData data = MerlinApp.getApp().getData();
    final Set coll = TransformAction.getValidObjs(data);
    props().setSelection(coll);

    props().resume();
  }

  @Override
  public void deactivate()
  {
    // clear out selection
    props().setSelection(Collections.emptySet());
    super.deactivate();
  }

  protected abstract void reset();

  @Override
  protected void propsChanged(final T props, final Object obj)
  {
    // Either flag ends the tool, so a completed transform and a cancelled one both go through
    // finish and its reset.
    if (props.aPropChanged(ATransformManip.OBJS_TRANSFORMED, TranslateManip.CANCELLED))
    {
      finish();
    }
  }

  @Override
  public void mouseDragged(final MouseEvent e) {
    pauseRepaint();
    // The drag is handled as a move as well, so intersections update the same way while dragging.
    super.mouseDragged(e);
    // update isects same as if mouse moved
    mouseMoved(e);
    resumeRepaint();
  }

  private void updateCopyMode(final int modifiers)
  {
    // holding ctrl makes a single copy
    final boolean copyMode = ((modifiers & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK);
    // Equality on the Ctrl mask alone means other modifiers do not matter: Ctrl+Shift still gives
    // 1 copy, Shift alone gives 0.
    props().setNumCopies(copyMode?1:0);
  }

  @Override
  public void keyPressed(final KeyEvent e) {
    pauseRepaint();
    super.keyPressed(e);
    // Modifiers are re-read on both press and release, so letting go of Ctrl drops the copy count
    // back to 0.
    updateCopyMode(e.getModifiersEx());
    resumeRepaint();
  }

  @Override
  public void keyReleased(final KeyEvent e) {
    pauseRepaint();
    super.keyReleased(e);
    updateCopyMode(e.getModifiersEx());
    resumeRepaint();
  }

  // returns the snapped point if snapped, otherwise a point
  // a short distance along the pick ray
  protected UnitPoint3D getFirstPoint(final boolean p0)
  {
    // p0 chooses between P0 and P1; a snapped point is returned as is.
    final Point3d loc = p0 ? getP0() : getP1();
    if (p0 && p0Snapped())
    {
      return new UnitPoint3D(loc, Geometry.LENGTH_UNIT);
    }
    if (!p0 && p1Snapped())
    {
      return new UnitPoint3D(loc, Geometry.LENGTH_UNIT);
    }
    // With no snap, the point is taken at 0.5 times the pick ray direction from the ray's start.
    final CursorTool.Ray ray = getPickRay(loc);
    final Point3d last = Util3D.add(ray.begin, Util3D.scale(ray.dir, 0.5));
    return new UnitPoint3D(last, Geometry.LENGTH_UNIT);
  }

  protected UnitPoint3D getNextPoint(final UnitPoint3D refUnitPt, final Point3d aPt, final boolean fromCorner)
  {
    final Camera camera = getModelView().getMainScene().getCamera();
    // Only a perspective camera combined with fromCorner lets the point move freely; every other
    // case is projected.
    if ((camera instanceof PerspectiveCamera) && fromCorner)
    {
      // can move freely anywhere in 3d space
      return new UnitPoint3D(aPt, Geometry.LENGTH_UNIT);
    }
    else
    {
      // otherwise project it onto a plane defined by the view vector
      // passing through the ref point

      final Vector3d vec = camera.getViewVector();
      // The normalized, negated view vector becomes the normal of a plane through the reference
      // point. With an orthographic camera looking straight down, for example, this is a
      // horizontal plane, so the result keeps the reference point's z.
      vec.normalize();
      vec.negate();

      final Plane3d refPlane = new Plane3d(vec,
          refUnitPt.getPoint3dValue(Geometry.LENGTH_UNIT));

      final CursorTool.Ray ray = getPickRay(aPt);

      final Point3d isect = Inter3D.linePlaneIntersection(ray.begin, ray.dir, refPlane, 1e-6);
      // The pick ray follows the view direction, so it is expected to cross a plane facing the
      // view; the assert only runs with assertions enabled.
      assert isect != null;

      return new UnitPoint3D(isect, Geometry.LENGTH_UNIT);
    }
  }
}
