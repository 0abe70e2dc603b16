package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.search.ITest;
import melvotra.util.theUtil;

/**
 * This class represents an axis-aligned bounding box (AABB).
 */
public class AABox implements Serializable, Cloneable, ISearchVol, ITest<AABox>
{
  static final long serialVersionUID = 1L;
  public static final double VOL_EPS = 2.220446049250313e-16;
  private double d_minx, d_miny, d_minz;
  private double d_maxx, d_maxy, d_maxz;

  /**
   * Creates an AABox 'out-of-bounds'. Calling addPoint() will bring it
   * into bounds as its dimensions are defined by the next point added.
   */
  public AABox()
  {
    this(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
         -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
  }

  public AABox(final AABox box)
  {
    this(box.d_minx, box.d_miny, box.d_minz,
         box.d_maxx, box.d_maxy, box.d_maxz);
  }

  public AABox(final Point3d min, final Point3d max)
  {
    set(min, max);
  }

  public AABox(final double minx, final double miny, final double minz,
               final double maxx, final double maxy, final double maxz)
  {
    d_minx = minx;
    d_miny = miny;
    d_minz = minz;
    d_maxx = maxx;
    d_maxy = maxy;
    d_maxz = maxz;
  }

  public AABox(final Point3d... points)
  {
    this();
    add(points);
  }

  /**
   * Width is the x-component of the AABox as measured according to the global
   * coordinate system.
   * @return
   */
  public double getWidth()
  {
    return d_maxx - d_minx;
  }

  /**
   * Depth is defined as the y-component of the AABox as measured according
   * to the global coordinate system.
   * @return
   */
  public double getDepth()
  {
    return d_maxy-d_miny;
  }

  /**
   * Height is defined as the vertical component of the AABox as measured
   * according to the global coordinate system.
   * @return
   */
  public double getHeight()
  {
    return d_maxz - d_minz;
  }

  /**
   * Returns an AABox which has infinite minimum and maximum points.
   * @return
   */
  public static AABox infinite()
  {
    return new AABox(new Point3d(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
                                  Double.NEGATIVE_INFINITY),
                     new Point3d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                                  Double.POSITIVE_INFINITY));
  }

  /**
   * Checks whether any of the bounds of this AABox is infinite.
   * @return true if at least one bound is infinite.
   */
  public boolean isInfinite()
  {
    // A reset box is not infinite, since its bounds are the finite extreme doubles and not
    // infinities.
    if (Double.isInfinite(d_minx) || Double.isInfinite(d_miny) ||
        Double.isInfinite(d_minz) || Double.isInfinite(d_maxx) ||
        Double.isInfinite(d_maxy) || Double.isInfinite(d_maxz))
      return true;
    else
      return false;
  }

  /**
   * This restores the same out-of-bounds state as the default constructor, so the next add()
   * defines the box from scratch.
   */
  public void reset()
  {
    d_minx = d_miny = d_minz = Double.MAX_VALUE;
    d_maxx = d_maxy = d_maxz = -Double.MAX_VALUE;
  }

  /**
   * Checks to confirm that the AABox is defined.
   * @return
   */
  @Override
  public boolean isValid()
  {
    // Reset and default boxes are invalid, and a box of zero extent on an axis is still valid. NaN
    // bounds make this false.
    if (d_minx <= d_maxx && d_miny <= d_maxy &&
        d_minz <= d_maxz)
      return true;
    else
      return false;
  }

  /**
   * Sets the numeric geometrical properties of this object.
   * @param min
   * @param max
   */
  public void set(final Point3d min, final Point3d max)
  {
    d_minx = min.x;
    d_miny = min.y;
    d_minz = min.z;
    d_maxx = max.x;
    d_maxy = max.y;
    d_maxz = max.z;
  }

  public void set(final double minx, final double miny, final double minz,
                  final double maxx, final double maxy, final double maxz)
  {
    d_minx = minx;
    d_miny = miny;
    d_minz = minz;
    d_maxx = maxx;
    d_maxy = maxy;
    d_maxz = maxz;
  }

  /**
   * Provides a textual description of the corners defining the AABox.
   */
  @Override
  public String toString()
  {
    final StringBuffer sb = new StringBuffer("AABox{");

    sb.append(getMin().toString() + " --> ");
    sb.append(getMax().toString() + "}");
    return sb.toString();
  }

  /**
   * @return The center of the AABox.
   */
  public Point3d getCenter()
  {
    return new Point3d((d_minx + d_maxx) * 0.5, (d_miny + d_maxy) * 0.5, (d_minz + d_maxz) * 0.5);
  }

