/*
 * Holds a triangulated walking surface of vertices, winged edges and triangles, and answers
 * geometric queries on it. These include which triangle lies under a point or along a ray, which
 * edges lie near a point, where a moving circle first meets a blocking edge, which edges a
 * straight move crosses, and whether a straight path is blocked. Point lookups go through an
 * R-tree over triangle bounding boxes, built in the constructor and rebuilt after deserialization;
 * path and proximity queries instead flood outwards from a start triangle through the adjacency
 * arrays, mostly in the xy plane. Whether an edge blocks is decided per call by isBoundary from
 * the edge's flags plus exit and door filters. The radius-based edge methods read per-radius
 * tables stored by shrinkInternalEdgesFromBoundary, so that call must come first, with a radius at
 * least as large as any later query.
 */
package inferno.data2;

import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.path.DoorFilters;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.delaunay.GeomTests;
import melvotra.geometry.AABox;
import melvotra.geometry.Inter2D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.RTree;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.util.IObjectFilter;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

public class Mesh implements Serializable {
	static final long serialVersionUID = 1L;
	/**
	 * Fixed at construction; edge ids index the SplitEdge tables sized from d_edges, so each id
	 * must lie in 0 to d_edges.length - 1.
	 */
	private final Vertex[] d_verts;
	private final WingedEdge[] d_edges;
	private final Tri[] d_tris;

	/**
	 * Subset of d_edges whose own flag marks them as boundary, collected once; blocking that
	 * depends on exit or door filters is not reflected here.
	 */
	private final WingedEdge[] d_boundaryEdges;

	/**
	 * maps an agent radius to the edges shrunken by that radius
	 */
	private NavigableMap<Double, SplitEdge[]> d_trimmedMeshes;

	/**
	 * The caller's collection is kept as is, not copied into an array like the other inputs.
	 */
	private final Collection<Edge> d_invalidEdges;
	/**
	 * Not serialized; generateTriFinder rebuilds it in the constructor and again at the end of
	 * readObject.
	 */
	private transient RTree<Tri> d_triFinder;

	/** @Nullable */
	private transient Double d_cachedModelExtents = null;

	/**
	 * Copies the three input collections into arrays, collects flagged boundary edges, then
	 * indexes the triangles; the trimmed-edge map starts empty, so no radius-based edge query
	 * works until shrinkInternalEdgesFromBoundary has run.
	 */
	public Mesh(Collection<Vertex> verts, Collection<WingedEdge> edges,
			Collection<Tri> tris, Collection<Edge> invalidEdges) {
		this.d_verts = verts.toArray(new Vertex[verts.size()]);
		this.d_edges = edges.toArray(new WingedEdge[edges.size()]);
		this.d_tris = tris.toArray(new Tri[tris.size()]);

		this.d_invalidEdges = invalidEdges;

		{
			ArrayList<WingedEdge> boundaryEdges = new ArrayList<WingedEdge>(
					this.d_edges.length);

			for (WingedEdge wingedEdge : this.d_edges) {
				if (wingedEdge.isBoundary()) {
					boundaryEdges.add(wingedEdge);
				}
			}
			this.d_boundaryEdges = boundaryEdges
					.toArray(new WingedEdge[boundaryEdges.size()]);
		}

		generateTriFinder();

		this.d_trimmedMeshes = new TreeMap<Double, SplitEdge[]>();
	}

	/**
	 * Inserts every triangle's bounding box into a new R-tree, then caches the diagonal of the
	 * tree's overall box as the model extent; a box from (0,0,0) to (30,40,0) gives 50.
	 */
	private void generateTriFinder() {
		this.d_triFinder = new RTree<Tri>();

		for (Tri tri : this.d_tris) {
			AABox bb = tri.getBoundingBox();
			this.d_triFinder.insert(bb, tri);
		}

		AABox bb = this.d_triFinder.getBoundingBox();
		d_cachedModelExtents = bb.getMin().distance(bb.getMax());
	}

	public Collection<Edge> getInvalidEdges() {
		return this.d_invalidEdges;
	}

	/**
	 * Default fields are written first, then each vertex's adjacency followed by each triangle's
	 * adjacency; readObject reads them back in exactly this order, so the two methods must stay in
	 * step.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();

		for (Vertex vert : d_verts) {
			vert.writeAdjacency(out);
		}

		for (Tri tri : d_tris) {
			tri.writeAdjacency(out);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// The arrays are restored by defaultReadObject before their adjacency is read, and the
		// R-tree is rebuilt last because it needs fully restored triangles.
		in.defaultReadObject();

		for (Vertex vert : d_verts) {
			vert.readAdjacency(in);
		}

		for (Tri tri : d_tris) {
			tri.readAdjacency(in);
		}

		generateTriFinder();
	}

	/**
	 * Always zero in this class.
	 */
	public double dtModified() {
		return 0;
	}

	public WingedEdge[] getBoundaryEdges() {
		return this.d_boundaryEdges;
	}

	/**
	 * Not particularly fast, tests every triangle of the mesh.
	 */
	public Tri getTri(final Point3d hit, Point3d start, Point3d end) {
		// Keyed by squared distance from start, so the first value is the nearest hit; two hits at
		// exactly the same distance keep only the later triangle.
		TreeMap<Double, TriPoint> nearestTris = new TreeMap<Double, TriPoint>();

		// Only the direction from start to end is used; hits are not limited to the segment's
		// length, since lineTriIntersection never sees end.
		final Vector3d dir = Inter.normalize(Inter.vector(start, end));

		for (Tri tri : this.d_tris) {
			Point3d p = lineTriIntersection(start, dir, tri);

			if (p != null) {
				TriPoint tp = new TriPoint(tri, p);
				nearestTris.put(start.distanceSquared(p), tp);
			}
		}

		// hit is written only when a triangle is found; on a null return it keeps its old value.
		if (nearestTris.isEmpty()) {
			return null;
		} else {
			TriPoint tp = nearestTris.values().iterator().next();

			hit.set(tp.p);

			return tp.tri;
		}
	}

	/**
	 * Descends R-tree nodes whose box contains p within TRI_EPSILON, and accepts a triangle when
	 * its plane's dot product with p is within TRI_EPSILON of zero and containsExact holds. The
	 * first such triangle stops the search by throwing HaltException, so for a point shared by
	 * several triangles the result depends on tree order. Returns null if none matches.
	 */
	public Tri getTri(final Point3d p) {
		// A one-element array lets the anonymous result callback hand the answer back.
		final Tri[] toReturn = new Tri[] { null };

		this.d_triFinder.find(new ITest<AABox>() {
			@Override
			public Containment test(AABox nodeInfo) {
				return nodeInfo.contains(p, TRI_EPSILON) ? Containment.INTERSECTS
						: Containment.OUTSIDE;
			}
		}, new IResult<Tri>() {
			@Override
			public void mark(Tri nodeInfo, Containment childContainment)
					throws HaltException {
				assert childContainment != Containment.INSIDE;

				if (Math.abs(nodeInfo.plane.dot(p)) <= TRI_EPSILON
						&& nodeInfo.containsExact(p)) {
					toReturn[0] = nodeInfo;

					throw HaltException.INSTANCE; // done!
				}
			}
		});

		return toReturn[0];
	}

	/**
	 * Same tree search as getTri(Point3d), but every matching triangle is collected and the search
	 * is never halted, so a point on a shared edge or vertex yields all triangles holding it;
	 * empty list when none.
	 */
	public List<Tri> getTris(final Point3d p) {
		final List<Tri> toReturn = new ArrayList<Tri>(2);

		this.d_triFinder.find(new ITest<AABox>() {
			@Override
			public Containment test(AABox nodeInfo) {
				return nodeInfo.contains(p, TRI_EPSILON) ? Containment.INTERSECTS
						: Containment.OUTSIDE;
			}
		}, new IResult<Tri>() {
			@Override
			public void mark(Tri nodeInfo, Containment childContainment)
					throws HaltException {
				assert childContainment != Containment.INSIDE;

				if (Math.abs(nodeInfo.plane.dot(p)) <= TRI_EPSILON
						&& nodeInfo.containsExact(p)) {
					toReturn.add(nodeInfo);
				}
			}
		});

		return toReturn;
	}

