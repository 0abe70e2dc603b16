/*
 * Simplifies a room's boundary model and inspects its topology. cleanup works on a clone in a
 * fixed order: it drops loose edges and vertices, merges coplanar faces, removes dangling edges,
 * joins collinear edges and turns faces upward. It falls back to the input if anything fails.
 * Edges in group 1 are treated as exits throughout: they are never merged away, findBoundaries
 * returns them as curves, and separate never floods across them. overlapsSelf projects
 * non-vertical faces onto the z=0 plane and sums their pairwise intersection areas to detect
 * stacked floor faces.
 */
package merlin.data.egress.geom;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.vecmath.Vector3d;

import merlin.geom.GeomUtil;

import melvotra.geometry.AABox;
import melvotra.geometry.AreaUtil;
import melvotra.geometry.Plane3d;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Vertex;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.search.ITest;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

public class RoomUtil {
   /**
    * Returns a cleaned copy, or m_in itself when an exception is thrown or the result has face
    * loops pointing at edges no longer in the model.
    */
   public static Model cleanup(Model m_in) {
      try {
         // All steps mutate this clone, so the caller's model stays intact if any step fails
         // midway.
         Model m = (Model)m_in.clone();
         removeExternalExtraneous(m);
         mergeFaces(m);
         removeInternalExtraneous(m);
         mergeEdges(m);
         ensureProperFaceOrient(m); // so that we get a proper volume

         // just to be sure.... :)
         for (Face f : m.getFaces())
            for (FaceLoop fl : f.edgeLoops)
               for (EdgeUse eu : fl.edges)
                  if (!m.getEdges().contains(eu.edge))
                     return m_in;

         // Reached only when every edge used by a face loop is still one of the model's edges.
         return m;
      }
      catch (Exception ex) {
         ex.printStackTrace();
         // Any failure falls back to the unmodified input model.
         return m_in;
      }
   }

   /**
    * Deletes edges that bound no face, then vertices with no face and no edges, which may include
    * vertices freed by the first pass.
    */
   private static void removeExternalExtraneous(Model m) {
      // Candidates are collected first so the model's edge list is not modified while it is being
      // iterated.
      List<Edge> delEs = new ArrayList<Edge>();
      for (Edge e : m.getEdges())
         if (e.faces.isEmpty())
            delEs.add(e);
      for (Edge e : delEs)
         m.deleteEdge(e, true);

      List<Vertex> delVs = new ArrayList<Vertex>();
      for (Vertex v : m.getVerts())
         if (v.face==null && v.edges.isEmpty())
            delVs.add(v);
      for (Vertex v : delVs)
         m.deleteVertex(v);
   }

   /**
    * Plane with normal (0,0,1) through the origin, used as the projection target in getArea.
    */
   private static final Plane3d s_z0 = new Plane3d(0,0,1, 0);

   /**
    * Removes each non-exit edge shared by exactly two faces whose planes match within 1e-6, so the
    * two faces become one.
    */
   private static void mergeFaces(Model m) {
      List<Edge> removes = new ArrayList<Edge>();
      for (Edge e : m.getEdges())
         if (!e.partOfGroup(1) && e.faces.size()==2) { // on 1 means it's an exit, so *don't* eliminate
            Face f1 = e.faces.get(0);
            Face f2 = e.faces.get(1);
            // Planes are compared in both orientations, so coplanar faces with opposite normals
            // are also merged.
            if (f1.plane.epsilonEquals(f2.plane, 1e-6)
                  || f1.plane.epsilonEquals(f2.plane.negate(), 1e-6))
               removes.add(e);
         }
      for (Edge e : removes)
         m.removeEdgeFromFaces(e);
   }

   /**
    * Removes non-exit edges that touch only one face, i.e. edges dangling inside a face. It then
    * removes the vertices this leaves with no edges but still on a face.
    */
   private static void removeInternalExtraneous(Model m) {
      List<Edge> removes = new ArrayList<Edge>();
      for (Edge e : m.getEdges())
         if (!e.partOfGroup(1) && e.faces.size()==1) // on 1 means it's an exit, so *don't* eliminate
            removes.add(e);
      for (Edge e : removes)
         m.removeEdgeFromFace(e);

      List<Vertex> delVs = new ArrayList<Vertex>();
      for (Vertex v : m.getVerts())
         if (v.edges.isEmpty() && v.face!=null)
            delVs.add(v);
      for (Vertex v : delVs)
         m.removeVertexFromFace(v);
   }

