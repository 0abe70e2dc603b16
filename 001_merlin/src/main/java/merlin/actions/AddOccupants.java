/*
 * Menu action that asks for an occupancy specification, generates occupant agents inside the
 * selected occupiable spaces and adds them to the model as one undoable step. It is enabled only
 * while the selection holds at least one occupiable item, and selection events keep that state
 * current. Generation runs under the read lock, and placement then takes the write lock
 * separately.
 */
package merlin.actions;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.Map;
import java.util.Random;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.gui.OccupancyPanel;

import org.jscience.physics.units.SI;

import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class AddOccupants extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new AddOccupants(), 
			Intl.__("&Add Occupants...,-,Add occupants to the selected rooms."));
	private Random d_rgen;
	public UnitDouble d_searchTimeout;
	public int d_maxNumTries;
	
	public AddOccupants() {
		// A fixed seed of 0 makes placements repeat from one session to the next for the same
		// inputs, though the generator keeps advancing across runs within a session.
		d_rgen = new Random(0);
		d_searchTimeout = new UnitDouble(0.125, SI.SECOND);
		d_maxNumTries = 200;
		SelectionObserver.add(this, IEgressOccupiable.class);
		update(null);
	}
	
	public void update(Events evts) {
		setEnabled( !MerlinApp.getApp().getData().selection.isDeepEmpty(IEgressOccupiable.class) );
	}
	
	@Override
	public void run(MerlinApp ctl, MerlinData md) {
		Collection<IEgressOccupiable> sel;
		md.beginRead();
		try {
			sel = md.selection.getDeepSelected( IEgressOccupiable.class );
			if (sel.isEmpty())
				return;
		} finally {
			md.endRead();
		}
		
		// The wait cursor covers the dialog and generation only; the early return above never
		// reaches it.
		ctl.beginWaitCursor();

		addOccs(ctl, md, sel);
		
		ctl.endWaitCursor();
	}
	
	private void addOccs(MerlinApp ctl, MerlinData md, Collection<IEgressOccupiable> sel) {
		OccupancyPanel occPanel = OccupancyPanel.getOccupancyPanel(ctl, md);

		guiDialog dlg = new guiDialog(ctl.getMainFrame(), Intl.__("Add Occupants"), 9);
		dlg.getDialogPane().setLayout( new BorderLayout() );
		dlg.getDialogPane().add( occPanel, BorderLayout.CENTER );

		// 1 is the OK result of the dialog
		if ( dlg.doModal() != 1 )
			return;
		
		Map profDist = occPanel.getProfileDist();
		Map beDist = occPanel.getBehaviorDist();
		
		Collection agentsToPlace;

		md.beginRead();
		try {
			OccupancySpec spec = occPanel.get();
			UnitDouble maxDiam = OccGenerator.getMaxDiam(profDist.keySet());
			OccGenerator og = new OccGenerator(md, d_rgen, OccGenerator.getModels(sel), spec, maxDiam, d_searchTimeout, d_maxNumTries, false, false);
			
			agentsToPlace = og.generate();
			
			// A fixed count that comes up short is handled here. For a count of 10 with 6 placed,
			// the user is prompted: answer 0 regenerates with overlap allowed, cancel or close
			// discards all agents, and any other answer keeps the 6. With 0 placed and spacing 1
			// only a message is shown, and other non-zero spacings stay silent.
			if (spec.getOccCount() instanceof ConstOccCount) {
				int occCount = ((ConstOccCount)spec.getOccCount()).count;
				if (agentsToPlace.size() < occCount) 
					if (agentsToPlace.size() <= 0 && spec.getSpacing() != 0) {
						if (agentsToPlace.size() == 0 && spec.getSpacing() == 1)
							OverlapUtil.showNoMoreToPlace();
					} else {
						int choice = OverlapUtil.promptOverlap(spec.getSpacing(), agentsToPlace.size(), occCount);
						if (choice == 0) {
							agentsToPlace.clear();
							og.setOverlap(true);
							agentsToPlace = og.generate();
							if (agentsToPlace.size() != occCount) 
								OverlapUtil.showOverlapFailure();
						} else if (choice == JOptionPane.CANCEL_OPTION || choice == JOptionPane.CLOSED_OPTION) {
							agentsToPlace.clear();
						}
					} 
			} else if (agentsToPlace.isEmpty())
				OverlapUtil.showNoMoreToPlace();
		} finally {
			md.endRead();
		}
		

		// The list can be empty here, after a cancel or a failed search, and it is still passed on
		// inside an undo step.
		md.beginWrite();
		try {
			Undo.begin(Intl.__("New Occupants"));
			OccGenerator.distributeAgents(md, agentsToPlace, beDist, profDist);
			Undo.end(md);
		} finally {
			md.endWrite();
		}
	}
}
