/*
 * Holds the shared simulation state: nodes, occupants and their agents, door queues, meshes,
 * properties and the current simulation time. Setup runs in order. First addNode and addOcc are
 * called. Then finish builds the door and stair node lists and initialises the path estimates.
 * createAgents wraps each occupant in an agent and gives it a first goal, and trimMeshes needs
 * those agents for their radii. The spatial queries use the OccLocator whenever it holds data, and
 * otherwise fall back to a linear scan over active agents. Custom serialization appends each
 * node's self-reference data after the default fields.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.IProps;
import inferno.data2.Mesh;
import inferno.data2.NullProps;
import inferno.data2.OccLocator;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.geom.Inter;
import inferno.sim.path.Estimate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.BoundingSphere;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.util.FilteredCollection;
import melvotra.util.IObjectFilter;

/** Knowledge base */

public class KB implements Serializable {

   static final long serialVersionUID = 1L;

   /**
    * Both debug flags are read once, when the class loads, and are on if the system property is
    * present with any value.
    */
   public static final boolean DEBUG_PATHS = System.getProperty( "DEBUG_PATHS" ) != null;

   public static final boolean DEBUG_STEERING = System.getProperty( "DEBUG_STEERING" ) != null;

   /**
    * A fixed seed makes the shuffled door update order repeat exactly from run to run.
    */
   private Random Q_SHUFFLER = new Random( 1000 );

   private final Param d_param;
   private final Estimate d_pathEstimates;
   private final List<ANode> d_nodes;
   private final List<ANode> d_stairNodes;
   private final List<ANode> d_doorNodes;
   private final List<DoorQueue> d_doors;
   private final List<Occupant> d_occs;
   private final List<OccAgent> d_agents;
   private final OccLocator d_occFinder;
   private final ElevatorControl d_elevatorSched;
   private IProps d_props;
   private double d_simTime;
   /**
    * NaN marks the cached maximum speed as stale, and updateMaxInUseVel recomputes it on demand.
    */
   private double d_maxInUseVel = Double.NaN;

   private final Vector3d d_gravityAccel;

   private Mesh d_navMesh;

   private Mesh d_geomMesh;

   public KB( Param param ) {
      d_param = param;
      d_nodes = new Vector<ANode>();
      d_occs = new ArrayList<Occupant>();
      d_agents = new ArrayList<OccAgent>();
      d_occFinder = new OccLocator();
      // Gravity points along negative z at 9.8.
      d_gravityAccel = new Vector3d( 0, 0, -9.8 );
      d_doors = new ArrayList<DoorQueue>();
      d_doorNodes = new ArrayList<ANode>();
      d_stairNodes = new ArrayList<ANode>();
      d_props = new NullProps();
      d_pathEstimates = new Estimate( this );
      d_elevatorSched = new ElevatorControl();
   }

   /**
    * Default fields, including d_nodes, are written first, then each node's extra data in list
    * order; readObject relies on the node list being restored before it reads the same data in the
    * same order.
    */
   private void writeObject( ObjectOutputStream out ) throws IOException {
      out.defaultWriteObject();
      for ( ANode node : d_nodes ) {
         node.writeSelfRefData( out );
      }
   }

   private void readObject( ObjectInputStream in ) throws IOException,
      ClassNotFoundException {
      in.defaultReadObject();
      for ( ANode node : d_nodes ) {
         node.readSelfRefData( in );
      }
   }

   public Estimate getPathEstimates() {
      return d_pathEstimates;
   }

   public IProps getProps() {
      return d_props;
   }

   public void setProps( IProps ip ) {
      d_props = ip;
   }

   public Param getParams() {
      return d_param;
   }

   public void setMeshes( Mesh navMesh, Mesh geomMesh ) {
      assert ( navMesh != null && geomMesh != null );
      d_navMesh = navMesh;
      d_geomMesh = geomMesh;
   }

   public Mesh getNavMesh() {
      return d_navMesh;
   }

   public Mesh getGeomMesh() {
      return d_geomMesh;
   }

   public Vector3d getGravityAccel() {
      return d_gravityAccel;
   }

   /**
    * Only agents that are not done are given to the locator for this update.
    */
   public OccLocator updateOccFinder( double dt ) {
      d_occFinder.update( this, getActiveAgents(), dt );
      return d_occFinder;
   }

   public OccLocator getOccFinder() {
      return d_occFinder;
   }

