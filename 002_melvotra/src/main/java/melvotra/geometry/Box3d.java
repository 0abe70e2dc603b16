package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.search.ITest;
import melvotra.util.theUtil;

/**
 * Eight shared vertices and six faces built from them; every face holds references into d_verts,
 * so faces are rebuilt after any vertex change.
 */
public class Box3d implements ITest<AABox>{

	private final Point3d[] d_verts = new Point3d[8];
	private final Quad3d[] d_faces = new Quad3d[6];
	
	public Box3d(){
		initVerts();
		initFaces();
	}
	
	public Box3d(Point3d[] verts){
		initVerts();
		this.set(verts);
		initFaces();
	}
	
	public Box3d(Point3d Mmm, Point3d MMm, Point3d mMm, Point3d mmm,  //Top
			Point3d Mmi, Point3d MMi, Point3d mMi, Point3d mmi //Bottom
			){
		// The faces array is never filled here, so getFaces and every test method fail on this
		// instance until set or transform is called.
		initVerts();
		this.set(Mmm, MMm, mMm, mmm, Mmi, MMi, mMi, mmi);
	}
	
	public Box3d(AABox bounds){
		initVerts();
		Point3d min = bounds.getMin();
		Point3d max = bounds.getMax();
		int i = 0;
		
		// These slots fill in a different order from the named parameters of set, so faces built
		// by initFaces are wound differently for boxes made from an AABox.
		bounds.Mmm(d_verts[i++]); // Top: 0
		bounds.MMm(d_verts[i++]); // Top: 1
		bounds.MMM(d_verts[i++]); // Top: 2		
		bounds.MmM(d_verts[i++]); // Top: 3
		
		bounds.mmm(d_verts[i++]); // Bottom: 4
		bounds.mMm(d_verts[i++]); // Bottom: 5
		bounds.mMM(d_verts[i++]); // Bottom: 6
		bounds.mmM(d_verts[i++]); // Bottom: 7
		
		initFaces();
	}
	
	public void set(Point3d Mmm, Point3d MMm, Point3d mMm, Point3d mmm,  //Top
			Point3d Mmi, Point3d MMi, Point3d mMi, Point3d mmi //Bottom
			){
		d_verts[0].set(Mmm);
		d_verts[1].set(MMm);
		d_verts[2].set(mMm);
		d_verts[3].set(mmm);
		
		d_verts[4].set(Mmi);
		d_verts[5].set(MMi);
		d_verts[6].set(mMi);
		d_verts[7].set(mmi);
		initFaces();
	}
	
	public void set(Point3d[] verts){
		assert(verts.length >= 8);
		for(int i = 0; i < 8; i++){
			d_verts[i].set(verts[i]);
		}
		initFaces();
	}
	
	/** 
	 * Note: do not enforce winding direction!
	 * @return array of verts by reference. 
	 * Box verts are defined as follows:
	 * @code Top:    
	 *  [0] = Mmm
	 *  [1] = MMm
	 *  [2] = mMm
	 *  [3] = mmm
	 * 		
	 * Bottom:    
	 *  [4] = Mmi
	 *  [5] = MMi
	 *  [6] = mMi
	 *  [7] = mmi
	 */
	public Point3d[] getVerts(){
		return d_verts;
	}
	
	public Quad3d[] getFaces(){
		return d_faces;
	}
	
	/**
	 * Must run before set or the AABox corner calls, which write into these existing points rather
	 * than replacing them.
	 */
	private void initVerts(){
		for(int i = 0; i < 8; i++)
			d_verts[i] = new Point3d();
	}
	
	/**
	 * Faces are recreated rather than updated so each plane is recomputed from the current vertex
	 * positions.
	 */
	private void initFaces(){
		d_faces[0] = new Quad3d(d_verts[0], d_verts[1], d_verts[2], d_verts[3]); // Top
		d_faces[1] = new Quad3d(d_verts[6], d_verts[5], d_verts[4], d_verts[7]); // Bottom
		d_faces[2] = new Quad3d(d_verts[4], d_verts[0], d_verts[3], d_verts[7]); // Side: Left-Right
		d_faces[3] = new Quad3d(d_verts[1], d_verts[5], d_verts[6], d_verts[2]); // Side: Front-Back
		d_faces[4] = new Quad3d(d_verts[2], d_verts[6], d_verts[7], d_verts[3]); // Side: Right-Left
		d_faces[5] = new Quad3d(d_verts[0], d_verts[4], d_verts[5], d_verts[1]); // Side: Back-Front
	}
	
