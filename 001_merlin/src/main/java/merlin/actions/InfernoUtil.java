/*
 * Turns the egress model in MerlinData into the inputs of an inferno simulation. mkInfernoParam
 * copies the run settings and output file paths into a Param. mkInfernoKB builds a KB by
 * collecting enabled components, creating an ANode for each room and door, then adding the nodes,
 * the navigation mesh, the elevators and the occupants in that order. The order matters: door
 * nodes need the room nodes to exist, and occupants are placed on the mesh the KB already holds. A
 * NodeLookup from component to node is shared by every step after node creation and is returned
 * together with the KB.
 */
package merlin.actions;

import inferno.data2.ANode;
import inferno.data2.ElevatorLevel;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.Occupant;
import inferno.data2.Terrain;
import inferno.data2.TriPoint;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.sim.KB;
import inferno.sim.OccAdder;
import inferno.sim.Param;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.vecmath.Color3b;
import javax.vecmath.Point3f;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.actions.InfernoGeomBuilder.NavTriangle;
import merlin.actions.InfernoGeomBuilder.SpecialEdge;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IDestination;
import merlin.data.egress.scripting.Wait;
import merlin.geom.Geometry;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.FilteredCollection;
import melvotra.util.IHasher;
import melvotra.util.IObjectFilter;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

public class InfernoUtil
{
	/**
	 * Length, time and velocity units used when converting UnitDouble values into the plain
	 * doubles that inferno takes.
	 */
	public static final Unit LENGTH_UNIT = SI.METER;
	public static final Unit TIME_UNIT = SI.SECOND;
	public static final Unit VEL_UNIT = LENGTH_UNIT.divide(TIME_UNIT);
	
	// base filename, no path
	public static String rootFn(String inPath)
	{
		// remove path
		int i = inPath.lastIndexOf(File.separatorChar);
		if (i > -1)
			inPath = inPath.substring(i);
		
		// remove extension
		return inPath.replaceAll("\\.pth$", "");
	}
	
	/**
	 * Copies each SimParams setting into the Param, converted to seconds, metres or the density
	 * unit. It also sets every output path from fpath and rootFn using the get*Fn helpers below,
	 * so these names stay consistent with whatever reads the results.
	 */
	public static Param mkInfernoParam(MerlinApp app, MerlinData md, File fpath, String rootFn)
	{
		SimParams sp = md.simParams;
		Param p = new Param();
		
		final Unit DENSITY_UNIT = SIUS.unit(3);
		
		// A max_time of 0 is written when the run-time limit is switched off.
		p.max_time = sp.runTimeMaxFlag ? sp.runTimeMax.getValue(SI.SECOND) : 0;
		p.show_vis = sp.showVis;
		p.reactive_steering = sp.reactiveSteering;
		p.inertia = sp.inertia && sp.reactiveSteering;	// no inertia for non reactive steering
		p.vel_from_density = sp.velFromDensity;
		p.density_max = sp.densityMax.getValue(DENSITY_UNIT);
		p.handle_collisions = sp.handleCollisions;
		p.use_door_queues = sp.useDoorQueues && sp.velFromDensity; // no door queues for non density flow
		p.dt_csv_data = sp.dtCSV.getValue(SI.SECOND);
		p.dt_init = sp.dtSim.getValue(SI.SECOND);
		p.dt_vis = sp.dtVis.getValue(SI.SECOND);
		p.dt_wall_meta = sp.dtStatus.getValue(SI.SECOND);
		p.dt_snapshot = sp.dtSnapshot.getValue(SI.SECOND);
		p.out_occ_time_history = getOccHistFn(fpath, rootFn).getPath();
		p.out_geom_time_history = getGeomHistFn(fpath, rootFn).getPath();
		p.out_summary = getSummaryFn(fpath, rootFn).getPath();
		p.out_room_usage = getNodesFn(fpath, rootFn).getPath();
		p.out_door_usage = getDoorsFn(fpath, rootFn).getPath();
		p.out_snapshot_base = getSnapshotBase(fpath, rootFn).getPath();
		p.out_results = getResultsFn(fpath, rootFn).getPath();
		p.door_flow_from_density_flag = sp.doorFlowDensityFlag;
		p.door_flow_density_min = sp.doorFlowDensityMin.getValue(DENSITY_UNIT);
		p.door_flow_density_max = sp.doorFlowDensityMax.getValue(DENSITY_UNIT);
		p.max_trim_error = sp.maxTrimError.getValue(SI.METER);
		// The licence settings come from application preferences, not from the model data.
		p.license_dir = app.getPreference("LicenseDir");
		p.license_server = app.getPreference("LicenseServer");
		
		return p;
	}
	
