package melvotra.gui;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import melvotra.Intl;
import melvotra.util.Pair;
import melvotra.util.ValueRange;
import melvotra.util.theUtil;

/**
 * A text field holding a typed value within a ValueRange. Special text aliases may map to values
 * that bypass the range check. d_value holds the last committed value, and d_modified tracks user
 * edits since then.
 */
public abstract class guiValueField<T> extends guiField
{
	// Active value
	private T d_value;
	
	// Our official range
	private ValueRange<T> d_range;
	private boolean d_modified;
	private DocumentListener d_modListener;
	/**
	 * The map is ordered, so when several texts map to the same value, setValue shows the one
	 * added first.
	 */
	private final Map<String,T> d_specialValMap =
        new LinkedHashMap<String, T>(1);

    // Lockout on writes
    private final Semaphore d_writeLock = new Semaphore(1);
	
    /**
     * Returns the string representation of a valid
     * value.
     */
	protected abstract String format(T value);
	
    /**
     * Returns the value corresponding to the string, 
     * whose range must be checked.
     */
	public abstract T parse(String str)
			throws ParseException;
	
    /**
     * Constructs the range to use if no range was specified.
     */
	protected abstract ValueRange<T> getUncheckedRange(T value);
	
	protected guiValueField()
	{
	}
	
	public guiValueField(T value, ValueRange<T> range)
	{
		init(value, range);
	}
    
	
    //---------------------------------------------------------------------
    //
    // Special values
    //
    //---------------------------------------------------------------------
    
    /**
     * Makes the given text a synonym for the value (see #addSpecialValue).
     */
    public void aliasValue(T val, String... aliases)
    {
    	for (String alias : aliases)
    		addSpecialValue(alias, val);
    }
    
    /**
     * Associates the text with the given value; when the text is entered,
     * it becomes the value (ranges aren't checked).
     * If this text was already associated with a value, returns the old value; 
     * else returns null.
     */
    public T addSpecialValue(String text, T val)
    {
    	// Special values are matched by exact text. getText trims, so leading or trailing spaces
    	// in the key never match typed input.
    	return d_specialValMap.put(text, val);
    }
    
    /**
     * Removes the special value associated with the text and returns it.
     */
    public T removeSpecialValue(String text)
    {
    	T oldVal = d_specialValMap.remove(text);
    	return oldVal;
    }
    
    /**
     * Returns the value associated with the given text, null if no such
     * value has been set.
     */
    public T getSpecialValue(String text)
    {
    	return d_specialValMap.get(text);
    }
	
	
	//---------------------------------------------------------------------
	//
	// Initialization, values, and validation
	//
	//---------------------------------------------------------------------
	
	/**
	 * Initialize this field.
	 */
	protected void init(T value, ValueRange<T> range)
	{
		d_modified = false;
		setHorizontalAlignment(JTextField.LEFT);
		d_range = range;
		// With no range given, one is built from the initial value, so d_range is never null
		// afterwards.
		if (d_range == null) d_range = getUncheckedRange(value);
		setValue(value);
		// The listener is attached after the first setValue, so the initial text does not mark the
		// field modified.
		d_modListener = new ModifyListener();
		getDocument().addDocumentListener(d_modListener);
	}
	
	/**
	 * Returns the text of the field minus the invisible
     * whitespace at the ends.
	 */
	public String getText()
	{
		return super.getText().trim();
	}
	
	/**
	 * Sets the text of this field to the string representation
	 * of the given value.  The value is assumed to be in range.
	 * This method operates correctly if the given value is "special"
	 * in the sense of the addSpecialValue() method.
	 * 
	 * No prompting MUST occur during the operation of this method.
	 */
	public void setValue(T value)
	{
		// Don't allow multiple write ops
		if (!d_writeLock.tryAcquire()) return;
		
		try
		{
			// Check existence of special values
			boolean specialFound = false;
			String text = "";
			
			// Special values are matched first, which lets null or out-of-range values be shown
			// through their alias text.
			for (Map.Entry<String,T> entry : d_specialValMap.entrySet())
			{
				if (theUtil.equal(entry.getValue(), value))
				{
					specialFound = true;
					text = entry.getKey();
					break;
				}
			}
			
			if (!specialFound)
			{
				assert (value != null && d_range.checkValue(value)) : 
					"Value cannot be null and must lie in range.";
				
				text = format(value);
			}
			
			try
			{
				// If the document rejects the text, the stored value and modified flag stay
				// unchanged.
				super.setText(text);
			}
			catch (IllegalStateException e)
			{
				// Discard
				return;
			}
			
			d_value = value;
			// setText fires the modify listener, so the flag must be cleared after it.
			d_modified = false;
		}
		finally
		{
			d_writeLock.release();
		}
	}
	
