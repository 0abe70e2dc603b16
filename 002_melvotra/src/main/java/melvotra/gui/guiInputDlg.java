package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;
import melvotra.util.ValueRange;

/**
 * Dialog asking for one value: a prompt and a field, OK and Cancel. The field is given, or made
 * from the value's type (Double, Integer, UnitDouble or String) with the given range. After OK,
 * getValue() returns the value entered.
 */
public class guiInputDlg extends guiDialog
{
	private final JComponent d_field;

	/**
	 * Dialog with a field made for the type.
	 * @param range range of the value (DoubleVR, IntVR or UnitDoubleVR), or null for none.
	 */
	public guiInputDlg(Window owner, String title, String prompt, Object initialValue,
					   ValueRange<?> range, Class<?> type)
	{
		// createField is static because it runs before the object exists.
		this(owner, title, prompt, createField(initialValue, range, type), initialValue, type);
	}

	/** Dialog with the given field, set to the initial value (if not null) */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public guiInputDlg(Window owner, String title, String prompt, JComponent field,
					   Object initialValue, Class<?> type)
	{
		super(owner, title, OK | CANCEL);
		d_field = field;

		// A null initial value leaves the field as created, e.g. at the range's minimum.
		if (initialValue != null)
		{
			if (field instanceof guiValueField)
				((guiValueField)field).setValue(initialValue);
			else if (field instanceof guiTextField)
				((guiTextField)field).setText(initialValue.toString());
		}

		guiPanel pane = getDialogPane();
		guiLabel label = new guiLabel(prompt);
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
		pane.add(label, BorderLayout.NORTH);
		pane.add(field, BorderLayout.CENTER);
	}

	private static JComponent createField(Object value, ValueRange<?> range, Class<?> type)
	{
		if (type == Double.class)
		{
			// The value must be a Number and the range a DoubleVR or null, else a
			// ClassCastException.
			double v = value != null ? ((Number)value).doubleValue() : 0.;
			return new guiDoubleField(v, (DoubleVR)range);
		}
		if (type == Integer.class)
		{
			int v = value != null ? ((Number)value).intValue() : 0;
			return new guiIntField(v, (IntVR)range);
		}
		if (type == UnitDouble.class)
		{
			// A plain DoubleVR bounds the bare number, so the value is split into number and unit.
			if (range instanceof DoubleVR)
			{
				UnitDouble ud = (UnitDouble)value;
				return new guiUnitDoubleField(ud != null ? ud.getValueNoUnit() : 0., (DoubleVR)range,
											  ud != null ? ud.getUnit() : null);
			}
			// Here the range must be a UnitDoubleVR or null.
			return new guiUnitDoubleField((UnitDouble)value, (UnitDoubleVR)range);
		}
		// Any other type gets a text field; getValue then returns a String, not the type.
		guiTextField fld = new guiTextField(value != null ? value.toString() : "");
		fld.setColumns(20);
		return fld;
	}

	/** The value entered (valid after OK) */
	@SuppressWarnings("rawtypes")
	public Object getValue()
	{
		if (d_field instanceof guiValueField)
			return ((guiValueField)d_field).getValue();
		if (d_field instanceof guiTextField)
			return ((guiTextField)d_field).getText();
		// A field of another kind has no value to give.
		return null;
	}

	/**
	 * Asks for a value with a unit, shown in the initial value's unit.
	 * @return the value, or null if cancelled.
	 */
	public static UnitDouble getUnitDouble(Window owner, String title, String prompt, UnitDouble initialValue)
	{
		guiInputDlg dlg = new guiInputDlg(owner, title, prompt, new guiUnitDoubleField(initialValue),
										  initialValue, UnitDouble.class);
		// Closing the dialog counts like Cancel.
		if (dlg.doModal() != OK)
			return null;
		return (UnitDouble)dlg.getValue();
	}
}
