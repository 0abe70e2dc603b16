/*
 * Callback for point picking: it supplies the snap mode and filter, receives each picked point
 * with its source object, and is told when picking stops.
 */
package merlin.mv.tools;

import merlin.geom.IGeomSource;

import melvotra.scene3d.picking.IIsectFilter;
import melvotra.units.UnitPoint3D;
import melvotra.util.Pair;

public interface IPointPickListener
{
  Pair<SnapMode, IIsectFilter> getSnapInfo(MerlinCursorTool tool);

  void pointPicked(final IGeomSource refObj, final UnitPoint3D pt);

  void stopPicking();
}