	/**
	 * Text that fails to parse is silently ignored, and the field keeps its old text and value.
	 */
	public void setText(String text)
	{
		Pair<T, Exception> valResult = getValue(text);
		if (valResult.v2 == null)
			setValue(valResult.v1);
	}
	
	/**
	 * Returns the value corresponding to the given string, or exception
	 * if the parse operation failed.  This method is required to account
	 * for the existence of the special values (see addSpecialValue()).
	 * 
	 * No prompting MUST occur during the operation of this method.
	 */
	protected Pair<T, Exception> getValue(String text)
	{
		// containsKey is used rather than get so that a text mapped to null, such as the
		// empty-allowed entry, is recognised.
		if (d_specialValMap.containsKey(text))
		{
			T specialVal = d_specialValMap.get(text);
			return new Pair<T, Exception>(specialVal, null);
		}
		
		try
		{
			T value = parse(text);
			return new Pair<T, Exception>(value, null);
		}
		catch (Exception e)
		{
			// Handle all errors too
			return new Pair<T, Exception>(null, e);
		}
	}
	
	/** 
	 * Returns the current value, which is assumed good
	 */
	public T getValue()
	{
		return d_value;
	}
	
	public ValueRange<T> getValueRange()
	{
		return d_range;
	}
	
	/**
	 * Use this method to programmatically change the range for
	 * this field.  Invalid fields based on the new range will 
	 * be clamped.
	 */
	public void setValueRange(ValueRange<T> range)
	{
		d_range = range;
		// setValueRange(null) builds an unchecked range around the current value.
		if (d_range == null) d_range = getUncheckedRange(d_value);
		setValue(d_range.clampValue(d_value));
	}
	
	/**
	 * Returns an appropriate default ParseException for numerical
	 * parsing failure
	 */
	protected ParseException getDefaultNumParseException()
	{
		String msg = String.format(Intl.__("The entry \"%1$s\" is invalid. \n" +
			"Please enter %2$s."), getText(), d_range.describeRange());
		return new ParseException(msg, 0);
	}
	
	/**
	 * Checks range.  If valid, the data value is set; if invalid,
	 * an appropriate error message will be shown.
	 */
	public boolean validateData(boolean prompt, boolean allowSetValue)
	{
        if (!shouldValidate()) return true;
		
		// Check parse-ability
		Pair<T, Exception> newValueResult =
			getValue(getText());
		
		if (newValueResult.v2 != null)
		{
			if (prompt)
			{
				showMessageBox(newValueResult.v2.getLocalizedMessage(), true);
				requestFocusHack();
			}
			return false;
		}
		
		// Check range
		T newValue = newValueResult.v1;
		if (newValue != null && !d_range.checkValue(newValue))
		{
			if (prompt)
			{
				String msg = String.format(Intl.__("The entry \"%1$s\" is out of range. \n" +
					"Please enter %2$s."), getText(), d_range.describeRange());
				showMessageBox(msg, true);
				requestFocusHack();
			}
			return false;
		}
		else
		{
			// The value is committed only if the user edited the field. The modified flag is set
			// again afterwards because setValue clears it, so callers can still see that an edit
			// happened.
			if (allowSetValue)
			{
				if (isModified()) {
					setValue(newValue);
					setModified(true);
				}
			}
			else
				d_value = newValue;
		}
		
		return true;
	}

	public boolean isModified()
	{
		return d_modified;
	}
	
	public void setModified(boolean modified)
	{
		d_modified = modified;
	}
	
	/**
	 * Allowing empty maps the text "" to a null value.
	 */
	public void setEmptyAllowed(boolean emptyAllowed)
	{
		if (emptyAllowed)
			addSpecialValue("", null);
		else
			removeSpecialValue("");
	}

	public boolean getEmptyAllowed()
	{
		return d_specialValMap.containsKey("");
	}

	public boolean isEmpty() {
		return getText().equals("");
	}

	private class ModifyListener implements DocumentListener
	{
		public void changedUpdate(DocumentEvent e)
		{
			d_modified = true;
		}

		public void insertUpdate(DocumentEvent e)
		{
			d_modified = true;
		}

		public void removeUpdate(DocumentEvent e)
		{
			d_modified = true;
		}
	}
}
