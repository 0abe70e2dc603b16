package melvotra.geometry;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector4d;

import melvotra.geometry.search.ITest;
import melvotra.util.theUtil;

/**
 * Either built from vertices plus quad indices, keeping faces so planes can be recomputed, or from
 * bare planes, where verts and faces stay null.
 */
public class ConvexHull implements ITest<AABox>{
	
	//Accepts nothing: every point lies on the outer side of this plane.
	public static final ConvexHull ACCEPT_NONE = new ConvexHull(new Plane3d(0, 0, -1, Double.MAX_VALUE));
	
	private final Point3d[] d_verts;
	private final Quad3d[] d_faces;
	private final Plane3d[] d_planes;
	
	public ConvexHull(int[] quadFaces, Point3d... verts){
		// Only the array is cloned; the points themselves are shared with the caller and transform
		// moves them in place.
		d_verts = (Point3d[]) verts.clone();
		d_faces = createFaces(d_verts, quadFaces);
		d_planes = extractPlanesFromFaces(d_faces);
	}
	
	/*
	 * Planes must be wound correctly (so that they face out, away from the volume they form).
	 */
	public ConvexHull(Plane3d... planes){
		d_planes = (Plane3d[]) planes.clone();
		d_verts = null; 
		d_faces = null; 
	}
	
	public ConvexHull(Collection<? extends Plane3d> planes){
		d_planes = planes.toArray(new Plane3d[planes.size()]);
		d_verts = null; 
		d_faces = null;
	}
	
	private static Quad3d[] createFaces(Point3d[] verts, int[] quadFaces){
		// Indices come in groups of four per face; with 8 indices, 8 >> 2 gives 2 faces.
		assert((quadFaces.length) % 4 == 0);
		Quad3d[] faces = new Quad3d[quadFaces.length >> 2];
		int faceIndex = 0;
		for(int i = 0; i < quadFaces.length; i+=4)
			faces[faceIndex++] = new Quad3d(verts[quadFaces[i]], 
					verts[quadFaces[i+1]],
					verts[quadFaces[i+2]],
					verts[quadFaces[i+3]]
				);
		return faces;
	}
	
	private static Plane3d[] extractPlanesFromFaces(Quad3d[] faces){
		Plane3d[] planes = new Plane3d[faces.length];
		for(int i = 0; i < faces.length; i++){
			planes[i] = faces[i].getPlane();
		}
		return planes;
	}
		
	public Point3d[] getVerts(){
		return d_verts;
	}
	
	public Quad3d[] getFaces(){
		return d_faces;
	}
		
	public Plane3d[] getPlanes(){
		return d_planes;
	}
	
	/**
	 * Test the given points for containment in this hull.
	 * @param points points whose containment to check for in the hull.
	 * @return 0 if all points are inside, 1 if only some are, and 2 if none are.
	 */	
	public int contains(Point3d... points){
		return Containment.convert(test(points));
	}
	
	public melvotra.geometry.search.Containment test(Point3d... points) {
		int totalIn = 0;
		for(Point3d p : points){
			if(contains(p))
				totalIn++;
		}
		if(totalIn == 0)
			return melvotra.geometry.search.Containment.OUTSIDE;
		else if(totalIn == points.length)
			return melvotra.geometry.search.Containment.INSIDE;
		else
			return melvotra.geometry.search.Containment.INTERSECTS;
	}
	
	public boolean containsAtLeastPart(Point3d... points){
		if(test(points) != melvotra.geometry.search.Containment.OUTSIDE) return true;
		return false;
	}
	
	public boolean contains(Point3d vec){
		// Unlike the epsilon variant, a point exactly on a plane is rejected here.
		for(int i = 0; i < d_planes.length; i++){
			double intersectionType = d_planes[i].dot(vec);
			if(intersectionType >= 0) //Simple half-plane test.
				return false;
		}
		return true;
	}
	
	public boolean contains(Point3d vec, double epsilon){
		for(int i = 0; i < d_planes.length; i++){
			double intersectionType = d_planes[i].dot(vec);
			if(theUtil.gt0(intersectionType, epsilon)) //Simple half-plane test.
				return false;
		}
		return true;
	}

	/**
	 * Test the given box for a full containment by this hull.
	 * @param bb box containment to check for in the hull
	 * @return Containment, 0 if contained, 1 if intersecting, and 2 if outside this hull.
	 */
	
	public int contains(AABox bb){
		return Containment.convert(test(bb));
	}
	
