/*
 * Models a walkable egress room as a polygonal face model whose faces sit in group 0 and whose
 * outer border edges sit in group 1, with Integer.MAX_VALUE used as a temporary marker group while
 * merging other geometry in. Add, subtract, boundary splitting and vertex dragging each build a
 * new Model, run it through RoomUtil.cleanup where they call it, then raise change events that
 * drop the cached display model and overlap flag. Links to agents, waypoints, connectors and
 * corridors live in one identity set, which is written and read separately from the room itself,
 * so readTopology must run after normal deserialization.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.DisplayGeom;
import merlin.geom.Geometry;
import merlin.geom.IDisplayProps;
import merlin.geom.IPrimProps;
import merlin.geom.IPropsSrc;
import merlin.io.MerlinOIS;
import merlin.manip.AHandle;
import merlin.manip.IHandle;
import merlin.manip.IManipulatable;
import merlin.unitsystem.SIUS;

import melvotra.geometry.AABox;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Vertex;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.units.UnitDouble;
import melvotra.util.FilteredCollection;
import melvotra.util.FilteredSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Sets;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

public class EgressRoom extends AEgressComp implements Serializable, IEgressOccupiable, IManipulatable {
	
	/**
	 * Drag handle for one vertex: start() copies the model, modifyHandleLocation() moves the
	 * copied vertex and rebuilds the room from the copy on every drag step, and finish() keeps or
	 * discards the result.
	 */
	private class VertHandle extends AHandle {
		private Model		d_origGeom;
		private Vertex		d_origVert;

		private Model		d_modGeom; // Model we are working on, null if not currently manipulating
		private Vertex		d_modVert; // Corresponding vert we are dragging
		/**
		 * Either a Vector3d direction or a Plane3d, or null when the vertex may not move; it is
		 * worked out on the first start() and then reused for later drags of this handle.
		 */
		private Object		d_constraint;

		public VertHandle(Model g, Vertex v) {
			d_origGeom = g;
			d_origVert = v;

			// These are temporary objects
			d_modGeom = null;
			d_modVert = null;
			d_constraint = null;
		}

		@Override
		public IManipulatable getAttachedObj() {
			return EgressRoom.this;
		}

		// Figure out if the vertex is going to move in a plane or along a
		// particular direction.
		private Object getConstraint(Vertex v) {
			Vector3d line = null;

			for (Edge e : v.edges) {
				if (e.faces.size() < 2)
					continue;
				Plane3d basePlane = e.faces.get(0).plane;

				Plane3d oppPlane = basePlane.negate();
				for (int j = 1; j < e.faces.size(); j++) {
					Plane3d plane = e.faces.get(j).plane;

					// Only the first face not parallel to the base face is
					// considered
					if (!basePlane.epsilonEquals(plane, 1e-06) && !oppPlane.epsilonEquals(plane, 1e-06)) {
						Vector3d tangent = e.curve.getTangent(0);
						tangent.normalize();
						if (line == null)
							line = tangent;
						else if (!theUtil.eq(Math.abs(line.dot(tangent)), 1.0, 1e-06))
							return null;
						break;
					}
				}
			}
			if (line != null)
				return line;

			if (!v.edges.isEmpty()) {
				// Corner of floor or ceiling
				assert !v.edges.get(0).faces.isEmpty();
				return v.edges.get(0).faces.get(0).plane;
			} else {
				// Plane of internal vert
				assert v.face != null;
				return v.face.plane;
			}
		}

		@Override
		public void start() {
			// Copy the geometry and get pointers to the manipulated vert
			d_modGeom = (Model) d_origGeom.clone();
			for (Vertex v : d_modGeom.getVerts()) {
				if (v.loc.equals(d_origVert.loc)) {
					d_modVert = v;
					break;
				}
			}

			if (d_constraint == null)
				d_constraint = getConstraint(d_origVert);
		}

		@Override
		public void finish(boolean accepted) {
			if (accepted) {
				// Only on accept is the dragged model cleaned up and topology flagged;
				// changedEvt(true) then also clears the overlap flag, which was left in place
				// during the drag.
				d_geometry = RoomUtil.cleanup(d_geometry);
				markTopoDirty();
			} else
				d_geometry = d_origGeom;
			d_modGeom = null;
			changedEvt(true);
		}

		@Override
		public Point3d getLocation() {
			return d_modVert != null ? d_modVert.loc : d_origVert.loc;
		}

		@Override
		public boolean modifyHandleLocation(Vector3d rayDir, Point3d rayFrom, Point3d currPoint) {
			if (d_constraint == null)
				return false;

			Point3d newPt;
			// For a line constraint the new point is the spot on the line through the original
			// location nearest the mouse ray; for a plane it is where the ray meets the plane, and
			// a ray parallel to the plane gives no move.
			if (d_constraint instanceof Vector3d) {
				newPt = new Point3d();
				if (!Inter3D.lineLineProximity(newPt, null, d_origVert.loc, (Vector3d) d_constraint, rayFrom, rayDir))
					return false;
			} else {
				// Constraint is a plane
				newPt = Inter3D.rayPlaneIntersection(rayFrom, rayDir, (Plane3d) d_constraint, 1e-06);
				if (newPt == null)
					return false;
			}

			d_modVert.loc = newPt;

			// The whole model is rebuilt face by face from the copy's loops, so the moved location
			// reaches every face using that vertex; each face is re-added in group 0.
			Model m = new Model();

			List<LineSeg3D> internalEdges = new ArrayList<>();

			// Loop through all faces to rebuild them
			// No need to recalculate planes because the accepted movements
			// (along a plane or along an edge) make the plane stationary
			for (Face f : d_modGeom.getFaces()) {
				// One edge list represents one face
				List<LineSeg3D> edges = new ArrayList<>();
				for (FaceLoop loop : f.edgeLoops) {
					for (EdgeUse use : loop.edges) {
						LineSeg3D seg = new LineSeg3D(use.v1().loc, use.v2().loc);
						edges.add(seg);

						// Save internal edges so that we can put them back in
						if (use.edge.partOfGroup(1) && isInternal(use.edge))
							internalEdges.add(seg);
					}
				}

				merlin.geom.GeomUtil.addFaceToModel(m, 0, f.plane, edges);
			}

			// Put the interior edges back in
			m.addEdges(1, internalEdges);

			// Boundary edges go in group 1
			final int[] g1 = new int[] { 1 };
			for (Edge e : m.getEdges()) {
				if (!isInternal(e))
					e.groups = g1;
			}

			d_geometry = m;
			// The display is marked dirty but the overlap flag is kept, so the costly overlap
			// check does not run on every drag step.
			changedEvt(true, false);
			return true;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (!(obj instanceof VertHandle))
				return false;
			final VertHandle vh = (VertHandle) obj;
			// Two handles are equal when super.equals holds and their current locations agree
			// within 1e-06.
			return super.equals(obj) && getLocation().epsilonEquals(vh.getLocation(), 1e-06);
		}
	}

	static final long		serialVersionUID								= 1L;

	/**
	 * Event keys that are compared by identity, not by their string contents.
	 */
	public static final Object AREA_ADDED					= "CopPolyNavGeom.AREA_ADDED";
	public static final Object AREA_SUBTRACTED			= "CopPolyNavGeom.AREA_SUBTRACTED";
	public static final Object CLEARED		= "CopPolyNavGeom.CLEARED";
	/**
	 * Base properties plus AREA and OCC_COUNT, which getProperty answers itself.
	 */
	public static final Set<Object> PROP_TYPES	=
			Sets.appendHS(AEgressComp.PROP_TYPES, AREA,	OCC_COUNT);

	private static final Matrix4d s_identity;

	static {
		s_identity = new Matrix4d();
		s_identity.setIdentity();
	}

	/**
	 * An edge joining two or more faces counts as internal and a free edge never does; for an edge
	 * on exactly one face, that face decides.
	 */
	public static boolean isInternal(Edge e) {
		if (e.faces.size() > 1)
			return true;
		if (e.faces.isEmpty())
			return false;

		return e.faces.get(0).isInternalEdge(e);
	}

	/**
	 * Room geometry: faces in group 0, border edges in group 1.
	 */
	private Model				d_geometry;

	/**
	 * Cached result of overlapsSelf(); null means it must be recomputed.
	 */
	private Boolean			d_overlapsSelf					= null;

	/**
	 * Soft cache of the display model; the collector may clear it, and getDisplayGeom then
	 * rebuilds it.
	 */
	private transient SoftReference<Model> d_displayGeom;
	/**
	 * Links to agents, waypoints, doors and corridors, kept in insertion order and compared by
	 * identity.
	 */
	private transient Set<IEgressObj> d_topology;

	public EgressRoom(String name) {
		this(name, new Model());
	}

	public EgressRoom(String name, Model initGeom) {
		super(name);
		d_geometry = initGeom;
		// Even an empty initial model goes through cleanup, so every constructed room starts from
		// cleaned geometry.
		d_geometry = RoomUtil.cleanup(d_geometry);

		d_topology = new LinkedIdentityHashSet<IEgressObj>();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Reinitialize transient objects
		d_topology = new LinkedIdentityHashSet<IEgressObj>();
	}

	@Override
	public void writeTopology(ObjectOutputStream out) throws IOException {
		out.writeObject(d_topology);
	}

	@Override
	public void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Streams of version 17 or below hold three link sets to merge, and version 17 adds a
		// fourth corridor set that is filtered to IEgressObj items; newer streams hold the single
		// set written by writeTopology.
		if (MerlinOIS.getVersion(in) <= 17) {
			d_topology = new LinkedIdentityHashSet<IEgressObj>();
			d_topology.addAll((Set<IEgressObj>) in.readObject());
			d_topology.addAll((Set<IEgressObj>) in.readObject());
			d_topology.addAll((Set<IEgressObj>) in.readObject());
			if (MerlinOIS.getVersion(in) == 17) {
				final Set<IEgressObj> corridors = (Set<IEgressObj>) in.readObject();
				d_topology.addAll(new FilteredCollection<IEgressObj>(corridors, IEgressObj.class));
			}
		} else {
			d_topology = (Set<IEgressObj>) in.readObject();
		}
	}

	@Override
	public boolean getOccupantsAllowed() {
		return true;
	}

	/**
	 * Clears the display cache and/or overlap flag before firing the base change event.
	 */
	private void changedEvt(boolean displayDirty, boolean overlapDirty) {
		if (displayDirty)
			markDisplayDirty();
		if (overlapDirty)
			markOverlapDirty();

		super.changedEvt();
	}

	private void changedEvt(boolean markDirty) {
		changedEvt(markDirty, markDirty);
	}

	@Override
	public boolean changedEvt(Object... props) {
		return super.changedEvt(props);
	}

	@Override
	public void restoreFrom(Object from) {
		// Updates are paused so that the base restore, the topology flag and the geometry change
		// reach listeners together after resumeUpdates.
		pauseUpdates();

		super.restoreFrom(from);

		markTopoDirty();

		final EgressRoom copFrom = (EgressRoom) from;

		d_geometry = (Model) copFrom.d_geometry.clone();
		// The source's overlap result is copied, and changedEvt(true, false) keeps it, because the
		// cloned geometry matches the source.
		d_overlapsSelf = copFrom.d_overlapsSelf;

		changedEvt(true, false);

		resumeUpdates();
	}

	private void markDisplayDirty() {
		d_displayGeom = null;
	}

	private void markOverlapDirty() {
		d_overlapsSelf = null;
	}

	private void imprintFrom(EgressRoom copFrom) {
		d_geometry = (Model) copFrom.d_geometry.clone();
		d_overlapsSelf = copFrom.d_overlapsSelf;
		// The topology set is shared with the source room, not copied, so later link changes on
		// either room show in both.
		d_topology = copFrom.d_topology;

		changedEvt(true, false);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof EgressRoom))
			return false;

		final EgressRoom copGeom = (EgressRoom) obj;
		// Of the links, only the occupant sets are compared.
		return super.equals(copGeom)
				&& d_geometry.equals(copGeom.d_geometry)
				// Also need to check topology
				&& getOccupants().equals(copGeom.getOccupants());
	}

	@Override
	public Object clone() {
		try {
			// The base clone copies fields shallowly, so the model is cloned separately to keep
			// the two rooms' geometry apart.
			EgressRoom clone = (EgressRoom) super.clone();
			clone.d_geometry = (Model) d_geometry.clone();

			// Reinitialize transient objects
			clone.d_topology = new LinkedIdentityHashSet<IEgressObj>();
			clone.markDisplayDirty();

			return clone;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public boolean updateTopo() {
		// Links are maintained in d_topology
		return false;
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		return true;
	}

	private void markTopoDirty() {
		changedEvt(MerlinData.TOPOLOGY);
	}

	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		return new Class[] { EgressAgent.class, GotoWaypoint.class, IEgressConnector.class, EgressCorridor.class };
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		return new ArrayList<IEgressObj>(d_topology);
	}

	@Override
	public void connectTo(IEgressObj conn) {
		// Doors and corridors add shared edges to the display model, so only they clear the
		// display cache and overlap flag; the base change event fires for every kind of link.
		boolean markTopoDirty = conn instanceof IEgressConnector || conn instanceof EgressCorridor;

		d_topology.add(conn);

		changedEvt(markTopoDirty);
	}

	@Override
	public void disconnectFrom(IEgressObj conn) {
		boolean markTopoDirty = conn instanceof IEgressConnector || conn instanceof EgressCorridor;

		d_topology.remove(conn);

		changedEvt(markTopoDirty);
	}

	@Override
	public void getConnectors(Collection<? super IEgressConnector> outOfComp) {
		// A room has no connectors of its own
	}

	@Override
	public Model getModel() {
		return d_geometry;
	}

	/**
	 * Merges another room's faces into a copy of this geometry, tagging the incoming faces with
	 * Integer.MAX_VALUE so each edge can tell which side it came from. Only an edge touched by
	 * both a group-0 face and a marked face counts as shared; with none, the rooms do not touch
	 * and this room is left unchanged, returning false. Example: two rooms side by side share one
	 * wall edge, which goes from border group 1 to group 0 and the two become one room.
	 */
	public boolean add(EgressRoom cpng) {
		Model addMe = (Model) cpng.d_geometry.clone();
		Model mergeThis = (Model) d_geometry.clone();

		// Make addMe have group == inf
		final int[] newGroup = new int[] { Integer.MAX_VALUE };
		for (Face f : addMe.getFaces())
			f.groups = newGroup;

		// Merge addMe into this room
		mergeThis.merge(addMe);

		// Find edges shared by faces of group 0 (this) and faces of group inf
		// (addMe)
		List<Edge> interEdges = new ArrayList<Edge>();
		for (Edge e : mergeThis.getEdges()) {
			if (e.faces.size() <= 1)
				continue;

			boolean foundThis = false;
			boolean foundAdd = false;
			for (Face f : e.faces) {
				if (f.partOfGroup(0))
					foundThis = true;
				if (f.partOfGroup(Integer.MAX_VALUE))
					foundAdd = true;
			}

			if (foundThis && foundAdd)
				interEdges.add(e);
		}

		if (interEdges.isEmpty())
			return false;

		int[] newG0 = new int[] { 0 };
		int[] newG1 = new int[] { 1 };

		for (Edge e : interEdges) {
			// Shared boundary edges become internal edges
			if (e.partOfGroup(1) || e.partOfGroup(Integer.MAX_VALUE))
				e.groups = newG0;
		}

		// All faces become group 0
		for (Face f : mergeThis.getFaces())
			f.groups = newG0;

		// This room becomes the result of the addition
		d_geometry = mergeThis;
		d_geometry = RoomUtil.cleanup(d_geometry);

		markTopoDirty();
		changedEvt(true);

		return true;
	}

	public boolean sub(EgressRoom cpr) {
		return subtract(cpr.getModel(), false);
	}

	public boolean subVolume(Model toSub) {
		return subtract(toSub, true);
	}

	/**
	 * Merges a marked copy of toSub into a copy of this geometry and deletes the marked faces;
	 * when onlySubInside is true, it also deletes this room's faces whose inner point lies inside
	 * toSub.
	 */
	public boolean subtract(Model toSub, boolean onlySubInside) {
		// All faces of the subtracted model get group infinity
		Model subCopy = (Model) toSub.clone();
		int[] newGroup = new int[] { Integer.MAX_VALUE };
		for (Face f : subCopy.getFaces())
			f.groups = newGroup;

		// Merge into a copy of this room's geometry
		Model merged = (Model) d_geometry.clone();
		merged.merge(subCopy);

		List<Face> toDelete = new ArrayList<Face>();
		boolean foundThis = false;

		// Delete faces of group infinity and, on a sub-volume, faces lying
		// inside the subtracted model
		for (Face f : merged.getFaces()) {
			// foundThis turns true only if a deleted face also belongs to group 0, this room's own
			// faces; otherwise the method returns false before any change to the room.
			if (f.partOfGroup(Integer.MAX_VALUE) || (onlySubInside && toSub.contains(merged.findPointInFace(f)))) {
				toDelete.add(f);
				foundThis = foundThis || f.partOfGroup(0);
			}
		}

		if (!foundThis)
			return false;

		// Purge them from the face list
		for (Face f : toDelete)
			merged.deleteFace(f, true, true);

		// Now all edges
		// * that are on the border
		// * face only one thing
		// need to become group 1
		final int[] g1 = new int[] { 1 };
		for (Edge e : merged.getEdges()) {
			// Edges left with one face that it does not treat as internal become border edges in
			// group 1.
			if (e.faces.size() == 1 && !e.faces.get(0).isInternalEdge(e))
				e.groups = g1;
		}

		// This room becomes the result of the subtraction
		d_geometry = merged;
		d_geometry = RoomUtil.cleanup(d_geometry);

		markTopoDirty();
		changedEvt(true);

		return true;
	}

	@Override
	public boolean isWalkable(Point3d pt) {
		// A zero-size box at the point finds the candidate faces; the point is walkable if it lies
		// in any of them.
		for (Face f : d_geometry.findFaces(new AABox(pt, pt))) {
			if (d_geometry.pointInFace(f, pt) != null)
				return true;
		}

		return false;
	}

	/**
	 * The border curves are added in the marker group; any piece that ends up on no face is
	 * deleted and the rest become border edges, so the border may cut the room into parts, which
	 * separate() then returns.
	 */
	public List<EgressRoom> addBoundary(Collection<? extends IParametric3D> border) {
		d_geometry.addEdges(Integer.MAX_VALUE, border);

		List<Edge> toDelete = new ArrayList<Edge>();

		int[] g = new int[] { 1 };
		for (Edge e : d_geometry.getEdges()) {
			boolean partOfBorder = e.partOfGroup(Integer.MAX_VALUE);

			// Delete edges in group infinity if they're on their own
			if (partOfBorder && e.faces.isEmpty())
				toDelete.add(e);
			// Promote all remaining edges
			else if (partOfBorder)
				e.groups = g;
		}

		for (Edge e : toDelete) {
			d_geometry.deleteEdge(e, true);
		}

		d_geometry = RoomUtil.cleanup(d_geometry);

		markTopoDirty();
		changedEvt(true);
		return separate();
	}

	@Override
	public EgressModelGeom getGeom() {
		return new EgressModelGeom(d_geometry, true, false);
	}

	@Override
	public void setGeom(IGeom geom) {
		if (!(geom instanceof EgressModelGeom))
			return;

		d_geometry = ((EgressModelGeom) geom).model;

		markTopoDirty();
		changedEvt(true);

		return;
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// Make the model, reusing the cached one if it is still available
		Model modelGeom = null;
		// The cache is reused while its soft reference still holds; a null reference or a cleared
		// one forces a rebuild.
		if (d_displayGeom != null)
			modelGeom = d_displayGeom.get();
		if (modelGeom == null) {
			modelGeom = (Model) d_geometry.clone();

			// Also display special edges (ie shared with another geometry)
			final List<IParametric3D> toDisplay = new ArrayList<IParametric3D>();

			// Add shared edges of connectors
			for (IEgressConnector door : getDoors())
				toDisplay.addAll(door.getSharedEdges(this));

			// Add shared edges of corridors
			for (EgressCorridor corr : getCorridors())
				toDisplay.addAll(corr.getSharedEdges(this));

			// Edges shared with doors and corridors are drawn as part of the room by adding them
			// in the marker group and then moving them to group 0.
			if (!toDisplay.isEmpty()) {
				// Add edges to the model
				modelGeom.addEdges(Integer.MAX_VALUE, toDisplay);

				// Move the shared edges into group 0
				final int[] newG1 = new int[] { 0 };
				for (Edge e : modelGeom.getEdges()) {
					if (e.partOfGroup(Integer.MAX_VALUE))
						e.groups = newG1;
				}
			}

			d_displayGeom = new SoftReference<Model>(modelGeom);
		}

		EgressModelGeom geom = new EgressModelGeom(modelGeom, true, true);
		IPrimProps faceProps = props.getFaceProps(this, IDisplayProps.EgressType.ROOM, getColor());
		IPrimProps edgeProps = props.getEdgeProps(this, IDisplayProps.EgressType.BOUNDARY);

		IPropsSrc.Builder builder = new IPropsSrc.Builder();
		// Face properties cover getNumPrims(1) primitives and edge properties cover
		// getNumPrims(2), in that order.
		builder.add(faceProps, geom.getNumPrims(1));
		builder.add(edgeProps, geom.getNumPrims(2));

		DisplayGeom dg = new DisplayGeom(geom, builder);
		return dg;
	}

	@Override
	public IGeom getInfernoGeom(double hraInMeters) {
		// hraInMeters is ignored
		ArrayList<EgressRoom> rooms = new ArrayList<EgressRoom>(1);
		// A clone is used because add() changes the room it is called on, and this room must stay
		// as it is.
		rooms.add((EgressRoom) clone());

		// Also add any adjacent door geometries
		for (IEgressConnector door : getDoors()) {
			EgressRoom doorGeom = door.getExtraGeom(this);
			if (doorGeom != null)
				rooms.add(doorGeom);
		}

		List<IGeom> innards = new ArrayList<IGeom>(rooms.size());
		for (int i = 0; i < rooms.size(); i++) {
			EgressRoom thing = rooms.get(i);
			if (thing == null)
				continue;

			// Merge overlapping rooms
			for (int j = i + 1; j < rooms.size(); j++) {
				EgressRoom thing2 = rooms.get(j);
				if (thing2 == null)
					continue;

				if (thing.add(thing2))
					rooms.set(j, null);
			}
		}

		for (EgressRoom thing : rooms) {
			if (thing != null)
				innards.add(thing.getGeom());
		}

		return GeomUtil.group(innards);
	}

	// Split the geometry into distinct rooms
	public List<EgressRoom> separate() {
		List<Model> models = RoomUtil.separate(d_geometry);

		// The list returned for a single part is fixed in size and holds this room itself.
		if (models.size() <= 1)
			return Arrays.asList(this);

		// Put model pointer into new room objects
		List<EgressRoom> rooms = new ArrayList<EgressRoom>(models.size());
		for (Model m : models) {
			// Each new room gets this room's name, visibility and color, but a new empty link set,
			// and its model is set directly after the constructor's cleanup of an empty model.
			EgressRoom r = new EgressRoom(getName());
			r.d_geometry = m;
			r.setVisible(isVisible());
			r.setColor(getColor());
			rooms.add(r);
		}

		// Order such that the biggest room is first
		int i = getBiggestRoom(rooms);
		EgressRoom biggest = rooms.get(i);
		rooms.remove(i);
		rooms.add(0, biggest);

		return rooms;
	}

	private static int getBiggestRoom(List<EgressRoom> rooms) {
		// The start of -1 lets any room of zero or more area win; on a tie the earlier room stays,
		// and an empty list gives 0.
		UnitDouble maxArea = new UnitDouble(-1, SIUS.unit(4));
		int maxIndex = 0;
		for (int i = 0; i < rooms.size(); i++) {
			EgressRoom job = rooms.get(i);
			UnitDouble area = job.getArea();
			if (area.compareTo(maxArea) > 0) {
				maxArea = area;
				maxIndex = i;
			}
		}
		return maxIndex;
	}

	// Does this room overlap itself? The calculation is expensive, so the
	// result is cached.
	public boolean overlapsSelf() {
		if (d_overlapsSelf != null)
			return d_overlapsSelf;

		// The time taken by each recomputation is printed to standard output.
		theTimer timer = new theTimer();
		d_overlapsSelf = RoomUtil.overlapsSelf(d_geometry);
		double dt = timer.curr();
		System.out.printf("Recalculated overlap for %s: %g sec%n", getName(), dt);

		return d_overlapsSelf;
	}

	
	public Set<IEgressConnector> getDoors() {
		// The typed getters below filter the single link set by class.
		return new FilteredSet<IEgressConnector>(d_topology, IEgressConnector.class);
	}

	public Set<EgressCorridor> getCorridors() {
		return new FilteredSet<EgressCorridor>(d_topology, EgressCorridor.class);
	}

	@Override
	public Set<EgressAgent> getOccupants() {
		return new FilteredSet<EgressAgent>(d_topology, EgressAgent.class);
	}

	@Override
	public Set<GotoWaypoint> getWaypoints() {
		return new FilteredSet<GotoWaypoint>(d_topology, GotoWaypoint.class);
	}

	@Override
	public Occupancy getOccupancy() {
		return new Occupancy(this);
	}

	// Total area of all faces
	@Override
	public UnitDouble getArea() {
		// Sum of face areas, in Geometry.AREA_UNIT; overlapping faces count twice.
		double dim = 0;
		for (Face f : d_geometry.getFaces())
			dim += f.getArea();
		return new UnitDouble(dim, Geometry.AREA_UNIT);
	}

	@Override
	public <T> void setProperty(Object id, T val) {
		super.setProperty(id, val);
	}

	@Override
	public Object getProperty(Object id) {
		// Property ids are compared by identity, so only the AREA and OCC_COUNT constants
		// themselves match.
		if (id == AREA)
			return getArea();
		if (id == OCC_COUNT)
			return getOccupants().size();
		return super.getProperty(id);
	}

	@Override
	public Set<Object> getPropTypes(boolean userFriendly) {
		return PROP_TYPES;
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		// One handle per vertex, all holding the current model as the original to restore if a
		// drag is cancelled.
		List<IHandle> handles = new ArrayList<IHandle>();
		for (Vertex v : d_geometry.getVerts())
			handles.add(new VertHandle(d_geometry, v));
		return handles;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
