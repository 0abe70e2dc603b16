package melvotra.util;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * This class compares the first unit double to the second, checking to ensure
 * d_p1 < d_p2.  If this is not true, the values are swapped (the units of
 * the first unit double are used for both).
 * 
 */
public class UnitDoubleRectifier {
	
	public UnitDouble d_p1;
	public UnitDouble d_p2;
	
	public UnitDoubleRectifier(UnitDouble p1, UnitDouble p2) {
		d_p1 = p1;
		d_p2 = p2;
	}
	
	public boolean rectify() {
		Unit unit = d_p1.getUnit();
		double p1Val = d_p1.getValueNoUnit();
		// p2 is converted to p1's unit so the comparison is between like values.
		double p2Val = d_p2.getValue(unit);
		
		// Equal values are not swapped and return false; true means both fields now hold new
		// objects in p1's unit.
		if (p2Val < p1Val) {
			d_p1 = new UnitDouble(p2Val, unit);
			d_p2 = new UnitDouble(p1Val, unit);
			return true;
		} 
		return false;
	}
}
