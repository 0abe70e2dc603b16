package inferno.data2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A corner of the mesh. t holds the triangles that use this vertex; it is filled in by
 * MeshBuilder once all triangles exist, and written separately (see Mesh.writeObject).
 */
public class Vertex implements Serializable, IIdentifiable
{
	static final long serialVersionUID = 1L;

	public final int id;

	public final Point3d p;

	/** Triangles using this vertex; empty until setAdjacency runs. */
	public transient Tri[] t;

	public Vertex(int id, Point3d p)
	{
		this.id = id;
		// copied, so the caller's point can change without moving the mesh
		this.p = new Point3d(p);
		// Empty, not null, until setAdjacency runs. After deserialization t is null until
		// readAdjacency runs, because the constructor does not run for the transient field.
		this.t = new Tri[0];
	}

	@Override
	public int getId()
	{
		return this.id;
	}

	public void setAdjacency(Tri[] tris)
	{
		// Keeps the caller's array itself, not a copy.
		this.t = tris;
	}

	/** t is transient; readAdjacency must read it back in the same order. */
	public void writeAdjacency(ObjectOutputStream oos)
			throws IOException
	{
		oos.writeObject(this.t);
	}

	public void readAdjacency(ObjectInputStream ois)
			throws IOException, ClassNotFoundException
	{
		this.t = (Tri[]) ois.readObject();
	}

	@Override
	public String toString()
	{
		return "VERTEX[" + this.id + ": " + this.p + "]";
	}
}
