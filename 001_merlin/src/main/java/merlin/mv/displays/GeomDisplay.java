/*
 * Serializes an IGeomSource's display geometry into a native stream as a run of type-tagged
 * primitive records, closed by GT_END. writeNativeData writes the base data and a four-int header,
 * then fetches a DisplayGeom for the current display props. It hands that geometry to writeGeom,
 * which dispatches on geometry type and recurses into exploded composites. A running primitive
 * index, primStart, is threaded through every call so each primitive reads its own entry from the
 * IPropsSrc. setSource and update only mark the native data dirty, so the stream is rebuilt on the
 * next write.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.geom.DisplayGeom;
import merlin.geom.IDisplayProps;
import merlin.geom.IGeomSource;
import merlin.geom.IPrimProps;
import merlin.geom.IPropsSrc;

import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.Triangle;
import melvotra.io.nativexfer.INativeStream;
import melvotra.scene3d.nativebuffered.BoundsCalculator;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.Material;
import melvotra.util.LinkedIdentityHashMap;

/**
 * Converts an {@link IGeomSource} into a {@link IDisplayable} geom.
 */
public class GeomDisplay extends AMerlinDisplay implements IMerlinDisplay, IDisplayable {

  /**
   * Record type tags written ahead of each primitive; the mesh branch reuses GT_POINT through
   * GT_QUAD as its element code, and GT_END terminates the stream.
   */
  private static final int GT_END = 0;
  private static final int GT_POINT = 1;
  private static final int GT_LINE_STRIP = 2;
  private static final int GT_LINESEG = 3;
  private static final int GT_TRIANGLE = 4;
  private static final int GT_QUAD = 5;
  private static final int GT_POLYGON = 6;
  private static final int GT_MESH = 7;

  private IDisplayProps d_dispProps;
  private IGeomSource d_source;

  public GeomDisplay(final IDisplayProps dispProps, final IGeomSource source) {
    super();
    d_dispProps = dispProps;
    d_source = source;
    nativeConstructed(GeomDisplay.class);
  }

  public Class resolveNativeClass() {
    return GeomDisplay.class;
  }

  public IDisplayable[] getDisplayObjs() {
    return new IDisplayable[] { this };
  }

  public IGeomSource getSource() {
    return d_source;
  }
  
  public void setSource( final IGeomSource source) {
    d_source = source;
    update();
  }

  /**
   * Only flags the native copy as stale; the geometry is fetched from the source again inside
   * writeNativeData.
   */
  public void update() {
    markNativeDirty();
  }

  @Override
  protected void addBoundsTo(final BoundsCalculator bc) {
    bc.add(d_source.getBounds());
  }

  @Override
  public void writeNativeData(final INativeStream strm) {
    super.writeNativeData(strm);
    // default properties
    strm.writeInts( new int[]{ 0, 0, 0, 0 });
    // Geometry and its per-primitive props are produced on every write, so nothing converted is
    // kept between writes.
    final DisplayGeom dg = d_source.getDisplayGeom( d_dispProps);

    // Property indices start at zero; the count returned by writeGeom is not needed because only
    // GT_END follows.
    final int primStart = 0;
    writeGeom( strm, dg.geom, dg.props, primStart);
    // end
    strm.writeInt( GT_END);
  }


