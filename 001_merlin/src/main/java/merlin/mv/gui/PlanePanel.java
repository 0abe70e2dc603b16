/*
 * Edits an optional plane in one of three exclusive states: none, axis-aligned (one axis equal to
 * a length) or custom (four coefficients x, y, z, w). Both visible radio buttons share a group
 * with a hidden dummy button, and selecting the dummy deselects them both to represent no plane.
 * getValue turns the chosen state into a Plane3d, reading each field in Geometry.LENGTH_UNIT, and
 * setValue reverses this, detecting planes normal to one axis and always filling the custom fields
 * as well.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinProps;

import melvotra.geometry.Plane3d;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

public class PlanePanel<T extends MerlinProps> extends APropEditPanel<T>
{
	private final guiRadioButton d_aaBtn;
	private final guiRadioButton d_customBtn;
	private final guiRadioButton d_dummyBtn = new guiRadioButton(); // None is implied when no button is selected

	private final guiComboBox<String> d_axisCB;
	private final MerlinUDF d_axisValFld;

	private final MerlinUDF d_x;
	private final MerlinUDF d_y;
	private final MerlinUDF d_z;
	private final MerlinUDF d_w;

	/**
	 * The axis combo holds these same String instances, and getValue compares the selected item
	 * against them by identity.
	 */
	private static final String X = Intl.__("X");
	private static final String Y = Intl.__("Y");
	private static final String Z = Intl.__("Z");

	public PlanePanel(String title, Object... props)
	{
		this(title,Intl.__("X"),Intl.__("Y"),Intl.__("Z"),Intl.__("W"),props);
	}

	public PlanePanel(String title, String xName, String yName, String zName, String wName, Object... props)
	{
		super(props);

		d_aaBtn = initButton(new guiRadioButton(Intl.__("Axis-aligned")));
		d_axisCB = initComboBox(new guiComboBox<String>(new String[]{X,Y,Z}));
		guiLabel lblEq = new guiLabel("=");
		d_axisValFld = initValueField(new MerlinUDF(0));

		LinkStatus.link(d_aaBtn,new Component[]{d_axisCB,lblEq,d_axisValFld});

		d_customBtn = initButton(new guiRadioButton(Intl.__("Custom")));

		guiLabel lblX = new guiLabel(xName + ":");
		guiLabel lblY = new guiLabel(yName + ":");
		guiLabel lblZ = new guiLabel(zName + ":");
		guiLabel lblW = new guiLabel(wName + ":");

		d_x = initValueField(new MerlinUDF(0));
		d_y = initValueField(new MerlinUDF(0));
		d_z = initValueField(new MerlinUDF(0));
		d_w = initValueField(new MerlinUDF(0));

		LinkStatus.link(d_customBtn,new Component[]{lblX,d_x,lblY,d_y,lblZ,d_z,lblW,d_w});

		// The hidden dummy button allows neither option to be selected.
		new guiButtonGroup(new AbstractButton[]{d_dummyBtn,d_aaBtn,d_customBtn});

		guiPanel pnlAA = new guiPanel(new GridBagLayout());
		GridBagUtil.add(pnlAA,d_axisCB,     0,0,1,1, 0,0, 0, 6, GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(pnlAA,lblEq,        1,0,1,1, 0,0, 0, 6, GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(pnlAA,d_axisValFld, 2,0,1,1, 0,0, 0, 0, GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);

		guiPanel pnlCustom = new guiPanel(new GridBagLayout());
		GridBagUtil.add(pnlCustom,lblX,0,1,1,1, 0,0, 0, 6, GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(pnlCustom,d_x, 1,1,1,1, 0,0, 0, 6, GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(pnlCustom,lblY,2,1,1,1, 0,0, 0, 6, GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(pnlCustom,d_y, 3,1,1,1, 0,0, 0, 6, GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(pnlCustom,lblZ,4,1,1,1, 0,0, 0, 6, GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(pnlCustom,d_z, 5,1,1,1, 0,0, 0, 6, GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(pnlCustom,lblW,6,1,1,1, 0,0, 0, 6, GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(pnlCustom,d_w, 7,1,1,1, 0,0, 0, 0, GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);

		// The title spans both columns at row 0; each button sits in column 0 with its inputs in
		// column 1 on rows 1 and 2 through pre-increment, so row 0 stays empty when title is null.
		final int GAP = 6;
		int row = 0;

		if(title != null)
			GridBagUtil.add(this,new guiLabel(title),0,row,2,1, 0,0, 0,GAP, GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);

		GridBagUtil.add(this,d_aaBtn,   0,++row,1,1, GAP/2,GAP*2,0,GAP, GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(this,pnlAA,     1,row,1,1, GAP/2,0,0,0, GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(this,d_customBtn,0,++row,1,1, GAP/2,GAP*2,0,GAP, GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(this,pnlCustom, 1,row,1,1, GAP/2,0,0,0, GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
	}

	public Plane3d getValue() // returns null if validate fails, or none selected
	{
		// Axis-aligned gives a unit normal with w = -value, so Y = 2.5 yields (0,1,0,-2.5), which
		// setValue maps back to Y = 2.5; any selected item other than X or Y falls to the Z plane.
		if((d_aaBtn.isSelected() || d_customBtn.isSelected()) && validateData(false,false))
		{
			if(d_aaBtn.isSelected())
			{
				double value = ((UnitDouble)d_axisValFld.getValue()).getValue(Geometry.LENGTH_UNIT);
				String axis = (String)d_axisCB.getSelectedItem();
				if(axis == X)
					return new Plane3d(1,0,0,-value);
				else if(axis == Y)
					return new Plane3d(0,1,0,-value);
				else
					return new Plane3d(0,0,1,-value);
			}
			else // custom
			{
				// All four coefficients, direction components included, are read as lengths in
				// Geometry.LENGTH_UNIT and passed on unchanged.
				double x =  ((UnitDouble)d_x.getValue()).getValue(Geometry.LENGTH_UNIT);
				double y =  ((UnitDouble)d_y.getValue()).getValue(Geometry.LENGTH_UNIT);
				double z =  ((UnitDouble)d_z.getValue()).getValue(Geometry.LENGTH_UNIT);
				double w =  ((UnitDouble)d_w.getValue()).getValue(Geometry.LENGTH_UNIT);
				return new Plane3d(x,y,z,w);
			}
		}
		else
			return null;
	}

	/**
	 * True when the first argument is ±1 and the other two are 0, each within 1e-6; setValue
	 * permutes the arguments to test each axis in turn.
	 */
	private static boolean isConformingPlane(double x, double y, double z) // is in standard form
	{
		return theUtil.eq(Math.abs(x),1.0,1e-6) && theUtil.eq0(y,1e-6) && theUtil.eq0(z,1e-6);
	}

	public void setValue(Plane3d plane)
	{
		// No plane selects the hidden button, leaving both option groups with their previous
		// contents.
		if(plane == null)
		{
			d_dummyBtn.setSelected(true);
			return;
		}

		// w stays NaN unless an axis matches, tried in the order X, Y, Z; the sign flip makes
		// (1,0,0,-3) and (-1,0,0,3) both show as X = 3.
		double w = Double.NaN;

		if(isConformingPlane(plane.x,plane.y,plane.z))
		{
			d_axisCB.setSelectedItem(X);
			w = plane.x < 0 ? plane.w : -plane.w;
		}
		else if(isConformingPlane(plane.y,plane.x,plane.z))
		{
			d_axisCB.setSelectedItem(Y);
			w = plane.y < 0 ? plane.w : -plane.w;
		}
		else if(isConformingPlane(plane.z,plane.x,plane.y))
		{
			d_axisCB.setSelectedItem(Z);
			w = plane.z < 0 ? plane.w : -plane.w;
		}
		
		if(!Double.isNaN(w))
		{
			d_axisValFld.setValue(new UnitDouble(w,Geometry.LENGTH_UNIT));
			if(!d_customBtn.isSelected())
				d_aaBtn.setSelected(true);
		}
		else
			d_customBtn.setSelected(true);

		// The custom fields are always filled, so switching to Custom shows the same plane. This
		// method keeps Custom when chosen, else selects Axis-aligned when the plane allows it,
		// otherwise Custom.
		d_x.setValue(new UnitDouble(plane.x,Geometry.LENGTH_UNIT));
		d_y.setValue(new UnitDouble(plane.y,Geometry.LENGTH_UNIT));
		d_z.setValue(new UnitDouble(plane.z,Geometry.LENGTH_UNIT));
		d_w.setValue(new UnitDouble(plane.w,Geometry.LENGTH_UNIT));
	}
}
