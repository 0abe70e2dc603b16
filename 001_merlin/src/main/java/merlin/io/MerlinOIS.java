/*
 * Reads a saved model from a stream whose header carries a model version, and upgrades data
 * written in older formats into the current object model. The constructor consumes the header.
 * readModel then deserializes the MerlinData graph and applies one fix-up step per older version,
 * in ascending order. During deserialization, resolveClass redirects old class names to legacy or
 * relocated classes through a map built once per stream from the version, and resolveObject swaps
 * each legacy instance for its converted form. Converted doors, pre-17 agent exits and a shared
 * property pool carry state from deserialization into the fix-up steps, and user-facing problems
 * collect in a warning report.
 */
package merlin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.MerlinHierarchy;
import merlin.data.SequentialNameGen;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.image.ImageGroup;
import merlin.data.image.RasterImage;
import merlin.data.stat.ICurve;
import merlin.geom.IPrimProps;
import merlin.legacy.v0011.melvotra.util.LinkedIdentityHashSet;
import merlin.legacy.v0011.melvotra.util.theHashSet;
import merlin.legacy.v0011.melvotra.util.theLinkedHashSet;
import merlin.legacy.v0013.data.geom.AABox;
import merlin.legacy.v0013.data.geom.AGeom;
import merlin.legacy.v0013.data.geom.AOutlinedShape;
import merlin.legacy.v0013.data.geom.Circle;
import merlin.legacy.v0013.data.geom.CircularArc;
import merlin.legacy.v0013.data.geom.ConvexPoly;
import merlin.legacy.v0013.data.geom.Ellipse;
import merlin.legacy.v0013.data.geom.EllipticalArc;
import merlin.legacy.v0013.data.geom.FaceProp;
import merlin.legacy.v0013.data.geom.FilledShape;
import merlin.legacy.v0013.data.geom.GeneralShape;
import merlin.legacy.v0013.data.geom.Geom3D;
import merlin.legacy.v0013.data.geom.GeomMeta;
import merlin.legacy.v0013.data.geom.IGeom;
import merlin.legacy.v0013.data.geom.LineSeg2d;
import merlin.legacy.v0013.data.geom.Mesh;
import merlin.legacy.v0013.data.geom.PlanarGeom;
import merlin.legacy.v0013.data.geom.Point;
import merlin.legacy.v0013.data.geom.PolyLine2d;
import merlin.legacy.v0013.data.geom.PolyLine3d;
import merlin.legacy.v0013.data.image.BGImage;
import merlin.legacy.v0015.data.BabyNameGen;
import merlin.unitsystem.SIUS;

import melvotra.TeciIO;
import melvotra.geometry.AParametric2D;
import melvotra.geometry.IParametric2D;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg2D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.SerPathIterator;
import melvotra.geometry.SerShape;
import melvotra.geometry.Spline2D;
import melvotra.geometry.Spline3D;
import melvotra.geometry.TrimmedCurve3D;
import melvotra.geometry.nmt.AModelObj;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Vertex;
import melvotra.units.UnitDouble;
import melvotra.util.HashPool;
import melvotra.util.IdentityHashSet;
import melvotra.util.Warning;
import melvotra.util.WarningReport;
import melvotra.util.theUtil;

public class MerlinOIS extends ObjectInputStream {

	/**
	 * Model version read from the stream header; every upgrade branch below compares against it.
	 */
	private final int d_version;
	private String d_revision;
	/**
	 * Reader for the TeciIO part of the stream, asked as a fallback for class and object
	 * resolution after this class's own mappings.
	 */
	private final TeciIO d_teciio;
	/**
	 * Built lazily on the first resolveClass call by getLegacyClassMap; null until then.
	 */
	private Map<String, Class> d_legacyClassMap;
	/**
	 * One pool handed to every legacy IGeom conversion in this stream, so all conversions draw
	 * their property objects from the same pool.
	 */
	private final HashPool<IPrimProps> d_propsPool;
	/**
	 * Collects user-facing messages raised by the fix-up steps; callers read it through
	 * getWarnings after readModel.
	 */
	private final WarningReport<Warning> d_warnings;
	/**
	 * Created only for versions below 17 and filled in two places: correctPre0009LegacyRefs for
	 * versions below 9, createPre17Behaviors otherwise. It stays null for newer models.
	 */
	private Map<EgressAgent, Set<EgressDoor>> d_pre17AgentExitMap;
	/**
	 * Identity-keyed so each legacy door instance maps to exactly the door converted from it,
	 * whatever its equals method does. resolveObject fills it and correctPre0009LegacyRefs reads
	 * it.
	 */
	private Map<merlin.legacy.v0009.EgressDoor, EgressDoor> d_pre0009ConvertedDoors;


