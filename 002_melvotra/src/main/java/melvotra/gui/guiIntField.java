package melvotra.gui;

import java.text.ParseException;

import melvotra.util.IntVR;

//===========================================================================

/** Field holding an int value with optional range check */
public class guiIntField extends guiValueField <Integer>
{
	public guiIntField()
	{
		this(0);
	}

	/** Construct with range check */
	public guiIntField(IntVR range)
	{
		// default to minimum value or 0
		this((range != null && range.checksMin()? range.clampValue(range.getMinValue()).intValue(): 0), range);
	}

	public guiIntField(int value)
	{
		this(value, null);
	}

	/** Construct with range and initial value */
	public guiIntField(int value, IntVR range)
	{
		super(value, range);
	}

	/** Return formatted string for field  */
	protected String format(Integer value)
	{
		return value.toString();
	}

	/**
	 * Return value of string; only whole numbers are accepted, e.g. "12" or "-3", not "1.5" or
	 * "12abc".
	 */
	public Integer parse(String value)
			throws ParseException
	{
		try
		{
			// Surrounding blanks and a leading "+" are accepted; a number outside the int range,
			// like "3000000000", is rejected.
			return Integer.valueOf(value.trim());
		}
		catch (NumberFormatException e)
		{
			// The field reports only its own message, not the NumberFormatException's.
			throw getDefaultNumParseException();
		}
	}

	/** pass values to control content */
	public void setValue(int value)
	{
		super.setValue(value);
	}

	/** Return unchecked range for value */
	protected IntVR getUncheckedRange(Integer value)
	{
		// Any int may be held, so this range places no bound beyond the one given.
		return IntVR.unbounded();
	}
}
