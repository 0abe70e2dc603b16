/*
 * Collects the points, width, door widths and termination criteria chosen for an egress corridor,
 * searches for a matching corridor geometry, and adds the result to the model data. Setters change
 * state inside lock()/release(), clear the cached corridor through markDirty() and fire a change
 * key, so listeners can call build() or isValid() again. build() runs a one-point or two-point
 * search according to the mode and caches the result until the next change. finish() builds and
 * names the corridor, queues an undoable add on the data's worker, then resets state and fires
 * COMPLETED.
 */
package merlin.builders;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;

public abstract class CorridorBuilder extends MerlinProps {
	public static final Object NAME_CHANGED = "CorrBuilder.NAME_CHANGED";
	public static final Object COMPLETED = "CorrBuilder.COMPLETED";
	public static final Object CANCELLED = "CorrBuilder.CANCELLED";
	public static final Object WIDTH_CHANGED = "CorrBuilder.WIDTH_CHANGED";
	public static final Object DOOR1_WIDTH_CHANGED = "CorrBuilder.DOOR1_WIDTH_CHANGED";
	public static final Object DOOR2_WIDTH_CHANGED = "CorrBuilder.DOOR2_WIDTH_CHANGED";
	public static final Object POINT_SET = "CorrBuilder.POINT_SET";
	public static final Object TERM_CRITERIA_CHANGED = "CorrBuilder.TERM_CRITERIA_CHANGED";
	/**
	 * These three keys change the search inputs and so can change whether build() returns null;
	 * door-width changes only alter the doors of a corridor that was already found.
	 */
	public static final Object[] VALIDITY_CHANGES = new Object[] { WIDTH_CHANGED, POINT_SET, TERM_CRITERIA_CHANGED };

	protected final MerlinData d_data;

	// cached result of build(), cleared by markDirty()
	protected EgressCorridor d_corr = null;

	public final Mode d_mode;

	/**
	 * ONE_POINT reads d_points[0] and optionally d_points[1]; TWO_POINT needs d_points[0] and
	 * d_points[2], with d_points[1] as an optional middle point.
	 */
	public static enum Mode {
		/**
		 * Used when we know the starting room and maybe a point indicating which direction to expand toward.
		 */
		ONE_POINT,
		/**
		 * Used when knowing exactly which rooms it must connect
		 */
		TWO_POINT;
	}

	private UnitDouble d_width;
	private UnitDouble d_door1Width,d_door2Width;
	private UnitDouble d_maxEdgeAngle;
	
	// points to be used depending on the mode, so that we can remember them between invocations
	private int d_pointIx;
	/**
	 * Always three slots, even in ONE_POINT mode, where isValidIndex accepts only 0 and 1.
	 */
	private Point3d[] d_points;
	
	private CorridorUtil.ITermCriteria d_termCriteria;
	
	/**
	 * Called anew for each ONE_POINT search; subclasses may override it to supply another
	 * generator.
	 */
	protected CorridorUtil.IBoundaryGen getBoundaryGen() {
		return new CorridorUtil.SlopedBoundaryGen(0.0);
	}

	public CorridorBuilder(MerlinData data, Mode mode, CorridorUtil.ITermCriteria termCriteria) {
		super();
		d_data = data;
		d_mode = mode;
		d_width = new UnitDouble(48.0, NonSI.INCH);
		d_maxEdgeAngle = CorridorUtil.DEF_MAX_EDGE_ANGLE;
		// Both doors share the DOOR_STAIR_WIDTH object itself, which the door setters compare by
		// identity and never clamp.
		d_door1Width = d_door2Width = EgressCorridor.DOOR_STAIR_WIDTH;
		d_pointIx = 0;
		d_points = new Point3d[3];
		d_termCriteria = termCriteria;
	}
	
	/**
	 * @param geom
	 * @return
	 *   a new corridor of whatever type
	 */
	protected EgressCorridor build(EgressCorridor.CorridorGeom geom, IEgressOccupiable occ1, IEgressOccupiable occ2) {
		return new EgressCorridor(Intl.__("Corridor"), occ1, occ2, geom);
	}
	
	/**
	 * @return the name for the action to add this type of corridor
	 */
	protected String getActionName() {
		return Intl.__("New Corridor");
	}
	
	/**
	 * @param data
	 * @return
	 *   the default name for the next corridor
	 */
	protected String generateNextName(MerlinData data) {
		return Intl.__("Corridor");
	}
	
