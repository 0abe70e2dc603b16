/*
 * Represents a point in a model together with transient links to the edges that use it and to the
 * face whose single-vertex loop it forms. Because these links are transient, they are saved and
 * restored only through writeTopology and readTopology. Cloning copies the location but starts
 * with no links, which a caller is expected to rebuild.
 */
package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;

public class Vertex extends AModelObj {
static final long serialVersionUID = 1L;

public Point3d loc;

public transient List<Edge> edges = new ArrayList<>(2);
public transient Face face        = null;

public Vertex(final Point3d loc) {
  this.loc = loc;
}

@Override
public AABox getBounds() {
  return new AABox(loc);
}

@Override
public String toString() {
  return String.format("[Vertex] %s", loc.toString());
}

@Override
public Object clone() {
  // skip cloning edges/face
  Vertex clone = (Vertex)super.clone();
  // The clone starts with an empty list and no face, so it must be reconnected, e.g. through
  // FaceLoop.addFace.
  clone.edges = new ArrayList<>(this.edges.size());
  clone.face  = null;
  return clone;
}

public boolean isConnected() {
  if (face == null && edges.isEmpty())
    return false;
  return true;
}

public void addEdge(final Edge edge) {
  // The contains check avoids a duplicate entry when the same edge registers twice.
  if (!edges.contains(edge)) {
    edges.add(edge);
  }
}

@Override
public void writeTopology(final ObjectOutputStream stream) throws IOException {
  stream.writeObject(this.edges);
  stream.writeObject(this.face);
}

@Override
public void readTopology(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
  // The reads must follow the same order as writeTopology: edges first, then face.
  this.edges = (List<Edge>)stream.readObject();
  this.face  = (Face)stream.readObject();
}

}