	/**
	 * Reads the header in stream order: an int version, then for version 11 and up an int TeciIO
	 * version and a revision string object. The version must be read before any object, because
	 * the legacy class map is built from it.
	 */
	public MerlinOIS(InputStream inStream) throws IOException {
		super(inStream);
		d_pre0009ConvertedDoors = new IdentityHashMap<merlin.legacy.v0009.EgressDoor, EgressDoor>();
		d_version = readInt();
		d_propsPool = new HashPool<IPrimProps>();
		d_warnings = new WarningReport<Warning>(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);
		
		//Models before version 11 store no TeciIO version and no revision string
		if (d_version < 11) {
			d_teciio = new TeciIO(1);
			d_revision = "";
		} else {
			int tecibVersion = readInt();
			d_teciio = new TeciIO(tecibVersion);
			// A missing class while reading the revision is absorbed: the revision becomes empty
			// and loading continues.
			try {
				d_revision = (String)readObject();
			} catch (ClassNotFoundException e) {
				assert(false);
				d_revision = "";
			}
		}
		// Without this call ObjectInputStream never invokes resolveObject, so no legacy instance
		// would be converted.
		enableResolveObject(true);
	}

	/**
	 * A stream that is not a MerlinOIS reports Integer.MAX_VALUE, so any "version < N" test in
	 * calling code treats it as the newest format and skips legacy handling.
	 */
	public static int getVersion(ObjectInputStream ois) {
		if (ois instanceof MerlinOIS) {
			return ((MerlinOIS)ois).getVersion();
		} else {
			return Integer.MAX_VALUE;
		}
	}


	public WarningReport<Warning> getWarnings() {
		return d_warnings;
	}


	/** Checks whether this version of Merlin code can open the file. */
	public boolean canOpenVersion() {
		return true;
	}


	/** Checks whether this version number is newer than the latest supported model version. */
	public boolean isNewer() {
		// readModel applies upgrade steps up to the version 23 check, so anything above 23 is
		// beyond what it knows how to upgrade.
		return d_version > 23;
	}


	public int getVersion() {
		return d_version;
	}


	public String getRevision() {
		return d_revision;
	}


	/** Checks whether the egress network topology needs to be reset for this version. */
	public boolean isTopologyResetNeeded() {
		// Below 9 the egress objects are rebuilt from legacy classes, as in buildLegacyClassMap
		// and resolveObject.
		return d_version < 9;
	}


	/** Reads and prepares model data from the open file. */
	public MerlinData readModel() throws IOException, ClassNotFoundException {
		// Order matters: readObject runs all class remapping and object conversion first, and each
		// fix-up step then works on already-converted objects, oldest version first.
		System.out.println("Loading model (v " + d_version + ")...");
		if (!canOpenVersion())
			throw new IOException(String.format(Intl.__("[%s] Unsupported model version."), this.getClass().getName()));

		// Must exist before readObject and before correctPre0009LegacyRefs, which puts entries
		// into it for versions below 9.
		if (d_version < 17) {
			d_pre17AgentExitMap = new IdentityHashMap<EgressAgent, Set<EgressDoor>>();
		}
		MerlinData data = (MerlinData) readObject();

		if (d_version < 4)
			correctPre0004Profiles(data);
		if (d_version < 7)
			checkPre7DoorsAndStairs(data);
		if (d_version < 9)
			correctPre0009LegacyRefs(data);
		
		// floorSortOptions is a final field, so it is set by reflection; any reflection failure
		// surfaces as an IOException with the original message.
		if (d_version < 14) {
			try {
				theUtil.assignFinalField(data, "floorSortOptions", new FloorSort());
			} catch (Exception e) {
				throw new IOException(e.getLocalizedMessage());
			}
		}
		if (d_version < 15) {
			data.rampNameGen = new SequentialNameGen(Intl.__("Ramp"), 2);
		}
		if (d_version < 16) {
			reorganizePre16Data(data);
		}
		// The behavior root is replaced with a fresh one before behaviors are derived from the
		// agents' old exit and delay data.
		if (d_version < 17) {
			data.behaviors = new BehaviorRoot();
			createPre17Behaviors(data);
		}
		if (d_version < 20) {
			data.elevators = new ElevatorRoot();
		}
		// Recomputes each elevator's nominal load from its discharge room area and the
		// simulation's elevator size factor. Models below 20 just got an empty elevator root
		// above, so for them the loop does nothing.
		if (d_version < 23) {
			double performanceFactor = data.simParams.elevatorSizeFactor;
			for (Elevator e : data.elevators.getDeepMembers(Elevator.class)) {
				double load = Elevator.getNominalLoad(e.getDischargeRoom().getArea(), performanceFactor);
				e.setNominalLoad(new UnitDouble(load, SIUS.unit(9)));
			}
		}

		//Visualization is only kept on in dev mode
		if (System.getProperty("dev") == null)
			data.simParams.showVis = false;
		
		return data;
	}

