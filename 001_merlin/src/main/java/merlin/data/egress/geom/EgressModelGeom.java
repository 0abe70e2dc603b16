/*
 * Wraps a non-manifold Model as pickable, explodable geometry. Faces come out either one per model
 * face or, when optimizeForDisplay is set, as a single composite EgressModelFace. Boundary edges
 * are edges that are in group 1 and used by at least one face. Linear ones are merged into one
 * line Mesh whose vertices are shared by object identity, and the others become separate curves.
 * Transform and optimize never touch the wrapped model; each builds a new model and a new wrapper.
 * Point picking always goes through the composite face, which hits faces with a ray and snaps to
 * edges and vertices.
 */
package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.GeomUtil;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Triangulation;
import melvotra.geometry.nmt.Vertex;
import melvotra.geometry.objs.AFace;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IDOG;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.TransformedGeom;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.legacy.v1.util.LinkedIdentityHashMap;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.HashPool;
import melvotra.util.theUtil;

/**
 * IGeom backed by a non-manifold Model, exposing its faces and its boundary
 * edges.
 */
public class EgressModelGeom implements IGeom
{
   private static final long serialVersionUID = 1L;
   public final Model model;
   public final boolean snaptoAngledFaceEdge;
   public final boolean optimizeForDisplay;
   /**
    * Counts boundary edge uses per face loop, so a group-1 edge shared by two faces counts twice.
    * It matches the number of entries that getBoundaryEdgeGeom emits.
    */
   private final int d_numBoundaryEdges;

   /**
    * Do NOT modify the input argument.
    */
   public EgressModelGeom(Model model, boolean snaptoAngledFaceEdge,
      boolean optimizeForDisplay)
   {
      this.model = model;
      this.snaptoAngledFaceEdge = snaptoAngledFaceEdge;
      this.optimizeForDisplay = optimizeForDisplay;
      // Computed once here, so getNumPrims reflects the model as it was at construction.
      this.d_numBoundaryEdges = countBoundaryEdges(model);
   }

   private static int countBoundaryEdges(Model model)
   {
      int cnt = 0;
      for (Face face : model.getFaces())
      {
         for (FaceLoop loop : face.edgeLoops)
         {
            for (EdgeUse eu : loop.edges)
            {
               if (isBoundaryEdge(eu.edge))
               {
                  cnt++;
               }
            }
         }
      }
      return cnt;
   }

   public boolean isAxisAlignedBlock(Matrix4d cumulativeTrans)
   {
      return false;
   }

   public boolean isShell()
   {
      return true;
   }

   @Override
   public IGeom optimize(HashPool<Point3d> verts)
   {
      Model m = optimize(verts, this.model);
      return new EgressModelGeom(m, snaptoAngledFaceEdge, optimizeForDisplay);
   }

   @Override
   public AABox getBoundingBox(AABox result)
   {
      return model.getBoundingBox();
   }

   @Override
   public int getNumPrims(int primTypes)
   {
      // primTypes is a bit set: bit 1 selects faces and bit 2 selects curves. For example,
      // primTypes 3 with optimizeForDisplay and 4 boundary edge uses gives 1 + 4 = 5.
      int result = 0;
      // faces
      if ((primTypes & 1) != 0)
      {
         if (optimizeForDisplay)
            result++;
         else
            result += model.getFaces().size();
      }
      // curves
      if ((primTypes & 2) != 0)
      {
         result += d_numBoundaryEdges;
      }
      return result;
   }

   @Override
   public boolean canExplode()
   {
      return true;
   }

   @Override
   public Collection<IGeom> explode(Collection<IGeom> result)
   {
      if (optimizeForDisplay)
      {
         // The composite face stands in for every model face, matching the single face counted by
         // getNumPrims.
         result.add(getSingleFace());
      }
      else
      {
         for (Face face : model.getFaces())
         {
            result.add(GeomUtil.toGeomFace(face));
         }
      }
      // In both modes the boundary edges follow the faces in the result.
      getBoundaryEdgeGeom(model, result);
      return result;
   }

