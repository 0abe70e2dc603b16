package merlin.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.scripting.Behavior;
import merlin.unitsystem.SIUS;
import merlin.util.OccAreaListCellRenderer;

import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.IntVR;

/**
 * A panel designed to allow the user to set the occupant count,
 * placement, profile and behavior.
 * Cannot be subclassed, use the singleton accessor.
 */
public class OccupancyPanel extends guiPanel
{
	/**
	 * Single shared instance; getOccupancyPanel builds it on first call and later calls ignore
	 * their arguments.
	 */
	private static OccupancyPanel d_panel = null;
	private final guiRadioButton d_constOccCountRB = new guiRadioButton(Intl.__("By Number:"));
	private final guiRadioButton d_predefOccAreaRB = new guiRadioButton(Intl.__("By Room Type:"));
	private final guiRadioButton d_customOccAreaRB = new guiRadioButton(Intl.__("By Density:"));

	/**
	 * Default count of 50, matching the count set into the default spec at the end of the
	 * constructor.
	 */
	private final guiIntField d_constOccCountFld = new guiIntField(50, IntVR.above(0, true));
	private final OccTypeCB d_occAreaCB;
	private final guiLabel d_exitsLbl;
	private final MerlinUDF d_densityFld;
	
	private final guiRadioButton d_spacingUniform;
	private final guiRadioButton d_spacingRandom;
	
	private final DistributionEditor<OccProfile> d_profileDistEd;
	private final DistributionEditor<Behavior> d_behaviorDistEd;

    /**
     * Creates a new occupant panel. Cannot be subclassed, use getOccupancyPanel.
     */
    private OccupancyPanel(MerlinApp ma, MerlinData md)
    {
        super(new GridBagLayout());
        
        //setup components before putting them in the layout

        d_occAreaCB = new OccTypeCB(md.occAreas);
        d_exitsLbl = new guiLabel(Intl.__("Exits:"));
        d_densityFld = new MerlinUDF(2);
        // Density must be strictly greater than zero.
        UnitDoubleVR udv = UnitDoubleVR.above(new UnitDouble(0.0, SIUS.unit(2)), false);
        d_densityFld.setValueRange(udv);
        d_densityFld.setHorizontalAlignment(JTextField.RIGHT);
        
        d_spacingUniform = new guiRadioButton(Intl.__("Uniform"));
        d_spacingRandom = new guiRadioButton(Intl.__("Random"));
        
        // the count buttons and the spacing buttons each form an exclusive group
        new guiButtonGroup(new AbstractButton[] {d_constOccCountRB, d_predefOccAreaRB, d_customOccAreaRB});
        new guiButtonGroup(new AbstractButton[] {d_spacingUniform, d_spacingRandom});
        
        d_profileDistEd = new DistributionEditor<OccProfile>(md, Intl.__("Profile"), md.profiles, OccProfile.class, null);
        d_behaviorDistEd = new DistributionEditor<Behavior>(md, Intl.__("Behavior"), md.behaviors, Behavior.class, null);
        
        //set up the frame.
        TitleSeparator placementTitle = new TitleSeparator(Intl.__("Occupant Count"));

        guiPanel occCountPanel = getCountPanel(ma);
		
		GridBagHelper helper = new GridBagHelper(this);
		//add subcomponents
        helper.addRow(new Object[] {Intl.__("Profile:"), d_profileDistEd,
			GridBagHelper.REMAINING, 1.0});
        helper.addRow(new Object[] {Intl.__("Behavior:"), d_behaviorDistEd,
			GridBagHelper.REMAINING, 1.0});
        helper.addRow(new Object[] {Intl.__("Placement:"), d_spacingUniform, d_spacingRandom});
        helper.addFilledRow(placementTitle);
        helper.addIdentRow(new Object[] {occCountPanel,
			new double[]{1.0, 1.0},
			GridBagHelper.REMAINING});
        
		helper.finalizeRows();
        
        // The default spec is given a constant count of 50, so a new panel opens with "By Number"
        // selected.
        OccupancySpec occpt = md.getDefaultOccupancySpec();
        occpt.setOccCount(new ConstOccCount(50));
        set(occpt, md);
    }

	/**
     * Return the shared occupancy panel, creating it on first use.
     * @param ma main application object
     * @param md main data object
     * @return the occupant panel
     */
    public static OccupancyPanel getOccupancyPanel(MerlinApp ma,MerlinData md){
		// Not synchronized; meant to be called from one thread.
		if(d_panel == null)
		{
			d_panel = new OccupancyPanel(ma,md);
		}
		return d_panel;
	}
	