  /**
   * Returns the minimum corner of the AABox, all local x,y,z coordinates equal
   * to the minimum of the AABox dimensions.
   * @return Minimum corner of the AABox
   */
  public Point3d getMin()
  {
    return new Point3d(d_minx, d_miny, d_minz);
  }

  /**
   * Returns the maximum corner of the AABox, all local x,y,z coordinates equal
   * to the maximum of the AABox dimensions.
   * @return Maximum corner of the AABox
   */
  public Point3d getMax()
  {
    return new Point3d(d_maxx, d_maxy, d_maxz);
  }

  /**
   * @return min-min-min, min-min-max, etc.
   */
  public Point3d[] getVerts()
  {
    final Point3d[] verts = new Point3d[8];

    verts[0] = mmm();
    verts[1] = mmM();
    verts[2] = mMm();
    verts[3] = mMM();
    verts[4] = Mmm();
    verts[5] = MmM();
    verts[6] = MMm();
    verts[7] = MMM();
    return verts;
  }

  public double getMinX()
  {
    return d_minx;
  }

  public double getMinY()
  {
    return d_miny;
  }

  public double getMinZ()
  {
    return d_minz;
  }

  public double getMaxX()
  {
    return d_maxx;
  }

  public double getMaxY()
  {
    return d_maxy;
  }

  public double getMaxZ()
  {
    return d_maxz;
  }

  /**
   * Expands this AABox to contain the given AABox
   * @param vol
   */
  @Override
  public void add(final ISearchVol vol)
  {
    // Volumes of any other type are silently ignored.
    if (vol instanceof AABox)
      add((AABox)vol);
  }

  /**
   * Expands this AABox to contain the given AABox
   * @param box
   */
  public void add(final AABox box)
  {
    if (box.d_minx < d_minx) d_minx = box.d_minx;
    if (box.d_maxx > d_maxx) d_maxx = box.d_maxx;

    if (box.d_miny < d_miny) d_miny = box.d_miny;
    if (box.d_maxy > d_maxy) d_maxy = box.d_maxy;

    if (box.d_minz < d_minz) d_minz = box.d_minz;
    if (box.d_maxz > d_maxz) d_maxz = box.d_maxz;
  }

  /**
   * An empty array leaves the box unchanged. In the varargs constructor, that means the box stays
   * in the invalid reset state.
   */
  public void add(final Point3d... points)
  {
    for (final Point3d p : points) {
      add(p);
    }
  }

  /**
   * Expands this AABox to contain the given point.
   * @param p The point to be added to contained by the AABox.
   */
  public void add(final Point3d p)
  {
    addPoint(p.x, p.y, p.z);
  }

  /**
   * Expands this AABox to contain the given point.
   * @param x
   * @param y
   * @param z
   */
  public void addPoint(final double x, final double y, final double z)
  {
    if (x < d_minx) d_minx = x;
    if (x > d_maxx) d_maxx = x;

    if (y < d_miny) d_miny = y;
    if (y > d_maxy) d_maxy = y;

    if (z < d_minz) d_minz = z;
    if (z > d_maxz) d_maxz = z;
  }

  /**
   * Expands this AABox to contain the given point if it lowers the minimum
   * of the AABox; change is only made in those directions.
   * @param p The point to be added to the AABox.
   */
  public void addForMin(final Point3d p)
  {
    if (p.x < d_minx) d_minx = p.x;
    if (p.y < d_miny) d_miny = p.y;
    if (p.z < d_minz) d_minz = p.z;
  }

  /**
   * Expands this AABox to contain the given point if it grows the maximum
   * of the AABox; change is only made in those directions.
   * @param p The point to be added to the AABox.
   */
  public void addForMax(final Point3d p)
  {
    if (p.x > d_maxx) d_maxx = p.x;
    if (p.y > d_maxy) d_maxy = p.y;
    if (p.z > d_maxz) d_maxz = p.z;
  }

  /**
   * For a box in the reset state, every side length is negative, so the product is a large
   * negative number.
   */
  public double volume()
  {
    return (d_maxx - d_minx) *
           (d_maxy - d_miny) *
           (d_maxz - d_minz);
  }

