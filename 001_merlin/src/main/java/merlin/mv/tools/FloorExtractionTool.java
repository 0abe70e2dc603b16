/*
 * Picks a point for floor extraction, either on a face of imported geometry or on the active
 * floor's working Z plane, and extracts the floor on mouse release. Mouse moves and the release
 * both call updateProps, which sets the pick point and geometry on the FloorExtractor3D props. On
 * release, between props pause and resume, the floor is extracted and the tool finishes if
 * canExtractFloor allows it.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.builders.FloorExtractor3D;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class FloorExtractionTool
    extends MerlinTool<FloorExtractor3D>
{
  public FloorExtractionTool(final ModelView view)
  {
    super(view);
    // Snapping only considers faces of ImportedGeom, in one filtered pass.
    setSnapInfo(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(ImportedGeom.class, GeomType.FACE));
  }

  @Override
  public void mouseMoved(MouseEvent e)
  {
    pauseRepaint();
    super.mouseMoved(e);
    updateProps();
    resumeRepaint();
  }

  @Override
  public void mouseReleased(MouseEvent e)
  {
    pauseRepaint();
    super.mouseReleased(e);

    props().pause();

    updateProps();

    if (props().canExtractFloor())
    {
      props().extractFloor();
      finish();
    }

    props().resume();
    resumeRepaint();
  }

  private void updateProps()
  {
    // if hovering over floor, that's the one to use
    // else use working z

    if (!getP1SnapInfo().isEmpty())
    {
      // check matches in order
      for (Object obj : getP1SnapInfo())
      {
        // Each hit in turn becomes the pick point. The loop stops at the first hit whose geometry
        // can give a floor; otherwise the last hit stays set.
        final IsectInfo info = (IsectInfo)obj;
        final UnitPoint3D pt = new UnitPoint3D(info.isectPoint, Geometry.LENGTH_UNIT);
        final ImportedGeom geom = (ImportedGeom)info.obj;
        props().setPickPoint(pt, geom);
        if (props().canExtractFloor())
        {
          // stop at the first match that can extract a floor
          return;
        }
      }
      // When there are snap hits the working plane is never tried, even if no hit could extract a
      // floor.
      return;
    }

    // otherwise intersect with working Z-plane
    final CursorTool.Ray ray = getPickRay();
    final MerlinData data = MerlinApp.getApp().getData();
    final UnitDouble workingZ = data.floors.getActive().getWorkingZ();
    // A plane with normal (0,0,1) at the working height: for a working Z of 3 the coefficients are
    // (0,0,1,-3).
    final Plane3d plane = new Plane3d(0,0,1, -workingZ.getValue(Geometry.LENGTH_UNIT));
    
    final Point3d pt = Inter3D.rayPlaneIntersection(ray.begin, ray.dir, plane, 1e-6);
    if (pt != null)
    {
      props().setPickPoint(new UnitPoint3D(pt, Geometry.LENGTH_UNIT), null);
    }
    else
    {
      // When the intersection returns null the pick point is cleared, so an earlier point cannot
      // be used for extraction.
      props().setPickPoint(null, null);
    }
  }
}
