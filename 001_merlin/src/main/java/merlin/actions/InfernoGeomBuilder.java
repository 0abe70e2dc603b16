/*
 * Turns a collection of egress components into navigation meshes, one per parameter set.
 * constructMeshes flattens every component's geometry into a shared Model, tagging each primitive
 * with an index into a parallel groups list, then adds constriction edges and clones the model
 * once per extra Param. A thread pool runs a ModelPreparer per model and, as each finishes, a
 * Triangulator per face of that model, with all results coming back through one completion
 * service. extractBuilder then gathers, per Param, a shared point list, the non-internal edges and
 * the face triangles into an InfernoGeomBuilder whose triangles and edges refer to points by
 * index.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.geom.ModelConstrictor;

import org.jscience.physics.units.NonSI;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Triangulation;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;

/**
 * Initial construction of Inferno's navmesh.
 * 
 * The external interface/result is very raw-data-like.
 * 
 */
public class InfernoGeomBuilder {

  /**
   * Target edge length passed to Model.divideEdges, in Geometry.LENGTH_UNIT, by the default Param.
   */
  public static final UnitDouble DEF_MAX_EDGE_LENGTH = new UnitDouble(0.5, Geometry.LENGTH_UNIT);
  /**
   * Minimum angle, in degrees, handed to Face.triangulate by the default Param.
   */
  public static final UnitDouble DEF_MIN_ANGLE = new UnitDouble(20.0, NonSI.DEGREE_ANGLE);

  public static final Param DEF_PARAM = new Param( );

  /** all points here referred to by NavTriangles & SpecialEdges via index. */
  private final List<Point3d> d_points;
  private final List<NavTriangle> d_tris;
  /**
   * Holds non-internal edges only; extractBuilder leaves INTERNAL edges out.
   */
  private final List<SpecialEdge> d_specialEdges;

  /**
   * Keeps the given lists as they are; the getters wrap these same lists, so later changes by the
   * caller show through them.
   */
  public InfernoGeomBuilder( List<Point3d> points, List<NavTriangle> tris, List<SpecialEdge> specialEdges ) {
    d_points = points;
    d_tris = tris;
    d_specialEdges = specialEdges;
  }

  /**
   * Read-only views over the stored lists, not copies.
   */
  public List<Point3d> getPoints( ) {return Collections.unmodifiableList(d_points);}
  public List<NavTriangle> getTriangles( ) {return Collections.unmodifiableList(d_tris);}
  public List<SpecialEdge> getSpecialEdges( ) {return Collections.unmodifiableList(d_specialEdges);}

  /**
   * Settings for one mesh; extractBuilder matches results to a Param by identity, so two meshes
   * given the same instance would both be built from the first matching model.
   */
  public static class Param {
    UnitDouble maxEdgeLength;
    UnitDouble minAngle;
    
    public Param() {
      this(DEF_MAX_EDGE_LENGTH, DEF_MIN_ANGLE);
    }
    
    public Param( UnitDouble maxEdgeLength, UnitDouble minAngle ) {
      this.maxEdgeLength = maxEdgeLength;
      this.minAngle = minAngle;
    }
  }

  /**
   * DOOR, BOUNDARY and CONSTRICTION edges become SpecialEdges; INTERNAL edges are dropped.
   */
  public enum EdgeClass {INTERNAL, DOOR, BOUNDARY, CONSTRICTION}

  /**
   * One mesh triangle: geom is the occupiable zone whose face it came from, and i1, i2 and i3
   * index the builder's point list.
   */
  public static class NavTriangle {
    public final IEgressComp geom;
    public final int i1, i2, i3;

    public NavTriangle(IEgressComp geom, int i1, int i2, int i3) {
      this.i1 = i1; this.i2 = i2; this.i3 = i3;
      this.geom = geom;
    }
  }

  public static class SpecialEdge {
    public final IEgressComp geom; //either an IEgressConnector, an IEgressOccupiable, or null
    public final EdgeClass ec;
    public final int i1, i2;

    public SpecialEdge( IEgressComp geom, EdgeClass ec, int i1, int i2 ) {
      this.geom = geom;
      this.ec = ec;
      this.i1 = i1;
      this.i2 = i2;
    }
  }

