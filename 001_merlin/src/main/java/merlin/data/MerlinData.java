package merlin.data;

import java.awt.EventQueue;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.egress.EgressTopology;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.IOccNameGen;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.elevators.IElevatorComp;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.image.TextureDB;
import merlin.geom.AgentOverlapDetector;
import merlin.geom.GeomLocation;
import merlin.geom.Geometry;
import merlin.geom.IGeomSource;
import merlin.gui.guiUtil;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import melvotra.geometry.AABox;
import melvotra.geometry.BoundingSphere;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.gui.Application;
import melvotra.gui.Mediator;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.units.UnitDouble;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IObjectFilter;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;

/**
 *
 * Maintain this app's document, representing its current state
 */
public class MerlinData extends Mediator implements Serializable, IMerlinObj {
    public static final long serialVersionUID = 1L;

    public static final double EDGE_ERROR_DISPLAY = 0.01;
    public static final double EDGE_ERROR_SIMULATOR = 0.1;

    public static final Object MODEL_RESET = "MODEL_RESET";
    public static final Object MODEL_LOADED = "MODEL_LOADED";
    public static final Object MODEL_SAVED = "MODEL_SAVED";

    public static final Object SELECTION_CHANGED = "SELECTION_CHANGED";
    public static final Object MESH_CHANGED = "MESH_CHANGED";
    public static final Object VISIBILITY = "VISIBILITY";

    public static final Object CHILD_REMOVED = "CHILD_REMOVED";
    public static final Object CHILDREN_CHANGED = "CHILDREN_CHANGED";
    public static final Object CHILD_ADDED = "CHILD_ADDED";

    public static final Object PARENT_CHANGED = "PARENT_CHANGED";
    public static final Object UNITSYSTEM_CHANGED = "UNITSYSTEM_CHANGED";
    public static final Object PREFS_CHANGED = "PREFS_CHANGED";

    public static final Object COLOR = "MerlinData.COLOR";
    public static final Object TOPOLOGY = "TOPOLOGY";

    public transient String filename = null;
    /**
     * Whether we've been modified since the last save
     */
    public transient boolean modified = false;
    private final transient IEventObserver d_modifiedListener = new ModifiedListener();

    /**
     * Imported CAD geometry
     */
    public GeomComposite<ICompElement> sceneGeom = new GeomComposite<ICompElement>(Intl.__("Imported Geometry"));

    /**
     * Top-level composite for all floors
     */
    public FloorComposite floors = new FloorComposite();

    /**
     * Each occupant is assigned a profile. Profiles are managed here. All
     * occupants must be assigned a
     * profile before running the simulation.
     */
    public OccProfileComp profiles = new OccProfileComp();

    /**
     * All the occupants
     */
    public EgressAgentComp agents = new EgressAgentComp(Intl.__("Occupants"));

    /**
     * Stair and ramp behaviors
     */
    public BehaviorRoot behaviors = new BehaviorRoot();

    /**
     * Elevators and their configurations Occ goals point to elevator banks
     */
    public ElevatorRoot elevators = new ElevatorRoot();

    /**
     * Maps per-occupant attributes to geometry
     */
    public OccAreaMgr occAreas = new OccAreaMgr();

    /**
     * Providers for default initial conditions
     */
    public final int defaultOccSpacing = 1;
    public final IOccCount defaultOccCount = new ConstOccCount(0);

    public final FloorSort floorSortOptions;

    public INameGenerator roomNameGen = new SequentialNameGen(Intl.__("Room"), 2);
    public INameGenerator doorNameGen = new SequentialNameGen(Intl.__("Door"), 2);
    public INameGenerator stairNameGen = new SequentialNameGen(Intl.__("Stair"), 2);
    public INameGenerator rampNameGen = new SequentialNameGen(Intl.__("Ramp"), 2);

    public IOccNameGen occNameGen = new SeqOccNameGen("", 5);

    public INameGenerator profNameGen = new SequentialNameGen(Intl.__("Profile"), 2);

    /**
     * Selection
     */
    public MerlinSelectionModel selection = new MerlinSelectionModel();

    /**
     * Enable objects in the hierarchy to be removed from the merlin model when
     * they have no matching
     * ancestors
     */
    public transient MerlinHierarchy hierarchy = new MerlinHierarchy();