	public Mode getMode() {
		return d_mode;
	}
	
	/**
	 * @see #isValid()
	 * @return
	 *   the corridor, or <code>null</code> if not a valid corridor
	 */
	public EgressCorridor build() {
		// The search runs only while the cache is empty; a failed search leaves it null, so the
		// next call searches again.
		if (d_corr == null) {
			CorridorUtil.SearchResult corr=null;
			if (d_mode==Mode.ONE_POINT)
				corr = findOnePoint();
			else
				corr = findTwoPoint();
			if (corr==null)
				d_corr = null;
			else {
				d_corr = build(corr.geom, corr.room1, corr.room2);
				// Door widths are applied after construction because build(geom, occ1, occ2) does
				// not take them.
				d_corr.setDoor1Width(d_door1Width);
				d_corr.setDoor2Width(d_door2Width);
			}
		}
		return d_corr;
	}
	
	private CorridorUtil.SearchResult findOnePoint() {
		// With both points, the second gives the direction to expand toward; with only the first,
		// the width overload is used; with neither, no search runs.
		if (d_points[0]!=null && d_points[1]!=null)
			return CorridorUtil.findCorr(d_data, d_points[0], d_points[1], 1e-06, d_termCriteria, getBoundaryGen(), false);
		if (d_points[0]!=null)
			return CorridorUtil.findCorr(d_data, d_points[0], d_width, 1e-06, d_termCriteria, getBoundaryGen(), false);
		return null;
	}
	
	private CorridorUtil.SearchResult findTwoPoint() {
		// Both end points are required; without a middle point the width guides the search,
		// otherwise all three points are passed.
		if (d_points[0]==null || d_points[2]==null)
			return null;
		if (d_points[1]==null)
			return CorridorUtil.findCorr(d_data, d_points[0], d_points[2], d_width, d_maxEdgeAngle.getValue(SI.RADIAN), 1e-06, true, false);
		else
			return CorridorUtil.findCorr(d_data, d_points[0], d_points[1], d_points[2], d_maxEdgeAngle.getValue(SI.RADIAN), 1e-06, true, false);
		
	}
	
	private void reset() {
		// ONE_POINT keeps its points and step index, so only the cache is cleared.
		if (d_mode == Mode.TWO_POINT) {
			d_pointIx = 0;
			Arrays.fill(d_points, null);
		}
		markDirty();
	}
	
	/**
	 * @return
	 *   the step to use for the next point
	 */
	public int getCurrentStep() {
		return d_pointIx;
	}
	
	public void cancel() {
		reset();
		firePropChanged(CANCELLED);
	}
	
	private boolean isValidIndex(int ix) {
		if (ix < 0 || d_mode==Mode.ONE_POINT && ix > 1 || d_mode==Mode.TWO_POINT && ix > 2)
			return false;
		return true;
	}
	
	public Point3d getPoint(int ix) {
		assert isValidIndex(ix);
		return d_points[ix];
	}
	
	public void setPoint(int ix, Point3d pt, boolean advance) {
		// If lock() fails, the call does nothing and fires no event.
		if (!lock())
			return;
		assert isValidIndex(ix);
		// The point is copied, so later changes to the caller's object do not reach the builder.
		d_points[ix] = pt == null ? null : new Point3d(pt);
		if (advance)
			commitLastPoint();
		markDirty();
		firePropChanged(POINT_SET);
		release();
	}
	
	public void commitLastPoint() {
		// The step wraps modulo 3 in both modes: 0, 1, 2, 0.
		d_pointIx = (d_pointIx + 1) % d_points.length;
	}
	
	protected void markDirty() {
		d_corr = null;
	}
	
	public boolean isValid() {
		return build() != null;
	}

	public UnitDouble getWidth() {
		return d_width;
	}

	public void setWidth(UnitDouble width) {
		if (!lock())
			return;
		// release() comes before the door clamps because setDoor1Width and setDoor2Width take the
		// lock again through setProperty.
		pause();
		d_width = width;
		markDirty();
		firePropChanged(WIDTH_CHANGED);
		release();
		// Example: with width 36 in and door 1 set to 42 in (not the stair default), door 1 is
		// clamped to 36 in; abs() is used because the width may be negative.
		if (d_door1Width!=EgressCorridor.DOOR_STAIR_WIDTH && d_door1Width.compareTo(d_width.abs())>0)
			setDoor1Width(d_width.abs());
		if (d_door2Width!=EgressCorridor.DOOR_STAIR_WIDTH && d_door2Width.compareTo(d_width.abs())>0)
			setDoor2Width(d_width.abs());
		resume();
	}
	