   /**
    * Drops each vertex joining exactly two edges that continue in a straight line and carry the
    * same groups, fusing the two edges into one.
    */
   private static void mergeEdges(Model m) {
      List<Vertex> removes = new ArrayList<Vertex>();
      for (Vertex v : m.getVerts())
         if (v.edges.size()==2) {
            Edge e1 = v.edges.get(0);
            Edge e2 = v.edges.get(1);
            Vector3d t1 = e1.curve.getTangent(0);
            t1.normalize();
            Vector3d t2 = e2.curve.getTangent(0);
            t2.normalize();
            // The flips orient both tangents relative to v: a tangent taken at parameter 0 is
            // reversed when v is the edge's second vertex.
            if (v==e1.v2)
               t1.negate();
            if (v==e2.v2)
               t2.negate();

            // Oriented tangents of (1,0,0) and (-1,0,0) give a dot product of -1, so v lies in the
            // middle of a straight run. A right-angle corner gives 0 and is kept.
            if (theUtil.eq(t1.dot(t2), -1, 1e-6) && groupsEqual(e1.groups, e2.groups))
               removes.add(v);
         }
      for (Vertex v : removes)
         m.removeVertexFromEdges(v);
   }

   /**
    * Afterwards no face normal has a negative z; vertical faces (z of 0) are left as they are.
    */
   private static void ensureProperFaceOrient(Model m) {
      for (Face f : m.getFaces())
         if (f.plane.getNormal().z<0)
            f.flipOrient();
   }

   /**
    * Only the room's model is used: edges selected by filter that belong to group 1 are converted
    * to geometry curves.
    */
   public static List<? extends ICurve> findBoundaries(IEgressOccupiable room, ITest<AABox> filter) {
      Model m = room.getModel();
      // identify exit boundaries
      List<ICurve> exits = new ArrayList<ICurve>();
      for (Edge e : m.findEdge(filter))
         if (e.partOfGroup(1))
            exits.add(GeomUtil.toGeomCurve(e.curve));

      return exits;
   }

   /**
    * Splits m into face-connected pieces; for example, two rooms joined only by an exit edge come
    * back as two models.
    */
   public static List<Model> separate(Model m) {
      List<Model> models = new ArrayList<Model>();
      Set<Face> visitedF = new LinkedIdentityHashSet<Face>();
      for (Face f : m.getFaces()) {
         Set<Face> fs = findTouchingFaces(m, f, visitedF);
         if (fs.isEmpty())
            continue;

         // When one component already holds every face, the original model object is returned
         // instead of a copy.
         if (fs.size()==m.getFaces().size()) {
            assert models.isEmpty();
            return Arrays.asList(m);
         }

         Model mSep = new Model();
         // Faces are added to the new model with an empty group array.
         for (Face fLoop : fs)
            mSep.addFace(fLoop, new int[0]);
         models.add(mSep);
      }

      return models;
   }

   /**
    * Depth-first flood fill from fStart across shared edges. visitedF is shared by all calls from
    * separate, so each face lands in exactly one component and an already visited start yields an
    * empty set.
    */
   private static Set<Face> findTouchingFaces(Model m, Face fStart, Set<Face> visitedF) {
      if (!visitedF.add(fStart))
         return Collections.emptySet();

      Stack<Face> searchF = new Stack<Face>();
      searchF.push(fStart);
      Set<Face> resultF = new LinkedIdentityHashSet<Face>();
      while (!searchF.isEmpty()) {
         Face searchFace = searchF.pop();
         resultF.add(searchFace);
         for (FaceLoop fl : searchFace.edgeLoops)
            for (EdgeUse eu : fl.edges) {
               if (eu.edge.partOfGroup(1)) // exit - don't cross
                  continue;
               // visitedF.add both tests and marks a face, so no face is pushed twice.
               for (Face f : eu.edge.faces)
                  if (f!=searchFace && visitedF.add(f))
                     searchF.push(f);
            }
      }

      return resultF;
   }

