package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.BoundingSphere;
import melvotra.geometry.RTree;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.util.theUtil;

/**
 * R-tree of agents keyed on padded bounds. Each stored box is inflated by predicted motion, so
 * agents need re-insertion only when their occ leaves it.
 */
public class OccLocator extends RTree<OccAgent> implements Serializable {
    private static final long serialVersionUID = -2774551795712987515L;

    /** The number of time steps to predict occ movement. */
    private static final double NUM_PREDICT_TIMESTEPS = 20;

    /** The fraction of {@code OccAgent} instances allowed to be updated before the entire {@code OccLocator} instance
     * is reconstructed (in which case all of its {@code OccAgent}s are re-inserted). */
    private final double d_crossoverFactor = 0.63;

    /**
     * The padding uses insertTime directly as the time span, so a larger value gives a looser box.
     */
    public void insert(OccAgent oa, double insertTime) {
        insert(getFuzzyBounds(oa, insertTime), oa);
    }
    /**
     * Removes and re-inserts only those agents whose occ bounds are no longer inside their stored bounds. If many such
     * cases exist (as calculated by {@code d_crossoverFactor}), the {@code OccLocator} instance is rebuilt from scratch
     * instead.
     * @param world The world {@code KB} instance.
     * @param agts The alive agents that are rechecked to see if they require a removal and re-insert.
     * @param curTime The time value used to compute the fuzzy bounds of the inserted {@code OccAgent}s.
     */
    public void update(KB world, Collection<OccAgent> agts, double curTime){
        final int crossover = (int)(agts.size() * d_crossoverFactor);
        final Collection<OccAgent> updateAgts = getUpdateAgents(world, agts, curTime, crossover);
        // getUpdateAgents returns agts itself when the tree is empty. If that size exceeds the
        // crossover, this takes the rebuild branch, where clear() on an empty tree is harmless.
        if (updateAgts.size() > crossover) {
            /* Rebuild the entire RTree. */
            clear();
            for (OccAgent a : agts) {
                insert(a, curTime);
            }
        } else {
            for (OccAgent a : updateAgts) {
                remove(a);
                insert(a, curTime);
            }
        }
    }

    /**
     * Iterates through the agents in {@code agts} to find which of them have bounds that need to be updated.
     * This allows {@code update(KB, Collection<OccAgent>, double)} to determine when to rebuild the entire {@code OccLocator}.
     * Iteration stops as soon as more than {@code crossover} agents have been found.
     *
     * @param world The world {@code KB} instance.
     * @param agts The agents to iterate over.
     * @param curTime The time value subtracted from the current simulation time.
     * @param crossover The maximum desired size of the returned {@code Collection}; a returned size greater than this
     * is an indication that the {@code RTree} should be reconstructed.
     * @return The {@code OccAgent} instances needing to be reinserted, unless more than {@code crossover} are
     * encountered, in which case a {@code Collection} with {@code crossover + 1} entries is returned. If the tree is
     * empty, {@code agts} itself is returned.
     */
    private Collection<OccAgent> getUpdateAgents(KB world, Collection<OccAgent> agts, double curTime, int crossover) {
        if (isEmpty()) {    // Nothing inserted yet; every agent needs an insert.
            return agts;
        }
        final double time = world.getCurrentSimTime() - curTime;
        
        /* Stop early once the crossover is passed. */
        int count = 0;
        final List<OccAgent> out = new ArrayList<>(agts.size());
        for (OccAgent o : agts) {
            if (needsUpdate(time, o)) {
                out.add(o);
                // Returns as soon as the count reaches crossover + 1, which is enough for update
                // to choose a rebuild. With zero agents, crossover is 0, so a single needed update
                // already triggers the early return.
                if (++count > crossover) {
                    return out;
                }
            }
        }

        return out;
    }

    /**
     * Tests whether the state of the given {@code OccAgent} requires it to be removed and re-inserted.
     *
     * @param time The amount of time that has passed (in {@code double}).
     * @param o The {@code OccAgent} to test.
     * @return {@code true} if removal or re-bounding is necessary, {@code false} if not.
     */
    private boolean needsUpdate(double time, OccAgent o) {
        final AABox oldBounds = (AABox)getBounds(o);
        if (oldBounds == null) {
            return true;    // Not already in the RTree bounds; needs an insert.
        }
        
        // An occ that only touches or crosses its stored box is re-inserted, not just one that has
        // fully left it.
        return oldBounds.test(o.getOcc().getBoundingBox()) != Containment.INSIDE;    // Doesn't need update if INSIDE.
    }

