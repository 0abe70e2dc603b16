package merlin.geom;

import java.util.Map;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.LinkedIdentityHashMap;

/**
 * Can be submitted to a Searchable as a test and result that gathers geometries at a specific
 * location. This does no tolerance testing except for a broad-phase test that is performed on the
 * AABox representation of the tested object.
 */
public class PointGeomFinder<T extends IGeomSource> {
  public final ITest<AABox> test;
  public final IResult<IGeomSource> result;

  @SuppressWarnings("unchecked")
  public PointGeomFinder(final Point3d loc, final double tol, Class<T> type) {
    test = new ITest<AABox>() {
      @Override
      public Containment test(AABox t) {
        // Broad-phase test only: a sphere of radius tol around loc against each box.
        return Inter3D.testSphereAABB(loc, tol, t.getMin(), t.getMax());
      }
    };

    result = (IResult<IGeomSource>) new Result<T>(loc, type);
  }

  public Map<T, IsectInfo> getResults() {
    return ((Result<T>) result).d_isects;
  }

  private static class Result<T extends IGeomSource> implements IResult<IGeomSource> {
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private final Map<T, IsectInfo> d_isects = new LinkedIdentityHashMap();
    private final Point3d loc;
    private final Class<T> type;

    public Result(Point3d loc, Class<T> type) {
      this.loc = loc;
      this.type = type;
    }

    @Override
    public void mark(IGeomSource object, Containment contain) {
      // Objects of other types are ignored, whatever their containment.
      if (type.isInstance(object)) {
        d_isects.put(type.cast(object), new IsectInfo(GeomType.VERTEX, object, loc, null));
      }
    }
  }
}