   /**
    * A boundary edge is an edge used by at least one face and part of group 1.
    */
   private static boolean isBoundaryEdge(Edge edge)
   {
      return !edge.faces.isEmpty() && edge.partOfGroup(1);
   }

   /**
    * This gets all the boundary edges of the model. Linear edges are collected
    * into a single line Mesh, all other edges are added as separate curves.
    * 
    * @param m
    *           The model to find the boundary edges in.
    * @param result
    *           The collection to add the geom to.
    * @return result
    */
   private static Collection<IGeom> getBoundaryEdgeGeom(Model m, Collection<IGeom> result)
   {
      // Identity keys mean points that are equal but are different objects get separate indices.
      // Insertion order keeps keySet order equal to the assigned indices 0..n-1, which the Mesh
      // vertex array depends on.
      LinkedIdentityHashMap<Point3d,Integer> vertMap = new LinkedIdentityHashMap<Point3d,Integer>();
      List<Integer> linesNdx = new ArrayList<Integer>();
      for (Face face : m.getFaces())
      {
         for (FaceLoop loop : face.edgeLoops)
         {
            for (EdgeUse eu : loop.edges)
            {
               if (!isBoundaryEdge(eu.edge))
                  continue;
               IParametric3D crvGeom = eu.curve();
               if (crvGeom.isLinear())
               {
                  Point3d a = crvGeom.get(0);
                  Point3d b = crvGeom.get(1);
                  int ai = indexOf(a, vertMap);
                  int bi = indexOf(b, vertMap);
                  // Each linear edge adds one index pair. For example, segment a-b gives 0,1, and
                  // a next segment b-c reusing the same b object gives 1,2. An edge used by two
                  // faces adds its pair twice.
                  linesNdx.add(ai);
                  linesNdx.add(bi);
               }
               else
               {
                  result.add(GeomUtil.toGeomCurve(crvGeom));
               }
            }
         }
      }
      // When there are no linear boundary edges, no Mesh is added, so the result may hold only
      // curves or nothing.
      if (!linesNdx.isEmpty())
      {
         result.add(new Mesh(vertMap.keySet().toArray(new Point3d[vertMap.size()]), theUtil.toIntArray(linesNdx), (byte) 1));
      }
      return result;
   }

   /**
    * This gets all the boundary edges of the model as curves.
    * 
    * @param m
    * @param result
    *           This will be filled with all the boundary edges of the model as
    *           ICurve objects.
    * @see EgressModelGeom#getBoundaryEdgeGeom(Model m, Collection)
    */
   private static void getBoundaryEdges(Model m, Collection<? super ICurve> result)
   {
      List<IGeom> edgeGeoms = new ArrayList<IGeom>();
      getBoundaryEdgeGeom(m, edgeGeoms);
      // Splits the line Mesh back into single curves and passes the non-linear curves through, so
      // callers see only ICurve objects.
      for (IGeom g : edgeGeoms)
         result.addAll(melvotra.geometry.objs.GeomUtil.explode(g, ICurve.class));
   }

   private static int indexOf(Point3d point, Map<Point3d,Integer> vertMap)
   {
      // A new point gets the current map size as its index, keeping indices dense and in
      // first-seen order.
      Integer idx = vertMap.get(point);
      if (idx==null)
      {
         idx=vertMap.size();
         vertMap.put(point, idx);
         return idx;
      }
      else
      {
         return idx;
      }
   }

   public IDOG getDOG()
   {
      return IDOG.FREE;
   }

   @Override
   public IGeom transform(Matrix4d mtx, boolean editable)
   {
      // An editable transform keeps this object behind a TransformedGeom. Otherwise the matrix is
      // baked into a transformed copy of the model.
      if (editable)
         return new TransformedGeom(mtx, this);
      else
      {
         Model m = GeomUtil.transform(model, mtx);
         return new EgressModelGeom(m, snaptoAngledFaceEdge, optimizeForDisplay);
      }
   }

