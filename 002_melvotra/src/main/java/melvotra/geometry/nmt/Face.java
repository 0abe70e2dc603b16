/*
 * Models one planar face of a model as a plane plus boundary loops, where the first loop is the
 * outer boundary and any later loops are holes. Construction stores the loops and either derives
 * the set of internal edges (edges used more than once across the face's loops) or starts it
 * empty, and deserialization rebuilds that set because it is transient. Bounds are computed lazily
 * from the outer loop and cached until invalidateBounds is called. Triangulation projects the
 * loops into the plane's local 2D frame, meshes them, and lifts the result back to world points
 * with shared indices.
 */
package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.delaunay.Mesh;
import melvotra.delaunay.MeshBuilder;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.util.IdentityHashSet;
import melvotra.util.theUtil;

public class Face extends AModelObj {
static final long serialVersionUID = 1L;

// winding order of vertices in polyhedron
public static final int ORIENT_NONE = 0;
public static final int ORIENT_CCW  = 1;
public static final int ORIENT_CW   = 2;

public Plane3d plane;
/**
 * Order matters: outerLoop, getBounds and calcPlane read only index 0.
 */
public List<FaceLoop> edgeLoops; // face may have separate loops of boundary edges (first loop is external face boundary; subsequent loops=holes)

/**
 * Transient, so it is null after deserialization and gets rebuilt by the next getBounds call.
 */
private transient AABox d_cachedBounds = null;
private transient Set<Edge> d_internalEdges = null;

public Face(final Plane3d plane, final List<FaceLoop> edgeLoops, final boolean calcInternalEdges) {
  this.plane = plane;
  this.edgeLoops = new ArrayList<>(edgeLoops);
  if (!isValid()) {
    System.err.println("6 Invalid face orient");
  }
  if (calcInternalEdges) {
    recalcInternalEdges();
  } else {
    d_internalEdges = new IdentityHashSet<Edge>();
  }
}
private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
  in.defaultReadObject();
  // d_internalEdges is transient and so null after defaultReadObject; without this rebuild,
  // getInternalEdges and isInternalEdge would see null.
  recalcInternalEdges();
}

public boolean isInternalEdge(final Edge edge) {
  return getInternalEdges().contains(edge);
}

/**
 * An edge counts as internal once its second use is seen in any of the face's loops; e.g. a seam
 * walked down and back inside one loop is added on its second visit.
 */
private Set<Edge> calcInternalEdges() {
  Set<Edge> internalEdges = new IdentityHashSet<>();
  Set<Edge> encounteredEdges = new IdentityHashSet<>();
  for (FaceLoop loop : edgeLoops) {
    for (EdgeUse eu : loop.edges) {
      if (!encounteredEdges.add(eu.edge)) {
        internalEdges.add(eu.edge);
      }
    }
  }
  return internalEdges;
}

public boolean checkInternalEdgesCorrect() {
  // Checks the cached set against a fresh computation, which catches drift after addInternalEdge
  // or removeInternalEdge.
  return calcInternalEdges().equals(d_internalEdges);
}

public Set<Edge> getInternalEdges() {
  return d_internalEdges;
}

public void calcPlane() {
  // Fits the plane to the outer loop only; when no plane can be fitted, the previous plane is
  // kept.
  Plane3d newPlane = NmtUtil.calcLoopPlane(this.edgeLoops.get(0).edges);
  if (newPlane == null) {
    System.err.println("0x83229f Could not calculate plane");
  } else {
    plane = newPlane;
  }
}

public void flipOrient() {
  // Negating the plane and reversing every loop together keeps each loop's winding consistent with
  // the new normal.
  plane.negateEq();
  for (FaceLoop loop : edgeLoops) {
    loop.flipOrient();
  }
}

public double getArea() {
  double area = 0.0;
  for (FaceLoop loop : edgeLoops) {
    // Signed areas are summed against the face normal, so a loop wound opposite to the outer one
    // subtracts: outer +10 with a hole of -2 gives 8.
    area += NmtUtil.loopArea(loop.edges, plane);
  }
  return Math.abs(area);
}

public boolean isValid() {
  return true;
}

public Face clone(final CloneMap cloneMap) {
  Face clone = (Face)clone();
  clone.edgeLoops = new ArrayList<>(edgeLoops.size());
  for (FaceLoop loop : edgeLoops) {
    clone.edgeLoops.add(loop.clone(cloneMap));
  }
  // Internal edges are remapped through cloneMap so the clone refers to the cloned edges and not
  // to this face's edges.
  clone.d_internalEdges = new IdentityHashSet<>();
  for (Edge iedge : d_internalEdges) {
    clone.d_internalEdges.add(cloneMap.get(iedge));
  }
  if (!clone.isValid()) {
    System.err.println("129 Invalid face orient");
  }
  return clone;
}

@Override
public AABox getBounds() {
  if (d_cachedBounds == null) {
    AABox bb = new AABox();
    FaceLoop outerLoop = outerLoop();
    // Only the outer loop is used, since holes lie inside it and cannot widen the box.
    for (EdgeUse eu : outerLoop.edges) {
      bb.add(eu.edge.getBounds());
    }
    d_cachedBounds = bb; // cache
  }
  return d_cachedBounds;
}