	/**
	 * Each output name is rootFn plus a fixed suffix in directory fpath. For example, rootFn "run"
	 * gives "run_rooms.csv", "run.pfr" and "run.pfd". The snapshot base has no suffix.
	 */
	public static File getInputFn(File fpath, String rootFn) { return new File(fpath.getPath(), rootFn + ".txt"); }
	public static File getNodesFn(File fpath, String rootFn) { return new File(fpath.getPath(), rootFn + "_rooms.csv"); }
	public static File getDoorsFn(File fpath, String rootFn) { return new File(fpath.getPath(), rootFn + "_doors.csv"); }
	public static File getResultsFn(File fpath, String rootFn) { return new File(fpath.getPath(), rootFn + ".pfr"); }
	public static File getSnapshotBase(File fpath, String rootFn) { return new File(fpath, rootFn); }
	public static File getOccHistFn(File fpath, String rootFn) { return new File(fpath.getPath(), rootFn + ".pfd"); }
	public static File getGeomHistFn(File fpath, String rootFn) { return new File(fpath.getPath(), rootFn + ".pfg"); }
	public static File getSummaryFn(File fpath, String rootFn) { return new File(fpath.getPath(), rootFn + "_summary.txt"); }
	public static File getVisFn(File fpath, String rootFn) { return new File(fpath.getPath(), rootFn + ".tri"); }
	
	/**
	 * Pairs the finished KB with the map from model components to the ANodes created for them, so
	 * callers can match simulation nodes back to model objects.
	 */
	public static class KBInfo
	{
		public final KB kb;
		public final Map<IEgressComp, ANode> nodeMap;
		public KBInfo(KB kb, Map<IEgressComp, ANode> nodeMap)
		{
			this.kb = kb;
			this.nodeMap = nodeMap;
		}
	}
	
	/**
	 * fullPaths selects whether node names are the whole hierarchy path or only the component's
	 * own name (see getPathName).
	 */
	public static KBInfo mkInfernoKB(final MerlinData md, Param p, boolean fullPaths)
	{
		final KB kb = new KB(p);
		final Map<IEgressComp, IEgressComp> comps = collectAllComponents(md);
		
		// make nodes and node map
		final NodeLookup nodeMap = mkNodeMap(md, kb, comps, fullPaths);
		
		// add nodes to kb
		addNodes(kb, nodeMap.values());
		
		// construct the mesh, the same mesh is used for vis and inferno
		final InfernoGeomBuilder[] gbs = constructMeshes(md, comps);
		// Only the first builder returned by constructMeshes is used. The same Mesh object is
		// passed to the KB as both the simulation mesh and the visualisation mesh.
		final Mesh visMesh = createInfernoMesh(kb, nodeMap, gbs[0], true);
		final Mesh infMesh = visMesh;
		kb.setMeshes(infMesh, visMesh);
		
		// add elevators
		addElevators(md, kb, nodeMap);
		
		// add occs
		addOccs(md, kb, nodeMap, getEnabledMembers(md, md.agents, EgressAgent.class, true));
		
		// Called only after nodes, meshes, elevators and occupants have all been added.
		kb.finish();
		
		return new KBInfo(kb, nodeMap);
	}
	
	// collect all enabled components and their connectors,
	// including the room components from the elevators section
	public static Map<IEgressComp, IEgressComp> collectAllComponents(final MerlinData md)
	{
		// Every collected component is stored as both key and value, which lets NodeLookup map any
		// reference back to its collected key.
		LinkedIdentityHashMap<IEgressComp, IEgressComp> comps = new LinkedIdentityHashMap<IEgressComp, IEgressComp>();
		
		// collect elevator components
		// filter out all rooms from the elevators section that are not assigned to any floor
		// and the doors of those rooms
		collectAllComponents(md, MerlinUtil.filter(md.elevators.getDeepMembers(IEgressComp.class), IEgressComp.class, new IObjectFilter<IEgressComp>() {
			@Override public boolean shouldFilter(IEgressComp o) {
				// An ElevatorDoor is dropped when its parent room would be dropped. The method
				// calls itself on that parent, which is cast to ElevatorRoom. The elevator section
				// is collected before the floors, so its components come first in iteration order.
				return o instanceof ElevatorRoom && ElevatorUtil.getFloor(md, (ElevatorRoom) o) == null
					|| o instanceof ElevatorDoor && shouldFilter((ElevatorRoom) md.hierarchy.getParent(o));
			}
		}), comps);
		
		// all floor components
		collectAllComponents(md, md.floors.getDeepMembers(IEgressComp.class), comps);
		return comps;
	}
	
