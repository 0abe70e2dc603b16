/*
 * Draws navigation mesh triangles as a GenericActor with green faces and black edges and vertices.
 * regenerateDisplay builds meshes from all components of the data, reads the first builder's
 * points and triangles, and rebuilds the actor's data.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.actions.InfernoGeomBuilder;
import merlin.actions.InfernoUtil;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;

import melvotra.scene3d.nativebuffered.GenericActor;

public class NavMeshTriDisplay extends GenericActor {

  public NavMeshTriDisplay() {
    super();
    setFaceColor( Color.GREEN);
    setEdgeColor( Color.BLACK);
    setPointSize( 5.0);
    setVertexColor( Color.BLACK);
  }

  public void regenerateDisplay(final MerlinData data) {
    final InfernoGeomBuilder[] iGeom = InfernoUtil
        .constructMeshes(data, InfernoUtil
            .collectAllComponents(data));
    final List<Point3d> pts = iGeom[0].getPoints();
    final List<InfernoGeomBuilder.NavTriangle> navTris = iGeom[0].getTriangles();
    iGeom[0].getSpecialEdges();

    resetData();
    // Triangles whose source geometry is hidden are skipped. Corridor triangles are filled and
    // also outlined; every other visible triangle gets only three edges and three corner points.
    // Shared corners are added once per triangle.
    for( final InfernoGeomBuilder.NavTriangle navTri : navTris) {
      if( !navTri.geom.isVisible()) {
        continue;
      }

      // corridors are drawn filled
      if( navTri.geom instanceof EgressCorridor) {
        addTriangle( pts.get( navTri.i1), pts.get( navTri.i2), pts.get( navTri.i3));
      } 
      {
        final Point3d p1 = pts.get( navTri.i1);
        final Point3d p2 = pts.get( navTri.i2);
        final Point3d p3 = pts.get( navTri.i3);
        addLine( p1, p2);
        addLine( p2, p3);
        addLine( p3, p1);
        addPoint( p1);
        addPoint( p2);
        addPoint( p3);
      }
    }
    finalizeData();
  }


}
