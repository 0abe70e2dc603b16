package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

import melvotra.geometry.Util3D;

/**
 * A line segment between two points.
 */
public class Edge implements Serializable {

	static final long serialVersionUID = 1L;
	
	/** Endpoints.  Note: the winding on an edge is defined by its parent element and not the direction of this edge.
	 * For example, edge_a and edge_b might have the same two vertices as their endpoints; the only difference
	 * between these edges might be the direction of their endpoints. */
	public final Vertex n1, n2;
	
	/**
	 * Construct a new Edge
	 * @param n1 One of the two endpoints
	 * @param n2 The other endpoint
	 */
	public Edge(Vertex n1, Vertex n2) {
		// Endpoints are not checked for null. midpoint and toString need both to be non-null.
		this.n1 = n1;
		this.n2 = n2;
	}
	
	/**
	 * @return the Point3d representing the midpoint of this edge
	 */
	public Point3d midpoint() {
		// The midpoint is the same whichever way the endpoints are ordered.
		return Util3D.getMidPoint(n1.p, n2.p);
	}
	
	@Override
	public String toString() {
		return "EDGE[" + n1.p + " -> " + n2.p + "]";
	}
}