  /**
   * Builds one navmesh per parameter set; model preparation and face triangulation run in parallel.
   */
  public static InfernoGeomBuilder[] constructMeshes(
          Collection<? extends IEgressComp> comps,
          double mergeThres,
          double snapDist,
          Param... params ) {
    // Elapsed time from here is printed in seconds at the end.
    long t0 = System.nanoTime( );
    //-- convert all comp's geometries to triangles+edges, and track which vertices+edges map to which component:
    List<Object> groups = new ArrayList<Object>(comps.size( ));
    List<IGeom> geoms = new ArrayList<IGeom>(comps.size( ));
    for (IEgressComp comp : comps) {
      IGeom g = comp.getInfernoGeom(0.1);

      // An occupiable comp contributes two groups: its curves (primitive type 2, CURVE), the room's
      // outline, tagged with a RoomBoundary wrapper, and its faces (type 1, FACE) tagged with the
      // comp itself.
      if (comp instanceof IEgressOccupiable) {
        IEgressOccupiable zone = (IEgressOccupiable)comp;
        IGeom surface = GeomUtil.filter(g, 2);
        groups.add(new RoomBoundary(zone));
        geoms.add(surface);
        IGeom boundary = GeomUtil.filter(g, 1);
        groups.add(comp);
        geoms.add(boundary);
      } else {
        groups.add(comp);
        geoms.add(g);
      }
    }
    assert groups.size( ) == geoms.size( );

    //-- construct initial model, constrict it, then generate each mesh:
    Model model = new Model( );
    // Each face and curve is tagged with its group index, which classifyEdge and extractBuilder
    // later look up in groups.
    for (int i = 0; i < geoms.size( ); i++) {
      IGeom geom = geoms.get(i);
      int groupIx = i;
      for (IFace face : GeomUtil.explode(geom, IFace.class)) {
        merlin.geom.GeomUtil.addFaceToModel(face, model, groupIx);
      }
      for (ICurve curve : GeomUtil.explode(geom, ICurve.class)) {
        merlin.geom.GeomUtil.addCurveToModel(curve, model, groupIx);
      }
    }
    
    // Runs on the shared model before cloning, so every mesh gets the same constriction edges; it
    // also appends one more entry to groups.
    addConstrictionEdges(model, groups, mergeThres);

    ExecutorService es = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    // Both kinds of task are submitted with themselves as the result, so take().get() hands back
    // the finished runnable and the instanceof test below tells them apart.
    ExecutorCompletionService<Runnable> ecs = new ExecutorCompletionService<Runnable>(es);

    Model[] models = new Model[params.length];
    // The first Param reuses the original model and the others work on clones, since divideEdges
    // changes the model it runs on.
    models[0] = model;
    for (int i = 1; i < params.length; i++) {
      models[i] = (Model)model.clone( );
    }

    for (int i = 0; i < params.length; i++) {
      ModelPreparer mp = new ModelPreparer(models[i], params[i]);
      ecs.submit(mp, mp);
    }

    // queueLen counts every task submitted so far, so the loop takes exactly that many results;
    // e.g. two Params whose models have 3 and 4 faces give 2 + 3 + 4 = 9 takes.
    int queueLen = params.length;
    List<ModelPreparer> preppers = new ArrayList<ModelPreparer>( );
    List<Triangulator> ttors = new ArrayList<Triangulator>( );
    for (int i = 0; i < queueLen; i++) {
      Runnable r;
      try {
        // Blocks until any task finishes; an interruption abandons the whole build and returns
        // null.
        r = ecs.take( ).get( );
      } catch (InterruptedException ex) {
        System.err.println("InfernoGeomBuilder interrupted.");
        return null;
      } catch (ExecutionException ex) {
        ex.printStackTrace( );
        // A failed task is reported and skipped; nothing is resubmitted.
        continue;
      }

      if (r instanceof ModelPreparer) {
        ModelPreparer mp = (ModelPreparer)r;
        preppers.add(mp);
        //--also assign triangulators to do work:
        for (Face face : mp.d_model.getFaces( )) {
          Triangulator tt = new Triangulator(mp.d_param, face);

          ecs.submit(tt, tt);
          queueLen++;
        }
      } else {
        ttors.add((Triangulator)r);
      }
    }

    // Every submitted task has been taken by now, so shutdown only releases the pool threads.
    es.shutdown( );

    //-- accumulate data
    InfernoGeomBuilder[] result = new InfernoGeomBuilder[params.length];
    // Each result is assembled from the tasks whose Param is the same object as params[i].
    for (int i = 0; i < params.length; i++) {
      result[i] = extractBuilder(params[i], preppers, ttors, groups);
    }
    long tf = System.nanoTime( );
    System.out.println((tf - t0) * 1e-9);
    return result;
  }

