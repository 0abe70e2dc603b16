/*
 * Gathers what steering needs about an agent's surroundings: nearby boundary edges from the
 * geometry mesh, and nearby agents. Agents are found by a bounding-box search of the knowledge
 * base against a sphere and clipping planes, and kept only when the mesh path to them is
 * unobstructed. Both lists are fixed at construction, and later queries work from them. Wall hits
 * along a direction are traced on demand and cached per direction vector. Agent collision hits are
 * recomputed on every call from the stored near-agent list.
 */
package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorFilters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.util.IObjectFilter;
import melvotra.util.Pair;

/** What a steering calculation needs to know about the agent's
 * surroundings: nearby walls and nearby agents. */
public class Senses implements Serializable
{
	static final long serialVersionUID = 1L;
	/**
	 * Cache for senseNearestWallHit, keyed by the direction vector's value; a null answer is
	 * cached too. A vector changed after being used as a key will no longer be found here.
	 */
	private final Map<Vector3d, WallHit> d_wallHits;
	private final NearOccs d_nearOccs;
	private final NearWalls d_nearWalls;

	public Senses(
		KB kb, OccAgent oa, IParametric3D path,
		IObjectFilter<OccAgent> agentFilter, double sweep, double reactDist)
	{
		d_wallHits = new HashMap<Vector3d, WallHit>();
		d_nearOccs = senseNearOccs(kb, oa, path, agentFilter, sweep, reactDist);
		d_nearWalls = senseNearWalls(kb, oa);
	}

	/**
	 * The edges come back in ascending order of the sorted map's keys; the 1E-2 added to the
	 * radius picks up edges just beyond touching distance.
	 */
	private static NearWalls senseNearWalls(KB kb, OccAgent oa)
	{
		TriPoint oLoc = oa.getLoc();
		SortedMap<Double, WingedEdge> wallMap = kb.getGeomMesh().getCloseBoundaries(
			oLoc.tri, oLoc.p, oa.getRadius() + 1E-2, oa.getAllowedExitFilter(),
			oa.getAllowedClosedDoorFilter(kb));
		final WingedEdge[] boundaries =
			wallMap.values().toArray(new WingedEdge[wallMap.size()]);
		return new NearWalls(boundaries);
	}

	/** Returns the walls within the agent's radius (plus a small margin) of
	 * its location. */
	public NearWalls getNearWalls()
	{ return d_nearWalls; }

	/** Like {@link #senseNearestWallHitUncached}, but caches the result per
	 * direction vector. */
	public WallHit senseNearestWallHit(
		KB kb, double speed, TriPoint oLoc, Vector3d flowAngle, Point3d oPos,
		IObjectFilter<ANode> filter)
	{
		// containsKey is used rather than a null check on get, because null is a valid cached
		// answer meaning no wall was hit.
		if (d_wallHits.containsKey(flowAngle))
			return d_wallHits.get(flowAngle);
		else {
			// The speed argument is passed on as the uncached method's maxTime.
			WallHit hit = senseNearestWallHitUncached(
				kb, speed, oLoc, flowAngle, oPos, filter);
			d_wallHits.put(flowAngle, hit);
			return hit;
		}
	}

	/** Traces a moving sphere from the given location along the given vector
	 * (see {@link Mesh#traceMovingSphere(TriPoint, TriPoint, double, Vector3d,
	 * IObjectFilter, double)}) and returns the nearest wall hit, or null if
	 * there is none or the vector is null. */
	public WallHit senseNearestWallHitUncached(
		KB kb, double maxTime, TriPoint oLoc, Vector3d flowAngle, Point3d oPos,
		IObjectFilter<ANode> filter)
	{
		if (flowAngle == null)
			return null;
		Mesh mesh = kb.getGeomMesh();
		TriPoint callbackLoc = new TriPoint();
		double d = mesh.traceMovingSphere(
			callbackLoc, oLoc, maxTime, flowAngle, filter, Double.MAX_VALUE);
		// The trace returns a parameter along flowAngle, so scaling by the vector's length gives
		// meters: 2 with a 0.5-long vector is 1.0 m. An infinite value means the sphere met
		// nothing.
		if (Double.isInfinite(d))
			return null;
		else
			return new WallHit(d * flowAngle.length(), callbackLoc);
	}

