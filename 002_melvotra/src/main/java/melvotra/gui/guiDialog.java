package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import melvotra.Intl;

//==============================================================================

public class guiDialog extends JDialog implements Modifiable, Validateable {
	
	// Button Constants
	public static final int OK			= 0x1;
	public static final int APPLY		= 0x2;
	public static final int RESET		= 0x4;
	public static final int CANCEL		= 0x8;
	public static final int CLOSE		= 0x10;
	public static final int HELP		= 0x20;
	
	// Member variables
	private JPanel			d_btnPanel;
	private guiPanel		d_dialogPane;
	protected int			d_status;
	private Window			d_owner = null;
	private Vector			d_listeners = new Vector();

	private JButton			d_helpButton;
	private JButton			d_okButton;
	private JButton 		d_cancelButton;
	private JButton			d_closeButton;
	private JButton			d_resetButton;
	private JButton			d_applyButton;

	/** Indicates whether dialog size should not be less than preferred */
	private boolean d_minimumSizeEnabled = false;

	/** Indicates whether this dialog needs to be disposed after modal use */
	private boolean d_disposeAfterModal = true;

	/** Cancel listener - eats escape key and vamoose events */
	protected CancelListener d_cancelListener;
	
	/** Manages wait cursor events. */
    private final WaitCursorMgr d_waitCursorMgr;

	public guiDialog(Window owner)
	{
		this(owner, "", 0);
	}

	public guiDialog(Window owner, String title)
	{
		this(owner, title, 0);
	}
	
	public guiDialog(Window owner, String title, int buttons)
	{
		super(owner, title);
		
	    // initialize
	    init(owner, buttons);

	    // initialize wait cursor manager.
	    d_waitCursorMgr = new WaitCursorMgr(this);
	}
	
	private void init(Window owner, int buttons)
	{
		JButton button;
		
		// Save parent
		d_owner = owner;

		// Fixed size, modal by default
		setResizable(false);
		setModal(true);
		
		// Setup layout
		JPanel btnHolder = new JPanel(new FlowLayout(FlowLayout.RIGHT,0,0));
		d_btnPanel = new JPanel(new GridLayout(1,0,5,5));
		btnHolder.setBorder(BorderFactory.createEmptyBorder(6,12,11,11));
		btnHolder.add(d_btnPanel);
		
		// Install dialog Pane, parent of all fields
		d_dialogPane = new guiPanel(new BorderLayout());
		d_dialogPane.setBorder(BorderFactory.createEmptyBorder(12,12,11,11));
		getContentPane().add(d_dialogPane, BorderLayout.CENTER);
		getContentPane().add(btnHolder, BorderLayout.SOUTH);

		// cancel listener. 
		d_cancelListener = new CancelListener();

		// register escape to cancel
		getRootPane().registerKeyboardAction(
			// cancels
			d_cancelListener,
			// escape key.
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			// while the window has focus
			JComponent.WHEN_IN_FOCUSED_WINDOW);

		// self cancel if window close requested
		addWindowListener(d_cancelListener);

		// Create buttons and add to panel
		if ((buttons & APPLY) != 0)
		{
			// Buttons are laid out in this fixed order (Apply, OK, Reset, Cancel, Close, Help)
			// whatever order the caller wants.
			button = d_applyButton = new ApplyBtn(this);
			addButton(button);
			// When both APPLY and OK are requested, OK is made default afterwards and wins, so
			// Enter triggers OK.
			getRootPane().setDefaultButton(button);
		}

		if ((buttons & OK) != 0)
		{
			button = d_okButton = new OkBtn(this);
			addButton(button);
			getRootPane().setDefaultButton(button);
		}

		if ((buttons & RESET) != 0)
		{
			button = d_resetButton = new ResetBtn(this);
			addButton(button);
		}

		if ((buttons & CANCEL) != 0)
		{
			button = d_cancelButton = new CancelBtn(this);
			addButton(button);
		}
				
		if ((buttons & CLOSE) != 0)
		{
			button = d_closeButton = new CloseBtn(this);
			addButton(button);
		}

		if ((buttons & HELP) != 0)
		{
			d_helpButton = new HelpBtn(this);
			addButton(d_helpButton);
		}

		// Initial size kludge
		setSize(0,0);
	}