	// collect all enabled components in src, add the enabled
	// components and connectors to comps
	private static void collectAllComponents(MerlinData md, Collection<? extends IEgressComp> src, Map<IEgressComp, IEgressComp> comps)
	{
		// Components are filtered by their enabled state first. Connectors are gathered only from
		// the enabled components that remain, and are then filtered by their own enabled state.
		src = getEnabledMembers(md, src, IEgressComp.class);
		LinkedIdentityHashSet<IEgressConnector> cons = new LinkedIdentityHashSet<>();
		
		// add all enabled components and collect their connectors
		for (IEgressComp c : src)
		{
			// Connectors shared by several components are gathered into one set before they are
			// added.
			comps.put(c, c);
			c.getConnectors(cons);
		}
		
		// add all enabled connectors
		for (IEgressConnector con : getEnabledMembers(md, cons, IEgressConnector.class))
			comps.put(con, con);
	}
	
	/**
	 * deep selects between all nested members of the composite and only its direct members.
	 */
	private static <T> Collection<T> getEnabledMembers(final MerlinData md, Composite<? extends ICompElement> src, Class<T> type, boolean deep)
	{
		return getEnabledMembers(md, deep ? src.getDeepMembers(type) : src.getMembers(type), type);
	}
	
	/**
	 * Keeps only elements of the given type for which the entry point registered for that element
	 * reports it enabled in md.
	 */
	private static <T> Collection<T> getEnabledMembers(final MerlinData md, Collection<?> src, Class<T> type)
	{
		return new FilteredCollection(src, type, new IObjectFilter<T>() {
			@Override public boolean shouldFilter(T o) {
				return !EntryPointFactory.get(o).tvEntryPoint.isEnabled(md, o);
			}
		});
	}
	
	/**
	 * Floor indices come from the order of the direct Floor members of md.floors. The first floor
	 * is 0, the next is 1, and so on. Elevator levels and top-priority floors are given to inferno
	 * as these indices.
	 */
	private static void addElevators(MerlinData md, KB kb, NodeLookup lookup)
	{
		// build map for assigning floor indices
		Map<Floor, Integer> floorLookup = new IdentityHashMap<Floor, Integer>();
		for (Floor f : md.floors.getMembers(Floor.class))
		{
			// The map's current size is the next free index, which numbers the floors
			// consecutively from 0.
			floorLookup.put(f, floorLookup.size());
		}
		
		Map<Elevator, inferno.data2.Elevator> eIMap = new IdentityHashMap<Elevator, inferno.data2.Elevator>();
		
		// add elevators
		for (Elevator e : getEnabledMembers(md, md.elevators, Elevator.class, true))
		{
			// create inferno elevator
			final ANode discharge = lookup.get(e.getDischargeRoom());
			final UnitDouble dischargeArea = e.getDischargeRoom().getArea();
			final double maxLoad = e.getNominalLoad().getValue(SIUS.unit(9));
			final double capSizeFactor = Elevator.getSizeFactorFromLoad(dischargeArea, maxLoad);
			// The simulated load is the nominal load divided by the discharge room's area. For
			// example, a load of 1000 in an area of 5 gives 200.
			final double simLoad = maxLoad / dischargeArea.getValue(SIUS.unit(4));
			inferno.data2.Elevator eI = new inferno.data2.Elevator(discharge, e.getOpenDelay().getValue(SI.SECOND), e.getCloseDelay().getValue(SI.SECOND), capSizeFactor, simLoad);
			
			// add elevator to control system
			kb.getElevatorControl().addElevator(eI);
			
			// add levels
			for (ElevatorRoom door : e.getDeepMembers(ElevatorRoom.class))
			{
				// get floor, skip rooms that are not assigned to a floor
				final Floor floor = ElevatorUtil.getFloor(md, door);
				// Landing rooms that have no floor were also left out of the collected components,
				// so they have no node to use as a level exit.
				if (floor == null)
					continue;
				int floorIndex = floorLookup.get(floor);
				
				// get level data
				ANode exit = lookup.get(door);
				Elevator.LevelData ld = e.getLevelData(door);
				
				// add level data to kb
				eI.addLevel(new ElevatorLevel(floorIndex, exit,
						ld.openTime.getValue(SI.SECOND), ld.closeTime.getValue(SI.SECOND),
						ld.pickupTime.getValue(SI.SECOND), ld.dischargeTime.getValue(SI.SECOND),
						ld.delay.getValue(SI.SECOND)));
			}
			
			// add floor priorities to elevator
			List<Floor> floorPriorities = e.getFloorPriority();
			// With no priority list, setTopPriorityFloors is not called at all.
			if (!floorPriorities.isEmpty())
			{
				List<Integer> priorities = new ArrayList<Integer>(floorPriorities.size());
				for (Floor floor : floorPriorities)
				{
					priorities.add(floorLookup.get(floor));
				}
				eI.setTopPriorityFloors(priorities);
			}
			
			eIMap.put(e, eI);
		}
		
		// add all elevator links
		for (ElevatorGroup eg : getEnabledMembers(md, md.elevators, ElevatorGroup.class, false))
		{
			// Groups are taken from the direct members of the elevators section, and each group's
			// elevators are searched deeply. Each model elevator is mapped to the inferno elevator
			// created for it in the loop above.
			List<inferno.data2.Elevator> elevators = new ArrayList<inferno.data2.Elevator>();
			for (Elevator e : eg.getDeepMembers(Elevator.class))
			{
				elevators.add(eIMap.get(e));
			}
			// A group with a single elevator is left unlinked.
			if (elevators.size() > 1) // only link if necessary
				kb.getElevatorControl().linkElevators(elevators);
		}
	}
	
