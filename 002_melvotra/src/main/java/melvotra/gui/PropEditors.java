package melvotra.gui;

import java.lang.reflect.Constructor;

import javax.swing.JComponent;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * Property editors for the common value types: a label with the property's title, then the
 * field(s) for the value.
 */
public class PropEditors
{
	/** Base editor: a title label followed by the value components */
	public static abstract class APropEditor implements IPropEditor
	{
		/**
		 * In grid order: the title label first, then the value fields.
		 */
		private final JComponent[] d_components;

		protected APropEditor(JComponent... components)
		{
			d_components = components;
		}

		public int getNumComponents()
		{
			return d_components.length;
		}

		public JComponent getEditorComponent(int index)
		{
			return d_components[index];
		}

		public int getComponentWidth(int index)
		{
			// One grid column per component unless a subclass says otherwise.
			return 1;
		}
	}

	/** A value with a unit, edited in a unit field */
	public static class UnitDoublePropEditor extends APropEditor
	{
		private final guiUnitDoubleField d_field;

		public UnitDoublePropEditor(String title, guiUnitDoubleField field)
		{
			// The title gets a colon appended, e.g. "Width" shows as "Width:".
			super(new guiLabel(title + ":"), field);
			d_field = field;
		}

		public void setValue(Object value)
		{
			d_field.setValue((UnitDouble)value);
		}

		/** Commits the typed text first if it is valid */
		public Object getValue()
		{
			// showWarn false gives no message for invalid text here; allowModify true lets a valid
			// typed value be committed before it is read.
			d_field.validateData(false, true);
			return d_field.getValue();
		}
	}

	/** Text */
	public static class StringPropEditor extends APropEditor
	{
		private final guiTextField d_field;

		public StringPropEditor(String title)
		{
			this(title, new guiTextField());
		}

		private StringPropEditor(String title, guiTextField field)
		{
			super(new guiLabel(title + ":"), field);
			d_field = field;
			field.setColumns(20);
		}

		public void setValue(Object value)
		{
			// A null value shows as an empty field.
			d_field.setText(value != null ? value.toString() : "");
		}

		public Object getValue()
		{
			return d_field.getText();
		}
	}

	/** A true/false value, edited in a check box carrying the title */
	public static class BoolPropEditor extends APropEditor
	{
		private final guiCheckBox d_box;

		public BoolPropEditor(String title)
		{
			this(new guiCheckBox(title));
		}

		private BoolPropEditor(guiCheckBox box)
		{
			super(box);
			d_box = box;
		}

		public void setValue(Object value)
		{
			// Only Boolean.TRUE checks the box; null or any other value leaves it unchecked.
			d_box.setSelected(Boolean.TRUE.equals(value));
		}

		public Object getValue()
		{
			return Boolean.valueOf(d_box.isSelected());
		}

		/** The check box spans the label and field columns of the other rows */
		public int getComponentWidth(int index)
		{
			// Applies to the box, the only component of this editor.
			return 2;
		}
	}

	/**
	 * A point, edited as x, y and z in three unit fields. The point holds its coordinates in the
	 * storage unit; the fields are made from the given field class (which needs a constructor
	 * taking the Unit) and show the coordinates in their own display unit.
	 */
	public static class Point3dPropEditor extends APropEditor
	{
		private final Unit d_unit;
		private final guiUnitDoubleField[] d_fields;

		public Point3dPropEditor(String title, Unit storageUnit, Class<? extends guiUnitDoubleField> fieldClass)
		{
			this(title, storageUnit, createFields(storageUnit, fieldClass));
		}

		private Point3dPropEditor(String title, Unit storageUnit, guiUnitDoubleField[] fields)
		{
			// Four components: the label, then the x, y and z fields.
			super(new guiLabel(title + ":"), fields[0], fields[1], fields[2]);
			d_unit = storageUnit;
			d_fields = fields;
		}

		private static guiUnitDoubleField[] createFields(Unit unit, Class<? extends guiUnitDoubleField> fieldClass)
		{
			guiUnitDoubleField[] fields = new guiUnitDoubleField[3];
			for (int i = 0; i < 3; i++)
			{
				try
				{
					// Looked up for each of the three fields; a failure falls back for that field
					// alone.
					Constructor<? extends guiUnitDoubleField> ctor = fieldClass.getConstructor(Unit.class);
					// Reflection failures, including a constructor that throws, all land in the
					// catch below.
					fields[i] = ctor.newInstance(unit);
				}
				catch (Exception e)
				{
					// a field class without that constructor: plain fields in the storage unit
					fields[i] = new guiUnitDoubleField(unit);
				}
			}
			return fields;
		}

		public void setValue(Object value)
		{
			// A null value, or one that is not a Point3d, throws here.
			Point3d p = (Point3d)value;
			// Coordinates are handed over in the storage unit; each field shows them in its own
			// display unit.
			d_fields[0].setValue(new UnitDouble(p.x, d_unit));
			d_fields[1].setValue(new UnitDouble(p.y, d_unit));
			d_fields[2].setValue(new UnitDouble(p.z, d_unit));
		}

		public Object getValue()
		{
			double[] c = new double[3];
			for (int i = 0; i < 3; i++)
			{
				d_fields[i].validateData(false, true);
				// Read back in the storage unit, whatever unit the field displays.
				c[i] = d_fields[i].getValue().getValue(d_unit);
			}
			return new Point3d(c[0], c[1], c[2]);
		}
	}
}
