package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Elevator;
import inferno.data2.NullProps;
import inferno.data2.Occupant;
import inferno.data2.Props;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.IProgressNote;
import inferno.io.InfernoIO;
import inferno.io.SerializedOutputStream;
import inferno.vis.GLWindow;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Semaphore;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.PathfinderLM;

import melvotra.util.theTimer;

public class Engine extends Observable implements Serializable {

	/*
	 * ----------------------------------------------------------------------------------------------------------------------------------------------------------
	 *  Keys for Informed Consumers
	 * ----------------------------------------------------------------------------------------------------------------------------------------------------------
	 */

	/**
	 * Key to retrieve time stamp from meta map. Monotonically increasing.
	 */
	public static final String META_TIME_TS = "ts";

	/**
	 * Key to retrieve simulation time from meta map. Usually in seconds.
	 */
	public static final String META_TIME_SIM = "simulation_time";

	/**
	 * Key to retrieve wall clock time from meta map. Usually in seconds.
	 */
	public static final String META_TIME_WALL = "wall_clock_time";

	/**
	 * Key to retrieve simulation dt from meta map. Usually in seconds.
	 */
	public static final String META_TIME_DT = "dt";

	/**
	 * Key to retrieve remaining occupant count from meta map.
	 */
	public static final String META_OCCS_REM = "occupants_remaining";

	/**
	 * Key to retrieve maximum distance an occupant must travel to reach goal amongst occupants.
	 */
	public static final String META_DTG_MAX = "distance_to_goal_max";
	
	/**
	 * Key to retrieve average distance an occupant must travel to reach goal amongst occupants.
	 */
	public static final String META_DTG_AVG = "distance_to_goal_avg";
	
	/**
	 * Key to retrieve minimum distance an occupant must travel to reach goal amongst occupants.
	 */
	public static final String META_DTG_MIN = "distance_to_goal_min";
	
	/**
	 * Key to retrieve true if any occupant appears to be stuck.
	 */
	public static final String META_STUCK_STATUS = "stuck_status";
	
	/*
	 * ----------------------------------------------------------------------------------------------------------------------------------------------------------
	 *  Fields PI
	 * ----------------------------------------------------------------------------------------------------------------------------------------------------------
	 */
	
	static final long serialVersionUID = 1;

	private final KB d_kb;																// general store for building data
	private final List<OccAgent> d_agents;												// list of occupants in the building
	private final Param d_param;														// general simulation settings
	private final TimeAccum d_ticks;													// keeps track of runtime for each major section
	
	/** time step -- number of time ticks -- begins at 0 and increases by 1 each time tick */
	private long d_ts;																	

	/** current simulation time */
	private BigDecimal d_simTime;

	private OccVisWriter d_occHistWriter;
	private GeomVisWriter d_geomHistWriter;

	private SerializedOutputStream d_roomUsageStream;
	private SerializedOutputStream d_doorUsageStream;
	private RoomUsageWriter d_roomUsageWriter;
	private DoorUsageWriter d_doorUsageWriter;

	/*
	 * ----------------------------------------------------------------------------------------------------------------------------------------------------------
	 *  Fields Run Time
	 * ----------------------------------------------------------------------------------------------------------------------------------------------------------
	 */
	
	/** vis */
	private transient GLWindow d_glView;
	
	/** (permits = 0) - simulation is paused */
	private transient Semaphore d_pauseLock;											// acquire/release -- while paused, blocks until released
	
	/** (== true) - pause() holds the permit; a further pause() leaves it so */
	private transient volatile boolean d_paused;
	
	/** (== true) - cancel simulation (any snapshot writing occurs before cancellation trap) */
	private transient boolean d_cancel;													// flag cancel request
	
	/** (== true) - writes a snapshot at next available opportunity */
	private transient boolean d_writeSnapshot;											// flag snapshot request
	
	/** license for pathfinder LM */
	private transient PathfinderLM d_license;
	
	/** hold accumulated runtime since startup (both GUI and non-GUI modes) */
	public static TimeAccum TIME_ACCUM;

	/*
	 * ---------------------------------------------------------------------------------------------------------------------------------------------------------
	 *  Timed Callback
	 * ---------------------------------------------------------------------------------------------------------------------------------------------------------
	 */
	
	private transient Runnable d_timedCallback;
	private transient double d_timedCallbackInterval;
	private transient double d_timedCallbackLastInvoked;
	
	/*
	 * ----------------------------------------------------------------------------------------------------------------------------------------------------------
	 *  State Data
	 * ----------------------------------------------------------------------------------------------------------------------------------------------------------
	 */
	
	private boolean d_finished;
	
	/*
	 * ----------------------------------------------------------------------------------------------------------------------------------------------------------
	 *  Methods
	 * ----------------------------------------------------------------------------------------------------------------------------------------------------------
	 */
	
	public Engine(KB kb, Param param, TimeAccum ticks) {
		d_kb = kb;
		d_param = param;
		
		// use given tick accumulator, if any
		if (ticks != null) d_ticks = ticks; else d_ticks = new TimeAccum();
		// The static accumulator is overwritten by each new or deserialized engine; the most
		// recent one wins.
		TIME_ACCUM = d_ticks;
		
		// ----------------------------------------------------------------------------------------
		d_ticks.begin("STARTUP");
		// ----------------------------------------------------------------------------------------
				
		d_agents = d_kb.getAgents();
		d_license = new PathfinderLM();
		d_simTime = BigDecimal.ZERO;
		// A single permit stands for "running". In GUI mode the constructor takes that permit
		// right away, so the run starts paused until resume() is called.
		d_pauseLock = new Semaphore(1);
		d_cancel = false;
		d_writeSnapshot = false;
		d_occHistWriter = new OccVisWriter(d_param.out_occ_time_history);
		d_geomHistWriter = new GeomVisWriter(d_param.out_geom_time_history);
		d_roomUsageStream = new SerializedOutputStream(d_param.out_room_usage);
		d_doorUsageStream = new SerializedOutputStream(d_param.out_door_usage);
		d_roomUsageWriter = new RoomUsageWriter(d_kb);
		d_doorUsageWriter = new DoorUsageWriter(d_kb);
		
		if (d_param.show_vis) {
			createVis();
			pause();
		}
		
		// An infinite interval and a null callback disable the timed callback. The last-invoked
		// time starts at the current simulation time.
		setTimedCallback(Double.POSITIVE_INFINITY, null);
		d_ts = 0L;

	} // ctor()
	