	private guiPanel getCountPanel(MerlinApp ma)
	{
		guiPanel occCountPanel;
		// create the occupant count panel
		occCountPanel = new guiPanel(new GridBagLayout());
		OccAreaListCellRenderer.RendWithPreview cellRenderer = new OccAreaListCellRenderer.RendWithPreview(ma);
		d_occAreaCB.setRenderer(cellRenderer);

		guiLabel persUnit = new guiLabel(Intl.__("pers"));

		// build the occupant count panel
		int row = 0;
		// const occ. count
		GridBagUtil.add(occCountPanel,		// parent
			d_constOccCountRB,	// 
			0, ++row, 1, 1,		// x, y, w, h
			0, 0, 6, 6,			// insets
			GridBagConstraints.NONE,	// fill
			0, 0, 					// wx, wy
			GridBagConstraints.WEST	// anchor
		);
		// number field
		GridBagUtil.add(occCountPanel,		// parent
			d_constOccCountFld,	// 
			1, row, 1, 1,		// x, y, w, h
			0, 0, 6, 6,			// insets
			GridBagConstraints.NONE,	// fill
			0, 0, 					// wx, wy
			GridBagConstraints.WEST	// anchor
		);
		// persons
		GridBagUtil.add(occCountPanel,		// parent
			persUnit,	// 
			2, row, 1, 1,		// x, y, w, h
			0, 0, 6, 0,			// insets
			GridBagConstraints.NONE,// fill
			0, 0, 					// wx, wy
			GridBagConstraints.WEST	// anchor
		);

		// occ. count by density
		GridBagUtil.add(occCountPanel,		// parent
			d_customOccAreaRB,	// 
			0, ++row, 1, 1,		// x, y, w, h
			0, 0, 6, 6,			// insets
			GridBagConstraints.NONE,// fill
			0, 0, 					// wx, wy
			GridBagConstraints.WEST	// anchor
		);
		// density field
		GridBagUtil.add(occCountPanel,		// parent
			d_densityFld,	// 
			1, row, 1, 1,		// x, y, w, h
			0, 0, 6, 0,			// insets
			GridBagConstraints.NONE,// fill
			0, 0, 					// wx, wy
			GridBagConstraints.WEST	// anchor
		);

		// by specific occ. area (ie. Corridor)
		GridBagUtil.add(occCountPanel,		// parent
			d_predefOccAreaRB,	// 
			0, ++row, 1, 1,		// x, y, w, h
			0, 0, 6, 6,			// insets
			GridBagConstraints.NONE,		// fill
			0, 0, 					// wx, wy
			GridBagConstraints.WEST			// anchor
		);
		// occ area combo box
		GridBagUtil.add(occCountPanel,		// parent
			d_occAreaCB,	// 
			1, row, 3, 1,		// x, y, w, h
			0, 0, 6, 0,			// insets
			GridBagConstraints.NONE,		// fill
			0, 0, 					// wx, wy
			GridBagConstraints.WEST			// anchor
		);

		// make sure the correct controls are enabled/disabled based
		// on selection
		LinkStatus.link(d_constOccCountRB, 
			new Component[] {
				d_constOccCountFld,
				persUnit
		});
		// Each count field is only enabled while its own radio button is selected.
		LinkStatus.link(d_predefOccAreaRB,
			new Component[] {d_occAreaCB});
		LinkStatus.link(d_customOccAreaRB,
			new Component[] {d_densityFld});



		return occCountPanel;
	}
	
    /**
     * Loads the occupant panel from an instance of Occupancy: the density,
     * the occupant count and the spacing.
     * @param o the instance to load from.
     */
	public void loadFrom(Occupancy o, MerlinData md)
    {
		// load the combo box.
		OccArea occ = o.getOccDensity(md.occAreas);	// the density is always set
		// The occupancy's area is added to the combo box first so it can be selected even if it is
		// not one of the known types.
		d_occAreaCB.add(occ);
		d_occAreaCB.setSelectedItem(occ);
		// load the density field
		d_densityFld.setValue(occ.getArea());

		// load the constoccupant field
		int cnt = o.getNumOccupants();
		d_constOccCountFld.setValue(cnt);
		
		set(Integer.valueOf(o.getSpacing()));
    }

	/**
	 * Set the occupant spec's components into the GUI.
	 * @param occpt an occupant specification.
	 */
	public void set(OccupancySpec occpt, MerlinData md)
	{
		set(Integer.valueOf(occpt.getSpacing()));
		set(occpt.getOccCount(), md);
	}
	
