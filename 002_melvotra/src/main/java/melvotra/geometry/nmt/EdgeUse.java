package melvotra.geometry.nmt;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;

/**
 * An edge as a face loop runs along it: forward (v1 to v2) when orient is true, backward
 * otherwise.
 */
public class EdgeUse implements Serializable {
static final long serialVersionUID = 1L;

public final Edge edge;
public final boolean orient;

public EdgeUse(final Edge edge, final boolean orient) {
  this.edge = edge;
  this.orient = orient;
}

/** @return the vertex the use starts at. */
public Vertex v1() {
  // With orient false the ends swap, so a loop can chain uses end to start.
  return orient ? edge.v1 : edge.v2;
}

/** @return the vertex the use ends at. */
public Vertex v2() {
  return orient ? edge.v2 : edge.v1;
}

/** @return the edge's curve run in the direction of the use. */
public IParametric3D curve() {
  // A backward use goes through curve.reverse() on every call.
  return orient ? edge.curve : edge.curve.reverse();
}

/** @return the tangent of curve() at t (t along the use). */
public Vector3d getTangent(final double t) {
  if (orient) {
    return edge.curve.getTangent(t);
  }
  // Backward, t on the use is 1 - t on the edge and the tangent points the other way: t = 0.25
  // reads the edge at 0.75, negated.
  Vector3d tan = edge.curve.getTangent(1 - t);
  tan.negate();
  return tan;
}

/** @return the use of the same edge the other way. */
public EdgeUse reverse() {
  return new EdgeUse(edge, !orient);
}

/** @return this use on the clone of its edge (already in cloneMap). */
public EdgeUse clone(final CloneMap cloneMap) {
  // The edge must already be in cloneMap, or the new use holds a null edge.
  return new EdgeUse(cloneMap.get(edge), orient);
}

@Override
public String toString() {
  return String.format("[EdgeUse] %s %s", orient ? "+" : "-", edge);
}

}
