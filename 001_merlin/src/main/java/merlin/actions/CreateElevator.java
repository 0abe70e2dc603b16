/*
 * Turns one selected egress room into an elevator: a dialog picks the travel direction and floor
 * range, then the room and its thick doors are swept along that direction into shaft models. The
 * shafts are cut out of the overlapping rooms, and copies of the room are placed at each level
 * where a door meets a room. run works in two phases. In the read phase it shows the dialog, plans
 * the work with getNewElevatorInfo, and checks references and asks for confirmation. In the write
 * phase it applies the plan through createElevator inside one undo entry. NewElevatorInfo carries
 * the plan between the phases: changed room geometry, objects to delete, the min and max extrusion
 * vectors, and the room filter.
 */
package merlin.actions;

import static merlin.Intl.__;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.elevators.ITimingModel;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.IGeomSource;
import merlin.gui.NewElevatorDlg;

import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IObjectFilter;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * Action that creates an elevator based on the selected room.
 */
public class CreateElevator extends AMerlinOp implements IEventObserver {

	/**
	 * The hook owns its own instance, whose constructor registers it as a selection observer.
	 */
	public static final UIHook UI_HOOK = new UIHook(new CreateElevator(),
		__("Create Elevator...,-,Create an Elevator based on the selected room."));

	/**
	 * Created lazily on the first run and reused afterwards, so its last settings, including the
	 * timing model reported by getLastTimingModel, carry over to later runs.
	 */
	private static NewElevatorDlg s_elevatorDlg = null;

	public CreateElevator() {
		// Listens for egress room selection changes, then calls update at once so the enabled
		// state is correct before any event arrives; update ignores its argument.
		SelectionObserver.add(this, EgressRoom.class);
		update(null);
	}

	@Override
	public void update(Events events) {
		MerlinData md = MerlinApp.getApp().getData();
		// The selection must be exclusive to egress rooms with exactly one selected, and not
		// exclusive to elevator rooms, so an elevator room cannot serve as the base.
		setEnabled(md.selection.isExclusive(EgressRoom.class) && !md.selection.isExclusive(ElevatorRoom.class)
				&& md.selection.getSelectionCount(EgressRoom.class) == 1);
	}