	/** Returns the wait cursor manager. */
	public WaitCursorMgr getWaitCursorMgr()
	{
		return(d_waitCursorMgr);
	}

	/** Indicates that a long operation is about to begin */
	public void beginWaitCursor()
	{
		d_waitCursorMgr.beginWaitCursor();
	}

	/** Indicates that a long operation is about to begin.
	 @param delay if true indicate to delay showing of cursor */
	public void beginWaitCursor(boolean delay)
	{
		d_waitCursorMgr.beginWaitCursor(delay);
	}

	/**
	 * Indicates that a long operation is about to begin.
	 */
	public void beginWaitCursor(int delay)
	{
		d_waitCursorMgr.beginWaitCursor(delay);
	}

	/** Send wait cursor end event */
	public void endWaitCursor()
	{
		d_waitCursorMgr.endWaitCursor();
	}

	public void setDialogComponent(JComponent comp)
	{
		getDialogPane().add(comp,BorderLayout.CENTER);
	}
	
	/**
	 * Allow multiple components in tabs
	 */
	public void setDialogComponents(JComponent[] panels, String[] names)
	{
		assert(panels != null && names != null);
		assert(panels.length == names.length);

		JTabbedPane tabs = new JTabbedPane();
		// Each tab wraps its panel in a left-aligned flow panel with a 12 pixel gap, so the panel
		// keeps its preferred size and does not stretch to fill the tab.
		for (int i=0; i<panels.length; i++) {
			FlowLayout layout = new FlowLayout(FlowLayout.LEFT,12,12);
			guiPanel insetPanel = new guiPanel(layout);
			insetPanel.add(panels[i]);
			tabs.add(names[i],insetPanel);
		}
		setDialogComponent(tabs);
	}
	
	/**
	 * Takes one button constant, not a combination; a combined mask returns null.
	 */
	public JButton getButton(int button)
	{
		switch (button)
		{
			case OK:
				return d_okButton;
			case APPLY:
				return d_applyButton;
			case RESET:
				return d_resetButton;
			case CANCEL:
				return d_cancelButton;
			case CLOSE:
				return d_closeButton;
			case HELP:
				return d_helpButton;
			default:
				return null;
		}
	}
	
	public void setButtons(JComponent[] buttons)
	{
		// Removes all earlier buttons, including the standard ones; the d_*Button fields still
		// refer to them, so getButton can return buttons no longer shown.
		d_btnPanel.removeAll();
		for (int i=0; i<buttons.length; i++)
		{
			addButton(buttons[i]);
		}
	}
	
	public void addButton(JComponent button)
	{
		// Every button is made at least as wide as a localized "Cancel" button, so short labels
		// keep one common width. Wider buttons are left as they are.
		JButton tmpButton = new JButton(Intl.__("Cancel"));
		Dimension minSize = tmpButton.getPreferredSize();
		if (button.getPreferredSize().getWidth() < minSize.width )
		{
			button.setPreferredSize(minSize);
		}
		d_btnPanel.add(button);
	}
	
	public guiPanel getDialogPane()
	{
		return d_dialogPane;
	}

	public void setHelpIDString(String id)
	{
		// to be implemented
	}

	/**
	 * Center dialog over its parent window, or over the screen if owner null
	 */
	public void center()
	{
		Dimension dialogSize = this.getSize();
		if (d_owner == null)
		{
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Point location = new Point(0,0);
			setLocation(location.x + screenSize.width/2 - dialogSize.width/2,
						location.y + screenSize.height/2 - dialogSize.height/2);
		} else {
			Dimension screenSize = d_owner.getSize();
			Point location = d_owner.getLocation();
			int cenX = location.x + screenSize.width/2;
			int cenY = location.y + screenSize.height/2;

			// Ensure we fit on screen
			Dimension crtSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Amount by which a dialog centred on the owner would run past the right or bottom
			// edge of the screen; taking the min with the shifted corner pulls it back inside.
			// E.g. screen 1920 wide, owner centre 1800, dialog 400: shiftX = 80, ulX = 1520
			// instead of 1600.
			int shiftX = cenX + dialogSize.width/2 - crtSize.width;
			int shiftY = cenY + dialogSize.height/2 - crtSize.height;
			int ulX = Math.min(cenX - dialogSize.width/2,
							   cenX - dialogSize.width/2 - shiftX);
			int ulY = Math.min(cenY - dialogSize.height/2,
							   cenY - dialogSize.height/2 - shiftY);
			// Clamp to 0 so the title bar never lands above or left of the screen, even when the
			// dialog is larger than the screen.
			setLocation(Math.max(0, ulX), Math.max(0, ulY));
		}
	}

