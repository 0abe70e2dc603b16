/*
 * Generic manager that creates a GeomDisplay, using the view's display properties, for each data
 * object of the type given at construction.
 */
package merlin.mv.displays;

import merlin.data.MerlinData;
import merlin.geom.IGeomSource;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.ISceneFinder;

public class GeomDispMgr<T extends IGeomSource> extends AMerlinDispMgr<T, IMerlinDisplay>
{
  private final ModelView d_mv;
  private final Class<T> d_type;

  public GeomDispMgr(MerlinData md, ModelView mv, Class<T> type, ISceneFinder<T> sf)
  {
    super(md, sf);
    d_mv = mv;
    d_type = type;
  }

  @Override
  protected IMerlinDisplay createDisplay(T geomSrc)
  {
    return new GeomDisplay(d_mv.getDisplayProps(), geomSrc);
  }

  @Override
  protected Class<T> getType()
  {
    // The type returned here is the one passed to the constructor.
    return d_type;
  }

}