   @Override
   public boolean intersectsBox(IIsectFilter isect, Box3d box)
   {
      // No box test is done here; narrowing happens in find and pickPoints.
      return true;
   }

   @Override
   public void pickPoints(IIsectCollector isects, IIsectFilter isect, Object loc, Point3d planePt, Point3d rayPt, Vector3d dir, ITest<AABox> boxTest) throws HaltException
   {
      // Picking always uses the composite face, whatever optimizeForDisplay says.
      getSingleFace().pickPoints(isects, isect, loc, planePt, rayPt, dir, boxTest);
   }

   @Override
   public void find(ITest<AABox> test, IResult<? super IPrimitive> result) throws HaltException
   {
      if (optimizeForDisplay)
      {
         result.mark(getSingleFace(), Containment.INTERSECTS);
      }
      else
      {
         // Only faces that model.findFaces returns for the test are marked, each as INTERSECTS
         // with no finer containment check.
         List<Face> faces = model.findFaces(test);
         for (Face face : faces)
         {
            result.mark(GeomUtil.toGeomFace(face), Containment.INTERSECTS);
         }
      }
      // The boundary geometry is rebuilt on every call and tested through each geom's own find.
      for (IGeom geom : getBoundaryEdgeGeom(model, new ArrayList<IGeom>()))
      {
         geom.find(test, result);
      }
   }

   @Override
   public void getAll(IResult<? super IPrimitive> result) throws HaltException
   {
      // Goes through explode so it reports the same primitives explode produces.
      for (IGeom g : explode(new ArrayList<IGeom>()))
         g.getAll(result);
   }

   private EgressModelFace getSingleFace()
   {
      // Each call builds a new face object sharing this model.
      EgressModelFace f = new EgressModelFace(model, snaptoAngledFaceEdge);
      return f;
   }
   
   private static Model optimize(HashPool<Point3d> verts, Model m)
   {
      // do not modify the original model.
      m = (Model)m.clone();
      // The clone is optimized, so the caller's model stays as it was.
      m.optimize();
      for (Vertex v : m.getVerts())
      {
         // Each vertex location is swapped for the pool's getExisting result. Points merged this
         // way become shared objects, which the identity map in getBoundaryEdgeGeom then indexes
         // once.
         v.loc = verts.getExisting(v.loc);
      }
      return m;
   }

   public static class EgressModelFace extends AFace
   {
      private static final long serialVersionUID = 1L;
      public final Model model;
      public final boolean snaptoAngledFaceEdge;
   
      public EgressModelFace(Model model, boolean snaptoAngledFaceEdge)
      {
         this.model = model;
         this.snaptoAngledFaceEdge = snaptoAngledFaceEdge;
      }
      
      public void getBoundary(List<ICurve> result)
      {
         // Fills the list with single curves: line segments split out of the boundary Mesh plus
         // the non-linear boundary curves.
         getBoundaryEdges(model, result);
      }
      
      @Override
      public IFace optimize(HashPool<Point3d> verts)
      {
         Model m = EgressModelGeom.optimize(verts, this.model);
         EgressModelFace f = new EgressModelFace(m, snaptoAngledFaceEdge);
         return f;
      }
      
      public IDOG getDOG()
      {
         return IDOG.FREE;
      }
      
      @Override
      public IFace transform(Matrix4d xform, boolean editable)
      {
         // Unlike the outer class, this always bakes the matrix into a new model, whatever
         // editable is.
         Model m = GeomUtil.transform(model, xform);
         return new EgressModelFace(m, snaptoAngledFaceEdge);
      }
      
      @Override
      public AABox getBoundingBox(AABox result)
      {
         return model.getBoundingBox();
      }
   