	/** Size window to packed size */
	public void prepareSize()
	{
		Dimension setSize = getSize();
		// Pack only when the size was never set or minimum tracking is on; a size set earlier, for
		// instance from preferences, is put back below.
		if ( (setSize.width == 0) || (setSize.height == 0) || d_minimumSizeEnabled )
			pack();

		// don't allow the minimum size to go below the preferred size
		if ( d_minimumSizeEnabled )
			setMinimumSize( getPreferredSize() );
		
		// A size of zero in either axis counts as unset and the packed size is kept.
		if ( (setSize.width != 0) && (setSize.height != 0) )
		{
			setSize(setSize);
		}
	}
	
	/**
	 * Return location that centers dialog over its owner, or over the screen
	 * if owner null
	 */
	public Point getCenter()
	{
		Dimension dialogSize = this.getSize();
		if (d_owner == null)
		{
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Point location = new Point(0,0);
			return new Point(location.x + screenSize.width/2 - dialogSize.width/2,
							 location.y + screenSize.height/2 - dialogSize.height/2);
		}
		else
		{
			Dimension screenSize = d_owner.getSize();
			Point location = d_owner.getLocation();
			int cenX = location.x + screenSize.width/2;
			int cenY = location.y + screenSize.height/2;

			// Ensure we fit on screen
			Dimension crtSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Same on-screen correction as center(), returned instead of applied.
			int shiftX = cenX + dialogSize.width/2 - crtSize.width;
			int shiftY = cenY + dialogSize.height/2 - crtSize.height;
			int ulX = Math.min(cenX - dialogSize.width/2,
							   cenX - dialogSize.width/2 - shiftX);
			int ulY = Math.min(cenY - dialogSize.height/2,
							   cenY - dialogSize.height/2 - shiftY);
			return new Point(Math.max(0, ulX), Math.max(0, ulY));
		}
	}

	/** Shows dialog at anchor, with cancel as the default status */
	private void beginShowing(Point anchor)
	{
		// The status starts as CANCEL, so a dialog closed by any path that sets no status reports
		// CANCEL.
		d_status = CANCEL;
		setLocation(anchor);
		setVisible(true);
	}

	/** Show modeless dialog. false if already open */
	public boolean doModeless()
	{
		prepareSize();
		return doModeless(getCenter());
	}

	/** Show modeless dialog. false if already open */
	public boolean doModeless(Point anchor)
	{
		// A modeless dialog already on screen is neither moved nor reset.
		if (isVisible())
			return false;
		setModal(false);
		beginShowing(anchor);
		return true;
	}

	public int doModal()
	{
		prepareSize();
		setModal(true);
		beginShowing(getCenter());
		// Returns only once the dialog is hidden, since it is modal; by then a button or the
		// cancel listener has set the status.
		return d_status;
	}

	/** Stop processing as modal */
	protected void endModal(int status)
	{
		d_status = status;
		setVisible(false);
	}

	/** turns on flag that calls dispose when modal is closed */
	public void setDisposeAfterModal(boolean dispose)
	{
		d_disposeAfterModal = dispose;
	}

	/** Enable support for minimum size tracking based on initialization size */
	public void setMinimumSizeEnabled(boolean enabled)
	{
		if ( enabled )
			enableEvents(101L);
		else
			disableEvents(101L);
		d_minimumSizeEnabled = enabled;
	}

	/** Override to support min size */
	protected void processComponentEvent(ComponentEvent e)
	{
		// A size below the minimum is raised per axis and set back, so a drag smaller than the
		// minimum is undone once the resize is reported.
		super.processComponentEvent(e);
		Dimension d = getSize();
		Dimension minSize = getMinimumSize();
		if ( d.width < minSize.width )
			d.width = minSize.width;
		if ( d.height < minSize.height )
			d.height = minSize.height;
		setSize(d);
	}
	
	/**
	 * @return status code of last button pressed.
	 */
	public int getStatus()
	{
		return d_status;
	}
	
