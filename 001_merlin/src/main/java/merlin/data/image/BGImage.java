/*
 * Places a raster image in the model by tying image-space points to model values: an anchor pixel
 * lands on a model point, the image is scaled so its a→b pixel distance equals a model distance,
 * and it is rotated so a→b points along a given angle. setTransformInfo stores these values and
 * recomputes the local-to-world matrix kept by RasterImage. getGeom and setGeom convert to and
 * from the immutable BGImageGeom, whose transform either rebuilds the placement from moved points
 * or wraps itself in a TransformedGeom. Opacity feeds the alpha of the display color, and filename
 * changes keep a file-derived name in step.
 */
package merlin.data.image;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;

import org.jscience.physics.units.Unit;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IDOG;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.TransformedGeom;
import melvotra.image.Image;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.HashPool;

public class BGImage extends RasterImage {

   static final long serialVersionUID = 1L;

   public static final Object OPACITY = "BGImage.OPACITY";

   private String         d_filename;

   // info for transforming the image to world-space
   
   private Point2d        d_anchorImage;
   
   /**
    * Model point the image anchor pixel is placed on.
    */
   private UnitPoint3D    d_anchorModel;
   
   /**
    * Image-space point a; with b it defines the reference segment used for scale and rotation.
    */
   private Point2d        d_aImage;
   
   /**
    * Image-space point b; if it equals a, generateTransform produces an identity matrix.
    */
   private Point2d        d_bImage;
   
   /**
    * Model length that the a→b pixel distance is scaled to; null or zero gives a translation-only
    * or identity placement.
    */
   private UnitDouble     d_distABModel;
   
   /**
    * Model angle from +X to a→b; may be null, in which case the image keeps the angle a→b already
    * has in image space.
    */
   private UnitDouble     d_abAngle;

   /**
    * Expected in 0..1; it becomes the alpha of getColor.
    */
   private float          d_opacity = 1;

   public BGImage(String filename, Image image) {
      super(nameFromFile(filename), image);
      d_filename = filename;
   }

   private static String nameFromFile(String filename) {
      return new File(filename).getName();
   }
   