      @Override
      public Mesh triangulate(double chordErrorLimit)
      {
         Triangulation tri = model.triangulate(0);
         // Builds a triangle mesh straight from the triangulation's vertex and triangle arrays.
         return new Mesh(tri.verts, tri.tris, (byte) 2);
      }
   
      @Override
      public boolean intersectsBox(IIsectFilter isect, Box3d box)
      {
         return true;
      }
   
      @Override
      public void pickPoints(IIsectCollector isects, IIsectFilter isect, Object loc, Point3d planePt, Point3d rayPt, Vector3d dir, ITest<AABox> boxTest) throws HaltException
      {
         if (isect.acceptGeomType(GeomType.FACE))
         {
            // The segment runs from planePt to rayPt. model.isect returns distances along it, and
            // eyeray.get turns the smallest one back into a point.
            LineSeg3D eyeray = new LineSeg3D(planePt, rayPt);
            double[] dists;
            double minDist = Double.MAX_VALUE;
            List<Face> faces = model.findFaces(boxTest);
            for (Face face : faces)
            {
               // Only the first distance per face is compared. For example, faces returning 0.4
               // and 0.25 leave minDist at 0.25.
               if ((dists = model.isect(eyeray, face)) != null
                     && dists.length > 0 && dists[0] < minDist)
               {
                  minDist = dists[0];
               }
            }
            // If minDist is still Double.MAX_VALUE, no face was hit and no FACE point is added.
            if (minDist != Double.MAX_VALUE)
               isects.add(loc, eyeray.get(minDist), GeomType.FACE);
         }
   
         if (isect.acceptGeomType(GeomType.FACE_EDGE))
         {
            /*
             * Pick edges of the boundary group and, when snaptoAngledFaceEdge
             * is set, edges shared by faces lying in different planes.
             */
            Point3d planept = new Point3d();
            List<Edge> edges = model.findEdge(boxTest);
            for (Edge e : edges)
            {
               boolean egressEdge = e.partOfGroup(1);
               // A non-group-1 edge also qualifies when snapping is on and it is shared by faces
               // whose planes differ from the first face's plane. A plane equal within 1e-06 to
               // the first or to its negation is treated as the same plane, so coplanar faces
               // facing either way form no crease.
               if (!egressEdge && e.faces.size() > 1 && snaptoAngledFaceEdge)
               {
                  Plane3d p0 = e.faces.get(0).plane;
                  for (int i = 1; i < e.faces.size(); i++)
                  {
                     Plane3d pi = e.faces.get(i).plane;
                     if (!p0.epsilonEquals(pi, 1e-06)
                           && !p0.epsilonEquals(pi.negate(), 1e-06))
                     {
                        egressEdge = true;
                        break;
                     }
                  }
               }
               if (egressEdge)
               {
                  // Stores into planept the point on the pick line through planePt along dir that
                  // lies closest to the edge from v1 to v2.
                  if(Inter3D.lineLineSegProximity(null, planept, planePt, dir, e.v1.loc, e.v2.loc, Util3D.vector(e.v1.loc, e.v2.loc)))
                  {
                     // the return value is not used
                  }
                  // planept is reused for every edge, so a copy is stored.
                  isects.add(loc, new Point3d(planept), GeomType.FACE_EDGE);
               }
            }
         }
         if (isect.acceptGeomType(GeomType.FACE_VERTEX))
         {
            List<Vertex> verts = model.findVerts(boxTest);
            for (Vertex v : verts)
               for (Edge e : v.edges)
               {
                  // A vertex is reported once if any of its edges is in group 1; the break stops
                  // duplicate reports.
                  if (e.partOfGroup(1))
                  {
                     isects.add(loc, v.loc, GeomType.FACE_VERTEX);
                     break;
                  }
               }
         }
      }
   
      public PointClassify classify(Point3d point, double tol)
      {
         // A point counts as INSIDE exactly when model.findFace finds a face for it.
         return model.findFace(point)!=null?PointClassify.INSIDE:PointClassify.OUTSIDE;
      }
   }
}
