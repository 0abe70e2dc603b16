/*
 * Measures the length of a path clicked in the view. A left release appends the current P1, and a
 * mouse move appends P1 only for the redraw, then removes it, so the last segment follows the
 * cursor. A right release reports the summed length to the listener, then clears the points and
 * finishes. Cancel clears without reporting. The path is shown through a GeomDisplay whose source
 * is rebuilt from d_points on every update.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.data.ImportedGeom;
import merlin.geom.DisplayGeom;
import merlin.geom.Geometry;
import merlin.geom.IGeomSource;
import merlin.geom.IPrimProps;
import merlin.mv.ModelView;
import merlin.mv.displays.GeomDisplay;
import merlin.mv.displays.IMerlinDisplay;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.PolyLine;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.units.UnitDouble;

public class MeasureTool
  extends MerlinCursorTool
{
  private final GeomDisplay d_actor;
  private IMeasureListener d_measureListener;
  private final List<Point3d> d_points;

  public MeasureTool(final ModelView view)
  {
    super(view);
    // Snapping accepts any geometry, with no filter.
    setSnapInfo(SnapMode.ANY, null);

    d_points = new ArrayList();
    d_actor = new GeomDisplay(view.getDisplayProps(), createDisplay(d_points));
  }

  protected IGeomSource createDisplay(List<Point3d> points)
  {
    IGeomSource geom;
    // The geometry is built from d_points. Fewer than two points give the empty display geometry,
    // and more give a yellow polyline of width 3.0.
    if (d_points.size() < 2)
    {
      geom = new ImportedGeom("", DisplayGeom.EMPTY.geom, DisplayGeom.EMPTY.props);
    }
    else
    {
      final PolyLine line = new PolyLine(d_points.toArray(new Point3d[d_points.size()]));
      final IPrimProps props = new IPrimProps.Edge(Color.YELLOW, 3.0);
      geom = new ImportedGeom("", line, props);
    }
    return geom;
  }

  public IMerlinDisplay getDisplay()
  {
    return d_actor;
  }

  public void setListener(final IMeasureListener listener)
  {
    d_measureListener = listener;
  }

  private UnitDouble measurePath()
  {
    // Each point is filtered first, then the distances between neighbours are summed. For example
    // (0,0,0), (3,4,0) and (3,4,12) give 5+12=17 length units, and fewer than two points give 0.
    final List<Point3d> points = new ArrayList(d_points.size());
    for (Point3d pt : d_points)
    {
      points.add(filterPoint(pt));
    }
    double dist = 0.0;
    for (int i = 0; i < points.size()-1; i++)
    {
      dist += points.get(i).distance(points.get(i+1));
    }
    return new UnitDouble(dist, Geometry.LENGTH_UNIT);
  }

  @Override
  public void mouseMoved(MouseEvent e)
  {
    pauseRepaint();
    super.mouseMoved(e);
    // Removing the temporary point afterwards keeps d_points limited to clicked points.
    d_points.add(new Point3d(getP1()));
    updateActor(d_points);
    d_points.remove(d_points.size()-1);
    resumeRepaint();
  }

  @Override
  public void mouseReleased(MouseEvent e)
  {
    pauseRepaint();
    super.mouseReleased(e);

    if (e.getButton() == MouseEvent.BUTTON1)
    {
      d_points.add(new Point3d(getP1()));
      updateActor(d_points);
    }
    else if (e.getButton() == MouseEvent.BUTTON3)
    {
      updateActor(d_points);
      // Repaint is resumed while the listener runs, then paused again for the clear and finish.
      resumeRepaint();
      if (d_measureListener != null)
      {
        d_measureListener.measurementMade(measurePath());
      }
      pauseRepaint();
      d_points.clear();
      updateActor(d_points);
      finish();
    }
    resumeRepaint();
  }

  @Override
  public void cancel()
  {
    pauseRepaint();
    d_points.clear();
    updateActor(d_points);
    super.cancel();
    resumeRepaint();
  }

  private Point3d filterPoint(Point3d pt)
  {
    final View view = getView();
    // if in perspective mode, registering a 3D point
    // is legit, if in orthogonal mode, just use a point
    // on the reference plane since that's the view we're
    // going by (doesn't make sense to snap to Z-distances
    // if we cannot see it and have no manipulator/scene
    // cue to highlight where we're picking).
    final Camera camera = view.getCamera();
    // In perspective the stored 3D point is used unchanged.
    if (camera instanceof PerspectiveCamera) return pt;

    final Plane3d plane = camera.getRefPlane();
    final CursorTool.Ray ray = getPickRay(pt);
    // In an orthographic view the point is moved along its pick ray onto the camera's reference
    // plane; if there is no intersection the original point is kept.
    final Point3d pt2 = Inter3D.rayPlaneIntersection(ray.begin, ray.dir, plane, 1e-6);
    return (pt2 != null) ? pt2 : pt;
  }

  private void updateActor(final List<Point3d> points)
  {
    final IGeomSource geom = createDisplay(points);
    // The display gets a new source on each update, followed by a repaint of the surface.
    d_actor.setSource(geom);
    repaintSurface();
  }

  public static interface IMeasureListener
  {
    void measurementMade(final UnitDouble dist);
  }
}