	/**
	 * Deserialize the Engine object.
	 * @param in Object to read from.
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

		// Transient fields are not restored by deserialization and must be rebuilt here. Here the
		// visualization window is created without the listener and debug properties that createVis
		// sets up.
		in.defaultReadObject();
		
		// initialize transient fields
		d_pauseLock = new Semaphore(1);
		d_cancel = false;
		d_writeSnapshot = false;
		
		if (d_param.show_vis) {
			d_glView = new GLWindow("Debug", this);
		}
		
		d_license = new PathfinderLM();
		
		TIME_ACCUM = d_ticks;

	} // readObject(ObjectInputStream)
	
	public void setTimedCallback(double interval, Runnable callback) {
		d_timedCallback = callback;
		d_timedCallbackInterval = interval;
		d_timedCallbackLastInvoked = this.t();
	}
	
	private void notifyTimedCallback() {
		// invoke callback if it has been interval sec. since last invocation
		if (d_timedCallback != null) {
			// The callback runs at most once per step. Its last-invoked time resets to the current
			// time, so missed intervals are not replayed.
			if (d_timedCallbackLastInvoked + d_timedCallbackInterval <= this.t()) {
				d_timedCallback.run();
				d_timedCallbackLastInvoked = this.t();
			}
		}
	}
	
	/**
	 * Schedules a snapshot to be written at the next available opportunity (i.e. immediately if the simulation is paused, otherwise the next frame)
	 */
	public synchronized void scheduleSnapshot() {
		d_writeSnapshot = true;
	}
	
	/**
	 * @return GLWindow window if this simulation is currently running in GUI mode, else null
	 */
	public GLWindow getGLView() {
		return d_glView;
	}