   /**
    * Returns a new filtered wrapper over the live agent list on every call, leaving out agents
    * whose isDone is true.
    */
   public Collection<OccAgent> getActiveAgents() {
      return new FilteredCollection<OccAgent>( d_agents, OccAgent.class, new IObjectFilter<OccAgent>() {
         @Override
         public boolean shouldFilter( OccAgent obj ) {
            return obj.isDone();
         }
      } );
   }

   /**
    * Without locator data, the scan only considers other agents on the same curNode, testing a
    * sphere of radius dist at this agent against each other agent's own radius.
    */
   public List<OccAgent> occsNear( OccAgent agent, double dist ) {
      if ( !d_occFinder.isEmpty() ) {
         return d_occFinder.occsNear( agent, dist );
      }

      BoundingSphere searchSphere = new BoundingSphere( agent.getPos(), dist );
      ANode node = agent.getOcc().curNode;
      List<OccAgent> out = new ArrayList<OccAgent>();
      Point3d p0 = agent.getPos();
      for ( OccAgent other : getActiveAgents() ) {
         if ( agent != other && node == other.getOcc().curNode ) {
            if ( Inter.spheresIsect( p0, dist, other.getPos(), other.getRadius() ) ) {
               out.add( other );
            }
         }
      }
      return out;
   }

   /**
    * Unlike the agent overload, this fallback checks every active agent, whatever node it is on.
    */
   public List<OccAgent> occsNear( Point3d p0, double dist ) {
      if ( !d_occFinder.isEmpty() ) {
         return d_occFinder.occsNear( p0, dist );
      }

      BoundingSphere searchSphere = new BoundingSphere( p0, dist );
      List<OccAgent> out = new ArrayList<OccAgent>();
      for ( OccAgent other : getActiveAgents() ) {
         other.getPos();
         if ( Inter.spheresIsect( p0, dist, other.getPos(), other.getRadius() ) ) {
            out.add( other );
         }
      }
      return out;
   }

   /**
    * A HaltException thrown by the test or the result ends the scan early without error.
    */
   public void findOccs( ITest<AABox> test, IResult<OccAgent> result ) {
      if ( !d_occFinder.isEmpty() ) {
         d_occFinder.find( test, result );
         return;
      }

      try {
         for ( OccAgent agent : getActiveAgents() ) {
            Containment contain = test.test( agent.getOcc().getBoundingBox() );
            if ( contain.positive ) {
               result.mark( agent, contain );
            }
         }
      } catch ( HaltException ex ) {
         // get out of loops
      }
   }

   /**
    * The fallback places this agent's bounding box at p0 and compares it with each other active
    * agent's current box, returning true at the first intersection.
    */
   public boolean occOverlapsOthers( OccAgent agent, Point3d p0, double radius ) {
      if ( !d_occFinder.isEmpty() ) {
         return d_occFinder.occOverlapsOthers( agent, p0, radius );
      }

      final boolean[] ok = { false };

      //
      // figure out bounding box
      //
      Occupant occ = agent.getOcc();
      AABox aabox = occ.getBoundingBox( p0 );

      for ( OccAgent agent2 : getActiveAgents() ) {
         if ( agent != agent2 ) {
            if ( aabox.intersects( agent2.getOcc().getBoundingBox() ) ) {
               return true;
            }
         }
      }

      return ok[0];
   }

   public ElevatorControl getElevatorControl() {
      return d_elevatorSched;
   }

   public double getCurrentSimTime() {
      return d_simTime;
   }

   public void setCurrentSimTime( double simTime ) {
      // The velocity cache is cleared only when the time actually changes, so repeated calls with
      // the same time keep it.
      if ( d_simTime != simTime ) {
         d_simTime = simTime;
         d_maxInUseVel = Double.NaN;
      }
   }

   /**
    * Keeps the largest squared speed among agents that are not done and takes one square root at
    * the end; for velocities (3,4,0) and (1,0,0) the result is 5, and with no such agents it is 0.
    */
   private synchronized void updateMaxInUseVel() {
      if ( !Double.isNaN( d_maxInUseVel ) ) {
         return;
      }

      double maxVel2 = 0;
      for ( OccAgent subj : d_agents ) {
         if ( !subj.isDone() ) {
            double v = subj.getVel().lengthSquared();
            if ( v > maxVel2 ) {
               maxVel2 = v;
            }
         }
      }
      d_maxInUseVel = Math.sqrt( maxVel2 );
   }

   public double getMaxInUseVel() {
      updateMaxInUseVel();
      return d_maxInUseVel;
   }