  /**
   * Writes g and returns the next unused property index. Simple primitives consume one index each,
   * meshes one per sub-primitive, and curves and faces one for the whole mesh; composites recurse
   * so indices keep running in order. Example: a composite exploding to a Point then a 3-primitive
   * Mesh gives the point index 0, the mesh indices 1 to 3, and returns 4.
   */
  private int writeGeom( final INativeStream strm, final IGeom g, final IPropsSrc props, int primStart) {

    if( g instanceof Point) {  
      final Point pt = (Point)g;
      writePoint( strm, pt, props.get( primStart++));
    } else if( g instanceof LineSeg) {
      final LineSeg lineSeg = (LineSeg)g;
      writeLineSeg( strm, lineSeg, props.get( primStart++));
    } else if( g instanceof PolyLine) {
      final PolyLine lineStrip = (PolyLine)g;
      writeLineStrip( strm, lineStrip, props.get( primStart++));
    } else if( g instanceof Triangle) {
      final Triangle triangle = (Triangle)g;
      writeTriangle( strm, triangle, props.get( primStart++));
    } else if( g instanceof Quad) {
      final Quad quad = (Quad)g;
      writeQuad( strm, quad, props.get( primStart++));
    } else if( g instanceof IPolygon) {
      final IPolygon poly = (IPolygon)g;
      writePoly( strm, poly, props.get( primStart++));
    } else if( g instanceof Mesh) {
      final Mesh mesh = (Mesh)g;
      primStart = writeMesh( strm, mesh, props, primStart, false);
    } else if( g instanceof ICurve) {
      final ICurve curve = (ICurve)g;
      // Curves are tessellated into a segment mesh at the display's curve tolerance and share one
      // property entry.
      final Mesh mesh = curve.getSegments( d_dispProps.getCurveError());
      primStart = writeMesh( strm, mesh, props, primStart, true);       
    } else if( g instanceof IFace) {
      final IFace face = (IFace)g;
      // Faces are triangulated at the display's face tolerance and, like curves, use one property
      // entry for the whole mesh.
      final Mesh mesh = face.triangulate( d_dispProps.getFaceError());
      primStart = writeMesh( strm, mesh, props, primStart, true);
    } else if( g.canExplode()) {
      // Parts are written in turn with the index carried forward, so they map to consecutive
      // property entries.
      for( final IGeom sub : (Collection<IGeom>)(Collection) g.explode( new ArrayList<IGeom>())) {
        primStart = writeGeom( strm, sub, props, primStart);
      }
    } else {
      // unsupported geometry is skipped
      assert g.getNumPrims( 7) == 0;
      // Nothing is written for this geometry, but the index still advances by its primitive count
      // so later siblings stay aligned with their entries.
      primStart += g.getNumPrims( 7);
    }
    return primStart;
  }

  private void writePoint(final INativeStream strm, final Point pt, final IPrimProps props) {
    beginGeom( strm, pt, GT_POINT, props);
    write( strm, pt.loc);
  }

  private void writeLineSeg(final INativeStream strm, final LineSeg lineSeg, final IPrimProps props) {
    beginGeom( strm, lineSeg, GT_LINESEG, props);
    write( strm, lineSeg.p1, lineSeg.p2);
  }    

  private void writeLineStrip(final INativeStream strm, final PolyLine lineStrip, final IPrimProps props) {
    beginGeom( strm, lineStrip, GT_LINE_STRIP, props);
    writeArray( strm, lineStrip.verts);
  }    

  private void writeTriangle(final INativeStream strm, final Triangle triangle, final IPrimProps props) {
    beginGeom( strm, triangle, GT_TRIANGLE, props);
    // The outline-flip flag is written as 0, ahead of the three corners.
    final boolean flipOutlineCCW = false;
    strm.writeInt( flipOutlineCCW ? 1 : 0);
    write( strm, triangle.p1, triangle.p2, triangle.p3);
  }

  private void writeQuad(final INativeStream strm, final Quad quad, final IPrimProps props) {
    beginGeom( strm, quad, GT_QUAD, props);
    final boolean flipOutlineCCW = false;
    strm.writeInt( flipOutlineCCW ? 1 : 0);
    write( strm, quad.p1, quad.p2, quad.p3, quad.p4);
  }

  private void writePoly(final INativeStream strm, final IPolygon poly, final IPrimProps props) {
    beginGeom( strm, poly, GT_POLYGON, props);
    final boolean flipOutlineCCW = false;
    strm.writeInt( flipOutlineCCW ? 1 : 0);
    // Layout: loop count, then for each loop its point count followed by its points.
    strm.writeInt( poly.getNumLoops());
    for( int ii = 0; ii < poly.getNumLoops(); ii++) {
      strm.writeInt( poly.getNumPoints( ii));
      for( int jj = 0; jj < poly.getNumPoints( ii); jj++) {
        write( strm, poly.getPoint( ii, jj));
      }
    }
  }

