/*
 * Base behaviour for manipulation handles treated as a single point. By default, bounds, picking
 * geometry and display all derive from getLocation, and every pick or collect call first asks the
 * filter to accept the handle. Visibility is always on, and setVisible and setGeom ignore their
 * input. Two handles are equal when they are attached to the same object by identity.
 */
package merlin.manip;

import java.awt.Color;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.DisplayGeom;
import merlin.geom.IDisplayProps;
import merlin.geom.IPrimProps;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;

/** Abstract implementation of some {@link IHandle} methods. */
public abstract class AHandle implements IHandle {
  public AHandle() {}

  @Override
  public Object clone() {
    try {
      // Shallow copy; if the clone is refused, null is returned instead of an exception.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  @Override
  public boolean isVisible() { return true; }
  
  @Override
  public void setVisible(boolean visible) {}
  
  @Override
  public AABox getBounds() {
    // Zero-size box at the handle location, for example (1,2,0) to (1,2,0).
    Point3d p = getLocation();
    return new AABox(p, p);
  }

  public void pickBox(IBoxCollector bx, IIsectFilter filter, Box3d region) throws HaltException {
    if (!filter.acceptPickObject(this)) return;
     
    // Tests the region against getGeom, so a subclass that overrides getGeom changes what counts
    // as a hit.
    if (getGeom().intersectsBox(filter, region)) {
      bx.add(this);
    }
  }
  
  public void prepareForFinish(boolean success) {}

  public void getAll(IBoxCollector bx, IIsectFilter filter) throws HaltException {
    if (filter.acceptPickObject(this)) {
      bx.add(this);
    }
  }

  /**
   * Builds a new Point from the current location on each call; nothing is cached.
   */
  public IGeom getGeom() { return new Point(getLocation()); }
  
  @Override
  public void pickPoints(IIsectCollector isects, IIsectFilter filter, 
      Point3d lineStart, Point3d lineEnd, Vector3d lineVec, ITest<AABox> volTest) 
      throws HaltException {
    if (!filter.acceptPickObject(this)) return;
    getGeom().pickPoints(isects, filter, this, lineStart, lineEnd, lineVec, volTest);
  }
  
  @Override
  public IIsectFilter getPickFilter() { return null; }

  @Override
  public void setGeom(IGeom geom) {}

  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    // Compares attached objects by reference, so handles of different AHandle subclasses on the
    // same object compare equal.
    if (!(obj instanceof AHandle)) return false;
    return ((AHandle) obj).getAttachedObj() == getAttachedObj();
  }
  
  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps props) {
    // Drawn as a blue vertex of size 3.0 at the handle's geometry.
    return new DisplayGeom(getGeom(), new IPrimProps.Vertex(Color.BLUE, 3.0));
  }

}