public AABox getLocalBounds() {
  // Maps all eight corners of the world box into the plane frame, so the result encloses the face
  // but can be looser than a tight local box.
  Matrix4d wlXform = Util.getWorldToLocalXform(plane);
  AABox worldBounds  = getBounds();
  AABox localBounds  = new AABox();
  localBounds.add(Util3D.xform(wlXform, worldBounds.mmm()));
  localBounds.add(Util3D.xform(wlXform, worldBounds.mmM()));
  localBounds.add(Util3D.xform(wlXform, worldBounds.mMm()));
  localBounds.add(Util3D.xform(wlXform, worldBounds.mMM()));
  localBounds.add(Util3D.xform(wlXform, worldBounds.Mmm()));
  localBounds.add(Util3D.xform(wlXform, worldBounds.MmM()));
  localBounds.add(Util3D.xform(wlXform, worldBounds.MMm()));
  localBounds.add(Util3D.xform(wlXform, worldBounds.MMM()));
  return localBounds;
}

/**
 * Must be called after any vertex moves; otherwise getBounds keeps returning the stale cached box.
 */
public void invalidateBounds() {
  d_cachedBounds = null;
}

public void recalcInternalEdges() {
  d_internalEdges = calcInternalEdges();
}

public void addInternalEdge(final Edge edge) {
  // These mutate the cached set directly, so the caller must keep it matching the loops.
  getInternalEdges().add(edge);
}

public void removeInternalEdge(final Edge edge) {
  getInternalEdges().remove(edge);
}

public void clearConnections() {
  for (FaceLoop loop : edgeLoops) {
    // Unlinks this face from each loop's edges, or from its single vertex.
    loop.removeFace(this);
  }
}
public void buildConnections() {
  for (FaceLoop loop : edgeLoops) {
    loop.addFace(this);
  }
}

public FaceLoop outerLoop() {
  assert !edgeLoops.isEmpty();
  return edgeLoops.get(0);
}

public List<EdgeUse> getEdges() {
  int count = 0;
  for (int i=0; i < edgeLoops.size(); ++i) {
    count += edgeLoops.get(i).edges.size();
  }
  // The list is presized to the total count of edge uses across all loops.
  List<EdgeUse> edges = new ArrayList<>(count);
  for (int i=0; i < edgeLoops.size(); ++i) {
    edges.addAll(edgeLoops.get(i).edges);
  }
  return edges;
}

public Triangulation triangulate(final double minEdgeAngleDeg) {
  // A LinkedHashMap keeps keys in insertion order, which is the same order as the indices handed
  // out as size(), so keySet().toArray lines up with the triangle indices.
  Map<Point3d, Integer> pointIxMap = new LinkedHashMap<>();
  List<Integer> resultTris = new ArrayList<>();
  triangulate(minEdgeAngleDeg, pointIxMap, resultTris);
  return new Triangulation(pointIxMap.keySet().toArray(new Point3d[pointIxMap.size()]),
      theUtil.toIntArray(resultTris));
}

public boolean triangulate(
  final double minEdgeAngleDeg, final Map<Point3d, Integer> pointIxMap, final List<Integer> resultTris) {
  // Maps each projected 2D point back to its original vertex, so that an output point exactly
  // equal to an input point reuses the exact 3D location instead of round-tripping through the
  // transforms.
  Map<Point2d, Vertex> localVertMap = new HashMap<>(); // edge local vertices
  Matrix4d wlXform = Util.getWorldToLocalXform(plane);
  Matrix4d lwXform = Util.getLocalToWorldXform(plane);
  MeshBuilder mb = new MeshBuilder(1e-6);
  for (FaceLoop loop : edgeLoops) {
    for (EdgeUse eu : loop.edges) {
      Point2d p1 = Util3D.xform2d(wlXform, eu.v1().loc);
      Point2d p2 = Util3D.xform2d(wlXform, eu.v2().loc);
      localVertMap.put(p1, eu.v1());
      localVertMap.put(p2, eu.v2());
      mb.addEdge(p1, p2);
    }
  }
  Mesh mesh = mb.build();
  // Option 1 is chosen only when a positive minimum angle is asked for.
  int triangulateOptions = (minEdgeAngleDeg > 0) ? 1 : 0;
  boolean triangulated = mesh.triangulateEvenOdd(triangulateOptions, minEdgeAngleDeg);
  if (!triangulated) {
    // On failure, pointIxMap and resultTris are left untouched.
    return false;
  }
  TriangulatorInfo result = mesh.getOutput();
  int[] localWorldIxes = new int[result.points.length];
  for (int i=0; i<result.points.length; ++i) {
    Point2d p2d = result.points[i];
    Vertex vert = localVertMap.get(p2d);
    Point3d p3d;
    if (vert != null) {
      p3d = vert.loc;
    } else {
      // A point that is not an input vertex is lifted from the plane frame at local z = 0.
      p3d = new Point3d(p2d.x, p2d.y, 0.0);
      lwXform.transform(p3d);
    }
    // pointIxMap may be shared across faces, so equal 3D points from different faces receive one
    // index.
    Integer ix = pointIxMap.get(p3d);
    if (ix == null) {
      ix = pointIxMap.size();
      pointIxMap.put(p3d, ix);
    }
    localWorldIxes[i] = ix;
  }
  for (int i=0; i<result.triangles.length; ++i) {
    // Rewrites the local indices in place into shared indices, e.g. with localWorldIxes [5,0,7]
    // the triangle [0,1,2] becomes [5,0,7].
    result.triangles[i] = localWorldIxes[result.triangles[i]];
  }
  resultTris.addAll(Arrays.asList(theUtil.toIntArray(result.triangles)));
  return true;
}

}
