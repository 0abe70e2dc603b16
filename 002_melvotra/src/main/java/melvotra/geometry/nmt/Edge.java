package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import melvotra.geometry.AABox;
import melvotra.geometry.IParametric3D;

/**
 * An edge of a non-manifold model: a curve from vertex v1 (t = 0) to v2 (t = 1), used by any
 * number of faces.
 */
public class Edge extends AModelObj {
static final long serialVersionUID = 1L;

/** points sampled to bound a curve that is not straight */
private static final int BOUND_SAMPLES = 32;

public Vertex v1;
public Vertex v2;
public IParametric3D curve;

/**
 * Topology links are transient and are written separately by writeTopology and readTopology.
 */
public transient List<Face> faces = new ArrayList<>(2);

/** The edge is not yet linked to its vertices: see buildConnections. */
public Edge(final Vertex v1, final Vertex v2, final IParametric3D curve) {
  this.v1 = v1;
  this.v2 = v2;
  this.curve = curve;
}

/** The box of the curve (for a curved edge, of points sampled along it). */
@Override
public AABox getBounds() {
  AABox bb = new AABox();
  // A straight edge is bounded by its two end points alone.
  if (curve.isLinear()) {
    bb.add(curve.get(0), curve.get(1));
  } else {
    // Samples t = 0, 1/32, ..., 1: 33 points with both ends included.
    for (int i = 0; i <= BOUND_SAMPLES; i++) {
      bb.add(curve.get((double)i / BOUND_SAMPLES));
    }
  }
  return bb;
}

/** @return true while a face uses the edge. */
public boolean isConnected() {
  return !faces.isEmpty();
}

public void addFace(final Face face) {
  // A face is listed once however often it is added, as contains decides by equals.
  if (!faces.contains(face)) {
    faces.add(face);
  }
}

/** Links the edge to its vertices. */
public void buildConnections() {
  v1.addEdge(this);
  v2.addEdge(this);
}

/** Unlinks the edge from its vertices. */
public void clearConnections() {
  // Only the vertices' lists change; the edge's own face list is kept.
  v1.edges.remove(this);
  v2.edges.remove(this);
}

/**
 * The clone ends on the clones of v1 and v2 (already in cloneMap), shares the curve, which is
 * never changed in place, and starts with no faces.
 */
public Edge clone(final CloneMap cloneMap) {
  Edge clone = (Edge)clone();
  // The vertices must be cloned first: for an end not yet in cloneMap, get gives null.
  clone.v1 = cloneMap.get(v1);
  clone.v2 = cloneMap.get(v2);
  clone.faces = new ArrayList<>(faces.size());
  return clone;
}

@Override
public String toString() {
  return String.format("[Edge] %s - %s", v1.loc, v2.loc);
}

@Override
public void writeTopology(final ObjectOutputStream stream) throws IOException {
  // The face list goes as one object; serialization writes a face already in the stream as a
  // back-reference, so shared faces stay shared.
  stream.writeObject(this.faces);
}

/**
 * Must read in the same order that writeTopology writes.
 */
@SuppressWarnings("unchecked")
@Override
public void readTopology(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
  // Unchecked cast: the stream must hold, at this point, the list writeTopology wrote.
  this.faces = (List<Face>)stream.readObject();
}

}