	/**
	 * tests in 2d whether the edge lies beneath one of the given tris (other
	 * than start), i.e. between two edges of that tri meeting at one of the
	 * edge's end points
	 */
	private static boolean isEdgeUnderTris(Tri start, WingedEdge edge,
			Set<Tri> set) {
		// Works on the xy projection only. For each tri other than start, finds the first vertex
		// matching either end of edge in 2d, orients the edge away from that vertex, and checks
		// that it lies between the edge use at that index (cross product at most zero) and the
		// reversed previous edge use (at least zero), each within 1e-9. Example: edge direction
		// (1,0), edge use (1,-1) gives -1 and reversed previous (1,1) gives 1, so the edge is
		// under that tri.
		double cEdx = edge.base.n2.p.x - edge.base.n1.p.x;
		double cEdy = edge.base.n2.p.y - edge.base.n1.p.y;

		// A zero-length edge in 2d has no direction to test, so it is never treated as hidden.
		if (theUtil.eq0(cEdx, 1e-9) && theUtil.eq0(cEdy, 1e-9))
			return false;

		for (Tri tri : set) {
			if (tri == start)
				continue;

			boolean first = false;
			int indexCendp = -1;

			for (int i = 0; i < 3; ++i) {
				Vertex vert = tri.v[i];

				if (eq2d(edge.base.n1, vert)) {
					// first point of cEdge on vert
					indexCendp = i;
					first = true;
					break;
				} else if (eq2d(edge.base.n2, vert)) {
					// second point of cEdge on vert
					indexCendp = i;
					first = false;
					break;
				}
			}

			// Tris sharing neither endpoint of edge in 2d are not tested further.
			if (indexCendp >= 0) {

				WingedEdgeUse eu = tri.eu[indexCendp];
				WingedEdgeUse prevEu = tri.eu[(indexCendp + 2) % 3];

				double eu0dx = eu.n2().p.x - eu.n1().p.x;
				double eu0dy = eu.n2().p.y - eu.n1().p.y;

				double eu1dx = prevEu.n1().p.x - prevEu.n2().p.x;
				double eu1dy = prevEu.n1().p.y - prevEu.n2().p.y;

				// check for degenerates incase multiple tris interfering...
				if ((theUtil.eq0(eu0dx, 1e-9) && theUtil.eq0(eu0dy, 1e-9))
						|| (theUtil.eq0(eu1dx, 1e-9) && theUtil.eq0(eu1dy,
								1e-9))) {
					continue;
				}

				double cEdx2;
				double cEdy2;

				// When the match was at n2 the edge vector is reversed, so it always points away
				// from the shared vertex.
				if (first) {
					cEdx2 = cEdx;
					cEdy2 = cEdy;
				} else {
					cEdx2 = -cEdx;
					cEdy2 = -cEdy;
				}

				double eu0zcp = cross2d(cEdx2, cEdy2, eu0dx, eu0dy);
				double eu1zcp = cross2d(cEdx2, cEdy2, eu1dx, eu1dy);

				if (theUtil.le0(eu0zcp, 1e-9) && theUtil.ge0(eu1zcp, 1e-9)) {
					return true;
				}
			}
		}

		return false;
	}

	private static boolean eq2d(Vertex v1, Vertex v2) {
		return theUtil.eq(v1.p.x, v2.p.x, TRI_EPSILON)
				&& theUtil.eq(v1.p.y, v2.p.y, TRI_EPSILON);
	}

	/** magnitude of z component of {@code cross3(v1, {v2x,v2y,0})} */
	private static double cross2d(double v1x, double v1y, double v2x, double v2y) {
		// Example: (1,0) with (0,1) gives 1 and the swapped order gives -1, so the sign tells on
		// which side of v1 the vector v2 lies.
		return v1x * v2y - v2x * v1y;
	}

	/**
	 * @return all boundary edges of this mesh that are within a certain radius
	 *         of the given point.
	 */
	public SortedMap<Double, WingedEdge> getCloseBoundaries(final Tri tri,
			final Point3d point, final double radius,
			final IObjectFilter<ANode> allowedExitFilter,
			final IObjectFilter<ANode> closedDoorFilter) {
		// Reuses getCloseEdges with an edge filter that drops every edge isBoundary does not count
		// as blocking under the same two filters, so only blocking edges come back, keyed by
		// squared 2d distance.
		return getCloseEdges(tri, point, radius, allowedExitFilter,
				closedDoorFilter, new IObjectFilter<WingedEdge>() {
					@Override
					public boolean shouldFilter(WingedEdge obj) {
						return !Mesh.isBoundary(obj, allowedExitFilter,
								closedDoorFilter);
					}
				});
	}

	/**
	 * Best-first flood from tri: triangles are dequeued by the squared distance of the edge they
	 * were reached through, each is processed once, and each edge within radius is recorded if
	 * edgeFilter keeps it and isEdgeUnderTris does not hide it under a visited tri. The flood
	 * crosses an edge only when it is within radius, has a neighbour and does not block under the
	 * two node filters. Returns the shared empty map when radius is zero or nothing is found, so
	 * callers must not modify the result.
	 */
	public SortedMap<Double, WingedEdge> getCloseEdges(final Tri tri,
			final Point3d point, final double radius,
			final IObjectFilter<ANode> allowedExitFilter,
			final IObjectFilter<ANode> closedDoorFilter,
			final IObjectFilter<WingedEdge> edgeFilter) {
		/**
		 * theory is, if within 'radius' of an edge (within dist less the tri
		 * penetration itself with this edge) then cannot actually know where
		 * the tri is without finding the other verts of the tri. new tris on
		 * the other side of an edge might have a max dist less or more than the
		 * penetration from our current positon. so we must search.
		 */

		if (radius == 0f)
			return s_emptyBDR;

		SortedMap<Double, WingedEdge> boundaries = null;

		// Distances are compared squared; a radius of 2 gives a threshold of 4.
		double thresMax = radius * radius;

		Set<Tri> visited = new IdentityHashSet<Tri>();

		PriorityQueue<QueuedTri> queuedTris = new PriorityQueue<QueuedTri>();
		// The start triangle gets priority 0 so it is processed first.
		queuedTris.add(new QueuedTri(tri, 0));

		while (!queuedTris.isEmpty()) {
			QueuedTri remove = queuedTris.remove();
			Tri main = remove.tri;

			// A triangle can be queued several times through different edges; only its first,
			// closest dequeue is processed.
			if (!visited.add(main))
				continue;

			for (int i = 0; i < 3; ++i) {
				Tri adjTri = main.t[i];

				// The edge shared with an already processed triangle was examined from that side.
				if (adjTri != null && visited.contains(adjTri))
					continue;

				WingedEdge edge = main.eu[i].wedge;

				double distMax = nearestDistToEdgeSq(point, edge);

				// Edges beyond the radius are neither recorded nor crossed, which bounds the
				// flood.
				if (distMax > thresMax)
					continue;

				if (!edgeFilter.shouldFilter(edge)
						&& !isEdgeUnderTris(main, edge, visited)) {
					if (boundaries == null) {
						boundaries = new TreeMap<Double, WingedEdge>(
								s_closeEdgeComp);
					}

					// s_closeEdgeComp keeps two edges at the same distance as separate entries.
					boundaries.put(distMax, edge);
				}

				/**
				 * should we iterate through this edge to its adjacent tri?
				 */

				if (adjTri != null
						&& !isBoundary(edge, allowedExitFilter, closedDoorFilter)) {
					// Queued with the edge distance, so nearer regions are explored first.
					queuedTris.add(new QueuedTri(adjTri, distMax));
				}
			}
		}

		return boundaries != null ? boundaries : s_emptyBDR;
	}

	/** distToEdgeSq is in meshes 2d */
	private static double nearestDistToEdgeSq(Point3d point, WingedEdge edge) {
		// FIXME OK TO ASSUME 2D instead of 3D??
		double distSq = Inter2D.distSqToNearestPtOnLineSeg(
				edge.base.n1.p.getX(), edge.base.n1.p.getY(),
				edge.base.n2.p.getX(), edge.base.n2.p.getY(), point.getX(),
				point.getY());

		// z is ignored on both the point and the edge; the segment (0,0)-(4,0) and point (2,3,z)
		// give 9 for any z.
		return distSq;
	}

	// TODO FIXME - as t nears 0, make sure we travel into the edge so as to not
	// get degenerate queries
	private static boolean ignoreBoundary(Tri main, WingedEdgeUse eu,
			Point3d from, Vector3d dir, double radius, double t, double epsilon) {
		// With no radius the choice rests on t: an edge met clearly ahead counts, one clearly
		// behind the start is ignored, and one at the start is ignored only when the move enters
		// main through it. With a radius, the edge is ignored when the 2d dot product of the wall
		// normal from Util.getWallNorm with dir is at least zero within TRI_EPSILON.
		if (radius == 0f) {
			// no radius

			if (theUtil.gt0(t, epsilon)) {
				return false;
			} else if (theUtil.lt0(t, epsilon)) {
				return true;
			} else {
				return travellingIntoTri(main, eu, dir, epsilon);
			}
		} else {
			// radius

			Vector3d normal = Util.getWallNorm(eu.wedge.base, main, from);

			// ?? z component?
			return theUtil.ge0(normal.x * dir.x + normal.y * dir.y,
					TRI_EPSILON);
		}
	}

	/**
	 * Unboxes the value cached by generateTriFinder.
	 */
	public double getModelExtents() {
		return d_cachedModelExtents;
	}

