package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.border.Border;

import merlin.Intl;
import merlin.PathfinderLM;
import merlin.Version;

import melvotra.gui.GridBagHelper;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiURLLabel;

@SuppressWarnings("serial")
public class AboutDlg extends guiDialog {

	public AboutDlg(JFrame owner, PathfinderLM lm) {
		super(owner, Version.FULL_NAME, 1);
		
		guiPanel canvas = newCanvas(false);
		// Row spacing is set to 0, so vertical gaps come only from the struts that addEmptyRow
		// inserts.
		GridBagHelper g = new GridBagHelper(canvas, false);
		g.d_indent = 12;
		g.d_rowSpace = 0;
	
		addEmptyRow(g);

		final String build = "2011.1.1702";
		g.addIdentRow(
				Intl.__("Revision") + ":  " + build, 0
			);
		
		g.addFilledRow(new guiLabel(guiUtil.loadMerlinIcon("pathfinder_header.png")));
		
		String developedBy = Intl.__("Developed by Thunderhead Engineering Consultants, Inc.");
		guiURLLabel URLLab = init(new guiURLLabel("http://www.vendor-site.example"));
	
		String copyright = Intl.__("Copyright (c) 2011 All Rights Reserved.");
		// The license text comes from the license manager passed in, so it reflects the license
		// state at the time the dialog is built.
		String licInfo = lm.getDescription();
		Runtime rt = Runtime.getRuntime();
		// Bytes are divided by 1024 with integer division, so a limit of 268435456 bytes shows as
		// 262144KB. Both values are read once, here, and do not refresh while the dialog stays
		// open.
		String memory = Intl.__("Free Java Memory") + ":  " + (rt.freeMemory()/1024) + "KB\n" +
						Intl.__("Java Memory Limit") + ":  " + (rt.maxMemory()/1024) + "KB";

		g.indent();
		g.addFilledRow(developedBy);
		g.addFilledRow(URLLab);

		addEmptyRow(g);
		
		
		g.addFilledRow(lbl(copyright));
		g.addFilledRow(lbl(licInfo));
		
		addEmptyRow(g);	
		
		g.addFilledRow(lbl(memory));

		addEmptyRow(g);
		g.addRow(new guiLabel(melvotra.gui.guiUtil.loadTeciIcon("teci_logo.png")), 0);
		addEmptyRow(g);
		

		g.finalizeRows();
	
		getDialogPane().add(canvas, BorderLayout.CENTER);
		
		// Takes the button the base dialog already created. setButtons then puts the Disclaimer
		// and Credits buttons in front of it, and that button also becomes the default button for
		// Enter.
		final JButton OK = getButton(1);
	
	
		final JButton disclaimerBtn = new JButton(Intl.__("Disclaimer"));
		disclaimerBtn.addActionListener(new ActionListener()    { public void actionPerformed(ActionEvent e) { showDisclaimer();    } } );
		
		final JButton creditsBtn = new JButton(Intl.__("Credits"));
		creditsBtn.addActionListener(new ActionListener()    { public void actionPerformed(ActionEvent e) { showCredits();    } } );
		
		setButtons(new JComponent[]{disclaimerBtn, creditsBtn, OK});
		getRootPane().setDefaultButton(OK);

	}

	/**
	 * Creates a second dialog owned by this one and shows it with doModal. It uses a padded
	 * canvas, unlike the about canvas, which has no padding.
	 */
	private void showCredits() {
		guiDialog creditsDlg = new guiDialog(this, Intl.__("Credits"), 1);
		guiPanel creditsCanvas = newCanvas(true);
		GridBagHelper g = new GridBagHelper(creditsCanvas, false);
		g.d_rowSpace = 0;
		
		String libsCredit = 	Intl.__("Pathfinder uses the following open source libraries:\n") +
								"        FreeImage v3.11.0\n" +
								"        ImageInfo v1.1\n" + 
								"        FreeType v2.2.1\n" +
								"        FTGL v2.15\n" +
								"        wxWidgets v2.8.3";
		
		
		String aXYZCredit = Intl.__("Pathfinder uses 3D models and animations from aXYZ design.");
		g.addFilledRow(lbl(libsCredit));
		
		addEmptyRow(g);
		
		g.addFilledRow(lbl(aXYZCredit));
		g.addIdentRow(new guiLabel(guiUtil.loadMerlinIcon("axyz_logo32.png")));
		
		g.finalizeRows();
		creditsDlg.getDialogPane().add(creditsCanvas, BorderLayout.CENTER);
		creditsDlg.doModal();
	}

	private void showDisclaimer() {
		JOptionPane.showMessageDialog(this, 
			Intl.__("Thunderhead Engineering makes no warranty, expressed or implied, to \n") +
			Intl.__("users of Pathfinder, and accepts no responsibility for its use. Users of Pathfinder\n") +
			Intl.__("assume sole responsibility under Federal law for determining the appropriateness\n") +
			Intl.__("of its use in any particular application, for any conclusions drawn from the\n") +
			Intl.__("results of its use, and for any actions taken or not taken as a result of\n") +
			Intl.__("analyses performed using these tools."),

			Intl.__("Disclaimer"),
			JOptionPane.INFORMATION_MESSAGE
			);
	}

	/**
	 * Inserts a fixed 12-pixel vertical strut as its own row.
	 */
	private static void addEmptyRow(GridBagHelper g) {
		final Component box = Box.createVerticalStrut(12);
		g.addRow(box, 0);
	}
	
	private static JComponent lbl(String text) {
		MultiLineLabel ctl = init(new MultiLineLabel(text));
		ctl.setColumns(50);
		return ctl;
	}
	
	private static <T extends Component> T init(T ctl) {
		// An alpha of 0 makes the colour fully transparent whatever its RGB values are.
		final Color TRANSPARENT = new Color(1.0f, 1.0f, 1.0f, 0.0f);
		ctl.setBackground(TRANSPARENT);
		return ctl;
	}


	/**
	 * With padding, a 6-pixel empty border sits inside the black line border. Without padding,
	 * only the line border is set.
	 */
	private static guiPanel newCanvas(boolean withPadding) {
		guiPanel canvas = new guiPanel();
		canvas.setBackground(Color.WHITE);
		final Border BD = BorderFactory.createLineBorder(Color.BLACK);
		Border bd = BD;
		if(withPadding) bd = BorderFactory.createCompoundBorder(bd, BorderFactory.createEmptyBorder(6,6,6,6));
		canvas.setBorder(bd);
		return canvas;
	}
}
