/*
 * Collects the settings for a new elevator: a name, a nominal load, a base room listed with its
 * floor name in front, a travel direction, optional bottom and top floor bounds, and a timing
 * model. The constructor builds the widgets, then init clears both floor bounds and loads the
 * default timing model; a caller may then call load to prefill the dialog from a chosen room.
 * validateData rejects incomplete input before the getters are read, and getTravelDir relies on
 * its non-zero direction check. The nested TimingPnl converts between the timing model classes and
 * its three fields.
 */
package merlin.gui;

import java.awt.Window;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.elevators.ITimingModel;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.IObjectFilter;

public class NewElevatorDlg extends guiDialog
{
	/**
	 * Edits a timing model. The checkbox chooses between an acceleration-based AccelModel and a
	 * constant-velocity VelModel, and one combined field holds the door open plus close time.
	 */
	public static class TimingPnl extends guiPanel
	{
		private final guiCheckBox d_accelCB = new guiCheckBox(Intl.__("Acceleration:"));
		private final MerlinUDF d_accel = new MerlinUDF(8, DoubleVR.above(0, false));
		private final MerlinUDF d_vel = new MerlinUDF(5, DoubleVR.above(0, false));
		private final MerlinUDF d_openCloseTime = new MerlinUDF(1, DoubleVR.above(0, true));
		
		public TimingPnl()
		{
			LinkStatus.link(d_accelCB, d_accel);
			
			GridBagHelper h = new GridBagHelper(this);
			h.addRow(d_accelCB, d_accel, 0);
			h.addRow(Intl.__("Max Velocity:"), d_vel, 0);
			h.addRow(Intl.__("Open+Close Time:"), d_openCloseTime, 0);
			h.finalizeRows();
		}
		
		/**
		 * Fields are left as they were for a model that is neither AccelModel nor VelModel. The
		 * open+close field is filled only when the model is an AModel, and it gets the sum of that
		 * model's two door times.
		 */
		public void load(ITimingModel tm)
		{
			if(tm instanceof ITimingModel.AModel){
				ITimingModel.AModel am = (ITimingModel.AModel)tm;
				d_openCloseTime.setValue(new UnitDouble(am.openDoorTime + am.closeDoorTime, SI.SECOND));
			}
			
			if(tm instanceof ITimingModel.AccelModel){
				ITimingModel.AccelModel m = (ITimingModel.AccelModel)tm;
				d_accelCB.setSelected(true);
				d_accel.setValue(new UnitDouble(m.accel, Geometry.ACCEL_UNIT));
				d_vel.setValue(new UnitDouble(m.maxVel, Geometry.VEL_UNIT));
			}else if(tm instanceof ITimingModel.VelModel){
				ITimingModel.VelModel m = (ITimingModel.VelModel)tm;
				d_accelCB.setSelected(false);
				d_vel.setValue(new UnitDouble(m.vel, Geometry.VEL_UNIT));
			}
		}
		
		/**
		 * Splits the combined door time evenly between opening and closing, so a model loaded with
		 * open 2 s and close 3 s shows 5 s and saves back as 2.5 s each. The acceleration field is
		 * read only while the checkbox is selected; the max velocity field feeds either model.
		 */
		public ITimingModel save()
		{
			double open_close = ((UnitDouble)d_openCloseTime.getValue()).getValue(SI.SECOND);
			if(d_accelCB.isSelected()){
				return new ITimingModel.AccelModel(((UnitDouble)d_accel.getValue()).getValue(Geometry.ACCEL_UNIT),
						((UnitDouble)d_vel.getValue()).getValue(Geometry.VEL_UNIT),
						open_close * .5, open_close * .5);
			}else{
				return new ITimingModel.VelModel(((UnitDouble)d_vel.getValue()).getValue(Geometry.VEL_UNIT),
						open_close * .5, open_close * .5);
			}
		}
	}
	
	private final guiTextField d_name = new guiTextField(Intl.__("Elevator"));
	private final MerlinComboBox<EgressRoom> d_roomCB;
	private final guiDoubleField d_x, d_y, d_z;
	private final guiUnitDoubleField d_nominalLoad;
	private final MerlinComboBox<Floor> d_topFloorCB;
	private final MerlinComboBox<Floor> d_bottomFloorCB;
	private final TimingPnl d_timingPnl;
	