	/**
     * Return a new instance of OccupancySpec based on the current data.
     * @return return the occupancy specification
     */
    public OccupancySpec get()
    {
    	// A new spec holding only count and spacing; the profile and behavior distributions are
    	// read separately.
    	OccupancySpec os = new OccupancySpec();
    	os.setOccCount(getCount());
    	os.setSpacing(getSpacing());
        return os;
    }

    public java.util.Map<OccProfile,Double> getProfileDist()
    {
    	return d_profileDistEd.getDistribution();
    }

    public void setProfileDist(java.util.Map<OccProfile,Double> map)
    {
    	d_profileDistEd.setDistribution(map);
    }

    public java.util.Map<Behavior,Double> getBehaviorDist()
    {
    	return d_behaviorDistEd.getDistribution();
    }
    
    public void setBehaviorDist(java.util.Map<Behavior,Double> map)
    {
    	d_behaviorDistEd.setDistribution(map);
    }
    

    
    private void showErrorMessage(String s,String s1)
    {
        JOptionPane.showMessageDialog(this,
        						s1,
        						s,
        						JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Run the reality checks on the gui.
     * @param flag verbose errors.
     * @param flag1 return immediately on error.
     * @return <code>true</code> if the data makes some sort of sense.
     */
    public boolean validateData(boolean flag, boolean flag1)
    {
    	if (!super.validateData(flag, flag1))
    		return false;

		return true;
    }
    
    /**
     * Set the occupant count and spacing into the GUI.
     * @param count the occupant count.
     * @param spacing the spacing value.
     * @param md the data object.
     */
	public void set(IOccCount count, int spacing, MerlinData md) {
		set(Integer.valueOf(spacing));
		set(count, md);
	}

	/**
	 * Sets the appropriate radio button based on the
	 * val.
	 * @param val null or -1 for none, 0 for uniform,
	 *  any other value for random.
	 */
	public void set(Integer val)
    {
		// Null or -1 means no spacing; both buttons are cleared so getSpacing then returns null.
		if (val == null || val.intValue() == -1) {
			// desensitize both of them
			d_spacingRandom.setSelected(false);
			d_spacingUniform.setSelected(false);
		}
		else if (val.intValue() == 0) {
			d_spacingUniform.setSelected(true);
		}
		else {
			// Any value other than -1 and 0 counts as random, and getSpacing later reports it as
			// 1.
			d_spacingRandom.setSelected(true);
		}
    }

	/** 
	 * Sets the occupant count radio buttons based on the occ. count object.
	 * @param count the occupant count.
	 * @param md the data object (contains occupant area list).
	 */
	public void set(IOccCount count, MerlinData md)
	{
		// With no count all three buttons are cleared and getCount returns null.
		if (count == null) {
			d_constOccCountRB.setSelected(false);
			d_customOccAreaRB.setSelected(false);
			d_predefOccAreaRB.setSelected(false);
		} else if (count instanceof ConstOccCount) {
			d_constOccCountRB.setSelected(true);
			d_constOccCountFld.setValue(((ConstOccCount)count).count);
		} else if (count instanceof OccArea) {
			OccArea oa = (OccArea)count;
			// Custom areas go to the density field; known room types are chosen in the combo box.
			if (md.occAreas.isCustom(oa)) {
				d_customOccAreaRB.setSelected(true);
				d_densityFld.setValue(oa.getArea());
			} else {
				d_predefOccAreaRB.setSelected(true);
				d_occAreaCB.setSelectedItem(oa);
			}
		}
	}

	/**
	 * Builds the count from whichever button is on: a constant count, the chosen room type itself,
	 * or a new area from the density field. Returns null if none is selected.
	 */
	public IOccCount getCount()
	{
		if (d_constOccCountRB.isSelected()) {
			return new ConstOccCount((Integer)d_constOccCountFld.getValue());
		}
		else if (d_predefOccAreaRB.isSelected()) {
			return (IOccCount)d_occAreaCB.getSelectedItem();
		}
		else if (d_customOccAreaRB.isSelected()) {
			return new OccArea((UnitDouble)d_densityFld.getValue());
		}
		return null;
	}

	/**
	 * Random maps to 1 and uniform to 0, the values set(Integer) accepts; null when neither is
	 * selected.
	 */
	public Integer getSpacing() {
		if (d_spacingRandom.isSelected()) {
			return Integer.valueOf(1);
		} else if (d_spacingUniform.isSelected()) {
			return Integer.valueOf(0);
		} else {
			return null;
		}
	}
    
}
