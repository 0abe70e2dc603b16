package inferno.data2;

import inferno.geom.Inter;
import inferno.geom.Plane3d;
import inferno.geom.Util;
import inferno.sim.KB;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.delaunay.GeomTests;
import melvotra.geometry.AABox;

/**
 * The smallest piece of mesh geometry, a triangle. Triangles are connected
 * to each other via winged edges.
 */
@SuppressWarnings("deprecation")
public class Tri implements Serializable, IIdentifiable
{
	static final long serialVersionUID = 1L;

	public final int id;

	public final ANode node;
	public final Vertex[] v;
	public final Terrain terrain;

	/** In this case center/radius is being used as a BS for intersection tests. */
	public final double radius;
	public final Point3d center;
	public final Vector3d normal;
	public final Plane3d plane;

	public final double actualSlope;

	/** Only filled out later once mesh is constructed. */
	public transient WingedEdgeUse[] eu;

	/** Only filled out later once mesh is constructed. */
	public transient Tri[] t;

	public Tri(int id, ANode node, Terrain terrain, Vertex v1, Vertex v2, Vertex v3)
	{
		// Empty placeholders until setAdjacency runs once the winged edges exist; t has length 0
		// so callers iterating it see no neighbours before then.
		this.eu = new WingedEdgeUse[3];
		this.t = new Tri[0];

		this.id = id;
		this.node = node;
		this.v = new Vertex[] {v1, v2, v3};
		this.terrain = terrain;

		this.center = this.calcCenter();
		this.radius = this.calcRadius();

		this.normal = this.calcNormal();

		this.plane = new Plane3d(v1.p, v2.p, v3.p);

		this.actualSlope = this.calcActualSlope();

		this.node.addMeshElem(this);
	}

	@Override
	public int getId()
	{
		return this.id;
	}

	public void setAdjacency(WingedEdge w0, WingedEdge w1, WingedEdge w2)
	{
		// eu[q] belongs to the edge starting at vertex q, so w0, w1 and w2 must be passed in
		// vertex order.
		this.eu[0] = this.getEdgeUse(w0, 0);
		this.eu[1] = this.getEdgeUse(w1, 1);
		this.eu[2] = this.getEdgeUse(w2, 2);

		// Must run after eu is filled, since adjTri reads eu; boundary edges give a null entry.
		this.t = new Tri[] {this.adjTri(0), this.adjTri(1), this.adjTri(2)};
	}

	private WingedEdgeUse getEdgeUse(WingedEdge we, int q)
	{
		// positive use if the base edge starts at this triangle's q-th vertex
		int r = (we.base.n1 == this.v[q])?1:-1;
		return new WingedEdgeUse(we, (byte)r);
	}

	/** Calculate the adjacent triangle on a specific, constant, edge. */
	private Tri adjTri(int q)
	{
		WingedEdge we = this.eu[q].wedge;

		if (we.isBoundary())
			return null;
		else
			return (this == we.t1) ? we.t2 : we.t1;
	}

	/**
	 * eu and t are transient, so they are written separately; readAdjacency must read them back in
	 * the same order.
	 */
	public void writeAdjacency(ObjectOutputStream oos)
			throws IOException
	{
		oos.writeObject(this.eu);
		oos.writeObject(this.t);
	}

	public void readAdjacency(ObjectInputStream ois)
			throws IOException, ClassNotFoundException
	{
		this.eu = (WingedEdgeUse[])ois.readObject();
		this.t  = (Tri[])ois.readObject();
	}

	private double calcRadius()
	{
		double d1 = Inter.dist(this.center, this.v[0].p);
		double d2 = Inter.dist(this.center, this.v[1].p);
		double d3 = Inter.dist(this.center, this.v[2].p);
		// Largest vertex distance from the centre gives a bounding sphere that encloses the whole
		// triangle.
		return Math.max(d1, Math.max(d2, d3));
	}

	private Point3d calcCenter()
	{
		return Util.triCenter(this.v[0].p, this.v[1].p, this.v[2].p);
	}

	private Vector3d calcNormal()
	{
		return Util.triNormal(this.v[0].p, this.v[1].p, this.v[2].p);
	}

	private double calcActualSlope()
	{
		// A vertical face has no horizontal extent to divide by, so its slope is infinite.
		if (normal.z == 0)
		{
			return Double.POSITIVE_INFINITY;
		}

		// find actual 2d distance to normal (ie ignore z)
		double norm2dDist = Math.sqrt(normal.x * normal.x + normal.y * normal.y);

		// Horizontal over vertical normal component equals rise over run of the surface, e.g. a
		// normal of (0.6,0,0.8) gives a slope of 0.75.
		return norm2dDist / normal.z;
	}

	/**
	 * Projects 2d horizontal distance onto 3d surface
	 */
	public double project2dLength(double dist2d)
	{
		// With slope 0.75, a 4 m horizontal step climbs 3 m and projects to 5 m along the surface.
		double dist3d = this.actualSlope * dist2d;
		return Math.sqrt(dist2d*dist2d+dist3d*dist3d);
	}

	public double getArea()
	{
		return Util.triArea(this.v[0].p, this.v[1].p, this.v[2].p);
	}

	public Point3d getCenter() { return this.center; }
	public Vector3d getNormal() { return this.normal; }
	public Plane3d getPlane() { return this.plane; }

	/**
	 * kb is not used; slope comes from the node's stair data, and is 0 without it.
	 */
	public double getSlope(KB kb)
	{
		return (this.node.stairData == null)?0.0:this.node.stairData.slope;
	}

	public AABox getBoundingBox() {
        return new AABox(new Point3d[] {this.v[0].p, this.v[1].p, this.v[2].p});
    }

	public boolean hasVert(Vertex v) {
		assert v != null;
		// Reference comparison, so a distinct Vertex at the same coordinates does not match.
		if (v == this.v[0])
			return true;
		else
			if (v == this.v[1])
				return true;
			else
				if (v == this.v[2])
					return true;
		return false;
	}

	public boolean containsExact(Point3d pt) {
		Point3d p1 = this.v[0].p;
		Point3d p2 = this.v[1].p;
		Point3d p3 = this.v[2].p;

        // inside (or on the boundary) if the point is left of or on every edge (counter-clockwise)
        double c1 = GeomTests.orient2d(p1.x, p1.y, p2.x, p2.y, pt.x, pt.y);
        if (c1 < 0)
            return false;
        double c2 = GeomTests.orient2d(p2.x, p2.y, p3.x, p3.y, pt.x, pt.y);
        if (c2 < 0)
            return false;
        double c3 = GeomTests.orient2d(p3.x, p3.y, p1.x, p1.y, pt.x, pt.y);
        if (c3 < 0)
            return false;

        return true;
	}

	@Override
	public String toString() {
		return "TRI["+this.v[0].p + "," + this.v[1].p + "," + this.v[2].p + "]" + this.terrain;
	}
}
