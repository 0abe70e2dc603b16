/*
 * Shows the progress of a simulation run and passes the user's actions to registered DlgListener
 * objects. Button clicks, closing the window and the stuck check all go through fireEvent, which
 * applies one EventOp to each listener in turn. The caller drives the display through setState and
 * the value setters. Button captions double as state: the pause and OK handlers compare caption
 * text to choose an event, so the caller must call setState to keep the captions in step. A Swing
 * Timer refreshes the run-time field, and its start and stop also bracket the wall-clock total, so
 * time spent paused is not counted.
 */
package merlin.gui;

import static merlin.Intl.__;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Observable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.text.StyleConstants;

import merlin.Intl;
import merlin.MerlinApp;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiField;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

/**
 * Displays progress for running a simulation, and allows the simulation
 * to be paused or aborted prematurely.
 */
@SuppressWarnings("serial")
public class RunSimDlg extends guiDialog {

	/** Preference for showing results when finished */
	public static final String
		PREF_SHOW_RESULTS = "RunSimDlg_show_results",
		PREF_PAUSE_IF_STUCK = "RunSimDlg_pause_if_stuck";
	
	/** States */
	public static final int
		SIM_PRE = 0,		// before sim starts 
		SIM_RUNNING = 1,
		SIM_PAUSED = 2,
		SIM_COMPLETE = 3;
	
	// captions
	private static final String
		STR_PAUSE = __(" Pause "),
		STR_RESUME = __("Resume"),
		STR_OK = __("OK"),
		STR_CANCEL = __("Cancel"),
		STR_RESULTS = __("Results"),
		STR_LOG = __("Save Log..."),
		STR_SHOW_VIS = __("Debug");
	/**
	 * Gives one decimal place and at least one integer digit, e.g. 12.345 becomes "12.3" and 0.0
	 * becomes "0.0".
	 */
	private static final DecimalFormat
		FMT_DBL = new DecimalFormat("#######0.0");
	
	private JButton
		d_btOK,
		d_btPause,
		d_btResults,
		d_btSaveLog,
		d_btShowVis;
	
	private guiLabel
		d_labSimTime,
		d_labRunTime,
		d_labOccsRem,
		d_labOccsTotal,
		d_labDTGMax,
		d_labDTGAvg;
	
	private guiField
		d_fldSimTime,
		d_fldRunTime,
		d_fldOccsRem,
		d_fldOccsTotal,
		d_fldDTGMax,
		d_fldDTGAvg;
		
	private guiCheckBox
		d_ckShowResults,
		d_ckPauseIfStuck;
	private guiLabel
		d_stuckLbl;
	
	/**
	 * Ticks every 100 ms after a 1 s initial delay, and its overridden start and stop also start
	 * and stop the wall-clock accounting.
	 */
	private Timer
		d_runTime;
	
	private ScrollingConsole
		d_log;
	
	/**
	 * Listeners are notified in the order they were added.
	 */
	private List<DlgListener>
		d_listeners;
	
	/**
	 * Set to true only when the user answers No in the cancel confirmation, or through
	 * setCancelled.
	 */
	private boolean
		d_canceled;
	
	/**
	 * The previous value passed to setStuckStatus, kept so that the pause and the message fire
	 * only when the status changes from false to true.
	 */
	private boolean d_lastStuckStatus = false;
	