	public final boolean validateData()
		throws Exception
	{
		throw new Exception("No. You lose.");
	}
	/**
	 * Validates the controls of the dialog pane.
	 * Failure to validate may result in error message or focus change.
	 * @param showWarn true to show warning messages for validate failures.
	 * @param allowModify set focus, change values when possible.
	 */
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		return d_dialogPane.validateData(showWarn, allowModify);
	}		        

	/** Overriden to return dialog pane modified state */
	public boolean isModified()
	{
		return d_dialogPane.isModified();
	}
	
	/** Overriden to set dialog pane state only */
	public void setModified(boolean modified)
	{
		d_dialogPane.setModified(modified);
	}

	/** Add listener for this dialogs events */
	public void addDlgListener(DlgListener l)
	{
		d_listeners.add(l);
	}

	/** Remove listener from this dialog */
	public void removeDlgListener(DlgListener l)
	{
		d_listeners.remove(l);
	}

	/** Notify any listeners that button has been pressed */
	protected void fireButtonPressed(int button)
	{
		// Listeners are told in the order they were added; an unknown button value notifies
		// nobody.
		for (int i=0; i<d_listeners.size(); i++)
		{
			DlgListener l = (DlgListener)d_listeners.get(i);
			switch (button)
			{
			case OK:
				l.okPressed();
				break;
			case APPLY:
				l.applyPressed();
				break;
			case CANCEL:
				l.cancelPressed();
				break;
			case CLOSE:
				l.closePressed();
				break;
			case RESET:
				l.resetPressed();
				break;
			case HELP:
				l.helpPressed();
				break;
			}
		}
	}

	// Disposes the dialog when hidden if dispose after modal is set
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		// By default any hide also disposes the dialog; turn this off with
		// setDisposeAfterModal(false) to show the same dialog again.
		if (!visible && d_disposeAfterModal)
			dispose();
	}
	
	/** Use this method to follow up an invalid field outburst */
	protected boolean invalidateFld(boolean warn, boolean modify,
									guiField field, String msg)
	{
		if (warn)
		{
			showMessageBox(msg);
		}
		if (modify)
		{
			field.requestFocus();
		}
		return false; // invalid
	}

	protected void showMessageBox(String msg)
	{
		showInvalidEntryMessage(this,msg);
	}

	public static void showInvalidEntryMessage(Component parent, String message)
	{
		JOptionPane.showMessageDialog(parent,
									  message,
									  Intl.__("Invalid Entry"),
									  JOptionPane.WARNING_MESSAGE);
	}

	protected void requestFocusHack()
	{
		// Request focus once pending events have been processed
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				requestFocus();
			}
		});
	}

	/** Direct cancel listener for key or event */
	private class CancelListener
		extends WindowAdapter
		implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			cancel(true);
		}

		/**
		 * A window-close request only sets the status and notifies listeners; hiding is left to
		 * the close operation, so setVisible is not called twice.
		 */
		public void windowClosing(WindowEvent e)
		{
			cancel(false);
		}

        /**
         * The status is set before listeners run, so they see CANCEL from getStatus.
         */
        private void cancel(boolean hide)
        {
            guiDialog.this.d_status = guiDialog.CANCEL;
            guiDialog.this.fireButtonPressed(guiDialog.CANCEL);
            if (hide)
            {
                guiDialog.this.setVisible(false);
            }
		}
	}
    
    /** Validates, then closes the dialog with OK status */
	public static class OkBtn extends JButton
	{
		guiDialog d_dlg;

		public OkBtn(guiDialog dlg)
		{
			super(Intl.__("OK"));
			d_dlg = dlg;
			addActionListener(new ActionListener()
			{
					public void actionPerformed(ActionEvent e)
					{
						// OK sets the status, notifies and hides only when validation passes; on
						// failure the dialog stays open and validation may show a warning and move
						// focus.
						if (d_dlg.validateData(true,true))
						{
							d_dlg.d_status = OK;
							d_dlg.fireButtonPressed(OK);
							d_dlg.setVisible(false);
						}
					}
				});
		}
	}
    
    /** Validates and notifies listeners with APPLY status */
	public static class ApplyBtn extends JButton
	{
		guiDialog d_dlg;

		public ApplyBtn(guiDialog dlg)
		{
			super(Intl.__("Apply"));
			d_dlg = dlg;
			addActionListener(new ActionListener()
			{
					public void actionPerformed(ActionEvent e)
					{
						// Apply validates and notifies but leaves the dialog open.
						if (d_dlg.validateData(true, true))
						{
							d_dlg.d_status = APPLY;
							d_dlg.fireButtonPressed(APPLY);
						}
					}
				});
		}
	}

	public static class ResetBtn extends JButton
	{
		guiDialog d_dlg;

		public ResetBtn(guiDialog dlg)
		{
			super("Reset");
			d_dlg = dlg;
			addActionListener(new ActionListener()
			{
					public void actionPerformed(ActionEvent e)
					{
						d_dlg.fireButtonPressed(RESET);
					}
				});
		}
	}

	public static class CancelBtn extends JButton
	{
		private guiDialog d_dlg;

		public CancelBtn(guiDialog dlg)
		{
			super(Intl.__("Cancel"));
			d_dlg = dlg;
			addActionListener(d_dlg.d_cancelListener);
		}
	}

	public static class CloseBtn extends JButton
	{
		guiDialog d_dlg;

		public CloseBtn(guiDialog dlg)
		{
			super(Intl.__("Close"));
			d_dlg = dlg;
			addActionListener(new ActionListener()
			{
					public void actionPerformed(ActionEvent e)
					{
						d_dlg.d_status = CLOSE;
						d_dlg.fireButtonPressed(CLOSE);
						d_dlg.setVisible(false);
					}
				});
		}
	}

	public static class HelpBtn extends JButton
	{
		guiDialog d_dlg;

		public HelpBtn(guiDialog dlg)
		{
			super(Intl.__("Help"));
			d_dlg = dlg;
			addActionListener(new ActionListener()
			{
					public void actionPerformed(ActionEvent e)
					{
						d_dlg.fireButtonPressed(HELP);
					}
				});
		}
	}

	/**
	 * Load the x and y size from the destination x and y preferences. This
	 * allows a dialog to have it's preferred size saved and restored from the
	 * preferences.
	 *
	 * @param preferenceNameX the preference name to load the x from
	 * @param preferenceNameY the preference name to load the y from
	 */
	public void loadPreferredSize(String preferenceNameX,
								  String preferenceNameY)
	{
		if ( Application.getApp() != null )
		{
			Dimension dim = getSize();

			boolean sizeChanged = false;

			// A preference that is missing or not a number leaves that axis at its current size;
			// the size is set only if at least one axis parsed.
			String sizeXS = Application.getApp().getPreference(preferenceNameX);
			if (sizeXS != null)
			{
				try
				{
					// E.g. "640" gives width 640; "abc" throws and is ignored.
					Integer sizeX = new Integer(sizeXS);
					dim.width = sizeX.intValue();
					sizeChanged = true;
				}
				catch (Exception e)
				{
					// just accept default width, do nothing
				}
			}

			String sizeYS = Application.getApp().getPreference(preferenceNameY);
			if (sizeYS != null)
			{
				try
				{
					Integer sizeY = new Integer(sizeYS);
					dim.height = sizeY.intValue();
					sizeChanged = true;
				}
				catch (Exception e)
				{
					// just accept default height, do nothing
				}
			}

			if ( sizeChanged )
				setSize(dim);
		}
	}
	
	/**
	 * Save the current size to the x and y destination preferences. This allows
	 * a dialog to have it's preferred size saved and restored from the
	 * preferences.
	 *
	 * @param preferenceNameX the preference name to save the x to
	 * @param preferenceNameY the preference name to save the y to
	 */
	public void savePreferredSize(String preferenceNameX,
								  String preferenceNameY)
	{
		if ( Application.getApp() != null )
		{
			Dimension d = getSize();
			// Sizes are stored as decimal strings, the form loadPreferredSize reads back.
			Application.getApp().setPreference(preferenceNameX,
											   new Integer(d.width).toString());
			Application.getApp().setPreference(preferenceNameY,
											   new Integer(d.height).toString());
		}
	}
	
	// tester
	public static void main(String[] argv)
	{
		guiDialog dlg = new guiDialog(null, "hi there", guiDialog.OK);
		dlg.getDialogPane().add(new JButton("Now is the time for all good men to come to the aid of their party."));
		System.out.println(dlg.doModal());
		dlg.doModal();
		dlg.doModal();
		dlg.doModal();
	}
}

//==============================================================================