	/**
	 * Works in two passes over comps. The first creates room nodes. The second creates door nodes,
	 * whose queues refer to the room nodes on either side. nodeMap wraps the same map that the
	 * second pass adds to, so doors added later are visible through it as well.
	 */
	private static NodeLookup mkNodeMap(MerlinData md, KB kb, Map<IEgressComp, IEgressComp> comps, boolean fullNames)
	{
		final SimParams sp = md.simParams;
		final Param p = kb.getParams();
		
		// Counts discharge rooms in iteration order. The first discharge room found gets animation
		// id 0, the next gets 1, and so on.
		int elevatorIndex = 0;
		Map<IEgressComp, ANode> map = new LinkedIdentityHashMap<IEgressComp, ANode>();
		
		// make rooms
		for (IEgressComp c : comps.values())
		{
			// Connectors are skipped here and become door nodes in the second pass.
			if (c instanceof IEgressConnector)
				continue;
			String fullName = getPathName(md, c, fullNames);
			
			ANode n = new ANode(fullName);
			// Stair nodes carry the tread rise and run in metres.
			if (c instanceof EgressStair)
			{
				EgressStair s = (EgressStair) c;
				n.createStairData(s.getTreadRise().getValue(LENGTH_UNIT), s.getTreadRun().getValue(LENGTH_UNIT));
			}
			else if (c instanceof ElevatorRoom)
			{
				// create animation id for discharge room of elevators
				Elevator elevator = (Elevator) md.hierarchy.getParent(c);
				// Only the discharge room of an elevator gets an animation id. Its landing rooms
				// do not.
				if (elevator != null && elevator.getDischargeRoom() == c)
				{
					n.setAnimationId(elevatorIndex++);
				}
			}
			map.put(c, n);
		}
		// lookup over the node map, doors are added to it below
		NodeLookup nodeMap = new NodeLookup(map, comps);
		
		// make doors and finish room creation
		for (IEgressComp c : comps.values())
		{
			// Only connectors are handled in this pass. Room nodes already exist.
			if (!(c instanceof IEgressConnector))
				continue;
			String fullName = getPathName(md, c, fullNames);
			
			ANode n = new ANode(fullName);
			IEgressConnector con = (IEgressConnector) c;
			IEgressOccupiable[] comps2 = con.getConnectedComps();
			
			// get correct width based on sim opts
			double width = con.getUDWidth().getValue(LENGTH_UNIT);
			// With density-based velocity, a boundary layer is taken off each side of the door.
			// For example, a width of 0.9 with a layer of 0.15 leaves 0.6.
			if (sp.velFromDensity)
				width -= 2 * sp.doorBoundaryLayer.getValue(LENGTH_UNIT);
			
			// setup door node between the two connected nodes
			n.createDoorQueue(p, nodeMap.get(comps2[0]), nodeMap.get(comps2[1]), width);
			// Door nodes are added after the room nodes, so the node map iterates rooms first and
			// then doors.
			map.put(c, n);
		}
		
		return nodeMap;
	}
	
	private static void addNodes(KB kb, Collection<ANode> nodes)
	{
		for (ANode n : nodes)
			kb.addNode(n);
	}
	
