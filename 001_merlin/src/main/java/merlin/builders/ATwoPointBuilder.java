/*
 * Builds planar geometry from two points on a working plane. Each point can be set tentatively or
 * committed, and commitP1 and commitP2 change that flag without moving the point. The geometry can
 * be finished only when both points are committed and differ. complete then adds the geometry
 * through the superclass, clears both points and fires COMPLETED.
 */
package merlin.builders;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;

import melvotra.util.IResponder;

public abstract class ATwoPointBuilder extends PlanarGeomBuilder {
   public static final Object P1_SET = "ATwoPointBuilder.P1_SET";
   public static final Object P2_SET = "ATwoPointBuilder.P2_SET";
   
   private Point2d d_p1 = null;
   private Point2d d_p2 = null;
   private boolean d_p1Committed = false;
   private boolean d_p2Committed = false;
   
   public ATwoPointBuilder(MerlinData data, IResponder<String> statusResponder, WorkingPlane workingPlane) {
      super(data, statusResponder, workingPlane);
      reset();
   }
   
   /**
    * Stores a copy, so later changes to the caller's point do not move P1. Skips everything,
    * including the event, when lock() fails.
    */
   public void setP1(Point2d p, boolean committed) {
      if (!lock()) return;
      d_p1 = new Point2d(p);
      d_p1Committed = committed;
      firePropChanged(P1_SET);
      release();
   }
   
   /**
    * Returns false and changes nothing when P1 was never set. Unlike setP1, it does not lock.
    */
   public boolean commitP1(boolean committed) {
      if (d_p1 == null) return false;
      d_p1Committed = committed;
      firePropChanged(P1_SET);
      return true;
   }
   
   public boolean isP1Committed() {
      return d_p1Committed;
   }
   
   public Point2d getP1() {
      return d_p1;
   }
   
   public void setP2(Point2d p, boolean committed) {
      if (!lock()) return;
      d_p2 = new Point2d(p);
      d_p2Committed = committed;
      firePropChanged(P2_SET);
      release();
   }
   
   public boolean commitP2(boolean committed) {
      if (d_p2 == null) return false;
      d_p2Committed = committed;
      firePropChanged(P2_SET);
      return true;
   }
   
   public boolean isP2Committed() {
      return d_p2Committed;
   }
   
   public Point2d getP2() {
      return d_p2;
   }
   
   /**
    * True only while neither point is committed.
    */
   public boolean isReadyToBegin() {
      return !d_p1Committed && !d_p2Committed;
   }
   
   public boolean isComplete() {
      return d_p1Committed && d_p2Committed;
   }
   
   /**
    * Both flags true means both points were set, so equals is never called on null. Identical
    * points are rejected because they would give zero-length geometry.
    */
   public boolean canComplete() {
      return d_p1Committed && d_p2Committed && !d_p2.equals(d_p1);
   }
   
   public boolean canCancel() {
      // can cancel at any time pre-completion
      return !isComplete();
   }
   
   public void complete() {
      assert canComplete();
      super.addGeom();
      reset();
      firePropChanged(COMPLETED);
   }
   
   /**
    * Used both by the constructor and after complete to return to the starting state.
    */
   protected void reset() {
      d_p1 = null;
      d_p2 = null;
      d_p1Committed = false;
      d_p2Committed = false;
   }
   
}
