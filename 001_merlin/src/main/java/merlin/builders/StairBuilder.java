/*
 * Configures corridor construction for stairs. It supplies a boundary generator built from the
 * tread rise and run, wraps the resulting geometry in an EgressStair that carries the same two
 * values, and keeps a step-count termination criterion matched to the current rise. Rise and run
 * change through setProperty, so each change fires its own key, and both keys are listed among the
 * validity changes. shiftRise and shiftRun set the sign of each value, and resetShifts makes both
 * positive again.
 */
package merlin.builders;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import org.jscience.physics.units.NonSI;

import melvotra.units.UnitDouble;

public class StairBuilder extends CorridorBuilder {
	/** Tread rise  change. */
	public static final Object TRISE_CHANGED = "StairBuilder.TRISE_CHANGED";
	/** Tread run  change. */
	public static final Object TRUN_CHANGED = "StairBuilder.TRUN_CHANGED";

	/** Property changes. */
	public static final Object VALIDITY_CHANGES[] = {
		WIDTH_CHANGED, TRISE_CHANGED, TRUN_CHANGED, POINT_SET, TERM_CRITERIA_CHANGED
	};	

	/** Property values. @see #setProperty */
	public UnitDouble d_treadRise = getDefaultRise();
	/** Property values. @see #setProperty */
	public UnitDouble d_treadRun = new UnitDouble(11, NonSI.INCH);
	
					  
	private static UnitDouble getDefaultRise() { return new UnitDouble(7, NonSI.INCH);	}
	
	public StairBuilder(MerlinData domain, CorridorBuilder.Mode mode) {
		// The starting criterion is 17 steps at the default 7-inch rise, converted to
		// Geometry.LENGTH_UNIT; setTreadRise rebuilds it whenever the rise changes.
		super(domain, mode, new StairUtil.StepCountTermCrit(17, getDefaultRise().getValue(Geometry.LENGTH_UNIT)));
	}

	@Override
	protected String generateNextName(MerlinData domain) { return domain.stairNameGen.nextName(); }
	@Override
	protected String getActionName() { return Intl.__("New Stair"); }

	@Override
	protected CorridorUtil.IBoundaryGen getBoundaryGen() {
		// Rise and run are read and converted each time the generator is requested, so it always
		// reflects the current property values.
		return new EgressStair.BoundaryGen(getTreadRise().getValue(Geometry.LENGTH_UNIT), getTreadRun().getValue(Geometry.LENGTH_UNIT));
	}
	
	@Override
	protected EgressCorridor build(EgressCorridor.CorridorGeom gs, IEgressOccupiable startSpace, IEgressOccupiable endSpace) {
		EgressStair stair = new EgressStair(Intl.__("Stair"), startSpace, endSpace, gs);
		stair.setTreadRise(d_treadRise);
		stair.setTreadRun(d_treadRun);
		return stair;
	}
	
	public UnitDouble getTreadRise() { return d_treadRise; }
	public void setTreadRise(UnitDouble treadRise) {
		setProperty(StairBuilder.class, "d_treadRise", treadRise, true, TRISE_CHANGED);
		// Only a step-count criterion is rebuilt; it keeps its step count and takes the new rise,
		// and any other criterion is left untouched.
		if (getTermCriteria() instanceof StairUtil.StepCountTermCrit) {
			StairUtil.StepCountTermCrit scrit = (StairUtil.StepCountTermCrit) getTermCriteria();
			setTermCriteria(new StairUtil.StepCountTermCrit(scrit.d_numSteps, treadRise.getValue(Geometry.LENGTH_UNIT)));
		}	
	}
	
	public UnitDouble getTreadRun() { return d_treadRun; } 
	public void setTreadRun(UnitDouble treadRun) { setProperty(StairBuilder.class, "d_treadRun", treadRun, true, TRUN_CHANGED); }
	
	@Override
	protected void resetShifts() {
		// Passing false to both shifts stores the absolute values, so after a reset the rise and
		// run are positive whatever their earlier signs.
		super.resetShifts();
		shiftRun(false);
		shiftRise(false);
	}
	
	public void shiftRise(boolean up) {
		// The result depends only on the magnitude and the flag: from 7 in or -7 in, up gives -7
		// in and down gives 7 in.
		UnitDouble trise = getTreadRise().abs();
		if (up) trise = trise.negate();
		setTreadRise(trise);
	}
	
	public void shiftRun(boolean up) {
		UnitDouble trun = getTreadRun().abs();
		if (up) trun = trun.negate();
		setTreadRun(trun);
	}
}