  /**
   * Epsilon is added to each side length before multiplying. This keeps a flat box from giving a
   * volume of exactly zero: sides 2, 3 and 0 give 2*3*epsilon rather than 0.
   */
  public double volume(final double epsilon)
  {
    final double dx = d_maxx - d_minx + epsilon;
    final double dy = d_maxy - d_miny + epsilon;
    final double dz = d_maxz - d_minz + epsilon;

    return dx*dy*dz;
  }

  @Override
  public double volumeEps()
  {
    return volume(VOL_EPS);
  }

  /**
   * This always returns this box, changed in place. An invalid box becomes the cube from -unsetVal
   * to +unsetVal. A single point is grown by unsetVal on every axis. Otherwise only the axes of
   * zero extent are widened by offsetVal on each side. For example, min (1,2,3) and max (4,2,6)
   * with offsetVal 0.5 gives y from 1.5 to 2.5.
   */
  public AABox ensureValidSize(double unsetVal, double offsetVal)
  {
    // getMin() and getMax() return new points, so the offsets below change these copies and not
    // the fields until set() is called.
    Point3d min = getMin();
    Point3d max = getMax();
    if (!isValid()) {
      set(new Point3d(-unsetVal,-unsetVal,-unsetVal), new Point3d(unsetVal,unsetVal,unsetVal));
    }
    else {
      if (min.equals(max)) {
        set(new Point3d(min.x - unsetVal,min.y - unsetVal,min.z - unsetVal), new Point3d(max.x + unsetVal,max.y + unsetVal,max.z + unsetVal));
      }
      else {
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
      }
    }
    return this;
  }

  /**
   * This returns true only for points strictly inside the box. A point on any face counts as
   * outside, the reverse of contains(Point3d), which includes the faces.
   */
  public boolean cull(final Point3d point)
  {
    if (point.x <= d_minx || point.x >= d_maxx ||
        point.y <= d_miny || point.y >= d_maxy ||
        point.z <= d_minz || point.z >= d_maxz)
      return false;
    else
      return true;
  }

  /**
   * Bounds are compared with ==, so boxes that differ by rounding are not equal.
   */
  @Override
  public boolean equals(final Object obj)
  {
    if (!(obj instanceof AABox)) return false;

    final AABox box = (AABox)obj;

    if (d_minx == box.d_minx && d_miny == box.d_miny && d_minz == box.d_minz &&
        d_maxx == box.d_maxx && d_maxy == box.d_maxy && d_maxz == box.d_maxz)
      return true;
    else
      return false;
  }

  @Override
  public int hashCode()
  {
    // The hash depends only on the sum of the six bounds. Boxes that are equal under equals()
    // therefore hash alike, while different boxes with the same sum collide.
    return theUtil.hashCode(d_minx + d_miny + d_minz + d_maxx + d_maxy + d_maxz);
  }

  @Override
  public Object clone()
  {
    return new AABox(this);
  }

  /**
   * Finds if the given point is contained by this AABox.
   * @param p The point which may or may not be contained by this AABox.
   * @return true if the given point is contained by this AABox, false otherwise.
   */
  public boolean contains(final Point3d p)
  {
    if (d_minx <= p.x && p.x <= d_maxx &&
        d_miny <= p.y && p.y <= d_maxy &&
        d_minz <= p.z && p.z <= d_maxz)
      return true;
    else
      return false;
  }

  public boolean containsOneOf(final Point3d... points)
  {
    for (final Point3d p : points) {
      if (contains(p))
        return true;
    }
    return false;
  }

  /**
   * Tests if the given point intersects of is contained by this AABox.
   * @param p The point which may or may not contained by this AABox.
   * @param tolerance The distance by which the AABox is enlarged on every side
   * for the test.
   * @return true if the given point is contained or intersects this AABox,
   * false otherwise.
   */
  public boolean contains(final Point3d p, final double tolerance)
  {
    if (d_minx - tolerance <= p.x && p.x <= d_maxx + tolerance &&
        d_miny - tolerance <= p.y && p.y <= d_maxy + tolerance &&
        d_minz - tolerance <= p.z && p.z <= d_maxz + tolerance)
      return true;
    else
      return false;
  }

  /**
   * Like cull(), this excludes points that lie on the faces.
   */
  public boolean innerPt(final Point3d pt)
  {
    if (d_minx < pt.x && pt.x < d_maxx &&
        d_miny < pt.y && pt.y < d_maxy &&
        d_minz < pt.z && pt.z < d_maxz)
      return true;
    else
      return false;
  }

