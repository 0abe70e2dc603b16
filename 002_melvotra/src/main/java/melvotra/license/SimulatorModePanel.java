/*
 * Shows one radio button per simulator option name and records the option id the user picks. All
 * buttons share one group, so at most one is selected, and only options the license manager
 * reports as OPTION_ON are enabled. A selection updates d_mode through ModeListener, then calls
 * the modeChanged hook that subclasses can override.
 */
package melvotra.license;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;

/**
 *  Panel containing radio buttons for choosing the mode of the
 *  simulator.
 */

public class SimulatorModePanel extends guiPanel
{
    private int d_mode;
    private LicenseManager d_ck;

    public SimulatorModePanel(LicenseManager ck, int defMode)
    {
	super();

	d_ck = ck;
	// defMode becomes the mode as given; if it matches no OPTS entry, no button starts selected,
	// yet getMode still returns defMode.
	d_mode = defMode;
	final String modes[] = LicenseManager.OPT_NAMES;

	ButtonGroup bg = new ButtonGroup();
	setLayout(new GridBagLayout());
	for(int i = 0; i < modes.length; ++i)
	{
	    guiRadioButton rb;
	    // A button starts selected when the default equals its option id, even if the license
	    // check below then disables it.
	    rb = new guiRadioButton(modes[i], d_mode == LicenseManager.OPTS[i]);
	    bg.add(rb);
	    rb.addActionListener(new ModeListener(LicenseManager.OPTS[i]));

	    final int opt = d_ck.getOption(LicenseManager.OPTS[i]);
	    rb.setEnabled(opt == LicenseManager.OPTION_ON);
	    // Each button goes in column 0 at row i, in OPTS order.
	    GridBagUtil.add(this, rb, 0, i, 1, 1, 0, 0, 0, 0);
	}
	GridBagUtil.addGlue(this);
    }

    public int getMode()
    {
	return d_mode;
    }

    public void modeChanged()
    {
	// This is overridden in subclasses as needed
    }

    /**
     * Each listener holds the option id of its own button and writes that id into the panel's
     * d_mode.
     */
    class ModeListener implements ActionListener
    {
	private int i_mode;

	public ModeListener(int i)
	{
	    i_mode = i;
	}

	public void actionPerformed(ActionEvent e)
	{
	    d_mode = i_mode;
	    modeChanged();
	}
    }
}