	/** Gives all occupant profiles unique names. */
	private void correctPre0004Profiles(MerlinData data) {
		//Maintain a map of profiles by name
		Map<String, OccProfile> profileByName = mapProfileNames(data.profiles);
		
		//Check profile of each agent
		for (EgressAgent agent : data.agents.getDeepMembers(EgressAgent.class)) {
			OccProfile profile = (OccProfile) agent.getProperty(EgressAgent.PROFILE);
			// The equality scan below is linear in the number of profiles and runs once for each
			// agent whose profile is missing from the tree.
			if (!data.profiles.containsDeep(profile)) {
				//Check for duplicate in active list
				OccProfile existingProfile = null;
				for (OccProfile p : data.profiles.getDeepMembers(OccProfile.class)) {
					if (profile.equals(p)) {
						existingProfile = p;
						break;
					}
				}

				if (existingProfile != null) {
					//Assign existing duplicate
					agent.setProperty(EgressAgent.PROFILE, existingProfile);
				} else {
					String origName = profile.getName();
					String nuName = origName;
					for (int count = 1; profileByName.containsKey(nuName); ++count)
						nuName = origName + count;
					profile.setName(nuName);
					data.profiles.add(profile);
					// Registering the new name keeps later agents in this same pass from picking
					// it again.
					profileByName.put(nuName, profile);
				}
			}
		}
	}
	
	
	/**
	 * Later profiles with a duplicate name overwrite earlier ones; only key presence is used by
	 * the caller.
	 */
	private Map<String, OccProfile> mapProfileNames(Composite<OccProfile> root) {
		Map<String, OccProfile> m = new HashMap<String, OccProfile>();
		for (OccProfile profile : root.getDeepMembers(OccProfile.class)) {
			m.put(profile.getName(), profile);
		}
		return m;
	}


	/**
	 * Doors with invalid geometry are repaired in place, while stairs with invalid geometry are
	 * removed from their parent group. Every affected name is reported in one warning, joined with
	 * ", ".
	 */
	private void checkPre7DoorsAndStairs(MerlinData data) {
		List<String> invalidGeometryNames = new ArrayList<String>();
		
		for (EgressDoor door : data.floors.getDeepMembers(EgressDoor.class)) {
			if (!door.getGeom().isValid()) {
				door.makeGeomValid();
				invalidGeometryNames.add(door.getName());
			}
		}
		
		// Stairs are only collected here, so the scan finishes before any removal changes the
		// tree.
		List<EgressStair> invalidStairs = new ArrayList<EgressStair>();
		for (EgressStair stair : data.floors.getDeepMembers(EgressStair.class)) {
			if (!stair.getGeom().isValid()) {
				invalidStairs.add(stair);
				invalidGeometryNames.add(stair.getName());
			}			
		}
		
		for (EgressStair stair : invalidStairs) {
			Composite<AEgressComp> parent = findParent(data.floors, stair);
			// A stair whose parent cannot be found stays in place but is still named in the
			// warning.
			if (parent != null)
				parent.remove(stair);
		}
		
		if (!invalidGeometryNames.isEmpty()) {
			String names = "";
			for (int i = 0; i < invalidGeometryNames.size(); ++i) {
				if (i > 0)
					names += ", ";
				names += invalidGeometryNames.get(i);
			}
			final String fmt = Intl.__("Some objects had invalid geometry: %s");
			final String msg = String.format(fmt, names);
			final String detail = Intl.__("These objects may have been deleted.  Please check.");
			d_warnings.addWarning(new Warning(msg, detail));
		}
	}