  /**
   * Tests if the given aabox is contained by or intersects this AABox.
   * @param bb The aabox being tested by this AABox.
   * @return INSIDE if <tt>bb</tt> lies within this AABox, INTERSECTS if they
   * overlap, OUTSIDE otherwise.
   */
  @Override
  public melvotra.geometry.search.Containment test(final AABox bb)
  {
    return contains(d_minx, d_miny, d_minz,
                    d_maxx, d_maxy, d_maxz,
                    bb.d_minx, bb.d_miny, bb.d_minz,
                    bb.d_maxx, bb.d_maxy, bb.d_maxz);
  }

  /**
   * Both boxes are enlarged by tol on every side. A box just outside this one by less than 2*tol
   * therefore counts as intersecting, while the INSIDE test is relative and unchanged by equal
   * enlargement.
   */
  public melvotra.geometry.search.Containment test(final AABox bb, final double tol)
  {
    return contains(d_minx - tol, d_miny - tol, d_minz - tol,
                    d_maxx + tol, d_maxy + tol, d_maxz + tol,
                    bb.d_minx - tol, bb.d_miny - tol, bb.d_minz - tol,
                    bb.d_maxx + tol, bb.d_maxy + tol, bb.d_maxz + tol);
  }


  /**
   * Both boxes are given as raw bounds, so the tolerance variant can pass enlarged values. The
   * boxes overlap when their intervals overlap on all three axes, with shared faces counting as
   * overlap. INSIDE is returned only when box 2 lies within box 1 on every axis.
   */
  private static final melvotra.geometry.search.Containment contains(final double minx1, final double miny1, final double minz1,
                                            final double maxx1, final double maxy1, final double maxz1,
                                            final double minx2, final double miny2, final double minz2,
                                            final double maxx2, final double maxy2, final double maxz2)
  {

    if (minx1 <= maxx2 && minx2 <= maxx1 &&
        miny1 <= maxy2 && miny2 <= maxy1 &&
        minz1 <= maxz2 && minz2 <= maxz1)
    {
      if (minx1 <= minx2 && maxx2 <= maxx1 &&
          miny1 <= miny2 && maxy2 <= maxy1 &&
          minz1 <= minz2 && maxz2 <= maxz1)
        return melvotra.geometry.search.Containment.INSIDE;
      else
        return melvotra.geometry.search.Containment.INTERSECTS;
    }
    else
      return melvotra.geometry.search.Containment.OUTSIDE;
  }

  public int contains(final AABox bb)
  {
    return Containment.convert(test(bb));
  }

  public int contains(final AABox bb, final double tol)
  {
    return Containment.convert(test(bb, tol));
  }

  /**
   * Tests if two AABoxes intersect.
   * @param bb The AABox which is being tested to see if it intersects this one.
   * @return True if the AABoxes intersect, false otherwise.
   */
  public boolean intersects(final AABox bb)
  {
    final Point3d p1Min = getMin();
    final Point3d p1Max = getMax();
    final Point3d p2Min = bb.getMin();
    final Point3d p2Max = bb.getMax();
    if (p1Min.x <= p2Max.x && p1Max.x >= p2Min.x &&
        p1Min.y <= p2Max.y && p1Max.y >= p2Min.y &&
        p1Min.z <= p2Max.z && p1Max.z >= p2Min.z)
      return true;
    else
      return false;
  }

  /**
   * Test whether the AABoxes intersect in 3D space, allowing for a tolerance.
   * @param bb the target AABox
   * @param tol the tolerance
   * @return true if the AABoxes intersect pursuant to the tolerance.
   */
  public boolean intersects(final AABox bb, final double tol)
  {
    final double minx1 = d_minx - tol; final double miny1 = d_miny - tol; final double minz1 = d_minz - tol;
    final double minx2 = bb.d_minx - tol; final double miny2 = bb.d_miny - tol; final double minz2 = bb.d_minz - tol;
    final double maxx1 = d_maxx + tol; final double maxy1 = d_maxy + tol; final double maxz1 = d_maxz + tol;
    final double maxx2 = bb.d_maxx + tol; final double maxy2 = bb.d_maxy + tol; final double maxz2 = bb.d_maxz + tol;

    if (minx2 <= maxx1 && maxx2 >= minx1 &&
        miny2 <= maxy1 && maxy2 >= miny1 &&
        minz2 <= maxz1 && maxz2 >= minz1)
      return true;
    else
      return false;
  }

  /**
   * @return min-min-min
   */
  public Point3d mmm()
  {
    return getMin();
  }

  /**
   * @return min-min-max
   */
  public Point3d mmM()
  {
    return new Point3d(d_minx, d_miny, d_maxz);
  }