	/**
	 * Each triangle gets the node and terrain of the component it was built from. Door edges are
	 * tagged with the door's node and are marked as exits when the connector is an exit. The
	 * builder's point indices are passed through unchanged.
	 */
	private static Mesh createInfernoMesh(KB kb, NodeLookup nodeLookup, InfernoGeomBuilder gb, boolean allowExits)
	{
		// generate our inferno mesh
		MeshBuilder mb = new MeshBuilder(gb.getPoints());
		// getNode receives the lookup as a plain Map, so its calls go through
		// AbstractMap.get(Object), which searches entrySet, and not through the
		// NodeLookup.get(IEgressComp) overload.
		for (NavTriangle nt : gb.getTriangles())
			mb.addTri(getNode(nodeLookup, nt.geom), mkTerrain(nt.geom), nt.i1, nt.i2, nt.i3);
		for (SpecialEdge se : gb.getSpecialEdges())
		{
			// Edge classes other than BOUNDARY and DOOR add nothing to the mesh.
			switch (se.ec)
			{
			case BOUNDARY: mb.addBoundaryEdge(se.i1, se.i2); break;
			case DOOR:
				IEgressConnector con = (IEgressConnector) se.geom; con.getConnectedComps();
				ANode n = getNode(nodeLookup, con);
				
				if (con.isExit())
					mb.addExitDoorEdge(n, se.i1, se.i2);
				else
					mb.addDoorEdge(n, se.i1, se.i2);
				break;
			}
		}
		return mb.finish();
	}
	
	// add all occupants
	private static void addOccs(MerlinData md, KB kb, NodeLookup nodeMap, Collection<EgressAgent> agents)
	{
		// The OccAdder places occupants on the KB's geometry mesh, so this must run after
		// setMeshes.
		OccAdder oa = new OccAdder(kb.getGeomMesh());
		// One unseeded Random is shared by every agent's goal construction and every agent's
		// profile sampling. cacheMap is likewise shared across all agents.
		Random r = new Random();
		Map<IGoal, IGoal> cacheMap = new HashMap<IGoal, IGoal>();
		
		for (EgressAgent ea : agents)
		{
			List<IGoal> goals = constructGoals(md, kb, r, ea, cacheMap, nodeMap);
			addOcc(md.simParams, oa, ea, r, goals);
		}
		
		// Called once, after every agent has been added.
		oa.finish(kb);
	}
	
	// add single occ, do not call kb.finish
	private static void addOcc(SimParams sp, OccAdder oa, EgressAgent a, Random r, List<IGoal> goals)
	{
		// When the adder returns null for an agent, no size, speed or colour is set for it.
		Occupant o = oa.add(a.getName(), a.getModelId(), goals, a.getLocation());
		if (o == null)
			return;
		long seed = a.getProfileSeed();
		OccProfile ap = (OccProfile) a.getProperty(EgressAgent.PROFILE);
		UnitDouble diameter = ap.getCurveVal(OccProfile.PROP_DIAMETER, r, seed);
		UnitDouble maxVel = ap.getCurveVal(OccProfile.PROP_MAXVEL, r, seed);
		Point3f vc = (Point3f) ap.getProperty(OccProfile.PROP_COLOR);
		o.visColor = new Color3b(theUtil.toCCb(vc.x), theUtil.toCCb(vc.y), theUtil.toCCb(vc.z));
		// The radius is half the sampled diameter. For example, a diameter of 0.5 gives 0.25 for
		// both radius and actualRadius.
		o.actualRadius = o.radius = (float) (diameter.getValue(LENGTH_UNIT) * 0.5f);
		o.maxVel = (float) maxVel.getValue(VEL_UNIT);
		o.reacTime = (float) sp.dtSteerUpdate.getValue(TIME_UNIT);
		o.rseed = a.getProfileSeed();
	}
	
	// gets a path name for inferno
	public static String getPathName(MerlinData md, ICompElement c, boolean fullPath)
	{
		// Joins the names of the hierarchy path entries with "->". For example, a path Building,
		// Floor1, Room A gives "Building->Floor1->Room A" in full-path mode and "Room A"
		// otherwise.
		final String DELIM = "->";
		Object[] path = md.hierarchy.getPath(c, md, false);
		String s = "";
		// Every path entry is expected to be INamed. This is checked only by assertions.
		if (fullPath)
		{
			for (int i = 0; i < path.length; ++i)
			{
				if (i != 0)
					s += DELIM;
				assert path[i] instanceof INamed;
				INamed ne = (INamed) path[i];
				s += ne.getName();
			}
		}
		else // only last entry
		{
			int i = path.length - 1;
			assert path[i] instanceof INamed;
			INamed ne = (INamed) path[i];
			s += ne.getName();
		}
		return s;
	}
	
