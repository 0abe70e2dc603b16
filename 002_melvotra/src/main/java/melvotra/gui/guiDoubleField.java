package melvotra.gui;

import java.text.ParseException;

import melvotra.util.DoubleVR;
import melvotra.util.Global;

//===========================================================================

/** Field holding a double value with optional range check */
public class guiDoubleField extends guiValueField <Double>
{
	public guiDoubleField()
	{
		this(0);
	}

	/** Construct with range check */
	public guiDoubleField(DoubleVR range)
	{
		// default to minimum value or 0
		this((range != null && range.checksMin()? range.clampValue(range.getMinValue()).doubleValue(): 0.), range);
	}

	public guiDoubleField(double value)
	{
		this(value, null);
	}

	/** Construct with range and initial value */
	public guiDoubleField(double value, DoubleVR range)
	{
		super(value, range);
	}

	/** Return formatted string for field  */
	protected String format(Double value)
	{
		return Global.format(value.doubleValue());
	}

	/** Return value of string  */
	public Double parse(String value)
			throws ParseException
	{
		return Global.parseDouble(value);
	}
	
	/** pass values to control content */
	public void setValue(double value)
	{
		super.setValue(value);
	}

	/** Return unchecked range for value */
	protected DoubleVR getUncheckedRange(Double value)
	{
		// Any value given here is ignored; the result is always an unbounded range.
		return DoubleVR.unbounded();
	}
}