    public SimParams simParams = new SimParams();

    //
    // Spatial Search Structures - live here because they should be parallel to
    // the actual data to
    // provide world model services
    //
    public final transient GeomLocation geomLocation;
    public final transient AgentOverlapDetector agentOverlapDetector;
    public final transient EgressTopology topology;

    //
    // Accept objects for display
    //
    public final transient DisplayFilter displayFilter;
    public final transient TextureDB textures;

    /**
     * The active system of units for display and editing (numerical values are
     * still stored in SI units)
     */
    private transient UnitSystem d_unitSystem;
    /**
     * For serialization only
     */
    private int d_unitSystemInt = 0;

    private final transient ReadWriteLock d_lock = new ReentrantReadWriteLock();

    private transient ExecutorService d_workerExecutor = null;

    public float walkableAreaAlpha = 1f;

    private transient Set<IWorkerListener> d_workerListeners = new LinkedIdentityHashSet<IWorkerListener>();
    private transient Set<Thread> d_endWorkerThreads = new LinkedIdentityHashSet<Thread>();

    /**
     * Default constructor - called if serialized version doesn't call this (or
     * this calls super) so need
     * to assume all fields are null.
     */
    public MerlinData() {
        // Normal construction - links data -> events
        setEvents(new MerlinEvents());

        floorSortOptions = new FloorSort();
        floorSortOptions.setDomain(this);

        //
        // Build search structures
        //
        this.geomLocation = new GeomLocation(this);
        this.agentOverlapDetector = new AgentOverlapDetector(this);
        this.topology = new EgressTopology(this);

        this.displayFilter = new DisplayFilter(this);

        File texDir = null;
        if (MerlinApp.getApp() != null) {
            texDir = new File(MerlinApp.getApp().getInstallDir(), "lib");
        }
        this.textures = new TextureDB(texDir);

        // Start the background worker executor
        this.resetWorkerExecutor();

        // Initialize after constructor is ready
        setDomain();
    }

    //
    // Thread-safe model access
    //
    // Enable IPCs that want to read the model to flag the start and end of a
    // read
    //
    /**
     * Clients (iface servers) should call this before calling {@link #endRead()}
     */
    public void beginRead() {
        d_lock.readLock().lock();
    }

    /**
     * Clients (iface servers) should call this after calling
     * {@link #beginRead()} and doing some reading
     * or inside some exception handler
     */
    public void endRead() {
        d_lock.readLock().unlock();
    }

    /**
     * Pauses updates and takes the write lock.
     */
    public void beginWrite() {
        // Taking the write lock on the EDT while workers can still run could deadlock, since
        // notifications wait on the EDT. This is only allowed once the executor has shut down.
        assert (d_workerExecutor.isShutdown() || !EventQueue.isDispatchThread()) : "Workers can only be run from the "
                + "event queue thread at program termination.";
        // Updates are paused before the lock is taken. Events raised during the write are then
        // held until endWrite resumes them after releasing the lock.
        pauseUpdates();
        d_lock.writeLock().lock();
    }

    /**
     * Releases the write lock and resumes updates.
     */
    public void endWrite() {
        // The unlock comes before the resume, so the notification that resume may trigger can take
        // the locks itself.
        d_lock.writeLock().unlock();
        resumeUpdates();
    }

    /**
     * The read lock is taken before the write lock is released, so no other writer can get in
     * between. ReentrantReadWriteLock allows a writer to acquire the read lock.
     */
    public void downgradeWriteLock() {
        d_lock.readLock().lock();
        d_lock.writeLock().unlock();
    }

    /**
     * This is not atomic. The read lock is fully released before the write lock is acquired, so
     * another writer may change the model in between. Any state read earlier must be re-checked.
     * The read lock must not be held reentrantly, or the write lock will wait forever.
     */
    public void upgradeReadLock() {
        d_lock.readLock().unlock();
        d_lock.writeLock().lock();
    }

    //
    // Worker Ops
    //
    public void addWorkerListener(IWorkerListener listener) {
        d_workerListeners.add(listener);
    }

