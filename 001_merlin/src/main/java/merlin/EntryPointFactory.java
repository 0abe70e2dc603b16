/*
 * Builds and caches, for each data class, an EntryPoint bundle of small function objects that the
 * tree view, the model view and the delete logic call to name, decorate, check, hide and remove
 * data objects. The static block first registers a fallback Func for every FuncType. It then
 * registers Funcs keyed by a class or interface and a FuncType. Last, it calls get for each
 * registered class. get(Class) resolves each FuncType through findFunc, which searches the class,
 * its superclass chain and its interfaces before falling back to the default, and stores the
 * resulting EntryPoint so that later calls return the same one. Several registered Funcs delegate
 * to the entry point of a superclass or of child objects, so calling them can reach back into get.
 */
package merlin;

import static merlin.Intl.__;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import merlin.EntryPoint.Action;
import merlin.EntryPoint.Func;
import merlin.EntryPoint.Getter;
import merlin.EntryPoint.Setter;
import merlin.actions.RenameAction;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IDisablable;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.SimError;
import merlin.data.egress.SimError.Level;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.IElevatorComp;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;
import merlin.data.image.RasterImage;
import merlin.gui.guiUtil;
import merlin.mv.MVEntryPoint;
import merlin.mv.ModelView;
import merlin.mv.displays.AgentDispMgr;
import merlin.mv.displays.BehaviorActionDispMgr;
import merlin.mv.displays.FloorDispMgr;
import merlin.mv.displays.GeomDispMgr;
import merlin.mv.displays.IMerlinDispMgr;
import merlin.mv.displays.ImageDispMgr;
import merlin.mv.displays.scenefinders.DefSceneFinder;
import merlin.mv.displays.scenefinders.DescendentSceneFinder;
import merlin.treeview.TVEntryPoint;

import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;

/**
 * All state is static. Registrations happen only in the static block, and that block builds entry
 * points only after every registration is in place, so every built EntryPoint sees the complete
 * set of Funcs.
 */
public class EntryPointFactory
{
    /**
     * Cache of built entry points keyed by exact class. Its insertion order is the order in which
     * entries were built, and getAll exposes that order. It is written only inside the
     * synchronized get.
     */
    private static final Map<Class, EntryPoint> s_entryPoints
        = new LinkedHashMap<Class, EntryPoint>();
    
    /**
     * Registrations keyed by a pair of class or interface and FuncType. findFuncHelper looks up
     * with a freshly built Pair, so matching relies on Pair comparing by value. A repeated key
     * replaces the earlier Func.
     */
    private static final Map<Pair<Class, FuncType>, Func> s_funcs
        = new LinkedHashMap<Pair<Class, FuncType>, Func>();
    
    /**
     * One fallback Func per FuncType. The static block fills all eighteen constants, so findFunc
     * never returns null.
     */
    private static final Map<FuncType, Func> s_defaults
        = new HashMap<FuncType, Func>();