  private int writeMesh( final INativeStream strm, final Mesh mesh, final IPropsSrc propsSrc, int primStart, final boolean enumSubPrims) {
    strm.writeInt( GT_MESH);
    // Maps mesh.primtype 0 to 3 onto the point, segment, triangle and quad tags; any other value
    // writes no element code.
    switch( mesh.primtype) {
    case 0:
      strm.writeInt( 1);
      break;
    case 1:
      strm.writeInt( 3);
      break;
    case 2:
      strm.writeInt( 4);
      break;
    case 3:
      strm.writeInt( 5);
      break;
    default:
      assert false;
    }

    // With enumSubPrims the whole mesh takes a single property entry; otherwise it takes one per
    // mesh primitive.
    final int numSubprims = enumSubPrims ? 1 : mesh.getNumPrims( 7);
    // A uniform range writes a group count of 1 and one metadata block taken from the first entry.
    if( propsSrc.isUniform( primStart, numSubprims)) {
      strm.writeInt( 1);
      writeMeta( strm, mesh, propsSrc.get( primStart));
    } else {
      // Groups primitives by props identity in first-seen order, so group ids match insertion
      // order and the keySet loop below writes metadata in id order. Example: entries A, B, A give
      // A=0, B=1 and groupids [0, 1, 0]. Distinct but equal props objects form separate groups.
      final Map<IPrimProps,Integer> propMap = new LinkedIdentityHashMap<IPrimProps,Integer>();

      final int[] groupids = new int[ numSubprims];
      for( int ii = 0; ii < numSubprims; ii++) {
        final IPrimProps props = propsSrc.get( primStart + ii);
        Integer groupid = propMap.get( props);
        if( groupid == null) {
          groupid = propMap.size();
          propMap.put( props, groupid);
        }
        groupids[ ii] = groupid;
      }

      strm.writeInt( propMap.size());
      // One group needs no per-primitive ids; with several, all group metadata is followed by the
      // id array; with no entries only the count 0 is written.
      if( propMap.size() == 1) {
        writeMeta( strm, mesh, propMap.keySet().iterator().next());
      } else if( !propMap.isEmpty()) {
        // write the group info
        for( final IPrimProps val : propMap.keySet()) {
          writeMeta( strm, mesh, val);
        }
        // write the group of each prim
        writeArray( strm, groupids);
      }
    }

    writeArray( strm, mesh.vertices);
    // A normal count of zero; normals are not sent.
    strm.writeInt( 0); // no normals
    writeArray( strm, mesh.indices);
    primStart += numSubprims;
    return primStart;
  }

  private void beginGeom( final INativeStream strm, final IGeom g, final int type, final IPrimProps props) {
    strm.writeInt( type);
    writeMeta( strm, g, props);
  }

  /**
   * Metadata order: material (null here), a draw flag set to true, four colour floats, edge width,
   * point size, then the cull-face flag.
   */
  private void writeMeta( final INativeStream strm, final IGeom g, final IPrimProps props) {
    final Material mat = null;
    strm.write( mat);
    strm.writeBoolean( true); // draw it
    write( strm, props.getColor());
    strm.writeFloat( (float)props.getEdgeWidth());
    strm.writeFloat( (float)props.getPointSize());
    strm.writeBoolean( props.getCullFace());
  }

  private void write( final INativeStream strm, final Color color) {
    final float[] fcomps = new float[4];
    // Color.getComponents fills the colour-space components plus alpha as floats; all four are
    // written.
    color.getComponents( fcomps);
    strm.writeFloats( new float[]{
        fcomps[ 0],
        fcomps[ 1],
        fcomps[ 2],
        fcomps[ 3]});
  }

  private void writeArray(final INativeStream strm, final Point3d... pts) {
    strm.writeInt(pts.length);
    write( strm, pts);
  }
  private void write(final INativeStream strm, final Point3d... pts) {
    for( final Point3d pt : pts) {
      write( strm, pt);
    }
  }

  private void writeArray(final INativeStream strm, final int... pts) {
    strm.writeInt( pts.length);
    for( final int pt : pts) {
      strm.writeInt( pt);
    }
  }

  private void write(final INativeStream strm, final Point3d pt) {
    // Coordinates are narrowed from double to float in the stream.
    strm.writeFloats( new float[]{
        (float)pt.x,
        (float)pt.y,
        (float)pt.z});
  }

}
