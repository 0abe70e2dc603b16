/*
 * Builds a polygon outline point by point for PlanarGeomBuilder. Points are kept on a stack whose
 * top d_numTestPoints entries are tentative preview points, and everything below them is
 * committed. addPoint replaces any preview points with a committed point. closePoly needs at least
 * three committed points; it drops the previews, marks the polygon complete so getShape closes the
 * path, adds the geometry and then resets for the next polygon.
 */
package merlin.builders;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;
import merlin.geom.Geometry;

import melvotra.util.IResponder;

public class PolyBuilder extends PlanarGeomBuilder
{
	public static final Object POINT_ADDED = "PolyBuilder.POINT_ADDED";
	public static final Object POINT_REMOVED = "PolyBuilder.POINT_REMOVED";

	private final Stack<Point2d> d_points = new Stack<Point2d>();	
	private int d_numTestPoints = 0;
	/**
	 * This starts as true but is set to false by the reset call in the constructor.
	 */
	private boolean d_isComplete = true;
	
	public PolyBuilder(MerlinData data, IResponder<String> responder, WorkingPlane plane)
	{
		super(data, responder, plane);
		reset();
	}
	
	@Override
	protected void reset()
	{
		d_points.clear();
		d_isComplete = false;
		d_numTestPoints = 0;
		firePropChanged(POINT_REMOVED);
	}
	
	@Override
	public boolean isReadyToBegin()
	{
		// Preview points are subtracted, so the builder is ready only when no committed points
		// exist.
		return (d_points.size() - d_numTestPoints) == 0;
	}

	public boolean addTestPoint(Point2d point)
	{
		d_points.push(point);
		d_numTestPoints++;
		firePropChanged(POINT_ADDED);
		return true;
	}

	public boolean addPoint(Point2d point)
	{
		// pause() and resume() group the events from removing the preview, pushing the point and
		// committing it.
		pause();
		cancelTestPoints();

		addTestPoint(point);

		commitTestPoints();
		resume();
		return false;
	}
	
	public void cancelTestPoint()
	{
		// After completion, preview points cannot be removed until reset runs.
		if (d_isComplete) return;
		if (d_numTestPoints > 0)
		{
			Point2d removed = d_points.pop();
			d_numTestPoints--;
			firePropChanged(POINT_REMOVED);
		}
	}
	
	public void cancelTestPoints()
	{
		pause();
		// The count is copied first because each cancelTestPoint call decrements d_numTestPoints.
		int numTestPoints = d_numTestPoints;
		for (int i=0 ; i<numTestPoints ; i++)
		{ cancelTestPoint(); }
		resume();
	}

	public void commitTestPoints()
	{		
		// This marks every point on the stack as committed, including any preview points added
		// earlier.
		d_numTestPoints = 0;
		firePropChanged(POINT_ADDED);
	}
	
	public void closePoly()
	{
		if (canClosePoly())
		{
			pause();
			cancelTestPoints();
			d_isComplete = true;
			addGeom();
			firePropChanged(COMPLETED);
			resume();
			// reset runs after resume, so its POINT_REMOVED event fires separately, after
			// COMPLETED.
			reset();
		}
	}
	
	public List<Point2d> getPoints()
	{
		//return a list that reflects the state of the stack
		return Collections.unmodifiableList(d_points);
	}
	
	public boolean isComplete()
	{ return d_isComplete; }

	public boolean canClosePoly()
	{
		// For example, 4 stack entries with 1 preview point leave 3 committed points, so the
		// polygon can close.
		return !d_isComplete && (d_points.size() - d_numTestPoints >= 3);
	}

	public boolean canCancelPoly()
	{
		return !d_isComplete && (d_points.size() - d_numTestPoints > 0);
	}
	
   public Shape getShape()
   {
   	// The path comes from getPoints, which includes preview points. It is closed only when
   	// complete.
   	Path2D.Double path = Geometry.pointsToPath(getPoints());
   	if (d_isComplete)
   	{ path.closePath(); }
   	return path;
   }
}
