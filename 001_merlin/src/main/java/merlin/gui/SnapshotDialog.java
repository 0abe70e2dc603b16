/*
 * Collects the output file, image size and render program for a snapshot of a ModelView, then
 * writes the image through the view's screenshot generator when the dialog is accepted. The
 * constructor creates every control and then has setInitialProperties fill them from MerlinApp
 * preferences and wire their listeners. Only after that does buildPanel lay them out. doModal runs
 * the superclass dialog and, on acceptance, calls takeShot or runPOV depending on the selected
 * radio button. takeShot writes the path, size and render type back under the same preference keys
 * that setInitialProperties reads, so the next dialog opens with the last values.
 */
package merlin.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.mv.ModelView;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.io.ExampleFileFilter;
import melvotra.util.IntVR;

/**
 * This dialog handles the settings for creating snapshots of the model view,
 * with a choice between pyrosim and povray as the render program.
 */
public class SnapshotDialog extends guiDialog {

	// preference access
	public static final String LastScreenShotAbsoluteProp = "File.lastAbs.ScreenShot";
	/**
	 * Preference keys shared by getDefaultPrefs, setInitialProperties and takeShot; width and
	 * height are stored as decimal strings and parsed with Integer when the dialog is built.
	 */
	public static final String LastScreenShotWidth = "File.screenShot.width";
	public static final String LastScreenShotHeight = "File.screenShot.height";
	/**
	 * Holds "true" when PyroSim is the chosen renderer; at startup it decides the selected radio
	 * button, the size limits and the file filters, and takeShot always stores "true".
	 */
	public static final String LastScreenShotPyroButton = "File.screenShot.pyroButton";
	public static final String POVScreenShotAntiAlias = "File.screenShot.AntiAlias";
	public static final String POVScreenShotShadows = "File.screenShot.Shadows";
	public static final String POVScreenShotPOVFile = "File.screenShot.POVFile";

	private static final String nl = System.getProperty("line.separator");

	/**
	 * Supplies the screenshot generator, which gives the size limits and writes the file, and the
	 * render component whose size the Use window size button copies.
	 */
	private final ModelView d_mv;
	/**
	 * The PyroSim choice; its selection state is what doModal tests to pick takeShot over runPOV.
	 */
	private final JRadioButton d_snapshotButton;
	private final JRadioButton d_povrayButton;
	private final JCheckBox d_antiAlias;
	private final JCheckBox d_shadows;
	private final JCheckBox d_povFile;
	private final TitleSeparator d_exportTypeTitle;
	private guiFileChooser d_filenameChooser;
	private final guiPanel d_dlgPanel;
	/**
	 * Made read-only in setInitialProperties, so its text changes only through the Browse chooser
	 * or the .ppm to .png swap; takeShot uses it as the output path.
	 */
	private final guiTextField d_filenameField;
	private final JButton d_filenameButton;
	private guiIntField d_widthField;
	private guiIntField d_heightField;
	private final JButton d_useWindowSizeButton;

	/**
	 * Extension filters for the save chooser; which ones are added depends on the render program
	 * chosen at startup and on later clicks of the PyroSim button.
	 */
	private ExampleFileFilter d_filterJpeg;
	private ExampleFileFilter d_filterPng;
	private ExampleFileFilter d_filterBmp;
	private ExampleFileFilter d_filterTiff;
	private ExampleFileFilter d_filterTarga;
	private ExampleFileFilter d_filterGif;
	private ExampleFileFilter d_filterPpm;