	/**
	 * The goal list is built in order. An initial wait comes first when the sampled delay is
	 * positive. Then come one or two goals for each behavior action in order, and an ExitGoal is
	 * always appended last. Each goal is passed through finalizeGoal with the cache map shared
	 * across agents.
	 */
	private static List<IGoal> constructGoals(MerlinData md, KB kb, final Random r, EgressAgent ea, Map<IGoal, IGoal> cacheMap, NodeLookup nodeMap)
	{
		ArrayList<IGoal> goals = new ArrayList<IGoal>();
		final long seed = ea.getProfileSeed();
		double delay = ea.getBehavior().getDelayVal(r, seed).getValue(TIME_UNIT);
		
		// A delay of zero or less adds no wait goal.
		if (delay > 0)
			goals.add(finalizeGoal(cacheMap, new WaitGoal(delay)));
		
		final Behavior b = ea.getBehavior();
		// Used when a GotoElevators action names no elevators. In that case every enabled elevator
		// is considered.
		final Collection<Elevator> activeElevators = getEnabledMembers(md, md.elevators, Elevator.class, true);
		
		// start location for elevator goals
		Collection<? extends IEgressComp> currLocs = Arrays.asList(ea.getRoom());
		
		// currLocs starts as the agent's room. After any action that is an IDestination, it
		// becomes that action's exit components, so a later GotoElevators searches for landings
		// connected to where the previous destination ends.
		for (IBehaviorAction a : b.getMembers(IBehaviorAction.class))
		{
			if (a instanceof Wait)
			{
				Wait w = (Wait) a;
				double waitDelay = w.getWaitTime().getValue(SI.SECOND);
				goals.add(finalizeGoal(cacheMap, new WaitGoal(waitDelay)));
			}
			else if (a instanceof GotoWaypoint)
			{
				GotoWaypoint gwp = (GotoWaypoint) a;
				// goto a waypoint
				TriPoint pos = new TriPoint(kb.getGeomMesh().getTri(gwp.getLocation()), gwp.getLocation());
				goals.add(finalizeGoal(cacheMap, new PointGoal(pos, gwp.getArriveRadius().getValue(Geometry.LENGTH_UNIT))));
			}
			else if (a instanceof GotoElevators)
			{
				GotoElevators ge = (GotoElevators) a;
				// Each elevator action contributes two goals: reach one of the chosen landing
				// rooms, then wait until inside one of the matching elevator discharge rooms.
				for (IGoal g : toElevatorGoal(md, ge.getElevators().isEmpty() ? activeElevators : ge.getElevators(), currLocs, nodeMap))
				{
					goals.add(finalizeGoal(cacheMap, g));
				}
			}
			else if (a instanceof GotoRooms)
			{
				// One RoomGoal covers all listed rooms, in the order the action lists them.
				GotoRooms gr = (GotoRooms) a;
				
				// add goal for room destination
				List<ANode> rooms = new ArrayList<>(gr.getRooms().size());
				for (EgressRoom r0 : gr.getRooms())
					rooms.add(nodeMap.get(r0));
				goals.add(finalizeGoal(cacheMap, new RoomGoal(rooms)));
			}
			
			// test for destination, set new start location for follow up goals
			if (a instanceof IDestination)
				currLocs = ((IDestination) a).getExitComponents();
		}
		
		// exit goal for all behaviors
		Set<EgressDoor> exits0 = b.getExits();
		// When the behavior lists no exits, ExitGoal receives null instead of an empty list.
		// Otherwise the door nodes are de-duplicated before being copied into a list.
		Collection<ANode> exits = exits0.isEmpty() ? null : new LinkedIdentityHashSet<ANode>(exits0.size());
		if (exits != null)
			for (EgressDoor door : exits0)
				exits.add(nodeMap.get(door));
		List<ANode> exits1 = exits == null ? null : new ArrayList<ANode>(exits);
		goals.add(finalizeGoal(cacheMap, new ExitGoal(exits1)) );
		
		goals.trimToSize();
		return goals;
	}
	
	// add a cached goal
	private static void addGoal(List<IGoal> goalList, Map<IGoal, IGoal> cacheMap0, IGoal goal)
	{
		IGoal goal0 = finalizeGoal(cacheMap0, goal);
		
		goalList.add(goal0);
	}
	
	// return the cached goal, if any, otherwise the given goal
	private static IGoal finalizeGoal(Map<IGoal, IGoal> cacheMap, IGoal goal)
	{
		IGoal goal0 = cacheMap.get(goal);
		if (goal0 == null)
		{
			cacheMap.put(goal, goal0);
			goal0 = goal;
		}
		
		return goal0;
	}
	