	public UnitDouble getDoor1Width() {
		return d_door1Width;
	}
	
	public void setDoor1Width(UnitDouble door1Width) {
		// Only the exact DOOR_STAIR_WIDTH object is exempt; another object with the same value is
		// still clamped to the corridor width.
		if (door1Width!=EgressCorridor.DOOR_STAIR_WIDTH && door1Width.compareTo(d_width.abs())>0)
			door1Width = d_width.abs();
		setProperty(CorridorBuilder.class, "d_door1Width", door1Width, true, DOOR1_WIDTH_CHANGED);
	}
	
	public UnitDouble getDoor2Width() {
		return d_door2Width;
	}
	
	public void setDoor2Width(UnitDouble door2Width) {
		if (door2Width!=EgressCorridor.DOOR_STAIR_WIDTH && door2Width.compareTo(d_width.abs())>0)
			door2Width = d_width.abs();
		setProperty(CorridorBuilder.class, "d_door2Width", door2Width, true, DOOR2_WIDTH_CHANGED);
	}
	
	/**
	 * for setting a field only
	 * @param field
	 * @param value
	 * @param markDirty
	 */
	protected void setProperty(Class<? extends CorridorBuilder> declClass, String field, Object value, boolean markDirty, Object changeType) {
		if (!lock())
			return;
		try {
			// The field is looked up on declClass, so a subclass passes its own class to set its
			// private fields; on failure the trace is printed, yet the cache is still cleared and
			// the event still fires.
			final Field f = declClass.getDeclaredField(field);
			// The field's prior accessibility is restored after the write.
			boolean newAccess = f.isAccessible();
			f.setAccessible(true);
			f.set(this, value);
			f.setAccessible(newAccess);
		} catch (Exception e) {
			// reflection failure
			e.printStackTrace();
		}
		if (markDirty)
			this.markDirty();
		firePropChanged(changeType);
		release();
	}

	/**
	 * the corridor will never be used again, since we add it to data, from where it can be adjusted
	 */
	public void finish() {
		final EgressCorridor corr = build();
		if (corr == null)
			return;
		corr.setName(generateNextName(d_data));
		// The add runs later on the data's worker under the write lock and inside one undo step;
		// the captured corridor stays valid even though reset() clears d_corr before it runs.
		d_data.pushWorkerOp(new Runnable() {
			@Override
			public void run() {
				d_data.beginWrite();
				try {
					Undo.begin(getActionName());
					NewCompUtil.addEgressComp(d_data, corr);
					Undo.end(d_data);
				} finally {
					d_data.endWrite();
				}					
			}
		});

		// Both resets run before COMPLETED, so listeners see the cleared state; resetShifts() can
		// itself fire WIDTH_CHANGED and door-width events.
		reset();
		resetShifts();
		
		//set this flag after stuff is reset
		firePropChanged(COMPLETED);
	}
	
	protected void resetShifts() {
        // Turns a negative width positive, which passes through setWidth and may clamp the door
        // widths.
        setWidth(getWidth().abs());
	}
	
	public CorridorUtil.ITermCriteria getTermCriteria() {
		return d_termCriteria;
	}
	
	public void setTermCriteria(CorridorUtil.ITermCriteria tc) {
		setProperty(CorridorBuilder.class, "d_termCriteria", tc, true, TERM_CRITERIA_CHANGED);
	}
	
	public boolean areStartPointsValid3() {
		if (d_points[0]==null || d_points[1]==null)
			return false;
		// True only when both first points exist and CorridorUtil finds at least one valid
		// starting segment between them.
		return !CorridorUtil.getValidStartingSegs(d_data, d_points[0], d_points[1], 1e-06, false).isEmpty();
	}

	public Point3d[] getStartPoints3() {
		if(d_points[0]==null || d_points[1]==null)
			return null;
		// Returns the stored point objects, not copies.
		return new Point3d[]{d_points[0],d_points[1]};
	}

	public Point3d[] getStartPoints2() {
		if(d_points[0]==null)
			return null;
		
		// The width is converted to Geometry.LENGTH_UNIT before it is passed on.
		return CorridorUtil.getBeginningPointsFromSide(d_data, d_points[0], getWidth().getValue(Geometry.LENGTH_UNIT), true, false);
	}

}