  /**
   * Passes maxEdgeLength, in Geometry.LENGTH_UNIT, to Model.divideEdges on its own model.
   */
  private static class ModelPreparer implements Runnable {
    private final Param d_param;
    private final Model d_model;

    public ModelPreparer( Model model, Param param ) {
      d_param = param;
      d_model = model;
    }

    public void run( ) {
      d_model.divideEdges(d_param.maxEdgeLength.getValue(merlin.geom.Geometry.LENGTH_UNIT));
    }
  }

  /**
   * Triangulates one model face; if triangulate returns null, d_triangulation stays null and
   * extractBuilder skips the face.
   */
  private static class Triangulator implements Runnable {
    private final Param d_param;
    private final Face d_modelFace;

    private Triangulation d_triangulation;

    public Triangulator( Param param, Face modelFace ) {
      d_param = param;
      d_modelFace = modelFace;
    }

    public void run( ) {
      d_triangulation = d_modelFace.triangulate(d_param.minAngle.getValue(NonSI.DEGREE_ANGLE));
      if (d_triangulation == null || d_triangulation.tris.length == 0) {
        System.err.println("Triangulation failed");
      }
    }
  }

  /**
   * Finds constriction chains, with classifyEdge telling the finder which edges are boundary or
   * internal and twice minEdgeLen as its threshold (a mergeThres of 0.05 gives 0.1). Each chain of
   * n points becomes n − 1 edges, so 4 points give 3 segments. The new ConstrictionGroup's index
   * is groups.size() taken before it is appended.
   */
  private static void addConstrictionEdges( Model model, final List<Object> groups, double minEdgeLen ) {
    List<List<Point3d>> chains = ModelConstrictor.findConstrictionEdges(model, new ModelConstrictor.IEdgeClassifier( ) {
      public boolean isBoundary( Edge e ) {
        return classifyEdge(e, groups) == EdgeClass.BOUNDARY;
      }

      public boolean isInternal( Edge e ) {
        return classifyEdge(e, groups) == EdgeClass.INTERNAL;
      }
    }, minEdgeLen * 2);
    ConstrictionGroup cg = new ConstrictionGroup( );
    int groupIx = groups.size( );
    groups.add(cg);
    System.out.printf("Adding constriction edges (%d)...%n", chains.size( ));
    for (List<Point3d> chain : chains) {
      for (int i = 0; i < chain.size( ) - 1; ++i) {
        Point3d p0 = chain.get(i);
        Point3d p1 = chain.get(i + 1);
        model.addEdge(groupIx, new LineSeg3D(p0, p1));
      }
    }
  }

  /**
   * Classifies an edge as door, room boundary or internal, based on the groups it belongs to.
   */
  private static EdgeClass classifyEdge( Edge e, final List<Object> groups ) {
    boolean isBoundary = false;

    // A connector group anywhere decides DOOR at once, so DOOR outranks BOUNDARY; e.g. an edge in
    // both a room outline and a door gives DOOR.
    for (int groupIx : e.groups) {
      Object g = groups.get(groupIx);
      if (g instanceof IEgressConnector) {
        return EdgeClass.DOOR;
      } else if (g instanceof RoomBoundary) {
        isBoundary = true;
      }
    }

    return isBoundary ? EdgeClass.BOUNDARY : EdgeClass.INTERNAL;
  }

  /**
   * Uses the same precedence as classifyEdge with CONSTRICTION added: DOOR, then BOUNDARY, then
   * CONSTRICTION, then INTERNAL. It also returns the component: the connector for DOOR, the room
   * for BOUNDARY (the last room boundary in e.groups if several share the edge), and null
   * otherwise.
   */
  private static Pair<EdgeClass, IEgressComp> classifyEdgeGroups( Edge e, final List<Object> groups ) {
    boolean isBoundary = false;
    boolean isConstriction = false;
    IEgressOccupiable additionalGroup = null;

    for (int groupIx : e.groups) {
      Object g = groups.get(groupIx);
      if (g instanceof IEgressConnector) {
        return new Pair<EdgeClass, IEgressComp>(EdgeClass.DOOR, (IEgressConnector)g);
      } else if (g instanceof RoomBoundary) {
        isBoundary = true;
        additionalGroup = ((RoomBoundary)g).room;
      } else if (g instanceof ConstrictionGroup) {
        isConstriction = true;
      }
    }

    if (isBoundary) {
      return new Pair<EdgeClass, IEgressComp>(EdgeClass.BOUNDARY, additionalGroup);
    }
    if (isConstriction) {
      return new Pair<EdgeClass, IEgressComp>(EdgeClass.CONSTRICTION, null);
    }

    return new Pair<EdgeClass, IEgressComp>(EdgeClass.INTERNAL, null);
  }