	/** Find parent of the object, via simple recursive search. */
	@SuppressWarnings("unchecked")
	private Composite findParent(Composite parent, EgressStair stair) {
		if (parent.contains(stair))
			return parent;
		
		for (Iterator<Composite> it = parent.getMembers(Composite.class).iterator(); it.hasNext();) {
			Composite test = it.next();
			Composite result = findParent(test, stair);
			if (result != null)
				return result;
		}
		return null;
	}


	/**
	 * For versions below 9 an agent's exit could be a legacy door. Such references are turned into
	 * the converted door recorded by resolveObject and stored as a one-element exit set for
	 * createPre17Behaviors. The exit object is cleared on the agent whatever its type.
	 */
	private void correctPre0009LegacyRefs(MerlinData data) {
		//Map egress agent exits
		for (EgressAgent agent : data.agents.getDeepMembers(EgressAgent.class)) {
			Object exitObj = agent.getAndClearPre9ExitObj();
			if (exitObj instanceof merlin.legacy.v0009.EgressDoor) {
				//Discharge was a legacy door
				EgressDoor dest = d_pre0009ConvertedDoors.get(exitObj);
				assert(dest != null);
				d_pre17AgentExitMap.put(agent, Collections.singleton(dest));
			}
		}
	}
	
	
	@SuppressWarnings("unchecked")
	private void reorganizePre16Data(MerlinData data) {
		Set<Composite<? extends ICompElement>> emptyGroups = findEmptyGroups(data.floors);
		
		//Floors themselves are never deleted
		emptyGroups.addAll(data.floors.getMembers(Floor.class));
		
		// The parent map is built before anything moves, because the moves below look up each
		// item's original parent and path in it.
		MerlinHierarchy h = constructHierarchy(data.floors);
		
		List<RasterImage> rasters = new ArrayList<RasterImage>(data.floors.getDeepMembers(RasterImage.class));
		if (!rasters.isEmpty()) {
			//Move images to new group in scene geom
			ImageGroup imgroup = new ImageGroup();
			// The new image group goes in at index 0 of the scene geometry.
			data.sceneGeom.insert(Arrays.asList(imgroup), 0);
			for (RasterImage raster : rasters) {
				Composite<RasterImage> parent = (Composite<RasterImage>) h.getParent(raster);
				parent.remove(raster);
				imgroup.add(raster);
			}
		}
		
		// Shared across all imported geometries, so items from the same original group land in the
		// same copied group and not in duplicates.
		IdentityHashMap<Composite, Composite> groupCopyMap = new IdentityHashMap<Composite, Composite>();
		List<ImportedGeom> geoms = new ArrayList<ImportedGeom>(data.floors.getDeepMembers(ImportedGeom.class));
		for (ImportedGeom geom : geoms) {
			Object[] parents = h.getPath(geom);
			// A path of two or fewer entries means the geometry is not inside a subgroup below a
			// floor, so it stays where it is.
			if (parents.length <= 2)
				continue;

			assert(parents[0] == data.floors && parents[1] instanceof Floor);

			//Copy parents in structure under a new root in scene geometry
			parents = Arrays.copyOfRange(parents, 2, parents.length - 1);
			Composite containingComp = copyGroups(parents, data.sceneGeom, groupCopyMap);
			
			Composite parentGroup = (Composite)h.getParent(geom);
			parentGroup.remove(geom);
			containingComp.add(geom);
		}

		//Remove old now-empty groups (delete originals now that data is copied)
		delEmptyGroups(data.floors, emptyGroups);
		
		//WARNING: Inform user of changes
		if (!rasters.isEmpty() || !geoms.isEmpty()) {
			d_warnings.addWarning(
				new Warning(
					Intl.__("All imported data is now stored in the \"Imported Geometry\" group."),
					Intl.__("Imported data and background images have been moved.")
				)
			);
		}
	}
	