   /**
    * Each call appends to the door and stair lists without clearing them, so calling it twice
    * duplicates entries.
    */
   public void finish() {
      for ( ANode node : d_nodes ) {
         if ( node.isDoor() ) {
            d_doors.add( node.doorQueue );
            d_doorNodes.add( node );
         }
         if ( node.stairData != null ) {
            d_stairNodes.add( node );
         }
      }
      d_pathEstimates.init();
   }

   public void trimMeshes( double maxDiffBeforeCreatingGap, double typPlanRatio, double maxPlanRatio ) {
      // With no agents there are no radii, and radii.get(0) below would fail.
      if ( d_agents.isEmpty() ) {
         return;
      }

      // Each agent contributes three candidate radii: its radius, and that radius scaled by each
      // plan ratio.
      List<Double> radii = new ArrayList<Double>();
      for ( OccAgent agent : d_agents ) {
         final double r = agent.getRadius();
         radii.add( r );
         radii.add( r * typPlanRatio );
         radii.add( r * maxPlanRatio );
      }
      Collections.sort( radii );
      Collections.reverse( radii );
      // Radii are kept in descending order only when they fall more than maxDiffBeforeCreatingGap
      // below the last kept one. With r=0.3, ratios 1.5 and 2, and a gap of 0.2, the candidates
      // are 0.6, 0.45 and 0.3; 0.6 is kept, 0.45 is only 0.15 lower and is dropped, and 0.3 is
      // kept.
      List<Double> filteredRadii = new ArrayList<Double>();
      double maxSoFar = radii.get( 0 );
      filteredRadii.add( maxSoFar );

      for ( Double r : radii ) {
         if ( maxSoFar - r > maxDiffBeforeCreatingGap ) {
            filteredRadii.add( r );
            maxSoFar = r;
         }
      }
      System.out.println( "Trimming meshes using " + filteredRadii.size() + " radii..." );
      System.out.println( Arrays.toString( filteredRadii.toArray() ) );

      // trim geometry and nav meshes, don't repeat work for same mesh
      List<Mesh> meshes = getGeomMesh() == getNavMesh() ? Arrays.asList( getGeomMesh() ) : Arrays
         .asList( getGeomMesh(), getNavMesh() );

      for ( Mesh mesh : meshes ) {
         mesh.shrinkInternalEdgesFromBoundary( filteredRadii );
      }
      System.out.println( "Done trimming meshes" );
   }

   public void addNode( ANode n ) {
      d_nodes.add( n );
   }

   public List<ANode> getNodes() {
      return d_nodes;
   }

   public List<ANode> getDoorNodes() {
      return d_doorNodes;
   }

   public List<ANode> getStairNodes() {
      return d_stairNodes;
   }

   public void addOcc( Occupant o ) {
      d_occs.add( o );
   }

   /**
    * Every call adds a fresh agent for every occupant, so a second call doubles the agent list.
    */
   public void createAgents( Param param ) {
      for ( Occupant ent : d_occs ) {
         OccAgent agent = new OccAgent( ent, param );
         d_agents.add( agent );
         agent.setToNextGoal( this );
      }
   }

   /** @return all agents */
   public List<OccAgent> getAgents() {
      return d_agents;
   }

   public List<Occupant> getOccs() {
      return d_occs;
   }

   /**
    * A node's area is the sum of its triangle areas, passed along with the unit scale.
    */
   public void updateNodeArea( double cmPerUnit ) {
      for ( ANode node : getNodes() ) {
         node.setArea( getArea( node.getMesh() ), cmPerUnit );
      }
   }

   private double getArea( List<Tri> mesh ) {
      double out = 0;
      for ( Tri tri : mesh ) {
         out += tri.getArea();
      }
      return out;
   }

   /** Updates the occupant counts of every node */
   public void updateNodeCounts() {
      for ( ANode n : d_nodes ) {
         n.updateOccupantCounts();
      }
   }

   /**
    * The argument is compared with the full node name using equals; the first match is returned,
    * or null when there is none.
    */
   private ANode findNode( String substrInNodeName ) {
      for ( ANode node : getNodes() ) {
         if ( node.name.equals( substrInNodeName ) ) {
            return node;
         }
      }
      return null;
   }

   public void updateDoors( double dt ) {
      if ( !d_param.use_door_queues ) {
         return;
      }

      double time = getCurrentSimTime();
      // The door list is shuffled into a copy each step, so no door is always served first, and
      // the stored order is left alone.
      List<DoorQueue> shuf = new ArrayList<DoorQueue>( d_doors );
      Collections.shuffle( shuf, Q_SHUFFLER );
      for ( DoorQueue door : shuf ) {
         door.updateQueue( this, dt );
      }
   }

}
