package merlin.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;

/**
 * Help > About: the dialog is built from the licence manager's description, shows the header
 * and logo images and offers Disclaimer, Credits and OK.
 */
public class AboutDlgTest
{
	@Test
	public void aboutDialogIsBuilt() throws Exception
	{
		final MerlinApp app = AppFixture.app();
		final List<String> buttons = new ArrayList<String>();
		// A one-element array, so the anonymous Runnable can raise the count that the test reads
		// after onEdt returns.
		final int[] icons = new int[1];
		AppFixture.onEdt(new Runnable() { public void run() {
			// The dialog is disposed as soon as it is read, so it leaves no window behind for
			// later tests.
			AboutDlg dlg = new AboutDlg(app.getMainFrame(), app.getLicenseMgr());
			collect(dlg.getContentPane(), buttons, icons);
			dlg.dispose();
		} });
		assertTrue(buttons.toString(), buttons.containsAll(java.util.Arrays.asList("Disclaimer", "Credits", "OK")));
		// the header image and the maker's logo
		assertEquals(2, icons[0]);
	}

	/**
	 * Walks the component tree depth first. Only visible buttons are listed, and any label that
	 * carries an icon is counted, at any depth.
	 */
	private static void collect(Container c, List<String> buttons, int[] icons)
	{
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && k.isVisible())
				buttons.add(((AbstractButton)k).getText());
			if (k instanceof JLabel && ((JLabel)k).getIcon() != null)
				++icons[0];
			if (k instanceof Container)
				collect((Container)k, buttons, icons);
		}
	}
}