	/**
	 * Best-first search for the first blocking edge met by a circle of the given radius moving
	 * from `from` along dir, using a 2d capsule test per edge. Entry and exit parameters are in
	 * multiples of dir's length, and maxDist shrinks to the nearest blocking hit so farther hits
	 * are skipped. Non-blocking edges lead into unvisited neighbours unless they are exits. The
	 * result carries only the edge and its parameter.
	 */
	public EdgeCrossing getBoundaryHit(Tri tri, Point3d from, Vector3d dir,
			double radius, IObjectFilter<ANode> allowedExitFilter,
			IObjectFilter<ANode> closedDoorFilter, final double searchDist) {
		double maxDist = searchDist;

		// Filled by movingSphereLineSegIsect2d with the entry and exit parameters for the current
		// edge.
		double[] tVal = new double[2];
		Set<Tri> visited = new IdentityHashSet<Tri>();
		PriorityQueue<QueuedTri> queuedTris = new PriorityQueue<QueuedTri>();
		WingedEdge boundaryEdge = null;
		double boundaryDist = Double.MAX_VALUE;

		queuedTris.add(new QueuedTri(tri, 0));
		// Triangles are marked visited when queued, not when dequeued, so each is queued at most
		// once.
		visited.add(tri);

		// Converts the distance tolerance into parameter units; with dir of length 2 it becomes
		// 5e-7.
		double epsilon = TRI_EPSILON / dir.length();

		while (!queuedTris.isEmpty()) {
			QueuedTri remove = queuedTris.remove();
			Tri main = remove.tri;

			for (int i = 0; i < 3; ++i) {
				Tri adjTri = main.t[i];

				if (adjTri != null && visited.contains(adjTri))
					continue;

				WingedEdgeUse eu = main.eu[i];

				if (movingSphereLineSegIsect2d(from, radius, dir,
						eu.wedge.base.n1.p, eu.wedge.base.n2.p, tVal,
						TRI_EPSILON)) {
					// Skips edges entered at or beyond the current limit, left before the start,
					// or merely touched at the start while moving into main.
					if (theUtil.ge(tVal[0], maxDist, epsilon)
							|| theUtil.lt0(tVal[1], epsilon)
							// rays are simpler, so ignore some special cases
							|| (theUtil.eq0(tVal[1], epsilon) && travellingIntoTri(
									main, eu, dir, TRI_EPSILON))) {
						continue;
					}

					// The midpoint of entry and exit is what ignoreBoundary weighs for a radius-0
					// move.
					double medianT = (tVal[0] + tVal[1]) * 0.5d;

					if (isBoundary(eu.wedge, allowedExitFilter,
							closedDoorFilter)) {
						if (ignoreBoundary(main, eu, from, dir, radius,
								medianT, epsilon)) {
							continue;
						}

						if (tVal[0] < boundaryDist) {
							// A circle already overlapping the edge has a negative entry, reported
							// as 0.
							boundaryDist = Math.max(0, tVal[0]);

							boundaryEdge = eu.wedge;

							if (boundaryDist < maxDist)
								maxDist = boundaryDist;
						}
					} else {
						if (adjTri == null || eu.wedge.isExit()
								|| !visited.add(adjTri))
							continue;

						// Queue priority is the squared 2d distance from the start to the shared
						// edge.
						queuedTris.add(new QueuedTri(adjTri,
								nearestDistToEdgeSq(from, eu.wedge)));
					}
				}
			}
		}

		// Also null when no blocking edge was met before searchDist.
		if (boundaryEdge == null || boundaryDist > maxDist) {
			return null;
		} else {
			return new EdgeCrossing(null, boundaryEdge, null, null, null, null,
					boundaryDist);
		}
	}