  /**
   * Finds the prepared model for this Param by identity, then numbers points in first-seen order,
   * edge endpoints first and then triangle corners, so shared locations get one index.
   */
  private static InfernoGeomBuilder extractBuilder( Param param, Collection<ModelPreparer> preppers, Collection<Triangulator> ttors, List<Object> groups ) {
    Model model = null;
    for (ModelPreparer p : preppers) {
      if (p.d_param == param) {
        model = p.d_model;
        break;
      }
    }

    List<Triangulator> faceTtors = new ArrayList<Triangulator>(model.getFaces( ).size( ));
    for (Triangulator ttor : ttors) {
      if (ttor.d_param == param) {
        faceTtors.add(ttor);
      }
    }

    // Point3d compares by coordinates, so equal locations from different edges and faces map to
    // one index, and insertion order keeps keySet aligned with those indices.
    LinkedHashMap<Point3d, Integer> points = new LinkedHashMap<Point3d, Integer>( );
    List<SpecialEdge> specialEdges = new ArrayList<SpecialEdge>( );
    List<NavTriangle> navTris = new ArrayList<NavTriangle>( );

    for (Edge edge : model.getEdges( )) {
      int ix0 = getPointIx(edge.v1.loc, points);
      int ix1 = getPointIx(edge.v2.loc, points);

      Pair<EdgeClass, IEgressComp> pair = classifyEdgeGroups(edge, groups);
      if (pair.v1 != EdgeClass.INTERNAL) specialEdges.add(new SpecialEdge(pair.v2, pair.v1, ix0, ix1));

    }

    for (Triangulator ttor : faceTtors) {
      IEgressOccupiable faceGeom = null;
      // The face's zone is the first IEgressOccupiable among its groups; a room's faces carry the
      // comp's own group, and only its outline curves carry the RoomBoundary.
      for (int groupIx : ttor.d_modelFace.groups) {
        Object g = groups.get(groupIx);
        if (g instanceof IEgressOccupiable) {
          faceGeom = (IEgressOccupiable)g;
          break;
        }
      }
      assert faceGeom != null;

      // A face whose triangulation came back null contributes no triangles.
      if (ttor.d_triangulation == null) {
        continue;
      }

      Point3d[] verts = ttor.d_triangulation.verts;
      int[] tris = ttor.d_triangulation.tris;
      // tris is flat, with three indices into verts per triangle; e.g. a length of 6 means two
      // triangles.
      for (int i = 0; i < tris.length; i += 3) {
        Point3d p0 = verts[tris[i + 0]];
        Point3d p1 = verts[tris[i + 1]];
        Point3d p2 = verts[tris[i + 2]];
        int ix0 = getPointIx(p0, points);
        int ix1 = getPointIx(p1, points);
        int ix2 = getPointIx(p2, points);
        navTris.add(new NavTriangle(faceGeom, ix0, ix1, ix2));
      }
    }

    List<Point3d> pointList = new ArrayList<Point3d>(points.keySet( ));

    return new InfernoGeomBuilder(pointList, navTris, specialEdges);
  }

  /**
   * Returns the stored index or assigns the next one: the first new point gets 0, the second gets
   * 1, and a repeat of the first returns 0 again.
   */
  private static int getPointIx( Point3d p0, LinkedHashMap<Point3d, Integer> points ) {
    Integer ix = points.get(p0);
    if (ix == null) {
      ix = points.size( );
      points.put(p0, ix);
    }
    return ix;
  }

  /**
   * Marks a group as a room's outline, so edges in it classify as BOUNDARY and report that room.
   */
  private static class RoomBoundary {
    public final IEgressOccupiable room;

    public RoomBoundary(IEgressOccupiable room) {
      this.room = room;
    }
  }

  /**
   * Empty marker whose only use is the instanceof test that yields CONSTRICTION.
   */
  private static class ConstrictionGroup {
  }
}
