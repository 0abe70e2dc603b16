package melvotra.geometry.nmt;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The originals of a model's objects mapped to their clones, kept by identity, while a model is
 * cloned.
 */
public class CloneMap {

/**
 * Keys are compared by identity, so each original gets its own clone whatever equals says.
 */
private final Map<Vertex, Vertex> d_verts = new IdentityHashMap<>();
private final Map<Edge, Edge> d_edges = new IdentityHashMap<>();
private final Map<Face, Face> d_faces = new IdentityHashMap<>();

public void put(final Vertex orig, final Vertex clone) {
  d_verts.put(orig, clone);
}

public void put(final Edge orig, final Edge clone) {
  d_edges.put(orig, clone);
}

public void put(final Face orig, final Face clone) {
  d_faces.put(orig, clone);
}

/** @return the clone of vert, or null when it has none yet. */
public Vertex get(final Vertex vert) {
  return d_verts.get(vert);
}

/** @return the clone of edge, or null when it has none yet. */
public Edge get(final Edge edge) {
  return d_edges.get(edge);
}

/**
 * The live map is returned, not a copy; changes through it show in this CloneMap.
 */
public Map<Vertex, Vertex> getVertMap() {
  return d_verts;
}

public Map<Edge, Edge> getEdgeMap() {
  return d_edges;
}

public Map<Face, Face> getFaceMap() {
  return d_faces;
}

}