    /**
     * Each future gets its own watcher thread. That thread blocks until the task ends and then
     * tells every listener, whether the task completed, failed or was cancelled. Listeners are
     * told of the start on the calling thread.
     */
    private void addEndWorkerThread(final Future<?> future) {
        for (IWorkerListener listener : d_workerListeners) {
            listener.workerStarted(future);
        }

        Thread end = new Thread() {
            @Override
            public void run() {
                try {
                    // Exceptions are swallowed here. Callers must inspect the returned Future if
                    // they need the failure.
                    future.get();
                } catch (Exception e) {
                    // failed or cancelled
                } finally {
                    d_endWorkerThreads.remove(this);
                    for (Iterator<IWorkerListener> iter = d_workerListeners.iterator(); iter.hasNext();) {
                        IWorkerListener listener = iter.next();
                        listener.workerDone(future);
                    }
                }
            }
        };

        d_endWorkerThreads.add(end);
        end.start();
    }

    private void resetWorkerExecutor() {
        // The executor is single-threaded, so background operations always run one at a time, in
        // submission order.
        d_workerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(final Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });
    }

    /**
     * If the executor was shut down by shutdownWorkers, a new one is created on demand, so later
     * submissions still run.
     */
    private void checkWorkerExecutor() {
        if (d_workerExecutor.isShutdown()) {
            System.err.println("Worker executor was shutdown for some reason.  Restarting...");
            resetWorkerExecutor();
        }
    }

    public List<IEgressConnector> getAllExits() {
        final List<IEgressConnector> connectors = new ArrayList<IEgressConnector>();
        for (IEgressComp comp : floors.getDeepMembers(IEgressComp.class)) {
            comp.getConnectors(connectors);
        }

        final List<IEgressConnector> exits = new ArrayList<IEgressConnector>();
        for (IEgressConnector connector : connectors) {
            if (connector.isExit()) {
                exits.add(connector);
            }
        }

        return exits;
    }

    /**
     * Push a worker operation to run in a background thread
     *
     * @param synchronous
     *            Set TRUE to wait for execution to complete before returning
     * @param worker
     *            Operation to run
     * @return Whether the task was submitted successfully
     */
    public boolean pushWorkerOp(final boolean synchronous, final Runnable worker) {
        // A synchronous push from the EDT waits on the worker with updates paused. Notifications
        // raised by the worker therefore do not need the EDT while it is blocked, and fire only at
        // resumeUpdates.
        if (synchronous && EventQueue.isDispatchThread()) {
            pauseUpdates();
            Future<?> future = pushWorkerOp(new Callable<Object>() {
                public Object call() throws Exception {
                    worker.run();
                    return null;
                }
            });
            // Interruption and task failure are both ignored. The method still returns true, so
            // the caller cannot tell that the worker failed.
            try {
                future.get();
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            }
            resumeUpdates();
        } else {
            // Off the EDT the operation is queued, and awaited only when synchronous is true.
            Future<?> future = pushWorkerOp(worker);
            if (synchronous) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                }
            }
        }
        return true;
    }

    /**
     * Push a worker operation to run in a background thread
     *
     * @param worker
     *            Operation to run
     */
    public <T> Future<T> pushWorkerOp(final Callable<T> worker) {
        checkWorkerExecutor();
        Future<T> future = d_workerExecutor.submit(worker);
        addEndWorkerThread(future);
        return future;
    }

    /**
     * Push a worker operation to run in a background thread
     *
     * @param worker
     *            Operation to run
     */
    public Future<?> pushWorkerOp(final Runnable worker) {
        checkWorkerExecutor();
        Future<?> future = d_workerExecutor.submit(worker);
        addEndWorkerThread(future);
        return future;
    }

    public void cancelWorkerOps() {
        System.out.println("cancelling...");
        // shutdownNow interrupts the running task and discards queued ones. Tasks that ignore
        // interruption keep running alongside the new executor created below.
        d_workerExecutor.shutdownNow();
        System.out.println("cancelled");
        resetWorkerExecutor();
    }

    public void shutdownWorkers(boolean waitForEnd) {
        d_workerExecutor.shutdown();
        // The wait is effectively unbounded (Integer.MAX_VALUE days) when waitForEnd is set.
        // Otherwise it is zero, which means no wait at all.
        long limit = waitForEnd ? Integer.MAX_VALUE : 0;
        try {
            d_workerExecutor.awaitTermination(limit, TimeUnit.DAYS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //
    // Event Ops
    //
    /**
     * Push an event operation to run in the event queue
     *
     * @param synchronous
     *            Set TRUE to wait for execution to complete before returning
     * @param task
     *            Operation to run
     */
    public boolean pushEventOp(final boolean synchronous, final Runnable task) {
        // When already on the EDT, a synchronous task runs inline. Calling invokeAndWait here
        // would throw.
        if (EventQueue.isDispatchThread()) {
            if (synchronous) {
                task.run();
            } else {
                EventQueue.invokeLater(task);
            }
            return true;
        } else if (synchronous) {
            try {
                // If invokeAndWait fails, this returns false. That covers the task throwing as
                // well as an interruption.
                EventQueue.invokeAndWait(task);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            EventQueue.invokeLater(task);
        }
        return true;
    }

    /**
     * Children, the selection and the sort options get their domain links set with updates paused,
     * so only one notification results.
     */
    public void setDomain() {
        pauseUpdates();
        for (IMerlinObj c : getChildren()) {
            c.setDomain(this, this);
        }
        selection.setDomain(this);
        floorSortOptions.setDomain(this);
        resumeUpdates();
    }

    public void reset() {
        pauseUpdates();

        floors.reset();
        profiles.reset();
        agents.clear();
        behaviors.reset();
        elevators.clear();
        sceneGeom.clear();

        selection.clear();

        occNameGen.reset();
        roomNameGen.reset();
        doorNameGen.reset();
        stairNameGen.reset();
        rampNameGen.reset();

        simParams.reset();

        displayFilter.reset();
        floorSortOptions.reset();

        // MODEL_RESET is raised while updates are paused. The listener clears the modified flag at
        // resumeUpdates, and the assignment below sets it to false again.
        getEvents().changed(this, MODEL_RESET);

        resumeUpdates();

        // These are assigned after resumeUpdates, so the flag ends false even if notification
        // marked the model dirty.
        modified = false;
        filename = null;

        // try to force GC to unload textures, etc now rather than when there is
        // high memory pressure
        System.gc();
    }

    private void replaceInSel(Object o1, Object o2) {
        if (selection.isSelected(o1)) {
            selection.deselect(o1);
            selection.select(o2);
        }
    }

    /**
     * This copies the contents of a deserialized model into this live instance. The search
     * structures, locks and worker executor of this instance are kept.
     */
    public void loadFrom(MerlinData model) {
        pauseUpdates();

        sceneGeom.restoreFrom(model.sceneGeom);
        floors.restoreFrom(model.floors);
        profiles.restoreFrom(model.profiles);
        agents.restoreFrom(model.agents);
        behaviors.restoreFrom(model.behaviors);
        elevators.restoreFrom(model.elevators);
        selection.restoreFrom(model.selection);
        // need to set selection to the new matching objects
        replaceInSel(model.agents, agents);
        replaceInSel(model.behaviors, behaviors);
        replaceInSel(model.elevators, elevators);
        replaceInSel(model.sceneGeom, sceneGeom);
        replaceInSel(model.floors, floors);
        replaceInSel(model.profiles, profiles);

        simParams.restoreFrom(model.simParams);

        // The name generators are shared with the source model, not copied.
        occNameGen = model.occNameGen;
        roomNameGen = model.roomNameGen;
        doorNameGen = model.doorNameGen;
        stairNameGen = model.stairNameGen;
        rampNameGen = model.rampNameGen;

        floorSortOptions.restoreFrom(model.floorSortOptions);

        // The unit system is applied after restoration, because setUnitSystem also records the
        // integer used for serialization.
        setUnitSystem(model.getUnitSystem());

        getEvents().changed(this, MODEL_LOADED);

        resumeUpdates();

        modified = false;
        filename = null;

        // try to force GC now
        System.gc();
    }

    /**
     * @return "untitled" with the given extension if no file currently opened
     */
    public String getNewFilename(String ext) {
        beginRead();
        try {
            if (filename == null) {
                return (Intl.__("untitled") + '.' + ext);
            } else {
                return (guiUtil.getFileNameNoExt(filename) + '.' + ext);
            }
        } finally {
            endRead();
        }
    }

    public OccupancySpec getDefaultOccupancySpec() {
        OccupancySpec spec = new OccupancySpec();
        spec.setSpacing(defaultOccSpacing);
        spec.setOccCount(defaultOccCount);
        return spec;
    }

    public void updateSearches() {
        agentOverlapDetector.updateDirty();

        geomLocation.updateDirty();
    }

    @SuppressWarnings("unused")
    private static void printStackTrace(Thread t) {
        StackTraceElement[] st = t.getStackTrace();
        // The first three frames are skipped; they are getStackTrace and this helper's own calls.
        for (int i = 3; i < st.length; i++) {
            System.err.println("\t" + st[i]);
        }
    }

    public Floor activeFloor() {
        return floors.getActive();
    }

    public Collection<? extends IMerlinObj> getChildren() {
        // This order sets the order of setDomain calls. Floors get their domain after the other
        // children.
        return Arrays.asList(sceneGeom, profiles, behaviors, agents, elevators, floors);
    }

    public MerlinData getDomain() {
        return this;
    }

    public void setDomain(MerlinData domain, IMerlinObj parent) {
    }

    public void setDomain(MerlinData domain) {
    }

    public boolean changedEvt(Object... topics) {
        return false;
    }

    public void pauseUpdates() {
        getEvents().pause();
    }

    public boolean resumeUpdates() {
        return getEvents().resume();
    }

    public AgentOverlapDetector getOverlapDetector() {
        return agentOverlapDetector;
    }

    public OccLocation findValidOccLocation(Point3d nearThisPnt, UnitDouble occWidth, boolean useExpandedArea,
            boolean checkWalls, boolean strict, EgressAgent... agents) {
        // Here the whole width is used as the downward search depth. The overload below halves it
        // to get the occupant radius.
        double radius = occWidth.getValue(Geometry.LENGTH_UNIT);

        // search from high along Z-axis to handle space under stairs blocked by
        // stair line segs!
        Point3d start = new Point3d(nearThisPnt.x, nearThisPnt.y, nearThisPnt.z + 0.000001);
        Point3d end = new Point3d(start.x, start.y, nearThisPnt.z - radius);
        OccLocation result = findValidOccLocation(start, end, occWidth, useExpandedArea, checkWalls, strict, agents);

        if (result == null) {
            // probably off the floor, so search for a free spot near the
            // requested pnt
            result = getValidOccLoc(null, nearThisPnt, radius * 0.5, useExpandedArea, false, agents);
        }

        return result;
    }

    public OccLocation findValidOccLocation(Point3d start, Point3d end, UnitDouble occWidth, boolean useExpandedArea,
            boolean checkWalls, boolean strict, EgressAgent... agents) {
        double radius = occWidth.getValue(Geometry.LENGTH_UNIT) * 0.5;

        beginRead();
        try {
            // The intersections are ordered nearest to start first. The highest surface under the
            // point is therefore tried first.
            Collection<Pair<IEgressOccupiable, Point3d>> isects = findLineSegIsects(start, end,
                    IEgressOccupiable.class, strict);
            if (!isects.isEmpty()) {
                OccLocation retLoc = null;
                for (Pair<IEgressOccupiable, Point3d> isect : isects) {
                    // If the nearest intersected surface does not allow occupants, the search
                    // stops with null, even if a lower surface would allow them.
                    if (!isect.v1.getOccupantsAllowed()) {
                        return null;
                    }

                    OccLocation loc = getValidOccLoc(isect.v1, isect.v2, radius, useExpandedArea, checkWalls, agents);

                    // The first location found on a surface with no wall or agent overlap wins.
                    // Otherwise the nearest blocked location is returned.
                    if (loc.room != null && !loc.overlapsWalls && loc.getOverlappingAgents().isEmpty()) {
                        return loc;
                    } else if (retLoc == null) {
                        // return first loc in case none free
                        retLoc = loc;
                    }
                }
                assert (retLoc != null);
                return retLoc;
            }
        } finally {
            endRead();
        }

        return null;
    }

    /**
     * Cast a ray to find all the intersection points with objects matching the
     * given type
     *
     * A {@link GeomLocation} is used to quickly identify only the objects whose
     * bounding boxes intersect the
     * finite ray.
     *
     * Then the faces of surface meshes are searched for intersecting points.
     * These points are then returned sorted, from all objects, relative to
     * distance to start.
     *
     * TODO Return pairs where right obj is a list of the points at which it
     * intersected
     *
     * TODO Use a more accurate segment-tri isect test than ray-tri: geometry at
     * IEEE durability can return false
     * negatives, or provide incorrect values for t
     */
    private <T extends IMerlinObj> Collection<Pair<T, Point3d>> findLineSegIsects(final Point3d start, final Point3d end,
            final Class<T> type, boolean strict) {
        // direction of the segment from start to end
        final Vector3d d0 = Util3D.vectorN(start, end);

        // store isects by squared distance to the given start point
        final Map<Double, Pair<T, Point3d>> isects = new TreeMap<Double, Pair<T, Point3d>>();

        final LineSegRTreeTest bvt = new LineSegRTreeTest(start, end);
        IResult results = new IResult<IGeomSource>() {
            List<Point3d> d_points = new ArrayList<Point3d>();
            IIsectCollector d_isects = new IIsectCollector() {
                public void add(Object owner, Point3d pnt, GeomType primitive) {
                    d_points.add(pnt);
                }
            };
            DefaultFilter d_filter = new DefaultFilter(new GeomType[] { GeomType.FACE });

            public void mark(IGeomSource gobj, Containment containment) throws HaltException {
                if (type.isInstance(gobj)) {
                    // The point buffer is cleared for each object, so every pair records only that
                    // object's own hits.
                    d_points.clear();

                    gobj.pickPoints(d_isects, d_filter, start, end, d0, bvt);

                    for (Point3d pnt : d_points) {
                        double dist = start.distanceSquared(pnt);
                        isects.put(dist, new Pair<T, Point3d>(type.cast(gobj), pnt));
                    }
                }
            }
        };

        geomLocation.getLocator().find(bvt, results, strict);

        return isects.values();
    }

    /**
     * Helper method
     *
     * @return Is this point in a wall or too near to one?
     */
    private OccLocation getValidOccLoc(IEgressOccupiable room, Point3d point, double occRadius,
            boolean useExpandedContactRadius, boolean checkWalls, EgressAgent... agents) {
        // TODO pass both radii?
        Collection<EgressAgent> overlappingAgents = agentOverlapDetector.detectOverlap(point, occRadius, agents);

        // test walls using the occupant radius
        boolean overlapsWalls = false;
        // With no room, or with checkWalls false, the location is never marked as overlapping
        // walls.
        if (room != null && checkWalls) {/*
                                          * FIXME need space for
                                          * neighbors who haven't
                                          * gone dead yet
                                          */
            Point3d rhsMin = new Point3d(point.x - occRadius, point.y - occRadius, point.z - occRadius);
            Point3d rhsMax = new Point3d(point.x + occRadius, point.y + occRadius, point.z + occRadius);
            for (ICurve curve : RoomUtil.findBoundaries(room, new BoundingSphere(point, occRadius))) {
                // Any boundary closer than the occupant radius counts as a wall overlap. For
                // example, with a radius of 0.25, a wall 0.2 away counts.
                Point3d pnt = curve.project(point, 0.000001);
                if (point.distance(pnt) < occRadius) {
                    overlapsWalls = true;
                    break;
                }
            }
        }

        return new OccLocation(room, overlappingAgents, overlapsWalls, point);
    }

    public boolean isVisible(Object o) {
        if (o instanceof IMerlinObj) {
            return isVisible((IMerlinObj) o);
        }
        return true;
    }

    public boolean isVisible(IMerlinObj obj) {
        return (EntryPointFactory.get(obj).isVisible(this, obj) && !isFiltered(obj));
    }

    public boolean isFiltered(IMerlinObj obj) {
        // FIXME cache entire subtree?
        if (obj instanceof IGeomSource && hierarchy.isDescendent(sceneGeom, obj)) {
            AABox scnGeomBnd = null;
            for (Floor floor : floors.getMembers(Floor.class)) {
                if (!floor.isVisible()) {
                    continue;
                }
                final ConvexHull hull = floors.getClippingRegion(floor);
                if (scnGeomBnd == null) {
                    // The bounds are scaled up slightly, so geometry that only touches a clipping
                    // boundary still counts as on that floor.
                    scnGeomBnd = ((IGeomSource) obj).getBounds().scale(1.000001);
                }
                if (hull.containsAtLeastPart(scnGeomBnd)) {
                    // geom is on at least one floor
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * This sets the system without firing UNITSYSTEM_CHANGED and without updating the serialized
     * integer.
     */
    public void setInitialUnitSystem(UnitSystem us) {
        d_unitSystem = us;
    }

    public void setUnitSystem(UnitSystem us) {
        d_unitSystem = us;
        // Anything other than SI is stored as 1, which setUSfromInt maps back to English units.
        this.d_unitSystemInt = (us == SIUS.getInstance()) ? 0 : 1;
        getEvents().changed(this, UNITSYSTEM_CHANGED);
    }

    public UnitSystem getUnitSystem() {
        return d_unitSystem;
    }

    public void setUSfromInt() {
        if (d_unitSystemInt == 0) {
            setUnitSystem(SIUS.getInstance());
        } else {
            setUnitSystem(EnglishUS.getInstance());
        }
    }

    public interface IWorkerListener {
        public void workerStarted(Future<?> worker);

        public void workerDone(Future<?> worker);
    }

    private class MerlinEvents extends Events {
        /**
         * Runs in three phases with updates paused. First, the spatial searches and topology are
         * rebuilt under the write lock. Second, removed objects are deselected. Third, observers
         * are notified under the read lock, so they see consistent search structures but cannot
         * write.
         */
        private void fireNotice() {
            Application app = Application.getApp();
            if (app != null) {
                app.beginWaitCursor();
            }
            MerlinData.this.pauseUpdates();
            MerlinData.this.d_lock.writeLock().lock();
            try {
                // The searches must be rebuilt before the topology update and before observers
                // run, because both query geomLocation and the overlap detector.
                updateSearches();

                topology.update(this);
            } finally {
                MerlinData.this.d_lock.writeLock().unlock();
            }
            MerlinData.this.resumeUpdates();
            // pauseUpdates(false) is used here rather than pauseUpdates(). Deselection raises
            // selection events, and these are held until the resume below.
            MerlinData.this.pauseUpdates(false);
            MerlinData.this.d_lock.writeLock().lock();
            try {
                // Deselect anything that's been removed from the merlin model
                for (EventChannel channel : getAffectedChannels(Object.class)) {
                    MerlinData.this.selection.deselectAll(channel.getRemovedObjs());
                }
            } finally {
                MerlinData.this.d_lock.writeLock().unlock();
            }
            MerlinData.this.resumeUpdates();
            // The modified flag is set before observers are notified, so observers reading it see
            // the state after this change.
            MerlinData.this.d_modifiedListener.update(this);

            MerlinData.this.beginRead();
            try {
                // The read lock is held while observers are called. An observer that calls
                // beginWrite from here will block, because the write lock cannot be taken while a
                // read lock is held.
                MerlinEvents.super.fireNotification();
            } finally {
                MerlinData.this.endRead();
            }
            if (app != null) {
                app.endWaitCursor();
            }
        }

        @Override
        protected void fireNotification() {
            // Notification always runs synchronously on the event dispatch thread. Called from the
            // EDT it runs inline; from a worker thread it blocks that worker until observers have
            // finished.
            Runnable task = new Runnable() {
                public void run() {
                    fireNotice();
                }
            };
            pushEventOp(true, task);
        }
    }

    private class ModifiedListener implements IEventObserver {
        public void update(Events evt) {
            for (EventChannel channel : evt.getAffectedChannels(Object.class)) {
                // Any change that is not purely a selection or unit-system change marks the
                // document dirty.
                if (!channel.areChangesExclusiveTo(SELECTION_CHANGED, UNITSYSTEM_CHANGED)) {
                    // this change is not from selection or unit system changes only
                    modified = true;
                    break;
                }
            }
            // This runs after the dirty check. A reset, load or save in the same notification
            // therefore clears the flag, even if other changes were also reported.
            for (EventChannel channel : evt.getAffectedChannels(MerlinData.class)) {
                if (channel.hasChangedObjs(MODEL_RESET) || channel.hasChangedObjs(MODEL_LOADED)
                        || channel.hasChangedObjs(MODEL_SAVED)) {
                    modified = false;
                    break;
                }
            }
        }
    }

    private static class ElevatorFilter<T> implements IObjectFilter<T> {
        public boolean shouldFilter(T obj) {
            return (obj instanceof IElevatorComp);
        }
    }
}