	/** Adds to the list the nearby agents this one would collide with when
	 * moving at its maximum speed along the given direction (or standing still
	 * if the direction is null), each paired with the time of collision, and
	 * then sorts the list by that time. The list is not emptied beforehand. */
	public void senseNearestOccHits(
		KB kb, OccAgent oa, Vector3d flowAngle, List<Pair<OccAgent, Double>> ret)
	{
		double maxTime;
		Vector3d hypVel;
		// With no direction the agent is treated as standing: zero velocity and a maxTime of 0,
		// which also feeds the too-late threshold below.
		if (flowAngle == null) {
			maxTime = 0.0;
			hypVel = new Vector3d(0.0, 0.0, 0.0);
		} else {
			maxTime = oa.getMaxVel(kb);
			hypVel = Inter.scale(flowAngle, maxTime);
		}
		NearOccs nearOccs = getNearOccs();
		Vector3d toNearOcc = new Vector3d(); // garbage
		for (OccAgent nearOcc : nearOccs.occs) {
			if (flowAngle != null) {
				// only care about occs we're moving towards
				toNearOcc.sub(nearOcc.getPos(), oa.getPos());
				if (flowAngle.dot(toNearOcc) < 0.0)
					continue;
			}
			final double B = 1E-6; // MAGIC
			// t[0] is recorded as the hit's time and is negative when the two already overlap;
			// t[1] feeds the too-late check.
			double[] t = Inter.movingCylMovingCylIsect(
				oa.getPos(), oa.getRadius(), oa.getOcc().height, hypVel,
				nearOcc.getPos(), nearOcc.getRadius(), nearOcc.getOcc().height,
				nearOcc.getVel(), B);
			// The too-late threshold is 1E-3 divided by the faster of the two speeds; with 1.5 and
			// 1.0 it is about 6.7E-4. If both speeds are zero the threshold is infinite and every
			// hit with a finite t[1] is dropped.
			if (t != null &&
				// MAGIC: kick out collisions about to happen (ie it's a bit
				// late to avoid them!)
				!(t[1] <= 1E-3 / Math.max(maxTime, nearOcc.getVel().length())) &&
				//
				// already overlapping and moving away
				!(t[0] < 0.0 && movingAway(oa, flowAngle, nearOcc, nearOcc.getVel())))
			{
				ret.add(new Pair<OccAgent, Double>(nearOcc, t[0]));
			}
		}
		// Entries already in ret before the call are sorted together with the new ones.
		Collections.sort(ret, s_occHitComp);
	}

	/**
	 * Orders hits by ascending collision time, so index 0 is the soonest.
	 */
	private static final Comparator<Pair<OccAgent, Double>> s_occHitComp =
		new Comparator<Pair<OccAgent, Double>>() {
			public int compare(Pair<OccAgent, Double> o1, Pair<OccAgent, Double> o2) {
				int rv = Double.compare(o1.v2, o2.v2);
				if (rv == 0)
					rv = -1; // never report two hits as equal
				return rv;
			}
		};

	/**
	 * Uses this agent's flow direction when there is one; with none, it asks whether the other
	 * agent's velocity points away from this one by dotting it with the reversed offset.
	 */
	private static boolean movingAway(
		OccAgent oa, Vector3d flowAngle, OccAgent nearOcc, Vector3d nearOccVel)
	{
		Vector3d v = Util3D.vector(oa.getPos(), nearOcc.getPos()); // garbage
		if (flowAngle != null)
			return flowAngle.dot(v) <= 0.0;
		else {
			v.negate();
			return nearOccVel.dot(v) <= 0.0;
		}
	}

	public NearOccs getNearOccs()
	{ return d_nearOccs; }