  /**
   * @return min-max-min
   */
  public Point3d mMm()
  {
    return new Point3d(d_minx, d_maxy, d_minz);
  }

  /**
   * @return min-max-max
   */
  public Point3d mMM()
  {
    return new Point3d(d_minx, d_maxy, d_maxz);
  }

  /**
   * @return max-min-min
   */
  public Point3d Mmm()
  {
    return new Point3d(d_maxx, d_miny, d_minz);
  }

  /**
   * @return max-min-max
   */
  public Point3d MmM()
  {
    return new Point3d(d_maxx, d_miny, d_maxz);
  }

  /**
   * @return max-max-min
   */
  public Point3d MMm()
  {
    return new Point3d(d_maxx, d_maxy, d_minz);
  }

  /**
   * @return max-max-max
   */
  public Point3d MMM()
  {
    return getMax();
  }

  /**
   * These overloads write the corner into the caller's point and return it, so no new object is
   * allocated.
   */
  public Point3d mmm(final Point3d p)
  {
    p.set(d_minx, d_miny, d_minz);
    return p;
  }

  public Point3d mmM(final Point3d p)
  {
    p.set(d_minx, d_miny, d_maxz);
    return p;
  }

  public Point3d mMm(final Point3d p)
  {
    p.set(d_minx, d_maxy, d_minz);
    return p;
  }

  public Point3d mMM(final Point3d p)
  {
    p.set(d_minx, d_maxy, d_maxz);
    return p;
  }

  public Point3d Mmm(final Point3d p)
  {
    p.set(d_maxx, d_miny, d_minz);
    return p;
  }

  public Point3d MmM(final Point3d p)
  {
    p.set(d_maxx, d_miny, d_maxz);
    return p;
  }

  public Point3d MMm(final Point3d p)
  {
    p.set(d_maxx, d_maxy, d_minz);
    return p;
  }

  public Point3d MMM(final Point3d p)
  {
    p.set(d_maxx, d_maxy, d_maxz);
    return p;
  }

  /**
   * Each face lists its four corners in a cyclic order, so consecutive entries share an edge.
   * Corner objects are shared between faces, so changing a point in one face changes it in the
   * others too.
   */
  public Point3d[][] getFaces()
  {
    final Point3d mmm = mmm();
    final Point3d mmM = mmM();
    final Point3d mMm = mMm();
    final Point3d mMM = mMM();

    final Point3d Mmm = Mmm();
    final Point3d MmM = MmM();
    final Point3d MMm = MMm();
    final Point3d MMM = MMM();

    // Faces at min x, max x, min y, max y, min z, max z
    return new Point3d[][] {{mMm,mmm,mmM,mMM},{Mmm,MMm,MMM,MmM},{mmm,Mmm,MmM,mmM},{MMm,mMm,mMM,MMM},{mmm,mMm,MMm,Mmm},{mmM,MmM,MMM,mMM}};
  }

  /**
   * Narrowing to float may round bounds inward or outward and turns magnitudes beyond the float
   * range into infinity. A reset box therefore becomes one with infinite bounds.
   */
  public AABoxf toAABoxf()
  {
    return new AABoxf((float)d_minx, (float)d_miny, (float)d_minz,
                      (float)d_maxx, (float)d_maxy, (float)d_maxz);
  }

  /**
   * Every one of the eight corners is transformed before the box is rebuilt, because under a
   * rotation any corner can become the new extreme on any axis. The result is the axis-aligned
   * bound of the transformed box, so it is usually larger than the box itself.
   */
  public void transformEq(final Matrix4d xform)
  {
    final Point3d[] verts = getVerts();
    for (final Point3d vert : verts) {
      xform.transform(vert);
    }
    // The box is reset first so that the transformed corners alone set the new bounds. Without the
    // reset, add() would only grow the old box and never shrink it.
    reset();
    add(verts);
  }

  /**
   * A new box is returned, and this one is not changed. It is scaled about its center: width 4
   * with s 1.5 gives a width of 6 around the same center. Note that depth maps to y and height
   * maps to z.
   */
  public AABox scale(final double s)
  {
    final Point3d center = getCenter();
    final double width = getWidth() * s * 0.5;
    final double height = getHeight() * s * 0.5;
    final double depth = getDepth() * s * 0.5;

    return new AABox(center.x - width, center.y - depth, center.z - height,
                     center.x + width, center.y + depth, center.z + height);
  }
}