    // Icons
    public static Icon occupantIcon = guiUtil.loadMerlinIcon("occupant16.png", 16);
    /**
     * Every icon is loaded at 16 pixels during class initialization. Each must stay declared above
     * the static block, because registerIcon reads it there and captures it in a ConstantGetter.
     */
    public static Icon occupantGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16);
    public static Icon occupantProfileIcon = guiUtil.loadMerlinIcon("occ_profile16.png", 16);
    public static Icon floorIcon = guiUtil.loadMerlinIcon("floor16.png", 16);
    public static Icon stairsIcon = guiUtil.loadMerlinIcon("stairs216.png", 16);
    public static Icon exitIcon = guiUtil.loadMerlinIcon("exit16.png", 16);
    public static Icon doorIcon = guiUtil.loadMerlinIcon("door216.png", 16);
    public static Icon rampIcon = guiUtil.loadMerlinIcon("ramp16.png", 16);
    public static Icon roomIcon = guiUtil.loadMerlinIcon("openrect16.png", 16);
    public static Icon importedGeometry2DIcon = guiUtil.loadMerlinIcon("2Dgeometry16.png", 16);
    public static Icon importedGeometry3DIcon = guiUtil.loadMerlinIcon("block16_2.gif", 16);
    public static Icon importedGeometryGroupIcon = guiUtil.loadMerlinIcon("composite16.png", 16);
    public static Icon floorGroupIcon = guiUtil.loadMerlinIcon("mesh16.png", 16);
    public static Icon backgroundImageIcon = guiUtil.loadMerlinIcon("backgroundImage16.gif", 16);
    public static Icon blankIcon = guiUtil.loadMerlinIcon("blank16.png", 16);
    public static Icon behaviorIcon = guiUtil.loadMerlinIcon("script16.png", 16);
    public static Icon gotoIcon = guiUtil.loadMerlinIcon("flag16.png", 16);
    public static Icon waitIcon = guiUtil.loadMerlinIcon("clock16.png", 16);
    public static Icon elevatorIcon = guiUtil.loadMerlinIcon("elevator16.png", 16);

    // Fonts
    private static final Font s_plain = new Font("Sans Serif", Font.PLAIN, 11);
    /**
     * The plain font is read by the TV_GetBaseFont default in the static block, so these font
     * fields must be initialized before that block runs, which their position guarantees.
     */
    private static final Font s_bold = new Font("Sans Serif", Font.BOLD, 11);
    private static final Font s_italic = new Font("Sans Serif", Font.ITALIC, 11);
    /**
     * Derived from s_italic, so it must be declared after s_italic.
     */
    private static final Font s_italicBold = s_italic.deriveFont(Font.BOLD);
    

    ////////////////////////////////
    // General
    
    static
    {
        // Create default entry points.
        registerDefault(FuncType.CheckDelete, new NullAction<IMerlinObj, Exception, Set<? extends IMerlinObj>>(null));
        // The defaults give neutral answers. There is no delete veto (a null exception), no extra
        // delete objects, and delete reports false. An object is not an auto-delete group and is
        // visible. It has no errors, an empty name, cannot be renamed and has no icon. Its font is
        // plain; it is enabled and not forced to expand. It is a leaf, with no children and no
        // display managers.
        registerDefault(FuncType.GetOtherDeleteObjs, new ConstantGetter<IMerlinObj, Collection<? extends IMerlinObj>>(Collections.<IMerlinObj>emptyList()));
        registerDefault(FuncType.Delete, new NullAction<IMerlinObj, Boolean, Object>(false));
        registerDefault(FuncType.IsAutoDeleteGroup, new ConstantGetter<IMerlinObj, Boolean>(false));
        registerDefault(FuncType.IsVisible, new ConstantGetter<IMerlinObj, Boolean>(true));
        registerDefault(FuncType.SetVisible, new NullSetter<IMerlinObj, Boolean>());
        registerDefault(FuncType.TV_GetErrors, new ConstantGetter<IMerlinObj, Collection<SimError>>(Collections.<SimError>emptyList()));
        registerDefault(FuncType.TV_GetName, new ConstantGetter<IMerlinObj, String>(""));
        registerDefault(FuncType.TV_SetName, new NullSetter<IMerlinObj, String>());
        registerDefault(FuncType.TV_CanRename, new ConstantGetter<IMerlinObj, Boolean>(false));
        registerDefault(FuncType.TV_GetIcon, new ConstantGetter<IMerlinObj, Icon>(null));
        registerDefault(FuncType.TV_GetBaseFont, new ConstantGetter<IMerlinObj, Font>(s_plain));
        registerDefault(FuncType.TV_IsVisible, new ConstantGetter<IMerlinObj, Boolean>(true));
        registerDefault(FuncType.TV_IsEnabled, new ConstantGetter<IMerlinObj, Boolean>(true));
        registerDefault(FuncType.TV_GetForcedAutoexpand, new ConstantGetter<IMerlinObj, Boolean>(false));
        registerDefault(FuncType.TV_IsLeaf, new ConstantGetter<IMerlinObj, Boolean>(true));
        registerDefault(FuncType.TV_GetChildren, new ConstantGetter<IMerlinObj, Collection<? extends IMerlinObj>>(Collections.<ICompElement>emptyList()));
        // Unlike MVMgrConstructor, this default returns one shared empty list for every object and
        // creates nothing.
        registerDefault(FuncType.MV_ConstructManagers, new NullAction<IMerlinObj, Collection<? extends IMerlinDispMgr>, ModelView>(Collections.<IMerlinDispMgr>emptyList()));
        
        // MerlinData
        register(MerlinData.class, FuncType.TV_GetErrors, new Getter<MerlinData, Collection<? extends SimError>>()
            {
                // Collects the errors of each top-level child, each resolved through that child's
                // own entry point, so the data set reports the concatenation of its models'
                // errors.
                public Collection<? extends SimError> get(MerlinData merlinData, MerlinData object)
                {
                    List<SimError> errors = new ArrayList<SimError>();
                    for (IMerlinObj model : merlinData.getChildren())
                        errors.addAll(EntryPointFactory.get(model).tvEntryPoint.getErrors(merlinData, model));
                    return errors;
                }
            });
        
        // Naming
        register(INamed.class, FuncType.TV_GetName, new Getter<INamed, String>()
            {
                public String get(MerlinData merlinData, INamed object)
                {
                    return object.getName();
                }
            });
        register(INamed.class, FuncType.TV_SetName, new Setter<INamed, String>()
            {
                // The rename goes through RenameAction.rename with a one-element list instead of
                // setting the name on the object directly.
                public void set(MerlinData merlinData, INamed object, String name)
                {
                    RenameAction.rename(merlinData, Arrays.<INamed>asList(object), name);
                }
            });
        register(INamed.class, FuncType.TV_CanRename, new Getter<INamed, Boolean>()
            {
                // Every INamed object can be renamed unless a registration nearer its class
                // overrides this.
                public Boolean get(MerlinData merlinData, INamed object)
                {
                    return true;
                }
            });
        
        // Disabled
        register(IDisablable.class, FuncType.TV_IsEnabled, new Getter<IDisablable, Boolean>()
            {
                public Boolean get(MerlinData merlinData, IDisablable object)
                {
                    return object.isEnabled();
                }
            });
        
        // Children
        register(IMerlinObj.class, FuncType.TV_GetChildren, new Getter<IMerlinObj, Collection<? extends IMerlinObj>>()
            {
                // Replaces the empty default for every IMerlinObj, so tree children come straight
                // from the object's own getChildren.
                public Collection<? extends IMerlinObj> get(MerlinData merlinData, IMerlinObj object)
                {
                    return object.getChildren();
                }
            });
        register(IMerlinObj.class, FuncType.TV_IsLeaf, new Getter<IMerlinObj, Boolean>()
            {
                public Boolean get(MerlinData merlinData, IMerlinObj object)
                {
                    // A node is a leaf exactly when its child collection is empty, which keeps
                    // TV_IsLeaf consistent with TV_GetChildren.
                    return object.getChildren().isEmpty();
                }
            });

        
        ////////////////////////////////
        // Occupant profiles
        
        // Prevent these from being deleted. Need >= 1 at all times
        registerIcon(OccProfile.class, occupantProfileIcon);
        register(OccProfile.class, FuncType.CheckDelete, new Action<OccProfile, Exception, Set<? extends IMerlinObj>>()
            {
                public Exception perform(MerlinData merlinData, OccProfile target,
                    Set<? extends IMerlinObj> arg)
                {
                    // arg is the whole set being deleted. Returning an exception vetoes the delete
                    // and returning null allows it. With profiles A and B, deleting {A} passes and
                    // deleting {A, B} fails. If the profile group were empty, containsAll of an
                    // empty collection is true, so every profile delete would be refused.
                    if (arg.containsAll(merlinData.profiles.getMembers()))
                        return new Exception(Intl.__("You must have at least one profile defined at all times."));
                    return null;
                }
            });
        registerIcon(OccProfileComp.class, occupantProfileIcon);

        ////////////////////////////////
        // Most geometry and occupants
        
        // EntryPointFactory registration for most ICompElement implementors
        register(ICompElement.class, FuncType.Delete, new Action<ICompElement, Boolean, Object>()
            {
                // Removes the element from its parent in the hierarchy. If the parent is null or
                // not a Composite, it returns false and changes nothing. Otherwise the result is
                // whatever Composite.remove reports.
                public Boolean perform(MerlinData merlinData, ICompElement target, Object arg)
                {
                    Object parent = merlinData.hierarchy.getParent(target);
                    if (!(parent instanceof Composite))
                        return false;
                    return ((Composite)parent).remove(target);
                }
            });
        register(ICompElement.class, FuncType.IsVisible, new Getter<ICompElement, Boolean>()
            {
                // Combines the stored VISIBILITY property with the display filter. The property
                // counts as true when unset or not a Boolean. An element the filter matches counts
                // as hidden even when its property is true.
                public Boolean get(MerlinData merlinData, ICompElement target)
                {
                    Object obj = target.getProperty(MerlinData.VISIBILITY);
                    return (obj instanceof Boolean ? (Boolean)obj : true)
                        && !(merlinData.displayFilter.filter(target));
                }
            });
        register(ICompElement.class, FuncType.SetVisible, new Setter<ICompElement, Boolean>()
            {
                public void set(MerlinData merlinData, ICompElement target, Boolean arg)
                {
                    // Stores the flag as a property. A null arg leaves the property non-Boolean,
                    // which the visibility getters read as visible.
                    target.setProperty(MerlinData.VISIBILITY, arg);
                }
            });
        register(ICompElement.class, FuncType.TV_IsVisible, new Getter<ICompElement, Boolean>()
            {
                public Boolean get(MerlinData merlinData, ICompElement target)
                {
                    // Same property check as IsVisible but without the display filter, so the tree
                    // reflects only the stored flag.
                    Object obj = target.getProperty(MerlinData.VISIBILITY);
                    return (obj instanceof Boolean ? (Boolean)obj : true);
                }
            });

        // Composites need to tally up other delete objects
        register(Composite.class, FuncType.GetOtherDeleteObjs,
            new Getter<Composite, Collection<? extends IMerlinObj>>()
            {
                // Composites have no deletion extras of their own. They gather the extras of each
                // child, for example the occupants and waypoints of rooms, into one collection.
                public Collection<? extends IMerlinObj> get(MerlinData merlinData,
                    Composite composite)
                {
                    // One set is shared across all children and passed into each child's
                    // EntryPoint.getOtherDeleteObjs, so the extras of every child end up in a
                    // single collection.
                    LinkedIdentityHashSet<IMerlinObj> objs = new LinkedIdentityHashSet<IMerlinObj>();
                    for (Object _obj : composite.getChildren())
                    {
                        // Children are iterated as Object and cast, so a child that is not an
                        // IMerlinObj throws ClassCastException here.
                        IMerlinObj obj = (IMerlinObj)_obj;
                        EntryPointFactory.get(obj).getOtherDeleteObjs(merlinData, objs, obj);
                    }
                    return objs;
                }
            });
        
        // Generic ICompElement Composite
        register(Composite.class,
            FuncType.TV_GetErrors, new Getter<Composite, Collection<? extends SimError>>()
            {
                public Collection<? extends SimError> get(MerlinData merlinData, Composite cmp)
                {
                    // Rolls all member errors into at most two summary errors, one MODERATE and
                    // one CRITICAL, each carrying its count and its cause objects.
                    int numModerate = 0;
                    int numCritical = 0;
                    List<IMerlinObj> modErrorObjs = new ArrayList<IMerlinObj>();
                    List<IMerlinObj> critErrorObjs = new ArrayList<IMerlinObj>();
                    for (ICompElement obj : (Collection<ICompElement>) cmp.getMembers(ICompElement.class))
                    {
                        Collection<? extends SimError> errors 
                            = EntryPointFactory.get(obj).tvEntryPoint.getErrors(merlinData, obj);
                        for (SimError error : errors)
                        {
                            // Nested composites report CompositeSimErrors, so their errorCount is
                            // added instead of 1. For example, a child group summarizing 3
                            // moderate errors plus a member with 1 moderate error gives
                            // numModerate = 4.
                            int n = error instanceof CompositeSimError ? ((CompositeSimError)error).errorCount : 1;
                            // Only CRITICAL is counted as critical; every other level falls into
                            // the moderate tally.
                            if (error.level == SimError.Level.CRITICAL)
                            {
                                numCritical += n;
                                critErrorObjs.addAll(error.causeObjs);
                            }
                            else
                            {
                                numModerate += n;
                                modErrorObjs.addAll(error.causeObjs);
                            }
                        }
                    }
                    
                    // When no member has an error, the composite reports an empty list rather than
                    // zero-count summaries.
                    if (numModerate > 0 || numCritical > 0)
                    {
                        List<SimError> ret = new ArrayList<SimError>(2);
                        if (numModerate > 0)
                            ret.add(new CompositeSimError(SimError.Level.MODERATE, numModerate, modErrorObjs));
                        if (numCritical > 0)
                            ret.add(new CompositeSimError(SimError.Level.CRITICAL, numCritical, critErrorObjs));
                        return ret;
                    }
                    else
                        return Collections.emptyList();
                }
            });
        
        register(GeomComposite.class,
            FuncType.TV_GetBaseFont, new Getter<GeomComposite, Font>()
            {
                // Italic marks the active floor's working geometry group. getActive() is
                // dereferenced without a check, so an active floor must exist whenever this runs.
                public Font get(MerlinData merlinData, GeomComposite object)
                {
                    // If the active working group, italicize it!
                    if (merlinData.floors.getActive().getWorkingGeomGroup() == object)
                        return s_italic;
                    // Any other group gets the font resolved for GeomComposite's superclass, which
                    // is the plain default unless a registration for that superclass says
                    // otherwise.
                    return EntryPointFactory.get(GeomComposite.class.getSuperclass()).tvEntryPoint.getBaseFont(merlinData, object);
                }
            });
        
        // Add necessary special tree icons
        register(GeomComposite.class,
            FuncType.TV_GetIcon, new Getter<GeomComposite, Icon>()
            {
                public Icon get(MerlinData merlinData, GeomComposite object)
                {
                    // The icon depends on which top-level branch contains the group, checked in
                    // the order scene geometry, floors, behaviors, elevators. The first match
                    // wins, and a group under none of them gets the blank icon.
                    if (merlinData.hierarchy.isDescendent(merlinData.sceneGeom, object))
                        return importedGeometryGroupIcon;
                    else if (merlinData.hierarchy.isDescendent(merlinData.floors, object))
                        return floorGroupIcon;                    
                    else if (merlinData.hierarchy.isDescendent(merlinData.behaviors, object))
                        return behaviorIcon;
                    else if (merlinData.hierarchy.isDescendent(merlinData.elevators, object))
                        return elevatorIcon;
                    else
                        return blankIcon;
                }
            });
        
        
        ////////////////////////////////
        // Occupants
        
        registerIcon(EgressAgent.class, occupantIcon);
        // The MVMgrConstructor keeps its first result, and this one instance is shared by every
        // EgressAgent, so a single AgentDispMgr serves all agents.
        register(EgressAgent.class, FuncType.MV_ConstructManagers, new MVMgrConstructor<EgressAgent>()
            {
                protected Collection<? extends IMerlinDispMgr> create(MerlinData merlinData,
                    EgressAgent target, ModelView arg)
                {
                    return Arrays.asList(new AgentDispMgr(merlinData, arg.getMainScene(),
                        arg.getAgentRenderer()));
                }
            });
        register(EgressAgent.class, FuncType.TV_GetErrors, new Getter<EgressAgent, Collection<? extends SimError>>()
            {
                public Collection<? extends SimError> get(MerlinData merlinData, EgressAgent object)
                {
                    // Reports up to three errors from the agent's location info, and an agent can
                    // have all three at once. Being in no room and overlapping walls are CRITICAL.
                    // Overlapping other occupants is MODERATE.
                    OccLocation loc = object.getLocInfo();
                    List<SimError> errors = new ArrayList<SimError>(3);
                    if (loc.room == null)
                    {
                        String info = String.format(__("%s is not in a room."), object.getName());
                        String tip = __("Delete or move to a room.");
                        errors.add(new SimError(Level.CRITICAL, info, tip, object));
                    }
                    
                    if (loc.isOverlappingAgents())
                    {
                        String info = String.format(__("%s is overlapping other occupants."), object.getName());
                        String tip = __("Delete or move to avoid overlap.");
                        errors.add(new SimError(Level.MODERATE, info, tip, object));
                    }
                    
                    if (loc.overlapsWalls)
                    {
                        String info = String.format(__("%s is overlapping a room boundary."), object.getName());
                        String tip = __("Delete or move to avoid overlap.");
                        errors.add(new SimError(Level.CRITICAL, info, tip, object));
                    }
                    return errors;
                }
            });
        registerIcon(EgressAgentComp.class, occupantGroupIcon);

        // Allow auto-delete if we're not the root composite.
        register(EgressAgentComp.class, FuncType.IsAutoDeleteGroup, new Getter<EgressAgentComp, Boolean>()
            {
                // The root occupant group, merlinData.agents, is never an auto-delete group; every
                // nested occupant group is.
                public Boolean get(MerlinData merlinData, EgressAgentComp object)
                {
                    return object != merlinData.agents;
                }
            });
        
        
        ////////////////////////////////
        // Floors
        
        registerIcon(Floor.class, floorIcon);
        register(Floor.class, FuncType.MV_ConstructManagers, new MVMgrConstructor<Floor>()
            {
                protected Collection<? extends IMerlinDispMgr> create(MerlinData merlinData,
                    Floor floor, ModelView modelView)
                {
                    // One FloorDispMgr is given the imported-geometry, background-image and
                    // elevator scenes. Like the other constructors, it is created on the first
                    // call and reused afterwards.
                    return Arrays.asList(new FloorDispMgr(merlinData,
                        modelView.getImportedGeomScene(), modelView.getBGImageScene(),
                        modelView.getElevatorScene()));
                }
            });
        register(Floor.class, FuncType.TV_GetBaseFont, new Getter<Floor, Font>()
            {
                // Bold marks the active floor and italic the active working geometry group. A
                // floor that is both gets bold italic. For example, the active floor whose working
                // group is itself yields s_italicBold.
                public Font get(MerlinData merlinData, Floor object)
                {
                    boolean actFloor = merlinData.floors.getActive() == object;
                    boolean actWorking = merlinData.floors.getActive().getWorkingGeomGroup() == object;
                    
                    if (actFloor && actWorking)
                        return s_italicBold;
                    if (actFloor)
                        return s_bold;
                    if (actWorking)
                        return s_italic;
                    // A floor that is neither active nor the working group gets the font from its
                    // superclass's entry point.
                    return EntryPointFactory.get(Floor.class.getSuperclass()).tvEntryPoint.getFont(merlinData, object);
                }
            });

        register(Floor.class, FuncType.CheckDelete, new Action<Floor, Exception, Set<? extends IMerlinObj>>()
            {
                public Exception perform(MerlinData merlinData, Floor target,
                    Set<? extends IMerlinObj> arg)
                {
                    // Only the floor returned by activeFloor() is vetoed; any other floor may be
                    // deleted.
                    if (target == merlinData.activeFloor())
                        return new Exception(__("The active floor cannot be deleted."));
                    return null;
                }
            });
        register(Floor.class, FuncType.GetOtherDeleteObjs, new Getter<Floor, Collection<? extends IMerlinObj>>()
            {
                // For an inactive floor, the superclass Getter is fetched with findFunc and called
                // directly. It returns its own collection instead of going through
                // EntryPoint.getOtherDeleteObjs.
                public Collection<? extends IMerlinObj> get(MerlinData merlinData, Floor object)
                {
                    // For the active floor its children are the extra delete objects. Any other
                    // floor rolls up its members' extras (occupants and waypoints of its rooms) as
                    // every composite does.
                    if (object == merlinData.activeFloor())
                        return object.getChildren();
                    else
                        return (Collection<? extends IMerlinObj>)((Getter)findFunc(Floor.class.getSuperclass(),
                            FuncType.GetOtherDeleteObjs)).get(merlinData, object);
                }
            });

        // Inserted floor composites
        registerIcon(FloorComposite.class, floorIcon);
        
        
        ////////////////////////////////
        // Egress Components
        
        register(IEgressComp.class, FuncType.MV_ConstructManagers, new MVMgrConstructor<IEgressComp>()
            {
                // A single GeomDispMgr, created on the first call and then reused, serves every
                // IEgressComp. Its scene finder is built from the floors branch paired with the
                // main scene and the elevators branch paired with the elevator scene.
                protected Collection<? extends IMerlinDispMgr> create(MerlinData merlinData,
                    IEgressComp arg, ModelView modelView)
                {
                    DescendentSceneFinder<IEgressComp> dsf = new DescendentSceneFinder<IEgressComp>(
                        merlinData.hierarchy, merlinData.floors, modelView.getMainScene(), merlinData.elevators,
                        modelView.getElevatorScene());
                    return Arrays.asList(new GeomDispMgr<IEgressComp>(merlinData, modelView, IEgressComp.class, dsf));
                }
            });

        // Occupiables
        registerIcon(IEgressOccupiable.class, roomIcon);
        register(IEgressOccupiable.class, FuncType.GetOtherDeleteObjs, new Getter<IEgressOccupiable, Collection<? extends IMerlinObj>>()
            {
                public Collection<? extends IMerlinObj> get(MerlinData merlinData,
                    IEgressOccupiable object)
                {
                    // Occupants come first, then waypoints. The list is sized to hold both
                    // exactly, and these are the room's extra objects in a delete.
                    List<IMerlinObj> objs = new ArrayList<IMerlinObj>(
                        object.getOccupants().size() + object.getWaypoints().size());
                    objs.addAll(object.getOccupants());
                    objs.addAll(object.getWaypoints());
                    return objs;
                }
            });
        // Connectors
        
        // Override icons
        register(IEgressConnector.class, FuncType.TV_GetIcon, new Getter<IEgressConnector, Icon>()
            {
                // Exit connectors get the exit icon and all others the door icon. A TV_GetIcon
                // registered on a connector's class or its superclass chain is found before this
                // interface entry.
                public Icon get(MerlinData merlinData, IEgressConnector target)
                {
                    return target.isExit() ? exitIcon : doorIcon;
                }
            });

        // Stairs.
        registerIcon(EgressStair.class, stairsIcon);
        
        // Ramps
        registerIcon(EgressCorridor.class, rampIcon);
        register(EgressCorridor.class, FuncType.TV_GetErrors, new Getter<EgressCorridor, Collection<? extends SimError>>()
            {
                public Collection<? extends SimError> get(MerlinData merlinData,
                    EgressCorridor corridor)
                {
                    IEgressOccupiable o1 = corridor.getRoom1();
                    IEgressOccupiable o2 = corridor.getRoom2();
                    
                    // Only a corridor with neither room set is flagged, as MODERATE. A corridor
                    // with either end on an ElevatorRoom is CRITICAL. A corridor joined to one or
                    // two ordinary rooms reports nothing.
                    if (o1 == null && o2 == null)
                    {
                        String info = String.format(__("%s is not connected to any rooms."), corridor.getName());
                        String tip = __("Delete or adjust handles to connect to a room.");
                        SimError error = new SimError(SimError.Level.MODERATE, info, tip, corridor);
                        return Arrays.asList(error);
                    }
                    else if (o1 instanceof ElevatorRoom || o2 instanceof ElevatorRoom)
                    {
                        String info = __("Stairs and ramps may not be connected to elevators.");
                        String tip = __("Remove this object or reconnect to a non-elevator room.");
                        SimError error = new SimError(SimError.Level.CRITICAL, info, tip, corridor);
                        return Arrays.asList(error);
                    }
                    else
                        return Collections.emptyList();
                }
            });
        
        // Doors
        register(EgressDoor.class, FuncType.TV_GetErrors, new Getter<EgressDoor, Collection<? extends SimError>>()
            {
                // Every door error is CRITICAL and at most one is reported. There are three cases.
                // A door with no rooms is an error. A door with two rooms, or an exit, is an error
                // only when a non-elevator door touches an ElevatorRoom. A non-exit door with
                // exactly one room is an error.
                public Collection<? extends SimError> get(MerlinData merlinData,
                    EgressDoor door)
                {
                    String info = null;
                    String tip = null;
                    
                    IEgressOccupiable o1 = door.getRoom1();
                    IEgressOccupiable o2 = door.getRoom2();
                    
                    if (o1 == null && o2 == null)
                    {
                        info = String.format(__("%s is not connected to any elements."), door.getName());
                        tip = __("Delete door.");
                    }
                    else if ((o1 != null && o2 != null) || door.isExit())
                    {
                        // Connected already, or an exit. Fine.
                        if (!(door instanceof ElevatorDoor) && (o1 instanceof ElevatorRoom || o2 instanceof ElevatorRoom))
                        {
                            info = String.format(__("Doors may not be connected to an existing elevator."));
                            tip = __("Remove this door or reconnect to a non-elevator room.");
                        }
                    }
                    else
                    {
                        info = String.format(__("Non-exit, %s, is only connected to one room."), door.getName());
                        tip = __("Delete or adjust handles to connect to another room.");
                    }
                    
                    return info != null ? Arrays.asList(new SimError(SimError.Level.CRITICAL,
                        info, tip, door)) : Collections.<SimError>emptyList();
                }
            });

        ////////////////////////////////
        // Elevators

        // Elevators are auto-delete groups.
        register(Elevator.class, FuncType.IsAutoDeleteGroup, new ConstantGetter<Elevator, Boolean>(true));
        
        // Elevators use a DefSceneFinder given only the elevator scene, unlike egress components,
        // whose finder pairs branches with scenes.
        register(Elevator.class,
            FuncType.MV_ConstructManagers, new MVMgrConstructor<Elevator>()
            {
                protected Collection<? extends IMerlinDispMgr> create(MerlinData merlinData,
                    Elevator elevator, ModelView modelView)
                {
                    DefSceneFinder<Elevator> dsf = new DefSceneFinder<Elevator>(modelView.getElevatorScene());
                    return Arrays.asList(new GeomDispMgr<Elevator>(merlinData, modelView, Elevator.class, dsf));
                }
            });

        register(IElevatorComp.class, FuncType.CheckDelete,
            new Action<IElevatorComp, Exception, Set<? extends IMerlinObj>>()
            {
                public Exception perform(MerlinData data, IElevatorComp target,
                    Set<? extends IMerlinObj> arg)
                {
                    // An elevator room or door may be deleted only together with its elevator:
                    // either the parent Elevator is in the delete set, or all of its children are.
                    // Deleting one of two rooms alone fails, and deleting both passes. A component
                    // whose parent is not an Elevator is always refused.
                    Object parent = data.hierarchy.getParent(target);
                    if (parent instanceof Elevator)
                    {
                        Elevator ele = (Elevator)parent;
                        if (arg.contains(ele) || arg.containsAll(ele.getChildren()))
                            return null;
                    }
                    return new Exception(__("Elevator rooms and doors cannot be individually deleted."));
                }
            });
        
        register(ElevatorRoom.class, FuncType.TV_GetBaseFont, new Getter<ElevatorRoom, Font>()
            {
                public Font get(MerlinData data, ElevatorRoom target)
                {
                    // Bold when the discharge room
                    Object parent = data.hierarchy.getParent(target);
                    // The elevator's discharge room is shown bold. Every other elevator room falls
                    // back to its superclass's font.
                    if (parent instanceof Elevator && ((Elevator)parent).getDischargeRoom() == target)
                        return s_bold;
                    return EntryPointFactory.get(ElevatorRoom.class.getSuperclass()).tvEntryPoint.getBaseFont(data, target);
                }
            });
        
        register(ElevatorRoom.class, FuncType.TV_GetErrors, new Getter<ElevatorRoom, Collection<? extends SimError>>()
            {
                public Collection<? extends SimError> get(MerlinData data, ElevatorRoom target)
                {
                    // Takes the errors that the superclass entry point gives for the room's
                    // runtime class, then appends each child's errors, so problems inside the
                    // elevator room surface on the room itself.
                    EntryPoint ep = EntryPointFactory.get(target.getClass().getSuperclass());
                    List<SimError> errors = new ArrayList<SimError>(ep.tvEntryPoint.getErrors(data, target));
                    for (IMerlinObj obj : target.getChildren())
                        errors.addAll(EntryPointFactory.get(obj).tvEntryPoint.getErrors(data, obj));
                    return errors;
                }
            });
        
        register(ElevatorDoor.class, FuncType.TV_GetErrors, new Getter<ElevatorDoor, Collection<? extends SimError>>()
            {
                public Collection<? extends SimError> get(MerlinData data, ElevatorDoor target)
                {
                    Collection<? extends SimError> errors = ((EntryPoint)EntryPointFactory.get(target.getClass().getSuperclass())).tvEntryPoint.getErrors(data, target);
                    // A door whose two sides are different ElevatorRooms joins two elevators and
                    // is CRITICAL. The same room on both sides does not trigger this.
                    if (target.getRoom1() instanceof ElevatorRoom && target.getRoom2() != target.getRoom1()
                        && target.getRoom2() instanceof ElevatorRoom)
                    {
                        String info = __("Elevator doors can only be connected to one elevator.");
                        String tip = __("Delete one of the elevators.");
                        SimError error = new SimError(SimError.Level.CRITICAL, info, tip, target);
                        // The superclass result may be a fixed-size list, since the door getter
                        // returns Arrays.asList or an empty list, and its wildcard type allows no
                        // add. So it is copied before the new error is appended.
                        List<SimError> _errors = new ArrayList<SimError>(errors);
                        _errors.add(error);
                        errors = _errors;
                    }
                    return errors;
                }
            });
        
        
        ////////////////////////////////
        // Imported Geometry
        
        // EntryPointFactory registration for imported geometry
        register(ImportedGeom.class, FuncType.MV_ConstructManagers, new MVMgrConstructor<ImportedGeom>()
            {
                protected Collection<? extends IMerlinDispMgr> create(MerlinData data,
                    ImportedGeom arg, ModelView modelView)
                {
                    // The finder knows only the scene-geometry branch and the imported-geometry
                    // scene. One GeomDispMgr is created and then reused.
                    DescendentSceneFinder<ImportedGeom> dsf = new DescendentSceneFinder<ImportedGeom>(
                        data.hierarchy, data.sceneGeom, modelView.getImportedGeomScene());
                    return Arrays.asList(new GeomDispMgr<ImportedGeom>(data, modelView, ImportedGeom.class, dsf));
                }
            });
        register(ImportedGeom.class, FuncType.TV_GetIcon, new Getter<ImportedGeom, Icon>()
            {
                public Icon get(MerlinData merlinData, ImportedGeom target)
                {
                    // Shows the 3D icon when getNumPrims(1) reports any primitives, and the 2D
                    // icon otherwise.
                    return target.getGeom().getNumPrims(1) > 0 ? importedGeometry3DIcon
                        : importedGeometry2DIcon;    
                }
            });

        
        ////////////////////////////////
        // Background image
        
        registerIcon(RasterImage.class, backgroundImageIcon);
        register(RasterImage.class, FuncType.MV_ConstructManagers, new MVMgrConstructor<RasterImage>()
            {
                protected Collection<? extends IMerlinDispMgr> create(MerlinData merlinData,
                    RasterImage arg, ModelView modelView)
                {
                    // One ImageDispMgr, created on the first call and reused afterwards.
                    return Arrays.asList(new ImageDispMgr(merlinData, modelView));
                }
            });
        
        
        ////////////////////////////////
        // Behaviors
        registerIcon(Behavior.class, behaviorIcon);
        register(Behavior.class, FuncType.CheckDelete, new Action<Behavior, Exception, Set<? extends IMerlinObj>>()
            {
                public Exception perform(MerlinData merlinData, Behavior target,
                    Set<? extends IMerlinObj> arg)
                {
                    // Same rule as for occupant profiles: deleting every behavior at once is
                    // refused, and an empty behavior group would refuse every delete.
                    if (arg.containsAll(merlinData.behaviors.getMembers()))
                        return new Exception(__("You must have at least one behavior defined at all times."));
                    return null;
                }
            });
        register(Behavior.class, FuncType.TV_GetErrors, new Getter<Behavior, Collection<? extends SimError>>()
            {
                public Collection<? extends SimError> get(MerlinData merlinData,
                    Behavior object)
                {
                    // Starts from the errors that Behavior's superclass entry point gives. It adds
                    // one CRITICAL error when any listed exit door is not an exit; the loop stops
                    // at the first such door.
                    EntryPoint ep = EntryPointFactory.get(Behavior.class.getSuperclass());
                    List<SimError> errors = new ArrayList<SimError>(ep.tvEntryPoint.getErrors(merlinData, object));
                    
                    // Check associated doors
                    boolean hasNonExit = false;
                    for (EgressDoor door : object.getExits())
                    {
                        if (!door.isExit())
                        {
                            hasNonExit = true;
                            break;
                        }
                    }
                    if (hasNonExit)
                    {
                        String info = String.format(__("Behavior, %s, is set to exit out non-exit doors."), object.getName());
                        String tip = __("Edit behavior's exits.");
                        errors.add(new SimError(Level.CRITICAL, info, tip, object));
                    }
                    
                    return errors;
                }
            });
        register(IBehaviorAction.class, FuncType.MV_ConstructManagers, new MVMgrConstructor<IBehaviorAction>()
            {
                protected Collection<? extends IMerlinDispMgr> create(MerlinData merlinData,
                    IBehaviorAction target, ModelView modelView)
                {
                    // The finder pairs the behaviors branch with the behavior scene. The resulting
                    // BehaviorActionDispMgr is shared by all behavior actions once created.
                    DescendentSceneFinder dsf = new DescendentSceneFinder(
                        merlinData.hierarchy, merlinData.behaviors, modelView.getBehaviorScene());
                    return Arrays.asList(new BehaviorActionDispMgr(merlinData, modelView, dsf));
                }
            });
        
        // Every behavior action is forced to auto-expand in the tree, overriding the false
        // default.
        register(IBehaviorAction.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<IBehaviorAction, Boolean>(true));

        
        ////////////////////////////////
        // Specific to BehaviorActions
        
        registerIcon(Wait.class, waitIcon);
        registerIcon(GotoWaypoint.class, gotoIcon);
        register(GotoWaypoint.class, FuncType.TV_GetErrors, new Getter<GotoWaypoint, Collection<? extends SimError>>()
            {
                public Collection<? extends SimError> get(MerlinData merlinData,
                    GotoWaypoint waypoint)
                {
                    // A waypoint outside every room is CRITICAL; one inside a room reports
                    // nothing.
                    if (waypoint.getRoom() == null)
                    {
                        String info = __("Waypoint is not in a room.");
                        String tip = __("Move waypoint to a room.");
                        SimError error = new SimError(SimError.Level.CRITICAL, info, tip, waypoint);
                        return Arrays.asList(error);
                    }
                    else
                        return Collections.emptyList();
                }
            });
        registerIcon(GotoElevators.class, elevatorIcon);
        registerIcon(GotoRooms.class, roomIcon);
        register(GotoRooms.class, FuncType.TV_GetErrors, new Getter<GotoRooms, Collection<? extends SimError>>()
            {
                public Collection<? extends SimError> get(MerlinData merlinData,
                    GotoRooms owner)
                {
                    // A GotoRooms with no target rooms is CRITICAL; one with any rooms reports
                    // nothing.
                    if (owner.getRooms().isEmpty())
                    {
                        String info = String.format(__("No rooms are selected."), owner.getName());
                        String tip = __("Specify rooms to go to.");
                        SimError error = new SimError(SimError.Level.CRITICAL, info, tip, owner);
                        return Arrays.asList(error);                                                    
                    }
                    else
                        return Collections.emptyList();
                }
            });

        
        ////////////////////////////////
        // Build the entry points for every registered class.
        for (Pair<Class, FuncType> key : s_funcs.keySet())
            get(key.v1);
    }
    
    
    ////////////////////////////////
    // HELPERS
        
    private static void registerDefault(FuncType type, Func func)
    {
        // A second call for the same FuncType replaces the earlier default.
        s_defaults.put(type, func);
    }
    
    private static <T> void register(Class<T> cls, FuncType function, Func<? extends T> func)
    {
        // Keyed by the exact class or interface given; lookups for subtypes reach it through
        // findFuncHelper.
        s_funcs.put(new Pair<Class, FuncType>(cls, function), func);
    }
    
    private static void registerIcon(Class cls, Icon icon)
    {
        // Wraps the icon in a ConstantGetter, so every instance of cls gets the same icon unless a
        // nearer registration overrides it.
        register(cls, FuncType.TV_GetIcon, new ConstantGetter<IMerlinObj, Icon>(icon));
    }
    
    public static <T> EntryPoint<T> get(T object)
    {
        // Uses the runtime class, so a subclass instance gets its own class's entry point. A null
        // object throws NullPointerException.
        return (EntryPoint)get(object.getClass());
    }
    
    public static synchronized <T> EntryPoint<T> get(Class<T> clazz)
    {
        // Cache hit: returns the same EntryPoint instance on every call for this class.
        EntryPoint<T> entry = s_entryPoints.get(clazz);
        if (entry != null)
            return entry;
        
        // Each slot is resolved on its own, so one class can mix its own Funcs, inherited ones and
        // defaults. The raw casts assume each FuncType was registered with the matching Getter,
        // Setter or Action kind.
        TVEntryPoint<T> tvEntry 
            = new TVEntryPoint<T>(
                (Getter)findFunc(clazz, FuncType.TV_GetErrors),
                (Getter)findFunc(clazz, FuncType.TV_GetName),
                (Setter)findFunc(clazz, FuncType.TV_SetName),
                (Getter)findFunc(clazz, FuncType.TV_CanRename),
                (Getter)findFunc(clazz, FuncType.TV_GetIcon),
                (Getter)findFunc(clazz, FuncType.TV_GetBaseFont),
                (Getter)findFunc(clazz, FuncType.TV_IsVisible),
                (Getter)findFunc(clazz, FuncType.TV_IsEnabled),
                (Getter)findFunc(clazz, FuncType.TV_GetForcedAutoexpand),
                (Getter)findFunc(clazz, FuncType.TV_IsLeaf),
                (Getter)findFunc(clazz, FuncType.TV_GetChildren)
            );
        
        MVEntryPoint<T> mvEntry
            = new MVEntryPoint<T>(
                (Action)findFunc(clazz, FuncType.MV_ConstructManagers)
            );
        
        entry = new EntryPoint<T>(
            clazz,
            
            tvEntry, mvEntry,
            
            (Action)findFunc(clazz, FuncType.CheckDelete),
            (Getter)findFunc(clazz, FuncType.GetOtherDeleteObjs),
            (Action)findFunc(clazz, FuncType.Delete),
            (Getter)findFunc(clazz, FuncType.IsAutoDeleteGroup),
            (Getter)findFunc(clazz, FuncType.IsVisible),
            (Setter)findFunc(clazz, FuncType.SetVisible));
        
        // Stored and never removed; later calls for this class return this instance.
        s_entryPoints.put(clazz, entry);
        return entry;
    }
    
    private static <T extends IMerlinObj> Func<T> findFunc(Class cls, FuncType ft)
    {
        // Registration found on the class or an ancestor wins; otherwise the FuncType's default
        // applies.
        Func<T> func = findFuncHelper(cls, ft);
        if (func != null)
            return func;
        else
            return s_defaults.get(ft);
    }
    
    private static <T extends IMerlinObj> Func<T> findFuncHelper(Class cls, FuncType ft)
    {
        // Recursion stops above Object and above interfaces, whose getSuperclass is null.
        if (cls == null)
            return null;
        
        // Check class
        Func<T> func = s_funcs.get(new Pair(cls, ft));
        if (func != null)
            return func;
        
        // Check parent
        Class parentClass = cls.getSuperclass();
        // The whole superclass chain, including each superclass's interfaces, is searched before
        // this class's own interfaces. So if a class and its superclass implement different
        // interfaces that both have a registration, the superclass's interface wins.
        Func<T> parentFunc = findFuncHelper(parentClass, ft);
        if (parentFunc != null)
            return parentFunc;
        
        // Interfaces are tried in getInterfaces order, each together with its superinterfaces, and
        // the first hit is returned.
        for (Class interfaceClass : cls.getInterfaces())
        {
            Func interfaceFunc = findFuncHelper(interfaceClass, ft);
            if (interfaceFunc != null)
                return interfaceFunc;
        }
        
        return null;
    }
    
    public static synchronized Collection<EntryPoint> getAll()
    {
        // Lists only classes whose entry point has been built: every registered class after static
        // initialization, plus any class later passed to get. Returns the map's live values view.
        return s_entryPoints.values();
    }
    
    ////////////////////////////////
    // TYPES
    
    private static enum FuncType
    {
        // Source data
        CheckDelete,
        /**
         * Each constant names one slot that get fills through findFunc. The first group feeds
         * EntryPoint directly, the TV_ group builds the TVEntryPoint, and MV_ConstructManagers
         * builds the MVEntryPoint.
         */
        GetOtherDeleteObjs,
        Delete,
        IsAutoDeleteGroup,
        IsVisible,
        SetVisible,
        // Tree view
        TV_GetErrors,
        TV_GetName,
        TV_SetName,
        TV_CanRename,
        TV_GetIcon,
        TV_GetBaseFont,
        TV_IsVisible,
        TV_IsEnabled,
        TV_GetForcedAutoexpand,
        TV_IsLeaf,
        TV_GetChildren,
        // Model view
        MV_ConstructManagers
    }

    /**
     * Summary error produced by the composite error getter; it carries how many member errors it
     * stands for.
     */
    public static class CompositeSimError extends SimError
    {
        /**
         * Number of underlying errors summarized. A parent composite adds this value instead of 1,
         * so counts stay correct through nesting.
         */
        public final int errorCount;
        
        public CompositeSimError(SimError.Level level, int errorCount,
            Collection<? extends IMerlinObj> causeObjs)
        {
            // The message is only the count as text, for example "4", and the tip is empty.
            super(level, Integer.toString(errorCount), "", causeObjs);
            this.errorCount = errorCount;
        }
    }
    
    /**
     * Caches the managers it creates. Since one instance is registered per class, create runs once
     * per registration, not once per object.
     */
    private static abstract class MVMgrConstructor<T> implements Action<T, Collection<? extends IMerlinDispMgr>, ModelView>
    {
        /**
         * Result of the first create call, returned unchanged on every later call whatever the
         * target or model view.
         */
        private Collection<? extends IMerlinDispMgr> d_managers;
        
        public Collection<? extends IMerlinDispMgr> perform(MerlinData data, T target, ModelView modelView)
        {
            // Later calls skip create entirely, so the target and modelView passed after the first
            // call are ignored.
            if (d_managers != null)
                return d_managers;
            
            d_managers = create(data, target, modelView);
            return d_managers;
        }
        
        protected abstract Collection<? extends IMerlinDispMgr> create(MerlinData data, T target, ModelView modelView);
    }

    /**
     * Ignores target and arg and returns the value fixed at construction; used for the default
     * actions.
     */
    private static class NullAction<T, ReturnT, ArgT> implements Action<T, ReturnT, ArgT>
    {
        private final ReturnT d_value;
        
        public NullAction(ReturnT value)
        {
            d_value = value;
        }
        
        public ReturnT perform(MerlinData data, T target, ArgT arg)
        {
            return d_value;
        }
    }
    
    /**
     * Setter that does nothing; used for the naming and visibility defaults.
     */
    private static class NullSetter<T, ArgT> implements Setter<T, ArgT>
    {
        public void set(MerlinData data, T target, ArgT arg)
        {
        }
    }
    
    /**
     * Getter that returns the value fixed at construction for every target; used for defaults,
     * icons and fixed flags.
     */
    private static class ConstantGetter<T, ReturnT> implements Getter<T, ReturnT>
    {
        private final ReturnT d_value;
        
        public ConstantGetter(ReturnT value)
        {
            d_value = value;
        }
        
        public ReturnT get(MerlinData data, T target)
        {
            return d_value;
        }
    }
}
