package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Point3f;

import melvotra.geometry.search.ITest;
import melvotra.util.theUtil;

/**
 * Axis-aligned box stored as six float extremes. A box is valid only while min <= max on every
 * axis; the default box is inverted on purpose so that the first point or box added becomes its
 * extent.
 */
public class AABoxf implements Serializable, Cloneable, ISearchVol, ITest<AABoxf> {

	static final long serialVersionUID = 1L;

	/**
	 * Equal to the gap between 1.0f and the next float up. volumeEps adds it to each side so that
	 * a flat or single-point box still gets a volume above zero.
	 */
	public static final float VOL_EPS = 1.1920929e-07F;

	private float d_minx;

	private float d_miny;

	private float d_minz;

	private float d_maxx;

	private float d_maxy;

	private float d_maxz;

	/***********************************************************************
	 * constructor - a default AABox
	 *********************************************************************** 
	 */
	public AABoxf() {
		// Min at +MAX_VALUE and max at -MAX_VALUE makes an empty, invalid box. Any real coordinate
		// is below the min and above the max, so the first add takes over all six extremes.
		this(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
	}

	/***********************************************************************
	 * constructor
	 *                                                                    
	 * @param box
	 *        -
	 *********************************************************************** 
	 */
	public AABoxf(AABoxf box) {
		this(box.d_minx, box.d_miny, box.d_minz, box.d_maxx, box.d_maxy, box.d_maxz);
	}

	/***********************************************************************
	 * constructor                                                                    
	 * @param min
	 *        minx,miny,minz
	 * @param max
	 *        maxx,maxy,maxz
	 *********************************************************************** 
	 */
	public AABoxf(Point3f min, Point3f max) {
		this.set(min, max);
	}

	/***********************************************************************
	 * constructor                                                                    
	 * @param minx
	 *        -
	 * @param miny
	 *        -
	 * @param minz
	 *        -
	 * @param maxx
	 *        -
	 * @param maxy
	 *        -
	 * @param maxz
	 *        -
	 *********************************************************************** 
	 */
	public AABoxf(float minx, float miny, float minz, float maxx, float maxy, float maxz) {
		d_minx = minx;
		d_miny = miny;
		d_minz = minz;
		d_maxx = maxx;
		d_maxy = maxy;
		d_maxz = maxz;
	}

	/***********************************************************************
	 * constructor                                                                    
	 * @param points
	 *        a bunch of points
	 *********************************************************************** 
	 */
	public AABoxf(final Point3f... points) {
		// Starts from the empty box so the result spans exactly the given points. With no points
		// the box stays empty and isValid is false.
		this();
		add(points);
	}

	/***********************************************************************
	 * get
	 *                                                                    
	 * @return the lengh in x - maxx minus minx
	 *********************************************************************** 
	 */
	public float getWidth() {
		// This is negative on an empty or inverted box. For the default box it overflows to
		// -Infinity, since -MAX_VALUE - MAX_VALUE rounds past the float range.
		return d_maxx - d_minx;
	}

	/***********************************************************************
	 * get
	 *                                                                    
	 * @return the lengh in y - maxy minus miny
	 *********************************************************************** 
	 */
	public float getDepth() {
		return d_maxy - d_miny;
	}

	/***********************************************************************
	 * get
	 *                                                                    
	 * @return the lengh in z - maxz minus minz
	 *********************************************************************** 
	 */
	public float getHeight() {
		return d_maxz - d_minz;
	}

	/***********************************************************************
	 * make
	 *                                                                    
	 * @return infinitely big AABox
	 *********************************************************************** 
	 */
	public static AABoxf infinite() {
		// Uses true infinities rather than MAX_VALUE, so isInfinite is true for this box and false
		// for the default empty one.
		return new AABoxf(new Point3f(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY), new Point3f(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY));
	}

	/***********************************************************************
	 * query
	 *                                                                    
	 * @return true if any extreme of this box is infinite
	 *********************************************************************** 
	 */
	public boolean isInfinite() {
		return (Float.isInfinite(d_minx) || Float.isInfinite(d_miny) || Float.isInfinite(d_minz) || Float.isInfinite(d_maxx) || Float.isInfinite(d_maxy) || Float.isInfinite(d_maxz));
	}

	/***********************************************************************
	 * clear everthing to defaults
	 *********************************************************************** 
	 */
	public void reset() {
		// Keep these values matched with the default constructor so that a reset box acts like a
		// new empty one.
		d_minx = d_miny = d_minz = Float.MAX_VALUE;
		d_maxx = d_maxy = d_maxz = -Float.MAX_VALUE;
	}

	/***********************************************************************
	 * verify that min <= max on every axis (false if any value is NaN)
	 *********************************************************************** 
	 */
	@Override
	public boolean isValid() {
		// Comparisons with NaN are false, so any NaN extreme makes the box invalid.
		return (d_minx <= d_maxx) && (d_miny <= d_maxy) && (d_minz <= d_maxz);
	}

	/***********************************************************************
	 * set
	 *                                                                    
	 * @param min
	 *        minx,miny,minz
	 * @param max
	 *        maxx,maxy,maxz
	 *********************************************************************** 
	 */
	public void set(Point3f min, Point3f max) {
		d_minx = min.x;
		d_miny = min.y;
		d_minz = min.z;
		d_maxx = max.x;
		d_maxy = max.y;
		d_maxz = max.z;
	}

	/***********************************************************************
	 * set
	 *                                                                    
	 * @param minx
	 *        -
	 * @param miny
	 *        -
	 * @param minz
	 *        -
	 * @param maxx
	 *        -
	 * @param maxy
	 *        -
	 * @param maxz
	 *        -
	 *********************************************************************** 
	 */
	public void set(float minx, float miny, float minz, float maxx, float maxy, float maxz) {
		d_minx = minx;
		d_miny = miny;
		d_minz = minz;
		d_maxx = maxx;
		d_maxy = maxy;
		d_maxz = maxz;
	}

	/***********************************************************************
	 * get
	 *                                                                    
	 * @return a string representation of this AABox
	 *********************************************************************** 
	 */
	@Override
	public String toString() {
		// Prints the min and max corners, each built as a new point.
		final StringBuffer sb = new StringBuffer("AABoxf{");
		sb.append(getMin().toString() + " --> ");
		sb.append(getMax().toString() + "}");
		return sb.toString();
	}

	/***********************************************************************
	 * get
	 *                                                                    
	 * @return the center of this AABox
	 *********************************************************************** 
	 */
	public Point3f getCenter() {
		// Halves after adding, so a sum near the float range can overflow to infinity. On an empty
		// box the center is (0,0,0), since MAX_VALUE + -MAX_VALUE is 0.
		Point3f v = new Point3f((d_minx + d_maxx) * 0.5f, (d_miny + d_maxy) * 0.5f, (d_minz + d_maxz) * 0.5f);
		return v;
	}

	/***********************************************************************
	 * get
	 *                                                                    
	 * @return minx,miny,minz
	 *********************************************************************** 
	 */
	public Point3f getMin() {
		Point3f v = new Point3f(d_minx, d_miny, d_minz);
		return v;
	}

	/***********************************************************************
	 * get
	 *                                                                    
	 * @return maxx,maxy,maxz
	 *********************************************************************** 
	 */
	public Point3f getMax() {
		Point3f v = new Point3f(d_maxx, d_maxy, d_maxz);
		return v;
	}

	/**
	 * @return the 8 corners of this box
	 */
	public Point3f[] getVerts() {
		// Corner order: bit 2 picks x, bit 1 picks y and bit 0 picks z, with min before max on
		// each axis. getFaces depends on the same corner naming.
		Point3f[] bbVerts = { mmm(), mmM(), mMm(), mMM(), Mmm(), MmM(), MMm(), MMM() };

		return bbVerts;
	}

	/***********************************************************************
	 * get
	 *                                                                    
	 * @return the min in x
	 *********************************************************************** 
	 */
	public float getMinX() {
		return d_minx;
	}

	/***********************************************************************
	 * get
	 *                                                                    
	 * @return the min in y
	 *********************************************************************** 
	 */
	public float getMinY() {
		return d_miny;
	}

	/***********************************************************************
	 * get
	 *                                                                    
	 * @return the min in z
	 *********************************************************************** 
	 */
	public float getMinZ() {
		return d_minz;
	}

	/***********************************************************************
	 * get
	 *                                                                    
	 * @return the max in x
	 *********************************************************************** 
	 */
	public float getMaxX() {
		return d_maxx;
	}

	/***********************************************************************
	 * get
	 *                                                                    
	 * @return the max in y
	 *********************************************************************** 
	 */
	public float getMaxY() {
		return d_maxy;
	}

	/***********************************************************************
	 * get
	 *                                                                    
	 * @return the max in z
	 *********************************************************************** 
	 */
	public float getMaxZ() {
		return d_maxz;
	}

	/***********************************************************************
	 * 	         
	 * @param vol
	 *        - a bounding box to be added. don't do anything if that is not an
	 *        AABoxf.
	 *********************************************************************** 
	 */
	@Override
	public void add(ISearchVol vol) {
		// Search volumes of any other type are ignored, so this box stays as it was.
		if (vol instanceof AABoxf) {
			add((AABoxf) vol);
		}
	}

	/***********************************************************************
	 * combine 'this' with the passed in box to form 'this' new box.
	 * logically equivalent to adding the box's min and max points.
	 * @param box
	 *        - a bounding box to be added.
	 *********************************************************************** 
	 */
	public void add(AABoxf box) {
		// Each axis grows on its own and no axis can shrink. Adding an empty box changes nothing,
		// because its min and max never win either comparison.
		if (box.d_minx < d_minx)
			d_minx = box.d_minx;
		if (box.d_maxx > d_maxx)
			d_maxx = box.d_maxx;
		if (box.d_miny < d_miny)
			d_miny = box.d_miny;
		if (box.d_maxy > d_maxy)
			d_maxy = box.d_maxy;
		if (box.d_minz < d_minz)
			d_minz = box.d_minz;
		if (box.d_maxz > d_maxz)
			d_maxz = box.d_maxz;
	}

	/***********************************************************************
	 * compute the min and/or max	 
	 *                                                                   
	 * @param points
	 *        - a bunch of points.
	 *********************************************************************** 
	 */
	public void add(final Point3f... points) {
		// A null array throws here. An empty array leaves the box unchanged.
		for (Point3f p : points) {
			this.add(p);
		}
	}

	/***********************************************************************
	 * compute the min and max	 
	 *                                                                   
	 * @param p
	 *        - a single point.
	 *********************************************************************** 
	 */
	public void add(Point3f p) {
		this.addPoint(p.x, p.y, p.z);
	}

	/***********************************************************************
	 * combine the 'this' with the passed in point 
	 *                                                                  
	 * @param x
	 *        -
	 * @param y
	 *        -
	 * @param z
	 *        -
	 *********************************************************************** 
	 */
	public void addPoint(float x, float y, float z) {
		// The min and max checks are independent, not else-if, so the first point into an empty
		// box sets both extremes at once. A NaN coordinate fails every comparison and is skipped.
		if (x < d_minx)
			d_minx = x;
		if (x > d_maxx)
			d_maxx = x;
		if (y < d_miny)
			d_miny = y;
		if (y > d_maxy)
			d_maxy = y;
		if (z < d_minz)
			d_minz = z;
		if (z > d_maxz)
			d_maxz = z;
	}

	/***********************************************************************
	 *  update only min's 
	 *                                                                   
	 * @param p
	 *        -
	 *********************************************************************** 
	 */
	public void addForMin(Point3f p) {
		// Only the mins can move, so the box may be left with min > max until addForMax is called
		// as well.
		if (p.x < d_minx)
			d_minx = p.x;
		if (p.y < d_miny)
			d_miny = p.y;
		if (p.z < d_minz)
			d_minz = p.z;
	}

	/***********************************************************************
	 * update only max's 
	 *                                                                   
	 * @param p
	 *        -
	 *********************************************************************** 
	 */
	public void addForMax(Point3f p) {
		if (p.x > d_maxx)
			d_maxx = p.x;
		if (p.y > d_maxy)
			d_maxy = p.y;
		if (p.z > d_maxz)
			d_maxz = p.z;
	}

	/***********************************************************************
	 * compute whatever volume this AABox describes 
	 *                                                                   
	 * @return -
	 *********************************************************************** 
	 */
	public float volume() {
		// An empty box gives a product of infinities whose sign depends on how many negative
		// factors there are. Check isValid before trusting this value.
		return (d_maxx - d_minx) * (d_maxy - d_miny) * (d_maxz - d_minz);
	}

	/***********************************************************************
	 * compute whatever volume this AABox describes
	 * 
	 *                                                                   
	 * @param epsilon
	 *        - the amount added to each side length.
	 * @return -
	 *********************************************************************** 
	 */
	public float volume(float epsilon) {
		// Example: a 2 x 3 x 0 box with epsilon 0.5 gives 2.5 * 3.5 * 0.5 = 4.375.
		final float dx = (d_maxx - d_minx) + epsilon;
		final float dy = (d_maxy - d_miny) + epsilon;
		final float dz = (d_maxz - d_minz) + epsilon;
		return (dx * dy * dz);
	}

	/***********************************************************************
	 * the volume with VOL_EPS added to each side length
	 *********************************************************************** 
	 */
	@Override
	public double volumeEps() {
		return volume(VOL_EPS);
	}

	/***********************************************************************
	 * note: 'this' is returned so that calls can be chained.
	 *                                                                   
	 * @param unsetVal
	 *        - half size used if the box is invalid or a single point.
	 * @param offsetVal
	 *        - offset applied to each axis with zero extent.
	 * @return -
	 *********************************************************************** 
	 */
	public AABoxf ensureValidSize(float unsetVal, float offsetVal) {
		// Make copies of the current extremes
		Point3f min = getMin();
		Point3f max = getMax();

		// An invalid box is replaced by a cube of half-size unsetVal centered on the origin.
		// Example: unsetVal 1 gives (-1,-1,-1) to (1,1,1).
		if (!isValid()) {
			set(new Point3f(-unsetVal, -unsetVal, -unsetVal), new Point3f(unsetVal, unsetVal, unsetVal));
			return this;
		}

		// A single-point box grows by unsetVal in all directions around that point.
		if (min.equals(max)) {
			// move the extremes apart
			set(new Point3f(min.x - unsetVal, min.y - unsetVal, min.z - unsetVal), new Point3f(max.x + unsetVal, max.y + unsetVal, max.z + unsetVal));
			return this;
		}

		// Only axes with zero extent are widened by offsetVal. Example: an x range of 5 to 5 with
		// offsetVal 0.1 becomes 4.9 to 5.1, and the other axes stay as they are.
		if (min.x == max.x) {
			min.x -= offsetVal;
			max.x += offsetVal;
		}

		if (min.y == max.y) {
			min.y -= offsetVal;
			max.y += offsetVal;
		}

		if (min.z == max.z) {
			min.z -= offsetVal;
			max.z += offsetVal;
		}

		set(min, max);

		return this;
	}

	/***********************************************************************
	 * true if the point is strictly greater than min and strictly less than
	 * max on every axis
	 *                                                         	    
	 * @param point
	 *        -
	 * @return -
	 *********************************************************************** 
	 */
	public boolean cull(Point3f point) {
		// Points on a face count as outside here, unlike contains(Point3f), which includes the
		// faces.
		return !(point.x <= d_minx || point.x >= d_maxx || point.y <= d_miny || point.y >= d_maxy || point.z <= d_minz || point.z >= d_maxz);
	}

	/***********************************************************************
	 * compare the extremes of two boxes
	 *                                                         	    
	 * @param obj
	 *        -
	 * @return -
	 *********************************************************************** 
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AABoxf))
			return false;

		AABoxf box = (AABoxf) obj;

		// Exact float comparison with ==. NaN extremes never compare equal, and 0.0 equals -0.0.
		return (d_minx == box.d_minx && d_miny == box.d_miny && d_minz == box.d_minz && d_maxx == box.d_maxx && d_maxy == box.d_maxy && d_maxz == box.d_maxz);

	}

	/***********************************************************************
	 * hash of the sum of the extremes
	 *                                                         	    
	 * @return -
	 *********************************************************************** 
	 */
	@Override
	public int hashCode() {
		// Boxes that are equal have equal sums and so equal hashes. Different boxes with the same
		// sum collide.
		float sum = d_minx + d_miny + d_minz + d_maxx + d_maxy + d_maxz;
		return theUtil.hashCode((sum));
	}

	/***********************************************************************
	 * return a new copy of this object	 
	 *                                                                   
	 * @return -
	 *********************************************************************** 
	 */
	@Override
	public Object clone() {
		return new AABoxf(this);
	}

	/***********************************************************************
	 * query	 
	 *                                                                   
	 * @param p
	 *        -
	 * @return -
	 *********************************************************************** 
	 */
	public boolean contains(Point3f p) {
		// Faces are included. An empty box contains no point.
		if (d_minx <= p.x && p.x <= d_maxx && d_miny <= p.y && p.y <= d_maxy && d_minz <= p.z && p.z <= d_maxz)
			return true;
		return false;
	}

	/***********************************************************************
	 * query - if this contains any of the given points.
	 *                                                       	    
	 * @param points
	 *        -
	 * @return -
	 *********************************************************************** 
	 */

	public boolean containsOneOf(Point3f... points) {
		for (Point3f p : points) {
			if (contains(p))
				return true;
		}
		return false;
	}

	/***********************************************************************
	 * query - within a given tolerance	 
	 *                                                                   
	 * @param p
	 *        -
	 * @param tolerance
	 *        -
	 * @return -
	 *********************************************************************** 
	 */
	public boolean contains(Point3f p, float tolerance) {
		// The box is grown by tolerance on every side before testing. A negative tolerance shrinks
		// it instead.
		if (d_minx - tolerance <= p.x && p.x <= d_maxx + tolerance && d_miny - tolerance <= p.y && p.y <= d_maxy + tolerance && d_minz - tolerance <= p.z && p.z <= d_maxz + tolerance)
			return true;
		return false;

	}

	/***********************************************************************
	 * query - true if the point is strictly inside the box
	 *                                                                   
	 * @param pt
	 *        -
	 * @return -
	 *********************************************************************** 
	 */
	public boolean innerPt(Point3f pt) {
		if ((d_minx < pt.x) && (pt.x < d_maxx) && (d_miny < pt.y) && (pt.y < d_maxy) && (d_minz < pt.z) && (pt.z < d_maxz))
			return true;
		return false;
	}

	/***********************************************************************
	 * test against another AABox 	    
	 *                                                         	    
	 * @param bb
	 *        -
	 * @return -
	 *********************************************************************** 
	 */
	@Override
	public melvotra.geometry.search.Containment test(AABoxf bb) {
		// Box 1 is this box and box 2 is bb. INSIDE means bb lies entirely within this box.
		return contains(d_minx, d_miny, d_minz, d_maxx, d_maxy, d_maxz, bb.d_minx, bb.d_miny, bb.d_minz, bb.d_maxx, bb.d_maxy, bb.d_maxz);
	}

	/***********************************************************************
	 * test against another AABox with a given tolerance
	 *                                                                   
	 * @param bb
	 *        -
	 * @param tol
	 *        -
	 * @return -
	 *********************************************************************** 
	 */
	public melvotra.geometry.search.Containment test(AABoxf bb, float tol) {
		// Both boxes are widened by tol. Example: with tol 0.1, boxes that are 0.15 apart on one
		// axis count as overlapping.
		return contains(d_minx - tol, d_miny - tol, d_minz - tol, d_maxx + tol, d_maxy + tol, d_maxz + tol, bb.d_minx - tol, bb.d_miny - tol, bb.d_minz - tol, bb.d_maxx + tol, bb.d_maxy + tol,
				bb.d_maxz + tol);
	}

	private final static melvotra.geometry.search.Containment contains(float minx1, float miny1, float minz1, float maxx1, float maxy1, float maxz1, float minx2, float miny2, float minz2, float maxx2, float maxy2, float maxz2) {
		// the boxes overlap if on every axis each min is not past the other's max
		if (minx1 <= maxx2 && minx2 <= maxx1 && miny1 <= maxy2 && miny2 <= maxy1 && minz1 <= maxz2 && minz2 <= maxz1) {
			// they do intersect. determine if box 2 lies inside box 1
			if (minx1 <= minx2 && maxx2 <= maxx1 && miny1 <= miny2 && maxy2 <= maxy1 && minz1 <= minz2 && maxz2 <= maxz1) {
				return melvotra.geometry.search.Containment.INSIDE;
			} else {
				return melvotra.geometry.search.Containment.INTERSECTS;
			}
		} else {
			return melvotra.geometry.search.Containment.OUTSIDE;
		}
	}

	/***********************************************************************
	 * test against another AABox 	    
	 *                                                         	    
	 * @param bb
	 *        -
	 * @return -
	 *********************************************************************** 
	 */
	public int contains(AABoxf bb) {
		// Returns the same result as test(bb), converted to the int form.
		return Containment.convert(test(bb));
	}

	/***********************************************************************
	 * test against another AABox with some tolerance	 
	 *                                                                   
	 * @param bb
	 *        -
	 * @param tol
	 *        -
	 * @return -
	 *********************************************************************** 
	 */
	public int contains(AABoxf bb, float tol) {
		return Containment.convert(test(bb, tol));
	}

	/***********************************************************************
	 * does this AABox touch or overlap the other one
	 *                                                         	    
	 * @param bb
	 *        -
	 * @return -
	 *********************************************************************** 
	 */
	public boolean intersects(AABoxf bb) {
		Point3f p1Min = getMin();
		Point3f p1Max = getMax();
		Point3f p2Min = bb.getMin();
		Point3f p2Max = bb.getMax();

		// Touching at a face or edge counts as intersecting.
		if (p1Min.x <= p2Max.x && p1Max.x >= p2Min.x && p1Min.y <= p2Max.y && p1Max.y >= p2Min.y && p1Min.z <= p2Max.z && p1Max.z >= p2Min.z) {
			return true;
		} else {
			return false;
		}
	}

	/***********************************************************************
	 * does this AABox intersect the other one, but with some tolerance ie epsilon.
	 * setting the tolerance to 0 will be the same as intersects(bb)
	 *                                                                   
	 * @param bb
	 * @param tol
	 * @return -
	 *********************************************************************** 
	 */
	public boolean intersects(AABoxf bb, float tol) {
		// Both boxes grow by tol, so the largest gap still counted as a hit is 2 * tol.
		final float minx1 = d_minx - tol;
		final float miny1 = d_miny - tol;
		final float minz1 = d_minz - tol;
		float minx2 = bb.d_minx - tol;
		float miny2 = bb.d_miny - tol;
		float minz2 = bb.d_minz - tol;

		final float maxx1 = d_maxx + tol;
		final float maxy1 = d_maxy + tol;
		final float maxz1 = d_maxz + tol;
		final float maxx2 = bb.d_maxx + tol;
		final float maxy2 = bb.d_maxy + tol;
		final float maxz2 = bb.d_maxz + tol;

		// measure from the mins of one box to the maxes of the other
		if (minx1 <= maxx2 && minx2 <= maxx1 && miny1 <= maxy2 && miny2 <= maxy1 && minz1 <= maxz2 && minz2 <= maxz1) {
			return true;
		} else {
			return false;
		}
	}

	/****************************************************************
	 * the 8 corners: each letter is x, y, z in order,
	 * m = min and M = max on that axis
	 ***************************************************************/

	public Point3f mmm() {
		Point3f v = getMin();
		return v;
	}

	public Point3f mmM() {
		Point3f v = new Point3f(d_minx, d_miny, d_maxz);
		return v;
	}

	public Point3f mMm() {
		Point3f v = new Point3f(d_minx, d_maxy, d_minz);
		return v;
	}

	public Point3f mMM() {
		Point3f v = new Point3f(d_minx, d_maxy, d_maxz);
		return v;
	}

	public Point3f Mmm() {
		Point3f v = new Point3f(d_maxx, d_miny, d_minz);
		return v;
	}

	public Point3f MmM() {
		Point3f v = new Point3f(d_maxx, d_miny, d_maxz);
		return v;
	}

	public Point3f MMm() {
		Point3f v = new Point3f(d_maxx, d_maxy, d_minz);
		return v;
	}

	public Point3f MMM() {
		Point3f v = getMax();
		return v;
	}

	/**
	 * Fills the given point and returns it, so no new Point3f is made.
	 */
	public Point3f mmm(Point3f p) {
		p.set(d_minx, d_miny, d_minz);
		return p;
	}

	public Point3f mmM(Point3f p) {
		p.set(d_minx, d_miny, d_maxz);
		return p;
	}

	public Point3f mMm(Point3f p) {
		p.set(d_minx, d_maxy, d_minz);
		return p;
	}

	public Point3f mMM(Point3f p) {
		p.set(d_minx, d_maxy, d_maxz);

		return p;
	}

	public Point3f Mmm(Point3f p) {
		p.set(d_maxx, d_miny, d_minz);
		return p;
	}

	public Point3f MmM(Point3f p) {
		p.set(d_maxx, d_miny, d_maxz);
		return p;
	}

	public Point3f MMm(Point3f p) {
		p.set(d_maxx, d_maxy, d_minz);
		return p;
	}

	public Point3f MMM(Point3f p) {
		p.set(d_maxx, d_maxy, d_maxz);
		return p;
	}

	/***********************************************************************
	 * creates and returns all 6 of the AABox's sides.
	 *                                                          
	 * @return 6 faces, represented as 6 quads of 4 points each
	 *********************************************************************** 
	 */
	public Point3f[][] getFaces() {
		Point3f mmm = mmm();
		Point3f mmM = mmM();
		Point3f mMm = mMm();
		Point3f mMM = mMM();
		Point3f Mmm = Mmm();
		Point3f MmM = MmM();
		Point3f MMm = MMm();
		Point3f MMM = MMM();

		// Faces in order: x-min, x-max, y-min, y-max, z-min, z-max. The eight corners are shared
		// between faces, so changing one of the returned points changes every face that uses it.
		Point3f[][] bbFaces = { { mMm, mmm, mmM, mMM }, { Mmm, MMm, MMM, MmM }, { mmm, Mmm, MmM, mmM }, { MMm, mMm, mMM, MMM }, { mmm, mMm, MMm, Mmm }, { mmM, MmM, MMM, mMM } };
		return bbFaces;
	}

	/***********************************************************************
	 * scale does not change the center; returns a new box
	 *                                                                   
	 * @param s
	 *        - The amount to scale by (1.0 = no change)
	 * @return -
	 *********************************************************************** 
	 */
	public AABoxf scale(float s) {
		final Point3f center = getCenter();
		// Half-extents. Example: width 4 with s 0.5 gives a half-width of 1 around the center.
		final float width = getWidth() * s * 0.5F;
		final float height = getHeight() * s * 0.5F;
		final float depth = getDepth() * s * 0.5F;
		// Height maps to z and depth maps to y.
		return new AABoxf(center.x - width, center.y - depth, center.z - height, center.x + width, center.y + depth, center.z + height);
	}

}