	/**
	 * Test the given points for containment in this Box3d.
	 * @param points points whose containment to check for in the box.
	 * @return 0 if all points are inside, 1 if only some are, and 2 if none are.
	 */	
	public int contains(Point3d... points){
		return Containment.convert(test(points));
	}
	
	/**
	 * An empty argument list yields OUTSIDE, because totalIn stays 0 before the length check.
	 */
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
		return contains(vec, 0.0);
	}
	
	/**
	 * A point is rejected when it lies beyond any face plane by more than epsilon; with epsilon 0
	 * a point on a plane still counts as inside.
	 */
	public boolean contains(Point3d vec, double epsilon){
		for(int i = 0; i < 6; i++)
			if(theUtil.gt0(d_faces[i].getPlane().dot(vec), epsilon)) return false;
		return true;
	}

	/**
	 * Test the given box for a full containment by this Box3d.
	 * @param bb box containment to check for in the Box3d
	 * @return Containment, 0 if contained, 1 if intersecting, and 2 if outside this box.
	 */
	
	public int contains(AABox bb){
		return Containment.convert(test(bb));
	}
	
	@Override
	public melvotra.geometry.search.Containment test(AABox bb) {
		// A degenerate box with min equal to max is tested as a single point and never yields
		// INTERSECTS.
		if(bb.getMin().equals(bb.getMax())) 
			return this.contains(bb.getMin())?melvotra.geometry.search.Containment.INSIDE:melvotra.geometry.search.Containment.OUTSIDE;
		
		Point3d min = bb.getMin();
		Point3d max = bb.getMax();		
		int totalIn = 0;
		for(int i = 0; i < 6; i++){
			//We are looking for the following points:
			//	MAX.x, MAX.y, MAX.z
			//	MAX.x, MAX.y, MIN.z
			//	MAX.x, MIN.y, MAX.z
			//	MAX.x, MIN.y, MIN.z
			//	MIN.x, MAX.y, MAX.z
			//	MIN.x, MAX.y, MIN.z
			//	MIN.x, MIN.y, MAX.z
			//	MIN.x, MIN.y, MIN.z
			//
			int ctmt = 8;
			boolean fullyIn = true;
			Plane3d plane = d_faces[i].getPlane();
			// A corner on a plane (dot equal to 0) counts as outside that plane, unlike
			// contains(Point3d), which accepts it.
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
					
			// All eight corners on the outer side of one plane proves the box misses the volume;
			// otherwise the result is conservative and may report INTERSECTS for a box that is
			// actually outside.
			if(ctmt == 0){
				return melvotra.geometry.search.Containment.OUTSIDE;
			} else if(fullyIn)
				totalIn++;
		}
		return totalIn == 6 ? melvotra.geometry.search.Containment.INSIDE : melvotra.geometry.search.Containment.INTERSECTS;
	}
	
	/**
	 * Test if any part of the given box intersects this Box3d.
	 * @param bb box to check for intersections in the Box3d
	 * @return true if they intersect at all and false otherwise.
	 */
	
	public boolean containsAtLeastPart(AABox bb){
		if(test(bb) != melvotra.geometry.search.Containment.OUTSIDE) return true;
		return false;
	}
	
	public int contains(BoundingSphere bs){
		return Containment.convert(test(bs));
	}
	
	public melvotra.geometry.search.Containment test(BoundingSphere bs) {
		int partialIn = 0;
		for(int i = 0; i < 6; i++){
			Plane3d plane = d_faces[i].getPlane();
			double dist = plane.dot(bs.center);
			// A center less than one radius from the plane, on either side, counts as touching
			// that plane.
			if(dist > -bs.radius && dist < bs.radius) // sphere might be partially inside the box
				partialIn++;
			else if(dist >= 0) // sphere is outside and entirely on the outside of the plane
				return melvotra.geometry.search.Containment.OUTSIDE;
		}
		return partialIn == 0 ? melvotra.geometry.search.Containment.INSIDE : melvotra.geometry.search.Containment.INTERSECTS;
	}
	
	public boolean containsAtLeastPart(BoundingSphere bs){
		if(test(bs) != melvotra.geometry.search.Containment.OUTSIDE) return true;
		return false;
	}

	/**
	 * Transforms the vertices in place, so arrays returned earlier by getVerts see the new
	 * positions; faces are rebuilt from them.
	 */
	public Box3d transform(Matrix4d mat){
		for(int i = 0; i < 8; i++)
			mat.transform(d_verts[i]);
		initFaces();
		return this;
	}
}