	private static NearOccs senseNearOccs(
		KB kb, final OccAgent oa, IParametric3D path,
		final IObjectFilter<OccAgent> agentFilter, double sweep,
		final double reactDist)
	{
		final TriPoint oLoc = oa.getLoc();
		final Mesh geomMesh = kb.getGeomMesh();
		final List<OccAgent> occList = new ArrayList<OccAgent>();
		// Search callback: keeps each agent other than this one that the filter passes and that
		// has an unobstructed mesh path from this agent's location, tested with a door filter that
		// accepts all.
		IResult<OccAgent> result = new IResult<OccAgent>() {
			public void mark(OccAgent oa2, Containment containment) throws HaltException {
				if (oa != oa2 && !agentFilter.shouldFilter(oa2)) {
					TriPoint oa2Loc = oa2.getLoc();
					assert oa2Loc != null;
					if (!geomMesh.isPathObstructed(
						oLoc, oa2Loc, 0.0, DoorFilters.acceptAll()))
					{
						occList.add(oa2);
					}
				}
			}
		};
		// Construct a viewing frustum from a sequence of planes.
		Point3d realP = Inter.add(oLoc.p, Inter.scale(oLoc.tri.normal, oa.getOcc().height));
		// A box corner counts as inside a plane when its dot with the plane is negative. This
		// plane faces along the triangle normal at head height, so inside means below the head;
		// imagPlane faces the other way at the floor, so inside means above it.
		final Plane3d realPlane = new Plane3d(oLoc.tri.normal, realP);
		final Plane3d imagPlane =
			new Plane3d(Inter.negate(oLoc.tri.normal), oLoc.p);
		final Plane3d[] planes;
		// A sweep wider than half a turn keeps the whole circle around the agent. Otherwise a
		// plane through the agent, facing against the path's start tangent, keeps only the
		// half-space ahead.
		if (sweep > Math.PI) {
			planes = new Plane3d[] { realPlane, imagPlane };
		} else {
			Vector3d startVel = path.getTangent(0.0);
			Util.projectAlongZEq(oLoc.tri.plane, startVel);
			// A zero tangent is not normalized, which would divide by zero.
			if (startVel.lengthSquared() > 0.0)
				startVel.normalize();
			Plane3d realLeft = new Plane3d(Inter.negate(startVel), oLoc.p);
			planes = new Plane3d[] { realLeft, realPlane, imagPlane };
		}
		final double reactDistSq = reactDist * reactDist;
		kb.findOccs(new ITest<AABox>() {
			// Classifies a box for the search. It is OUTSIDE if it misses the reactDist sphere or
			// lies wholly on the outer side of any one plane. It is INSIDE only when it is inside
			// the sphere and fully inside every plane, and INTERSECTS otherwise.
			public Containment test(AABox aabb) {
				Point3d aabbMin = aabb.getMin(), aabbMax = aabb.getMax();
				int nrInPlanes = 0;
				Containment sContainment =
					Inter3D.testSphereAABB(
						oLoc.p, reactDistSq, aabbMin, aabbMax);
				if (sContainment == Containment.OUTSIDE)
					return Containment.OUTSIDE;
				else if (sContainment == Containment.INSIDE)
					++nrInPlanes;
				for (Plane3d plane : planes) {
					// Each corner on or beyond the plane marks the box as not fully inside and
					// lowers the count; a count of 0 means all eight corners are outside.
					int nrCornersInPlane = 8;
					boolean boxInPlane = true; // optimistic

					if (plane.dot(aabbMin.x, aabbMin.y, aabbMin.z) >= 0.0) {
						boxInPlane = false; --nrCornersInPlane; }
					if (plane.dot(aabbMin.x, aabbMin.y, aabbMax.z) >= 0.0) {
						boxInPlane = false; --nrCornersInPlane; }
					if (plane.dot(aabbMin.x, aabbMax.y, aabbMin.z) >= 0.0) {
						boxInPlane = false; --nrCornersInPlane; }
					if (plane.dot(aabbMin.x, aabbMax.y, aabbMax.z) >= 0.0) {
						boxInPlane = false; --nrCornersInPlane; }
					if (plane.dot(aabbMax.x, aabbMin.y, aabbMin.z) >= 0.0) {
						boxInPlane = false; --nrCornersInPlane; }
					if (plane.dot(aabbMax.x, aabbMin.y, aabbMax.z) >= 0.0) {
						boxInPlane = false; --nrCornersInPlane; }
					if (plane.dot(aabbMax.x, aabbMax.y, aabbMin.z) >= 0.0) {
						boxInPlane = false; --nrCornersInPlane; }
					if (plane.dot(aabbMax.x, aabbMax.y, aabbMax.z) >= 0.0) {
						boxInPlane = false; --nrCornersInPlane; }

					if (nrCornersInPlane == 0)
						return Containment.OUTSIDE;
					if (boxInPlane) ++nrInPlanes;
				}
				// With three planes, INSIDE needs a count of 4: the sphere plus each plane.
				return nrInPlanes == planes.length + 1 /* because of sphere */?
						Containment.INSIDE :
						Containment.INTERSECTS;
			}
		}, result);
		NearOccs nearOccs = new NearOccs(occList);
		// The list is stored as a debug property only for the selected agent and cleared for all
		// others.
		if (oa.isSelected())
			kb.getProps().setDbg(oa.getOcc(), "nearoccs", occList);
		else
			kb.getProps().setDbg(oa.getOcc(), "nearoccs", null);
		return nearOccs;
	}

	private static Vector3d rotateVec(
		Vector3d v, double theta, Vector3d axis, AxisAngle4d axisAngle,
		Matrix3d xf)
	{
		axisAngle.set(axis, theta);
		xf.set(axisAngle);
		Vector3d rv = new Vector3d(v);
		xf.transform(rv);
		return rv;
	}

	public static class NearWalls implements Serializable
	{
		static final long serialVersionUID = 1L;
		public final WingedEdge[] walls;

		public NearWalls(WingedEdge[] boundaries)
		{
			// The array is kept as given, not copied.
			walls = boundaries;
		}
	}

	public static class NearOccs implements Serializable
	{
		static final long serialVersionUID = 1L;
		public final List<OccAgent> occs;

		public NearOccs(List<OccAgent> occs)
		{
			this.occs = occs;
		}
	}

	public static class WallHit implements Serializable
	{
		static final long serialVersionUID = 1L;
		public final double dist; // meters
		public final TriPoint loc;

		public WallHit(double dist, TriPoint loc)
		{
			this.dist = dist;
			this.loc = loc;
		}
	}

	public static final String PROX_FRUS_KEY = "prox_frustum";
	private static final double COLLISION_REACT_TIME = 1.25;
}
