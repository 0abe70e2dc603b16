/*
 * Represents one boundary loop of a face, either as an ordered list of edge uses or, when vert is
 * set, as a single isolated vertex. It reverses winding, exposes curves and vertices, clones
 * through a CloneMap, and links or unlinks an owning face on its edges or vertex. isOpen reports
 * whether some edge is used only once within the loop.
 */
package melvotra.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import melvotra.geometry.IParametric3D;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Edge boundary for the face. If vert is non-null, the loop is a single vertex.
 */
public class FaceLoop implements Serializable {
static final long serialVersionUID = 1L;

public final ArrayList<EdgeUse> edges  = new ArrayList<>();
public Vertex vert = null;

public void flipOrient() {
  ArrayList<EdgeUse> newEdges = new ArrayList<>(this.edges.size());
  // Traversal is reversed by reading the uses backwards and negating each orient, e.g. [a+, b+,
  // c+] becomes [c-, b-, a-].
  for (int i=edges.size()-1; i>=0; i--) {
    EdgeUse eu = edges.get(i);
    newEdges.add(new EdgeUse(eu.edge, !eu.orient));
  }
  edges.clear();
  edges.addAll(newEdges);
}

public List<IParametric3D> getCurves() {
  List<IParametric3D> curves = new ArrayList<>(this.edges.size());
  for (EdgeUse eu: this.edges) {
    curves.add(eu.curve());
  }
  return curves;
}

public Collection<Vertex> getVerts() {
  if (this.vert != null) {
    return Arrays.asList(this.vert);
  }
  // Both endpoints of every edge go into a set so that an endpoint shared by neighbouring edges is
  // not repeated.
  Set<Vertex> verts = new LinkedIdentityHashSet<>();
  for (EdgeUse eu : this.edges) {
    verts.add(eu.edge.v1);
    verts.add(eu.edge.v2);
  }
  return verts;
}

public boolean isValid() {
  return true;
}

public FaceLoop clone(final CloneMap cloneMap) {
  FaceLoop loop = new FaceLoop();
  if (this.vert != null) {
    loop.vert = cloneMap.get(this.vert);
  }
  for (EdgeUse eu : this.edges) {
    loop.edges.add(eu.clone(cloneMap));
  }
  return loop;
}

public void addFace(final Face face) {
  if (this.vert == null) {
    for (EdgeUse eu : edges) {
      eu.edge.addFace(face);
    }
  } else {
    // A single-vertex loop records the face on the vertex itself, replacing any face it held
    // before.
    this.vert.face = face;
  }
}

public void removeFace(final Face face) {
  if (this.vert == null) {
    for (EdgeUse eu : edges) {
      eu.edge.faces.remove(face);
    }
  } else {
    this.vert.face = null;
  }
}

public boolean isOpen() {
  // A single-vertex loop, or one with no edges, is never reported as open.
  if (this.vert != null)
    return false;
  // edges with only one loop connection means open boundary
  Map<Edge, Integer> useCounts = new IdentityHashMap<>();
  for (EdgeUse eu: this.edges) {
    Integer count = useCounts.get(eu.edge);
    if (count == null) {
      useCounts.put(eu.edge, 1);
    } else {
      useCounts.put(eu.edge, count + 1);
    }
  }
  for (Integer count : useCounts.values()) {
    // An edge used twice, such as a seam walked both ways, closes up; one used only once marks an
    // open boundary.
    if (count < 2)
      return true;
  }
  return false;
}

}