	@SuppressWarnings("unchecked")
	private static Composite copyGroups(Object[] parents, Composite sceneGeom, Map<Composite, Composite> map) {
		Composite root = sceneGeom;
		for (Object parentObj : parents) {
			Composite parent = (Composite)parentObj;
			Composite sceneElem = map.get(parent);
			if (sceneElem == null) {
				sceneElem = new GeomComposite<>(parent.getName());
				map.put(parent, sceneElem);
				root.add(sceneElem);
			}
			root = sceneElem;
		}
		return root;
	}


	private static MerlinHierarchy constructHierarchy(Composite<? extends ICompElement> comp) {
		MerlinHierarchy h = new MerlinHierarchy();
		constructHierarchy(comp, h);
		return h;
	}
	/**
	 * Registers each composite's direct members under it, then recurses into member composites so
	 * the whole tree is covered.
	 */
	private static void constructHierarchy(Composite<? extends ICompElement> comp, MerlinHierarchy h) {
		h.addAllToHierarchy(comp, comp.getMembers());
		for (Iterator<?> it = comp.getMembers(Composite.class).iterator(); it.hasNext();)
			constructHierarchy((Composite)it.next(), h);
	}


	/** Prunes groups that are empty, without considering groups that should be excluded. */
	@SuppressWarnings("unchecked")
	private static void delEmptyGroups(Composite<? extends ICompElement> root, Set<Composite<? extends ICompElement>> excludeGroups) {
		// Subgroups are pruned before their parent is tested, so a group emptied only by this
		// pruning is removed in the same pass. Removals wait until the loop ends so the member
		// list is not changed while it is being walked.
		List<Composite> badComps = new ArrayList<Composite>();
		for (Iterator<Composite> it = root.getMembers(Composite.class).iterator(); it.hasNext();) {
			Composite comp = it.next();
			delEmptyGroups(comp, excludeGroups);
			if (comp.isEmpty() && !excludeGroups.contains(comp))
				badComps.add(comp);
		}
		for (Composite comp : badComps)
			root.remove(comp);
	}
	
	
	@SuppressWarnings("unchecked")
	private static Set<Composite<? extends ICompElement>> findEmptyGroups(Composite<? extends ICompElement> root) {
		// An identity set, so distinct groups that compare equal are still tracked one by one.
		Set<Composite<? extends ICompElement>> emptyGroups = new IdentityHashSet<Composite<? extends ICompElement>>();
		for (Composite<? extends ICompElement> comp : root.getDeepMembers(Composite.class)) {
			if (comp.isEmpty())
				emptyGroups.add(comp);
		}
		return emptyGroups;
	}


	/**
	 * Gives every agent a Behavior built from its old exit doors and its profile's delay curve.
	 * Agents with the same exit set and delay share one Behavior, and new ones are added to the
	 * behavior root.
	 */
	private void createPre17Behaviors(MerlinData data) {
		if (d_version >= 9) { //d_pre17AgentExitMap not filled yet
			for (EgressAgent agent : data.agents.getDeepMembers(EgressAgent.class)) {
				//Retrieve exit doors from agent
				Set<EgressDoor> testSet = agent.getAndClearPre17Exits();
				d_pre17AgentExitMap.put(agent, testSet);
			}
		}
		
		//Determine behaviors
		Map<BehaviorKey, Behavior> behaviors = new HashMap<BehaviorKey, Behavior>();
		// When two behaviors share a key, the first one found is kept.
		for (Behavior b : data.behaviors.getDeepMembers(Behavior.class)) {
			BehaviorKey key = new BehaviorKey(b.getExits(), b.getInitialDelay());
			if (!behaviors.containsKey(key))
				behaviors.put(key, b);
		}
		
		String delayKey = "OccProfile.DELAY";
				
		//Add behaviors to Merlin data structure
		for (EgressAgent agent : data.agents.getDeepMembers(EgressAgent.class)) {
			Set<EgressDoor> doors = d_pre17AgentExitMap.get(agent);
			// An agent with no recorded exits gets the empty set, which leads to the "Goto Any
			// Exit" behavior.
			if (doors == null)
				doors = Collections.emptySet();
			// Reads the delay under a fixed string key and casts it to ICurve.
			ICurve delay = (ICurve)agent.getProfile().getProperty(delayKey);
			BehaviorKey key = new BehaviorKey(doors, delay);
			Behavior b = behaviors.get(key);
			if (b == null) {
				//Create new behavior
				String name;
				// The name follows the door count. For example, a single door named "Exit A" gives
				// "Goto Exit A", and two or more doors give "Goto Exits".
				if (doors.isEmpty())
					name = Intl.__("Goto Any Exit");
				else if (doors.size() == 1)
					name = String.format(Intl.__("Goto %s"), doors.iterator().next().getName());
				else
					name = Intl.__("Goto Exits");
				b = new Behavior(name, doors, delay);
				behaviors.put(key, b);
				data.behaviors.add(b);
			}
			agent.setBehavior(b);
		}

	}
	
	
	@Override
	protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		String legacyName = desc.getName();
		Class legacyClass = null;
		