	// returns goals that should be added to the list
	private static List<IGoal> toElevatorGoal(MerlinData md, Collection<Elevator> elevators, Collection<? extends IEgressComp> currLocs, NodeLookup nodeMap)
	{
		// build list of nodes
		Set<ElevatorRoom> allRooms = new LinkedIdentityHashSet<>();
		// The landing rooms found from every current location are merged into one set, which
		// removes duplicates.
		for (IEgressComp currLoc : currLocs)
		{
			allRooms.addAll(getBestElevatorRooms(md, elevators, currLoc));
		}
		
		// The two lists are parallel. Entry i of dischargeNodes is the discharge room of the
		// elevator that owns landing room i, so one elevator can appear several times.
		List<ANode> roomNodes = new ArrayList<ANode>(allRooms.size());
		List<ANode> dischargeNodes = new ArrayList<ANode>(allRooms.size());
		
		for (ElevatorRoom room : allRooms)
		{
			final ANode roomNode = nodeMap.get(room);
			final ANode dischargeNode = nodeMap.get(((Elevator) md.hierarchy.getParent(room)).getDischargeRoom());
			roomNodes.add(roomNode);
			dischargeNodes.add(dischargeNode);
		}
		
		RoomGoal gotoElevatorRoom = new RoomGoal(roomNodes);
		WaitUntilInsideGoal enterElevator = new WaitUntilInsideGoal(dischargeNodes);
		return Arrays.asList((IGoal) gotoElevatorRoom, enterElevator);
	}
	
	// returns the elevator rooms on the first floor, in the sort order below,
	// that has at least one room connected to currLoc
	private static List<ElevatorRoom> getBestElevatorRooms(final MerlinData md, Collection<Elevator> elevators, IEgressComp currLoc)
	{
		// A location with no floor yields no landing rooms, so the goals built from it have empty
		// node lists.
		Floor currFloor = ElevatorUtil.getFloor(MerlinApp.getApp().getData(), currLoc);
		if (currFloor == null)
			return ((List) Collections.emptyList());
		
		// The current floor sorts first. Floors below it follow, nearest first, and then floors
		// above it, nearest first. For example, floors at heights 0, 3, 6 and 9 with the current
		// floor at 6 are searched in the order 6, 3, 0, 9.
		List<Floor> floors = new ArrayList<Floor>(md.floors.getMembers(Floor.class));
		// current floor first, then the other floors ordered by their height relative to it
		Collections.sort(floors, new Comparator<Floor>() {
			@Override
			public int compare(Floor o1, Floor o2) {
				
				if (o1 == currFloor)
					return -1;
				if (o2 == currFloor)
					return 1;
				
				UnitDouble cz = currFloor.getWorkingZ();
				UnitDouble z1 = o1.getWorkingZ();
				UnitDouble z2 = o2.getWorkingZ();
				final int r1 = z1.compareTo(cz);
				final int r2 = z2.compareTo(cz);
					
				if (r1 < 0 && r2 < 0)
					return z1.compareTo(z2) < 0 ? +1 : -1;
				else if (z1.compareTo(cz) > 0 && z2.compareTo(cz) > 0)
					return z1.compareTo(z2) < 0 ? -1 : +1;
				else
					return z1.compareTo(cz) < 0 ? -1 : +1;
			}
		});
		
		// find best rooms from best to worst
		for (Floor f : floors)
		{
			// Collects every landing room of the given elevators that is on this floor and
			// connected to currLoc. Only the first floor in search order that has any such room is
			// used.
			List<ElevatorRoom> rooms = new ArrayList<ElevatorRoom>();
			
			for (Elevator e : elevators)
			{
				for (ElevatorRoom r : e.getDeepMembers(ElevatorRoom.class))
				{
					Floor f1 = ElevatorUtil.getFloor(md, r);
					if (f1 == f && MerlinUtil.areConnected(currLoc, r))
						rooms.add(r);
				}
			}
			
			if (!rooms.isEmpty())
				return rooms;
		}
		
		return (List) Collections.emptyList();
	}
	
	// get a node from lookup map
	private static ANode getNode(Map<IEgressComp, ANode> nodeLookup, IEgressComp c) { ANode n0 = nodeLookup.get(c); assert n0 != null; return n0; }
	
	// make terrain from a component
	private static Terrain mkTerrain(IEgressComp c)
	{
		// Stair triangles get a stair terrain built from the tread rise and run. All other
		// components are open terrain.
		if (c instanceof EgressStair)
		{
			EgressStair s = (EgressStair) c;
			return new Terrain(2, s.getTreadRise().getValue(LENGTH_UNIT), s.getTreadRun().getValue(LENGTH_UNIT));
		}
		else
			return Terrain.OPEN;
	}
	
