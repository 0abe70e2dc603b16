package inferno.data2;

import inferno.data2.ai.IGoal;
import inferno.sim.DoorQueue;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.vecmath.Color3b;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Util;

/**
 * Data class to store the state of an occupant at any point in time
 */
@SuppressWarnings("deprecation")
public class Occupant implements Serializable, IIdentifiable
{
	static final long serialVersionUID = 1L;

	public static final Color3b DEF_COLOR = new Color3b((byte) 0xcc, (byte) 0xcc, (byte) 0xff);

	public int id;

	/** Occupant name. Used for display. */
	public String name;

	/** Model ID within the building for the occupant mesh. */
	public String modelid;

	/** The mesh element the occupant is currently within. */
	public Tri tri;

	/** Initial location of the occupant. */
	public final TriPoint initLoc;

	/** Current location of the occupant. */
	public Point3d loc;

	/** List of goals. */
	public List<IGoal> goal;

	/** Velocity vector. */
	public Vector3d vel;

	/** Force acting on occupant */
	public Vector3d curForce;

	/** Current orientation. */
	public Vector3d orient;

	/** Current mesh node that the occupant is currently within. */
	public ANode curNode;

	/** Occupant radius, in meters. */
	public double radius;

	public double actualRadius;

	/** Occupant mass, in kilograms. */
	public float mass;

	/** Occupant maximum velocity, in meters/second. */
	public float maxVel;

	/** Occupant height, in meters. */
	public float height;

	/** Occupant color. */
	public Color3b visColor;

	public float reacTime;

	/** Occupant Priority. */
	public OccPriority priority;

	/** Random seed. */
	public long rseed;

	/** The Door Queues the occupant is currently in */
	public DoorQueue doorQueue;

	/** Node the occupant was previously in */
	public ANode prevNode;

	/** Indicates if the occupant is waiting for a door right now */
	public boolean waiting;

	/**
	 * Stays null unless set elsewhere; every Props debug method locks and uses this map, so they
	 * throw NullPointerException until it is assigned.
	 */
	public Map<String, Object> dbgProps = null;

	public Occupant(int id, String name, String modelid, List<IGoal> l, Tri tri, Point3d loc)
	{
		// default initial values
		this.id = id;
		this.name = name;
		this.modelid = modelid;
		this.curNode = null;
		this.prevNode = null;
		this.goal = l;
		this.tri = tri;
		// The location is copied, so later moves of the caller's point don't shift this occupant;
		// initLoc shares this copy, so it holds the starting point only until loc is reassigned or
		// mutated.
		this.loc = new Point3d(loc);
		this.initLoc = new TriPoint(tri, this.loc);
		// 9 inches is about 0.2286 m; the float cast drops precision below float before widening
		// back to double.
		this.radius = (float) Util.inchesToMeters(9.0);
		this.mass = 67.5f;
		this.maxVel = 1.24f;
		this.orient = new Vector3d(0, 1, 0);
		this.vel = new Vector3d();
		this.curForce = new Vector3d();
		// 1.8288 m is 6 feet.
		this.height = 1.8288f;
		this.visColor = DEF_COLOR;
		this.waiting = false;
		this.reacTime = 0.0f;
		this.priority = OccPriority.PASSIVE;
		this.rseed = 0L;
		this.d_finished = false;
	}

	@Override
	public int getId()
	{
		return this.id;
	}

	@Override
	public String toString() {
		String s = this.waiting?":waiting":"";
		return "[Occupant" + s + "] " + this.name + " " + this.loc;
	}

	public AABox getBoundingBox() {
		return this.getBoundingBox(this.loc);
	}

	public AABox getBoundingBox(Point3d loc) {
		// The box is square in x/y around the centre and extends upward from the feet by height,
		// e.g. radius 0.2286 at (0,0,0) gives (-0.2286,-0.2286,0) to (0.2286,0.2286,1.8288).
		double minx = loc.x - this.radius;
		double miny = loc.y - this.radius;
		double maxx = loc.x + this.radius;
		double maxy = loc.y + this.radius;
		Point3d min = new Point3d(minx, miny, loc.z);
		Point3d max = new Point3d(maxx, maxy, loc.z+this.height);

		return new AABox(min, max);
	}

	/**
	 * Only for occupants that left the mesh: curNode must already be cleared. capTs is not used
	 * here.
	 */
	public void finish(double capTs) {
		assert this.curNode == null;  // must be a pretty significant error if current node is not null
		this.d_finished = true;
	}

	/**
	 * Marks completion without the curNode check, for occupants that end while still on a node.
	 */
	public void finishNoExit() {
		this.d_finished = true;
	}

	public boolean isDone() {
		return d_finished;
	}

	private boolean d_finished;
}