	@Override
	public melvotra.geometry.search.Containment test(AABox bb) {
		if(bb.getMin().equals(bb.getMax())) 
			return this.contains(bb.getMin())?melvotra.geometry.search.Containment.INSIDE:melvotra.geometry.search.Containment.OUTSIDE;
		
		Point3d min = bb.getMin();
		Point3d max = bb.getMax();		
		int totalIn = 0;
		// A hull with no planes reports INSIDE for any box, since totalIn equals 0 equals the
		// plane count.
		for(int i = 0; i < d_planes.length; i++){
			//We are looking for the following points:
			//	MAX.x, MAX.y, MAX.z
			//	MAX.x, MAX.y, MIN.z
			//	MAX.x, MIN.y, MAX.z
			//	MAX.x, MIN.y, MIN.z
			//	MIN.x, MAX.y, MAX.z
			//	MIN.x, MAX.y, MIN.z
			//	MIN.x, MIN.y, MAX.z
			//	MIN.x, MIN.y, MIN.z
			
			int ctmt = 8;
			boolean fullyIn = true;
			Plane3d plane = d_planes[i];
			if(plane.dot(min.x, min.y, min.z) >= 0) {
				ctmt--;
				fullyIn = false;
			}
			if(plane.dot(min.x, min.y, max.z) >= 0) {
				ctmt--;
				fullyIn = false;
			}
			if(plane.dot(min.x, max.y, min.z) >= 0) {
				ctmt--;
				fullyIn = false;
			}
			if(plane.dot(min.x, max.y, max.z) >= 0) {
				ctmt--;
				fullyIn = false;
			}
			if(plane.dot(max.x, min.y, min.z) >= 0) {
				ctmt--;
				fullyIn = false;
			}
			if(plane.dot(max.x, min.y, max.z) >= 0) {
				ctmt--;
				fullyIn = false;
			}
			if(plane.dot(max.x, max.y, min.z) >= 0) {
				ctmt--;
				fullyIn = false;
			}
			if(plane.dot(max.x, max.y, max.z) >= 0) {
				ctmt--;
				fullyIn = false;
			}
					
			// Same conservative corner test as in Box3d: only a single plane separating all eight
			// corners proves OUTSIDE.
			if(ctmt == 0){
				return melvotra.geometry.search.Containment.OUTSIDE;
			} else if(fullyIn)
				totalIn++;
		}
		return totalIn == d_planes.length ? melvotra.geometry.search.Containment.INSIDE : melvotra.geometry.search.Containment.INTERSECTS;
	}
	
	/**
	 * Test if any part of the given box intersects this hull.
	 * @param bb box to check for intersections in the hull
	 * @return true if they intersect at all and false otherwise.
	 */
	
	public boolean containsAtLeastPart(AABox bb){
		return test(bb).positive;
	}

	public int contains(BoundingSphere bs){
		return Containment.convert(test(bs));
	}
	
	public melvotra.geometry.search.Containment test(BoundingSphere bs) {
		int partialIn = 0;
		for(int i = 0; i < d_planes.length; i++){
			Plane3d plane = d_planes[i];
			double dist = plane.dot(bs.center);
			if(dist < bs.radius && dist > -bs.radius) // sphere might be partially inside the volume
				partialIn++;
			else if(dist >= 0) // sphere is outside and entirely on the outside of the plane
				return melvotra.geometry.search.Containment.OUTSIDE;
		}
		return partialIn == 0 ? melvotra.geometry.search.Containment.INSIDE : melvotra.geometry.search.Containment.INTERSECTS;
	}
	
	public boolean containsAtLeastPart(BoundingSphere bs){
		return test(bs).positive;
	}

	public ConvexHull transform(Matrix4d mat){
		// Each plane is multiplied as a 4-vector by the inverse transpose of mat, and Plane3d
		// objects passed to the constructor are modified in place.
		if((d_verts == null || d_faces == null)) { // Assume a pure planes approach and just transform each plane.
			Matrix4d invT = new Matrix4d(mat);
			invT.invert();
			invT.transpose();
			for(int i = 0; i < d_planes.length; i++) {
				Plane3d plane = d_planes[i];
				Vector4d vec = new Vector4d(plane.x, plane.y, plane.z, plane.w);
				invT.transform(vec);
				plane.set(vec.x, vec.y, vec.z, vec.w);				
			}			
		}
		else {
			for(Point3d vert : d_verts){
				mat.transform(vert);
			}			
			for(int i = 0; i < d_faces.length; i++){
				// Faces share the transformed vertices, so cached point data is invalidated before
				// the plane is read again.
				d_faces[i].invalidatePoints();
				d_planes[i] = d_faces[i].getPlane();
			}			
		}
		return this;
	}

}