    /**
     * Calculates a {@code AABox} instance that contains the {@code OccAgent}'s bounds plus its predicted movement
     * during the given time period.
     *
     * @param o The {@code OccAgent} for which to get the {@code AABox} bounds.
     * @param time The time period (in seconds) over which to predict occ movement within the bounds.
     * @return The requested {@code AABox} instance.
     */
    private static AABox getFuzzyBounds(OccAgent o, double time) {
        final AABox out = o.getOcc().getBoundingBox();
        // The padding r is speed × time × 20. For example, 1.5 m/s × 0.1 s × 20 gives 3.0 on every
        // side. A zero velocity or zero time gives the bare occ box.
        final double r = o.getVel().length() * time * NUM_PREDICT_TIMESTEPS;
        // Assumes getBoundingBox returns a fresh box, because it is modified in place.
        out.set(out.getMinX() - r, out.getMinY() - r, out.getMinZ() - r, out.getMaxX() + r, out.getMaxY() + r, out.getMaxZ() + r);
        
        return out;
    }

    
    /**
     * Finds out if there are any other {@code OccAgent} instances that overlap with the given one at a potential
     * hypothetical position, within a given tolerance.
     *
     * @param oa The {@code OccAgent} for which to look for overlapping occs.
     * @param newPos The potential new position.
     * @param tolerance The amount by which occs must overlap to be counted.
     * @return {@code true} if {@code oa} overlaps with other occs, {@code false} if not.
     */
    public boolean occOverlapsOthers(final OccAgent oa, final Point3d newPos, final double tolerance) {
        // A one-element array, because the anonymous class can only capture effectively final
        // locals.
        final boolean[] found = new boolean[] { false };
        final IResult<OccAgent> result = new IResult<OccAgent>() {
            @Override
            public void mark(OccAgent a, Containment c) throws HaltException {
                // This measures from newPos to the other agents' current positions. Overlap counts
                // only when the gap between the two circles is below -tolerance.
                if ((a != oa) && ((newPos.distance(a.getPos()) - oa.getRadius() - a.getRadius()) < -tolerance)) {
                    // As soon as any overlapping occ is found, halt the search.
                    found[0] = true;
                    throw HaltException.INSTANCE;
                }
            }
        };
        find(oa.getOcc().getBoundingBox(newPos), result);
        
        return found[0];
    }
    /**
     * Uses the {@code ITest<AABox>} instance to find occs; for results that are not fully inside, the occ's own
     * bounding box is tested again before calling the {@link IResult#mark(Object, Containment)} method of the
     * given {@code IResult}.
     *
     * @param test The {@code ITest<AABox>} instance to use to pre-test the {@code AABox} instance for locating
     * {@code OccAgent} instances.
     * @param result The {@code IResult} to pass the Containment value to when appropriate.
     */
    @Override
    public void find(final melvotra.geometry.search.ITest<AABox> test, final IResult<? super OccAgent> result) {
        super.find(test, new IResult<OccAgent>() {
                @Override
                public void mark(OccAgent a, Containment c) throws HaltException {
                    // Box-level INSIDE is forwarded without testing the occ's own box. Otherwise
                    // the occ's exact box must test positive.
                    if (c == Containment.INSIDE) {
                        result.mark(a, c);
                    } else {
                        c = test.test(a.getOcc().getBoundingBox());
                        if (c.positive) {
                            result.mark(a, c);
                        }
                    }
                }});
    }
    /**
     * Locates all {@code OccAgent} instances that have any part of their occ overlapping with a sphere located at a
     * given position with a given radius.
     *
     * @param pos The point at the center of the sphere.
     * @param radius The radius of the sphere.
     * @return The occ {@code OccAgent} instances within range of the given {@code pos} and {@code radius}.
     */
    public List<OccAgent> occsNear(Point3d pos, double radius) {
        final BoundingSphere sphere = new BoundingSphere(pos, radius);
        final List<OccAgent> out = new ArrayList<>();
        find(sphere, new CollResult<OccAgent, OccAgent>(out));
        
        return out;
    }
    /**
     * Just like {@code occsNear(Point3d, double)}, but calculates some values supplied to other methods
     * to help limit the search space.
     *
     * @param me The {@code OccAgent} instance for which the occ {@code OccAgent} instances within range of it
     * should be determined. This occ is filtered out of the result.
     * @param radius The maximum distance from the center occ.
     * @return The occ {@code OccAgent}s nearest to {@code me}.
     */
    public List<OccAgent> occsNear(final OccAgent me, double radius) {
        // Calculate some required values once instead of every test.
        final double radiusSq = radius * radius;
        // minz and maxz widen the occ's vertical span by radius minus my radius, from its base to
        // the top of its height.
        final double dist = radius - me.getRadius();
        final double minz = me.getPos().z - dist;
        final double maxz = me.getPos().z + me.getOcc().height + dist;

        final List<OccAgent> nearOccs = new ArrayList<>();
        find(new melvotra.geometry.search.ITest<AABox>() {
                @Override
                public Containment test(AABox bv) {
                    return testNearOcc(bv, me, radiusSq, minz, maxz);
                }
            },
            new IResult<OccAgent>() {
                @Override
                public void mark(OccAgent a, Containment c) throws HaltException {
                    if (a != me) {  // Don't return me.
                        nearOccs.add(a);
                    }
                }
            });
        
        return nearOccs;
    }
    
