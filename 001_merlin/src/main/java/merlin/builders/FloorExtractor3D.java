/*
 * Holds the settings for a floor-extraction pick: the pick point and the geometry picked, a
 * maximum slope, a maximum head height, a hidden-geometry flag and a gap-closing tolerance. Each
 * setter stores its value and fires its own event under lock() and release(). extractFloor
 * converts the stored values to model length units and radians, builds a 3D extraction when a pick
 * geometry is set or a 2D one when it is not, and hands the operation to UIHook.run.
 */
package merlin.builders;

import merlin.actions.AMerlinOp;
import merlin.actions.ExtractFloor2D;
import merlin.actions.ExtractFloor3D;
import merlin.actions.UIHook;
import merlin.data.ImportedGeom;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class FloorExtractor3D extends MerlinProps 
{
	public static final Object PICK_POINT_CHANGED = "FloorExtractor3D.PICK_POINT_CHANGED";	
	public static final Object SLOPE_CHANGED = "FloorExtractor3D.SLOPE_CHANGED";
	public static final Object HEAD_HEIGHT_CHANGED = "FloorExtractor3D.HEAD_HEIGHT_CHANGED";
	public static final Object SEARCH_HIDDEN_CHANGED = "FloorExtractor3D.SEARCH_HIDDEN_CHANGED";
	public static final Object GAP_TOLERANCE = "FloorExtractor3D.GAP_TOLERANCE";
	
	/**
	 * This is null until a pick is made, and extractFloor does nothing while it stays null.
	 */
	private UnitPoint3D d_pickPoint = null;
	/**
	 * This may be null even when a pick point is set. That case selects the 2D extraction path.
	 */
	private ImportedGeom d_pickGeom = null;
	private UnitDouble d_maxSlope = new UnitDouble(45, NonSI.DEGREE_ANGLE);
	private UnitDouble d_maxHeadHeight = new UnitDouble(6.0, NonSI.FOOT);
	private boolean d_searchHidden = true;
	/**
	 * The default is 6 inches. It is converted to Geometry.LENGTH_UNIT only when an extraction is
	 * built.
	 */
	private UnitDouble d_closeGapSize = new UnitDouble(6.0, NonSI.INCH);
	
	public void setGapTolerance( UnitDouble tol )
	{
		if (!lock()) return;
		d_closeGapSize = tol;
		firePropChanged(GAP_TOLERANCE);
		release();
	}
	
	public UnitDouble getGapTolerance()
	{ return d_closeGapSize; }
	
	public void setPickPoint(UnitPoint3D pickPoint, ImportedGeom pickGeom)
	{
		// The point and the geometry are set together under one lock, so listeners see a
		// consistent pair in a single PICK_POINT_CHANGED event.
		if (!lock()) return;
		d_pickPoint = pickPoint;
		d_pickGeom = pickGeom;
		firePropChanged(PICK_POINT_CHANGED);
		release();
	}
	
	public UnitPoint3D getPickPoint()
	{ return d_pickPoint; }
	
	public ImportedGeom getPickGeom()
	{ return d_pickGeom; }
	
	public void setMaxSlope(UnitDouble slope)
	{
		if (!lock()) return;
		d_maxSlope = slope;
		firePropChanged(SLOPE_CHANGED);
		release();
	}
	
	public UnitDouble getMaxSlope()
	{ return d_maxSlope; }
	
	public void setMaxHeadHeight(UnitDouble maxHeadHeight)
	{
		if (!lock()) return;
		d_maxHeadHeight = maxHeadHeight;
		firePropChanged(HEAD_HEIGHT_CHANGED);
		release();
	}
	
	public UnitDouble getMaxHeadHeight()
	{ return d_maxHeadHeight; }
	
	public void setSearchHidden(boolean searchHidden)
	{
		if (!lock()) return;
		d_searchHidden = searchHidden;
		firePropChanged(SEARCH_HIDDEN_CHANGED);
		release();		
	}
	
	public boolean searchHidden()
	{ return d_searchHidden; }
	
	public boolean canExtractFloor()
	{ return d_pickPoint != null; }
	
	public void extractFloor()
	{
		if (!canExtractFloor()) return;
		AMerlinOp op = null;
		
		if (d_pickGeom != null)
		{
			// The slope limit is passed in radians, so the 45 degree default arrives as about
			// 0.785.
			op = new ExtractFloor3D(d_pickGeom, 
				d_pickPoint.getPoint3dValue(Geometry.LENGTH_UNIT),
				d_maxSlope.getValue(SI.RADIAN),
				d_maxHeadHeight.getValue(Geometry.LENGTH_UNIT),
				d_searchHidden,
				d_closeGapSize.getValue(Geometry.LENGTH_UNIT));
		}
		else //2D case
		{
			// The 2D operation takes only the point, the hidden flag and the gap size. Slope and
			// head height have no effect on this path.
			op = new ExtractFloor2D(
				d_pickPoint.getPoint3dValue(Geometry.LENGTH_UNIT), 
				d_searchHidden,
				d_closeGapSize.getValue(Geometry.LENGTH_UNIT));		
		}
		UIHook.run(op, true, false);
	}	
}
