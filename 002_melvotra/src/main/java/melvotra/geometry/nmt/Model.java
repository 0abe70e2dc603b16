package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Plane3d;
import melvotra.geometry.RTree;
import melvotra.geometry.TrimmedCurve3D;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class Model implements Serializable, Cloneable
{
	static final long serialVersionUID = 1;


	public static final int SEARCHACTION_ADD = 0;
	public static final int SEARCHACTION_UPDATE = 1;
	public static final int SEARCHACTION_REMOVE = 2;

	public static final double POINT_TOL = 1e-6;
	public static final double CURVE_TOL = 2e-6;

	static final boolean DEBUG = false;

	public static class Group implements Serializable, Cloneable
	{
		static final long serialVersionUID = 1;

		public final int id;

		public final Collection<Face> faces;
		public final Collection<Edge> edges;
		public final Collection<Vertex> verts;

		public Group(int id, Class<? extends Collection> collectionType)
		{
			this.id = id;

			this.faces = newCollection(collectionType);
			this.edges = newCollection(collectionType);
			this.verts = newCollection(collectionType);
		}

		private static <T> Collection<T> newCollection(Class<? extends Collection> type)
		{
			try
			{
				return type.newInstance();
			}
			catch (Exception e)
			{
				return new ArrayList<T>();
			}
		}

		public void add(AModelObj obj)
		{
			if(obj instanceof Vertex)
			{
				verts.add((Vertex)obj);
			}
			else if(obj instanceof Edge)
			{
				edges.add((Edge)obj);
			}
			else if(obj instanceof Face)
			{
				faces.add((Face)obj);
			}
		}

		public void clear()
		{
			faces.clear();
			edges.clear();
			verts.clear();
		}
	}

	private transient GeomSearcher<Face> d_faceSearch = newSearcher();
	private transient GeomSearcher<Edge> d_edgeSearch = newSearcher();
	private transient GeomSearcher<Vertex> d_vertSearch = newSearcher();

	private static <T extends AModelObj> GeomSearcher<T> newSearcher()
	{
		return new TreeSearcher<>();
	}

	private Group d_mainGroup = new Group(-1, LinkedIdentityHashSet.class);


	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();

		// now write the topology info
		for(Face face : d_mainGroup.faces)
		{
			face.writeTopology(out);
		}

		for(Edge edge : d_mainGroup.edges)
		{
			edge.writeTopology(out);
		}

		for(Vertex vert : d_mainGroup.verts)
		{
			vert.writeTopology(out);
		}
	}

	/**
	 * Must read topology in the same order writeObject wrote it: faces, edges, then vertices. The
	 * searchers are transient, so they are rebuilt after the topology links are restored.
	 */
	private void readObject(ObjectInputStream in) throws IOException,
		ClassNotFoundException
	{
		in.defaultReadObject();

		for(Face face : d_mainGroup.faces)
		{
			face.readTopology(in);
		}

		for(Edge edge : d_mainGroup.edges)
		{
			edge.readTopology(in);
		}

		for(Vertex vert : d_mainGroup.verts)
		{
			vert.readTopology(in);
		}

		// rebuild spatial searcher
		d_faceSearch = newSearcher();
		d_edgeSearch = newSearcher();
		d_vertSearch = newSearcher();

		for(Face face : d_mainGroup.faces)
		{
			updateFaceSearch(face, SEARCHACTION_ADD);
		}

		for(Edge edge : d_mainGroup.edges)
		{
			updateEdgeSearch(edge, SEARCHACTION_ADD);
		}

		for(Vertex vert : d_mainGroup.verts)
		{
			updateVertexSearch(vert, SEARCHACTION_ADD);
		}
	}

	public void addGroupId(int groupid)
	{
		for(Vertex vert : d_mainGroup.verts)
		{
			vert.addGroup(groupid);
		}

		for(Edge edge : d_mainGroup.edges)
		{
			edge.addGroup(groupid);
		}

		for(Face face : d_mainGroup.faces)
		{
			face.addGroup(groupid);
		}
	}

	public void removeGroupIds(int... groupids)
	{
		for(Vertex vert : d_mainGroup.verts)
		{
			vert.removeGroups(groupids);
		}

		for(Edge edge : d_mainGroup.edges)
		{
			edge.removeGroups(groupids);
		}

		for(Face face : d_mainGroup.faces)
		{
			face.removeGroups(groupids);
		}
	}

	/**
	 * Vertices are cloned first, then edges, then faces, because each clone looks up its parts in
	 * cloneMap. The searchers are copied with the same maps so they point at the cloned objects.
	 */
	@Override
	public Object clone()
	{
		Model clone;

		try
		{
			clone = (Model)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			return null;
		}

		// now make a copy of the group, and clone datastructure
		// and include items as we go
		clone.d_mainGroup = new Group(d_mainGroup.id, LinkedIdentityHashSet.class);

		CloneMap cloneMap = new CloneMap();

		for(Vertex vert : d_mainGroup.verts)
		{
			Vertex vclone = (Vertex)vert.clone();
			cloneMap.put(vert, vclone);

			clone.d_mainGroup.verts.add(vclone);
		}

		for(Edge edge : d_mainGroup.edges)
		{
			Edge eclone = edge.clone(cloneMap);
			cloneMap.put(edge, eclone);

			eclone.buildConnections();

			clone.d_mainGroup.edges.add(eclone);
		}

		for(Face face : d_mainGroup.faces)
		{
			Face fclone = face.clone(cloneMap);
			cloneMap.put(face, fclone);

			fclone.buildConnections();

			clone.d_mainGroup.faces.add(fclone);
		}

		// at this point, all the cloned model objects have been built
		// so rebuild the spatial searchers with their new objects
		clone.d_vertSearch = d_vertSearch.clone(cloneMap.getVertMap());
		clone.d_edgeSearch = d_edgeSearch.clone(cloneMap.getEdgeMap());
		clone.d_faceSearch = d_faceSearch.clone(cloneMap.getFaceMap());

		return clone;
	}

	private static class TreeSearcher<T extends AModelObj>
		implements GeomSearcher<T>
	{
		private RTree<T> d_searchTree = new RTree<>();

		@Override
		public void add(T obj)
		{
			d_searchTree.insert(obj.getBounds(), obj);
		}

		@Override
		public void remove(T obj)
		{
			d_searchTree.remove(obj);
		}

		@Override
		public void update(T obj)
		{
			d_searchTree.remove(obj);
			d_searchTree.insert(obj.getBounds(), obj);
		}

		@Override
		public void clear()
		{
			d_searchTree.clear();
		}

		@Override
		public List<T> find(ITest<AABox> test)
		{
			List<T> result = new ArrayList<>();
			d_searchTree.find(test, new CollResult(result));
			return result;
		}

		@Override
		public GeomSearcher<T> clone(Map<T, T> map)
		{
			TreeSearcher<T> clone;

			try
			{
				clone = (TreeSearcher<T>)super.clone();
			}
			catch(CloneNotSupportedException e)
			{
				return null;
			}

			clone.d_searchTree = d_searchTree.clone(map);

			return clone;
		}

		@Override
		public AABox getBounds()
		{
			return d_searchTree.getBoundingBox();
		}
	}

	private static class ListSearcher<T extends AModelObj> 
		implements GeomSearcher<T>
	{
		private AABox d_cachedBounds;
		
		private Map<T, AABox> d_boxCache = new LinkedIdentityHashMap<>();

		@Override
		public void add(T obj)
		{
			d_boxCache.put(obj, obj.getBounds());
			d_cachedBounds = null;
		}

		@Override
		public void remove(T obj)
		{
			d_boxCache.remove(obj);
			d_cachedBounds = null;
		}

		@Override
		public void update(T obj)
		{
			d_boxCache.remove(obj);
			d_boxCache.put(obj, obj.getBounds());
			d_cachedBounds = null;
		}

		@Override
		public void clear()
		{
			d_boxCache = new LinkedIdentityHashMap<>();
			d_cachedBounds = null;
		}

		@Override
		public List<T> find(ITest<AABox> test)
		{
			List<T> result = new ArrayList<>();
			for(Map.Entry<T, AABox> entry : d_boxCache.entrySet())
			{
				Containment containment = test.test(entry.getValue());
				if(containment.positive)
				{
					result.add(entry.getKey());
				}
			}

			return result;
		}

		@Override
		public GeomSearcher<T> clone(Map<T, T> map)
		{
			ListSearcher<T> clone;

			try
			{
				clone = (ListSearcher<T>)super.clone();
			}
			catch(CloneNotSupportedException e)
			{
				return null;
			}

			clone.d_boxCache = new LinkedIdentityHashMap<>(d_boxCache.size());
			for(Map.Entry<T, AABox> entry : d_boxCache.entrySet())
			{
				clone.d_boxCache.put(map.get(entry.getKey()), entry.getValue());
			}

			if(d_cachedBounds != null)
			{
				clone.d_cachedBounds = (AABox)d_cachedBounds.clone();
			}

			return clone;
		}

		@Override
		public AABox getBounds()
		{
			if(d_cachedBounds == null)
			{
				d_cachedBounds = new AABox();
				for(AABox box : d_boxCache.values())
				{
					d_cachedBounds.add(box);
				}
			}

			return d_cachedBounds;
		}
	}

	/**
	 * Keeps a plain map until it holds CROSSOVER objects, then moves to an R-tree. It moves back
	 * once the tree drops to CROSSOVER - 1, so switching happens only at the threshold.
	 */
	private static class CrossoverSearcher<T extends AModelObj> 
		implements GeomSearcher<T>
	{
		private static final int CROSSOVER = 30;
		
		private RTree<T> d_searchTree;
		private AABox d_cachedBounds;
		
		private Map<T, AABox> d_boxCache = new LinkedIdentityHashMap<>();

		@Override
		public void add(T obj)
		{
			if(d_boxCache != null)
			{
				d_boxCache.put(obj, obj.getBounds());

				if(d_boxCache.size() == CROSSOVER)
				{
					// time to upgrade
					d_searchTree = new RTree<>();
					for(Map.Entry<T, AABox> entry : d_boxCache.entrySet())
					{
						d_searchTree.insert(entry.getValue(), entry.getKey());
					}

					// clear the list
					d_boxCache = null;
				}
			}
			else
			{
				d_searchTree.insert(obj.getBounds(), obj);
			}

			d_cachedBounds = null;
		}

		@Override
		public void remove(T obj)
		{
			if(d_searchTree != null)
			{
				d_searchTree.remove(obj);

				// The tree already had obj removed. getCachedBounds is used here, and obj is
				// removed from that map as well.
				if(d_searchTree.count() == CROSSOVER - 1)
				{
					// time to downgrade
					d_boxCache = d_searchTree.getCachedBounds();
					d_boxCache.remove(obj);

					// clear the tree
					d_searchTree = null;
				}
			}
			else
			{
				d_boxCache.remove(obj);
			}

			d_cachedBounds = null;
		}

		@Override
		public void update(T obj)
		{
			if(d_searchTree != null)
			{
				d_searchTree.remove(obj);
				d_searchTree.insert(obj.getBounds(), obj);
			}
			else
			{
				d_boxCache.remove(obj);
				d_boxCache.put(obj, obj.getBounds());
			}

			d_cachedBounds = null;
		}

		@Override
		public void clear()
		{
			d_boxCache = new LinkedIdentityHashMap<>();
			d_searchTree = null;
			d_cachedBounds = null;
		}

		@Override
		public List<T> find(ITest<AABox> test)
		{
			List<T> result = new ArrayList<>();

			if(d_searchTree == null)
			{
				for(Map.Entry<T, AABox> entry : d_boxCache.entrySet())
				{
					if(test.test(entry.getValue()).positive)
					{
						result.add(entry.getKey());
					}
				}

				return result;
			}
			else
			{
				d_searchTree.find(test, new CollResult(result));

				return result;
			}
		}

		@Override
		public GeomSearcher<T> clone(Map<T, T> map)
		{
			CrossoverSearcher<T> clone;

			try
			{
				clone = (CrossoverSearcher<T>)super.clone();
			}
			catch(CloneNotSupportedException e)
			{
				return null;
			}

			if(d_boxCache != null)
			{
				clone.d_boxCache = new LinkedIdentityHashMap<>(d_boxCache.size());
				for(Map.Entry<T, AABox> entry : d_boxCache.entrySet())
				{
					clone.d_boxCache.put(map.get(entry.getKey()), entry.getValue());
				}
			}
			else
			{
				clone.d_searchTree = d_searchTree.clone(map);
			}

			if(d_cachedBounds != null)
			{
				clone.d_cachedBounds = (AABox)d_cachedBounds.clone();
			}

			return clone;
		}

		@Override
		public AABox getBounds()
		{
			if(d_searchTree != null)
			{
				return d_searchTree.getBoundingBox();
			}

			if(d_cachedBounds == null)
			{
				d_cachedBounds = new AABox();

				for(AABox box : d_boxCache.values())
				{
					d_cachedBounds.add(box);
				}
			}

			return d_cachedBounds;
		}
	}

	public void clear()
	{
		d_faceSearch.clear();
		d_edgeSearch.clear();
		d_vertSearch.clear();
		d_mainGroup.clear();
	}

	public Collection<Face> getFaces()
	{
		return d_mainGroup.faces;
	}

	public Collection<Edge> getEdges()
	{
		return d_mainGroup.edges;
	}

	public Collection<Vertex> getVerts()
	{
		return d_mainGroup.verts;
	}

	public AABox getBoundingBox()
	{
		AABox bb = new AABox();

		bb.add(d_vertSearch.getBounds());
		bb.add(d_edgeSearch.getBounds());
		bb.add(d_faceSearch.getBounds());

		return bb;
	}

	/**
	 * Skips when the length is not a usable positive finite number. The edges are copied into an
	 * array first, because splitting adds new edges to the collection.
	 */
	public void divideEdges(double maxEdgeLength)
	{
		if(maxEdgeLength == Double.MAX_VALUE || Double.isInfinite(maxEdgeLength)
			|| maxEdgeLength <= 0)
		{
			return;
		}

		Edge[] edges = d_mainGroup.edges.toArray(new Edge[d_mainGroup.edges.size()]);
		for(Edge edge : edges)
		{
			divideEdge(edge, maxEdgeLength);
		}
	}

	private void divideEdge(Edge edge, double maxLength)
	{
		double totalLength = edge.curve.length();
		if(totalLength > maxLength)
		{
			// divide this edge into numDiv divisions
			double numDiv = totalLength / maxLength;

			double floor = Math.floor(numDiv);
			double rem = numDiv - floor;
			if(theUtil.gt0(rem, POINT_TOL))
			{
				numDiv = floor + 1;
			}
			else
			{
				numDiv = floor;
			}

			IParametric3D originalCurve = edge.curve;
			int[] groups = edge.groups;

			double[] ts = new double[(int)numDiv - 1];
			Vertex[] verts = new Vertex[ts.length];

			for (int m = 1; m < numDiv; m++)
			{
				// add a new vertex 't' along the way
				double t = m / numDiv;

				ts[m - 1] = t;
				verts[m - 1] = addVertexToRegion(originalCurve.get(t), groups);
			}

			addVerticesToEdge(edge, ts, verts);
		}
	}

	public Triangulation triangulate(double minEdgeAngleDeg)
	{
		Map<Point3d, Integer> pointIxMap = new LinkedHashMap<>();
		List<Integer> resultTris = new ArrayList<>();

		for(Face face : d_mainGroup.faces)
		{
			face.triangulate(minEdgeAngleDeg, pointIxMap, resultTris);
		}

		return new Triangulation(pointIxMap.keySet().toArray(new Point3d[pointIxMap.size()]),
			theUtil.toIntArray(resultTris));
	}

	public void addEdges(int groupid, Collection<? extends IParametric3D> curves)
	{
		Model tempModel = new Model();

		for(IParametric3D curve : curves)
		{
			addEdge(groupid, curve, tempModel);
		}
	}

	public void addEdge(int groupid, IParametric3D curve)
	{
		Model tempModel = new Model();
		addEdge(groupid, curve, tempModel);
	}

	/**
	 * Builds the edge in a throwaway model and merges it in, so the merge handles any crossings.
	 * Curves shorter than POINT_TOL are dropped.
	 */
	private boolean addEdge(int groupid, IParametric3D curve, Model tempModel)
	{
		// no point in continuing if curve is degenerate
		if(curve.length() < POINT_TOL)
		{
			return false;
		}

		Point3d p1 = curve.get(0);
		Point3d p2 = curve.get(1);

		tempModel.clear();
		Vertex v1 = tempModel.addVertexToRegion(p1, groupid);
		Vertex v2 = tempModel.addVertexToRegion(p2, groupid);
		tempModel.addEdgeToRegion(curve, v1, v2, groupid);

		merge(tempModel);

		return true;
	}

	/**
	 * Copies the face with its vertices and edges into a temporary model, then merges. When no
	 * group ids are given, each element keeps its own groups.
	 */
	public void addFace(Face face, int... groupid)
	{
		Model tempModel = new Model();

		Map<Vertex, Vertex> vertMap = new IdentityHashMap<>();
		Map<Edge, Edge> edgeMap = new IdentityHashMap<>();

		for(FaceLoop loop : face.edgeLoops)
		{
			for(Vertex vert : loop.getVerts())
			{
				if(vertMap.containsKey(vert))
				{
					continue;
				}

				int[] groups = groupid.length == 0 ? vert.groups : groupid;
				Vertex vert2 = tempModel.addVertexToRegion(vert.loc, groups);
				vertMap.put(vert, vert2);
			}
		}

		for(FaceLoop loop : face.edgeLoops)
		{
			for(EdgeUse eu : loop.edges)
			{
				if(edgeMap.containsKey(eu.edge))
				{
					continue;
				}

				int[] groups = groupid.length == 0 ? eu.edge.groups : groupid;
				Edge edge = tempModel.addEdgeToRegion(eu.edge.curve,
					vertMap.get(eu.edge.v1), vertMap.get(eu.edge.v2),
					groups);

				edgeMap.put(eu.edge, edge);
			}
		}

		List<Vertex> singleVertLoops = new ArrayList<>();
		List<EdgeUse> edges = new ArrayList<>();
		for(FaceLoop loop : face.edgeLoops)
		{
			if(loop.vert != null)
			{
				singleVertLoops.add(vertMap.get(loop.vert));
			}

			for(EdgeUse eu : loop.edges)
			{
				Edge edge = edgeMap.get(eu.edge);
				edges.add(new EdgeUse(edge, eu.orient));
			}
		}

		int[] groups = groupid.length == 0 ? face.groups : groupid;
		tempModel.addFaceToRegion(face.plane, edges, singleVertLoops, groups);

		merge(tempModel);
	}

	/**
	 * Deleting an edge of a face that has a free-vertex loop skips that loop's edges, because the
	 * else branch only runs for loops without a vertex to delete.
	 */
	public void deleteFace(Face face, boolean deleteDanglingEdges,
		boolean deleteDanglingVerts)
	{
		updateFaceSearch(face, SEARCHACTION_REMOVE);
		face.clearConnections();
		d_mainGroup.faces.remove(face);

		if(deleteDanglingEdges || deleteDanglingVerts)
		{
			for (FaceLoop loop : face.edgeLoops)
			{
				if(loop.vert != null && deleteDanglingVerts && !loop.vert.isConnected())
				{
					deleteVertex(loop.vert);
				}
				else
				{
					for (EdgeUse eu : loop.edges)
					{
						if (deleteDanglingEdges && !eu.edge.isConnected())
						{
							deleteEdge(eu.edge, deleteDanglingVerts);
						}
					}
				}
			}
		}
	}

	/**
	 * The edge must no longer belong to any face.
	 */
	public void deleteEdge(Edge edge, boolean deleteDanglingVerts)
	{
		assert edge.faces.isEmpty();

		updateEdgeSearch(edge, SEARCHACTION_REMOVE);
		edge.clearConnections();
		d_mainGroup.edges.remove(edge);

		if(deleteDanglingVerts)
		{
			if(!edge.v1.isConnected())
			{
				deleteVertex(edge.v1);
			}

			if(!edge.v2.isConnected())
			{
				deleteVertex(edge.v2);
			}
		}
	}

	public void deleteVertex(Vertex vert)
	{
		assert vert.edges.isEmpty();
		assert vert.face == null;

		updateVertexSearch(vert, SEARCHACTION_REMOVE);
		d_mainGroup.verts.remove(vert);
	}

	/**
	 * Removes points that lie within 2e-6 of the point before them, since 4e-12 is 2e-6 squared.
	 * The last point is also checked against the first, because the polygon is closed. The input
	 * array is written over with nulls, and it is returned as is when nothing was removed.
	 */
	public static Point3d[] deleteDupPoints(Point3d[] points)
	{
		if(points.length == 0)
		{
			return points;
		}

		int numPoints = points.length;
		Point3d prevPoint = points[0];
		for(int m = 1; m < points.length; m++)
		{
			Point3d p = points[m];
			if(prevPoint.distanceSquared(p) < 4e-12)
			{
				// duplicate point of previous
				points[m] = null;
				numPoints--;
			}
			else
			{
				// point looks good
				prevPoint = p;
			}
		}

		if(numPoints > 1)
		{
			if(points[0].distanceSquared(prevPoint) < 4e-12)
			{
				// need to remove first point, since it's a dup of last point
				points[0] = null;
				numPoints--;
			}
		}

		if(numPoints == points.length)
		{
			// no duplicates found
			return points;
		}

		// there are dups, so we need to rebuild the array
		Point3d[] newPoints = new Point3d[numPoints];
		int ix = 0;

		for(Point3d p : points)
		{
			if(p != null)
			{
				newPoints[ix++] = p;
			}
		}

		return newPoints;
	}
	/**
	 * Adds a polygon face. Consecutive duplicates are removed first. Triangles and convex polygons
	 * are built directly, and other shapes go through the general boundary path. Returns false for
	 * fewer than 3 distinct points or a collinear triangle.
	 */
	public boolean addPolygonFace(int groupid, Plane3d plane, Point3d... points)
	{
		points = deleteDupPoints(points);
		if(points.length < 3)
		{
			return false;
		}

		if(points.length == 3)
		{
			Vector3d dir1 = Util3D.vector(points[0], points[1]);
			double distSq = Inter3D.distSqToNearestPtOnLine(points[0], dir1, points[2]);
			// The value is a squared distance compared with POINT_TOL, so in effect the allowed
			// offset is the square root, 1e-3.
			if(distSq < POINT_TOL)
			{
				// this is a malformed set of points
				return false;
			}

			// triangle - simple and fast to build
			Model tempMod = new Model();

			Vertex v1 = tempMod.addVertexToRegion(points[0], groupid);
			Vertex v2 = tempMod.addVertexToRegion(points[1], groupid);
			Vertex v3 = tempMod.addVertexToRegion(points[2], groupid);

			Edge e1 = tempMod.addEdgeToRegion(new LineSeg3D(points[0], points[1]),
				v1, v2, groupid);

			Edge e2 = tempMod.addEdgeToRegion(new LineSeg3D(points[1], points[2]),
				v2, v3, groupid);

			Edge e3 = tempMod.addEdgeToRegion(new LineSeg3D(points[2], points[0]),
				v3, v1, groupid);

			EdgeUse eu1 = new EdgeUse(e1, true);
			EdgeUse eu2 = new EdgeUse(e2, true);
			EdgeUse eu3 = new EdgeUse(e3, true);

			tempMod.addFaceToRegion(plane, Arrays.asList(eu1, eu2, eu3),
				Collections.<Vertex>emptyList(), false, groupid);

			merge(tempMod);

			return true;
		}
		else
		{
			if(Util3D.isConvex(POINT_TOL, points))
			{
				// this polygon is convex
				Model tempMod = new Model();
				Vertex[] verts = new Vertex[points.length];
				for(int m = 0; m < points.length; m++)
				{
					verts[m] = tempMod.addVertexToRegion(points[m], groupid);
				}

				List<EdgeUse> eus = new ArrayList<>(points.length);
				for(int m = 0; m < points.length; m++)
				{
					int n = (m + 1) % points.length;

					Point3d p1 = points[m];
					Point3d p2 = points[n];

					Vertex v1 = verts[m];
					Vertex v2 = verts[n];

					Edge edge = tempMod.addEdgeToRegion(new LineSeg3D(p1, p2),
						v1, v2, groupid);

					eus.add(new EdgeUse(edge, true));
				}

				tempMod.addFaceToRegion(plane, eus, Collections.<Vertex>emptyList(),
					false, groupid);
				merge(tempMod);

				return true;
			}
			else
			{
				// handle the general case for complex polygons
				return addFace(groupid, plane, NmtUtil.toCurves(points));
			}
		}
	}

	/**
	 * Builds a face from unordered boundary curves. A rectangle 50% larger than the boundary is
	 * laid out on every side, the curves are merged into it, and face regions are found by
	 * flood-filling from the outer region. The regions with an odd depth become faces.
	 */
	public boolean addFace(int groupid, Plane3d plane,
		Collection<? extends IParametric3D> boundary)
	{
		Matrix4d wpXform = Util.getWorldToLocalXform(plane);

		// Get axis aligned boundary box of projected curves, in 'plane world'
		AABox bb = new AABox();
		for(IParametric3D parm : boundary)
		{
			bb.add(Util3D.xform(wpXform, parm.get(0)));
			bb.add(Util3D.xform(wpXform, parm.get(1)));
		}

		// A boundary that projects to zero width or height on the plane cannot enclose an area.
		if(bb.getMinX() >= bb.getMaxX() || bb.getMinY() >= bb.getMaxY())
		{
			// invalid bounds - return false
			return false;
		}

		// expand bounds by 50 percent in each direction
		double width = bb.getMaxX() - bb.getMinX();
		double height = bb.getMaxY() - bb.getMinY();

		bb.set(new Point3d(bb.getMinX() - 0.5 * width, bb.getMinY() - 0.5 * height, 0),
			new Point3d(bb.getMaxX() + 0.5 * width, bb.getMaxY() + 0.5 * height, 0));

		Matrix4d pwXform = Util.getLocalToWorldXform(plane);
		Point3d[] aaLocalBoundaryPoints = new Point3d[]
		{
			Util3D.xformEq(pwXform, new Point3d(bb.getMinX(), bb.getMinY(), 0)),
			Util3D.xformEq(pwXform, new Point3d(bb.getMaxX(), bb.getMinY(), 0)),
			Util3D.xformEq(pwXform, new Point3d(bb.getMaxX(), bb.getMaxY(), 0)),
			Util3D.xformEq(pwXform, new Point3d(bb.getMinX(), bb.getMaxY(), 0))
		};

		// The frame gets a group id different from groupid, so that frame edges can be told apart
		// from boundary edges afterwards.
		int outerid = groupid == 0 ? Integer.MAX_VALUE : 0;
		Model tempModel = new Model();

		Vertex[] aaLocalBoundaryVerts = new Vertex[4];
		for(int m = 0; m < aaLocalBoundaryVerts.length; m++)
		{
			aaLocalBoundaryVerts[m] = tempModel.addVertexToRegion(aaLocalBoundaryPoints[m], outerid);
		}

		List<EdgeUse> aaLocalBoundaryEdges = new ArrayList<>(aaLocalBoundaryVerts.length);
		for(int m = 0; m < aaLocalBoundaryVerts.length; m++)
		{
			Vertex v1 = aaLocalBoundaryVerts[m];
			Vertex v2 = aaLocalBoundaryVerts[(m + 1) % aaLocalBoundaryVerts.length];
			LineSeg3D curve = new LineSeg3D(v1.loc, v2.loc);

			Edge edge = tempModel.addEdgeToRegion(curve, v1, v2, outerid);
			aaLocalBoundaryEdges.add(new EdgeUse(edge, true));
		}

		tempModel.addFaceToRegion(plane, aaLocalBoundaryEdges,
			Collections.<Vertex>emptyList(), outerid);

		tempModel.addEdges(groupid, boundary);

		Face outerFace = null;
		for(Edge edge : tempModel.getEdges())
		{
			// An edge whose only group is outerid belongs to the frame alone. Its single face is
			// the region outside the boundary.
			if(edge.groups.length == 1 && edge.groups[0] == outerid)
			{
				if(edge.faces.isEmpty())
				{
					continue;
				}

				assert edge.faces.size() == 1;
				outerFace = edge.faces.get(0);
				break;
			}
		}

		Map<Face, Integer> faceClasses = classifyFaces(tempModel, outerFace);

		boolean faceFound = false;
		for(Map.Entry<Face, Integer> entry : faceClasses.entrySet())
		{
			if(entry.getValue() % 2 != 0)
			{
				addFace(entry.getKey(), groupid);
				faceFound = true;
			}
		}

		return faceFound;
	}

	/**
	 * Breadth-first search over faces that share edges, starting at outerFace at level 0. Each
	 * face's level counts the boundary crossings needed to reach it from outside. Duplicates
	 * pushed onto neighbors are skipped when they are popped.
	 */
	private static Map<Face, Integer> classifyFaces(Model model, Face outerFace)
	{
		Map<Face, Integer> faceClassMap = new IdentityHashMap<>();

		Stack<Face> neighbors = new Stack<>();
		Stack<Face> working = new Stack<>();

		working.push(outerFace);

		// use a stack based approach so we don't have level building up
		// on the system stack
		int level = 0;
		while(!working.isEmpty())
		{
			Face face = working.pop();
			if(!faceClassMap.containsKey(face))
			{
				faceClassMap.put(face, level);

				for(FaceLoop loop : face.edgeLoops)
				{
					for(EdgeUse eu : loop.edges)
					{
						for(Face adjFace : eu.edge.faces)
						{
							if(adjFace == face)
							{
								continue;
							}

							if(!faceClassMap.containsKey(adjFace))
							{
								// this face hasn't been classified yet, so add it
								neighbors.push(adjFace);
							}
						}
					}
				}
			}

			if(working.isEmpty())
			{
				// we've finished a level. swap neighbors for working and
				// increment the level. repeat
				level++;

				Stack<Face> temp = working;
				working = neighbors;
				neighbors = temp;
			}
		}

		return faceClassMap;
	}

	private static Point3d findPointInLoop(Plane3d plane, List<IParametric3D> loop)
	{
		for(IParametric3D curve1 : loop)
		{
			Point3d p1 = curve1.get(0);

			for(IParametric3D curve2 : loop)
			{
				Point3d p2 = curve2.get(0.5);

				Point3d mid = Util3D.getMidPoint(p1, p2);
				if(pointOnLoop(mid, loop))
				{
					continue;
				}

				if(pointInLoop(loop, plane, mid))
				{
					return mid;
				}
			}
		}

		return null;
	}

	public Point3d findPointInFace(Face face)
	{
		List<EdgeUse> edges = face.getEdges();

		for(int m = 0; m < edges.size(); m++)
		{
			Point3d p1 = edges.get(m).edge.curve.get(0);

			for(int n = 0; n < edges.size(); n++)
			{
				if(m == n)
				{
					continue;
				}

				Point3d p2 = edges.get(n).edge.curve.get(0.5);

				Point3d mid = Util3D.getMidPoint(p1, p2);

				if(compare(mid, p1))
				{
					continue;
				}

				if(compare(mid, p2))
				{
					continue;
				}

				if(pointOnBoundary(mid, face))
				{
					continue;
				}

				if(pointInFace(face, mid) != null)
				{
					return mid;
				}
			}
		}

		return null;
	}

	private static List<IParametric3D> getSegs(Map<Point3d, List<IParametric3D>> map,
		Point3d p)
	{
		List<IParametric3D> segs = map.get(p);
		if(segs == null)
		{
			segs = new ArrayList<>();
			map.put(p, segs);
		}

		return segs;
	}

	private void addToGroups(AModelObj obj, int... groupIds)
	{
		obj.addGroups(groupIds);
		d_mainGroup.add(obj);
	}

	public Group getGroup(int id)
	{
		return getGroup(id, true, true, true);
	}

	public Group getGroup(int id, boolean faces, boolean edges,
		boolean verts)
	{
		final Group group = new Group(id, ArrayList.class);

		if(faces)
		{
			for(Face face : d_mainGroup.faces)
			{
				if(face.partOfGroup(id))
				{
					group.faces.add(face);
				}
			}
		}

		if(edges)
		{
			for(Edge edge : d_mainGroup.edges)
			{
				if(edge.partOfGroup(id))
				{
					group.edges.add(edge);
				}
			}
		}

		if(verts)
		{
			for(Vertex vert : d_mainGroup.verts)
			{
				if(vert.partOfGroup(id))
				{
					group.verts.add(vert);
				}
			}
		}

		return group;
	}

	/**
	 * t values are ascending parameters on the original curve. After each split the rest of the
	 * curve covers [prevt, 1], so each t is rescaled into that range. For example, t = 0.25 then
	 * 0.5 gives 0.25 and then (0.5 - 0.25) / 0.75 = 1/3.
	 */
	private Edge[] addVerticesToEdge(Edge edge, double[] t, Vertex[] verts)
	{
		assert t.length == verts.length;
		Edge[] newEdges = new Edge[verts.length];

		double prevt = 0;
		Edge prevEdge = edge;
		for(int m = 0; m < t.length; m++)
		{
			double currt = t[m];
			Vertex currVert = verts[m];

			double modt = (currt - prevt) / (1 - prevt);

			// now add the vert between prev and curr
			newEdges[m] = addVertexToEdge(prevEdge, modt, currVert);
			prevEdge = newEdges[m];
			prevt = currt;
		}

		return newEdges;
	}

	/**
	 * edge keeps the [0, t] part and ends at vert. The [t, 1] part becomes a new edge from vert to
	 * the old end vertex. In every face loop the new use is placed after a forward use and before
	 * a reversed one, so the loop order stays consistent.
	 */
	private Edge addVertexToEdge(Edge edge, double t, Vertex vert)
	{
		Vertex oldVert = edge.v2;

		IParametric3D subCurve1 = new TrimmedCurve3D(edge.curve, 0, t);
		IParametric3D subCurve2 = new TrimmedCurve3D(edge.curve, t, 1);

		edge.curve = subCurve1;
		edge.v2 = vert;

		oldVert.edges.remove(edge);
		vert.addEdge(edge);

		updateEdgeSearch(edge, SEARCHACTION_UPDATE);

		Edge newEdge = addEdgeToRegion(subCurve2, vert, oldVert, edge.groups);
		newEdge.faces.addAll(edge.faces);

		vert.addEdge(newEdge);
		for(Face face : edge.faces)
		{
			boolean internal = face.isInternalEdge(edge);

			// we need connect the new edge section
			for(FaceLoop loop : face.edgeLoops)
			{
				ListIterator<EdgeUse> euit = loop.edges.listIterator();
				while(euit.hasNext())
				{
					EdgeUse use = euit.next();
					if(use.edge == edge)
					{
						EdgeUse newUse = new EdgeUse(newEdge, use.orient);
						if(use.orient)
						{
							euit.add(newUse);
						}
						else
						{
							euit.set(newUse);
							euit.add(use);
						}
					}
				}
			}

			// the new edge section is internal if the old edge was
			if(internal)
			{
				face.addInternalEdge(newEdge);
			}

			if(!face.isValid())
			{
				System.err.println("0a Invalid face orient");
			}
		}

		return newEdge;
	}

	/**
	 * Joins the two edges that meet at sharedVert into one straight segment and deletes the
	 * vertex. This only works for a vertex with exactly two edges, and the result is a straight
	 * line even where the old edges were curved.
	 */
	public boolean removeVertexFromEdges(Vertex sharedVert)
	{
		// only allow deletion of verts attached to 2 edges
		if(sharedVert.edges.size() != 2)
		{
			return false;
		}

		Edge edge1 = sharedVert.edges.get(0);
		Edge edge2 = sharedVert.edges.get(1);

		Vertex v1 = sharedVert == edge1.v1 ? edge1.v2 : edge1.v1;
		Vertex v2 = sharedVert == edge2.v1 ? edge2.v2 : edge2.v1;

		IParametric3D mergedCurve = new LineSeg3D(v1.loc, v2.loc);
		Edge newEdge = addEdgeToRegion(mergedCurve, v1, v2,
			NmtUtil.mergeGroupIds(edge1.groups, edge2.groups));

		if(!edge1.faces.isEmpty())
		{
			// we can replace edge1 and edge2 w/ newEdge in the loops
			assert !edge2.faces.isEmpty();
			for(Face face : edge1.faces)
			{
				boolean internal = face.isInternalEdge(edge1);
				assert internal == face.isInternalEdge(edge2);

				if(internal)
				{
					face.removeInternalEdge(edge1);
					face.removeInternalEdge(edge2);
				}

				for(FaceLoop loop : face.edgeLoops)
				{
					for(int m = 0; m < loop.edges.size(); m++)
					{
						int ix1 = m;
						int ix2 = (m + 1) % loop.edges.size();

						EdgeUse eu1 = loop.edges.get(ix1);
						EdgeUse eu2 = loop.edges.get(ix2);
						if((eu1.edge == edge1 && eu2.edge == edge2)
							|| (eu1.edge == edge2 && eu2.edge == edge1))
						{
							// we can combine these edges
							boolean orient = eu1.v1() == v1;

							EdgeUse neweu = new EdgeUse(newEdge, orient);

							// When the pair wraps around the end of the list, ix2 is 0. Removing
							// it first shifts ix1 down by one, hence the ix1 - 1.
							if(ix2 > ix1)
							{
								loop.edges.remove(ix2);
								loop.edges.remove(ix1);

								loop.edges.add(ix1, neweu);
							}
							else
							{
								loop.edges.remove(ix1);
								loop.edges.remove(ix2);

								loop.edges.add(ix1 - 1, neweu);
							}
						}
					}
				}

				newEdge.faces.add(face);
				if(internal)
				{
					face.addInternalEdge(newEdge);
				}

				if(!face.isValid())
				{
					System.err.println("0x29384f Invalid face");
				}
			}
		}

		// removed connections between edges and faces
		edge1.faces.clear();
		edge2.faces.clear();

		// now we can safely delete edges
		deleteEdge(edge1, false);
		deleteEdge(edge2, false);

		deleteVertex(sharedVert);

		return true;
	}

	private void addVertexToFace(Face face, Vertex vert)
	{
		FaceLoop loop = new FaceLoop();
		loop.vert = vert;

		vert.face = face;

		face.edgeLoops.add(loop);
	}

	public void removeVertexFromFace(Vertex vert)
	{
		assert vert.edges.isEmpty();
		assert vert.face != null;

		for(int m = 0; m < vert.face.edgeLoops.size(); m++)
		{
			if(vert.face.edgeLoops.get(m).vert == vert)
			{
				vert.face.edgeLoops.remove(m);
				break;
			}
		}

		vert.face = null;
		deleteVertex(vert);
	}

	private Vertex addVertexToRegion(Point3d loc, int... groupid)
	{
		Vertex vert = new Vertex(loc);
		addToGroups(vert, groupid);

		updateVertexSearch(vert, SEARCHACTION_ADD);

		return vert;
	}

	/**
	 * Adds edge into face between the two insert positions, and covers four cases. In the first
	 * three cases the edge is dangling inside the face or joins separate loops, and it is recorded
	 * as internal. In the last case both ends are on the same loop, which splits the face, and the
	 * new face is returned. Otherwise the method returns null.
	 */
	private Face addEdgeToFace(Face face, Edge edge, FaceEdgeInsert v1Insert,
		FaceEdgeInsert v2Insert)
	{
		edge.addFace(face);

		FaceLoop v1Loop = v1Insert.loop;
		int v1ix = v1Insert.edgeIx;

		FaceLoop v2Loop = v2Insert.loop;
		int v2ix = v2Insert.edgeIx;

		Face newFace = null;
		if(v1Loop.vert != null && v2Loop.vert != null)
		{
			v1Loop.removeFace(face);
			v2Loop.removeFace(face);
			face.edgeLoops.remove(v1Loop);
			face.edgeLoops.remove(v2Loop);

			// this connects two free vertices on the face
			FaceLoop newLoop = new FaceLoop();
			// A dangling edge between two free vertices forms a loop that runs out along the edge
			// and back.
			newLoop.edges.add(new EdgeUse(edge, true));
			newLoop.edges.add(new EdgeUse(edge, false));

			face.edgeLoops.add(newLoop);

			// we need to add this dangling edge as an interior edge
			face.addInternalEdge(edge);

			if(!face.isValid())
			{
				System.err.println("0 Invalid face orient");
			}
		}
		else if(v1Loop.vert != null)
		{
			// 1 is a vertex, 2 is an edge use
			// we can remove v1loop and add to v2loop
			v1Loop.removeFace(face);
			face.edgeLoops.remove(v1Loop);

			// now add to v2loop before v2ix
			ListIterator<EdgeUse> it = v2Loop.edges.listIterator(v2ix);
			it.add(new EdgeUse(edge, false));
			it.add(new EdgeUse(edge, true));

			// we need to add this dangling edge as an interior edge
			face.addInternalEdge(edge);

			if(!face.isValid())
			{
				System.err.println("4 Invalid face orient");
			}
		}
		else if(v2Loop.vert != null)
		{
			// 2 is a vertex, 1 is an edge use
			// we can remove v2loop and add to v1loop at v1ix
			v2Loop.removeFace(face);
			face.edgeLoops.remove(v2Loop);

			// now add to v1loop before v1ix
			ListIterator<EdgeUse> it = v1Loop.edges.listIterator(v1ix);
			it.add(new EdgeUse(edge, true));
			it.add(new EdgeUse(edge, false));

			// we need to add this dangling edge as an interior edge
			face.addInternalEdge(edge);

			if(!face.isValid())
			{
				System.err.println("5 Invalid face orient");
			}
		}
		else
		{
			// we need to decide if the two portions of the edge loop
			// for this face are part of the same loop, or different loops
			if(v1Loop == v2Loop)
			{
				face.clearConnections();

				// the two edges uses are part of the same loop
				// might as well split this loop into two loops
				// put edge between v1ix and v2ix with positive connection
				// and v2ix and v1ix with negative connection
				FaceLoop origloop = v1Loop;
				boolean outer = origloop == face.outerLoop();

				// An index equal to the size means "after the last use", which is the same loop
				// position as index 0.
				if(v2ix == origloop.edges.size())
				{
					// edge connects back to start, but not for this
					// use, it's for the next
					v2ix = 0;
				}

				// fix v1ix if we are in off the end case
				if(v1ix == origloop.edges.size())
				{
					// need to make sure we don't put an edge from
					// an invalid vertex location
					v1ix = 0;
				}

				ListIterator<EdgeUse> itv2 = origloop.edges.listIterator(v2ix);
				List<EdgeUse> newLoop1 = new ArrayList<>();

				newLoop1.add(new EdgeUse(edge, true));
				while(true)
				{
					if(itv2.nextIndex() == v1ix)
					{
						break;
					}

					newLoop1.add(itv2.next());

					if(!itv2.hasNext())
					{
						itv2 = origloop.edges.listIterator();
					}
				}

				ListIterator<EdgeUse> itv1 = origloop.edges.listIterator(v1ix);
				List<EdgeUse> newLoop2 = new ArrayList<>();
				newLoop2.add(new EdgeUse(edge, false));
				while(true)
				{
					if(itv1.nextIndex() == v2ix)
					{
						break;
					}

					newLoop2.add(itv1.next());

					if(!itv1.hasNext())
					{
						itv1 = origloop.edges.listIterator();
					}
				}

				// The outer loop keeps newLoop1 by construction. For a hole, whichever half has
				// orientation 2 stays with face, and the other half becomes the new face.
				if(!outer)
				{
					// if this isn't an outer loop, we need the correct orient
					if(NmtUtil.getFaceOrient(newLoop1, face.plane) != 2)
					{
						// swap newLoop1 and newLoop2
						List<EdgeUse> temp = newLoop2;
						newLoop2 = newLoop1;
						newLoop1 = temp;
					}
				}

				FaceLoop origReplLoop = new FaceLoop();
				origReplLoop.edges.addAll(newLoop1);

				face.edgeLoops.remove(origloop);

				if(outer)
				{
					// need to keep this as the outer loop
					face.edgeLoops.add(0, origReplLoop);
				}
				else
				{
					// not an outer loop, so just add the loop
					face.edgeLoops.add(origReplLoop);
				}

				newFace = addFaceToRegion(face.plane, newLoop2,
					Collections.<Vertex>emptyList(), true, face.groups);

				// now we'd like to check the other face loops
				// if their loops are interior to the new face loop
				// they need to jump teams
				FaceLoop[] loops = face.edgeLoops.toArray(
					new FaceLoop[face.edgeLoops.size()]);

				List<FaceLoop> moveLoops = new ArrayList<>(loops.length);
				for(FaceLoop loop : loops)
				{
					if(loop == origReplLoop)
					{
						continue;
					}

					// One vertex per loop is enough to tell which face the loop lies in. Loops do
					// not cross the new edge.
					Vertex loopVert = findVertex(loop);

					if(pointInFace(newFace, loopVert.loc) != null)
					{
						moveLoops.add(loop);
					}
				}

				if(!moveLoops.isEmpty())
				{
					for(FaceLoop moveLoop : moveLoops)
					{
						face.edgeLoops.remove(moveLoop);
						newFace.edgeLoops.add(moveLoop);
						moveLoop.addFace(newFace);
					}
				}

				// rebuild connections on original face
				face.buildConnections();

				// all edges should be good... but some may now become internal edges
				// or external edges
				for(Edge iedge : new ArrayList<>(face.getInternalEdges()))
				{
					boolean f1 = iedge.faces.contains(face);
					boolean f2 = iedge.faces.contains(newFace);

					// An edge that now borders both faces is a real boundary and no longer
					// internal. An edge used only by the new face moves its internal flag there.
					if(f1 && f2)
					{
						face.removeInternalEdge(iedge);
					}
					else if(f2)
					{
						face.removeInternalEdge(iedge);
						newFace.addInternalEdge(iedge);
					}
				}

				if(outer)
				{
					// face has changed shape, so bounds need to be invalidated
					face.invalidateBounds();
					updateFaceSearch(face, SEARCHACTION_UPDATE);
				}

				if(!face.isValid())
				{
					System.err.println("2 Invalid face orient");
				}

				if(!newFace.isValid())
				{
					System.err.println("3 Invalid face orient");
				}
			}
			else
			{
				// different loops, so join loop2 into loop1 through the new edge
				ListIterator<EdgeUse> itv1 = v1Loop.edges.listIterator(v1ix);
				// Index size means "after the last use", so the iterator starts again at 0.
				ListIterator<EdgeUse> itv2 = v2ix == v2Loop.edges.size()
					? v2Loop.edges.listIterator() : v2Loop.edges.listIterator(v2ix);

				itv1.add(new EdgeUse(edge, true));
				for(int m = 0; m < v2Loop.edges.size(); m++)
				{
					EdgeUse nextUse = itv2.next();
					itv1.add(nextUse);

					if(!itv2.hasNext())
					{
						itv2 = v2Loop.edges.listIterator();
					}
				}
				itv1.add(new EdgeUse(edge, false));

				// When the joined hole loop was the outer loop, the merged v1Loop has to take its
				// slot at index 0.
				if(v2Loop == face.outerLoop())
				{
					// the joined loop replaces the outer loop
					face.edgeLoops.remove(v1Loop);
					face.edgeLoops.set(0, v1Loop);
				}
				else
				{
					face.edgeLoops.remove(v2Loop);
				}

				// we need to add this dangling edge as an interior edge
				face.addInternalEdge(edge);

				if(!face.isValid())
				{
					System.err.println("1 Invalid face orient");
				}
			}
		}

		return newFace;
	}

	private static Vertex findVertex(FaceLoop loop)
	{
		if(loop.vert != null)
		{
			return loop.vert;
		}

		assert !loop.edges.isEmpty();

		return loop.edges.get(0).v1();
	}

	/**
	 * Merges the two faces on either side of sharedEdge into one face and deletes that edge.
	 * Returns false unless exactly two faces use the edge and it appears in a loop of each.
	 */
	public boolean removeEdgeFromFaces(Edge sharedEdge)
	{
		if(sharedEdge.faces.size() != 2)
		{
			// can only delete edges shared by exactly two faces
			return false;
		}

		Face face1 = sharedEdge.faces.get(0);
		Face face2 = sharedEdge.faces.get(1);

		FaceEdgeInsert del1 = findFaceEdgeDeletion(face1, sharedEdge);
		if(del1 == null)
		{
			return false;
		}

		FaceEdgeInsert del2 = findFaceEdgeDeletion(face2, sharedEdge);
		if(del2 == null)
		{
			return false;
		}

		assert !face1.isInternalEdge(sharedEdge);
		assert !face2.isInternalEdge(sharedEdge);

		face1.clearConnections();
		face2.clearConnections();

		// The face whose outer loop holds the edge must be face2. face1 keeps its loops, and
		// face2's outer loop is spliced into them.
		if(face2.outerLoop() != del2.loop)
		{
			// make sure face2 is the face whose outer loop holds the edge
			assert face1.outerLoop() == del1.loop;

			FaceEdgeInsert temp = del2;
			del2 = del1;
			del1 = temp;

			Face tempf = face1;
			face1 = face2;
			face2 = tempf;
		}

		boolean outer1 = face1.outerLoop() == del1.loop;
		boolean outer2 = face2.outerLoop() == del2.loop;

		assert outer2;

		ListIterator<EdgeUse> euit1 = del1.loop.edges.listIterator(del1.edgeIx);
		EdgeUse eu1 = euit1.next();
		if(!euit1.hasNext())
		{
			euit1 = del1.loop.edges.listIterator();
		}

		ListIterator<EdgeUse> euit2 = del2.loop.edges.listIterator(del2.edgeIx);
		EdgeUse eu2 = euit2.next();

		List<EdgeUse> newLoop = new ArrayList<>(del1.loop.edges.size()
			+ del2.loop.edges.size() - 2);

		// When the two uses run in opposite directions, face2's loop can be walked forward. When
		// they run the same way, it has to be walked backward with reversed uses so that the
		// result is one consistent loop.
		if(eu1.orient != eu2.orient)
		{
			if(!euit2.hasNext())
			{
				euit2 = del2.loop.edges.listIterator();
			}

			while(euit2.nextIndex() != del2.edgeIx)
			{
				newLoop.add(euit2.next());

				if(!euit2.hasNext())
				{
					euit2 = del2.loop.edges.listIterator();
				}
			}
		}
		else
		{
			euit2.previous();
			if(!euit2.hasPrevious())
			{
				euit2 = del2.loop.edges.listIterator(del2.loop.edges.size());
			}

			while(euit2.previousIndex() != del2.edgeIx)
			{
				newLoop.add(euit2.previous().reverse());

				if(!euit2.hasPrevious())
				{
					euit2 = del2.loop.edges.listIterator(del2.loop.edges.size());
				}
			}
		}

		// 1 on outside, 2 on inside
		while(euit1.nextIndex() != del1.edgeIx)
		{
			newLoop.add(euit1.next());

			if(!euit1.hasNext())
			{
				euit1 = del1.loop.edges.listIterator();
			}
		}

		FaceLoop newFaceLoop = new FaceLoop();
		newFaceLoop.edges.addAll(newLoop);

		if(outer1)
		{
			face1.edgeLoops.set(0, newFaceLoop);
		}
		else
		{
			// this is a hole in face 1, so we need to replace it
			face1.edgeLoops.remove(del1.loop);
			face1.edgeLoops.add(newFaceLoop);
		}

		// now pull the other loops from face 2
		for(int m = 1; m < face2.edgeLoops.size(); m++)
		{
			face1.edgeLoops.add(face2.edgeLoops.get(m));
		}
		face1.addGroups(face2.groups);

		deleteFace(face2, false, false);

		sharedEdge.faces.clear();
		deleteEdge(sharedEdge, false);

		face1.recalcInternalEdges();
		face1.buildConnections();
		face1.invalidateBounds();
		updateFaceSearch(face1, SEARCHACTION_UPDATE);

		return true;
	}

	/**
	 * Removes an edge that the face uses twice, meaning it is internal. The loop holding the edge
	 * is split, or free vertex loops are left behind, depending on whether the two uses sit next
	 * to each other.
	 */
	public boolean removeEdgeFromFace(Edge edge)
	{
		assert edge.faces.size() == 1;

		Face face = edge.faces.get(0);

		FaceLoop loop = null;
		int ix1 = -1;
		int ix2 = -1;

		findloop: for(FaceLoop floop : face.edgeLoops)
		{
			for(int m = 0; m < floop.edges.size(); m++)
			{
				if(floop.edges.get(m).edge == edge)
				{
					loop = floop;

					if(ix1 == -1)
					{
						ix1 = m;
						continue;
					}

					ix2 = m;
					break findloop;
				}
			}

			if(loop != null)
			{
				// only search the loop holding the first use
				break;
			}
		}

		if(loop == null || ix1 == -1 || ix2 == -1)
		{
			return false;
		}

		assert face.isInternalEdge(edge);
		face.clearConnections();

		EdgeUse eu1 = loop.edges.get(ix1);
		EdgeUse eu2 = loop.edges.get(ix2);

		// The two uses sit next to each other in the loop when one directly follows the other.
		// That marks the vertex they share as the tip of a dangling edge.
		boolean v1Shared = (ix2 + 1) % loop.edges.size() == ix1;
		boolean v2Shared = (ix1 + 1) % loop.edges.size() == ix2;

		FaceLoop loop1 = new FaceLoop();
		FaceLoop loop2 = new FaceLoop();

		if(v1Shared && v2Shared)
		{
			// pure edge
			// split loop in two (if the edge isn't on the outside)
			loop1.vert = eu1.v1();
			loop2.vert = eu1.v2();

			assert loop != face.outerLoop();

			face.edgeLoops.remove(loop);
			face.edgeLoops.add(loop1);
			face.edgeLoops.add(loop2);
		}
		else if(!v1Shared && !v2Shared)
		{
			// this edge has verts on either side
			// just split loop in two
			for (int m = (ix1 + 1) % loop.edges.size(); m != ix2; m = (m + 1)
				% loop.edges.size())
			{
				loop1.edges.add(loop.edges.get(m));
			}

			for (int m = (ix2 + 1) % loop.edges.size(); m != ix1; m = (m + 1)
				% loop.edges.size())
			{
				loop2.edges.add(loop.edges.get(m));
			}

			// see if the original loop was an outer loop
			// if it was, make sure loop1 is also outer
			if (loop == face.outerLoop())
			{
				boolean loop1Outer = false;
				// The half with orientation 1 becomes the outer loop. When neither qualifies,
				// loop2 is used.
				loop1Outer = loop1.isOpen()
					&& NmtUtil.getFaceOrient(loop1.edges, face.plane) == 1;

				if (loop1Outer)
				{
					// loop 1 needs to be outer
					face.edgeLoops.set(0, loop1);
					face.edgeLoops.add(loop2);
				}
				else
				{
					// loop2 is outer
					face.edgeLoops.set(0, loop2);
					face.edgeLoops.add(loop1);
				}
			}
			else
			{
				// not an outer loop, don't need to worry about reorienting
				face.edgeLoops.remove(loop);
				face.edgeLoops.add(loop1);
				face.edgeLoops.add(loop2);
			}
		}
		else
		{
			int from, to;

			// one edge use is a vertex
			// we only need to split one loop
			if(v1Shared)
			{
				loop1.vert = eu1.v1();
				from = ix1;
				to = ix2;
			}
			else
			{
				loop1.vert = eu1.v2();
				from = ix2;
				to = ix1;
			}

			for(int m = (from + 1) % loop.edges.size(); m != to;
				m = (m + 1) % loop.edges.size())
			{
				loop2.edges.add(loop.edges.get(m));
			}

			if(loop == face.outerLoop())
			{
				face.edgeLoops.set(0, loop2);
			}
			else
			{
				face.edgeLoops.remove(loop);
				face.edgeLoops.add(loop2);
			}

			face.edgeLoops.add(loop1);
		}

		// clear connections between edges and face
		// face keep connections to the remaining loops through
		// the loops themselves - still need to clear the edges
		edge.faces.clear();

		// remove and rebuild face connections
		face.buildConnections();

		// The face rebuild can put the edge back into edge.faces when the edge is still used by a
		// remaining loop. Only when that does not happen is it deleted.
		if(edge.faces.isEmpty())
		{
			deleteEdge(edge, false);
			face.removeInternalEdge(edge);
		}

		if(!face.isValid())
		{
			System.err.println("0x923984 invalid face");
		}

		return true;
	}

	private static FaceEdgeInsert findFaceEdgeDeletion(Face face, Edge edge)
	{
		for(FaceLoop loop : face.edgeLoops)
		{
			for(int m = 0; m < loop.edges.size(); m++)
			{
				EdgeUse eu = loop.edges.get(m);
				if(eu.edge == edge)
				{
					return new FaceEdgeInsert(loop, m);
				}
			}
		}

		return null;
	}

	private static class FaceEdgeInsert
	{
		public FaceLoop loop;
		public int edgeIx;

		public FaceEdgeInsert()
		{
		}

		public FaceEdgeInsert(FaceLoop loop, int edgeIx)
		{
			this.loop = loop;
			this.edgeIx = edgeIx;
		}
	}

	private static FaceEdgeInsert[] findInsertPos(Face face, Vertex v1,
		Vertex v2, IParametric3D curve)
	{
		FaceEdgeInsert insert1 = findInsertPos(face, v1, curve, true);
		if(insert1 == null)
		{
			return null;
		}

		FaceEdgeInsert insert2 = findInsertPos(face, v2, curve, false);
		if(insert2 == null)
		{
			return null;
		}

		return new FaceEdgeInsert[] { insert1, insert2 };
	}

	/**
	 * Finds where in the face's loops an edge leaving vert in direction curve should be placed. A
	 * free-vertex loop always matches first. Otherwise the incoming edge use with the smallest
	 * angle from the new direction is chosen, turning about the face normal.
	 */
	private static FaceEdgeInsert findInsertPos(Face face, Vertex vert,
		IParametric3D curve, boolean curveOrient)
	{
		FaceEdgeInsert insert = new FaceEdgeInsert();

		for(FaceLoop loop : face.edgeLoops)
		{
			if(loop.vert == vert)
			{
				insert.loop = loop;
				insert.edgeIx = 0;

				return insert;
			}
		}

		Vector3d normal = face.plane.getNormal();

		double minAngle = Double.MAX_VALUE;

		Vector3d newDir;
		if(curveOrient)
		{
			newDir = curve.getTangent(0);
		}
		else
		{
			newDir = curve.getTangent(1);
			newDir.negate();
		}

		for(FaceLoop loop : face.edgeLoops)
		{
			if(loop.vert != null)
			{
				continue;
			}

			ListIterator<EdgeUse> it = loop.edges.listIterator();
			while(it.hasNext())
			{
				EdgeUse eu = it.next();

				if(eu.v2() != vert)
				{
					continue;
				}

				Vector3d edgeDir = eu.curve().getTangent(1);

				edgeDir.negate();

				double angle = Util3D.angle0To2PI(newDir, edgeDir, normal);

				if(angle < minAngle)
				{
					minAngle = angle;

					insert.loop = loop;
					insert.edgeIx = it.nextIndex();
				}
			}
		}

		if(insert.loop == null)
		{
			return null;
		}

		// now double-check with positive angle at start of loop
		EdgeUse eu = insert.edgeIx == insert.loop.edges.size() ?
			insert.loop.edges.get(0) : insert.loop.edges.get(insert.edgeIx);

		double angle = Util3D.angle0To2PI(newDir, eu.getTangent(0), normal);

		// When the outgoing use after the chosen slot lies at a smaller angle, the new edge would
		// cut across the loop instead of between its uses, so it is rejected.
		if(angle < minAngle)
		{
			// this is no good, we can't create clean cuts along
			// the loop so as to close it
			return null;
		}

		// return the insert location
		return insert;
	}

	private Edge addEdgeToRegion(IParametric3D curve, Vertex v1, Vertex v2, int... groupid)
	{
		Edge edge = new Edge(v1, v2, curve);
		addToGroups(edge, groupid);

		edge.buildConnections();

		updateEdgeSearch(edge, SEARCHACTION_ADD);

		return edge;
	}

	private Face addFaceToRegion(Plane3d plane, List<EdgeUse> edges,
		List<Vertex> singleVerts, int... groupid)
	{
		return addFaceToRegion(plane, edges, singleVerts, true, groupid);
	}

	/**
	 * Splits the ordered edge uses into loops wherever one use does not start at the end vertex of
	 * the one before it. The first loop formed becomes the outer loop, so callers must list the
	 * outer boundary first. edges must not be empty.
	 */
	private Face addFaceToRegion(Plane3d plane, List<EdgeUse> edges,
		List<Vertex> singleVerts, boolean recalcInternalEdges, int... groupid)
	{
		List<FaceLoop> loops = new ArrayList<>();

		assert !edges.isEmpty();

		FaceLoop currLoop = new FaceLoop();
		EdgeUse prevEdge = edges.get(0);
		currLoop.edges.add(prevEdge);

		for(int m = 1; m < edges.size(); m++)
		{
			EdgeUse currEdge = edges.get(m);
			if(currEdge.v1() != prevEdge.v2())
			{
				// this edge is disconnected from the previous edge
				// make a new loop
				loops.add(currLoop);
				currLoop = new FaceLoop();
			}

			currLoop.edges.add(currEdge);
			prevEdge = currEdge;
		}

		loops.add(currLoop);

		for(Vertex vert : singleVerts)
		{
			FaceLoop loop = new FaceLoop();
			loop.vert = vert;

			loops.add(loop);
		}

		Face face = new Face(plane, loops, recalcInternalEdges);

		// Add groupid
		addToGroups(face, groupid);

		face.buildConnections();
		updateFaceSearch(face, SEARCHACTION_ADD);

		return face;
	}

	public void updateVertexSearch(Vertex vert, int updateAction)
	{
		updateSearch(d_vertSearch, vert, updateAction);
	}

	public void updateEdgeSearch(Edge edge, int updateAction)
	{
		updateSearch(d_edgeSearch, edge, updateAction);
	}

	public void updateFaceSearch(Face face, int updateAction)
	{
		updateSearch(d_faceSearch, face, updateAction);
	}

	private <T extends AModelObj> void updateSearch(GeomSearcher<T> searcher,
		T obj, int updateAction)
	{
		switch(updateAction)
		{
			case SEARCHACTION_ADD:
				searcher.add(obj);
				break;
			case SEARCHACTION_UPDATE:
				searcher.update(obj);
				break;
			case SEARCHACTION_REMOVE:
				searcher.remove(obj);
				break;
		}
	}

	public List<Vertex> findVerts(AABox searchBox)
	{
		return find(d_vertSearch, searchBox);
	}

	public List<Vertex> findVerts(ITest<AABox> test)
	{
		return find(d_vertSearch, test);
	}

	public List<Edge> findEdges(AABox searchBox)
	{
		return find(d_edgeSearch, searchBox);
	}

	public List<Edge> findEdge(ITest<AABox> test)
	{
		return find(d_edgeSearch, test);
	}

	public List<Face> findFaces(AABox searchBox)
	{
		return find(d_faceSearch, searchBox);
	}

	public List<Face> findFaces(ITest<AABox> test)
	{
		return find(d_faceSearch, test);
	}

	private static <T extends AModelObj> List<T> find(GeomSearcher<T> searcher,
		AABox searchBox)
	{
		return searcher.find(new AABoxTest(searchBox, POINT_TOL));
	}

	private static <T extends AModelObj> List<T> find(GeomSearcher<T> searcher,
		ITest<AABox> test)
	{
		return searcher.find(test);
	}

	public Face findFace(Point3d loc)
	{
		Face closestFace = null;
		double closestDist = Double.MAX_VALUE;

		for(Face face : findFaces(new AABox(loc, loc)))
		{
			Point3d p = pointInFace(face, loc);
			if(p != null)
			{
				double dist = p.distanceSquared(loc);
				if(dist < closestDist)
				{
					closestFace = face;
					closestDist = dist;
				}
			}
		}

		return closestFace;
	}

	public void merge(Model model)
	{
		int elcount1 = d_mainGroup.verts.size() + d_mainGroup.edges.size()
			+ d_mainGroup.faces.size();

		int elcount2 = model.d_mainGroup.verts.size() + model.d_mainGroup.edges.size()
			+ model.d_mainGroup.faces.size();
		
		// When the incoming model holds more elements, the smaller model is merged into the larger
		// one and the contents are then swapped back. That costs fewer searcher updates, and
		// afterwards this model holds the merged result either way. The argument model is left
		// holding this model's old contents.
		if(elcount2 > elcount1)
		{
			// merge the smaller model into the larger one,
			// then swap the contents back into this model
			model.forceMerge(this);
			
			// The searchers and the main group must be swapped together. If only some of them were
			// swapped, the spatial indexes would point at objects that belong to the other model.
			Object temp = d_edgeSearch;
			d_edgeSearch = model.d_edgeSearch;
			model.d_edgeSearch = (GeomSearcher<Edge>)temp;
			
			temp = d_faceSearch;
			d_faceSearch = model.d_faceSearch;
			model.d_faceSearch = (GeomSearcher<Face>)temp;
			
			temp = d_vertSearch;
			d_vertSearch = model.d_vertSearch;
			model.d_vertSearch = (GeomSearcher<Vertex>)temp;

			temp = d_mainGroup;
			d_mainGroup = model.d_mainGroup;
			model.d_mainGroup = (Group)temp;
		}
		else
		{
			forceMerge(model);
		}
	}

	/**
	 * Merges every element of model into this one in a fixed order: vertex-vertex, vertex-edge,
	 * vertex-face, leftover vertices, then edge-edge, edge-face, leftover edges, then face-face,
	 * leftover faces. Each stage relies on the vertex and edge mates found by the stages before
	 * it, so the calls must not be reordered. model is split and edited along the way, so it must
	 * not be used afterwards.
	 */
	public void forceMerge(Model model)
	{
		// the strategy of this method will be to add all the
		// model elements of the 'model' into this model
		// as we do that we will either apply mates to facilitate
		// a merge or we will create new links

		// note that new elements that are added may need to
		// resolve connections against other elements, so we use the
		// 'Stack' data structures

		// maps from vertex to vertex mapping one model to elements
		// in another model
		Map<Vertex, Vertex> m1Verts = new LinkedIdentityHashMap<>();
		Map<Vertex, Vertex> m2Verts = new LinkedIdentityHashMap<>();

		// maps from edge to edge mapping one model to elements in
		// another model
		Map<Edge, Edge> m1Edges = new LinkedIdentityHashMap<>();
		Map<Edge, Edge> m2Edges = new LinkedIdentityHashMap<>();

		// map from model2 faces to their model1 mates
		Map<Face, Face> m2Faces = new LinkedIdentityHashMap<>();

		// fill in the vertex, edge and face maps, entries will be replaced
		// as we find mates
		for(Vertex vert : model.d_mainGroup.verts)
		{
			// Every model2 element starts with a null mate. Later stages treat a null value as
			// "still unmated", so the null entries must exist before those stages run.
			setMate(m2Verts, vert, null);
		}

		for(Edge edge : model.d_mainGroup.edges)
		{
			setMate(m2Edges, edge, null);
		}

		for(Face face : model.d_mainGroup.faces)
		{
			setMate(m2Faces, face, null);
		}

		Stack<Edge> edgeStack = new Stack<>();
		Stack<Face> faceStack = new Stack<>();

		// After forceMerge, m1Verts and m2Verts are inverse maps of each other for every mated
		// pair. m2Edges and m2Faces map each model2 element to its model1 counterpart, or to null
		// while it is still unmated.
		vv(this, model, m1Verts, m2Verts);
		ve(this, model, m1Verts, m2Verts, m1Edges, m2Edges);
		vf(this, model, m1Verts, m2Verts, m2Faces);
		vr(this, model, m1Verts, m2Verts);

		ee(this, model, edgeStack, m1Verts, m2Verts,
			m1Edges, m2Edges);

		ef(this, model, edgeStack, faceStack, m1Verts, m2Verts,
			m1Edges, m2Edges, m2Faces);
		er(this, model, m2Verts, m2Edges);

		ff(this, model, faceStack, m1Verts, m2Verts,
			m1Edges, m2Edges, m2Faces);
		fr(this, model, m2Verts, m2Edges, m2Faces);
	}

	/**
	 * Only records the forward mapping. It is used to seed or expire entries with null, or to
	 * record a model1 counterpart without a reverse entry.
	 */
	private static <T> void setMate(Map<T, T> map, T v1, T v2)
	{
		map.put(v1, v2);
	}

	/**
	 * Records a mate in both directions, so a later lookup from either model finds the other
	 * element.
	 */
	private static <T> void setMates(Map<T, T> map1, Map<T, T> map2,
		T v1, T v2)
	{
		map1.put(v1, v2);
		map2.put(v2, v1);
	}

	private static <T> T getMate(Map<T, T> map, T v)
	{
		return map.get(v);
	}
	
	private void debugFindVert(Point3d p, int debugid)
	{
		// hook for trapping the creation of a vertex at a given point
	}

	/**
	 * Pairs each model2 vertex with a model1 vertex lying within POINT_TOL. Both vertices take on
	 * the union of their group ids, so neither side loses membership.
	 */
	private static void vv(Model model1, Model model2,
		Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts)
	{
		// look for basic v<->v connections
		for(Vertex vert2 : m2Verts.keySet())
		{
			Vertex vert1 = model1.findVertex(vert2.loc);
			if(vert1 != null)
			{
				setMates(m1Verts, m2Verts, vert1, vert2);

				// need to update group information, might have changed
				vert1.addGroups(vert2.groups);
				vert2.addGroups(vert1.groups);
			}
		}
	}

	/**
	 * Splits edges wherever a vertex of one model lies on an edge of the other. Model1 vertices
	 * are checked against model2 edges first, then unmated model2 vertices against model1 edges.
	 */
	private static void ve(Model model1, Model model2, Map<Vertex, Vertex> m1Verts,
		Map<Vertex, Vertex> m2Verts, Map<Edge, Edge> m1Edges, Map<Edge, Edge> m2Edges)
	{
		Set<Vertex> nearV1s = new LinkedIdentityHashSet<>();

		// collect all vertices in model1 that are near edges of model2
		for(Edge edge2 : m2Edges.keySet())
		{
			for(Vertex vert1 : model1.findVerts(edge2.getBounds()))
			{
				// Already mated model1 vertices are skipped, because they have a coincident vertex
				// and need no edge split.
				if(m1Verts.get(vert1) == null)
				{
					// this vert isn't a mate, so add it to the list
					nearV1s.add(vert1);
				}
			}
		}

		// for each of the vertices near model2 edges, check exact distance
		// to find vertices that are on edges
		for(Vertex vert1 : nearV1s)
		{
			double closestT = 0.0;
			Point3d closestPoint = null;
			Edge closestEdge = null;

			// Starts at POINT_TOL, so only edges within tolerance are accepted. The test uses <=
			// so that a hit exactly at the tolerance still counts.
			double closestDist = Model.POINT_TOL;
			for(Edge edge2 : model2.findEdges(vert1.getBounds()))
			{
				// get perpendicular distance from curve to vertex
				double nearestT = edge2.curve.getClosestT(vert1.loc);
				Point3d pOnCurve = edge2.curve.get(nearestT);

				double dist = pOnCurve.distance(vert1.loc);
				if(dist <= closestDist)
				{
					closestDist = dist;

					closestEdge = edge2;
					closestPoint = pOnCurve;
					closestT = nearestT;
				}
			}

			if(closestEdge != null)
			{
				model2.debugFindVert(closestPoint, 600116);
				
				int[] mergedGroupIds = NmtUtil.mergeGroupIds(vert1.groups,
						closestEdge.groups);
				
				vert1.groups = mergedGroupIds;

				// we found an edge - split model2 edge with vert1 here
				Vertex newVert = model2.addVertexToRegion(closestPoint,
					mergedGroupIds);

				Edge newEdge = model2.addVertexToEdge(closestEdge, closestT, newVert);

				setMates(m1Verts, m2Verts, vert1, newVert);
				// The tail piece produced by the split is entered as unmated, so the edge-edge
				// stage will still consider it.
				setMate(m2Edges, newEdge, null);
			}
		}

		// now that model2 verts have been split up by edges in model1
		// we can check their proximity again to the edges of model1
		for(Map.Entry<Vertex, Vertex> entry : m2Verts.entrySet())
		{
			if(entry.getValue() != null)
			{
				// the mate is already assigned
				continue;
			}

			Vertex vert2 = entry.getKey();

			double closestT = 0.0;
			Point3d closestPoint = null;
			Edge closestEdge = null;

			double closestDist = Model.POINT_TOL;
			for(Edge edge1 : model1.findEdges(vert2.getBounds()))
			{
				// get the perpendicular distance from curve to vertex
				double nearestT = edge1.curve.getClosestT(vert2.loc);
				Point3d pOnCurve = edge1.curve.get(nearestT);

				double dist = pOnCurve.distance(vert2.loc);
				if(dist <= closestDist)
				{
					closestDist = dist;

					closestEdge = edge1;
					closestPoint = pOnCurve;
					closestT = nearestT;
				}
			}

			if(closestEdge != null)
			{
				model1.debugFindVert(closestPoint, 593789949);
				
				int[] mergedGroupIds = NmtUtil.mergeGroupIds(vert2.groups,
						closestEdge.groups);
				
				vert2.groups = mergedGroupIds;

				// we found an edge - split this edge with the model2 vert
				Vertex newVert = model1.addVertexToRegion(closestPoint,
					mergedGroupIds);

				Edge newEdge = model1.addVertexToEdge(closestEdge, closestT, newVert);
				setMates(m1Verts, m2Verts, newVert, vert2);
				setMate(m1Edges, newEdge, null);
			}
		}
	}

	/**
	 * Vertices of one model that lie inside a face of the other get a matching free vertex, stored
	 * as a single-vertex loop of that face. When a vertex is near several faces, the face with the
	 * nearest projected point wins.
	 */
	private static void vf(Model model1, Model model2, Map<Vertex, Vertex> m1Verts,
		Map<Vertex, Vertex> m2Verts, Map<Face, Face> m2Faces)
	{
		// collect all vertices in model1 that are near faces of model2
		Map<Vertex, List<Face>> nearV1Faces = new LinkedIdentityHashMap<>();
		for(Face face2 : m2Faces.keySet())
		{
			for(Vertex vert1 : model1.findVerts(face2.getBounds()))
			{
				// Mated vertices already have a counterpart, so they need no free vertex in a
				// face.
				if(m1Verts.get(vert1) != null)
				{
					// this vertex is already mated, so no processing here
					continue;
				}

				List<Face> faces = nearV1Faces.get(vert1);
				if(faces == null)
				{
					faces = new ArrayList<>(2);
					nearV1Faces.put(vert1, faces);
				}

				faces.add(face2);
			}
		}

		for(Map.Entry<Vertex, List<Face>> entry : nearV1Faces.entrySet())
		{
			Vertex vert1 = entry.getKey();
			List<Face> nearFaces2 = entry.getValue();

			double closestDist = Double.MAX_VALUE;
			Point3d closestPointInFace = null;
			Face closestFace = null;
			for(Face face2 : nearFaces2)
			{
				// find if near vertex is in a face of model2
				Point3d pInFace = model2.pointInFace(face2, vert1.loc);
				if(pInFace != null)
				{
					double dist = pInFace.distance(vert1.loc);
					if(dist < closestDist)
					{
						closestDist = dist;
						closestPointInFace = pInFace;
						closestFace = face2;
					}
				}
			}

			if(closestFace != null)
			{
				model2.debugFindVert(closestPointInFace, 153352767);
				
				int[] mergedGroupIds = NmtUtil.mergeGroupIds(vert1.groups,
					closestFace.groups);
				
				vert1.groups = mergedGroupIds;
				
				Vertex newVert = model2.addVertexToRegion(closestPointInFace,
					mergedGroupIds);

				model2.addVertexToFace(closestFace, newVert);
				setMates(m1Verts, m2Verts, vert1, newVert);
			}
		}

		for(Map.Entry<Vertex, Vertex> entry : m2Verts.entrySet())
		{
			if(entry.getValue() != null)
			{
				// the mate is already assigned
				continue;
			}

			Vertex vert2 = entry.getKey();

			double closestDist = Double.MAX_VALUE;
			Point3d closestPointInFace = null;
			Face closestFace = null;

			for(Face face1 : model1.findFaces(vert2.getBounds()))
			{
				// find if near vertex is in a face of model1
				Point3d pInFace = model1.pointInFace(face1, vert2.loc);
				if(pInFace != null)
				{
					double dist = pInFace.distance(vert2.loc);
					if(dist < closestDist)
					{
						closestDist = dist;
						closestPointInFace = pInFace;
						closestFace = face1;
					}
				}
			}

			if(closestFace != null)
			{
				model1.debugFindVert(closestPointInFace, 35882234);
				
				int[] mergedGroupIds = NmtUtil.mergeGroupIds(vert2.groups,
					closestFace.groups);
				
				Vertex newVert = model1.addVertexToRegion(closestPointInFace,
					mergedGroupIds);
				vert2.groups = mergedGroupIds;

				model1.addVertexToFace(closestFace, newVert);

				setMates(m1Verts, m2Verts, newVert, vert2);
			}
		}
	}

	/**
	 * Every model2 vertex still unmated after the vv, ve and vf stages is copied into model1
	 * unchanged. After this, every model2 vertex has a mate, which the edge stages depend on.
	 */
	private static void vr(Model model1, Model model2,
		Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts)
	{
		// find vertices that didn't get mated, they must be
		// vertices that aren't attached anywhere, so we can
		// safely put them into model1
		for(Map.Entry<Vertex, Vertex> entry : m2Verts.entrySet())
		{
			if(entry.getValue() != null)
			{
				// the mate is already assigned
				continue;
			}

			Vertex vert2 = entry.getKey();

			model1.debugFindVert(vert2.loc, 215290);
			
			Vertex newVert = model1.addVertexToRegion(vert2.loc, vert2.groups);
			setMates(m1Verts, m2Verts, newVert, vert2);
		}
	}

	/**
	 * Pairs model2 edges with model1 edges whose end vertices are mated to each other. Where no
	 * such pair exists, it splits edges at proper crossings, and the pieces are re-examined
	 * through the stack until none is left.
	 */
	private static void ee(Model model1, Model model2,
		Stack<Edge> edgeStack, Map<Vertex, Vertex> m1Verts,
		Map<Vertex, Vertex> m2Verts, Map<Edge, Edge> m1Edges,
		Map<Edge, Edge> m2Edges)
	{
		// collect all unmated edges from model 2
		for(Map.Entry<Edge, Edge> entry : m2Edges.entrySet())
		{
			if(entry.getValue() != null)
			{
				continue;
			}

			edgeStack.push(entry.getKey());
		}

		// pop edges off this stack for processing, and discard
		// them when they're no longer unmated
		while(!edgeStack.isEmpty())
		{
			Edge edge2 = edgeStack.pop();

			List<Edge> nearEdges = model1.findEdges(edge2.getBounds());
			boolean equivFound = false;
			for(Edge edge1 : nearEdges)
			{
				// Edges count as equal when their endpoints are mated, in either direction. The
				// curve shape itself is not compared.
				if(!compare(edge1, edge2, m1Verts))
				{
					continue;
				}

				// add each edge to the other's group
				edge1.addGroups(edge2.groups);
				edge2.addGroups(edge1.groups);

				setMates(m1Edges, m2Edges, edge1, edge2);
				equivFound = true;
				break;
			}

			if(equivFound)
			{
				continue;
			}

			// now that we've checked for exactly equivalent edges, check 
			// for intersections
			for(Edge edge1 : nearEdges)
			{
				// check for real intersections, rather than coincident
				double[] isect = isect(edge1.curve, edge2.curve);
				if(isect == null || isect.length <= 0)
				{
					continue;
				}

				Point3d isect1 = edge1.curve.get(isect[0]);
				Point3d isect2 = edge2.curve.get(isect[1]);

				// screen out intersections near vertices
				if(compare(isect1, edge1.curve.get(0))
					|| compare(isect1, edge1.curve.get(1)))
				{
					continue;
				}

				if(compare(isect2, edge2.curve.get(0))
					|| compare(isect2, edge2.curve.get(1)))
				{
					continue;
				}

				int[] mergedGroupIds = NmtUtil.mergeGroupIds(edge1.groups,
						edge2.groups);
				
				// now split up both curves where they cross
				// and potentially orphan remaining segments
				model1.debugFindVert(isect1, 65167);
				
				Vertex v1 = model1.addVertexToRegion(isect1, mergedGroupIds);
				Edge ne1 = model1.addVertexToEdge(edge1, isect[0], v1);

				model2.debugFindVert(isect2, 63485);
				
				Vertex v2 = model2.addVertexToRegion(isect2, mergedGroupIds);
				Edge ne2 = model2.addVertexToEdge(edge2, isect[1], v2);

				setMates(m1Verts, m2Verts, v1, v2);

				setMate(m1Edges, ne1, null);
				setMate(m2Edges, ne2, null);

				// push edges of interest onto the stack for further processing
				edgeStack.push(edge2);
				edgeStack.push(ne2);

				// pause the edge search here, since we have
				// just changed the underlying data structures
				break;
			}
		}
	}

	/**
	 * First inserts unmated model1 edges that lie on model2 faces into those faces, splitting
	 * where they cross a face. Then does the same for unmated model2 edges against model1 faces.
	 */
	private static void ef(Model model1, Model model2,
		Stack<Edge> edgeStack, Stack<Face> faceStack, Map<Vertex, Vertex> m1Verts,
		Map<Vertex, Vertex> m2Verts, Map<Edge, Edge> m1Edges,
		Map<Edge, Edge> m2Edges, Map<Face, Face> m2Faces)
	{
		// push all faces from model2 onto the stack
		for(Face face2 : m2Faces.keySet())
		{
			faceStack.push(face2);
		}

		while(!faceStack.isEmpty())
		{
			Face face2 = faceStack.pop();
			for(Edge edge1 : model1.findEdges(face2.getBounds()))
			{
				// Mated model1 edges already have a counterpart in model2, so they are not
				// inserted again.
				if(m1Edges.get(edge1) != null)
				{
					// the edge is already mated, so let's keep going!
					continue;
				}

				if(curveOnSurface(edge1.curve, face2))
				{
					// this edge falls on the surface
					// so we can try to create the edge
					Vertex vh = getMate(m1Verts, edge1.v1);
					Vertex vt = getMate(m1Verts, edge1.v2);

					// Both end vertices need mates in model2, otherwise there is nothing to
					// connect the new edge to.
					if(vh == null || vt == null)
					{
						continue;
					}

					FaceEdgeInsert[] inserts = findInsertPos(face2, vh, vt, edge1.curve);

					if(inserts == null)
					{
						continue;
					}
					
					int[] mergedGroupIds = NmtUtil.mergeGroupIds(edge1.groups,
							face2.groups);
					
					edge1.groups = mergedGroupIds;

					Edge newEdge = model2.addEdgeToRegion(edge1.curve, vh, vt,
						mergedGroupIds);
					Face newFace = model2.addEdgeToFace(face2, newEdge,
						inserts[0], inserts[1]);

					setMates(m1Edges, m2Edges, edge1, newEdge);

					// Inserting the edge can split face2 in two. The new face starts unmated and
					// is stacked so that it is tested against model1 edges as well.
					if(newFace != null)
					{
						// a new face was spawned that will have to be checked
						setMate(m2Faces, newFace, null);
						faceStack.push(newFace);
					}
				}
				else
				{
					// let's still check if they intersect, we can
					// add vertices to each edge if they cross the surface
					double[] isects = model2.isect(edge1.curve, face2);

					if(isects != null && isects.length > 0)
					{
						Point3d cp1 = edge1.curve.get(0);
						Point3d cp2 = edge1.curve.get(1);

						// A curve that is not on the face's plane is expected to cross it at most
						// once. That holds for straight segments.
						assert isects.length == 1;
						for(double isect : isects)
						{
							Point3d isectLoc = edge1.curve.get(isect);
							if(compare(isectLoc, cp1) || compare(isectLoc, cp2))
							{
								continue;
							}

							int[] mergedGroupIds = NmtUtil.mergeGroupIds(edge1.groups,
									face2.groups);
							
							model1.debugFindVert(isectLoc, 2751);
							
							// we've crossed the surface, so add a vertex to each
							Vertex nv1 = model1.addVertexToRegion(isectLoc, mergedGroupIds);
							Edge ne1 = model1.addVertexToEdge(edge1, isect, nv1);

							model2.debugFindVert(isectLoc, 403279);
							
							Vertex nv2 = model2.addVertexToRegion(isectLoc, mergedGroupIds);
							model2.addVertexToFace(face2, nv2);

							setMates(m1Verts, m2Verts, nv1, nv2);

							// expire model1 edge
							setMate(m1Edges, ne1, null);
						}
					}
				}
			}
		}

		// push all unmated edges from model2 again
		for(Map.Entry<Edge, Edge> entry : m2Edges.entrySet())
		{
			if(entry.getValue() != null)
			{
				continue;
			}

			edgeStack.push(entry.getKey());
		}

		// run again the other way, now we can create model edges on model 1
		// faces for the model2 edges that are crossing the faces
		while(!edgeStack.isEmpty())
		{
			Edge edge2 = edgeStack.pop();
			for(Face face1 : model1.findFaces(edge2.getBounds()))
			{
				if(curveOnSurface(edge2.curve, face1))
				{
					// this edge falls on the surface
					// so we can try to create the edge
					Vertex vh = getMate(m2Verts, edge2.v1);
					Vertex vt = getMate(m2Verts, edge2.v2);

					if(vh == null || vt == null)
					{
						System.err.println("2 Missing a vertex mate for " + edge2);

						continue;
					}

					FaceEdgeInsert[] inserts = findInsertPos(face1, vh, vt, edge2.curve);
					if(inserts == null)
					{
						continue;
					}
					
					int[] mergedGroupIds = NmtUtil.mergeGroupIds(edge2.groups,
							face1.groups);
					
					edge2.groups = mergedGroupIds;

					Edge newEdge = model1.addEdgeToRegion(edge2.curve, vh, vt,
						mergedGroupIds);
					model1.addEdgeToFace(face1, newEdge, inserts[0], inserts[1]);

					setMates(m1Edges, m2Edges, newEdge, edge2);

					// we don't need to check any other faces for this edge
					break;
				}
				else
				{
					// let's still check if they intersect, we can
					// add vertices to each edge if they cross the surface
					double[] isects = model1.isect(edge2.curve, face1);

					if(isects != null && isects.length > 0)
					{
						Point3d cp1 = edge2.curve.get(0);
						Point3d cp2 = edge2.curve.get(1);

						assert isects.length == 1;
						for(double isect : isects)
						{
							Point3d isectLoc = edge2.curve.get(isect);
							if(compare(isectLoc, cp1) || compare(isectLoc, cp2))
							{
								continue;
							}

							int[] mergedGroupIds = NmtUtil.mergeGroupIds(face1.groups,
									edge2.groups);
							
							model2.debugFindVert(isectLoc, 74655);
							
							// we've crossed the surface, so add a vertex to each
							Vertex nv2 = model2.addVertexToRegion(isectLoc, mergedGroupIds);
							Edge ne2 = model2.addVertexToEdge(edge2, isect, nv2);

							model1.debugFindVert(isectLoc, 156815);
							
							Vertex nv1 = model1.addVertexToRegion(isectLoc, mergedGroupIds);
							model1.addVertexToFace(face1, nv1);

							setMates(m1Verts, m2Verts, nv1, nv2);

							// expire edge
							setMate(m2Edges, ne2, null);

							// will need to check the new edge against model 1
							// so push the new edge to the stack
							edgeStack.push(ne2);
						}
					}
				}
			}
		}
	}

	/**
	 * Copies every model2 edge that is still unmated into model1, joining the mates of its end
	 * vertices. The vertex stages gave every model2 vertex a mate, so a missing one here is only
	 * reported.
	 */
	private static void er(Model model1, Model model2,
		Map<Vertex, Vertex> m2Verts, Map<Edge, Edge> m2Edges)
	{
		// find edges from model2 that didn't get mated, they
		// must be edges that don't intersect the other model
		for(Map.Entry<Edge, Edge> entry : m2Edges.entrySet())
		{
			if(entry.getValue() != null)
			{
				continue;
			}

			Edge edge2 = entry.getKey();

			Vertex vh = getMate(m2Verts, edge2.v1);
			Vertex vt = getMate(m2Verts, edge2.v2);

			if(vh == null || vt == null)
			{
				System.err.println("3 Missing a vertex mate for " + edge2);

				continue;
			}

			Edge newEdge = model1.addEdgeToRegion(edge2.curve, vh, vt, edge2.groups);
			setMate(m2Edges, edge2, newEdge);
		}
	}

	/**
	 * Pairs model2 faces with model1 faces made of the same mated loops. Where they don't match,
	 * it cuts both faces along the line where their planes meet, between vertices the two faces
	 * share, and re-stacks any face that got split.
	 */
	private static void ff(Model model1, Model model2,
		Stack<Face> faceStack, Map<Vertex, Vertex> m1Verts,
		Map<Vertex, Vertex> m2Verts, Map<Edge, Edge> m1Edges,
		Map<Edge, Edge> m2Edges, Map<Face, Face> m2Faces)
	{
		// collect all unmated faces from model 2
		for(Map.Entry<Face, Face> entry : m2Faces.entrySet())
		{
			if(entry.getValue() != null)
			{
				continue;
			}

			faceStack.push(entry.getKey());
		}

		// pop faces off this stack for processing, and discard
		// them when they're no longer unmated
		while(!faceStack.isEmpty())
		{
			Face face2 = faceStack.pop();

			boolean equivFound = false;
			List<Face> nearFaces = model1.findFaces(face2.getBounds());

			// No overlapping model1 face means that fr will copy this face across later.
			if(nearFaces.isEmpty())
			{
				// this face doesn't match any in model 1
				continue;
			}

			for(Face face1 : nearFaces)
			{
				if(!compare(face1, face2, m1Verts, m1Edges))
				{
					continue;
				}

				// add each face to the other's group
				face1.addGroups(face2.groups);
				face2.addGroups(face1.groups);

				setMate(m2Faces, face2, face1);
				equivFound = true;
				break;
			}

			if(equivFound)
			{
				continue;
			}

			IdentityHashSet<Vertex> f2Verts = new IdentityHashSet<>();
			for(FaceLoop loop2 : face2.edgeLoops)
			{
				for(Vertex v2 : Vertices.get(loop2))
				{
					f2Verts.add(v2);
				}
			}

			for(Face face1 : nearFaces)
			{
				LineSeg3D isectCurve = isect(face1.plane, face2.plane);
				if(isectCurve == null)
				{
					continue;
				}

				isectCurve.getDir();

				NavigableMap<Double, Pair<Vertex, Vertex>> segmentList = 
					new TreeMap<>();
				for(int m = 0; m < face1.edgeLoops.size(); m++)
				{
					FaceLoop loop1 = face1.edgeLoops.get(m);
					for(Vertex v1 : Vertices.get(loop1))
					{
						Vertex v2 = m1Verts.get(v1);
						if(v2 == null || !f2Verts.contains(v2))
						{
							// couldn't find this vertex in model two
							continue;
						}

						// Shared vertices are sorted by their parameter along the intersection
						// line. Consecutive pairs then give the segments to cut along. Two
						// vertices with the same t overwrite each other in the map.
						double t = Util3D.tOnLineSeg(isectCurve.p1, isectCurve.p2,
							v1.loc);
						segmentList.put(t, new Pair<>(v1, v2));
					}
				}

				// Cutting needs at least two shared vertices, because that is the fewest that can
				// bound a segment.
				if(segmentList.size() <= 1)
				{
					// fewer than two vertices shared between face1 and face2
					continue;
				}

				int[] mergedGroupIds = NmtUtil.mergeGroupIds(face1.groups,
						face2.groups);
				
				Iterator<Map.Entry<Double, Pair<Vertex, Vertex>>> segit =
					segmentList.entrySet().iterator();

				Map.Entry<Double, Pair<Vertex, Vertex>> prevEntry = segit.next();

				// we have found multiple edges to create - so let's create them
				boolean endTest = false;
				while(segit.hasNext())
				{
					Map.Entry<Double, Pair<Vertex, Vertex>> currEntry = segit.next();

					Point3d p1 = isectCurve.get(prevEntry.getKey());
					Point3d p2 = isectCurve.get(currEntry.getKey());

					Vertex vh1 = currEntry.getValue().v1;
					Vertex vt1 = prevEntry.getValue().v1;

					Vertex vh2 = currEntry.getValue().v2;
					Vertex vt2 = prevEntry.getValue().v2;

					prevEntry = currEntry;

					// Segments shorter than CURVE_TOL are skipped, so no degenerate edges get
					// created.
					if(p1.distance(p2) < CURVE_TOL)
					{
						// points are too close
						continue;
					}

					IParametric3D curve1 = new LineSeg3D(vh1.loc, vt1.loc);
					IParametric3D curve2 = new LineSeg3D(vh2.loc, vt2.loc);

					// check if edges already exist before creating new ones
					if(model1.findEdge(curve1, vh1, vt1) || model2.findEdge(curve2, vh2, vt2))
					{
						continue;
					}

					FaceEdgeInsert[] inserts1 = findInsertPos(face1, vh1, vt1, curve1);
					if(inserts1 == null)
					{
						continue;
					}

					FaceEdgeInsert[] inserts2 = findInsertPos(face2, vh2, vt2, curve2);
					if(inserts2 == null)
					{
						continue;
					}

					Edge ne1 = model1.addEdgeToRegion(curve1, vh1, vt1, mergedGroupIds);
					Edge ne2 = model2.addEdgeToRegion(curve2, vh2, vt2, mergedGroupIds);

					setMates(m1Edges, m2Edges, ne1, ne2);

					Face nf1 = model1.addEdgeToFace(face1, ne1, inserts1[0],
						inserts1[1]);
					Face nf2 = model2.addEdgeToFace(face2, ne2, inserts2[0],
						inserts2[1]);

					if(nf2 != null)
					{
						setMate(m2Faces, nf2, null);
						faceStack.push(nf2);
					}

					// A split changes the face loops, so the rest of segmentList is no longer
					// valid. face2 is pushed again and processed from scratch.
					if(nf1 != null || nf2 != null)
					{
						endTest = true;
						faceStack.push(face2);
						break;
					}
				}

				if(endTest)
				{
					break;
				}
			}
		}
	}

	/**
	 * Copies every model2 face that is still unmated into model1, built from the mates of its
	 * edges and vertices. Each edge use is oriented by checking whether the mate edge starts at
	 * the mate of the use's start vertex.
	 */
	private static void fr(Model model1, Model model2,
		Map<Vertex, Vertex> m2Verts, Map<Edge, Edge> m2Edges, Map<Face, Face> m2Faces)
	{
		// find faces from model2 that didn't get mated, they must be
		// faces that don't intersect the other model
		for(Map.Entry<Face, Face> entry : m2Faces.entrySet())
		{
			if(entry.getValue() != null)
			{
				continue;
			}

			Face face2 = entry.getKey();

			List<Vertex> singleVerts = new ArrayList<>();
			List<EdgeUse> edges = new ArrayList<>();

			for(FaceLoop loop : face2.edgeLoops)
			{
				if(loop.vert != null)
				{
					Vertex v2mate = getMate(m2Verts, loop.vert);

					if(v2mate == null)
					{
						System.err.println("5 Missing a vertex mate for " + loop.vert);

						continue;
					}

					singleVerts.add(v2mate);
				}

				// now gather edge loops
				for(EdgeUse eu : loop.edges)
				{
					Edge e2mate = getMate(m2Edges, eu.edge);
					Vertex v1mate = getMate(m2Verts, eu.v1());
					if(e2mate == null || v1mate == null)
					{
						System.err.println("6 Missing a vertex or edge mate for " + eu.edge + " "
							+ eu.v1());
						continue;
					}

					assert e2mate != null && v1mate != null;

					boolean pos = e2mate.v1 == v1mate;
					edges.add(new EdgeUse(e2mate, pos));
				}
			}

			Face newFace = model1.addFaceToRegion(face2.plane,
				edges, singleVerts, face2.groups);

			setMate(m2Faces, face2, newFace);
		}
	}

	/**
	 * Returns the closest vertex within POINT_TOL of p, or null when there is none. The search box
	 * is a point box, so it relies on findVerts applying POINT_TOL as the search tolerance.
	 */
	private Vertex findVertex(Point3d p)
	{
		double closestDistSq = Double.MAX_VALUE;
		Vertex closestVert = null;

		AABox bb = new AABox(p);

		for(Vertex vert : findVerts(bb))
		{
			// TODO need to deal with possibility of multiple
			// nearby points

			double distSq = p.distanceSquared(vert.loc);
			if(distSq < closestDistSq)
			{
				closestDistSq = distSq;
				closestVert = vert;
			}
		}

		return closestVert != null && Math.sqrt(closestDistSq) < POINT_TOL
			? closestVert : null;
	}

	/**
	 * Only checks whether v1 and v2 are already joined by any edge. The curve argument is not
	 * looked at.
	 */
	private boolean findEdge(IParametric3D curve, Vertex v1, Vertex v2)
	{
		// TODO implement find edge based on spatial search of curve

		if(v1.edges.size() > v2.edges.size())
		{
			// make v1 have less edges than v2
			// for speed reasons
			final Vertex temp = v1;
			v1 = v2;
			v2 = temp;
		}

		for(int m = 0; m < v1.edges.size(); m++)
		{
			Edge e1 = v1.edges.get(m);
			Vertex other = e1.v1 == v1 ? e1.v2 : e1.v1;

			if(other == v2)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Counts crossings of a ray from p with the loop curves, treating each curve as the straight
	 * segment between its ends. Returns false when the answer can't be trusted and the caller
	 * should try another direction. result[0] is true when p lies inside the loop, by odd crossing
	 * count, or on the loop.
	 */
	private static boolean testPointInLoop(List<IParametric3D> loop, Point3d p,
		Vector3d dir, boolean[] result)
	{
		// TODO this 2D loop check needs some improvement to guarantee
		// accurate behavior under a variety of circumstances
		// currently it finds bad solutions when points fall on the
		// boundary of face loop, we need a rule covering those bad cases

		int numIsects = 0;

		// The length of dir affects the scale of these parameters.
		double dirTol = POINT_TOL / dir.length();

		boolean isectAtVert = false;

		double[] st = new double[2];

		for(IParametric3D curve : loop)
		{
			Point3d p1 = curve.get(0);
			Point3d p2 = curve.get(1);

			// TODO replace with 'isect' method of segment to curve
			double lineTol = POINT_TOL / p1.distance(p2);

			// check for intersection of ray and the line segment
			// the value 's' of the p + s*d of this intersection must be >= 0
			// the value 't' along line segment will be the basis of our test
			if(!Inter3D.copLineLineSeg(p, dir, p1, p2, st, POINT_TOL, lineTol))
			{
				continue;
			}

			if(!theUtil.ge0(st[0], dirTol))
			{
				// intersection is behind ray start point
				continue;
			}

			// if the intersection is about zero (ie on the edge loop)
			// then we can safely say that the point is part of the face loop
			if(theUtil.eq0(st[0], dirTol))
			{
				result[0] = true;
				return true;
			}

			// A ray passing through a segment endpoint could be counted twice or not at all. The
			// result is thrown away instead, and the caller retries with a new direction.
			if(theUtil.eq0(st[1], lineTol) || theUtil.eq(st[1], 1, lineTol))
			{
				// intersection falls on end point
				// do this test again in another direction
				isectAtVert = true;
				continue;
			}

			numIsects++;
		}

		if(isectAtVert)
		{
			return false;
		}

		result[0] = numIsects % 2 != 0;
		return true;
	}

	private static double randomVecComp(Random rand)
	{
		return rand.nextDouble() * 2 - 1;
	}

	private static Vector3d newRandomVec2D(Random rand)
	{
		return new Vector3d(randomVecComp(rand), randomVecComp(rand), 0);
	}

	private static Vector3d newRandomVec3D(Random rand)
	{
		return new Vector3d(randomVecComp(rand), randomVecComp(rand),
			randomVecComp(rand));
	}

	/**
	 * Ray-casts within the plane of the loop. It tries three fixed pseudo-random directions first.
	 * The seed is 1, so results are repeatable from run to run. After that it falls back to rays
	 * aimed at each curve's midpoint.
	 */
	private static boolean pointInLoop(List<IParametric3D> loop,
		Plane3d plane, Point3d p)
	{
		Random rand = new Random(1);

		Matrix4d lwXform = Util.getLocalToWorldXform(plane);

		int maxTries = 3;
		for(int m = 0; m < maxTries; m++)
		{
			Vector3d testVec = newRandomVec2D(rand);
			// The random vector lies in the local XY plane. Transforming it with the plane's
			// local-to-world matrix keeps the ray inside the face's plane.
			lwXform.transform(testVec);

			boolean[] pointInLoop = new boolean[1];
			if(testPointInLoop(loop, p, testVec, pointInLoop))
			{
				return pointInLoop[0];
			}
		}

		// we really shouldn't get here, but let's try constructing
		// a bunch of vector tests from the curves to see if we can grind a result
		for(IParametric3D curve : loop)
		{
			Point3d p2 = curve.get(0.5);
			Vector3d testVec = Util3D.vector(p, p2);

			// Once p is at a curve midpoint, the ray direction is degenerate, so that curve is
			// skipped.
			if(testVec.length() < CURVE_TOL)
			{
				continue;
			}

			boolean[] pointInLoop = new boolean[1];
			if(testPointInLoop(loop, p, testVec, pointInLoop))
			{
				return pointInLoop[0];
			}
		}

		System.err.printf("No result found for pointInLoop %s%n", p.toString());
		return false;
	}

	/**
	 * Builds the crossing-test curves only from this face's non-internal edges that the spatial
	 * search finds along the ray, clipped to the loop bounds. Internal edges are used on both
	 * sides and would always add an even count.
	 */
	private boolean testPointInEdgeLoop(Face face, Point3d p, Vector3d testVec,
		AABox loopBounds, boolean[] pointInLoop)
	{
		// rely on spatial searching to cull the number of edges
		// we need crossing tests on
		double[] rayIsects = Inter3D.rayAABoxIsect(p, testVec, loopBounds.getMin(),
			loopBounds.getMax(), POINT_TOL);

		if(rayIsects != null)
		{
			// rayIsects[1] is the ray parameter where the ray leaves the box. Beyond that point no
			// edge of the face can be hit.
			Point3d p2 = Util3D.linePoint(p, testVec, rayIsects[1]);

			List<Edge> potEdges = find(d_edgeSearch, new LineSegRTreeTest(p, p2));
			List<IParametric3D> testCurves = new ArrayList<>(potEdges.size());

			for(int m = 0; m < potEdges.size(); m++)
			{
				Edge potEdge = potEdges.get(m);

				if(potEdge.faces.contains(face) && !face.isInternalEdge(potEdge))
				{
					testCurves.add(potEdge.curve);
				}
			}

			return testPointInLoop(testCurves, p, testVec, pointInLoop);
		}
		else
		{
			// the vector is headed out and away
			pointInLoop[0] = false;
			return true;
		}
	}

	private boolean pointInEdgeLoop(Face face, Plane3d plane, Point3d p,
		AABox loopBounds)
	{
		boolean[] pointInLoop = new boolean[1];

		Random rand = new Random(1);
		Matrix4d lwXform = Util.getLocalToWorldXform(plane);

		int maxTries = 3;
		for(int m = 0; m < maxTries; m++)
		{
			Vector3d testVec = newRandomVec2D(rand);
			lwXform.transform(testVec);

			if(testPointInEdgeLoop(face, p, testVec, loopBounds, pointInLoop))
			{
				return pointInLoop[0];
			}
		}

		for(int m = 0; m < face.edgeLoops.size(); m++)
		{
			FaceLoop loop = face.edgeLoops.get(m);

			for(int n = 0; n < loop.edges.size(); n++)
			{
				EdgeUse eu = loop.edges.get(n);

				Point3d p2 = eu.edge.curve.get(0.5);
				Vector3d testVec = Util3D.vector(p, p2);

				if(testVec.length() < CURVE_TOL)
				{
					continue;
				}

				if(testPointInEdgeLoop(face, p, testVec, loopBounds, pointInLoop))
				{
					return pointInLoop[0];
				}
			}
		}

		System.err.printf("No result found for pointInLoop %s%n", p.toString());
		return false;
	}

	/**
	 * These counters are shared by all models and are not synchronized.
	 */
	public static double t_pointInFace = 0;
	public static int t_nPointInFace = 0;

	/**
	 * Returns p projected onto the face plane when p is inside or on the face, and null otherwise.
	 * The point must already be within POINT_TOL of the plane and of the face bounds.
	 */
	public Point3d pointInFace(Face face, Point3d p)
	{
		Point3d projp = face.plane.projectOntoPlane(p);

		if(!compare(projp, p))
		{
			// point is not on plane
			return null;
		}

		if(!face.getBounds().contains(p, POINT_TOL))
		{
			// point is not in bounds
			return null;
		}

		long tbegin = System.nanoTime();

		boolean result;

		int ecount = 0;
		for(FaceLoop loop : face.edgeLoops)
		{
			ecount += loop.edges.size();
		}

		// With 30 edges or fewer, testing every curve costs less than a spatial search. Above
		// that, the edge searcher is used to cull the edges.
		if(ecount <= 30)
		{
			// few edges: test against all loop curves directly
			List<IParametric3D> curves = new ArrayList<>(ecount);
			for(int m = 0; m < face.edgeLoops.size(); m++)
			{
				FaceLoop loop = face.edgeLoops.get(m);

				for(int n = 0; n < loop.edges.size(); n++)
				{
					curves.add(loop.edges.get(n).edge.curve);
				}
			}

			result = pointInLoop(curves, face.plane, projp);
		}
		else
		{
			// many edges: use the spatial search to cull edges
			result = pointInEdgeLoop(face, face.plane, projp, face.getBounds());
		}

		long tend = System.nanoTime();

		// Time is accumulated in seconds, since nanoseconds times 1e-9 gives seconds.
		t_pointInFace += (tend - tbegin) * 1e-9;
		t_nPointInFace++;

		return result ? projp : null;
	}

	/**
	 * Parity test: an odd number of plane crossings along testCurve means the start point is
	 * inside. A crossing at the start point counts as inside right away.
	 */
	private boolean pointInSolid(Collection<Face> faces, LineSeg3D testCurve)
	{
		int numIsects = 0;

		double[] st = new double[2];
		for(Face face : faces)
		{
			// TODO rewrite faster in 3D
			// then pull intersection information out later
			double[] isect = isect(testCurve, face);

			if(isect == null || isect.length <= 0)
			{
				continue;
			}

			if(compare(testCurve.get(isect[0]), testCurve.get(0)))
			{
				return true;
			}

			numIsects += isect.length;
		}

		if(numIsects % 2 != 0)
		{
			// odd number means the point is in solid
			return true;
		}
		else
		{
			// even number means the point is not in solid
			return false;
		}
	}

	private boolean contains(Point3d rayp, Vector3d raydir)
	{
		AABox bounds = getBoundingBox();

		if(!bounds.contains(rayp, POINT_TOL))
		{
			// point is easily outside of solid
			return false;
		}

		double[] rayIsects = Inter3D.rayAABoxIsect(rayp, raydir,
			bounds.getMin(), bounds.getMax(), POINT_TOL);

		if(rayIsects != null)
		{
			Point3d p2 = Util3D.linePoint(rayp, raydir, rayIsects[1]);

			List<Face> potFaces;
			// When the ray start is the same as the exit point, a segment test would be
			// degenerate, so the search uses a point box instead.
			if(compare(rayp, p2))
			{
				potFaces = find(d_faceSearch, new AABox(rayp));
			}
			else
			{
				potFaces = find(d_faceSearch, new LineSegRTreeTest(rayp, p2));
			}

			// need to extend the line just past the maximum face
			double p2t = Math.max(1.0, rayIsects[1] * 2);
			return pointInSolid(potFaces, new LineSeg3D(rayp, Util3D.linePoint(rayp,
				raydir, p2t)));
		}
		else
		{
			// the vector is headed out and away
			return false;
		}
	}

	public boolean contains(Point3d p)
	{
		Random rand = new Random(1);

		// TODO this 3D solid check needs some improvement to guarantee
		// accurate behavior under a variety of circumstances
		// if it fails under certain conditions or tolerances
		// like a test line segment not properly terminating outside of the solid
		// then the evaluator needs to tell us that
		// and we need to retry the test with different parameters

		Vector3d testVec = newRandomVec3D(rand);

		return contains(p, testVec);
	}

	private static boolean pointOnLoop(Point3d testPoint,
		List<IParametric3D> loop)
	{
		// check if point falls on any of the curve segments on the loop
		for(IParametric3D curve : loop)
		{
			double neart = curve.getClosestT(testPoint);
			Point3d nearpt = curve.get(neart);

			if(compare(nearpt, testPoint))
			{
				return true;
			}
		}

		return false;
	}

	private boolean pointOnBoundary(Point3d testPt, Face face)
	{
		// let's count the number of edges in the face loops
		int edgeCount = 0;
		for(FaceLoop loop : face.edgeLoops)
		{
			edgeCount += loop.edges.size();
		}

		// Below 10 edges, checking every loop curve directly is cheaper than a spatial search.
		if(edgeCount < 10)
		{
			// rather than using spatial searching, it looks like a direct
			// evaluation will be easier and faster
			for(FaceLoop loop : face.edgeLoops)
			{
				if(pointOnLoop(testPt, loop.getCurves()))
				{
					return true;
				}
			}

			return false;
		}

		// rely on spatial searching to cull the number of edges
		// we need crossing tests on
		for(Edge edge : findEdges(new AABox(testPt)))
		{
			if(!edge.faces.contains(face))
			{
				continue;
			}

			double neart = edge.curve.getClosestT(testPt);
			if(compare(edge.curve.get(neart), testPt))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Both curves are treated as the straight segments between their end points, so the result is
	 * only exact for line segments. The returned array holds the parameters on c1 and on c2.
	 */
	public static double[] isect(IParametric3D c1, IParametric3D c2)
	{
		// TODO should use curve isect methods rather than subsegments
		// especially for lineSegs and planes

		Point3d pa1 = c1.get(0);
		Point3d pb1 = c1.get(1);

		Point3d pa2 = c2.get(0);
		Point3d pb2 = c2.get(1);

		return Inter3D.lineSegLineSegIntersection(pa1, pb1, pa2, pb2, POINT_TOL);
	}

	private static boolean compare(Edge edge1, Edge edge2,
		Map<Vertex, Vertex> m1Verts)
	{
		Vertex e1v1mate = m1Verts.get(edge1.v1);
		Vertex e1v2mate = m1Verts.get(edge1.v2);

		if((e1v1mate == edge2.v1 && e1v2mate == edge2.v2)
			|| (e1v1mate == edge2.v2 && e1v2mate == edge2.v1))
		{
			// this is a match
			return true;
		}

		return false;
	}

	/**
	 * Returns the parameters on curve where it crosses the face plane inside the face. The result
	 * is empty, never null, when there are none.
	 */
	public double[] isect(IParametric3D curve, Face face)
	{
		double[] isects = curve.getIsects(face.plane, POINT_TOL);

		if(isects != null && isects.length > 0)
		{
			// ensure that the isection point is inside of the face
			List<Double> validIsects = new ArrayList<>(isects.length);

			curve.get(0);
			curve.get(1);

			for(double isect : isects)
			{
				Point3d isectLoc = curve.get(isect);

				if(pointInFace(face, isectLoc) == null)
				{
					continue;
				}

				validIsects.add(isect);
			}

			return theUtil.toDoubleArray(validIsects);
		}

		return new double[0];
	}

	/**
	 * Faces match when they have the same number of loops and every loop of face1 matches some
	 * loop of face2. A loop of face2 may be matched more than once.
	 */
	private static boolean compare(Face face1, Face face2,
		Map<Vertex, Vertex> v1Mates, Map<Edge, Edge> e1Mates)
	{
		if(face1.edgeLoops.size() != face2.edgeLoops.size())
		{
			return false;
		}

		for(FaceLoop loop1 : face1.edgeLoops)
		{
			boolean loopFound = false;
			for(FaceLoop loop2 : face2.edgeLoops)
			{
				// TODO check if this face loop is actually a valid match

				if(compare(loop1, loop2, v1Mates, e1Mates))
				{
					loopFound = true;
					break;
				}
			}

			if(!loopFound)
			{
				return false;
			}
		}

		return true;
	}

	private static boolean compare(FaceLoop loop1, FaceLoop loop2,
		Map<Vertex, Vertex> v1Mates, Map<Edge, Edge> e1Mates)
	{
		if(loop1.vert != null)
		{
			Vertex v1Mate = v1Mates.get(loop1.vert);
			if(v1Mate == null || v1Mate != loop2.vert)
			{
				return false;
			}

			return true;
		}

		if(loop1.edges.size() != loop2.edges.size())
		{
			return false;
		}

		// Order and orientation of edges are not compared. Together with the equal-size check,
		// this only establishes that the same set of mated edges is present.
		for(EdgeUse eu1 : loop1.edges)
		{
			// only check that each mated edge appears in the other loop
			Edge e1Mate = e1Mates.get(eu1.edge);
			if(e1Mate == null)
			{
				return false;
			}

			boolean euFound = false;
			for(EdgeUse eu2 : loop2.edges)
			{
				if(eu2.edge == e1Mate)
				{
					euFound = true;
					break;
				}
			}

			if(!euFound)
			{
				return false;
			}
		}

		return true;
	}

	private static boolean compare(Point3d p1, Point3d p2)
	{
		double dist = p1.distance(p2);
		if(dist < POINT_TOL)
		{
			return true;
		}

		return false;
	}

	/**
	 * Checks only the start, middle and end of the curve against the plane, which is exact for
	 * straight segments.
	 */
	private static boolean curveOnSurface(IParametric3D curve, Face face)
	{
		double distTol = POINT_TOL;

		// check to make sure the curve is on the surface of the face
		if(face.plane.distance(curve.get(0.5)) <= distTol
			&& face.plane.distance(curve.get(0)) <= distTol
			&& face.plane.distance(curve.get(1)) <= distTol)
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns the intersection line of the two planes as a segment from a point on the line to
	 * that point plus the direction vector, or null for parallel planes. The segment's length is
	 * just the length of the direction vector, so callers use it only as a line through two
	 * points.
	 */
	private static LineSeg3D isect(Plane3d plane1, Plane3d plane2)
	{
		Tuple3d[] isect = Inter3D.planePlaneIsect(plane1, plane2, POINT_TOL);

		if(isect == null)
		{
			return null;
		}

		return new LineSeg3D((Point3d)isect[0], Util3D.add(
			(Point3d)isect[0], isect[1]));
	}

	/**
	 * Vertices are moved first and edges second, with faces last. Face.calcPlane runs after the
	 * edge curves are transformed, because the face plane is computed again at that point.
	 */
	public void transform(Matrix4d xform)
	{
		for(Vertex vert : d_mainGroup.verts)
		{
			vert.loc = Util3D.xform(xform, vert.loc);

			updateVertexSearch(vert, Model.SEARCHACTION_UPDATE);
		}

		for(Edge edge : d_mainGroup.edges)
		{
			edge.curve = edge.curve.transform(xform);

			updateEdgeSearch(edge, Model.SEARCHACTION_UPDATE);
		}

		for(Face face : d_mainGroup.faces)
		{
			face.calcPlane();
			face.invalidateBounds();

			updateFaceSearch(face, Model.SEARCHACTION_UPDATE);
		}
	}

	/**
	 * Makes every object whose group ids are equal share one int[] instance. It shares arrays
	 * across vertices, edges and faces, so the arrays must not be changed in place afterwards.
	 */
	public void optimize()
	{
		Map<IntArrHash, int[]> ids = new HashMap<>();

		optimize(d_mainGroup.verts, ids);
		optimize(d_mainGroup.edges, ids);
		optimize(d_mainGroup.faces, ids);
	}

	private static void optimize(Collection<? extends AModelObj> objs,
		Map<IntArrHash, int[]> map)
	{
		for(AModelObj obj : objs)
		{
			IntArrHash hash = new IntArrHash(obj.groups);

			int[] existing = map.get(hash);

			if(existing == null)
			{
				// no hash exists
				map.put(hash, obj.groups);
			}
			else
			{
				obj.groups = existing;
			}
		}
	}

	private static class IntArrHash
	{
		public final int[] vals;

		public IntArrHash(int[] vals)
		{
			this.vals = vals;
		}

		/**
		 * The hash is the sum of the ids, so the same ids in any order hash alike, for example
		 * {1,2} and {2,1}. Equality is then left to NmtUtil.equal.
		 */
		@Override
		public int hashCode()
		{
			int hash = 0;
			for(int val : vals)
			{
				hash += val;
			}

			return hash;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(obj == this)
			{
				return true;
			}

			if(obj instanceof IntArrHash)
			{
				IntArrHash hash = (IntArrHash)obj;
				return NmtUtil.equal(hash.vals, vals);
			}

			return false;
		}
	}

	private interface GeomSearcher<T extends AModelObj> extends Cloneable
	{
		public void add(T obj);
		public void remove(T obj);
		public void update(T obj);

		public void clear();

		public List<T> find(ITest<AABox> test);

		public GeomSearcher<T> clone(Map<T, T> map);

		public AABox getBounds();
	}

	public static class Vertices
	{
		public static Iterable<Vertex> get(final FaceLoop loop)
		{
			return new Iterable<Vertex>()
			{
				@Override
				public Iterator<Vertex> iterator()
				{
					return new LoopVertexIterator(loop);
				}
			};
		}
	}

	/**
	 * Yields the single vertex of a vertex loop once. For an edge loop it yields the start vertex
	 * of each edge use, in loop order.
	 */
	public static class LoopVertexIterator implements Iterator<Vertex>
	{
		private final FaceLoop d_loop;

		private int d_index;

		public LoopVertexIterator(FaceLoop loop)
		{
			d_loop = loop;
			d_index = 0;
		}

		@Override
		public boolean hasNext()
		{
			return d_loop.vert != null ? d_index == 0
				: d_index < d_loop.edges.size();
		}

		@Override
		public Vertex next()
		{
			Vertex vert = d_loop.vert != null ? d_loop.vert
				: d_loop.edges.get(d_index).v1();

			d_index++;

			return vert;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}
}