    /**
     * Combines a z slab with an infinite vertical cylinder of radiusSq about my x-y position. It
     * returns INSIDE only when both contain the box fully, and OUTSIDE if either excludes it.
     */
    private static Containment testNearOcc(AABox bv, OccAgent me, double radiusSq, double minz, double maxz) {
        Point3d min = bv.getMin();
        Point3d max = bv.getMax();
        Point3d center = me.getPos();
        boolean planesInside;
        
        Containment planesCont = planesContainAABB(minz, maxz, min.z, max.z);
        if (planesCont == Containment.OUTSIDE) {
            return Containment.OUTSIDE;
        } else if (planesCont == Containment.INSIDE) {
            planesInside = true;
        } else {
            planesInside = false;
        }
        Containment cylCont = infCylContainsAABB(min.x, min.y, max.x, max.y, center.x, center.y, radiusSq);
        if (cylCont == Containment.OUTSIDE) {
            return Containment.OUTSIDE;
        } else if ((cylCont == Containment.INSIDE) && planesInside) {
            return Containment.INSIDE;
        } else {
            return Containment.INTERSECTS;
        }
    }

    private static Containment planesContainAABB(double minPlane, double maxPlane, double minAABB, double maxAABB) {
        // Touching bounds count as overlap, not OUTSIDE.
        if ((minPlane > maxAABB) || (minAABB > maxPlane)) {
            return Containment.OUTSIDE;
        } else if ((minPlane <= minAABB) && (maxAABB <= maxPlane)) {
            return Containment.INSIDE;
        } else {
            return Containment.INTERSECTS;
        }
    }

    private static Containment infCylContainsAABB(double minBoxX, double minBoxY, double maxBoxX, double maxBoxY, double cylCenterX, double cylCenterY, double radiusSq) {
        final double minDiffX = cylCenterX - minBoxX;
        final double minDiffY = cylCenterY - minBoxY;
        final double maxDiffX = cylCenterX - maxBoxX;
        final double maxDiffY = cylCenterY - maxBoxY;
        
        final double minDiffXSq = minDiffX * minDiffX;
        final double minDiffYSq = minDiffY * minDiffY;
        final double maxDiffXSq = maxDiffX * maxDiffX;
        final double maxDiffYSq = maxDiffY * maxDiffY;

        // All four x-y corners are checked. A box counts as INSIDE when every corner lies within
        // the circle.
        boolean inside1 = (minDiffXSq + minDiffYSq) <= radiusSq;
        boolean inside2 = (maxDiffXSq + maxDiffYSq) <= radiusSq;
        boolean inside3 = (minDiffXSq + maxDiffYSq) <= radiusSq;
        boolean inside4 = (maxDiffXSq + minDiffYSq) <= radiusSq;
        if (inside1 && inside2 && inside3 && inside4) {
            // All x-y corners interior to the cylinder.
            return Containment.INSIDE;
        } else if (!(inside1 || inside2)){
            // Neither interior.
            double dist = 0.0;
            // Squared distance from the circle centre to the nearest point of the rectangle. A
            // centre inside the span on an axis adds 0 for that axis.
            if (cylCenterX < minBoxX) {
                dist += minDiffXSq;
            } else if (cylCenterX > maxBoxX) {
                dist += maxDiffXSq;
            }
            if (cylCenterY < minBoxY) {
                dist += minDiffYSq;
            } else if (cylCenterY > maxBoxY) {
                dist += maxDiffYSq;
            }
            // A 1e-12 tolerance keeps exact tangency as INTERSECTS.
            if (theUtil.le(dist, radiusSq, 1e-12)) {
                return Containment.INTERSECTS;
            }
            return Containment.OUTSIDE;
        } else {
            // One corner interior.
            return Containment.INTERSECTS;
        }
    }
}