	/**
	 * Sets all debug properties supported by this engine to their default values (@see Occupant.Props)
	 */
	private void createVis() {
		
		// create debug properties (please synchronize on map when this function may access it)
		for (Occupant occ: d_kb.getOccs()) {
			// Debug property maps are synchronized; other threads must also lock the map while
			// accessing it.
			synchronized(occ) {
				occ.dbgProps = Collections.synchronizedMap(new HashMap<String,Object>());
			} // sync(occ)
		}
		d_kb.setProps(new Props());
		
		// run visualization in its own GUI thread
		d_glView = new GLWindow("Debug", this);
		d_glView.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// Closing the window turns visualization off under the engine lock, the same lock
				// the render paths hold before checking d_glView.
				synchronized(Engine.this) {
					// indicate that pause/resume behavior is no longer required to support the GUI
					d_glView = null;
					d_param.show_vis = false;
				} // sync(this)
				
				// destroy debug properties (please synchronize on map when this function may access it)
				d_kb.setProps(new NullProps());
				for (Occupant occ: d_kb.getOccs()) {
					// This locks the old map before its reference is cleared, so readers that lock
					// the map see a consistent state.
					synchronized(occ.dbgProps) {
						occ.dbgProps = null;
					} // sync(occ.dbgProps)
				}
				
			} // windowClosed(WindowEvent)
		});
		
		// The flag is set before updateVis so that the initial render is not skipped.
		d_param.show_vis = true;
		updateVis();

	} // createVis()
	
	/**
	 * Creates the visualization unless it already exists
	 */
	public synchronized void showVis() {
		// Doing nothing when the flag is already set prevents a second window from being opened.
		if (d_param.show_vis) return;		// cond -- visualization already exists, no work required...
		createVis();						// --otherwise-- create visualization
	} // showVis()
	
	public Param getParam() {
		return d_param;
	}
	
	public int getAgentCount() {
		return d_kb.getOccs().size();
	} // getAgentCount()

	public synchronized void cancel() {
		d_cancel = true;
		
		// cancel pause, if necessary, since pause and cancel may occlude, order matters
		d_pauseLock.release(1);
	} // cancel()
	
	@SuppressWarnings("serial")
	public synchronized void checkCancel() throws CanceledException {
		if (d_cancel) {
			checkSnapshot();
			throw new CanceledException();
		}
	} // checkCancel()
	
	public void pause() {
		// Pausing holds the only permit, so checkPause blocks on acquire until resume() releases
		// it; a pause on a paused engine leaves it paused and returns. Simulation timing is
		// suspended while paused.
		if (d_paused) return;
		d_paused = true;
		d_ticks.end("SIMULATION");
		// ----------------------------------------------------------------------------------------
		
		try {
			d_pauseLock.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	} // pause()
	
	public void resume() {
		if (!d_paused) return;
		d_paused = false;
		d_pauseLock.release();
		// ----------------------------------------------------------------------------------------
		d_ticks.begin("SIMULATION");
	} // resume()
	
	public boolean isPaused() {
		// not currently paused if permit can be acquired
		return d_pauseLock.availablePermits() < 1;
	} // isPaused()

	/**
	 * Observes pause events.
	 * If paused, pause is made known and we wait for pause to release before returning.
	 * @param pw Output stream for relaying pause information.
	 */
	private void checkPause(PrintStream pw) {
		d_ticks.begin("CHECK PAUSE");
		// ----------------------------------------------------------------------------------------
		
		boolean paused = isPaused();
		if (paused) {
			pw.println("paused");
		}
		
		// pause until resume has been called
		d_ticks.end("SIMULATION");
		d_pauseLock.acquireUninterruptibly();
		d_pauseLock.release();
		d_ticks.begin("SIMULATION");
		
		if (paused) {
			pw.println("resume");
		}
		
		// ----------------------------------------------------------------------------------------
		d_ticks.end("CHECK PAUSE");
		
	} // checkPause()

	/**
	 * Runs the simulation in a new thread.
	 */
	public void run() {
		
		final Thread workThread = new Thread(new Runnable() {

			@Override
			public void run() {
				
				// let the engine do its work
				try {
					// obtain simulation engine license from license server or by way of
					// license file
					//
					// current functionality: fail directly, no alternative
					String license_uri = d_param.license_server.isEmpty() ? d_param.license_dir : d_param.license_server;
					// A failure to start the license, or a missing authorization, ends the whole
					// JVM rather than only this thread.
					if ((d_license.startLM(license_uri) == false) || (d_license.isAuthorized() == false)) {
						System.out.println("no license found: " + license_uri);
						System.exit(0);
					}
					
					runSingleThread();
					
				} catch (CanceledException e) {
					
					d_param.out.println("canceled");
					return;	// (quiet)
					
				} catch (Exception e) {
					
					e.printStackTrace();
					return;	// (quiet)
					
				} finally {
					// The run is always marked finished, including after cancellation or an
					// exception, so waitUntilFinished returns.
					finish();

					// close the license
					d_license.closeLM();
				}
				
			} // run()
		});
		
		workThread.start();
		
	} // run()

	public KB getKB() {
		return d_kb;
	} // getKB()

	public synchronized boolean isFinished() {
		return d_finished;
	} // isFinished()
	
	private synchronized void finish() {
		d_finished = true;
	} // finish()

	/**
	 * Halts current thread until engine run has finished
	 * @param sleepMilli Length of time to sleep between data checks, in milliseconds
	 */
	public void waitUntilFinished(long sleepMilli) {
		while (!isFinished()) {
			try {
				Thread.sleep(sleepMilli);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	} // waitUntilFinished(long)

	private boolean metaComplete(Map<String,Object> meta) {
		
		return (meta.containsKey(META_TIME_TS) && meta.containsKey(META_TIME_SIM) && meta.containsKey(META_TIME_WALL) && meta.containsKey(META_TIME_DT)
				&& meta.containsKey(META_OCCS_REM) && meta.containsKey(META_DTG_MAX) && meta.containsKey(META_DTG_AVG));
				
	} // metaComplete(Map<String,Object>)
	
	private void postMessage(Map<String,Object> meta) {
		// notify observers that state has changed (see Observable)
		setChanged();
		
		// ensure that map has required fields for all consumers...
		assert (metaComplete(meta));
		
		notifyObservers(meta);
	} // postMessage(Map<String,Object>)
	
	/**
	 * Provides the simulation time t.
	 * @return double Simulation time t.
	 */
	public synchronized double t() {
		return d_simTime.doubleValue();
	}

	/**
	 * Updates the current simulation time.
	 * @param dt Amount of time to pass in seconds.
	 */
	private synchronized void updateTime(BigDecimal dt) {
		d_simTime = d_simTime.add(dt);
	} // updateTime(BigDecimal)

	/**
	 * Based on the time interval for a type of periodic element in the simulation, determines when the first periodic event should occur. 
	 * @param init_dt Desired time between such events.
	 * @return Next available simulation time at which to schedule such an event.
	 */
	private double getInitTime(double init_dt) {
		if (init_dt == 0d) {
			return Double.POSITIVE_INFINITY;
		}

		// calculate current passes...
		double currentPasses = t() / init_dt;

		// initial time -- next num passes...
		double initTime = Math.ceil(currentPasses) * init_dt;
		
		// cond -- if integral num passes have been made, step to the next amount ...
		if (initTime == t()) {
			initTime += init_dt;
		}
		
		return initTime;
	} // getInitTime(double)
	
	// Runs the simulation loop in the calling thread until all occupants are done or max time is reached.
	private void runSingleThread() throws CanceledException {
		
		if (!d_license.isAuthorized()) {
			System.out.println("no license");
			System.exit(0);
		}
		
		BigDecimal currentDt = BigDecimal.valueOf(d_param.dt_init);
		double wallTime = 0;
		long currentComputerTime; // number of miliseconds
		double currentWallTimeSpan; // make this hold seconds
		
		/*
		 * tick values represent cumulative simulation time delimiting
		 * the various output groups
		 */
		double nextDensityFieldUpdateTime = Double.NEGATIVE_INFINITY; // always update the density field first
		// At a fresh start the vis frame time is later forced to 0. On a resumed run these times
		// continue from the snapshot time instead of restarting.
		double nextVisFrameTime = getInitTime(d_param.dt_vis);
		double nextCSVTime = getInitTime(d_param.dt_csv_data);
		double nextSnapshotTime = getInitTime(d_param.dt_snapshot);
		// A max_time of 0 means no time limit.
		double maxSimulationTime = d_param.max_time == 0 ? Double.POSITIVE_INFINITY : d_param.max_time;
		
		StuckChecker stuckChecker = new StuckChecker();
		boolean simulationFinished = false;
		
		PrintStream roomStream = Output.openTxtStream(d_roomUsageStream);
		PrintStream doorStream = Output.openTxtStream(d_doorUsageStream);
		
		// pool low-level synchronization primitives for potential reuse
		MTAgentProcessor mtPool = new MTAgentProcessor(d_kb, currentDt.doubleValue(), d_agents);
		
		// pool reusable stateless procs. (for low memory consumption)
		InitProc initProc = new InitProc();
		PreMoveProc preMoveProc = new PreMoveProc();
		UpdateProc updateProc = new UpdateProc();
		
		try {
			// ----------------------------------------------------------------------------------------
			
			// --BEGIN-- simulation timing section
			d_ticks.end("STARTUP");
			d_ticks.begin("SIMULATION");
			
			// Only a fresh run, with time step 0, performs the door, overlap and mesh checks,
			// initialization and output headers. A run resumed from a snapshot skips all of this
			// and continues at the restored step.
			if (d_ts == 0) {
				// set node area (density)
				d_kb.updateNodeArea(d_param.density_max);
				
				// find the door nodes with area >0
				boolean fatalError = false;
				if (d_param.use_door_queues) {
					
					List<ANode> areaDoors = new ArrayList<ANode>();
					for (ANode node : d_kb.getDoorNodes()) {
						if (node.getArea() > 0d) {
							// cond -- door has private space...
							areaDoors.add(node);
							// Any door node with area above zero is fatal when door queues are
							// used; every offending door is listed before the run is aborted.
							fatalError = true;
							continue;
						}
					} // forall(door nodes)
					
					if (!areaDoors.isEmpty()) {
						d_param.err.println("Fatal Error - Thick Doors");
						for (ANode node : areaDoors) {
							d_param.err.println(node.name);
						}
					}
				} // cond -- we're using door queues...
				
				// The overlap check runs only when both collision handling and reactive steering
				// are enabled.
				if (d_param.handle_collisions && d_param.reactive_steering) {
					/* check initialization */
					List<OccAgent> invalidAgents = getInvalidAgents(currentDt.doubleValue());
					if (invalidAgents.size() > 0) {
						d_param.err.println("Fatal Error - Overlapping Occupants");
						for (OccAgent agent : invalidAgents) {
							Occupant occ = agent.getOcc();
							d_param.err.println(occ.name + " at " + occ.loc);
						}
						fatalError = true;
					}
				} /* end check initialization */

				// Returns before the simulation section; the finally block below still stops the
				// helper threads and closes the outputs.
				if (fatalError) {
					d_param.err.printf("Simulation Aborted");
					return;
				}
				
				/* Shrink interior edges of the meshes */

				// ------------------------------------------------------------------------------------
				d_ticks.begin("SHRINK INTERNAL EDGES");
				// ------------------------------------------------------------------------------------
				
				double minScale = 1.0f;
				// The scale range always includes 1.0, so with no elevators both minScale and
				// maxScale stay 1.
				double maxScale = 1.0f;
				for (Elevator e : d_kb.getElevatorControl().getElevators()) {
					minScale = Math.min(minScale, e.getSizeFactor());
					maxScale = Math.max(maxScale, e.getSizeFactor());
				}
				d_kb.trimMeshes(d_param.max_trim_error, minScale, maxScale);
				
				// ----------------------------------------------------------------------------------------
				d_ticks.end("SHRINK INTERNAL EDGES");
				// ----------------------------------------------------------------------------------------
				
				// ----------------------------------------------------------------------------------------
				d_ticks.begin("INIT");
				// ----------------------------------------------------------------------------------------
					
				// Execute initialization of each agent
				mtPool.process(initProc);
				
				// Agents whose init returned false are dropped from the list before any step runs,
				// so they are never moved or written as frames.
				d_agents.removeAll(initProc.invalidAgents);	// lazily handle invalid agents
				
				// ----------------------------------------------------------------------------------------
				d_ticks.end("INIT");
				// ----------------------------------------------------------------------------------------
				
				// ----------------------------------------------------------------------------------------
				d_ticks.begin("UPDATE NODE COUNTS");
				// ----------------------------------------------------------------------------------------
				
				// This should be replaced by a .init() call
				d_kb.updateNodeCounts();
				
				// ----------------------------------------------------------------------------------------
				d_ticks.end("UPDATE NODE COUNTS");
				// ----------------------------------------------------------------------------------------
				
				nextVisFrameTime = 0;
				
				// ----------------------------------------------------------------------------------------
				d_ticks.begin("WRITE OUTPUT");
				// ----------------------------------------------------------------------------------------
				
				/*
				 * Write init info before we write the data to ensure correctness in
				 * the data
				 */
				d_occHistWriter.writeHeader(d_kb);
				// Headers must precede the first frames so that readers of each output can
				// interpret the data.
				d_geomHistWriter.writeHeader(d_kb);
				d_roomUsageWriter.writeHeader(roomStream);
				d_doorUsageWriter.writeHeader(doorStream);
				
				/*
				 * This should be the first frame, final room/door frames are written
				 * at the end of the run
				 */
				d_occHistWriter.writeFrame(d_kb, t(), d_agents);
				d_geomHistWriter.writeFrame(d_kb, t());
				d_roomUsageWriter.writeFrame(roomStream, t());
				d_doorUsageWriter.writeFrame(doorStream, t());
				
				// ----------------------------------------------------------------------------------------
				d_ticks.end("WRITE OUTPUT");
				// ----------------------------------------------------------------------------------------
				
			} // cond -- beginning of simulation...
			
			/* end init */
			currentComputerTime = System.currentTimeMillis(); // read the computer clock
			
			// mark time source
			updateVis(); // just once after init has completed
			
			String beginStr = (d_ts == 0) ? "SIMULATION BEGIN" : 
											String.format("SIMULATION RESUME from t=%g", t());
			d_param.out.println(beginStr);
			
			// nothing to do if no agents remain or max time is already exceeded
			simulationFinished = (!d_agents.isEmpty()) && (!(t() > maxSimulationTime)) ? false : true;
			
			// loop until finished, latch to external state...
			while (!simulationFinished) { // exit condition
				
				// ----------------------------------------------------------------------------------------
				// loop heartbeat begins...
				// ----------------------------------------------------------------------------------------
				d_ts++; // update time step
				
				if (d_param.slower > 0) {
					try {
						Thread.sleep(d_param.slower);
					} catch (Throwable t1) {
						t1.printStackTrace();
					}
				}

				// The knowledge base gets the time from before this step's advance; the time is
				// advanced only after pre-move.
				d_kb.setCurrentSimTime(d_simTime.doubleValue());

				// refresh the occupant finder
				if (d_param.handle_collisions) {
					// ------------------------------------------------------------------------------------
					d_ticks.begin("UPDATE OCC FINDER");
					// ------------------------------------------------------------------------------------
					
					d_kb.updateOccFinder(currentDt.doubleValue());
										
					// ------------------------------------------------------------------------------------
					d_ticks.end("UPDATE OCC FINDER");
					// ------------------------------------------------------------------------------------
				}
				
				// refresh queue positions at the density field update interval
				// ------------------------------------------------------------------------------------
				if (nextDensityFieldUpdateTime <= t()) {
					
					d_ticks.begin("UPDATE DENSITY FIELD");
					// ------------------------------------------------------------------------------------
					
					d_kb.getPathEstimates().updateQueuePositions();

					// ------------------------------------------------------------------------------------
					d_ticks.end("UPDATE DENSITY FIELD");
					// ------------------------------------------------------------------------------------
					
					nextDensityFieldUpdateTime = t() + d_param.density_field_update_interval;
				}

				// ------------------------------------------------------------------------------------
				d_ticks.begin("STEERING CALC");
				// ------------------------------------------------------------------------------------
				
				// Execute all agents' respective pre-movement logic on the helper threads
				mtPool.process(preMoveProc);
				
				// ------------------------------------------------------------------------------------
				d_ticks.end("STEERING CALC");
				// ------------------------------------------------------------------------------------
				
				// advance the simulation to a new, fully updated state...
				updateTime(currentDt);
				
				// compute exit early condition once step is complete...
				simulationFinished = (!d_agents.isEmpty()) && (!(t() > maxSimulationTime)) ? false : true;

				// ------------------------------------------------------------------------------------
				d_ticks.begin("UPDATE LOCATION");
				// ------------------------------------------------------------------------------------
				
				// Update state
				for (OccAgent agent : d_agents) {
					// Agent updates run sequentially on this thread, unlike pre-move, which runs
					// on the helper pool.
					if (!agent.isDone()) {
						agent.update(d_kb, d_param);
					}
				}

				// ------------------------------------------------------------------------------------
				d_ticks.end("UPDATE LOCATION");
				// ------------------------------------------------------------------------------------
				
				// ------------------------------------------------------------------------------------
				d_ticks.begin("UPDATE NODE COUNTS");
				// ------------------------------------------------------------------------------------
				
				// update the (room) node interiors based on agents contained
				d_kb.updateNodeCounts();
				
				// ------------------------------------------------------------------------------------
				d_ticks.end("UPDATE NODE COUNTS");
				// ------------------------------------------------------------------------------------
				
				// ------------------------------------------------------------------------------------
				d_ticks.begin("UPDATE DOORS");
				// ------------------------------------------------------------------------------------
				
				// update door state over time
				d_kb.updateDoors(currentDt.doubleValue());

				// ------------------------------------------------------------------------------------
				d_ticks.end("UPDATE DOORS");
				// ------------------------------------------------------------------------------------
				
				// ------------------------------------------------------------------------------------
				d_ticks.begin("UPDATE ELEVATORS");
				// ------------------------------------------------------------------------------------
				
				// run step for elevators
				d_kb.getElevatorControl().update(d_kb);

				// ------------------------------------------------------------------------------------
				d_ticks.end("UPDATE ELEVATORS");
				// ------------------------------------------------------------------------------------
				
				// unstick occupants...
				// ------------------------------------------------------------------------------------
				d_ticks.begin("UPDATE STUCK RESOLVER");
				// ------------------------------------------------------------------------------------
				
				StuckResolver.resolve(d_kb, currentDt.doubleValue(), d_agents);

				// ------------------------------------------------------------------------------------
				d_ticks.end("UPDATE STUCK RESOLVER");
				// ------------------------------------------------------------------------------------
				
				if (d_param.handle_collisions) {
					
					// ------------------------------------------------------------------------------------
					d_ticks.begin("UPDATE OCC FINDER");
					// ------------------------------------------------------------------------------------
					
					// update the occupant finder -- removing those who have left the simulation
					for(OccAgent agent : d_agents) {
						// Done agents leave the occupant finder every step, even though they stay
						// in the agent list until the next vis frame removes them.
						if(agent.isDone())
							d_kb.getOccFinder().remove(agent);
					}

					// ------------------------------------------------------------------------------------
					d_ticks.end("UPDATE OCC FINDER");
					// ------------------------------------------------------------------------------------
					
				}
				
				// ------------------------------------------------------------------------------------
				// optionally update visualization
				// ------------------------------------------------------------------------------------
				updateVis();
	
				// ------------------------------------------------------------------------------------
				d_ticks.begin("WRITE OUTPUT");
				// ------------------------------------------------------------------------------------
				
				/*
				 * Write the occupant data out last, this is after they have been moved into
				 * their new positions. This data is written at dt_vis, ignoring simulation dt
				 * - no need to be any more fine grained the vis fps.
				 */
				if (t() >= nextVisFrameTime || simulationFinished) {
					// Done agents are removed only after a vis frame has recorded their final
					// state. The backwards loop keeps indices valid while removing.
					d_occHistWriter.writeFrame(d_kb, t(), d_agents);
					// Adding the interval, rather than resetting from t(), keeps frames on the
					// dt_vis grid. If a step overshoots several intervals, later steps catch up
					// one frame each.
					nextVisFrameTime += d_param.dt_vis;
					
					// remove occupants that are done
					for (int i = d_agents.size() - 1; i >= 0; --i) {
						if(d_agents.get(i).isDone())
							d_agents.remove(i);
					}
					
					d_geomHistWriter.writeFrame(d_kb, t());
				}

				// ------------------------------------------------------------------------------------
				d_ticks.end("WRITE OUTPUT");
				// ------------------------------------------------------------------------------------
				
				// ------------------------------------------------------------------------------------
				d_ticks.begin("WRITE OUTPUT");
				// ------------------------------------------------------------------------------------
				// write room data
				if (t() >= nextCSVTime) {
					d_roomUsageWriter.writeFrame(roomStream, t());
					d_doorUsageWriter.writeFrame(doorStream, t());
					nextCSVTime += d_param.dt_csv_data;
				}
				// ------------------------------------------------------------------------------------
				d_ticks.end("WRITE OUTPUT");
				// ------------------------------------------------------------------------------------
				
				currentWallTimeSpan = (System.currentTimeMillis() - currentComputerTime) / 1000d;
				// Metadata is posted at most once per dt_wall_meta seconds of real time, plus once
				// on the final step.
				if (currentWallTimeSpan >= d_param.dt_wall_meta || simulationFinished) {
					currentComputerTime = System.currentTimeMillis();
					wallTime += currentWallTimeSpan;
					
					// Write meta data
					writeMeta(d_ts, t(), currentDt.doubleValue(), wallTime, currentWallTimeSpan, stuckChecker);
				}

				// ------------------------------------------------------------------------------------
				// end loop heartbeat
				// ------------------------------------------------------------------------------------
				
				/* Write the snapshot if desired */
				if (t() >= nextSnapshotTime) {
					
					d_writeSnapshot = true;
					
					// advance to the next snapshot time...
					do {
						nextSnapshotTime += d_param.dt_snapshot;
					} while (nextSnapshotTime < t());
				}
				
				// The snapshot is taken before the pause and cancel checks, so one that was
				// scheduled or due is written even when the run is then paused or canceled.
				checkSnapshot();
				
				// trigger timed callback
				notifyTimedCallback();

				/* Check for cancellation and pause operations */
				checkPause(d_param.out);
				checkCancel();
				
			} // exit condition...
			
			// report completion
			d_param.out.println("SIMULATION END");
			
			// ----------------------------------------------------------------------------------------
			d_ticks.begin("WRITE OUTPUT");
			// ----------------------------------------------------------------------------------------
			d_roomUsageWriter.writeFrame(roomStream, t());
			d_doorUsageWriter.writeFrame(doorStream, t());
			// ----------------------------------------------------------------------------------------
			d_ticks.end("WRITE OUTPUT");
			// ----------------------------------------------------------------------------------------
			
			// --END-- simulation timing section...
			d_ticks.end("SIMULATION");
			
			// print timing breakdown
			printPerformance();
			
			PrintStream ps = Output.openTxtStream(d_param.out_summary);
			printSummary(ps, d_kb);
			
			Output.close(ps);
			
			printSummary(d_param.out, d_kb);	// writes to console...
			
		} catch (CanceledException cancel) {
			printPerformance();
			
			// forward exception for current handler...
			throw cancel;
		} finally {
			// clean-up helper threads used by mtPool
			mtPool.finish();
			
			// close outputs
			d_occHistWriter.close();
			d_geomHistWriter.close();
			Output.close(roomStream);
			Output.close(doorStream);
		}
		
	} // runSingleThread()
	
	/**
	 * breakdown of runtime times in gui/ headless
	 */
	private void printPerformance() {
		d_ticks.printSummary(System.out, 
				// ------------------------------------------------------------------------------------
				// order indicates importance of values in tables
				// ------------------------------------------------------------------------------------
				"SIMULATION",
				"INIT",
				"DTD",
				"UPDATE LOCATION",
				"STEERING CALC", 
				"UPDATE OCC FINDER", 
				"UPDATE DENSITY FIELD", 
				"UPDATE STUCK RESOLVER",
				"UPDATE DOORS", 
				"UPDATE NODE COUNTS", 
				"WRITE OUTPUT",
				"SHRINK INTERNAL EDGES");
	} // printPerformance()
	
	/**
	 * Checks for a scheduled snapshot, taking one immediately if one is scheduled.
	 */
	private synchronized void checkSnapshot() {
		
		// cond -- no snapshot scheduled...
		if (!d_writeSnapshot) {
			return;
		}
		
		// reset write marker...
		d_writeSnapshot = false;

		String fileName;
		int snapshotMaxTimeNumClipped = 5;
		// Only a finite, positive max_time narrows the integer width; otherwise the default width
		// of 5 digits is kept.
		if (d_param.max_time < Double.MAX_VALUE && d_param.max_time > 0.0d) {
			snapshotMaxTimeNumClipped = Math.min(snapshotMaxTimeNumClipped,
							    Long.toString(Math.round(d_param.max_time)).length());
		}
		// allow dynamic log number of characters for fractional part
		DecimalFormat frac = new DecimalFormat("0.############");
		// The formatted fraction of dt_init still carries "0." in front, which the next line
		// subtracts. For 0.25 the string is "0.25", leaving 2 digits; a whole-number dt gives "0",
		// which is then raised to the minimum of 1.
		int snapshotNumFracDigits = frac.format(d_param.dt_init-Math.floor(d_param.dt_init)).length();
		snapshotNumFracDigits -= 2;
		if (snapshotNumFracDigits < 1) snapshotNumFracDigits = 1;

		String doubleFormat = "%0" + (snapshotMaxTimeNumClipped + snapshotNumFracDigits + 1) + "." + snapshotNumFracDigits + "f";
		// The width and precision make snapshot names sort by time. For example, max_time 600 and
		// dt_init 0.25 give 3 integer digits and 2 fractional digits, the format "%06.2f", and a
		// name like "base_012.50.snapshot". The integer part is capped at 5 digits.
		fileName = String.format("%s" + "_" + doubleFormat + ".snapshot", d_param.out_snapshot_base, t());

		d_param.out.printf("Writing snapshot, %s...%n", (new File(fileName)).getName());
		
		/* write snapshot here */
		InfernoIO snapshotIO = new InfernoIO();
		if (!snapshotIO.writeSnapshot(fileName, this)) {
			d_param.err.println(String.format("Error writing snapshot: %s->%s%n", snapshotIO.getError(), snapshotIO.getError().getLocalizedMessage()));
			snapshotIO.getError().printStackTrace();
		} else {
			d_param.out.println("Snapshot written.");
		}
		
	} // checkSnapshot()

	/**
	 * Prints a table with usage statistics for each room and door node.
	 * @param wav Stream to print to.
	 * @param kb Knowledge base holding the nodes.
	 */
	private void printSummary(PrintStream wav, KB kb) {
		
		double firstexit_time = Double.MAX_VALUE;
		double lastexit_time = -Double.MAX_VALUE;
		int max_usage = 0; // total usage
		
		double startupTime = d_ticks.getTime("STARTUP");
		double cpuTime = d_ticks.getTime("SIMULATION");

		wav.println();
		wav.println("***SUMMARY***SUMMARY***SUMMARY***SUMMARY***SUMMARY***");
		wav.println();
		wav.printf("Simulation: %s%n", getBaseName());
		wav.printf("Mode: %s%n", getModeDesc());
		wav.printf("[Components] All:   %d%n", kb.getNodes().size());
		wav.printf("[Components] Doors: %d%n", kb.getDoorNodes().size());
		wav.printf("Triangles:          %d%n", kb.getNavMesh().getTris().length);
		wav.printf("Occupants:          %d%n", kb.getOccs().size());
		wav.printf("Startup Time:       %1.1fs%n", startupTime);
		wav.printf("CPU Time:           %1.1fs%n", cpuTime);
		wav.println();
		wav.println("           ROOM/DOOR   FIRST IN   LAST OUT  TOTAL USE  FLOW AVG.");
		wav.println("                         (s)        (s)      (pers)    (pers/s) ");
		wav.println("--------------------  ---------  ---------  ---------  ---------");
		
		// walk from the nodes we can use and query each one
		for (ANode n : kb.getNodes()) {
			double first_entry_time = n.getTimeFirstPersonEntered();
			double last_exit_time = n.getTimeLastPersonExited();
			int totalusage = n.getTotalUsage();

			String flow_avg = "         ";
			if (kb.getDoorNodes().contains(n)) {
				// Flow is shown only for door nodes whose usage span exceeds one second. For
				// example, 120 people over 60 s gives 2.00 pers/s.
				if (1.0 < last_exit_time - first_entry_time) {
					flow_avg = String.format("%9.2f", totalusage / (last_exit_time - first_entry_time));
				}
			}
			wav.printf("%20s  %9.2f  %9.2f  %9d  %s%n", n.name, first_entry_time, last_exit_time, totalusage, flow_avg);

			firstexit_time = Math.min(firstexit_time, first_entry_time);
			lastexit_time = Math.max(lastexit_time, last_exit_time);
			max_usage = Math.max(max_usage, totalusage);
		}
		wav.println("--------------------  ---------  ---------  ---------  ---------");
		// The summary row shows the earliest entry, the latest exit and the largest single-node
		// usage, not a total.
		wav.printf("%20s  %9.2f  %9.2f  %9d%n", "  SUMMARY", firstexit_time, lastexit_time, max_usage);
		
	} // printSummary(PrintStream, KB)
	
	private String getBaseName() {
		// The last path segment of the snapshot base name is used as the simulation name.
		String baseName = d_param.out_snapshot_base.substring(d_param.out_snapshot_base.lastIndexOf(System.getProperty("file.separator")) + 1);
		return baseName;
	} // getBaseName()
	
	private String getModeDesc() {
		if (d_param.reactive_steering) {
			return Intl.__("Steering");
		} else {
			return Intl.__("SFPE") + (d_param.handle_collisions ? Intl.__(" (Prevent Collisions)") : Intl.__(" (Basic)"));
		}
	} // getModeDesc()
	
	/**
	 * Check the initialization state of each occupant.
	 * 
	 * @return Agents with an invalid occupant state.
	 */
	private List<OccAgent> getInvalidAgents(double currentDt) {
		
		// create occupant finder if it doesn't exist yet
		d_kb.updateOccFinder(currentDt);
		
		List<OccAgent> invalidAgents = new ArrayList<OccAgent>();
		
		for (OccAgent agent : d_agents) {
			
			/*
			 * Allowed if occupant is within the boundaries of the building and not intersecting any other occupants. 
			 */
			if (agent.clipsBoundary(d_kb) || d_kb.occOverlapsOthers(agent, agent.getPos(), 0.01d)) {				
				invalidAgents.add(agent);
			}
		}
		
		return invalidAgents;
		
	} // getInvalidAgents(double)

	/**
	 * Writes the meta for the given simulation time...
	 * @param ts Simulation time step in frames.
	 * @param time_sec Elapsed simulation time in seconds.
	 * @param dt Amount of time between each time step.
	 * @param wt_sec Elapsed real time in seconds.
	 * @param wt_step Amount of real time in seconds between each time step.
	 * @param stuckChecker Used to determine if an occupant is stuck.
	 */
	private void writeMeta(long ts, double time_sec, double dt, double wt_sec, double wt_step, StuckChecker stuckChecker) {
		
		// write time details
		postMessage(mkMetaMap(ts, time_sec, wt_sec, dt, stuckChecker));
		
	} // writeMeta(long, double, double, double, double, StuckChecker)

	private Point3d getAllDTGs(List<OccAgent> agents) {
		// With no agents, or no agents that have a path, min, max and average are all reported as
		// 0.
		if (agents.isEmpty()) {
			// no agents == no distances...
			return new Point3d();
		}
		
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		double sum = 0d;

		int num = 0;
		for (OccAgent agent : agents) {
			
			// cond -- agent has no current path...
			if (agent.getPath() == null) {
				continue;
			}
					
			num++;
			
			double dtg = GoalUtil.distToGoal(agent);
			
			min = Math.min(dtg,min);
			max = Math.max(dtg,max);
			sum += dtg;

		}
		
		// TODO: warn about divide by zero condition...
		if (num == 0) {
			return new Point3d(0,0,0);
		}
		
		return new Point3d(min,max,(sum/num));
	}
	
	private Map<String, Object> mkMetaMap(long ts, double time_sec, double wt_sec, double dt, StuckChecker stuckChecker) {
		
		Map<String,Object> metaMap = new Hashtable<String, Object>();
		
		// put current ts
		metaMap.put(META_TIME_TS, ts);
		
		// put current simulation time, in seconds
		metaMap.put(META_TIME_SIM, time_sec);
		
		// put current wall time
		metaMap.put(META_TIME_WALL, wt_sec);
		
		// put step size
		metaMap.put(META_TIME_DT, dt);
		
		// put occupants remaining...
		metaMap.put(META_OCCS_REM, d_kb.getActiveAgents().size());
		
		// Distances use every agent still in the list, including done agents not yet removed,
		// while the remaining count uses only active agents.
		Point3d allDTGs = getAllDTGs(d_agents);
		
		// put min./max./avg. agent distance to goal
		metaMap.put(META_DTG_MIN, allDTGs.x);
		metaMap.put(META_DTG_MAX, allDTGs.y);
		metaMap.put(META_DTG_AVG, allDTGs.z);
		
		// put stuck status
		metaMap.put(META_STUCK_STATUS, stuckChecker.isStuck(this));
		
		return metaMap;
		
	} // mkMetaMap(long, double, double, double, StuckChecker)
	
	private void updateVis() {
		// ------------------------------------------------------------------------------------
		d_ticks.begin("RENDERER");
		// ------------------------------------------------------------------------------------
		if (d_param.show_vis) {
			
			// gather all elements to visualize...
			final List<Object> allRender = new ArrayList<Object>();
			
			// store geometry mesh elements
			allRender.addAll(Arrays.asList(d_kb.getGeomMesh().getVerts()));
			allRender.addAll(Arrays.asList(d_kb.getGeomMesh().getEdges()));
			allRender.addAll(Arrays.asList(d_kb.getGeomMesh().getTris()));
			
			// store occupants
			allRender.addAll(d_agents);
			
			// store all density fields...
			for (ANode node : d_kb.getNodes()) {
				allRender.add(node.getDensityField());
			}
			
			// try to dispatch
			try {
				// Rendering must happen on the AWT event thread. From any other thread, the call
				// waits until the frame has been rendered.
				if (!EventQueue.isDispatchThread()) {
					EventQueue.invokeAndWait(new Runnable() {

						@Override
						public void run() {
							
							synchronized(Engine.this) {
								// cond -- vis exists...
								if (d_glView != null) {
									d_glView.render(allRender);
								}
							}
							
						} // run(Render)

					}); // invokeAndWait(Render)
				} else {
					synchronized(this) {
						// cond -- vis exists...
						if (d_glView != null) {
							d_glView.render(allRender);
						}
					}
				} // cond -- We're on the dispatch thread...
			} catch (InvocationTargetException e1) {
				e1.printStackTrace();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		// ------------------------------------------------------------------------------------
		d_ticks.end("RENDERER");
		// ------------------------------------------------------------------------------------
	} // updateVis()
 
	/**
	 * Used to determine if an occupant is stuck.
	 *
	 */
	private static class StuckChecker {
		
		private static final double T_STUCK_CHECK = 10d; // seconds

		private Map<OccAgent, IProgressNote> d_occProgress;
		private double d_lastCheckTime;
		private boolean d_stuck;

		public StuckChecker() {
			d_occProgress = null;			// no progress curve yet
			d_lastCheckTime = Double.NaN;	// no time set yet
			d_stuck = false;
		}

		/*
		 * Check if simulation has gotten stuck. This will check agent progress every
		 * 10 seconds of model time, setting the stuck state if no agent appears to
		 * make progress, then saving the current agent state for comparison in
		 * future checks.
		 */
		private void update(Engine engine) {
			
			// lazy-load an initial progress curve...
			if (d_occProgress == null) {
				d_occProgress = getCurrentProgress(engine.getKB());
			}

			// initialize feedback...
			double currentTime = engine.t();
			if (Double.isNaN(d_lastCheckTime)) {
				d_lastCheckTime = currentTime;
			}
			
			// cond -- measure simulation health...
			if (currentTime - d_lastCheckTime > T_STUCK_CHECK) {

				new theTimer();
				
				// take a new fitness measurement...
				Map<OccAgent, IProgressNote> currentProgress = getCurrentProgress(engine.getKB());

				// report on simulation health...
				d_stuck = checkStuck(engine, currentTime, currentProgress);

				d_lastCheckTime = currentTime;

				// discover progress for next round...
				d_occProgress = currentProgress;
			}

		} // update(Engine)
		
		/**
		 * Records the current progress of each active occupant.
		 * @param kb
		 * @return
		 */
		private Map<OccAgent, IProgressNote> getCurrentProgress(KB kb) {
			
			Map<OccAgent, IProgressNote> result = new IdentityHashMap<OccAgent, IProgressNote>();
			
			for (OccAgent agent : kb.getActiveAgents()) {
				result.put(agent, agent.getProgress(kb));
			}
			
			return result;
			
		} // getCurrentProgress(KB)

		private boolean checkStuck(Engine engine, double currentTime, Map<OccAgent, IProgressNote> currentProgress) {
			
			double progressThresh = 0.001;
			// cond -- no occupants to check...
			if (currentProgress.size() == 0 || d_occProgress.size() != currentProgress.size()) {
				return false;
			}
			
			for (Map.Entry<OccAgent, IProgressNote> e : d_occProgress.entrySet()) {
				OccAgent agent = e.getKey();
				IProgressNote progress = e.getValue();
				
				// resolve agent for current progress curve
				// TODO: is this really an assertion when it should be caught by size mismatch...?
				IProgressNote currentAgentProgress = currentProgress.get(agent);
				assert (currentAgentProgress != null);
				
				// cond -- agent does not appear stuck...
				if (currentAgentProgress.isMakingProgress(engine.getKB(), agent, progress)) {
					return false;
				}
				
			}
			
			return true;
			
		} // checkStuck(Engine, double, Map<OccAgent,IProgressNote>)

		/**
		 * Updates the stuck status if t(now) - lastCheckTime > T_STUCK_CHECK and returns status
		 * @param engine The engine that is running the simulation
		 * @return stuck status
		 */
		public boolean isStuck(Engine engine) {
			
			update(engine);
			
			return d_stuck;
			
		} // isStuck(Engine)

	} // inner-cls StuckChecker

	/**
	 * Encapsulates processing a single Agent
	 */
	private static interface IAgentProc {

		/**
		 * Processes behavior of a single agent for a given time span.
		 * @param kb The agent's knowledge base.
		 * @param agent The agent whose behavior is processed.
		 * @param dt Duration of simulation time to process.
		 */
		void process(KB kb, OccAgent agent, double dt);
		
	} // inner-cls IAgentProc

	/**
	 * Processes initializations for an agent.
	 */
	private static class InitProc implements IAgentProc {

		/** Any agents that failed initialization. */
		public final List<OccAgent> invalidAgents = Collections.synchronizedList(new ArrayList<OccAgent>());

		@Override
		public void process(KB kb, OccAgent agent, double dt) {
			if (!agent.init(kb, kb.getParams())) {
				invalidAgents.add(agent);
			}
		}

	} // inner-cls InitProc

	/**
	 * Processes updates for an agent.
	 */
	private static class UpdateProc implements IAgentProc {

		@Override
		public void process(KB kb, OccAgent agent, double dt) {
			agent.update(kb, kb.getParams());
		}

	} // inner-cls UpdateProc

	/**
	 * Processes PreMove logic for an agent.
	 */
	private static class PreMoveProc implements IAgentProc {

		@Override
		public void process(KB kb, OccAgent agent, double dt) {
			agent.preMove(kb, kb.getParams(), dt);
		}

	} // inner-cls PreMoveProc

	/*
	 * Synchronized thread loop for processing a set of Agents with as many concurrent threads as are available
	 */
	private static class MTAgentProcessor {

		private final KB d_kb;
		private final double d_dt;		// full time to be taken by an update step (ie. 0.5s, 1s, etc...)
		private final List<OccAgent> d_agents;
		private final Thread[] d_helperThreads;
		private final CyclicBarrier beginLock;
		private final CyclicBarrier endLock;

		/** index into d_agents, state only needed by helper threads */
		private int d_ix;
		
		/** processor of the agent */
		private IAgentProc d_currentProcessor;

		public MTAgentProcessor(KB kb, double dt, List<OccAgent> agents) {
			d_kb = kb;
			d_dt = dt;
			d_agents = agents;
			d_ix = 0;
			
			int numProcs = Runtime.getRuntime().availableProcessors();
			// Both barriers count every helper plus the calling thread, so a pass starts only when
			// all helpers wait on the begin barrier and ends only when all have finished. With 8
			// processors each barrier waits for 9 parties.
			beginLock = new CyclicBarrier(numProcs + 1);
			endLock = new CyclicBarrier(numProcs + 1);
			d_helperThreads = startHelperThreads(numProcs);
		}

		/**
		 * @param n number of threads to use
		 * @return Array of threads
		 */
		private Thread[] startHelperThreads(int n) {
			
			Thread[] threads = new Thread[n];
			for (int i = 0; i < threads.length; ++i) {
				threads[i] = new ProcessorThread();
				threads[i].start();
			}
			
			return threads;
			
		} // startHelperThreads(int)

		/**
		 * Resets the shared index and installs the processor before releasing the helpers, so they
		 * see the new work once the begin barrier trips. Returns only after every helper has
		 * reached the end barrier, so the caller never overlaps a pass with the next step.
		 */
		public void process(IAgentProc proc) {
			d_ix = 0;
			d_currentProcessor = proc;

			// have each helper thread process any agents
			await(beginLock);
			
			// await helper threads' completion
			await(endLock);
			
		} // process(IAgentProc)
		
		/**
		 * Await synchronization of supplied lock.
		 * @param lock to await
		 * @return true if caller successfully synchronized with lock
		 */
		private static boolean await(CyclicBarrier lock) {
			
			try {
				lock.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			} catch (BrokenBarrierException e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
			
		} // await(CyclicBarrier)

		/**
		 * Resetting the barriers breaks any helper waiting on them, and interrupting the helpers
		 * ends those that have not reached a barrier yet; the resulting exception ends the loops.
		 */
		public void finish() {
			beginLock.reset();
			endLock.reset();
			for (Thread t : d_helperThreads) {
				t.interrupt();
			}
		} // finish()

		/**
		 * Hands out agents to helper threads one at a time; synchronized so two threads never
		 * receive the same index. Agents already done are skipped, and null means the list is
		 * exhausted for this pass.
		 */
		private synchronized OccAgent getNextAgent() {
			
			while (d_ix < d_agents.size()) {
				OccAgent agent = d_agents.get(d_ix);
				if (!agent.isDone()) {
					// increment & return agent 
					++d_ix;
					return agent;
				} 
				// increment then try again...
				++d_ix;
			}
			
			return null;
			
		} // getNextAgent()

		/**
		 * Thread loop for processing a set of Agents in parallel 
		 */
		private class ProcessorThread extends Thread {

			@Override
			public void run() {
				int iters = 0;	// number of successful processor passes...
				OccAgent agent;
				try {
					while (true) {
						// await work (supplied before beginLock is released)
						MTAgentProcessor.this.beginLock.await();
						
						// process all agents until there are none left
						while ((agent = getNextAgent()) != null) {
							MTAgentProcessor.this.d_currentProcessor.process(MTAgentProcessor.this.d_kb, agent, MTAgentProcessor.this.d_dt);
							++iters;	// another successful pass
						}
						
						// signal completion
						MTAgentProcessor.this.endLock.await();
						
					}
				} catch (InterruptedException | BrokenBarrierException e) {
					/* The barriers being reset, or the interrupt from finish(), signals the Manager thread is done; ignore the exception and exit */
					
					// TODO: enable trace logging
					System.out.printf("Completing thread %s:%n\t%d processes%n", Thread.currentThread().getName(), iters);
				}
			}
			
		} // inner-cls ProcessorThread
		
	} // inner-cls MTAgentProcessor
	
	/*
	 * ---------------------------------------------------------------------------------------------------------------------------------------------------------
	 * Exceptions
	 * ---------------------------------------------------------------------------------------------------------------------------------------------------------
	 */
	
	/**
	 * Exception indicating that the current simulation running in Inferno has been canceled.
	 */
	private class CanceledException extends Exception {
		private static final long serialVersionUID = -7950819412021714212L;
	} // [internal] cls CanceledException
	
} // cls Engine
