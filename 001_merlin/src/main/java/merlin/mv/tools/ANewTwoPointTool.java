package merlin.mv.tools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.builders.ATwoPointBuilder;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

/**
 * Base for tools that build a shape from two planar points: the first press fixes P1, later
 * presses or a drag past tolerance fix P2.
 */
public abstract class ANewTwoPointTool<T extends ATwoPointBuilder>
    extends NewPlanarGeomTool<T>
{
  public ANewTwoPointTool(final ModelView view)
  {
    super(view);
  }

  /**
   * Tolerance mode handed to dragAboveTolerance when deciding whether a release ends a drag.
   */
  protected abstract int getTolMode();

  @Override
  public void mousePressed(final MouseEvent e)
  {
    super.mousePressed(e);

    final Point2d loc = getPlanarAddLoc();
    // Until P1 is committed every press goes to P1; after that presses only move P2.
    if (!props().isP1Committed())
    {
      // hasn't been pressed before
      props().setP1(loc, true);
    }
    else
    {
      // press is for P2, always allow hard setting the points
      props().setP2(loc, true);
    }
  }

  /**
   * Lifts a planar location to 3D using the builder's Z location in the geometry length unit.
   */
  private Point3d getPoint3d(final Point2d loc)
  {
    return new Point3d(loc.x, loc.y, props().getZLoc().getValue(Geometry.LENGTH_UNIT));
  }

  @Override
  public void mouseReleased(final MouseEvent e)
  {
    super.mouseReleased(e);
    
    boolean complete = false;
    // Paused so the P2 update and the completion are seen as one change; resume must run on both
    // paths.
    props().pause();
    if (dragAboveTolerance(getTolMode()))
    {
      // drag moved beyond tolerance, reset point2 from the current location
      // regardless of whether or not we're already committed to point2

      final Point2d loc = getPlanarAddLoc();
      
      props().setP2(loc, true);
    }

    if (props().canComplete())
    {
      props().complete();
      complete = true;
    }
    
    props().resume();

    if (complete)
    {
      // Called only after resume so the completed state has been published before the tool
      // finishes.
      finish();
    }
  }

  @Override
  public void mouseMoved(MouseEvent e)
  {
    super.mouseMoved(e);

    final Point2d loc = getPlanarAddLoc();
    // Hover previews the next point without committing it, so the pass-false calls never change
    // which point a press sets.
    if (props().isP1Committed())
    {
      // moved after point1 committed
      props().setP2(loc, false);
    }
    else
    {
      // point1 hasn't been committed yet
      // press could update point1
      props().setP1(loc, false);
    }
  }

  @Override
  protected String getStatusMessage()
  {
    final Point3d p1 = getLoc(props().getP1());
    // Falls back to the current add location when P1 has no location yet.
    final Point3d add = (p1 != null) ? p1 : getAddLoc();

    if (!props().isP1Committed())
    {
      return getOnePointMessage(add);
    }
    final Point3d p2 = getLoc(props().getP2());
    if (p2 == null)
    {
      // With P1 committed but no P2 location there is no pair to report, so the generic message is
      // used.
      return super.getStatusMessage();
    }
    return getTwoPointMessage(add, p2);
  }

  protected abstract String getOnePointMessage(Point3d pt1);
  protected abstract String getTwoPointMessage(Point3d pt1, Point3d pt2);
}