   /**
    * Index 0 keeps its name and color; every later room gets a random color and its index appended
    * to its name, e.g. "Lobby" at index 2 becomes "Lobby2".
    */
   public static void assignSeparatedProps(List<EgressRoom> rooms) {
      for (int i=1; i<rooms.size(); i++) {
         EgressRoom r = rooms.get(i);
         r.setColor(theUtil.newRandomColor());
         r.setName(r.getName() + i);
      }
   }

   /**
    * Order-insensitive comparison: {1,2} and {2,1} are equal because each value of g1 is looked up
    * in g2 and the lengths match.
    */
   private static boolean groupsEqual(int[] g1, int[] g2) {
      if (g1.length!=g2.length)
         return false;
      for (int g1_val : g1) {
         boolean bFound = false;
         for (int g2_val : g2)
            if (g1_val==g2_val) {
               bFound = true;
               break;
            }
         if (!bFound)
            return false;
      }

      return true;
   }

   /**
    * Returns true once the summed projected overlap of non-vertical faces exceeds 0.5 square
    * units. Models with zero or one face never overlap.
    */
   public static boolean overlapsSelf(Model model) {
      if (model.getFaces().size()<=1)
         return false;

      // The 1.2 scale widens the z range so the search column reaches every face above or below f.
      AABox boxBlowup = model.getBoundingBox().scale(1.2);
      double zMin = boxBlowup.getMinZ();
      double zMax = boxBlowup.getMaxZ();
      Set<Face> checkedF = new IdentityHashSet<Face>();
      Map<Face, Area> areas = new IdentityHashMap<Face, Area>();

      double total = 0;
      new theTimer();
      AABox boxTmp = new AABox();
      for (Face f : model.getFaces()) {
         if (!checkedF.add(f) || isVertical(f))
            continue;

         AABox fBox = f.getBounds();
         // The search box covers f's footprint in x and y but spans the whole enlarged height, so
         // stacked faces are found.
         boxTmp.set(fBox.getMinX(), fBox.getMinY(), zMin, fBox.getMaxX(), fBox.getMaxY(), zMax);

         List<Face> fs = model.findFaces(boxTmp);
         assert fs.contains(f);
         if (fs.size()<=1)
            continue;

         for (Face overlap : fs) {
            // Faces already in checkedF were handled as f earlier, so each pair is measured only
            // once.
            if (f==overlap || isVertical(overlap) || checkedF.contains(overlap))
               continue;

            Area a1 = getArea(f, areas);
            // Without an area for f no pair involving it can be measured, so the inner loop stops.
            if (a1==null)
               break;
            Area a2 = getArea(overlap, areas);
            if (a2==null)
               continue;

            total += getOverlap(a1, a2);
            // The total spans all pairs: overlaps of 0.3 and 0.3 give 0.6, which returns true even
            // though neither pair alone exceeds 0.5.
            if (theUtil.gt(total, 0.5, 1e-9))
               return true;
         }
      }

      return false;
   }

   /**
    * Caches each face's projection onto s_z0, including null results; containsKey keeps a failed
    * conversion from being retried.
    */
   private static Area getArea(Face f, Map<Face, Area> faceToArea) {
      Area area = faceToArea.get(f);
      if (area==null && !faceToArea.containsKey(f)) {
         area = GeomUtil.toArea(f, s_z0);
         faceToArea.put(f, area);
      }
      return area;
   }

   /**
    * Intersects a copy, because Area.intersect modifies its receiver and a1 is a cached value.
    */
   private static double getOverlap(Area a1, Area a2) {
      Area iArea = (Area) a1.clone();
      iArea.intersect(a2);
      double iA = AreaUtil.area(iArea, null, 0, 1e-9);
      return iA;
   }

   /**
    * A plane whose z component is near zero has a horizontal normal, so the face is vertical and
    * projects to no area.
    */
   private static boolean isVertical(Face f) {
      return theUtil.eq0(f.plane.z, 1e-9);
   }
}