	public RunSimDlg(JFrame parent, String file) {
		super(parent, __("Run Simulation - "+getName(file)), 1);
		
		setResizable(true);
		
		d_canceled = false;
		
		// Reuses the dialog's own button as the OK/Cancel button, and its caption later decides
		// what okCancel does.
		d_btOK = getButton(1);
		d_btOK.setText(STR_OK);

		d_btPause = new JButton(STR_PAUSE);
		d_btResults = new JButton(STR_RESULTS);
		d_btSaveLog = new JButton(STR_LOG);
		d_btShowVis = new JButton(STR_SHOW_VIS);
		
		setButtons(new JButton[] {
			d_btShowVis, d_btSaveLog, d_btResults, d_btPause, d_btOK
		});
		
		d_log = new ScrollingConsole();
		d_log.setPreferredSize(new Dimension(450, 150));
		// The font is set on the default style before any updater is attached, and each Updater
		// copies that style, so stdout and stderr lines are also monospaced.
		StyleConstants.setFontFamily(d_log.getDefaultStyle(), "Monospaced");
		
		getDialogPane().setLayout(new BorderLayout());
		getDialogPane().add(getFieldPanel(), BorderLayout.NORTH);
		getDialogPane().add(d_log, BorderLayout.CENTER);
		getDialogPane().add(getLowerPanel(), BorderLayout.SOUTH);
		
		d_listeners = new Vector<DlgListener>();
		connectToEvent(d_btOK, new EventOK());
		connectToEvent(d_btSaveLog, new EventLog());
		connectToEvent(d_btResults, new EventResults());
		connectToEvent(d_btShowVis, new ShowVisAction());

		// The dialog never changes this caption itself; a listener must call setState after
		// pausing or resuming, or the next click fires the same event again.
		d_btPause.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent event) {
				if (d_btPause.getText().equals(STR_PAUSE)) {
					fireEvent(new EventPause());
				} else if (d_btPause.getText().equals(STR_RESUME)) {
					fireEvent(new EventResume());
				} else {
					assert(false);
				}
			}
			
		});
		
		// update run timer automatically (rather than rely on caller)
		final WallClockTimerListener wctl = new WallClockTimerListener();
		// Overriding start and stop keeps WallClockTimerListener's lastStart and totalTime in step
		// with the timer's running state.
		d_runTime = new Timer(100, wctl) {
			@Override
			public void start() {
				super.start();
				wctl.start();
			}

			@Override
			public void stop() {
				super.stop();
				wctl.stop();
			}
		};
		d_runTime.setInitialDelay(1000);
		
		// Fills every field at once so none is blank before the first update; the fields exist by
		// now because getFieldPanel ran above.
		setSimTime(0.0);
		setRunTime(0.0);
		setOccsRem(0);
		setOccsTotal(0);
		setDTGMax(0.0);
		setDTGAvg(0.0);
	}
	

	private static String getName(String file) {
		return new File(file).getName();
	}
	
	/**
	 * Intercept hide events
	 */
	@Override
	public void setVisible(boolean visible) {
		// Only hiding a visible dialog is intercepted; if the user dismisses the cancel
		// confirmation, the dialog stays open.
		if (!visible && isVisible()) {
			if (!okCancel()) {
				return;
			}
		}
		
		super.setVisible(visible);
	}
	
	/**
	 * Fire OK/Cancel.
	 * @return false if the user hasn't decided yet
	 */
	private boolean okCancel() {
		// fire event
		if (d_btOK.getText().equals(STR_OK)) {
			// The caption is OK only after SIM_COMPLETE, so closing then just reports OK.
			fireEvent(new EventOK());
		} else if (d_btOK.getText().equals(STR_CANCEL)) {
			// Yes keeps progress (EventStop), No discards it (EventCancel), and the Cancel button
			// or closing the box returns false so the dialog stays visible.
			int result = JOptionPane.showConfirmDialog(this, 
				__("Save simulation progress (enables resume)?"),
				__("Cancel"),
				JOptionPane.YES_NO_CANCEL_OPTION
			);
			
			if (result == JOptionPane.NO_OPTION) {
				fireEvent(new EventCancel());
				// The flag is set after the event fires, so a listener that calls isCanceled
				// inside actionCancel still sees the old value.
				d_canceled = true;
			} else if (result == JOptionPane.YES_OPTION) {
				fireEvent(new EventStop());
			} else {
				return false;
			}
		} else {
			assert(false);
		}
		
		return true;
	}
	
	/**
	 * Creates event responder that calls named event on listeners,
	 * with this dialog as the source
	 * @param button
	 * @param op
	 */
	private void connectToEvent(JButton button, final EventOp op) {
		// The same EventOp instance is fired on every click; the ops hold no state apart from the
		// enclosing dialog.
		button.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				fireEvent(op);
			}
			
		});
	}
	
	/**
	 * Write a copy of the summary log to a stream
	 * @param out
	 */
	public void writeLogText(PrintStream out) {
		d_log.writeText(out);
	}
	
	/**
	 * Builds a three-row grid of label/field pairs and creates every field, so it must run before
	 * any value setter is called.
	 */
	private guiPanel getFieldPanel() {
		guiPanel panel = new guiPanel(new GridBagLayout());
		
		d_labSimTime = new guiLabel(__("Sim Time (s):"));
		d_labRunTime = new guiLabel(__("Run Time (s):"));
		d_labOccsRem = new guiLabel(__("Occs Rem:"));
		d_labOccsTotal = new guiLabel(__("Occs Total:"));
		d_labDTGMax = new guiLabel(__("DTG Max (m):"));
		d_labDTGAvg = new guiLabel(__("DTG Avg (m):"));

		d_fldSimTime = new guiTextField();
		d_fldRunTime = new guiTextField();
		d_fldOccsRem = new guiIntField();
		d_fldOccsTotal = new guiIntField();
		d_fldDTGMax = new guiTextField();
		d_fldDTGAvg = new guiTextField();
		
		// Makes each field read-only, right-aligned and unfocusable, since the fields only display
		// values.
		fixField(d_fldSimTime);
		fixField(d_fldRunTime);
		fixField(d_fldOccsRem);
		fixField(d_fldOccsTotal);
		fixField(d_fldDTGMax);
		fixField(d_fldDTGAvg);
		
		GridBagUtil.add(panel, d_labSimTime, 0, 0, 1, 1, 0, 0, 12, 12);
		GridBagUtil.add(panel, d_fldSimTime, 1, 0, 1, 1, 0, 0, 12, 24);
		GridBagUtil.add(panel, d_labRunTime, 2, 0, 1, 1, 0, 0, 12, 12);
		GridBagUtil.add(panel, d_fldRunTime, 3, 0, 1, 1, 0, 0, 12, 0);
		
		GridBagUtil.add(panel, d_labOccsRem, 0, 1, 1, 1, 0, 0, 12, 12);
		GridBagUtil.add(panel, d_fldOccsRem, 1, 1, 1, 1, 0, 0, 12, 24);
		GridBagUtil.add(panel, d_labOccsTotal, 2, 1, 1, 1, 0, 0, 12, 12);
		GridBagUtil.add(panel, d_fldOccsTotal, 3, 1, 1, 1, 0, 0, 12, 0);
		
		GridBagUtil.add(panel, d_labDTGMax, 0, 2, 1, 1, 0, 0, 12, 12);
		GridBagUtil.add(panel, d_fldDTGMax, 1, 2, 1, 1, 0, 0, 12, 24);
		GridBagUtil.add(panel, d_labDTGAvg, 2, 2, 1, 1, 0, 0, 12, 12);
		GridBagUtil.add(panel, d_fldDTGAvg, 3, 2, 1, 1, 0, 0, 12, 0);
		
		GridBagUtil.addGlue(panel);
		
		return panel;
	}
	
	public guiPanel getLowerPanel() {
		guiPanel hold = new guiPanel(new GridBagLayout());
		d_ckShowResults = new guiCheckBox(Intl.__("Show results when finished"));
		bindToPref(d_ckShowResults, PREF_SHOW_RESULTS, true);
		d_ckPauseIfStuck = new guiCheckBox(Intl.__("Pause if occupants appear to be stuck"));
        // Not bound to a preference, so this option is checked again each time a dialog is
        // created.
        d_ckPauseIfStuck.setSelected(true); // not bound to preference
		d_stuckLbl = new guiLabel(Intl.__("Warning: Occupants appear to be stuck."));
		d_stuckLbl.setForeground(Color.RED);
        GridBagUtil.add(hold, d_ckShowResults, 0, 0, 4, 1, 12, 0, 0, 0);
        GridBagUtil.add(hold, d_ckPauseIfStuck, 0, 1, 4, 1, 6, 0, 0, 0);
		GridBagUtil.add(hold, d_stuckLbl, 0, 2, 4, 1, 6, 0, 0, 0);
		GridBagUtil.addGlue(hold);
		// The preferred size is fixed while the warning label is still visible, so its space stays
		// reserved and showing or hiding it later does not resize the panel.
		hold.setPreferredSize(hold.getPreferredSize());
		d_stuckLbl.setVisible(false);
		return hold;
	}
	
    /**
     * Without a running application the button just takes dflt and nothing is saved; otherwise it
     * loads the stored value, writes it back, and saves the new value on every toggle.
     */
    public static void bindToPref(final JToggleButton button, final String prefKey, boolean dflt) {
        if (Application.getApp() == null) {
            button.setSelected(dflt);

        } else { 
            // load state
            String text = Application.getApp().getPreference(prefKey);
    
            // A missing value uses dflt; otherwise parseBoolean gives true only for "true" in any
            // case, so "yes" reads as false.
            boolean pref = (text == null ? dflt : Boolean.parseBoolean(text));
            
            // init with default if not already set, so this can be shared in
            // other classes that get loaded later
            Application.getApp().setPreference(prefKey, Boolean.toString(pref));
            button.setSelected(pref);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Application.getApp().setPreference(prefKey, Boolean.toString(button.isSelected()));
                }
            });
        }
    }


	
	public boolean isCanceled() {
		return d_canceled;
	}
	
	public void setCancelled(boolean canceled) {
		d_canceled = canceled;
	}
	
	/**
	 * @return true if results should be displayed after a successful sim completion.
	 */
	public boolean getResultsOnFinish() {
		return d_ckShowResults.isSelected();
	}
	
	/**
	 * Change dlg state
	 * @param state one of RunSimDlg state constants
	 */
	public void setState(int state) {

		// Any value other than the four state constants matches no case and changes nothing; every
		// state but SIM_COMPLETE sets the OK button to Cancel, which makes closing ask for
		// confirmation.
		switch (state) {
		case SIM_PRE:
			d_btResults.setEnabled(false);
			d_btPause.setText(STR_PAUSE);
			d_btPause.setEnabled(false);
			d_btOK.setText(STR_CANCEL);
			d_runTime.stop();
			break;
			
		case SIM_RUNNING:
			d_btResults.setEnabled(true);
			d_btPause.setText(STR_PAUSE);
			d_btPause.setEnabled(true);
			d_btOK.setText(STR_CANCEL);
			// Starting the timer resets lastStart, so the run time counts from here.
			d_runTime.start();
			break;
			
		case SIM_PAUSED:
			d_btResults.setEnabled(true);
			d_btPause.setText(STR_RESUME);
			d_btPause.setEnabled(true);
			d_btOK.setText(STR_CANCEL);
			d_runTime.stop();
			break;
			
		case SIM_COMPLETE:
			d_btResults.setEnabled(true);
			d_btPause.setText(STR_PAUSE);
			d_btPause.setEnabled(false);
			// No case enables this button again, so after completion it stays disabled.
			d_btShowVis.setEnabled(false);
			d_btOK.setText(STR_OK);
			d_runTime.stop();
			break;			
		}
	}
	
	private void fixField(guiField fld) {
		fld.setEditable(false);
		fld.setHorizontalAlignment(SwingConstants.RIGHT);
		fld.setFocusable(false);
	}
	
	public void printToLog(String msg) {
		d_log.addLine(msg);
	}
	
	/**
	 * Add Observables to receive text streams
	 * @param stdout shown in black
	 * @param stderr shown in red
	 */
	public void connectLog(Observable stdout, Observable stderr) {
		// Each stream gets its own Updater, and each notification is added as a line in the given
		// color.
		d_log.addUpdater(stdout, Color.BLACK);
		d_log.addUpdater(stderr, Color.RED);
	}
	
	public void setSimTime(double t) {
		d_fldSimTime.setText(FMT_DBL.format(t));
	}
	

    /**
     * Show stuck warning if isStuck, and pause if d_ckPauseIfStuck is checked.
     */
    public void setStuckStatus(boolean isStuck) {
        // The warning label follows every call, while the pause and the message box happen only on
        // the change from false to true.
        d_stuckLbl.setVisible(isStuck);
        // only show once when state changes to true
        if (!d_lastStuckStatus && isStuck) {
            if (d_ckPauseIfStuck.isSelected()) {
                // The pause fires before the modal message box, so listeners are already paused
                // while the box waits for the user.
                fireEvent(new EventPause());
                
                // show message box
                JOptionPane.showMessageDialog(
                    merlin.MerlinApp.getApp().getMainFrame(), 
                    __("The occupants appear to be stuck. Simulation paused.\n\n"+
                        "Please help us prevent this problem in the future by\n"+
                        "contacting support@helpdesk.example and explaining\n"+
                        "the situation prior to this error or sharing your model."), 
                    __("Simulation Stuck"), 
                    JOptionPane.WARNING_MESSAGE);
            }
        }
        // Stored on every call, so after a false call the next true call triggers the pause again.
        d_lastStuckStatus = isStuck;
    }
	
	
	public void setRunTime(double t) {
		d_fldRunTime.setText(FMT_DBL.format(t));
	}
	
	public void setOccsRem(int n) {
		d_fldOccsRem.setText(Integer.toString(n));
	}
	
	public void setOccsTotal(int n) {
		d_fldOccsTotal.setText(Integer.toString(n));
	}
	
	public void setDTGMax(double d) {
		d_fldDTGMax.setText(FMT_DBL.format(d));
	}
	
	public void setDTGAvg(double d) {
		d_fldDTGAvg.setText(FMT_DBL.format(d));
	}

	public void setDTGMin(double d) { }
	
	/**
	 * Runs the same operation against each listener in registration order.
	 */
	private void fireEvent(EventOp op) {
		for (DlgListener listener : d_listeners) {
			op.fire(listener);
		}
	}
	
	/**
	 * Remove a listener
	 */
	public void deleteListener(DlgListener listener) {
		d_listeners.remove(listener);
	}
	
	public void addListener(DlgListener l) {
		d_listeners.add(l);
	}
	
	/**
	 * Each implementation calls one DlgListener method with this dialog as the source, so buttons
	 * can share connectToEvent and fireEvent.
	 */
	private interface EventOp {
		void fire(DlgListener listener);
	}
	
	private class EventOK implements EventOp {

		public void fire(DlgListener listener) {
			listener.actionOK(RunSimDlg.this);
		}
	}
	
	private class EventStop implements EventOp {

		public void fire(DlgListener listener) {
			listener.actionStop(RunSimDlg.this);
		}
	}
	
	private class ShowVisAction implements EventOp {

		public void fire(DlgListener listener) {
			listener.actionShowVis(RunSimDlg.this);
		}
	}
	
	private class EventCancel implements EventOp {
		
		public void fire(DlgListener listener) {
			listener.actionCancel(RunSimDlg.this);
		}
	}
	
	private class EventPause implements EventOp {

		public void fire(DlgListener listener) {
			listener.actionPause(RunSimDlg.this);
		}
	}
	
	private class EventResume implements EventOp {
		
		public void fire(DlgListener listener) {
			listener.actionResume(RunSimDlg.this);
		}
	}
	
	private class EventResults implements EventOp {

		public void fire(DlgListener listener) {
			listener.actionResults(RunSimDlg.this);
		}
	}
	
	private class EventLog implements EventOp {

		public void fire(DlgListener listener) {
			listener.actionLog(RunSimDlg.this);
		}
	}
	
	private class EventState implements EventOp {

		int d_newState;
		
		public EventState(int newState) {
			d_newState = newState;
		}
		
		public void fire(DlgListener listener) {
			listener.changeState(RunSimDlg.this, d_newState);
		}
	}
	
	/**
	 * Implemented by the code that runs the simulation; every callback receives this dialog so it
	 * can call setState or the value setters.
	 */
	public interface DlgListener {
		void actionOK(RunSimDlg dlg);
		void actionCancel(RunSimDlg dlg);
		void actionStop(RunSimDlg dlg);
		void actionPause(RunSimDlg dlg);
		void actionResume(RunSimDlg dlg);
		void actionResults(RunSimDlg dlg);
		void actionLog(RunSimDlg dlg);
		void actionShowVis(RunSimDlg dlg);
		void changeState(RunSimDlg dlg, int newState);
	}
	
	/**
	 * Keeps totalTime as the milliseconds of finished run periods; a tick shows totalTime plus the
	 * time since lastStart. E.g. 3000 ms run, a pause, then a tick 500 ms after resuming shows
	 * (500 + 3000) / 1000 = 3.5 s.
	 */
	private class WallClockTimerListener implements ActionListener {
		
		private long
			totalTime = 0,
			lastStart = System.currentTimeMillis();
		
		public void start() {
			lastStart = System.currentTimeMillis();
		}
		
		public void stop() {
			totalTime += System.currentTimeMillis() - lastStart;
		}
		
		/**
		 * Ticks happen only while the timer runs, so while paused the field keeps the value from
		 * the last tick.
		 */
		public void actionPerformed(ActionEvent event) {
			// calc total time
			double totalSec = (System.currentTimeMillis() - lastStart + totalTime) / 1000.0;
			
			// print to dlg
			setRunTime(totalSec);
		}
	}
}