	public NewElevatorDlg(Window parent, MerlinData data)
	{
		super(parent, Intl.__("New Elevator"), 9);
		
		// Answers true for ElevatorRoom instances; the combo box decides what that flag does to
		// the listed rooms.
		final IObjectFilter<EgressRoom> f = new IObjectFilter<EgressRoom>() {
			public boolean shouldFilter(EgressRoom obj) {
				return obj instanceof ElevatorRoom;
			}
		};
		
		d_roomCB = new MerlinComboBox<EgressRoom>(data, EgressRoom.class, f) {
			@Override
			protected String getName(MerlinData data, Object obj){
				if(obj instanceof EgressRoom){
					EgressRoom r = (EgressRoom)obj;
					Floor floor = ElevatorUtil.getFloor(data, r);
					return floor.getName() + "->" + super.getName(data, obj);
				}
				
				return super.getName(data, obj);
			}
		};
		
		d_x = new guiDoubleField(0.0);
		d_y = new guiDoubleField(0.0);
		// Z starts at 1, so the default travel direction (0, 0, 1) passes the non-zero check in
		// validateData.
		d_z = new guiDoubleField(1.0);
		d_x.setColumns(7);
		d_y.setColumns(7);
		d_z.setColumns(7);
		
		d_nominalLoad = new guiUnitDoubleField(SIUS.unit(9));
		d_topFloorCB = new BasicFloorComboBox(data, Intl.__("[highest]"));
		d_bottomFloorCB = new BasicFloorComboBox(data, Intl.__("[lowest]"));
		d_timingPnl = new TimingPnl();
		
		GridBagHelper h = new GridBagHelper(this.getDialogPane());
		h.addRow(Intl.__("Name:"), d_name, 1.0, 0);
		h.addRow(Intl.__("Nominal Load:"), d_nominalLoad, 0);
		h.addRow(Intl.__("Elevator Geometry:"), d_roomCB, 0);
		h.addRow(Intl.__("Travel Direction:"), Intl.__("X:"), d_x, Intl.__("Y:"), d_y, Intl.__("Z:"), d_z);
		h.addFilledRow(new TitleSeparator(Intl.__("Elevator Bounds")));
		h.indent();
		h.addRow(Intl.__("Bottom Floor:"), d_bottomFloorCB, 0);
		h.addRow(Intl.__("Top Floor:"), d_topFloorCB, 0);
		h.unindent();
		h.addFilledRow(new TitleSeparator(Intl.__("Elevator Timing")));
		h.addIdentRow(d_timingPnl, 1.0, 0);
		h.finalizeRows();
		
		init(data);
	}
	
	/**
	 * Checks run in order and stop at the first failure, and each one shows its message only when
	 * showMessages is set.
	 */
	public boolean validateData(boolean showMessages, boolean isForm){
		if(!super.validateData(showMessages, isForm))
			return false;
		
		// A room must be selected before its doors are checked.
		EgressRoom base = (EgressRoom)d_roomCB.getSelectedItem();
		if(base == null){
			if(showMessages)
				showInvalidEntryMessage(this, Intl.__("An elevator geometry must be selected."));
			return false;
		}
		if(base.getDoors().isEmpty()){
			if(showMessages)
				showInvalidEntryMessage(this, Intl.__("The base room must contain doors that will connect with each floor."));
			return false;
		}
		
		// The order check runs only when both floors are selected. Equal heights also fail, since
		// compareTo must return a negative value for the pair to pass.
		UnitDouble bottomloc = getLoc(d_bottomFloorCB), topLoc = getLoc(d_topFloorCB);
		if(bottomloc != null && topLoc != null && bottomloc.compareTo(topLoc) >= 0){
			if(showMessages)
				showInvalidEntryMessage(this, Intl.__("The top floor must be above the bottom floor."));
			return false;
		}
		
		if(isSelFloorEmpty(d_bottomFloorCB)){
			if(showMessages)
				showInvalidEntryMessage(this, Intl.__("The bottom floor must not be empty."));
			return false;
		}
		
		if(isSelFloorEmpty(d_topFloorCB)){
			if(showMessages)
				showInvalidEntryMessage(this, Intl.__("The top floor must not be empty."));
			return false;
		}
		
		if((Double)d_x.getValue() == 0 && (Double)d_y.getValue() == 0 && (Double)d_z.getValue() == 0){
			if(showMessages)
				showInvalidEntryMessage(this, Intl.__("The travel direction must be non-zero."));
			return false;
		}
		
		return true;
	}
	