	/**
	 * NOTE: copline cases are treated as a no hit. do not use this method
	 * without taking that into consideration. Also works in 2D only
	 */
	private static boolean movingSphereLineSegIsect2d(Point3d from,
			double radius, Vector3d dir, Point3d p1, Point3d p2, double[] tVal,
			double epsilon) {
		// A radius of 0 reduces to a 2d ray-against-segment test in the z=0 plane, with exit set
		// equal to entry; otherwise the segment becomes a capsule given by its midpoint, unit axis
		// and length, and Inter3D.rayCapsuleIsect fills entry and exit.
		if (radius == 0) {
			Point3d isect = Inter.copRayLineSeg(new Point3d(from.x, from.y, 0),
					new Vector3d(dir.x, dir.y, 0), new Point3d(p1.x, p1.y, 0),
					new Point3d(p2.x, p2.y, 0), tVal, epsilon);

			if (isect != null) {
				tVal[1] = tVal[0];
			}

			return isect != null;
		}

		final double offx = (p1.x + p2.x) * .5f;
		final double offy = (p1.y + p2.y) * .5f;

		double segx = p2.x - p1.x;
		double segy = p2.y - p1.y;
		double segz = 0;

		double dist = Math.sqrt(segx * segx + segy * segy);

		// A zero-length segment gets a vertical unit axis and length 1 so the capsule test still
		// has an axis.
		if (dist != 0) {
			double invDist = 1f / dist;

			segx *= invDist;
			segy *= invDist;
		} else {
			// segment is degenerate
			segx = 0f;
			segy = 0f;
			segz = 1;
			dist = 1;
		}

		if (Inter3D.rayCapsuleIsect(from.x, from.y, 0, dir.x, dir.y, 0, offx,
				offy, 0, segx, segy, segz, dist, radius, tVal, epsilon)) {
			if (theUtil.eq(tVal[0], tVal[1], epsilon)) {
				// some chance the ray just skims the capsule, ignore this case
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/** z component is ignored */
	private static double[] lineSegCapsuleIsect2d(Point3d from, Point3d to,
			Point3d p1, Point3d p2, double radius, double epsilon) {
		// Using to - from as the direction makes parameter 0 the start and 1 the end of the moving
		// segment.
		Vector3d dir = Inter.vector(from, to);

		double[] tVal = new double[2];

		if (!movingSphereLineSegIsect2d(from, radius, dir, p1, p2, tVal,
				epsilon)) {
			return null;
		} else {
			// Clamping keeps only the part within the segment: (-0.5, 0.3) becomes (0, 0.3), while
			// (1.2, 1.6) collapses to (1, 1) and yields null.
			melvotra.geometry.Util.clampTs(tVal, 0, 1);

			if (theUtil.eq(tVal[0], tVal[1], epsilon)) {
				return null;
			} else {
				assert tVal[0] < tVal[1];
				return tVal;
			}
		}
	}

	/**
	 * Follows the straight move from `from` to `from + speed * maxT` from triangle to triangle
	 * with a depth-first stack, making an EdgeCrossing for each crossed edge linked to the
	 * crossing that led into the current triangle. It stops at the first crossed edge that has no
	 * neighbour, blocks, is an exit allowedExitFilter does not filter, or leads into the triangle
	 * holding the end point, then finalizes that chain and returns its last link. Returns null
	 * when the end point is already in tri or when the stack empties first.
	 */
	public EdgeCrossing getCrossedEdges(Tri tri, Point3d from, Vector3d speed,
			IObjectFilter<ANode> allowedExitFilter,
			IObjectFilter<ANode> closedDoorFilter, double maxT) {
		// Example: extents 50 and speed length 5 give maxT 15, a move of 75 units, longer than the
		// mesh's diagonal.
		if (maxT == Double.MAX_VALUE) {
			// default to 1.5 mesh width * length given speed
			maxT = getModelExtents() * 1.5d / speed.length();
		}

		Point3d to = Util3D.linePoint(from, speed, maxT);

		// Nothing is crossed when the end point stays in the start triangle.
		if (tri.containsExact(to))
			return null;

		double[] tVals = new double[2];

		Set<Tri> visited = new IdentityHashSet<Tri>();
		Stack<EdgeCrossNode> toTest = new Stack<EdgeCrossNode>();

		toTest.add(new EdgeCrossNode(tri, null));

		while (!toTest.isEmpty()) {
			EdgeCrossNode remove = toTest.pop();

			Tri main = remove.tri;

			if (!visited.add(main))
				continue;

			for (int i = 0; i < 3; ++i) {
				Tri adjTri = main.t[i];

				if (adjTri != null && visited.contains(adjTri))
					continue;

				WingedEdgeUse eu = main.eu[i];

				// we're now moving in 3D...
				if (copLineSegLineSegExact(from, to, eu.wedge.base.n1.p,
						eu.wedge.base.n2.p, tVals)) {
					// tVals[0] is the fraction along from-to, so scaling by maxT gives time in
					// speed units; tVals[1] is the fraction along the edge.
					double t = tVals[0] * maxT;
					double u = tVals[1];

					boolean isBoundary = isBoundary(eu.wedge,
							allowedExitFilter, closedDoorFilter);

					// maxT < t could happen if a bounce occurs??? FIXME
					if (isBoundary
							&& ignoreBoundary(main, eu, from, speed, 0f, t, 0f)) {
						continue;
					}

					Point3d cp = Util3D.linesegPoint(eu.wedge.base.n1.p,
							eu.wedge.base.n2.p, u);

					// The crossing is placed on the neighbour when there is one, else on main; its
					// tangentVel starts as a copy of speed and finalizeCrossing rewrites it for
					// parents.
					EdgeCrossing crossing = new EdgeCrossing(remove.crossing,
							eu.wedge, cp, adjTri != null ? adjTri : main, to,
							new Vector3d(speed), t);

					// see if any edges crossed under to, if so, move onto
					// adjTri and search the edges

					if (adjTri == null
							|| isBoundary
							|| isExit(eu.wedge, allowedExitFilter)
							|| // mebbe not normal edge...
							adjTri.containsExact(to)) {
						finalizeCrossing(crossing);
						return crossing;
					}

					// The neighbour is searched next with this crossing as its parent.
					toTest.push(new EdgeCrossNode(adjTri, crossing));
				}
			}
		}

		// Reached when every reachable crossing has been explored without meeting a stop
		// condition.
		System.err.println("Could not finish edge crossing");
		return null;
	}

	/**
	 * Projects the end point and the last crossing's velocity along z onto the plane of the
	 * triangle entered last, then walks back through the parents and sets each tangentVel to the
	 * displacement to its child's entry point divided by the time between them. Example: parent
	 * entered at (0,0,0) at t 1 and child at (4,2,0) at t 3 gives (2,1,0). A zero or negative time
	 * gap gives a zero velocity instead.
	 */
	private static void finalizeCrossing(EdgeCrossing crossing) {
		Util.projectAlongZ(crossing.destPt, crossing.destPt,
				crossing.enterLoc.tri.plane);

		Util.projectAlongZEq(crossing.enterLoc.tri.plane, crossing.tangentVel);

		EdgeCrossing lastCrossing = crossing;

		for (EdgeCrossing p = crossing.parent; p != null; p = p.parent) {
			// p is to be set, p child is lastcrossing

			double dt = lastCrossing.t - p.t;

			if (dt > 0) {
				p.tangentVel.sub(lastCrossing.enterLoc.p, p.enterLoc.p);
				p.tangentVel.scale(1 / dt);
			} else {
				p.tangentVel.set(0, 0, 0);
			}

			lastCrossing = p;
		}
	}

	/**
	 * Tests the xy projections of segments p1-p2 and p3-p4 with orient2d signs, then writes the
	 * intersection fraction along p1-p2 into val[0] and along p3-p4 into val[1]. An endpoint
	 * exactly on the other segment's line gets exactly 0 or 1; other fractions are clamped to [0,
	 * 1]. Collinear segments count as no intersection.
	 */
	private static boolean copLineSegLineSegExact(Point3d p1, Point3d p2,
			Point3d p3, Point3d p4, double[] val) {
		// assume copline for now

		double o2d1 = GeomTests.orient2d(p3.x, p3.y, p4.x, p4.y, p1.x, p1.y);

		double o2d2 = GeomTests.orient2d(p3.x, p3.y, p4.x, p4.y, p2.x, p2.y);

		/** no intersection */
		if ((o2d1 < 0 && o2d2 < 0) || (o2d1 > 0 && o2d2 > 0) || o2d1 == 0
				&& o2d2 == 0) {
			return false;
		}

		double o2d3 = GeomTests.orient2d(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);

		double o2d4 = GeomTests.orient2d(p1.x, p1.y, p2.x, p2.y, p4.x, p4.y);

		// Cannot fail here: if p3 and p4 were both on line p1-p2, then p1 and p2 would both be on
		// line p3-p4 and the method would already have returned.
		assert !(o2d3 == 0 && o2d4 == 0);

		/** no intersection */
		if ((o2d3 < 0 && o2d4 < 0) || (o2d3 > 0 && o2d4 > 0)) {
			return false;
		}

		double[] f = Inter2D.isectLineLine(new Point2d(p1.x, p1.y),
				new Vector2d(p2.x - p1.x, p2.y - p1.y), new Point2d(p3.x, p3.y),
				new Vector2d(p4.x - p3.x, p4.y - p3.y), 0);

		// f[0] and f[1] are used as fractions along the first and second direction vectors.
		if (f == null)
			return false; // parallel dont intersect

		if (o2d1 == 0) {
			val[0] = 0f;
		} else if (o2d2 == 0) {
			val[0] = 1f;
		} else {
			if (f[0] < 0f)
				val[0] = 0f;
			else if (f[0] > 1f)
				val[0] = 1f;
			else
				val[0] = f[0];
		}

		if (o2d3 == 0) {
			val[1] = 0f;
		} else if (o2d4 == 0) {
			val[1] = 1f;
		} else {
			if (f[1] < 0f)
				val[1] = 0f;
			else if (f[1] > 1f)
				val[1] = 1f;
			else
				val[1] = f[1];
		}

		return true;
	}

	/**
	 * Returns where the line through start along gnaDir meets tri's plane, or null when it misses
	 * the plane or the point is outside tri by containsExact.
	 */
	private static Point3d lineTriIntersection(Point3d start,
			final Vector3d gnaDir, Tri tri) {
		Point3d p = Inter.linePlane(start, gnaDir, tri.plane, 0f);

		if (p == null) {
			return null;
		} else {
			if (tri.containsExact(p))
				return p;
			else
				return null;
		}
	}

	/**
	 * A TriPoint with a null triangle makes the private overload find the destination by
	 * point-in-triangle tests.
	 */
	public boolean isPathObstructed(TriPoint start, Point3d end, double radius,
			IObjectFilter<ANode> closedDoorFilter) {
		return isPathObstructed(start, new TriPoint(null, end), radius,
				closedDoorFilter);
	}

	public boolean isPathObstructed(TriPoint start, TriPoint end,
			double radius, IObjectFilter<ANode> closedDoorFilter) {
		return isPathObstructed(start.tri, start.p, end.tri, end.p, radius,
				closedDoorFilter);
	}

	/** true if you enter a main via dir */
	public static boolean travellingIntoTri(Tri tri, WingedEdgeUse eu,
			Vector3d dir, double epsilon) {
		// 2D

		Vector3d dir2 = eu.edgeDir();

		// 2d cross product of the edge-use direction and dir, compared in sign with the triangle
		// normal's z. Example: edge direction (1,0) and dir (0,1) give 1, which counts as entering
		// when normal.z is positive. Moving along the edge, or a normal.z of 0, gives false.
		double c = dir2.x * dir.y - dir.x * dir2.y;

		if (!theUtil.eq0(c, epsilon)) {
			// not travelling along the edge

			return (c > 0 && tri.normal.z > 0) || (c < 0 && tri.normal.z < 0);
		} else {
			return false;
		}
	}

	/**
	 * Depth-first search from start for the straight path of a circle with the given radius from
	 * `from` to `to`. t tracks the nearest event along the normalized direction: reaching the
	 * destination triangle sets dest, an earlier blocking edge clears it. Edges entered at or
	 * after t are skipped, exits are never followed, and other non-blocking edges lead into their
	 * neighbours.
	 */
	private boolean isPathObstructed(final Tri start, final Point3d from,
			final Tri end, final Point3d to, final double radius,
			final IObjectFilter<ANode> closedDoorFilter) {
		double[] tVals = new double[2];

		Set<Tri> visited = new LinkedIdentityHashSet<Tri>();

		Vector3d dir = Util3D.vector(from, to);

		// The direction is flattened onto the start triangle's plane along z before normalizing,
		// so t measures distance along that plane.
		Util.projectAlongZEq(start.plane, dir);

		// A zero-length move after projection counts as unobstructed.
		if (dir.dot(dir) == 0) {
			// degenerate
			return false;
		}

		dir.normalize();

		Tri dest = null;
		double t = Double.POSITIVE_INFINITY;

		Stack<Tri> toTest = new Stack<Tri>();
		toTest.add(start);

		while (!toTest.isEmpty()) {
			Tri main = toTest.pop();
			visited.add(main);

			// With a known end triangle the destination is that triangle; otherwise it is any
			// visited triangle whose plane and area hold `to` within TRI_EPSILON.
			if (end != null) {
				if (main == end) {
					double tTemp = Util3D.tOnLine(from, dir, to);

					if (tTemp < t) {
						dest = main;
						t = tTemp;
					}
				}
			} else {
				if (Inter.pointOnPoly(to, main.plane, TRI_EPSILON,
						main.v[0].p, main.v[1].p, main.v[2].p)) {
					double tTemp = Util3D.tOnLine(from, dir, to);

					if (tTemp < t) {
						dest = main;
						t = tTemp;
					}
				}
			}

			for (int i = 0; i < 3; ++i) {
				Tri adjTri = main.t[i];
				WingedEdgeUse eu = main.eu[i];

				if (adjTri != null && visited.contains(adjTri))
					continue;

				// may be a dead end...

				if (eu.wedge.isExit()) {
					// exits are not followed
					continue;
				}

				if (!movingSphereLineSegIsect2d(from, radius, dir,
						eu.wedge.base.n1.p, eu.wedge.base.n2.p, tVals,
						TRI_EPSILON)
						|| theUtil.ge(tVals[0], t, TRI_EPSILON)
						|| theUtil.lt0(tVals[1], TRI_EPSILON)
						|| // strange anomaly can occur
						(theUtil.eq0(tVals[1], TRI_EPSILON) && travellingIntoTri(
								main, eu, dir, TRI_EPSILON))) {
					continue;
				}

				// Boundary edges block; doors the closed-door filter filters block too, except
				// when their midpoint parameter equals the t of an already found destination.
				if (eu.wedge.isBoundary()
						|| (eu.wedge.isDoor() && closedDoorFilter
								.shouldFilter(eu.wedge.data.node) && !(dest != null && theUtil.eq(
								(tVals[0] + tVals[1]) * .5d, t, TRI_EPSILON)))) {
					// Only an earlier, non-ignored block replaces the current event.
					if (tVals[0] < t
							&& !ignoreBoundary(main, eu, from, dir, radius,
									(tVals[0] + tVals[1]) * .5d, TRI_EPSILON)) {
						dest = null;
						t = tVals[0];
					}

					continue;
				} else {
					assert adjTri != null;
					toTest.push(adjTri);
				}
			}
		}

		// With a known end triangle, not reaching it means obstructed; a reached destination means
		// clear; with no end triangle and no destination, a finite t means a blocking edge was
		// met.
		if (end != null && dest == null)
			return true;
		else if (dest != null)
			return false;
		else
			return !Double.isInfinite(t);
	}

	/**
	 * First getCrossedEdges traces the centre along the velocity projected onto the start plane,
	 * and if that ends on a blocking edge or exit its time caps the search. Then getBoundaryHit
	 * finds the circle's first blocking hit within that cap. On a hit, coord is set to the centre
	 * at hit time and the hit time is returned; with no hit, coord is untouched and positive
	 * infinity is returned. Door filtering uses DoorFilters.acceptAll() in every call.
	 */
	public double traceMovingSphere(TriPoint coord, TriPoint from,
			double radius, Vector3d vel,
			IObjectFilter<ANode> allowedExitFilter, double maximumT) {
		Vector3d speed = Util.projectAlongZ(from.tri.plane, vel);

		EdgeCrossing firstCrossing = getCrossedEdges(from.tri, from.p, speed,
				allowedExitFilter,
				DoorFilters.acceptAll(), maximumT);

		// line of sight is possible
		double collisionT = Double.POSITIVE_INFINITY;

		if (firstCrossing != null
				&& ((isBoundary(firstCrossing.edge, allowedExitFilter,
						DoorFilters.acceptAll())) || firstCrossing.edge
						.isExit()))
			maximumT = firstCrossing.t;

		EdgeCrossing hit = getBoundaryHit(from.tri, from.p, speed, radius,
				allowedExitFilter, DoorFilters.acceptAll(),
				maximumT);

		// a boundary was hit before maximumT
		if (hit != null) {
			collisionT = hit.t;

			// make sure the point we request is 'left of' hit.t
			while (firstCrossing != null && firstCrossing.t >= hit.t) {
				firstCrossing = firstCrossing.parent;
			}

			// origin, vec and prevT come from the last crossing before the hit, or from the start
			// when there is none.
			TriPoint origin;
			Vector3d vec;
			double prevT;

			if (firstCrossing == null) {
				origin = from;
				vec = speed;
				prevT = 0;
			} else {
				origin = firstCrossing.enterLoc;
				vec = firstCrossing.tangentVel;
				prevT = firstCrossing.t;
			}

			// Example: last crossing at t 2 and hit at t 3.5 add 1.5 times that crossing's tangent
			// velocity to its entry point.
			double tFinal = hit.t - prevT;

			if (tFinal != 0) {
				coord.p = Util3D.add(origin.p, Util3D.scale(vec, tFinal));
				coord.tri = origin.tri;
			} else {
				// A hit exactly at the last crossing or start time keeps the start position.
				coord.set(from.tri, from.p);
			}
		}

		return collisionT;
	}

	/**
	 * A null table entry, which covers boundary edges and edges with nothing blocking within the
	 * radius, counts as travellable; otherwise it is travellable when any open range remains.
	 */
	public boolean isEdgeTravellable(WingedEdge edge, double maxAgentRadius) {
		SplitEdge[] mesh = getShortenedEdges(maxAgentRadius);

		assert mesh != null;

		SplitEdge splitEdge = mesh[edge.id];

		return splitEdge == null ? true : splitEdge.isTravellable();
	}

	/**
	 * Returns tp itself when the edge is not split, null when no open range remains, and otherwise
	 * tp's triangle with tp's point clamped to the nearest open range.
	 */
	public TriPoint getUnobstructedPointOnEdge(double maxAgentRadius,
			TriPoint tp, WingedEdge edge) {
		SplitEdge[] mesh = getShortenedEdges(maxAgentRadius);

		assert mesh != null;

		SplitEdge splitedge = mesh[edge.id];

		if (splitedge == null)
			return tp;

		Point3d closest = splitedge.findClosest(tp.p);

		if (closest == null) {
			// not travellable
			return null;
		} else {
			// unobstructed

			return new TriPoint(tp.tri, closest);
		}
	}

	/**
	 * Searches R-tree boxes holding pos in xy, casts a vertical line from pos into each candidate,
	 * and keeps hits keyed by vertical distance; the search halts once one lies within
	 * TRI_EPSILON. Returns the vertically nearest hit, or null with a message when pos lies over
	 * no triangle.
	 */
	public TriPoint projectToMesh(Point3d pos) {

		PtBBIntersectTest test = new PtBBIntersectTest(pos);
		PtBBIntersectResult accum = new PtBBIntersectResult(pos);
		this.d_triFinder.find(test, accum);

		if (accum.ptMap.isEmpty()) {
			System.err.println("projectToMesh failed for " + pos);
			return null;
		}

		return accum.ptMap.values().iterator().next();
	}

	/**
	 * Points from p toward q with length |pq| + |dir|; p (0,0,0), q (3,4,0) and |dir| 2 give (4.2,
	 * 5.6, 0).
	 */
	private static Vector3d addToGoalDir(Point3d p, Point3d q, Vector3d dir) {
		Vector3d norm = Inter.vector(p, q);

		double l = norm.length() + dir.length();

		norm.normalize();
		norm.scale(l);

		return norm;
	}

	/**
	 * Consumes the stack: the top point sets the direction from start, and the length is the whole
	 * polyline's. Example: start (0,0,0), top (3,4,0), next (3,10,0) give length 5 + 6 = 11, so
	 * (6.6, 8.8, 0).
	 */
	private static Vector3d calcGoalDir(Point3d start, Stack<Point3d> points) {
		assert !points.isEmpty();

		Point3d cur = points.pop();
		Vector3d init = new Vector3d();

		init.sub(cur, start);

		double totalLen = init.length();

		while (!points.isEmpty()) {
			Point3d point = points.pop();

			totalLen += cur.distance(point);

			cur = point;
		}

		init.normalize();
		init.scale(totalLen);

		return init;
	}

	/**
	 * note as doubles a and b converge, the computations become more finicky. make sure
	 * tolerances are low enough
	 */
	private static Vector3d dirToGoalThroughEdge(Point3d source, Point3d edgePt0, Point3d edgePt1, Vector3d a, Vector3d b, double epsilon) {
		boolean aZero = a.equals(ZERO_PT);
		boolean bZero = b.equals(ZERO_PT);

		if (aZero && bZero) {
			// no points to return
			Point3d nearPoint = Inter.nearPointOnLineSeg(source, edgePt0, edgePt1);
			Vector3d out = new Vector3d();
			out.sub(nearPoint, source);

			return out;
		}

		if (aZero) {
			Vector3d goalDir = new Vector3d();
			goalDir.sub(edgePt0, source);

			return goalDir;
		}

		if (bZero) {
			Vector3d goalDir = new Vector3d();
			goalDir.sub(edgePt1, source);

			return goalDir;
		}

		assert a.dot(b) >= 0;

		Point3d adjA = new Point3d();
		adjA.add(edgePt0, a);

		Point3d adjB = new Point3d();
		adjB.add(edgePt1, b);

		Stack<Point3d> points = new Stack<Point3d>();

		if (adjA.equals(adjB)) {
			points.push(adjA);
		} else {
			// degenerate case ???????? TODO
			Point3d p1 = new Point3d();

			boolean hasProximity = Inter.lineLineProximity(edgePt0, a, edgePt1, b, p1, null,
					epsilon * edgePt0.distanceSquared(edgePt1));

			if (hasProximity) {
				// not parallel

				double a0Len = edgePt0.distance(p1);

				// intersection in front
				if (a0Len <= a.length()) {
					points.push(adjA);
					points.push(p1);
				} else {
					// intersection before edge...
					points.push(Inter.nearPointOnLineSeg(source, adjA, adjB));
				}
			} else {
				points.push(Inter.nearPointOnLineSeg(source,adjA, adjB));
			}
		}

		Point3d top = points.peek();

		Point3d p = new Point3d();

		if (Inter.lineSegLineSegProximity(edgePt0, edgePt1, source, top, p, null, 0)) {
			points.push(p);

			Vector3d goalDir = calcGoalDir(source, points);

			return goalDir;
		} else {
			Vector3d goalDirA = addToGoalDir(source, edgePt0, a);
			Vector3d goalDirB = addToGoalDir(source, edgePt1, b);

			return goalDirA.lengthSquared() <= goalDirB.lengthSquared() ? goalDirA : goalDirB;
		}
	}

	/**
	 * False when any triangle around vert has a boundary edge ending at vert.
	 */
	private static boolean isEdgeMergeableVert(Vertex vert) {
		for (Tri tri : vert.t) {
			for (WingedEdgeUse use : tri.eu) {
				if ((use.wedge.base.n1 == vert || use.wedge.base.n2 == vert)
						&& use.wedge.isBoundary())
					return false;
			}
		}

		return true;
	}

	/**
	 * An edge blocks when flagged as boundary, when it is an exit that allowedExitFilter filters,
	 * or when it is a closed door that closedDoorFilter does not filter.
	 */
	public static boolean isBoundary(WingedEdge wingedEdge,
			IObjectFilter<ANode> allowedExitFilter,
			IObjectFilter<ANode> closedDoorFilter) {
		return wingedEdge.isBoundary()
				|| (wingedEdge.isExit() && allowedExitFilter
						.shouldFilter(wingedEdge.data.node))
				|| (wingedEdge.isDoor() && wingedEdge.data.node.isClosed() && !closedDoorFilter
						.shouldFilter(wingedEdge.data.node));
	}

	/**
	 * return true if the edge is an exit that the allowed exit filter does not
	 * filter
	 */
	public static boolean isExit(WingedEdge wingedEdge,
			IObjectFilter<ANode> allowedExitFilter) {
		return wingedEdge.isExit()
				&& !allowedExitFilter.shouldFilter(wingedEdge.data.node);
	}

	/**
	 * @return other verts unmerged which make up a continous line with the
	 *         shared vert
	 */
	private static Vertex[] mergeEdges(Vertex[] n1, Vertex[] n2) {
		// Each argument holds an edge's two end vertices. Finds their shared vertex by identity,
		// refuses it if it touches a boundary edge, and returns the two far ends when |dot| of the
		// directions is 1 within 1e-9; A-B and B-C on one line give {A, C}. Otherwise null.
		Vertex sharedVert;

		if (n1[0] == n2[0] || n1[0] == n2[1]) {
			sharedVert = n1[0];
		} else {
			if (n1[1] == n2[0] || n1[1] == n2[1]) {
				sharedVert = n1[1];
			} else
				return null;
		}

		if (!isEdgeMergeableVert(sharedVert)) {
			return null;
		}

		Vector3d n1Norm = Inter.normalize(Util3D.vectorN(n1[0].p, n1[1].p));
		Vector3d n2Norm = Inter.normalize(Util3D.vectorN(n2[0].p, n2[1].p));

		double dot = n1Norm.dot(n2Norm);

		// need to assume no duplicate edges
		if (theUtil.eq(Math.abs(dot), 1, 1e-9)) {
			Vertex other1 = sharedVert == n1[0] ? n1[1] : n1[0];
			Vertex other2 = sharedVert == n2[0] ? n2[1] : n2[0];

			return new Vertex[] { other1, other2 };
		} else {
			return null;
		}
	}

	/**
	 * 
	 * @param node
	 *            - can be null. this is a O(n) function
	 * @return the goal edges of the node, or of the whole mesh if node is null
	 */
	public List<WingedEdge> getGoalEdges(ANode node) {
		List<WingedEdge> toReturn = new ArrayList<WingedEdge>();

		for (WingedEdge wEdge : this.d_edges) {

			EdgeData data = wEdge.data;

			// When node is given, edges of other nodes are skipped; the match is by identity.
			if (node != null && node != data.node)
				continue;

			// goal edge type
			if (data.type == 3) {
				toReturn.add(wEdge);
			}
		}

		return toReturn;
	}

	private void getGoalEdges(List<WingedEdge> results, ANode node) {
		// Replaces the list's contents rather than appending.
		results.clear();
		results.addAll(getGoalEdges(node));
	}

	/**
	 * Vertices are checked before edges because a point on a vertex is also within tolerance of
	 * two edges. On a vertex it returns that vertex's own triangle array, not a copy; on an edge,
	 * start and its neighbour if any; otherwise start alone.
	 */
	public Tri[] getTouchingTris(Tri start, Point3d point) {
		// on vert
		for (Vertex vertex : start.v) {
			if (point.epsilonEquals(vertex.p, TRI_EPSILON)) {
				return vertex.t;
			}
		}

		// on edge
		for (int i = 0; i < 3; ++i) {
			WingedEdge edge = start.eu[i].wedge;

			if (Inter.nearDistToLineSeg(point, edge.base.n1.p, edge.base.n2.p) < TRI_EPSILON) {
				Tri adj = edge.getAdjTri(start);

				return adj != null ? new Tri[] { start, adj } : new Tri[] { start };
			}
		}

		return new Tri[] { start };
	}

	/**
	 * Pairs each touching triangle with one edge: on a vertex, for each triangle around it, the
	 * edge use whose index matches the vertex's index in that triangle; on an edge, that edge for
	 * start and its neighbour. Empty array when the point touches neither.
	 */
	public static TriEdge[] getTouchingEdges(Tri start, Point3d point) {
		// on vert
		for (Vertex vertex : start.v) {
			if (point.epsilonEquals(vertex.p, TRI_EPSILON)) {
				TriEdge[] touchingEdges = new TriEdge[vertex.t.length];

				for (int i = 0; i < vertex.t.length; ++i) {
					Tri expand = vertex.t[i];

					WingedEdge edge;

					if (vertex == expand.v[0]) {
						edge = expand.eu[0].wedge;
					} else if (vertex == expand.v[1]) {
						edge = expand.eu[1].wedge;
					} else {
						edge = expand.eu[2].wedge;
					}

					touchingEdges[i] = new TriEdge(expand, edge);
				}

				return touchingEdges;
			}
		}

		// on edge
		for (int i = 0; i < 3; ++i) {
			WingedEdge edge = start.eu[i].wedge;

			if (Inter.nearDistToLineSeg(point, edge.base.n1.p, edge.base.n2.p) < TRI_EPSILON) {
				Tri adj = edge.getAdjTri(start);

				TriEdge startEdge = new TriEdge(start, edge);

				if (adj != null) {
					TriEdge adjEdge = new TriEdge(adj, edge);
					return new TriEdge[] { startEdge, adjEdge };
				} else {
					return new TriEdge[] { startEdge };
				}
			}
		}

		return new TriEdge[] {};
	}

	/** utility method that finds the nodes touching a point */
	public ANode[] getTouchingNodes(Tri start, Point3d point) {
		// Nodes are deduplicated by equals, keeping first-seen order.
		Tri[] touchingTris = getTouchingTris(start, point);

		ArrayList<ANode> nodes = new ArrayList<ANode>();

		for (Tri tri : touchingTris) {
			if (!nodes.contains(tri.node))
				nodes.add(tri.node);
		}

		return nodes.toArray(new ANode[nodes.size()]);
	}

	/**
	 * The array itself is returned, so callers share mesh state; the same holds for the edge and
	 * triangle getters.
	 */
	public Vertex[] getVerts() {
		return this.d_verts;
	}

	public WingedEdge[] getEdges() {
		return this.d_edges;
	}

	public Tri[] getTris() {
		return this.d_tris;
	}

	/**
	 * Computes the shrunken edges for each of the given agent radiuses
	 */
	public void shrinkInternalEdgesFromBoundary(
			Collection<Double> maxAgentRadiuses) {
		// A radius computed earlier is replaced by the new table.
		for (Double radius : maxAgentRadiuses) {
			SplitEdge[] offsetMesh = shrinkInternalEdgesFromBoundary(radius
					.doubleValue());
			d_trimmedMeshes.put(radius, offsetMesh);
		}
	}

	/**
	 * Picks the table for the smallest stored radius at or above the request; with tables for 0.3
	 * and 0.5, a request of 0.4 uses 0.5. A request above every stored radius finds no entry and
	 * getValue throws NullPointerException.
	 */
	public SplitEdge[] getShortenedEdges(double radius) {
		Map.Entry<Double, SplitEdge[]> ceilingEntry = this.d_trimmedMeshes
				.ceilingEntry(radius);
		return ceilingEntry.getValue();
	}

	/**
	 * An unsplit edge is returned whole; a split edge returns the open range nearest p, or null
	 * when none remains.
	 */
	public Point3d[] getEdgeSegment(WingedEdge edge, Point3d p, double radius) {
		SplitEdge[] edges = getShortenedEdges(radius);
		SplitEdge splitEdge = edges[edge.id];

		if (splitEdge == null) {
			return new Point3d[] { edge.base.n1.p, edge.base.n2.p };
		} else {
			return splitEdge.findSegment(p);
		}
	}

	/**
	 * Indexed by edge id; boundary edges stay null.
	 */
	private SplitEdge[] shrinkInternalEdgesFromBoundary(double radius) {
		SplitEdge[] splitted = new SplitEdge[this.d_edges.length];

		for (WingedEdge edge : this.d_edges) {
			if (edge.isBoundary())
				continue;

			splitted[edge.id] = shrinkInternalEdgeFromBoundary(edge, radius);
		}

		return splitted;
	}

	private static Point3d pOnEdge(WingedEdge edge, double t) {
		return Util3D.linesegPoint(edge.base.n1.p, edge.base.n2.p, t);
	}

	/**
	 * Floods from the edge's triangles through every edge whose radius-capsule overlaps the
	 * still-open part [lowT, highT] of the edge. Each overlapping boundary edge marks its blocked
	 * interval on the whole edge; intervals touching an open end pull that end inward, and once
	 * the ends meet an empty SplitEdge is returned. Otherwise convertToSplitEdge turns the markers
	 * into open ranges.
	 */
	private SplitEdge shrinkInternalEdgeFromBoundary(WingedEdge edge,
			double radius) {
		TreeMap<Double, List<WingedEdge>> shrinkOffValues = new TreeMap<Double, List<WingedEdge>>();

		double lowT = 0.0;
		double highT = 1.0;

		Point3d from = edge.base.n1.p;
		Point3d to = edge.base.n2.p;

		Stack<Tri> trisToTest = new Stack<Tri>();
		// Each edge is tested once though it borders two triangles.
		Set<WingedEdge> visitedEdges = new IdentityHashSet<WingedEdge>();
		Set<Tri> visitedTris = new IdentityHashSet<Tri>();

		if (edge.t1 != null)
			trisToTest.add(edge.t1);

		if (edge.t2 != null)
			trisToTest.add(edge.t2);

		while (!trisToTest.isEmpty()) {
			Tri main = trisToTest.pop();

			if (!visitedTris.add(main))
				continue;

			for (int i = 0; i < 3; ++i) {
				WingedEdge edge2 = main.eu[i].wedge;

				if (edge2 == edge || !visitedEdges.add(edge2))
					continue;

				double[] ts = lineSegCapsuleIsect2d(from, to, edge2.base.n1.p,
						edge2.base.n2.p, radius, TRI_EPSILON);

				if (ts != null) {
					// ts are fractions of the current from-to segment and are mapped back to the
					// whole edge: with lowT 0.2, highT 1 and ts (0, 0.5), tMin is 0.2 then forced
					// to 0, tMax is 0.6, and lowT moves to 0.6.
					if (edge2.isBoundary()) {
						// shink ts back to edge coords
						double tMin = ts[0] * (highT - lowT) + lowT;
						double tMax = ts[1] * (highT - lowT) + lowT;

						// make sure tMin, tMax line up with lowT and highT in
						// special cases
						if (ts[0] == 0)
							tMin = 0;
						if (ts[1] == 1)
							tMax = 1;

						addShrinkMarkers(shrinkOffValues, edge2, tMin, tMax);

						if (ts[0] == 0) {
							lowT = ts[1] * (highT - lowT) + lowT;
							from = pOnEdge(edge, lowT);
						}

						if (ts[1] == 1) {
							highT = ts[0] * (highT - lowT) + lowT;
							to = pOnEdge(edge, highT);
						}

						if (lowT >= highT) {
							return new SplitEdge(edge, new double[0]);
						}
					}

					// Overlapping edges are crossed whether blocking or not; a missing neighbour
					// ends that branch.
					Tri adj = main.t[i];
					if (adj != null) {
						trisToTest.push(adj);
					}
				}
			}
		}

		return convertToSplitEdge(edge, shrinkOffValues);
	}

	/**
	 * Each blocking edge is listed at both its start and end keys; convertToSplitEdge toggles on
	 * these pairs.
	 */
	private static void addShrinkMarkers(Map<Double, List<WingedEdge>> map,
			WingedEdge edge, double min, double max) {
		List<WingedEdge> minMarkers = map.get(min);

		if (minMarkers == null) {
			minMarkers = new LinkedList<WingedEdge>();
			map.put(min, minMarkers);
		}

		minMarkers.add(edge);

		List<WingedEdge> maxMarkers = map.get(max);

		if (maxMarkers == null) {
			maxMarkers = new LinkedList<WingedEdge>();
			map.put(max, maxMarkers);
		}

		maxMarkers.add(edge);
	}

	private static double length2d(WingedEdge edge) {
		Point3d p1 = edge.base.n1.p;
		Point3d p2 = edge.base.n2.p;

		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;

		return Math.sqrt(dx * dx + dy * dy);
	}

	/** takes length off of highT/lowT */
	private static double[] preShrinkEdge(WingedEdge edge, double toTake) {
		// Ends touching a boundary edge each lose toTake measured in 2d; length 10 and toTake 2
		// with both ends on a boundary give {0.2, 0.8}, and null comes back when nothing is left.
		boolean reduceLow = isBoundaryVert(edge.base.n1);
		boolean reduceHigh = isBoundaryVert(edge.base.n2);

		double length2d = length2d(edge);

		// neither end touches a boundary
		if (!reduceLow && !reduceHigh) {
			return new double[] { 0, 1 };
		}

		double lowT = 0;
		double highT = 1;

		double adjT = toTake / length2d;

		if (reduceLow) {
			lowT += adjT;
		}

		if (reduceHigh) {
			highT -= adjT;
		}

		if (lowT < highT) {
			return new double[] { lowT, highT };
		} else {
			// no length left
			return null;
		}
	}

	/**
	 * True when any triangle around vert has a boundary edge ending at vert.
	 */
	private static boolean isBoundaryVert(Vertex vert) {
		for (Tri tri : vert.t) {
			for (WingedEdgeUse eu : tri.eu) {
				if (eu.wedge.isBoundary()
						&& (eu.wedge.base.n1 == vert || eu.wedge.base.n2 == vert)) {
					return true;
				}
			}
		}

		return false;
	}

	private static SplitEdge convertToSplitEdge(WingedEdge origEdge,
			Map<Double, List<WingedEdge>> edgeMap) {
		// The map must iterate keys in ascending order, as the TreeMap from
		// shrinkInternalEdgeFromBoundary does. No markers means nothing blocks the edge, reported
		// as null.
		if (edgeMap.isEmpty()) {
			return null;
		}

		// remove markers nested inside an already open range, keeping only the
		// outermost start and end of each blocked range

		Set<WingedEdge> active = new IdentityHashSet<WingedEdge>();

		Iterator<Map.Entry<Double, List<WingedEdge>>> iterator = edgeMap
				.entrySet().iterator();

		while (iterator.hasNext()) {
			boolean wasEmpty = active.isEmpty();

			for (WingedEdge wedge : iterator.next().getValue()) {
				// An edge's first key opens its blocked range and its second key closes it.
				if (!active.add(wedge)) {
					active.remove(wedge);
				}
			}

			// marker inside an open range
			if (!wasEmpty && !active.isEmpty()) {
				// Example: A at 0.2 and 0.5, B at 0.3 and 0.6; keys 0.3 and 0.5 fall inside the
				// merged block and are removed, leaving 0.2 and 0.6.
				iterator.remove();
			}
		}

		assert active.isEmpty();

		List<Double> splits = new ArrayList<Double>();

		// Remaining keys alternate blocked start and blocked end; open ranges are the gaps, so
		// keys 0.2 and 0.6 give splits 0, 0.2, 0.6, 1.
		double[] vals = theUtil.toDoubleArray(edgeMap.keySet());

		if (vals[0] != 0) {
			splits.add(0d);
			splits.add(vals[0]);
		}

		// Pairs each blocked end with the next blocked start.
		for (int i = 1; i < vals.length - 1; i += 2) {
			splits.add(vals[i]);
			splits.add(vals[i + 1]);
		}

		if (vals[vals.length - 1] != 1) {
			splits.add(vals[vals.length - 1]);
			splits.add(1d);
		}

		double[] vals2 = theUtil.toDoubleArray(splits);

		// One open range over the whole edge means nothing was cut off, reported as null; a block
		// over all of it leaves empty splits.
		if (vals2.length == 2 && vals2[0] == 0 && vals2[1] == 1) {
			return null;
		}

		return new SplitEdge(origEdge, vals2);
	}

	/**
	 * Compares neighbour triangles by identity, checking wedge.t1 first; with assertions off,
	 * edges sharing no triangle give null.
	 */
	public static Tri getSharedTri(WingedEdge wedge, WingedEdge expandingWedge) {
		if (wedge.t1 == expandingWedge.t1 || wedge.t1 == expandingWedge.t2) {
			return wedge.t1;
		} else if (wedge.t2 == expandingWedge.t1
				|| wedge.t2 == expandingWedge.t2) {
			return wedge.t2;
		} else {
			assert false : "Edges do not share a triangle: " + wedge + ", "
					+ expandingWedge;
			return null;
		}
	}

	/**
	 * Distance tolerance for point, plane and edge comparisons throughout.
	 */
	private static final double TRI_EPSILON = 1e-6;

	private static Vector3d s_zAxis = new Vector3d(0, 0, 1);

	/**
	 * Shared by every call that finds nothing, so returned maps must not be modified.
	 */
	private static final SortedMap<Double, WingedEdge> s_emptyBDR = new TreeMap<Double, WingedEdge>();
	/**
	 * Never reports two keys equal, so edges at the same distance sit side by side; the map can be
	 * iterated, but a lookup by key finds nothing.
	 */
	private static final Comparator<Double> s_closeEdgeComp = new Comparator<Double>() {
		public int compare(Double o1, Double o2) {
			int cmp = o1.compareTo(o2);

			if (cmp == 0)
				return -1;
			else
				return cmp;
		}
	};

	/**
	 * One link in a chain of crossings; parent is the crossing before it, null for the first, and
	 * crossings order by t.
	 */
	public static class EdgeCrossing implements Comparable<EdgeCrossing> {
		public final EdgeCrossing parent;

		public final WingedEdge edge;

		/** pt where we enter the main */
		public final TriPoint enterLoc;

		/** the velocity of the to point relative to <code>enterLoc</code> */
		public final Vector3d tangentVel;

		/** destination pt */
		public final Point3d destPt;

		/**
		 * speed.length() * t = length of distance traveled before reaching the
		 * edge
		 */
		public final double t;

		/**
		 * The given velocity vector is stored, not copied, and finalizeCrossing overwrites
		 * parents' vectors in place.
		 */
		public EdgeCrossing(EdgeCrossing parent, WingedEdge edge,
				Point3d enterPt, Tri main, Point3d toPt, Vector3d tangentVel,
				double t) {
			this.parent = parent;
			this.enterLoc = new TriPoint(main, enterPt);
			this.destPt = toPt;
			this.edge = edge;
			this.t = t;
			this.tangentVel = tangentVel;
		}

		public int compareTo(EdgeCrossing other) {
			return Double.compare(this.t, other.t);
		}

		/**
		 * Counts the chain, then fills an array from the end, so the list runs from the first
		 * crossing to this one; Arrays.asList gives a fixed-size list.
		 */
		public List<EdgeCrossing> flatten() {
			int nodeCount = 0;

			for (EdgeCrossing p = this; p != null; p = p.parent) {
				++nodeCount;
			}

			EdgeCrossing[] values = new EdgeCrossing[nodeCount];

			int i = nodeCount - 1;

			for (EdgeCrossing p = this; p != null; p = p.parent) {
				values[i--] = p;
			}

			return Arrays.asList(values);
		}
	}

	/**
	 * splits holds sorted pairs of edge fractions, start then end, of each usable stretch, such as
	 * {0, 0.2, 0.6, 1}; an empty array means the whole edge is blocked.
	 */
	public static class SplitEdge implements Serializable {
		static final long serialVersionUID = 1L;
		public final WingedEdge wedge;
		public final double[] splits;

		public SplitEdge(WingedEdge wedge, double[] splits) {
			this.wedge = wedge;
			this.splits = splits;
		}

		public Point3d get(double t) {
			return Util3D.linesegPoint(this.wedge.base.n1.p,
					this.wedge.base.n2.p, t);
		}

		/**
		 * Fraction along the edge for a point, from Util3D.tOnLineSeg.
		 */
		public double get(Point3d p) {
			return Util3D.tOnLineSeg(this.wedge.base.n1.p,
					this.wedge.base.n2.p, p);
		}

		public boolean isTravellable() {
			return splits.length > 0;
		}

		public TriPoint findClosest(TriPoint tp) {
			Point3d closest = findClosest(tp.p);

			if (closest == null)
				return null;

			// The input TriPoint is returned unchanged when its point already lies in an open
			// range.
			return tp.p == closest ? tp : new TriPoint(tp.tri, closest);
		}

		/**
		 * Returns the even index of a range start. An exact hit on an end steps back one; a
		 * fraction inside a range (odd insertion point) uses that range; below or above all ranges
		 * uses the first or last; a fraction in a gap uses the nearer side. With {0, 0.2, 0.6, 1},
		 * t 0.3 picks index 0 and t 0.5 picks index 2.
		 */
		private int findSegment(double t) {
			int search = Arrays.binarySearch(this.splits, t);

			if (search >= 0) {
				// hit exact point, normalize nearby index for lowest possible
				// segment

				return search % 2 == 0 ? search : search - 1;
			} else {
				int insertePoint = -1 + -search;

				// found a hole
				if (insertePoint % 2 != 0)
					return insertePoint - 1;

				// too low (off start)
				if (insertePoint == 0)
					return 0;

				// too high (off end)
				if (insertePoint == splits.length)
					return splits.length - 2;

				// between
				{
					double splitBefore = splits[insertePoint - 1];
					double splitAfter = splits[insertePoint];

					boolean useBefore = t - splitBefore <= splitAfter - t;

					return useBefore ? insertePoint - 2 : insertePoint;
				}
			}
		}

		public Point3d[] findSegment(Point3d p) {
			if (this.splits.length == 0)
				return null;

			int i;

			// With a single range no search is needed.
			if (this.splits.length == 2) {
				i = 0;
			} else {
				double t = get(p);
				i = findSegment(t);
			}

			return new Point3d[] { get(this.splits[i]), get(this.splits[i + 1]) };
		}

		/**
		 * Returns p itself when its fraction lies in an open range, otherwise the point at the
		 * nearest range end; with {0, 0.2, 0.6, 1}, a fraction of 0.3 gives the point at 0.2. Null
		 * when the edge is fully blocked.
		 */
		public Point3d findClosest(Point3d p) {
			if (this.splits.length == 0)
				return null;

			double t = get(p);

			if (this.splits.length == 2) {
				if (t < this.splits[0]) {
					return get(this.splits[0]);
				} else if (t > this.splits[1]) {
					return get(this.splits[1]);
				} else {
					return p;
				}
			} else {
				int search = Arrays.binarySearch(this.splits, t);

				if (search >= 0) {
					// hit exact
					return p;
				} else {
					int insertePoint = -1 + -search;

					// found a hole
					if (insertePoint % 2 != 0)
						return p;

					double tClamp;

					// too low
					if (insertePoint == 0)
						tClamp = this.splits[0];
					// too far
					else if (insertePoint == splits.length)
						tClamp = this.splits[this.splits.length - 1];
					else {

						// between
						double splitBefore = this.splits[insertePoint - 1];
						double splitAfter = this.splits[insertePoint];

						tClamp = t - splitBefore <= splitAfter - t ? splitBefore
								: splitAfter;
					}

					return get(tClamp);
				}
			}
		}
	}

	/** tests whether a point is inside the aabox (in 2d) */
	private static class PtBBIntersectTest implements ITest<AABox> {
		private final Point3d d_pt;

		public PtBBIntersectTest(Point3d pt) {
			this.d_pt = pt;
		}

		/**
		 * z is ignored, so every box above or below the point qualifies.
		 */
		public Containment test(AABox nodeInfo) {
			Point3d max = nodeInfo.getMax();
			Point3d min = nodeInfo.getMin();

			if (theUtil.ge(d_pt.x, min.x, TRI_EPSILON)
					&& theUtil.le(d_pt.x, max.x, TRI_EPSILON)
					&& theUtil.ge(d_pt.y, min.y, TRI_EPSILON)
					&& theUtil.le(d_pt.y, max.y, TRI_EPSILON)) {
				// contains
				return Containment.INTERSECTS;
			} else {
				return Containment.OUTSIDE;
			}
		}
	}

	/** finds point of intersections under box (in 2d) */
	private static class PtBBIntersectResult implements IResult<Tri> {
		private final Point3d d_pt;
		public final Map<Double, TriPoint> ptMap;

		public PtBBIntersectResult(Point3d pt) {
			this.d_pt = pt;
			// dz between r and the returned value if in range
			this.ptMap = new TreeMap<Double, TriPoint>();
		}

		/**
		 * Keys are vertical distances, so equal ones overwrite; a hit within TRI_EPSILON
		 * vertically ends the search through HaltException.
		 */
		public void mark(Tri nodeInfo, Containment childC) throws HaltException {

			assert childC != Containment.INSIDE;

			Point3d intersect = lineTriIntersection(d_pt, Z_NEG, nodeInfo);

			if (intersect != null) {
				double z = Math.abs(intersect.z - d_pt.z);

				ptMap.put(z, new TriPoint(nodeInfo, intersect));

				if (z <= TRI_EPSILON)
					throw HaltException.INSTANCE;
			}

		}
	}

	private static class QueuedTri implements Comparable<QueuedTri> {
		public final Tri tri;
		public final double criteria;

		public QueuedTri(Tri tri, double criteria) {
			this.tri = tri;
			this.criteria = criteria;
		}

		/**
		 * PriorityQueue serves the smallest criteria first.
		 */
		public int compareTo(QueuedTri arg0) {
			return Double.compare(criteria, arg0.criteria);
		}
	}

	/**
	 * A triangle waiting to be searched, with the crossing that led into it; null for the start
	 * triangle.
	 */
	private static class EdgeCrossNode {
		public final Tri tri;

		public final EdgeCrossing crossing;

		public EdgeCrossNode(Tri tri, EdgeCrossing crossing) {
			this.tri = tri;
			this.crossing = crossing;
		}
	}

	private static final Vector3d s_zVec = new Vector3d(0, 0, 1);

	/**
	 * Downward direction for the vertical line in projectToMesh.
	 */
	private static final Vector3d Z_NEG = new Vector3d(0, 0, -1);

	private static final Point3d ZERO_PT = new Point3d(0,0,0);
	private static final Vector3d ZERO_VEC = new Vector3d(0,0,0);
}
