package melvotra.util;

import java.io.Serializable;

import melvotra.Intl;

/** Value range for integers.
*/
public class IntVR extends AbstractValueRange<Integer> implements Serializable {
	
	/** Serializable */
	static final long serialVersionUID = 1L;
	
	/** Unbounded value range, which accepts everything */
	public static final IntVR UNBOUNDED = new IntVR(0, 0, false, false, false, false);
	
	//-------------------------------------------------------------------------
	// Constructor
	//-------------------------------------------------------------------------
	
	/** Creates an IntVR.  Use {@link #between}, {@link #above} or {@link #below} to construct them conveniently. 
	* @param min minimum value to accept
	* @param max maximum value to accept
	* @param checkMin true = will do minimum value check
	* @param checkMax true = will do maximum value check
	* @param minInclusive true = minimum value is inclusive (equal to min value is OK)
	* @param maxInclusive true = maximum value is inclusive (equal to max value is OK)
	*/
	private IntVR(int min, int max, boolean checkMin, boolean checkMax, boolean minInclusive, boolean maxInclusive) {
		// With both checks off, min and max are ignored; UNBOUNDED uses 0 for both.
		super(min, max, checkMin, checkMax, minInclusive, maxInclusive);
	}
	
	//-------------------------------------------------------------------------
	// Accessors
	//-------------------------------------------------------------------------
	
	/** @return immutable {@link #UNBOUNDED} */
	public static IntVR unbounded() {
		return UNBOUNDED;
	}
	
	/** @return integer value range covering the range above min. */
	public static IntVR above(int min, boolean inclusive) {
		// The max value of 0 is never used, because checkMax is false.
		return new IntVR(min, 0, true, false, inclusive, false);
	}
	
	/** @return integer value range covering the range below max. */
	public static IntVR below(int max, boolean inclusive) {
		return new IntVR(0, max, false, true, false, inclusive);
	}
	
	/** @return integer value range covering the range between min to max. */
	public static IntVR between(int min, int max, boolean minInclusive, boolean maxInclusive) {
		return new IntVR(min, max, true, true, minInclusive, maxInclusive);
	}
	
	//-------------------------------------------------------------------------
	// Additional methods from AbstractValueRange
	//-------------------------------------------------------------------------
	
	/** @see AbstractValueRange 
	* Gives the localised name "integer"
	*/
	public String getDataType() {
		return Intl.__("integer");
	}
	
	/** @see AbstractValueRange */
	public String format(Object value) {
		// value must not be null; calling toString on null throws NullPointerException.
		return value.toString();
	}
	
	/** @see AbstractValueRange */
	protected Integer clampMinUnincl(Integer val) {
		// An exclusive minimum clamps to the next integer, e.g. above(5, false) clamps to 6. The
		// assert rejects min equal to max with both ends checked, because then no value fits.
		assert !checksMax() || !getMinValue().equals(getMaxValue());
		return getMinValue() + 1;
	}
	
	/** @see AbstractValueRange */
	protected Integer clampMaxUnincl(Integer val) {
		assert !checksMin() || !getMinValue().equals(getMaxValue());
		// Adding 1 to Integer.MAX_VALUE wraps around. Subtracting 1 from a max of
		// Integer.MIN_VALUE likewise wraps around.
		return getMaxValue() - 1;
	}
	
}
