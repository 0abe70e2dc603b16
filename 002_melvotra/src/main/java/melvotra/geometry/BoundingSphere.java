package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.search.ITest;

/**
 * Defines a bounding sphere as a position & radius.
 */
public class BoundingSphere implements ITest<AABox> {
    /**
     * Mutable and shared in place. set and addEq change this point rather than replace it.
     */
    final public Point3d    center = new Point3d();
    /**
     * The radius of the sphere. A negative radius means that the BS is not valid
     */
    public double radius = -1;

    public BoundingSphere() {
    }
    
    public BoundingSphere(Point3d center, double radius) {
        this.set(center, radius);
    }
    
    public BoundingSphere (BoundingSphere s) {
        this.set(s);
    }

    public BoundingSphere (final AABox bb) {
        set(bb);
    }
    
    /**
     * Change a BS to be invalid in place
     * @return the same BS
     */
    public BoundingSphere reset() {
        this.radius = -1;
        return this;
    }

    /**
     * Set the BS to be equal to the input values
     * @param center
     * @param radius
     */
    public void set(Point3d center, double radius) {
        this.center.set(center);
        this.radius = radius;
    }
    
    /**
     * Set the BS to be circumscribing the input AABox
     * @param bb
     */
    public void set (final AABox bb) {
        // Assumes the center starts from a known state. add(a,b) overwrites the center with a + b,
        // which is then halved to the midpoint. The radius is the half-diagonal, so the sphere
        // passes through all eight corners.
        center.add(bb.getMin(), bb.getMax());
        center.scale(0.5);
        radius = center.distance(bb.getMax());
    }
    
    /**
     * Set this BS to be the same as the input BS
     * @param bs
     */
    public void set (final BoundingSphere bs) {
        this.center.set(bs.center);
        this.radius = bs.radius;
    }

    public boolean isValid() {
        return (radius >= 0);
    }

    /**
     * Add a new point to the BS in-place
     * 
     * @param p
     * @return The same BS.
     */
    public BoundingSphere addEq(Point3d p) {
        // An invalid sphere becomes a point sphere with radius 0 at p.
        if (!isValid()) {
            center.set(p);
            radius = 0;
            return this;
        }

        double rSq = radius * radius;
        Vector3d vec = new Vector3d();
        vec.sub(p, center);
        double veclenSq = vec.lengthSquared();
        if (veclenSq <= rSq) {
            // Point inside bounding sphere
            return this;
        } else {
            // The new sphere spans from the far side of the old one to p. Example: r = 1 and a
            // distance of 3 give r = 2, with the center 2 back from p toward the old center.
            double veclen = Math.sqrt(veclenSq);
            radius = 0.5 * (radius + veclen);
            double scale = -radius / veclen;
            vec.scale(scale);
            center.add(p, vec);
            return this;
        }
    }
    
    /**
     * Add a new BS to the current BS in-place
     * @param bs
     * @return the same BS
     */
    public BoundingSphere addEq(BoundingSphere bs) {
        if (!bs.isValid())
            return this;
        if (!isValid()) {
            set(bs);
            return this;
        }
        double rSq = radius * radius;
        Vector3d vec = new Vector3d();
        vec.sub(bs.center, center);
        double veclen = vec.length();
        // Avoids dividing by zero when the two centers are the same.
        if (veclen == 0) {
            // Concentric spheres: keep the larger radius
            radius = Math.max(radius, bs.radius);
            return this;
        }
        // bs already encloses this sphere, so it is the result.
        if (veclen + radius <= bs.radius) {
            set(bs);
            return this;
        }
        // p is the point on the far side of bs, away from this center. Growing to include p is
        // enough to cover bs.
        double scale = 1 + bs.radius / veclen;
        vec.scale(scale);
        Point3d p = new Point3d();
        p.add(center, vec);
        return addEq(p);
    }

    /**
     * Scale the position & size of the BS in-place
     * @param scale The scalar to multiply the position & radius by
     * @return the same BS
     */
    public BoundingSphere scaleEq(double scale) {
        // The center is scaled about the origin. A negative scale makes the radius negative, and
        // the sphere is then invalid.
        center.scale(scale);
        radius *= scale;
        return this;
    }

    /**
     * Does this BS enclose the input AABox
     * @param bb
     * @return an int Containment value
     */
    public int contains (AABox bb) {
        // Passes the radius squared. An invalid radius of -1 squares to 1, so check isValid first.
        return Inter3D.sphereContainsAABB(center, radius*radius, bb.getMin(), bb.getMax()); 
    }
    
    @Override
    public melvotra.geometry.search.Containment test (AABox bb) {
        return Inter3D.testSphereAABB(center, radius*radius, bb.getMin(), bb.getMax());
    }
}