	// build meshes from our scene graph
	public static InfernoGeomBuilder[] constructMeshes(MerlinData md, Map<IEgressComp, IEgressComp> comps)
	{
		// Without the edge-length flag, the limit is Double.MAX_VALUE metres and the minimum angle
		// stays 0.
		UnitDouble maxEdgeLength;
		double minAngle = 0;
		if (md.simParams.maxEdgeLengthFlag)
		{
			maxEdgeLength = md.simParams.maxEdgeLength;
			minAngle = md.simParams.minAngle;
		}
		else
			maxEdgeLength = new UnitDouble(Double.MAX_VALUE, SI.METER);
		
		Random r = new Random();
		// Starts at 0, so with no enabled agents the mesh is built for a diameter of 0.
		UnitDouble maxDiameter = new UnitDouble(0, LENGTH_UNIT);
		
		// Samples each enabled agent's diameter from its profile and seed with a fresh Random, and
		// keeps the largest value.
		for (EgressAgent a : getEnabledMembers(md, md.agents, EgressAgent.class, true))
		{
			OccProfile profile = a.getProfile();
			UnitDouble curveVal = profile.getCurveVal(OccProfile.PROP_DIAMETER, r, a.getProfileSeed());
			if (curveVal.compareTo(maxDiameter) > 0)
				maxDiameter = curveVal;
		}
		
		return constructMeshes(comps, maxEdgeLength, minAngle, maxDiameter);
	}
	
	// build meshes from our scene graph
	private static InfernoGeomBuilder[] constructMeshes(Map<IEgressComp, IEgressComp> comps, UnitDouble maxEdgeLength, double minAngle, UnitDouble maxDiameter)
	{
		// Half of the largest diameter is passed as a radius in metres. The minimum angle is given
		// in degrees.
		return InfernoGeomBuilder.constructMeshes(comps.values(),
				maxDiameter.getValue(LENGTH_UNIT)*0.5f, 0.1,
				new InfernoGeomBuilder.Param(maxEdgeLength, new UnitDouble(minAngle, NonSI.DEGREE_ANGLE)));
	}
	
	/**
	 * A read-only map view over the component-to-node map. get resolves a component through the
	 * back-lookup map and asserts that both the key and the node exist. Iteration goes through the
	 * wrapped map's entries, so values() lists room nodes first and then door nodes.
	 */
	private static class NodeLookup extends AbstractMap<IEgressComp, ANode>
	{
		private final Map<IEgressComp, ANode> d_nodeMap;
		private final Map<IEgressComp, IEgressComp> d_backLookup;
		
		public NodeLookup(Map<IEgressComp, ANode> nodeMap, Map<IEgressComp, IEgressComp> backLookUp)
		{
			d_nodeMap = nodeMap;
			d_backLookup = backLookUp;
		}
		
		public ANode get(IEgressComp c)
		{
			// A null component maps to no node instead of failing an assertion.
			if (c == null)
				return null;
			
			// comps maps each collected component to itself, so this returns the same object. The
			// assertion catches components that were never collected.
			IEgressComp k = d_backLookup.get(c);
			assert k != null;
			
			ANode n = d_nodeMap.get(k);
			assert n != null;
			return n;
		}
		
		/**
		 * AbstractMap builds values(), size() and get(Object) on this entry set.
		 */
		@Override
		public Set<Entry<IEgressComp, ANode>> entrySet()
		{
			return d_nodeMap.entrySet();
		}
	}
	
	// hashes a special edge, ignoring the order of its indices
	private static class BoundaryEdgeHasher implements IHasher<SpecialEdge>
	{
		@Override
		public boolean equal(SpecialEdge o1, Object o2)
		{
			if (!(o2 instanceof SpecialEdge))
				return false;
			
			SpecialEdge e2 = (SpecialEdge) o2;
			
			// Two edges are equal when they join the same pair of indices in either direction, so
			// (3,7) equals (7,3).
			return o1.i1 == e2.i1 && o1.i2 == e2.i2
					|| o1.i1 == e2.i2 && o1.i2 ==  e2.i1;
		}

		@Override
		public int hash(Object o)
		{
			if (!(o instanceof SpecialEdge))
				return o.hashCode();
			
			SpecialEdge e = (SpecialEdge) o;
			// The sum of the two indices does not depend on their order, so equal edges get equal
			// hashes. For example, (3,7) and (7,3) both hash to 10.
			return e.i1 + e.i2;
		}
	}
}
