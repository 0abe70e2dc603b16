package melvotra.util;

/**
 * A range of accepted values, with optional, inclusive or exclusive, minimum and maximum bounds.
 */
public interface ValueRange<T> {
	
	/**
	 * Whether a value equal to the minimum is accepted.
	 */
	public boolean isMinInclusive();
	
	public boolean isMaxInclusive();
	
	/**
	 * The lower bound. UnitDoubleVR leaves it null when checksMin() is false.
	 */
	public T getMinValue();
	
	public T getMaxValue();
	
	public boolean checksMin();
	
	public boolean checksMax();
	
	/** @return true if the value lies in the range. */
	public boolean checkValue(T value);
	
	/** @return the value moved into the range, or the value itself if it lies in the range. */
	public T clampValue(T value);
	
	/** @return the message for a value of the given name that is out of the range. */
	public String describeError(String name);
	
	/** @return the range in words, e.g. "an integer >= 0 and < 10". */
	public String describeRange();
	
	/** @return the value as text. */
	public String format(Object value);
}
