/*
 * Asks for the height of a new floor, whether to make it active, and whether to resort existing
 * egress components into it. The height field is prefilled by predictNextFloorLoc from the
 * application's current data, not from a constructor argument. The caller can replace that guess
 * with setFloorLoc and preset the resort box with setAutoResort before reading the results.
 */
package merlin.gui;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;

public class NewFloorDlg extends guiDialog
{
	private final MerlinUDF d_zlocFld = new MerlinUDF(0);
	private final guiCheckBox d_setActiveCB;
	private final guiCheckBox d_sortCompsCB;
	
	public NewFloorDlg(JFrame parent){
		super(parent, Intl.__("New Floor"), 9);
		
		d_zlocFld.setValue(predictNextFloorLoc());
		
		d_setActiveCB = new guiCheckBox(Intl.__("Set as active floor."));
		d_sortCompsCB = new guiCheckBox(Intl.__("Resort existing egress components into new floor."));
		
		GridBagHelper h = new GridBagHelper(getDialogPane());
		h.addRow(Intl.__("Enter Floor Location:"), d_zlocFld);
		h.addRow(d_setActiveCB, 2);
		h.addRow(d_sortCompsCB, 2);
		h.finalizeRows();
	}
	
	/**
	 * Extrapolates from the two highest floors after sorting them by working Z: floors at 0, 3 and
	 * 6 give 6 + (6 - 3) = 9. When the top two share a height the step is zero, so the minimum
	 * auto floor distance is added to the highest floor instead.
	 */
	private UnitDouble predictNextFloorLoc(){
		MerlinData data = MerlinApp.getApp().getData();
		
		UnitDouble sortdist = (UnitDouble)data.floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST);
		// With one floor the guess is that floor plus the minimum auto floor distance; with none,
		// the field's current value is kept, since the code below needs at least two floors.
		if(data.floors.getMembers().isEmpty())
			return (UnitDouble)d_zlocFld.getValue();
		if(data.floors.getMembers().size() == 1)
			return ((Floor)data.floors.getMembers().iterator().next()).getWorkingZ().add(sortdist);
		
		assert data.floors.getMembers().size() > 1;
		
		Floor[] floors = data.floors.getMembers().toArray(new Floor[data.floors.getMembers().size()]);
		Arrays.sort(floors, new Comparator<Floor>(){
			public int compare(Floor a, Floor b){
				return a.getWorkingZ().compareTo(b.getWorkingZ());
			}
		});
		
		UnitDouble highest = floors[floors.length - 1].getWorkingZ();
		UnitDouble difference = highest.add(highest.sub(floors[floors.length - 2].getWorkingZ()));
		if(difference.equals(highest))	//can happen if above two zloc's are the same
			difference = highest.add(sortdist);	//add minimum sort distance
		
		return difference;
	}
	
	public void setFloorLoc(UnitDouble newzloc){ d_zlocFld.setValue(newzloc); }
	
	public void setAutoResort(boolean set){ d_sortCompsCB.setSelected(set); }
	
	/**
	 * Reports whether the active-floor box is checked and changes nothing.
	 */
	public boolean setActive(){ return d_setActiveCB.isSelected(); }
	
	public UnitDouble getFloorLoc(){ return (UnitDouble)d_zlocFld.getValue(); }
	
	public boolean getAutoResort(){ return d_sortCompsCB.isSelected(); }
}