	/**
	 * gets the last timing model used in the creation of an elevator.
	 */
	public static ITimingModel getLastTimingModel() {
		return s_elevatorDlg == null ? ITimingModel.DEF_MODEL : s_elevatorDlg.getTimingModel();
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		Set<EgressRoom> selectedRooms = md.selection.getSelected(EgressRoom.class);
		// Repeats the enable test, so run does nothing unless exactly one room that is not an
		// elevator room is selected.
		if (selectedRooms.size() != 1 || selectedRooms.iterator().next() instanceof ElevatorRoom) {
			return;
		}

		// Holds a failure from createElevator so it can be reported after the write lock is
		// released.
		Exception ex = null;

		Set<IEgressObj> extractedReferences = new LinkedIdentityHashSet<IEgressObj>();
		NewElevatorInfo elevInfo = null;
		boolean highlightDeletedObjects = false;

		// Nothing is modified under the read lock, so every early return below leaves the data
		// untouched.
		md.beginRead();
		try {
			if (s_elevatorDlg == null) {
				s_elevatorDlg = new NewElevatorDlg(app.getActiveFrame(), md);
			}
			EgressRoom baseRoom = selectedRooms.iterator().next();

			// The dialog is offered the generator's current name; the generator only advances
			// after a successful creation in the write phase.
			s_elevatorDlg.load(md, md.elevators.getNameGen().getCurrentName(), baseRoom);

			// Any dialog result other than 1 cancels the whole action.
			if (s_elevatorDlg.doModal() != 1) {
				return;
			}

			// The plan uses the dialog's base room rather than the originally selected one.
			baseRoom = s_elevatorDlg.getBaseRoom();
			elevInfo = getNewElevatorInfo(md, baseRoom, s_elevatorDlg.getTravelDir(), s_elevatorDlg.getFloorBounds());

			// Fills extractedReferences with objects that reference anything planned for deletion.
			SelectReferencing.getObjReferences(md, elevInfo.deletes, null, (Set) extractedReferences);

			// Referenced objects block creation: OK only switches the write phase to selecting
			// them, and any other answer returns.
			if (!extractedReferences.isEmpty()) {
				String fmt = String
						.format(
							__("The resulting elevator shaft passes through %d referenced exits.\nThe exits must be manually deleted before creating the elevator.\nClick OK cancel the elevator and highlight the exits."),
							extractedReferences.size());

				if (JOptionPane.showConfirmDialog(app.getActiveFrame(), fmt, __("Exits in Elevator Shaft"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE) != JOptionPane.OK_OPTION) {
					return;
				}
			} else if (elevInfo.deletes.size() - 1 - baseRoom.getDoors().size() > 0) {
				String fmt = String
						.format(
							__("Creation of the elvator shaft requires %d objects to be deleted.\nWould you like to continue (Click No to highlight the deletion objects)?"),
							elevInfo.deletes.size());
				int confirmDelOpt = JOptionPane.showConfirmDialog(app.getActiveFrame(), fmt,
					__("Delete Objects in Elevator Shaft?"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				// No highlights the deletions instead of creating; Cancel or closing the dialog
				// returns; Yes proceeds.
				if (confirmDelOpt == JOptionPane.NO_OPTION) {
					highlightDeletedObjects = true;
				} else if (confirmDelOpt != JOptionPane.YES_OPTION) {
					return;
				}
			}
		} finally {
			md.endRead();
		}

		md.beginWrite();
		try {
			// Exactly one branch runs: select the blocking references, select the planned
			// deletions, or build the elevator.
			if (!extractedReferences.isEmpty()) {
				md.selection.set(extractedReferences);
			} else if (highlightDeletedObjects) {
				md.selection.set(elevInfo.deletes);
			} else {
				Undo.begin(__("Create Elevator"));
				try {
					createElevator(md, s_elevatorDlg.getName(), s_elevatorDlg.getNominalLoad(), elevInfo, s_elevatorDlg
							.getBaseRoom(), s_elevatorDlg.getTimingModel());
					md.elevators.getNameGen().nextName();
				} catch (Exception ex2) {
					ex = ex2;
				} finally {
					// Undo.end is told whether createElevator finished without an exception.
					Undo.end(md, ex == null);
				}
			}
		} finally {
			md.endWrite();
		}

		// The error is shown only after endWrite, outside both locks.
		if (ex != null) {
			app.error(__("Elevator Create Error"), String.format(__("The elevator could not be created:%n%s"), ex
					.getLocalizedMessage()));
		}

	}

	/**
	 * Plan built under the read lock and applied by createElevator. extrudeVecs holds the offset
	 * along the travel direction to the bottom of the sweep at index 0 and to the top at index 1.
	 */
	private static class NewElevatorInfo {
		public final List<Pair<EgressRoom, IGeom>> roomChanges;
		public final Set<IMerlinObj> deletes;
		public final Vector3d[] extrudeVecs;
		public final IObjectFilter<EgressRoom> roomFilter;

		public NewElevatorInfo(List<Pair<EgressRoom, IGeom>> roomChanges, Set<IMerlinObj> deletes, Vector3d[] extrudeVecs,
				IObjectFilter<EgressRoom> roomFilter) {
			super();
			this.roomChanges = roomChanges;
			this.deletes = deletes;
			this.extrudeVecs = extrudeVecs;
			this.roomFilter = roomFilter;
		}
	}

	/**
	 * floors holds the bottom and top floor of the range; a null entry leaves that side unbounded.
	 */
	public static NewElevatorInfo getNewElevatorInfo(final MerlinData md, final EgressRoom baseRoom, final Vector3d travelDir,
			final Floor[] floors) {
		Vector3d[] extVecs = getExtrusionVecs(md, baseRoom, travelDir, floors);

		Model[] shafts = getElevatorShafts(md, baseRoom, extVecs[0], extVecs[1]);

		// Infinite limits stop the room filter from excluding anything on an unbounded side.
		final UnitDouble minz = floors[0] != null ? floors[0].getWorkingZ() : new UnitDouble(Double.NEGATIVE_INFINITY, SI.METER);
		final UnitDouble maxz = floors[1] != null ? floors[1].getWorkingZ() : new UnitDouble(Double.POSITIVE_INFINITY, SI.METER);

		// deleted comps should be selected for deletion
		Set<IMerlinObj> deletes = new LinkedIdentityHashSet<IMerlinObj>();

		// create a filter that matches elevator rooms, the base room and
		// rooms whose floor lies outside the selected floor range.
		IObjectFilter<EgressRoom> roomFilter = new IObjectFilter<EgressRoom>() {
			public boolean shouldFilter(EgressRoom room) {
				// never include elevator rooms or the base room
				if (room instanceof ElevatorRoom || room == baseRoom) {
					return true;
				}

				// shouldFilter returns true for rooms to skip. The range is inclusive: with minz 0
				// m and maxz 9 m, a room on a floor at 9 m is kept and one at 12 m is skipped.
				UnitDouble roomZ = ElevatorUtil.getFloor(md, room).getWorkingZ();
				return roomZ.compareTo(minz) < 0 || roomZ.compareTo(maxz) > 0;
			}
		};

		List<Pair<EgressRoom, IGeom>> roomChanges = new ArrayList<Pair<EgressRoom, IGeom>>();
		for (Model shaft : shafts) {
			// The room shaft and each thick door shaft are subtracted separately, each collecting
			// its own changes and deletions.
			subtractShaft(md, shaft, roomFilter, roomChanges, deletes);
		}

		// add the base room and its doors as deletes
		Set<IEgressConnector> baseDoors = baseRoom.getDoors();
		// The base room and its doors are always removed, because the elevator rooms created later
		// replace them.
		deletes.add(baseRoom);
		deletes.addAll(baseDoors);

		// objects collected for the deletes are deleted as well.
		Set<IMerlinObj> collected = Delete.collectObjs(md, deletes);
		deletes.addAll(collected);

		return new NewElevatorInfo(roomChanges, deletes, extVecs, roomFilter);
	}

	public static void createElevator(MerlinData md, String elevName, UnitDouble nominalLoad, NewElevatorInfo elevInfo,
			EgressRoom baseRoom, ITimingModel timingModel) throws Exception {
		for (Pair<EgressRoom, IGeom> change : elevInfo.roomChanges) {
			// An undo restore entry is recorded for each room before its geometry is replaced.
			Undo.insertUndoEntry_restore(md, change.v1);
			change.v1.setGeom(change.v2);
		}
		// Geometry changes and deletions are applied before the connection search below runs.
		Delete.deleteAll(md, elevInfo.deletes);

		List<Vector3d> connectionOffsets = findConnectionOffsets(md, baseRoom, elevInfo.extrudeVecs[0], elevInfo.extrudeVecs[1],
			elevInfo.roomFilter);
		List<ElevatorRoom> newRooms = createElevatorRooms(baseRoom, connectionOffsets);
		if (newRooms.isEmpty()) {
			// Thrown inside the undo bracket in run, so Undo.end receives a failure and the
			// message is shown to the user.
			throw new Exception(__("Resulting elevator did not connect to any floor geometry."));
		}
		assert newRooms.size() == connectionOffsets.size();

		Elevator elevator = new Elevator(elevName);
		elevator.addAll(newRooms);
		// Offsets are sorted by ascending z, so the default discharge is the lowest room; the loop
		// overrides it with the room at zero offset, the base room's own level.
		ElevatorRoom discharge = newRooms.get(0);

		for (int i = 0; i < connectionOffsets.size(); i++) {
			Vector3d offset = connectionOffsets.get(i);
			ElevatorRoom room = newRooms.get(i);

			// Offset length is the travel distance from the base level. An offset of (0, 0, -3.5)
			// gives 3.5 m to the timing model, and the resulting time is used for both travel-time
			// fields, with a zero delay.
			double offsetLen = offset.length();
			if (theUtil.eq0(offsetLen, 1E-6)) {
				discharge = room;
			}

			// always have rooms with blank names
			room.setName(null);
			double travelTime = timingModel.getTime(offsetLen);
			UnitDouble ud = new UnitDouble(travelTime, SI.SECOND);
			Elevator.LevelData levelData = new Elevator.LevelData(new UnitDouble(timingModel.getOpenCloseTimes()[0], SI.SECOND),
					new UnitDouble(timingModel.getOpenCloseTimes()[1], SI.SECOND), ud, ud, new UnitDouble(0, SI.SECOND));
			elevator.setLevelData(newRooms.get(i), levelData);
		}
		elevator.setDischargeRoom(discharge);
		elevator.setNominalLoad(nominalLoad);
		// The new elevator is appended after the existing elevators.
		AddObject.add(md, md.elevators, md.elevators.getMembers().size(), new Elevator[] { elevator });
	}

	/**
	 * Returns the offsets along dir from the base room's min corner to the planes z = minShaftZ
	 * and z = maxShaftZ. Example with dir (0, 0, 1), base min z 4, base height 3, bottom floor min
	 * z 0 and top floor max z 12: minShaftZ is -3, so minVec is (0, 0, -7) and maxVec is (0, 0,
	 * 8). The sweep then runs from z -3 to the top copy's roof at 15.
	 */
	private static Vector3d[] getExtrusionVecs(MerlinData md, EgressRoom baseRoom, Vector3d dir, Floor[] floors) {
		AABox floorBounds = null;

		// use all floors if there aren't provided floors
		if (floors[0] == null || floors[1] == null) {
			// When either floor is missing, the bounds of all floors stand in for that side.
			floorBounds = getBounds(md.floors);
		}

		AABox base = baseRoom.getBounds();
		AABox botFlrBounds = floors[0] != null ? getBounds(floors[0]) : floorBounds;
		AABox topFlrBounds = floors[1] != null ? getBounds(floors[1]) : floorBounds;

		// Lowering by the room height lets the bottom copy of the room sit fully below the bottom
		// floor's lowest point.
		double minShaftZ = botFlrBounds.getMinZ() - base.getHeight();
		double maxShaftZ = topFlrBounds.getMaxZ();

		double minT = Inter3D.linePlaneIntersectionT(base.getMin(), dir, new Plane3d(0, 0, 1, -minShaftZ), 1E-6);
		double maxT = Inter3D.linePlaneIntersectionT(base.getMin(), dir, new Plane3d(0, 0, 1, -maxShaftZ), 1E-6);

		Vector3d maxVec = Util3D.scale(dir, maxT);
		Vector3d minVec = Util3D.scale(dir, minT);

		return new Vector3d[] { minVec, maxVec };
	}

	/**
	 * true if the door is strictly internal (to this room)
	 */
	private static boolean isInternalDoor(IEgressConnector door) {
		IEgressOccupiable[] comps = door.getConnectedComps();
		// Internal means both connected comps are the same object.
		return comps[0] == comps[1];
	}

	/**
	 * Builds one closed model per sweep: the room clone and each thick door that is not internal.
	 * Each model is moved to minVec, a clone is moved to maxVec, side faces are added along
	 * boundary edges in group 1, and the two are merged.
	 */
	private static Model[] getElevatorShafts(MerlinData md, EgressRoom baseRoom, Vector3d minVec, Vector3d maxVec) {

		List<Model> sweptModels = new ArrayList<Model>();
		sweptModels.add((Model) baseRoom.getModel().clone());

		for (IEgressConnector conn : baseRoom.getDoors()) {
			// skip internal doors
			if (isInternalDoor(conn)) {
				continue;
			}

			if (conn instanceof EgressDoor && !((EgressDoor) conn).isThin()) {
				EgressDoor door = (EgressDoor) conn;
				Model doorModel = door.getGeom().asModel();

				// set group 1 on all doors so edges are flagged correctly.
				int doorGroups[] = new int[] { 1 };
				for (Edge edge : doorModel.getEdges()) {
					// Putting door edges in group 1 lets the side-face loop below select them by
					// that group.
					edge.groups = doorGroups;
				}
				sweptModels.add(doorModel);
			}
		}

		List<Model> extrudedModels = new ArrayList<Model>(sweptModels.size());
		for (Model baseModel : sweptModels) {
			// extrudedModel is the same object as baseModel, so the translation moves baseModel
			// itself. The curves collected next are therefore at the bottom position, and upVec
			// lifts them to the top.
			Model extrudedModel = baseModel;
			Model topModel = (Model) baseModel.clone();
			extrudedModel.transform(Util.translateMat(minVec.x, minVec.y, minVec.z));
			topModel.transform(Util.translateMat(maxVec.x, maxVec.y, maxVec.z));

			// connect the bottom and top models with side faces along the
			// flagged edges that are not internal to their face.

			List<IParametric3D> curves = new ArrayList<IParametric3D>();
			for (Face face : baseModel.getFaces()) {
				for (FaceLoop loop : face.edgeLoops) {
					for (EdgeUse use : loop.edges) {
						if (use.edge.partOfGroup(1)) {
							if (!face.isInternalEdge(use.edge)) {
								curves.add(use.edge.curve);
							}
						}
					}
				}
			}

			if (curves.isEmpty()) {
				// A model with no group 1 boundary edges gets no side faces and is left out of the
				// result entirely.
				continue;
			}

			Vector3d upVec = Util3D.sub(maxVec, minVec);
			for (IParametric3D curve : curves) {
				Point3d ep1 = curve.get(0.0);
				Point3d ep2 = curve.get(1.0);

				// The corner names cross over, but the four segments still form the closed loop
				// ep1, ep2, ep2 + up, ep1 + up and back to ep1.
				Point3d ep1Up = Util3D.add(ep2, upVec);
				Point3d ep2Up = Util3D.add(ep1, upVec);

				Plane3d faceGeom = new Plane3d(new Point3d[] { ep1, ep2, ep1Up, ep2Up });

				LineSeg3D bot = new LineSeg3D(ep1, ep2);
				LineSeg3D right = new LineSeg3D(ep2, ep1Up);
				LineSeg3D top = new LineSeg3D(ep1Up, ep2Up);
				LineSeg3D left = new LineSeg3D(ep2Up, ep1);

				baseModel.addFace(0, faceGeom, Arrays.asList(bot, right, top, left));
			}

			// Merging in the top copy closes the shaft at its upper end.
			baseModel.merge(topModel);
			extrudedModels.add(baseModel);
		}

		return extrudedModels.toArray(new Model[extrudedModels.size()]);
	}

	/**
	 * finds the bounding box of all geometry sources in the composite
	 */
	private static AABox getBounds(Composite<?> composite) {
		AABox bounds = new AABox();
		for (IGeomSource comp : composite.getDeepMembers(IGeomSource.class)) {
			bounds.add(comp.getBounds());
		}
		return bounds;
	}

	private static <T extends IEgressObj> List<T> findObjs(MerlinData md, AABox range, Class<T> class1,
			IObjectFilter<EgressRoom> filter) {
		// Wraps the box in a range test with a 1E-6 tolerance.
		return findObjs(md, new AABoxTest(range, 1E-6), class1, filter);
	}

	/**
	 * returns all objects of the given type found by the range test in the
	 * geometry locator, and in the agent locator when agents are requested.
	 * Rooms matched by the room filter are skipped.
	 */
	private static <T extends IEgressObj> List<T> findObjs(MerlinData md, ITest<AABox> range, final Class<T> class1,
			final IObjectFilter<EgressRoom> roomFilter) {
		final ArrayList<T> rooms = new ArrayList<T>();
		IResult<IGeomSource> resultsFunc = new IResult<IGeomSource>() {

			public void mark(IGeomSource obj, Containment containment) throws HaltException {
				// skip rooms matched by the filter
				if (obj instanceof EgressRoom && roomFilter.shouldFilter((EgressRoom) obj)) {
					return;
				}
				if (class1.isInstance(obj)) {
					rooms.add(class1.cast(obj));
				}
			}
		};

		md.geomLocation.getLocator().find(range, resultsFunc, true);
		// The agent locator is searched only when the requested type is a supertype of
		// EgressAgent, such as IEgressObj from subtractShaft, and not for the EgressRoom searches
		// in findConnectionOffsets.
		if (class1.isAssignableFrom(EgressAgent.class)) {
			md.agentOverlapDetector.getLocator().find(range, resultsFunc, true);
		}
		return rooms;
	}

	/**
	 * subtracts the shaft from the rooms it overlaps and records the changed
	 * room geometry. Rooms with no faces left, and doors, corridors and agents
	 * inside the shaft, are added to the deleted comps.
	 */
	private static void subtractShaft(MerlinData md, Model shaft, IObjectFilter<EgressRoom> roomFilter,
			List<Pair<EgressRoom, IGeom>> roomChanges, Collection<? super IEgressObj> deletedComps) {
		// process any rooms the shafts intersects
		for (IEgressObj obj : findObjs(md, shaft.getBoundingBox(), IEgressObj.class, roomFilter)) {
			if (obj instanceof EgressRoom) {
				EgressRoom room = (EgressRoom) obj;
				EgressRoom oldRoom = room;
				// The room is cloned so the original stays unchanged until createElevator applies
				// the recorded geometry with an undo entry.
				EgressRoom newRoom = (EgressRoom) oldRoom.clone();
				if (newRoom.subVolume(shaft)) {
					if (newRoom.getModel().getFaces().isEmpty()) {
						// completely destroyed
						deletedComps.add(room);
					} else {
						roomChanges.add(new Pair<EgressRoom, IGeom>(oldRoom, newRoom.getGeom()));
					}
				}
			} else if (obj instanceof EgressDoor) {
				EgressDoor door = (EgressDoor) obj;
				Point3d[] doorPoints = door.getGeom().getBoundary();
				// A door is inside if the midpoint of its first boundary edge is in the shaft or,
				// for four-point doors, the midpoint of the edge through points 2 and 3 is.
				if (shaft.contains(Util3D.getMidPoint(doorPoints[0], doorPoints[1]))
						|| doorPoints.length == 4 && shaft.contains(Util3D.getMidPoint(doorPoints[2], doorPoints[3]))) {
					deletedComps.add(door);
				}
			} else if (obj instanceof EgressCorridor) {
				EgressCorridor corr = (EgressCorridor) obj;
				// A corridor is inside if the midpoint of either edge lies in the shaft.
				if (shaft.contains(corr.getEdge1().evaluate(0.5)) || shaft.contains(corr.getEdge2().evaluate(0.5))) {
					deletedComps.add(corr);
				}
			} else if (obj instanceof EgressAgent && shaft.contains(((EgressAgent) obj).getLocation())) {
				deletedComps.add(obj);
			}
		}
	}

	/**
	 * Computes the offset distances corresponding to doors which the elevator
	 * will connect to.
	 * 
	 * @param md
	 * @param baseRoom
	 * @param minVec
	 * @param maxVec
	 * @param roomFilter
	 * @return the offsets, sorted by z
	 */
	private static List<Vector3d> findConnectionOffsets(MerlinData md, EgressRoom baseRoom, Vector3d minVec, Vector3d maxVec,
			final IObjectFilter<EgressRoom> roomFilter) {
		// get all doors
		// transform all lines to the min and max floor
		// make each line a region
		// find all room/region overlaps.
		TreeSet<Vector3d> offsets = new TreeSet<Vector3d>(new Comparator<Vector3d>() {
			public int compare(Vector3d o1, Vector3d o2) {
				return theUtil.compare(o1.z, o2.z, 1E-3);
			}
		});

		// Both vectors are multiples of the travel direction; minVec is zero when the sweep starts
		// at the base room, so maxVec supplies the direction instead.
		Vector3d refVec = minVec.lengthSquared() == 0 ? maxVec : minVec;

		for (IEgressConnector conn : baseRoom.getDoors()) {
			if (isInternalDoor(conn) || !(conn instanceof EgressDoor)) {
				continue;
			}
			LineSeg3D base;

			Point3d[] connPoints = ((EgressDoor) conn).getGeom().getBoundary();
			// Two-point doors use their only edge; four-point doors use edge 0-1 unless the base
			// room is the first connected comp, in which case they use edge 2-3.
			if (connPoints.length == 2) {
				base = new LineSeg3D(connPoints[0], connPoints[1]);
			} else if (conn.getConnectedComps()[0] != baseRoom) {
				base = new LineSeg3D(connPoints[0], connPoints[1]);
			} else {
				base = new LineSeg3D(connPoints[2], connPoints[3]);
			}

			LineSeg3D minLine = base.transform(Util.translateMat(minVec.x, minVec.y, minVec.z));
			LineSeg3D maxLine = base.transform(Util.translateMat(maxVec.x, maxVec.y, maxVec.z));

			LineSeg3D end1 = new LineSeg3D(minLine.p1, maxLine.p1);
			LineSeg3D end2 = new LineSeg3D(minLine.p2, maxLine.p2);

			Model range = new Model();
			// The strip between the door line at the bottom and top of the sweep gets group
			// Integer.MAX_VALUE, so findIntersectEdge can recognise its edges after merging.
			range.addFace(Integer.MAX_VALUE, new Plane3d(new Point3d[] { minLine.p1, minLine.p2, maxLine.p2, maxLine.p1 }),
				Arrays.asList(minLine, end2, maxLine, end1));

			// keep rooms whose intersection with the region spans the full door width
			for (EgressRoom room : findObjs(md, range.getBoundingBox(), EgressRoom.class, roomFilter)) {
				LineSeg3D roomIntersect = findIntersectEdge(room.getModel(), range);
				if (roomIntersect != null && theUtil.eq(roomIntersect.lengthSq(), minLine.lengthSq(), 1E-12)) {
					// The offset ends at the edge endpoint closer to the travel line through
					// base.p1. Example: with a vertical direction, a door p1 at (0, 0, 4) and a
					// room edge from (0, 0, 0) to (1, 0, 0), the first endpoint lies on the line,
					// giving an offset of (0, 0, -4).
					Point3d roomPt = Inter3D.distSqToNearestPtOnLine(base.p1, refVec, roomIntersect.p1) < Inter3D
							.distSqToNearestPtOnLine(base.p1, refVec, roomIntersect.p2) ? roomIntersect.p1 : roomIntersect.p2;
					offsets.add(Util3D.vector(base.p1, roomPt));
				}
			}

		}

		return new ArrayList<Vector3d>(offsets);
	}

	private static LineSeg3D findIntersectEdge(Model other, Model range) {
		// merge the range into a copy of the model and collect the range edges
		// shared with the model
		Model tstModel = (Model) other.clone();
		tstModel.merge((Model) range.clone());
		List<LineSeg3D> subSegs = new ArrayList<LineSeg3D>();
		for (Edge edge : tstModel.getEdges()) {
			// Selects edges that carry the range group together with at least one other group. The
			// result is null unless exactly one such edge exists.
			if (edge.groups.length > 1 && edge.partOfGroup(Integer.MAX_VALUE)) {
				subSegs.add(new LineSeg3D(edge.curve.get(0.0), edge.curve.get(1.0)));
			}
		}
		if (subSegs.size() == 1) {
			return subSegs.get(0);
		}
		return null;
	}

	/**
	 * Returns one copy of the base room per offset, in the same order, which the size assertion
	 * and index pairing in createElevator rely on. Every EgressDoor becomes a translated
	 * ElevatorDoor; other connector types are left out.
	 */
	private static List<ElevatorRoom> createElevatorRooms(EgressRoom baseRoom, List<Vector3d> offsets) {
		Set<IEgressConnector> connectors = baseRoom.getDoors();
		List<ElevatorRoom> elevatorRooms = new ArrayList<ElevatorRoom>(offsets.size());
		for (Vector3d dir : offsets) {
			List<ElevatorDoor> connsCpy = new ArrayList<ElevatorDoor>(connectors.size());
			Matrix4d trans = Util.translateMat(dir.x, dir.y, dir.z);
			for (IEgressConnector conn : connectors) {
				if (!(conn instanceof EgressDoor)) {
					continue;
				}
				ElevatorDoor cpy = new ElevatorDoor((EgressDoor) conn);
				cpy.setGeom(cpy.getGeom().transform(trans, false));
				connsCpy.add(cpy);
			}

			ElevatorRoom cpyRoom = new ElevatorRoom(baseRoom, connsCpy);
			cpyRoom.setGeom(cpyRoom.getGeom().transform(trans, false));
			elevatorRooms.add(cpyRoom);
		}

		return elevatorRooms;
	}

	/**
	 * recompute level times from the distance between the min corner of each
	 * room and the min corner of the discharge room. Open and close times come
	 * from the timing model, delays are kept.
	 */
	public static void distributeFloorTimes(MerlinData md, Elevator elevator, ITimingModel timingModel) {
		// The level data property is saved for undo before any level is rewritten.
		Undo.insertUndoEntry_propRestore(md, Arrays.asList(elevator), Elevator.PROP_LEVEL_DATA);
		Point3d minPt = elevator.getDischargeRoom().getBounds().getMin();
		Collection<ElevatorRoom> elevRooms = elevator.getDeepMembers(ElevatorRoom.class);
		for (ElevatorRoom room : elevRooms) {
			// Uses the straight-line distance between min corners, not just the height difference:
			// a room 3.5 m directly above the discharge room gives 3.5 m.
			double dist = room.getBounds().getMin().distance(minPt);
			UnitDouble ud = new UnitDouble(timingModel.getTime(dist), SI.SECOND);
			Elevator.LevelData lvlData = elevator.getLevelData(room);
			// Both travel times are replaced by the new value, while the existing delay of each
			// level is carried over.
			elevator.setLevelData(room, new Elevator.LevelData(new UnitDouble(timingModel.getOpenCloseTimes()[0], SI.SECOND),
				new UnitDouble(timingModel.getOpenCloseTimes()[1], SI.SECOND), ud, ud, lvlData.delay));
		}
	}

}