	/**
	 * No selection counts as not empty, so an unselected bound passes this check.
	 */
	private boolean isSelFloorEmpty(MerlinComboBox<Floor> cb){
		Floor f = (Floor)cb.getSelectedItem();
		return f != null ? f.getDeepMembers().isEmpty() : false;
	}
	
	/**
	 * Returns null when nothing is selected, which makes validateData skip the floor order check.
	 */
	private UnitDouble getLoc(MerlinComboBox<Floor> cb){
		Floor f = (Floor)cb.getSelectedItem();
		return f != null ? f.getWorkingZ() : null;
	}
	
	/**
	 * Both bounds start unselected, and load only moves a bound that already has a selection, so
	 * after init alone they stay unselected.
	 */
	private void init(MerlinData data){
		d_bottomFloorCB.setSelectedItem(null);
		d_topFloorCB.setSelectedItem(null);
		d_timingPnl.load(ITimingModel.DEF_MODEL);
	}
	
	/**
	 * Fills the dialog from a chosen room. A selected top bound is raised to the room's floor when
	 * that floor is higher, and a selected bottom bound is lowered when that floor is lower; an
	 * unselected bound stays unselected.
	 */
	public void load(MerlinData data, String name, EgressRoom base)
	{
		d_name.setText(name);
		d_roomCB.setSelectedItem(base);
		
		Floor floor = ElevatorUtil.getFloor(data, base);
		
		UnitDouble floorLoc = floor.getWorkingZ();
		UnitDouble topFloorLoc = getLoc(d_topFloorCB), bottomFloorLoc = getLoc(d_bottomFloorCB);
		if(topFloorLoc != null && floorLoc.compareTo(topFloorLoc) > 0)
			d_topFloorCB.setSelectedItem(floor);
		
		if(bottomFloorLoc != null && floorLoc.compareTo(bottomFloorLoc) < 0)
			d_bottomFloorCB.setSelectedItem(floor);
		
		// Example: a computed load of 1234.567 becomes 123457 / 100.0 = 1234.57, then 1234 after
		// the int cast.
		double nominalLoad = Elevator.getNominalLoad(base.getArea(), 1);
		nominalLoad = (int)(Math.round(nominalLoad * 100) / 100.0);	//round to the nearest 100th, then drop the fraction
		UnitDouble nomLoad = new UnitDouble(nominalLoad, SIUS.unit(9));
		setNominalLoad(nomLoad);
	}
	
	/**
	 * Holds the bottom floor first, then the top; either entry is null when that bound is
	 * unselected.
	 */
	public Floor[] getFloorBounds(){
		return new Floor[]{(Floor)d_bottomFloorCB.getSelectedItem(), (Floor)d_topFloorCB.getSelectedItem()};
	}
	
	public EgressRoom getBaseRoom(){ return (EgressRoom)d_roomCB.getSelectedItem(); }
	
	public ITimingModel getTimingModel(){ return d_timingPnl.save(); }
	
	@Override
	public String getName(){ return d_name.getText(); }
	
	/**
	 * Scaled to unit length, so (0, 3, 4) comes back as (0, 0.6, 0.8). validateData keeps the
	 * three components from all being zero, because a zero vector has no length to divide by.
	 */
	public Vector3d getTravelDir(){
		Vector3d v = new Vector3d((Double)d_x.getValue(), (Double)d_y.getValue(), (Double)d_z.getValue());
		v.normalize();
		return v;
	}
	
	public UnitDouble getNominalLoad(){
		return (UnitDouble)d_nominalLoad.getValue();
	}
	
	public void setNominalLoad(UnitDouble unitDouble){
		d_nominalLoad.setValue(unitDouble);
	}
}