	// the constructor
	public SnapshotDialog(JFrame parent, ModelView mv) {
		super(parent, Intl.__("Snapshot Properties"), 9);
		d_mv = mv;
		d_dlgPanel = super.getDialogPane();
		d_dlgPanel.setLayout(new GridBagLayout());

		d_filenameField = new guiTextField("");
		d_filenameButton = new JButton(Intl.__("Browse") + "...");
		d_snapshotButton = new JRadioButton(Intl.__("PyroSim"));
		d_povrayButton = new JRadioButton(Intl.__("POV-Ray"));
		d_antiAlias = new JCheckBox(Intl.__("Anti-alias"));
		d_shadows = new JCheckBox(Intl.__("Shadows"));
		d_povFile = new JCheckBox(Intl.__("Export POV File"));
		d_exportTypeTitle = new TitleSeparator(Intl.__("Render Program"));
		d_filenameChooser = new guiFileChooser();
		d_widthField = new guiIntField();
		d_heightField = new guiIntField();
		d_useWindowSizeButton = new JButton(Intl.__("Use window size"));

		d_filterJpeg = new ExampleFileFilter("jpg", "JPEG");
		d_filterPng = new ExampleFileFilter("png", "PNG");
		d_filterBmp = new ExampleFileFilter("bmp", "BMP");
		d_filterTiff = new ExampleFileFilter("tif", "TIFF");
		d_filterTarga = new ExampleFileFilter("tga", "TARGA");
		d_filterGif = new ExampleFileFilter("gif", "GIF");
		d_filterPpm = new ExampleFileFilter("ppm", "PPM");

		// Must run after every control and filter above exists and before buildPanel, because it
		// sizes, fills and wires those same objects.
		setInitialProperties();

		d_filenameButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// Pre-selecting the current text opens the chooser on the last path; if the user
				// cancels, the field and its tooltip keep their old value.
				d_filenameChooser.setSelectedFile(new File(d_filenameField
						.getText()));
				d_filenameChooser.ensureFileIsVisible(new File(d_filenameField
						.getText()));
				if (d_filenameChooser.showSaveDialog(MerlinApp.getApp()
						.getActiveFrame()) == JFileChooser.APPROVE_OPTION) {
					String pathName = d_filenameChooser.getSelectedFile()
							.getAbsolutePath();
					d_filenameField.setText(pathName);
					d_filenameField.setToolTipText(pathName);
				}
			}
		});

		buildPanel();

	}

	/**
	 * Set default values for the snapshot preferences.
	 */
	public static void getDefaultPrefs(Properties prefs) {
		// Only these five keys get defaults, so a fresh install opens at 1024 x 768 with PyroSim
		// selected, because the stored size overrides the view size in setInitialProperties.
		prefs.setProperty(LastScreenShotWidth, "1024");
		prefs.setProperty(LastScreenShotHeight, "768");
		prefs.setProperty(LastScreenShotPyroButton, "true");
		prefs.setProperty(POVScreenShotAntiAlias, "true");
		prefs.setProperty(POVScreenShotShadows, "true");
	}

	/**
	 * When okay button is selected then it launches the snapshot or povray
	 * through the proper methods.
	 */
	public int doModal() {
		int dlgResults = super.doModal();
		// Only a result of 1 triggers rendering; any other result is returned untouched, so
		// nothing is written and no preference changes.
		if (dlgResults == 1) {
			MerlinApp.getApp().beginWaitCursor();

			if (d_snapshotButton.isSelected()) {
				takeShot();
			} else {
				runPOV();
			}

			MerlinApp.getApp().endWaitCursor();

		}

		return dlgResults;
	}

	private void buildPanel() {
		// components of the gui dialog, if needed create more and the add them
		// to the correct panel
		guiLabel fileLabel = new guiLabel(Intl.__("File") + ":");
		guiLabel sizeLabel = new guiLabel(Intl.__("Size") + ":");
		guiLabel fastHintLabel = new guiLabel(Intl
				.__("(fast, medium quality)"));
		guiLabel slowHintLabel = new guiLabel(Intl.__("(slow, high quality)"));
		guiLabel x = new guiLabel("x");

		// create the panels and add them to the dialog
		// filename panel w/ buttons added to it
		guiPanel panel1 = new guiPanel(new GridBagLayout());
		// The file row holds the label, the path field and Browse in columns 0 to 2.
		int panel1Row = 0;
		GridBagUtil.add(panel1, fileLabel, 0, panel1Row, 1, 1, 0, 0, 0, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel1, d_filenameField, 1, panel1Row, 1, 1, 0, 0, 0,
				6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel1, d_filenameButton, 2, panel1Row, 1, 1, 0, 0, 0,
				0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		// window size pane to set the width and height of the screenshot
		guiPanel panel3 = new guiPanel(new GridBagLayout());
		int p3Row = 0;
		// Pre-increment puts the size row at 1 within panel3, reading Size: width x height
		// followed by the Use window size button across columns 0 to 4.
		GridBagUtil.add(panel3, sizeLabel, 0, (p3Row = p3Row + 1), 1, 1, 0, 0,
				0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel3, d_widthField, 1, p3Row, 1, 1, 0, 0, 0, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel3, x, 2, p3Row, 1, 1, 0, 0, 0, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel3, d_heightField, 3, p3Row, 1, 1, 0, 0, 0, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel3, d_useWindowSizeButton, 4, p3Row, 1, 1, 0, 0, 0,
				0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		// export panel including pyro panel and pov panel
		guiPanel panel2 = new guiPanel(new GridBagLayout());
		int p2Row = 0;
		// Adding 0 keeps the title on row 0, where it spans both columns; each radio button then
		// shares row 1 or 2 with its speed hint.
		GridBagUtil.add(panel2, d_exportTypeTitle, 0, (p2Row = p2Row + 0), 2, 1,
				0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
				GridBagConstraints.WEST);
		GridBagUtil.add(panel2, d_snapshotButton, 0, (p2Row = p2Row + 1), 1, 1,
				0, 12, 2, 0, GridBagConstraints.NONE, 0.0, 0.0,
				GridBagConstraints.WEST);
		GridBagUtil.add(panel2, fastHintLabel, 1, p2Row, 1, 1, 0, 6, 2, 0,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel2, d_povrayButton, 0, (p2Row = p2Row + 1), 1, 1,
				0, 12, 2, 0, GridBagConstraints.NONE, 0.0, 0.0,
				GridBagConstraints.WEST);
		GridBagUtil.add(panel2, slowHintLabel, 1, p2Row, 1, 1, 0, 6, 2, 0,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		// povray options pane
		guiPanel panel4 = new guiPanel(new GridBagLayout());
		int p4Row = 0;
		GridBagUtil.add(panel4, d_antiAlias, 0, p4Row, 1, 1, 0, 24, 6, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel4, d_shadows, 1, p4Row, 1, 1, 0, 0, 6, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel4, d_povFile, 2, p4Row, 1, 1, 0, 0, 6, 0,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		// rowCount is pre-incremented, so the file panel lands on row 1 and the size panel on row
		// 2 of the dialog pane.
		int rowCount = 0;
		// adding pieces into dialog
		GridBagUtil.add(d_dlgPanel, panel1, 0, (rowCount = rowCount + 1), 1, 1,
				0, 0, 6, 0, GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
		GridBagUtil.add(d_dlgPanel, panel3, 0, (rowCount = rowCount + 1), 1, 1,
				0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0,
				GridBagConstraints.WEST);

	} // panel builder ends

	/**
	 * Fetches default values and prepares the user interface gui elements so it
	 * is ready for view when the screenshot button is pressed
	 * 
	 */
	private void setInitialProperties() {
		MerlinApp theApp = MerlinApp.getApp();

		// Filename
		int height = d_filenameField.getPreferredSize().height;
		// Keeps the preferred height but fixes the width at 200 pixels; the full path stays
		// reachable through the tooltip set below.
		d_filenameField.setPreferredSize(new Dimension(200, height));
		d_filenameField.setEditable(false);
		String lastDir = theApp.getPreference("LastDir.Open");
		String asciiFile = theApp.getPreference(LastScreenShotAbsoluteProp);

		// A stored absolute path wins; otherwise snapshot.png is placed in LastDir.Open, or in the
		// install directory when that preference is null. For example, with no stored file and
		// LastDir.Open set to /data/models, the field shows /data/models/snapshot.png.
		if (asciiFile == null || asciiFile.equals("")) {
			if (lastDir != null) {
				d_filenameField.setText(lastDir + File.separator + "snapshot.png");
			} else {
				lastDir = Application.getApp().getInstallDir();
				d_filenameField.setText(lastDir + File.separator + "snapshot.png");
			}
		} else {
			d_filenameField.setText(asciiFile);
		}
		d_filenameField.setToolTipText(d_filenameField.getText());

		// Size
		if (theApp.getBooleanPreference(LastScreenShotPyroButton)) {
			Dimension maxD = d_mv.getScreenshotGenerator().getMaximumSize();
			d_widthField.setValueRange(IntVR.between(1, maxD.width, true, true));
			d_heightField.setValueRange(IntVR.between(1, maxD.height, true, true));
		} else {
			d_widthField.setValueRange(IntVR.between(1, 5000000, true, true));
			d_heightField.setValueRange(IntVR.between(1, 5000000, true, true));
		}
		d_widthField.setColumns(5);
		d_heightField.setColumns(5);
		// The view size is filled first and then overwritten by the stored size. If either stored
		// value fails to parse, the exception skips both setValue calls and the view size stays. A
		// missing or empty preference leaves its side at 1.
		fillSizeFromView();
		try {
			int width = 1;
			int height2 = 1;
			String lastWidth = theApp.getPreference(LastScreenShotWidth);
			if (lastWidth != null && !lastWidth.equals("")) {
				width = new Integer(lastWidth).intValue();
			}
			String lastHeight = theApp.getPreference(LastScreenShotHeight);
			if (lastHeight != null && !lastHeight.equals("")) {
				height2 = new Integer(lastHeight).intValue();
			}
			d_widthField.setValue(width);
			d_heightField.setValue(height2);
		} catch (NumberFormatException ex2) {
			// ignore
		}
		// Re-reads the render component size on every click, replacing whatever is in the fields.
		d_useWindowSizeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				fillSizeFromView();
			}
		});

		// Type
		boolean snapshot = theApp
				.getBooleanPreference(LastScreenShotPyroButton);
		// The radio buttons and the three POV-Ray options all follow the stored PyroSim flag, so
		// the options are enabled only when POV-Ray is selected.
		d_snapshotButton.setSelected(snapshot);
		d_povrayButton.setSelected(!snapshot);
		// Options
		d_antiAlias.setSelected(theApp
				.getBooleanPreference(POVScreenShotAntiAlias));
		d_antiAlias.setEnabled(!snapshot);
		d_shadows.setSelected(theApp.getBooleanPreference(POVScreenShotShadows));
		d_shadows.setEnabled(!snapshot);
		d_povFile.setSelected(theApp.getBooleanPreference(POVScreenShotPOVFile));
		d_povFile.setEnabled(!snapshot);

		// The File Chooser
		d_filenameChooser.setCurrentDirectory(new File(lastDir));

		// PyroSim mode offers BMP, JPEG (jpg, jif, jpeg, jpe), PNG, TARGA (tga, targa) and TIFF
		// (tif, tiff); POV-Ray mode offers PNG, TARGA and PPM.
		if (snapshot) {
			d_filenameChooser.addChoosableFileFilter(d_filterBmp);
			d_filterJpeg.addExtension("jif");
			d_filterJpeg.addExtension("jpeg");
			d_filterJpeg.addExtension("jpe");
			d_filenameChooser.addChoosableFileFilter(d_filterJpeg);
			d_filenameChooser.addChoosableFileFilter(d_filterPng);
			d_filterTarga.addExtension("targa");
			d_filenameChooser.addChoosableFileFilter(d_filterTarga);
			d_filterTiff.addExtension("tiff");
			d_filenameChooser.addChoosableFileFilter(d_filterTiff);
		} else {
			d_filenameChooser.addChoosableFileFilter(d_filterPng);
			d_filterTarga.addExtension("targa");
			d_filenameChooser.addChoosableFileFilter(d_filterTarga);
			d_filenameChooser.addChoosableFileFilter(d_filterPpm);
		}
		// With the accept-all filter removed, the chooser lists only files matching the filters
		// added above.
		d_filenameChooser.setAcceptAllFileFilterUsed(false);

		// ButtonGroup makes the two button radio dependant
		ButtonGroup bg = new ButtonGroup();
		// Grouping makes selecting one radio button deselect the other.
		bg.add(d_snapshotButton);
		bg.add(d_povrayButton);

		// selecting pyrosim restores its file filters and size limits
		d_snapshotButton.addActionListener(new ActionListener() {
			// Runs on every click of the PyroSim button, including when it is already selected. It
			// disables the POV-Ray options, adds the PyroSim filters, removes PPM and narrows the
			// size range to the generator's maximum.
			public void actionPerformed(ActionEvent ev) {
				// disallow povray features
				d_antiAlias.setEnabled(false);
				d_shadows.setEnabled(false);
				d_povFile.setEnabled(false);

				// add pyrosim filters
				d_filenameChooser.addChoosableFileFilter(d_filterBmp);
				d_filenameChooser.addChoosableFileFilter(d_filterJpeg);
				d_filenameChooser.addChoosableFileFilter(d_filterTiff);
				// remove povray filter
				d_filenameChooser.removeChoosableFileFilter(d_filterPpm);

				// change size restriction of the size fields to the maximum
				// supported size of pyrosim
				Dimension maxD = d_mv.getScreenshotGenerator()
						.getMaximumSize();
				d_widthField.setValueRange(IntVR.between(1, maxD.width, true, true));
				d_heightField.setValueRange(IntVR.between(1, maxD.height, true,
						true));

				// switch file extension
				if (d_filenameField.getText().endsWith(".ppm")) {
					// For example /data/out.ppm becomes /data/out.png; String.replace changes
					// every occurrence of .ppm in the path.
					d_filenameField.setText(d_filenameField
							.getText()
							.replace(".ppm", ".png"));
				}
			}
		});
	}

	private void fillSizeFromView() {
		// Copies the render component's current width and height in pixels into the two fields.
		d_widthField.setValue(d_mv.getRenderComp().getWidth());
		d_heightField.setValue(d_mv.getRenderComp().getHeight());
	}

	// POV-Ray rendering is not performed
	private void runPOV() {
	}

	/**
	 * Takes the file name, the width field and the height field, writes the
	 * screenshot and stores the values as preferences.
	 */
	private boolean takeShot() {
		String fileName = d_filenameField.getText();
		// Rejects only paths with no dot anywhere. For example /data/out.png passes, while
		// /data/out shows the error and returns false before anything is written.
		if (fileName.lastIndexOf(".") < 0) {
			JOptionPane.showMessageDialog(d_dlgPanel, "Enter a file name.",
					"Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// The generator is resized to the requested width and height before writeFile is called;
		// both field values are cast to Integer.
		d_mv.getScreenshotGenerator().setSize((Integer) d_widthField.getValue(),
				(Integer) d_heightField.getValue());
		d_mv.getScreenshotGenerator().writeFile(fileName);

		MerlinApp theApp = MerlinApp.getApp();
		// Saves the path, the width and height field texts and the PyroSim flag, which
		// setInitialProperties reads back the next time the dialog is built.
		theApp.setPreference("LastDir.Open", (new File(fileName))
				.getAbsolutePath());
		theApp.setPreference(LastScreenShotAbsoluteProp, fileName);
		theApp.setPreference(LastScreenShotWidth, d_widthField.getText());
		theApp.setPreference(LastScreenShotHeight, d_heightField.getText());
		theApp.setPreference(LastScreenShotPyroButton, Boolean.TRUE.toString());
		d_mv.getRenderComp().repaint();

		return true;
	}

}