		//Correct serialVersionUID of image groups
		if (legacyName.equals(ImageGroup.class.getName()) && desc.getSerialVersionUID() == -4652532199843815353L) {
			try {
				theUtil.assignFinalField(desc, "suid", 9212342643049677319L);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		if ( (legacyClass = getLegacyClassMap().get(legacyName)) != null )
			return legacyClass;

		if ( (legacyClass = d_teciio.resolveClass(desc)) != null)
			return legacyClass;

		return super.resolveClass(desc);
	}

	/**
	 * Built only once per stream and later served from the cached field; it relies on d_version
	 * already being read.
	 */
	protected Map<String, Class> getLegacyClassMap() {
		if (d_legacyClassMap == null) {
			d_legacyClassMap = buildLegacyClassMap(d_version);
		}
		return d_legacyClassMap;
	}
	
	
	/**
	 * Blocks run from the highest version threshold down, so when a name appears in more than one
	 * block the older mapping overwrites the newer one. For example, at version 8 both the "< 15"
	 * and "< 9" blocks map "merlin.data.EgressDoor", and the v0009 legacy class wins.
	 */
	private static Map<String, Class> buildLegacyClassMap(int version) {
		HashMap<String, Class> m = new HashMap<String, Class>();
		
		if (version < 15) {
			mapLegName(m, "merlin.data.Floor", Floor.class);
			mapLegName(m, "merlin.data.FloorComposite", FloorComposite.class);
			mapLegName(m, "merlin.data.FloorSort", FloorSort.class);

			mapLegName(m, "merlin.data.ConstOccCount", ConstOccCount.class);
			mapLegName(m, "merlin.data.EgressAgent", EgressAgent.class);
			mapLegName(m, "merlin.data.EgressAgentComp", EgressAgentComp.class);
			mapLegName(m, "merlin.data.OccArea", OccArea.class);
			mapLegName(m, "merlin.data.OccAreaMgr", OccAreaMgr.class);
			mapLegName(m, "merlin.data.OccLocation", OccLocation.class);
			mapLegName(m, "merlin.data.OccProfile", OccProfile.class);
			mapLegName(m, "merlin.data.OccProfile$Custom", OccProfile.Custom.class);
			mapLegName(m, "merlin.data.OccProfileComp", OccProfileComp.class);

			mapLegName(m, "merlin.data.AEgressComp", AEgressComp.class);
			mapLegName(m, "merlin.data.EgressDoor", EgressDoor.class);
			mapLegName(m, "merlin.data.EgressRoom", EgressRoom.class);
			mapLegName(m, "merlin.data.EgressStair", merlin.legacy.v0015.data.EgressStair.class);

			mapLegName(m, "merlin.data.BabyNameGen", BabyNameGen.class);
		}
		
		if (version < 13) {
			mapLegName(m, "merlin.data.geom.AABox", AABox.class);
			mapLegName(m, "merlin.data.geom.AGeom", AGeom.class);
			mapLegName(m, "merlin.data.geom.AOutlinedShape", AOutlinedShape.class);
			mapLegName(m, "merlin.data.geom.Circle", Circle.class);
			mapLegName(m, "merlin.data.geom.CircularArc", CircularArc.class);
			mapLegName(m, "merlin.data.geom.ConvexPoly", ConvexPoly.class);
			mapLegName(m, "merlin.data.geom.Ellipse", Ellipse.class);
			mapLegName(m, "merlin.data.geom.EllipticalArc", EllipticalArc.class);
			mapLegName(m, "merlin.data.geom.FaceProp", FaceProp.class);
			mapLegName(m, "merlin.data.geom.FilledShape", FilledShape.class);
			mapLegName(m, "merlin.data.geom.GeneralShape", GeneralShape.class);
			mapLegName(m, "merlin.data.geom.Geom3D", Geom3D.class);
			mapLegName(m, "merlin.data.geom.GeomMeta", GeomMeta.class);
			mapLegName(m, "merlin.data.geom.LineSeg2d", LineSeg2d.class);
			mapLegName(m, "merlin.data.geom.Mesh", Mesh.class);
			mapLegName(m, "merlin.data.geom.Mesh$FaceSet", Mesh.FaceSet.class);
			mapLegName(m, "merlin.data.geom.PlanarGeom", PlanarGeom.class);
			mapLegName(m, "merlin.data.geom.Point", Point.class);
			mapLegName(m, "merlin.data.geom.PolyLine2d", PolyLine2d.class);
			mapLegName(m, "merlin.data.geom.PolyLine3d", PolyLine3d.class);
			
			mapLegName(m, "merlin.data.image.BGImage", BGImage.class);
			mapLegName(m, "merlin.data.image.RasterImage", merlin.legacy.v0013.data.image.RasterImage.class);
		}

		if (version < 11) {
			mapLegName(m, "melvotra.util.theHashSet", theHashSet.class);
			mapLegName(m, "melvotra.util.theLinkedHashSet", theLinkedHashSet.class);
			mapLegName(m, "melvotra.util.LinkedIdentityHashSet", LinkedIdentityHashSet.class);
		}
		
		if (version < 10) {
			mapLegName(m, "merlin.geom.AParametric2D", AParametric2D.class);
			mapLegName(m, "merlin.geom.IParametric2D", IParametric2D.class);
			mapLegName(m, "merlin.geom.IParametric3D", IParametric3D.class);
			mapLegName(m, "merlin.geom.LineSeg2D", LineSeg2D.class);
			mapLegName(m, "merlin.geom.LineSeg3D", LineSeg3D.class);
			mapLegName(m, "merlin.data.geom.SerPathIterator", SerPathIterator.class);
			mapLegName(m, "merlin.data.geom.SerPathIterator$PathSegment", SerPathIterator.PathSegment.class);
			mapLegName(m, "merlin.data.geom.SerShape", SerShape.class);
			mapLegName(m, "merlin.geom.Spline2D", Spline2D.class);
			mapLegName(m, "merlin.geom.Spline2D$Cubic", Spline2D.Cubic.class);
			mapLegName(m, "merlin.geom.Spline2D$Quadratic", Spline2D.Quadratic.class);
			mapLegName(m, "merlin.geom.Spline3D", Spline3D.class);
			mapLegName(m, "merlin.geom.Spline3D$Cubic", Spline3D.Cubic.class);
			mapLegName(m, "merlin.geom.Spline3D$Quadratic", Spline3D.Quadratic.class);
			mapLegName(m, "merlin.geom.TrimmedCurve3D", TrimmedCurve3D.class);
			mapLegName(m, "merlin.geom.nmt.AModelObj", AModelObj.class);
			mapLegName(m, "merlin.geom.nmt.Edge", Edge.class);
			mapLegName(m, "merlin.geom.nmt.EdgeUse", EdgeUse.class);
			mapLegName(m, "merlin.geom.nmt.Face", Face.class);
			mapLegName(m, "merlin.geom.nmt.FaceLoop", FaceLoop.class);
			mapLegName(m, "merlin.geom.nmt.Model", Model.class);
			mapLegName(m, "merlin.geom.nmt.Model$Group", Model.Group.class);
			mapLegName(m, "merlin.geom.nmt.Vertex", Vertex.class);
		}
		
		//Data model prior to v9

		if (version < 9) {
			//Merlin egress object hierarchy
			mapLegName(m, "merlin.data.OccLocation", merlin.legacy.v0009.OccLocation.class);
			mapLegName(m, "merlin.data.AEgressComp", merlin.legacy.v0009.AEgressComp.class);
			mapLegName(m, "merlin.data.EgressDoor", merlin.legacy.v0009.EgressDoor.class);
			mapLegName(m, "merlin.data.EgressRoom", merlin.legacy.v0009.EgressRoom.class);
			mapLegName(m, "merlin.data.EgressStair", merlin.legacy.v0009.EgressStair.class);
		}
		
		if (version < 1) {
			//Merlin alpha data model
			mapLegName(m, "merlin.data.MerlinData", merlin.legacy.valpha.MerlinData.class);
		}
		
		return m;
	}


	/**
	 * Also maps the array form "[L<name>;", so serialized arrays of a legacy type resolve to
	 * arrays of the mapped class. If that array class cannot be loaded, the error is printed and
	 * only the plain name is mapped.
	 */
	private static void mapLegName(Map<String, Class> m, String legacyName, Class currentClass) {
		m.put(legacyName, currentClass);
		try {
			Class cls = Class.forName("[L" + currentClass.getName() + ';');
			m.put("[L" + legacyName + ';', cls);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}


	@Override
	protected Object resolveObject(Object obj) throws IOException {
		if (obj instanceof merlin.legacy.valpha.MerlinData)
			return ((merlin.legacy.valpha.MerlinData)obj).fromLegacy();
		
		if (obj instanceof merlin.legacy.v0009.OccLocation) {
			//Resolve new instance, based on model object fixed to occupant number reference
			merlin.legacy.v0009.OccLocation lroc = (merlin.legacy.v0009.OccLocation)obj;
			return lroc.fromLegacy();
		} else if (obj instanceof merlin.legacy.v0009.AEgressComp) {
			//Resolve new instance, based on our abstract fixes
			merlin.legacy.v0009.AEgressComp lcomp = (merlin.legacy.v0009.AEgressComp)obj;
			IEgressComp comp = lcomp.fromLegacy();

			//Post-conversion data
			if (obj instanceof merlin.legacy.v0009.EgressDoor) {
				d_pre0009ConvertedDoors.put((merlin.legacy.v0009.EgressDoor)obj, (EgressDoor)comp);
			}
			return comp;
		} else if (obj instanceof theLinkedHashSet) {
			merlin.legacy.v0011.melvotra.util.theLinkedHashSet m = (theLinkedHashSet)obj;
			return m.convert();
		} else if (obj instanceof theHashSet) {
			merlin.legacy.v0011.melvotra.util.theHashSet m = (theHashSet)obj;
			return m.convert();
		} else if (obj instanceof LinkedIdentityHashSet) {
			merlin.legacy.v0011.melvotra.util.LinkedIdentityHashSet m = (LinkedIdentityHashSet)obj;
			return m.convert();
		} else if (obj instanceof IGeom) {
			IGeom old = (IGeom)obj;
			return old.fromLegacy(d_propsPool);
		} else if (obj instanceof merlin.legacy.v0015.data.EgressStair) {
			merlin.legacy.v0015.data.EgressStair old = (merlin.legacy.v0015.data.EgressStair)obj;
			return old.fromLegacy();
		} else if (obj instanceof BabyNameGen) {
			System.err.println("Found a BabyNameGen");
			BabyNameGen old = (BabyNameGen)obj;
			return old.fromLegacy();
		}
		
		// For versions below 19 the mesh's fixed copy is used only if it reports the same
		// primitive count as the original for the same argument. Otherwise the original mesh is
		// passed on to the TeciIO reader.
		if (d_version < 19 && obj instanceof melvotra.geometry.objs.Mesh) {
			
			melvotra.geometry.objs.Mesh m = (melvotra.geometry.objs.Mesh)obj;
			melvotra.geometry.objs.Mesh m2 = m.fix();
			if (m.getNumPrims(7) == m2.getNumPrims(7)) {
				return m2;
			} else {
				System.err.println("Could not apply Mesh fix.");
				m.fix();
			}
			
		}
		
		return d_teciio.resolveObject(obj);
	}
	
	/**
	 * Value key grouping agents by exit door set and delay curve. Equality uses Set.equals, so
	 * door order does not matter, and hashCode sums the hashes of the same two fields, which keeps
	 * it consistent with equals.
	 */
	private static class BehaviorKey {
		
		
		public final Set<EgressDoor> exits;
		public final ICurve delay;
		
		
		public BehaviorKey(Set<EgressDoor> exits, ICurve delay) {
			this.exits = exits;
			this.delay = delay;
		}
		
		
		@Override
		public int hashCode() {
			return 2244410 + exits.hashCode() + delay.hashCode();
		}
		
		@Override
		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (!(o instanceof BehaviorKey))
				return false;
			
			BehaviorKey other = (BehaviorKey) o;
			return (this.exits.equals(other.exits) && this.delay.equals(other.delay));
		}
	}
	
}