   /**
    * Alpha is round(opacity × 255), e.g. 0.5 gives 128; an opacity outside 0..1 yields an alpha
    * that Color rejects with IllegalArgumentException.
    */
   public Color getColor() {
      Color c = super.getColor();
      return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(d_opacity * 255));
   }

   @Override
   public void restoreFrom(Object obj) {
      
      BGImage s = null;
      
      // Anything that is not a BGImage is ignored, leaving this image unchanged.
      if (!(obj instanceof BGImage))
          return;
      
      s = (BGImage) obj;

      pauseUpdates();

      // The base restore copies name, image and enabled and visible flags, then the setters below
      // copy the placement and opacity, all inside one paused-update block.
      super.restoreFrom(obj);
      setImage(s.getImage());
      setFilename(s.d_filename);
      setTransformInfo(s.d_anchorImage, s.d_anchorModel, s.d_aImage, s.d_bImage,
            s.d_distABModel, s.d_abAngle);
      setOpacity(s.d_opacity);
      
      resumeUpdates();

   }

   /**
    * Needs setTransformInfo to have run with a non-null anchor model point and AB distance, since
    * both are converted without checks. A null stored angle is replaced by the image's own a→b
    * angle, which makes the rotation zero.
    */
   public BGImageGeom getGeom() {
      
      double abAngle = (d_abAngle != null) ? 
               d_abAngle.getValue(Geometry.ANGLE_UNIT) : 
               Util2D.angle(new Vector2d(1, 0), Util2D.vector(d_aImage, d_bImage));
      
      return new BGImageGeom(new Dimension(getImage().getWidth(), getImage().getHeight()), 
                             d_anchorImage, 
                             d_anchorModel.getPoint3dValue(Geometry.LENGTH_UNIT), 
                             d_aImage, 
                             d_bImage, 
                             d_distABModel.getValue(Geometry.LENGTH_UNIT), 
                             abAngle);
   }
   
   public void setGeom(IGeom geom) {
      
      // Geometry of any other kind is ignored.
      if ( !(geom instanceof BGImageGeom) )
          return;
      
      BGImageGeom g = (BGImageGeom) geom;
      
      // Wraps the plain doubles of the geom back into unit values in the geometry length and angle
      // units, then recomputes the transform.
      setTransformInfo(g.anchorImg, 
            new UnitPoint3D(g.anchorMdl, Geometry.LENGTH_UNIT), 
            g.aImg, 
            g.bImg, 
            new UnitDouble(g.distABMdl, Geometry.LENGTH_UNIT),
            new UnitDouble(g.abAngle, Geometry.ANGLE_UNIT));
   }

   public String getFilename() {
      return d_filename;
   }

   public void setFilename(String filename) {
      pauseUpdates();
      // If we weren't named independently of our filename before, we should
      // remain that way
      if (getName().equals(nameFromFile(d_filename))) {
         setName(nameFromFile(filename));
      }
      // The old filename has to be read above before this assignment.
      d_filename = filename;
      changedEvt();
      resumeUpdates();
   }

   /**
    * Sets the location data for a bg image, and updates local and world-space xforms.
    * 
    * @param anchorImgPoint the point to anchor
    *         this image at
    * @param anchorModelPoint the model point the anchor is placed at
    * @param aImgPoint 1st pt on image to line up with wcsAB pt in model
    * @param bImgPoint 2nd pt
    * @param modelDist the model distance between the a and b points
    * @param angle angle, counter-clockwise from positive X-axis to the vector a-->b
    */
   public void setTransformInfo(Point2d anchorImgPoint,
                                      UnitPoint3D anchorModelPoint,
                                      Point2d aImgPoint,
                                      Point2d bImgPoint,
                                      UnitDouble modelDist,
                                      UnitDouble angle) {
      
      // The image points are copied, so later changes to the caller's Point2d objects do not move
      // the image; the unit values are kept by reference.
      d_anchorImage = new Point2d(anchorImgPoint);
      d_anchorModel = anchorModelPoint;
      d_aImage = new Point2d(aImgPoint);
      d_bImage = new Point2d(bImgPoint);
      d_distABModel = modelDist;
      d_abAngle = angle;
      
      // Must run after all six fields are set, because the matrix is derived from them.
      updateXform();
   }
   
   /**
    * Updates the rendering xform of this object
    */
   private void updateXform() {
      // setLWXform also fires the change event, so every placement update notifies listeners.
      setLWXform(generateTransform(d_anchorImage, d_anchorModel, 
            d_aImage, d_bImage, d_distABModel, d_abAngle));
   }
   
   /**
    * Generates the xform to be applied to a background image for rendering or
    * picking.
    * 
    * @param anchorImgPoint the 'in image space' point to anchor at
    * @param anchorModelPoint the 'in model space' point to use as the anchor 
    * @param aImgPoint the 'in image space' a point
    * @param bImgPoint the 'in image space' b point
    * @param distABModel the model length between the a and b points
    * @param angle the angle from pos X axis to the vector ab (CCW direction +)
    * @return the matrix
    */
   public static Matrix4d generateTransform(final Point2d anchorImgPoint,
                                            final UnitPoint3D anchorModelPoint,
                                            final Point2d aImgPoint,
                                            final Point2d bImgPoint,
                                            final UnitDouble distABModel,
                                            final UnitDouble angle) {
      
      final Unit lUnit = Geometry.LENGTH_UNIT;
      final Unit angUnit = Geometry.ANGLE_UNIT;
      
      assert(anchorImgPoint != null && anchorModelPoint != null);
      
      Point3d anchorModelPt = anchorModelPoint.getPoint3dValue(lUnit);
      
      // Missing a, b or distance falls back to a pure translation that puts the anchor pixel on
      // the anchor model point.
      if ( aImgPoint == null || bImgPoint == null || distABModel == null ) {
         
         return BGImageGeom.generateTransform(anchorImgPoint, anchorModelPt);
      } else {
         
         Double distModelVal = distABModel == null ? null : distABModel.getValue(lUnit);
         
         // Without an angle, the image's own a→b angle is used, so the image is scaled and
         // translated but not rotated.
         if ( angle == null ) {
            
            return BGImageGeom.generateTransform(anchorImgPoint, anchorModelPt, 
                     aImgPoint, bImgPoint, 
                     distModelVal);
         } else {
            
            return BGImageGeom.generateTransform(anchorImgPoint, anchorModelPt, 
                     aImgPoint, bImgPoint, 
                     distModelVal, 
                     angle.getValue(angUnit));
         }
      }
   }

   public void setOpacity(float value) {
      d_opacity = value;
      changedEvt(OPACITY);
   }

   public float getOpacity() {
      return d_opacity;
   }
   
   public UnitPoint3D getAnchorModel() {
      return d_anchorModel;
   }

   public Point2d getAnchorImage() {
      return d_anchorImage;
   }

   public UnitDouble getDistABModel() {
      return d_distABModel;
   }

   public UnitDouble getABAngle() {
      return d_abAngle;
   }

   public Point2d getAImage() {
      return d_aImage;
   }

   public Point2d getBImage() {
      return d_bImage;
   }

   
   public static class BGImageGeom extends RasterImageGeom {
      
      private final Point2d anchorImg;
      
      private final Point3d anchorMdl;
      
      private final Point2d aImg;
      
      private final Point2d bImg;
      
      private final double distABMdl;
      
      private final double abAngle;
      
      /**
       * Degrees-of-freedom description used by transform: moves that GeomUtil.obeysDOG accepts
       * against it are folded into a new placement, and others are wrapped in a TransformedGeom.
       */
      private static IDOG s_dog = new IDOG() {

         @Override
         public int getAllowedRotation(int i) {
            switch(i) {
            case 0:
            case 1: return 0;
            case 2:
            default: return 2;
            }
         }
      };

      
      public BGImageGeom(Dimension dim, 
                         Point2d anchorImgPoint,
                         Point3d anchorModelPoint,
                         Point2d aImgPoint,
                         Point2d bImgPoint,
                         double modelDist,
                         double angle) {
         // The matrix handed to the base class is computed from the same values stored below, so
         // lwxform and the fields always agree.
         super(dim, generateTransform(anchorImgPoint, anchorModelPoint, 
                  aImgPoint, bImgPoint, modelDist, angle));
         
         anchorImg = anchorImgPoint;
         anchorMdl = anchorModelPoint;
         aImg = aImgPoint;
         bImg = bImgPoint;
         distABMdl = modelDist;
         abAngle = angle;
      }
      

      @Override
      public IGeom optimize(HashPool<Point3d> interner) {
         
         // If the pool hands back an equal but different point instance, a copy using that
         // instance is returned; otherwise this object is returned unchanged.
         Point3d anchorPt = interner.getExisting(anchorMdl);
         return anchorPt != anchorMdl ?
                  new BGImageGeom(imgSize, anchorImg, anchorPt, aImg, bImg, distABMdl, abAngle) :
                  this;
      }

      @Override
      public IDOG getDOG() {
         return s_dog;
      }
      
      @Override
      public IGeom transform(Matrix4d xform, boolean transplant) {
         
         // Recomputes the placement in world space: the anchor model point is moved by xform, and
         // a and b are mapped through xform × lwxform to get the new distance and the angle about
         // +Z. The anchor pixel stays the same, so a uniform scale by 2 simply doubles the AB
         // distance.
         if ( GeomUtil.obeysDOG(xform, s_dog) ) {
            
            Point3d transformedAnchor = Util3D.xform(xform, anchorMdl);
            Matrix4d newLocalToWorld = new Matrix4d(xform);
            newLocalToWorld.mul(lwxform);
            Point3d wcsA = Util3D.xform(newLocalToWorld, new Point3d(aImg.x, aImg.y, 0));
            Point3d wcsB = Util3D.xform(newLocalToWorld, new Point3d(bImg.x, bImg.y, 0));
            double newDistAB = wcsA.distance(wcsB);
            Vector3d vecAB = Util3D.vector(wcsA, wcsB);
            double newAngle = Util3D.angle(GeomConstants.VEC3D_XPOS, vecAB, GeomConstants.VEC3D_ZPOS);
            return new BGImageGeom(imgSize, anchorImg, transformedAnchor, aImg, bImg,
                                   newDistAB, newAngle);
         } else {
            
            return new TransformedGeom(xform, this);
         }
      }
      
      public static Matrix4d generateTransform(final Point2d anchorImgPoint,
                                               final Point3d anchorModelPoint) {
         
         // Defaults a=(0,0), b=(1,0), distance 1 and angle 0 give scale 1 and rotation 0, leaving
         // only the translation from the anchor pixel to the anchor model point.
         return generateTransform(anchorImgPoint, anchorModelPoint, 
                  new Point2d(0, 0), 
                  new Point2d(1, 0), 
                  1, 
                  0);
      }

      
      public static Matrix4d generateTransform(final Point2d anchorImgPoint,
                                               final Point3d anchorModelPoint,
                                               final Point2d aImgPoint,
                                               final Point2d bImgPoint,
                                               final double distABModel) {

         // Passing the image's own a→b angle makes getBGImageRotation return zero.
         final double modelAngle = Util2D.angle(new Vector2d(1, 0), Util2D.vector(aImgPoint, bImgPoint));
         return generateTransform(anchorImgPoint, anchorModelPoint, 
                  aImgPoint, bImgPoint, distABModel, modelAngle);
      }
      
      public static Matrix4d generateTransform(final Point2d anchorImgPoint,
                                            final Point3d anchorModelPoint,
                                            final Point2d aImgPoint,
                                            final Point2d bImgPoint,
                                            final double distABModel,
                                            final double angle) {
      
         final Unit lUnit = Geometry.LENGTH_UNIT;

         assert(anchorImgPoint != null && anchorModelPoint != null);
         
         Matrix4d xform = new Matrix4d();
         xform.setIdentity();
         
         // A zero-length image segment or a zero model distance would make the scale undefined or
         // zero, so the identity matrix is returned instead.
         if (!aImgPoint.equals(bImgPoint) && distABModel != 0) {
            
            double scale = getBackgroundImageScale(aImgPoint, bImgPoint, distABModel);
            
            // translation to the model anchor pt
            final Vector3d translation = new Vector3d(anchorModelPoint.x, anchorModelPoint.y,
                     anchorModelPoint.z);
            xform.setTranslation(translation);
      
            // scale so that distance between pts A and B is equal to distABModel
            Matrix4d m = Util.scaleMat(scale, scale, 1);
            // Each mul multiplies on the right, so a point is first shifted by minus the anchor
            // pixel, then rotated, then scaled, then moved to the anchor model point. For example,
            // with a=(0,0), b=(100,0) and distance 5 the scale is 0.05, and the anchor pixel
            // always maps onto the anchor model point.
            xform.mul(m);
      
            // rotate the image about the Z axis
            m = Util.rotMat(0, 0, 1, getBGImageRotation(aImgPoint, bImgPoint, angle));
            xform.mul(m);
      
            // translate to the imagePoint of the drawing
            m = Util.translateMat(-anchorImgPoint.x, -anchorImgPoint.y, 0);
            xform.mul(m);
         }
         
         return xform;
      }

      private static double getBackgroundImageScale(Point2d aImgPoint, Point2d bImgPoint,
                                                         double distABModel) {
         
         double distABImage = aImgPoint.distance(bImgPoint);
         // Model units per pixel, e.g. 5 / 100 = 0.05.
         double scale = distABModel / distABImage;
         return scale;
      }

      private static double getBGImageRotation(Point2d aImgPoint, Point2d bImgPoint, double abAngle) {
         Vector2d imgAB = Util2D.vector(aImgPoint, bImgPoint);
         // Rotation still needed: the target angle minus the current image angle, e.g. a target of
         // 90° with an image a→b at 30° rotates by 60°.
         double rot = abAngle - Util2D.angle(new Vector2d(1, 0), imgAB);
         return rot;
      }
   }

}
