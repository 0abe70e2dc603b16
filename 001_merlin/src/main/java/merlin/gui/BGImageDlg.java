/*
 * Builds a background-image setup dialog that walks the user through choosing an image file,
 * clicking an anchor point on the image and typing its model coordinates, then clicking two points
 * A and B and entering their model distance (and optionally an angle), with an opacity slider
 * alongside. Every setting lives in one BGImageBuilder, which both the dialog and its ImageEditor
 * preview observe. Fields and mouse tools write into the builder, and its change keys come back
 * through update() to refresh fields, redraw the preview and advance the step sequence. The
 * IntermediateGraphicsXfer is acquired in the constructor and released in dispose. After an OK
 * result, getImage moves the preview display into it and returns the builder's state as a BGImage.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.image.BGImage;
import merlin.mv.MerlinColors;
import merlin.mv.displays.ImageDisplay;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.Util2D;
import melvotra.gui.Command;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.Utils;
import melvotra.gui.Validateable;
import melvotra.gui.colorscheme.ColorChangedEvent;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiAction;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiStatusBar;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.guiTFWithButton;
import melvotra.gui.guiUnitDoubleField;
import melvotra.gui.guiValueField;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.image.Image;
import melvotra.image.ImageManager;
import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.scene3d.IntermediateGraphicsXfer;
import melvotra.scene3d.nativebuffered.AxesScene;
import melvotra.scene3d.nativebuffered.BasicRenderer;
import melvotra.scene3d.nativebuffered.BoundsCalculator;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.ClearableBackground;
import melvotra.scene3d.nativebuffered.ILayer;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.Object3D;
import melvotra.scene3d.nativebuffered.OriginDisp;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.SceneLayout;
import melvotra.scene3d.nativebuffered.TextRenderer;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.DragFunc;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.IToolFunction;
import melvotra.scene3d.navtools.ZoomBoxFunc;
import melvotra.scene3d.navtools.ZoomFunc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.DoubleVR;
import melvotra.util.Global;
import melvotra.util.IntVR;
import melvotra.util.Keyable;

/**
 * Observes d_builder, so each property change, whether it comes from a text field or from a mouse
 * tool in the editor, comes back through update() and is reflected in the controls.
 */
public class BGImageDlg extends guiDialog implements Observer {	

	/**
	 * Shared with d_imageEditor, which holds the same builder, so this object is the one place
	 * where the image, the points, the scale and the opacity are held while the dialog is open.
	 */
	private final BGImageBuilder d_builder;
	/**
	 * Acquired in the constructor and released in dispose; getImage registers the preview display
	 * in it.
	 */
	private IntermediateGraphicsXfer d_igx;
	
	private guiPanel d_imgFilenamePanel;
	private JLabel d_imgFilenameTitle;
	private guiTFWithButton d_imgFilename;
	/**
	 * True while the filename field carries the red error border; pickNewImageFile relies on it to
	 * know that the border is a CompoundBorder whose inner part is the original border.
	 */
	private boolean d_imgError;
	
	private guiPanel d_anchorPanel;
	private JLabel d_anchorTitle;
	private MultiLineLabel d_anchorDesc;
	
	private guiUnitDoubleField d_modelX;
	private guiUnitDoubleField d_modelY;
	private guiUnitDoubleField d_modelZ;

	private guiPanel d_scalePanel;
	private JLabel d_scaleTitle;
	private MultiLineLabel d_scaleDesc;
	
	private guiUnitDoubleField d_distAB;
	private guiCheckBox d_abAngleCB;
	private guiUnitDoubleField d_abAngle;
	
	private guiPanel d_imagePanel;
	private ImageEditor d_imageEditor;
	private JSlider d_opacitySlider;
	private guiIntField d_opacityField;
	
	private final IRenderSurface d_parent;
	
	/**
	 * Steps numbered in the order the user fills the dialog: image, anchor on image, anchor in
	 * model, point A, point B, distance; stepCompleted switches on them.
	 */
	private static final int STEP_IMAGE_SPECIFIED = 0;
	private static final int STEP_ANCHOR_IMAGE_SET = 1;
	private static final int STEP_ANCHOR_MODEL_SET = 2;
	private static final int STEP_SCALE_POINTA_SET = 3;
	private static final int STEP_SCALE_POINTB_SET = 4;	
	private static final int STEP_SCALE_DISTAB_SET = 5;
	
	/**
	 * Preference keys under which doModal restores the dialog size before showing it and saves it
	 * afterwards.
	 */
	public static final String LastDlgWidthPref = "BGImageDlg.BGImageDlg.LastWidth";
	public static final String LastDlgHeightPref = "BGImageDlg.BGImageDlg.LastHeight";
	
	/**
	 * Order matters here: the builder and the editor must exist before the panels are built,
	 * because buildDialogPanel reads the editor's tool buttons, and setImage(null) runs last so
	 * every step control starts disabled until a file is chosen.
	 */
	public BGImageDlg(JFrame parent, IRenderSurface parentComp, MerlinColors colors, IntermediateGraphicsXfer igx) {
		super(parent, Intl.__("Configure Background Image"), 9);
		// Held for the dialog's lifetime and released in dispose.
		igx.acquire();
		this.d_igx = igx;
		this.d_builder = new BGImageBuilder();
		d_builder.addWeakObserver(this);
		MerlinApp.getApp();
		d_parent = parentComp;
		d_imageEditor = new ImageEditor(colors, d_parent, d_builder);
		// Gives the preview a starting size; pack() and setMinimumSize below then make the packed
		// size the smallest the dialog may shrink to.
		d_imageEditor.getRenderComp().setPreferredSize(new Dimension(600,400));
		
		// Range 0 to 100 starting at 100, matching the builder's default opacity of 1.0.
		d_opacitySlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
		// Accepts 0 to 100, the same range as the slider, so any valid typed value can be mirrored
		// onto it.
		d_opacityField = new guiIntField(100, IntVR.between(0, 100, true, true));
		d_opacityField.setColumns(3);
		d_opacityField.setHorizontalAlignment(JTextField.RIGHT);
		
		Container pane = getDialogPane();
		
		final int MarginLG = 11;
		
		pane.setLayout(new GridBagLayout());
		// The file chooser row spans both columns of row 1; in row 2 the step panel fills only
		// vertically while the image preview takes all extra width and height.
		GridBagUtil.add(pane, buildFileChooserPanel(), 1, 1, 2, 1, MarginLG, MarginLG, 0, MarginLG, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.NORTHWEST);
		GridBagUtil.add(pane, buildDialogPanel(), 1, 2, 1, 1, MarginLG, MarginLG, 0, 0, GridBagConstraints.VERTICAL, 0.0, 1.0, GridBagConstraints.NORTHWEST);
		GridBagUtil.add(pane, buildImagePanel(), 2, 2, 1, 1, MarginLG, MarginLG, 0, MarginLG, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTHWEST);
		
		// Field to slider: a valid typed percentage moves the slider, whose change listener then
		// pushes the opacity into the builder, so only one listener writes opacity.
		d_opacityField.getDocument().addDocumentListener(new DocumentListener() {
			
			private void update() {
				// Partial or out-of-range text leaves the slider where it is, which lets the user
				// clear the field and retype.
				if (!d_opacityField.validateData(false, false))
					return ;
				int opacityInt = ((Integer)d_opacityField.getValue()).intValue();
				
				d_opacitySlider.setValue(opacityInt);
			}
			
			@Override
			public void changedUpdate(DocumentEvent arg0) {
				update();
			}

			@Override
			public void insertUpdate(DocumentEvent arg0) {
				update();
			}

			@Override
			public void removeUpdate(DocumentEvent arg0) {
				update();
			}
		});
		
		// Slider to field and builder: the value is divided by the slider maximum, so 40 becomes
		// 0.4f. Writing the field echoes back through the document listener as the same slider
		// value, which the slider model ignores because nothing changed, so the loop stops.
		d_opacitySlider.addChangeListener(new ChangeListener() {	
			@Override
			public void stateChanged(ChangeEvent arg0) {
				int newValInt = d_opacitySlider.getValue();
				
				d_opacityField.setValue(newValInt);
				float opacity = newValInt / (float)d_opacitySlider.getMaximum();
				
				d_builder.setOpacity(opacity);
			}
		});
		
		// Keeps the dialog alive after the modal loop so the caller can still call getImage after
		// OK; doModal disposes it itself for any other result.
		setDisposeAfterModal(false);
		setResizable(true);
		setMinimumSizeEnabled(true);
		pack();		
		// Locks in the packed layout as the minimum, so the step text and the preview cannot be
		// squeezed below their preferred sizes.
		setMinimumSize(getPreferredSize());
		
		// Resets the builder to its defaults and disables the anchor, scale and OK controls until
		// an image is loaded.
		this.setImage(null);
	}
	
	private guiPanel buildFileChooserPanel() {
		guiPanel root = new guiPanel();
		root.setLayout(new GridBagLayout());
		
		int row = 1;
		
		// image filename, with button to browse for image filename
		
		d_imgFilenameTitle = new JLabel(Intl.__("1. Choose image file:"));
		
		d_imgFilenameTitle.setFont(new Font("Sans Serif", Font.BOLD, 11));
		d_imgFilename = new guiTFWithButton();
		d_imgFilename.setButtonCommand(getBrowseImageCmd());
		// Typing a path and leaving the field loads it. A path that does not exist wraps the
		// current border in a red line; the d_imgError guard ensures it is wrapped only once,
		// however many times the user leaves the field with a bad path.
		d_imgFilename.getTextField().addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent arg0) {
			}

			public void focusLost(FocusEvent arg0) {
				
				String val = d_imgFilename.getTextField().getText();
				
				File f = new File(val);
				
				if (!f.exists()) {
					if (!d_imgError) {
						d_imgError = true;
						Border origBorder = d_imgFilename.getTextField().getBorder();
						Border redBorder = BorderFactory.createLineBorder(Color.RED);
						// The original border becomes the inner part of the compound border, which
						// is what pickNewImageFile unwraps to restore it.
						Border margin = origBorder;
						Border compoundBorder = BorderFactory.createCompoundBorder(redBorder, margin);
						d_imgFilename.getTextField().setBorder(compoundBorder);
					}
					
					// A missing file is only reported on standard output; the builder keeps its
					// previous image.
					System.out.println("Image file not found: " + val);
				}
				else {
					// pickNewImageFile clears the red border first and then loads the file only if
					// it differs from the current one.
					pickNewImageFile(val);
				}				
				
			}
			
		});
		
		final int MarginLG = 11;
		
		GridBagUtil.add(root, d_imgFilenameTitle, 1, row, 1, 1, 0, 0, 0, MarginLG, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(root, d_imgFilename, 2, row, 1, 1, 0, 0, 0, MarginLG, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
		
		this.d_imgFilenamePanel = root;
		
		return root;
	}

	
	/**
	 * Builds step 2 (anchor) and step 3 (scale) as two stacked sub-panels and wires each input
	 * field to the builder through FldListener instances, which commit on Enter or on focus loss.
	 */
	private guiPanel buildDialogPanel() {
		guiPanel root = new guiPanel();
		root.setLayout(new GridBagLayout());
		
		d_anchorPanel = new guiPanel(new GridBagLayout());
		int arow = 1;
		d_anchorTitle = new JLabel(Intl.__("2. Set Anchor Point:"));
		d_anchorTitle.setFont(new Font("Sans Serif", Font.BOLD, 11));
		GridBagUtil.add(d_anchorPanel, d_anchorTitle, 1, arow++, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.NORTHWEST);
		// The instructions quote the anchor tool button's own label, so the text always names the
		// button the user actually sees.
		d_anchorDesc = new MultiLineLabel(String.format(Intl.__("The Anchor Point is a reference point that determines where to place the image in the model.  To set it, make sure the button, \"%s,\" is selected below, and click on the image at the desired anchor location.  Then enter the coordinates for the corresponding point in the model."), d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAnchorTool()).getText()));
		GridBagUtil.add(d_anchorPanel, d_anchorDesc, 1, arow++, 2, 1, 6, 11, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.NORTHWEST);
		
		GridBagUtil.add(d_anchorPanel, d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAnchorTool()), 1, arow++, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		
		// Default of 0 m matches the builder's default anchor of (0, 0, 0) m.
		this.d_modelX = new MerlinUDF(0.0, SI.METER);
		this.d_modelY = new MerlinUDF(0.0, SI.METER);
		this.d_modelZ = new MerlinUDF(0.0, SI.METER);
		
		// Limited to values above zero, with 1 m matching the builder's default; a zero separation
		// between A and B could not define a scale.
		this.d_distAB = new MerlinUDF(1.0, DoubleVR.above(0.0, false), SI.METER);
		this.d_abAngleCB = new guiCheckBox(Intl.__("A->B angle:"));
		this.d_abAngle = new guiUnitDoubleField(0.0, NonSI.DEGREE_ANGLE);
		// Registers an alias pairing null with empty text; updateABAngleFromProps sets null here
		// whenever A or B is missing.
		this.d_abAngle.aliasValue(null, new String[] { "" });

		
		guiValueField[] modelFlds = new guiValueField[] { d_modelX, d_modelY, d_modelZ};
		
		// The FldListener is not kept in a variable; it stays alive because its constructor adds
		// it as a key and focus listener on the field.
		new FldListener((guiValueField)d_distAB) {
			protected void updateToProps() {
				d_builder.setABDistModel((UnitDouble)d_distAB.getValue());				
			}			
		};
		
		// The angle reaches the builder only while the override box is ticked. Otherwise the field
		// just shows the angle derived from A and B, and the builder keeps null, meaning the angle
		// is derived.
		new FldListener((guiValueField)d_abAngle) {
			protected void updateToProps() {
				if (d_abAngleCB.isSelected())
					d_builder.setABAngle((UnitDouble)d_abAngle.getValue());
			}			
		};
		
		// The three fields are checked as one group: all three must validate before a single
		// UnitPoint3D is written, so a bad Y value also holds back a new X or Z.
		new FldListener(modelFlds) {
			protected void updateToProps() {
				d_builder.setAnchorModel(new UnitPoint3D((UnitDouble)d_modelX.getValue(), (UnitDouble)d_modelY.getValue(), (UnitDouble)d_modelZ.getValue()));				
			}			
		};
		
		final int MarginSM = 6;
		final int MarginLG = 11;
		
		GridBagUtil.add(d_anchorPanel, new ComponentPair(new JLabel(Intl.__("Model X:")), d_modelX, true), 1, arow++, 1, 1, MarginSM, 12, 0, 0, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.NORTHWEST);
		GridBagUtil.add(d_anchorPanel, new ComponentPair(new JLabel(Intl.__("Model Y:")), d_modelY, true), 1, arow++, 1, 1, MarginSM, 12, 0, 0, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.NORTHWEST);
		GridBagUtil.add(d_anchorPanel, new ComponentPair(new JLabel(Intl.__("Model Z:")), d_modelZ, true), 1, arow++, 1, 1, MarginSM, 12, 0, 0, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.NORTHWEST);
		
		d_scalePanel = new guiPanel(new GridBagLayout());
		int brow = 1;
		
		d_scaleTitle = new JLabel(Intl.__("3. Set Scale:"));
		d_scaleTitle.setFont(new Font("Sans Serif", Font.BOLD, 11));
		GridBagUtil.add(d_scalePanel, d_scaleTitle, 1, brow++, 1, 1, MarginLG, 0, 0, 0);
		d_scaleDesc = new MultiLineLabel(Intl.__("The Scale determines how big the image will appear in the model.  To set the scale, find two points in the image that are a known distance apart, and use the buttons, \"Choose Point A\" and \"Choose Point B\" to set the two points.  Then specify their separation in model coordinates below."));
		GridBagUtil.add(d_scalePanel, d_scaleDesc, 1, brow++, 2, 1, MarginSM, 11, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.NORTHWEST);
		
		guiPanel abPanel = new guiPanel(new GridBagLayout());
		GridBagUtil.add(abPanel, d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAPointTool()), 0, 0, 1, 1, MarginSM, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(d_scalePanel, abPanel, 1, brow++, 2, 1, MarginSM, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.NORTHWEST);		
		GridBagUtil.add(d_scalePanel, d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()), 1, brow++, 1, 1, MarginSM, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(d_scalePanel, new ComponentPair(new JLabel(Intl.__("Dist. A to B:")), d_distAB, true), 1, brow++, 1, 1, MarginSM, 12, 0, 0, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.NORTHWEST);
		
		// Links the angle field to the checkbox; stepCompleted and setImage also set its enabled
		// state from isSelected.
		LinkStatus.link(d_abAngleCB, new Component[] { d_abAngle });
		GridBagUtil.add(d_scalePanel, new ComponentPair(d_abAngleCB, d_abAngle, true), 1, brow, 1, 1, MarginSM, 12, 0, 0, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.NORTHWEST);

		// Unticking first refills the field with the angle derived from A and B and then clears
		// the builder's angle to null, so the transform goes back to deriving it. Ticking only
		// moves focus so the user can type an override.
		d_abAngleCB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (!d_abAngleCB.isSelected()) {
					updateABAngleFromProps();
					d_builder.setABAngle(null);
				}
				else
					d_abAngle.requestFocus();
			}			
		});
		
		
		int row = 1;
		
		GridBagUtil.add(root, d_anchorPanel, 1, row++, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.NORTHWEST);
		GridBagUtil.add(root, d_scalePanel, 1, row++, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.NORTHWEST);
		
		// Glue in a far-off row takes all vertical slack, which keeps both step panels pinned to
		// the top.
		GridBagUtil.add(root, Box.createVerticalGlue(), 1, 99, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTHWEST);
		
		return root;
	}
	
	/**
	 * Lays out the preview with the editor's pan and zoom toolbar on top, the render surface in
	 * the centre and the status bar below, all inside a black line border, with the opacity
	 * slider, field and percent label in a row underneath.
	 */
	private guiPanel buildImagePanel() {
		d_imagePanel = new guiPanel(new BorderLayout());

		guiPanel panel2 = new guiPanel();
		panel2.setLayout(new BorderLayout());

		panel2.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		
		
		guiPanel editorPanel = new guiPanel(new BorderLayout());
		editorPanel.add(d_imageEditor.getEditToolbar(), BorderLayout.NORTH);
		editorPanel.add(d_imageEditor.getRenderComp(), BorderLayout.CENTER);
		
		guiPanel statusPanel = new guiPanel(new BorderLayout());
		statusPanel.add(d_imageEditor.getStatusBar(), BorderLayout.SOUTH);
		
		panel2.add(editorPanel, BorderLayout.CENTER);
		panel2.add(statusPanel, BorderLayout.SOUTH);
		
		int row = 0;
		
		guiPanel sliderPanel = new guiPanel(new GridBagLayout());
		GridBagUtil.add(sliderPanel, new guiLabel(Intl.__("Image Brightness (Opacity)") + ": "), 0, row, 1, 1, 6, 6, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(sliderPanel, this.d_opacitySlider, 1, row, 1, 1, 6, 0, 0, 6, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(sliderPanel, this.d_opacityField, 2, row, 1, 1, 6, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(sliderPanel, new guiLabel("%"), 3, row, 1, 1, 6, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		
		d_imagePanel.add(panel2, BorderLayout.CENTER);
		d_imagePanel.add(sliderPanel, BorderLayout.SOUTH);
		
		return d_imagePanel;
	}
	
	/**
	 * Runs after each builder notification and asks aPropChanged which keys changed. The step
	 * checks are if/else chains, so a single notification advances at most one point step and at
	 * most one of the distance refresh and the image step.
	 */
	public void update(Observable s, Object o) {
		if (d_builder.aPropChanged(BGImageBuilder.IMAGE_CHANGED))
			d_imgFilename.getTextField().setText(d_builder.getName());
		// The derived angle is refreshed only while no explicit angle is stored, so moving A or B
		// never overwrites a typed override.
		if (d_builder.aPropChanged(BGImageBuilder.A_CHANGED, BGImageBuilder.B_CHANGED) && d_builder.getABAngle() == null)
			updateABAngleFromProps();
		if (d_builder.aPropChanged(BGImageBuilder.AB_ANGLE_CHANGED)) {
			UnitDouble newAngle = d_builder.getABAngle();
			// The checkbox mirrors whether an explicit angle exists; null means the angle is
			// derived from A and B.
			d_abAngleCB.setSelected(newAngle != null);
			
			if (newAngle != null)
				d_abAngle.setValue(newAngle);
			else
				updateABAngleFromProps();
		}
		if (d_builder.aPropChanged(BGImageBuilder.ANCHOR_MODEL_CHANGED)) {
			UnitPoint3D upt = d_builder.getAnchorModel();
			
			d_modelX.setValue(upt.xu());
			d_modelY.setValue(upt.yu());
			d_modelZ.setValue(upt.zu());
		}
		if (d_builder.aPropChanged(BGImageBuilder.OPACITY_CHANGED))
			d_opacityField.setValue(Math.round(d_builder.getOpacity() * 100));
		// Committed flags are true only after a mouse release, so dragging a point around does not
		// move the wizard on.
		if (d_builder.aPropChanged(BGImageBuilder.ANCHOR_IMAGE_CHANGED) && d_builder.isAnchorImageCommitted()) {
			stepCompleted(STEP_ANCHOR_IMAGE_SET);
		}
		else if (d_builder.aPropChanged(BGImageBuilder.B_CHANGED) && d_builder.isBCommitted()) {
			stepCompleted(STEP_SCALE_POINTB_SET);
		}
		else if (d_builder.aPropChanged(BGImageBuilder.A_CHANGED) && d_builder.isACommitted()) {
			stepCompleted(STEP_SCALE_POINTA_SET);
		}
		if (d_builder.aPropChanged(BGImageBuilder.AB_DIST_CHANGED))
			d_distAB.setValue(d_builder.getDistABModel());
		else if (d_builder.aPropChanged(BGImageBuilder.IMAGE_CHANGED) && d_builder.getImage() != null) {
			// initialize the dialog
			stepCompleted(STEP_IMAGE_SPECIFIED);
		}
	}
	
	/**
	 * Derives the A to B direction as the angle between the vector from A to B and the +X axis (1,
	 * 0), then converts it from radians to degrees. For example, A = (0, 0) and B = (3, 0) lie
	 * along +X and give 0 degrees. If either point is missing the field is cleared.
	 */
	private void updateABAngleFromProps() {
		Point2d a = d_builder.getAImage();
		Point2d b = d_builder.getBImage();
		
		if (a != null && b != null) {
			Vector2d ab = Util2D.vectorN(a, b);
			Vector2d ref = new Vector2d(1, 0);
			double abAngle = Util2D.angle(ref, ab);
			d_abAngle.setValue(new UnitDouble(abAngle, SI.RADIAN).convert(NonSI.DEGREE_ANGLE));
		}
		else
			d_abAngle.setValue(null);		
	}
	
	/**
	 * Advances the wizard for a new image only: each completed step enables and selects the tool
	 * or field for the next step. When an existing BGImage is being edited, setImage has already
	 * enabled everything, so focus is left alone.
	 */
	private void stepCompleted(int step) {
		if (!d_builder.isNew())	// the dialog is already initialized
			return ;
		
		switch (step) {
		case STEP_IMAGE_SPECIFIED:
			// Highlights the anchor instructions in blue and hands the mouse to the anchor tool so
			// the next click on the image places the anchor.
			showPanel(d_anchorPanel, true);
			d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAnchorTool()).setEnabled(true);
			d_imageEditor.getToolManager().setCurrentTool(d_imageEditor.getAnchorTool());
			d_modelX.setEnabled(true);
			d_modelY.setEnabled(true);
			d_modelZ.setEnabled(true);
			d_modelX.requestFocus();
			break;
			
		case STEP_ANCHOR_IMAGE_SET:
			d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAPointTool()).setEnabled(true);
			d_imageEditor.getToolManager().setCurrentTool(d_imageEditor.getAPointTool());
			break;

		// Enables point B and selects its tool, focusing the button so the next click on the image
		// sets B.
		case STEP_SCALE_POINTA_SET:
			d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()).setEnabled(true);
			d_imageEditor.getToolManager().setCurrentTool(d_imageEditor.getBPointTool());
			d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()).requestFocus();
			break;

		// Once B is placed, the distance, the angle override and OK (button index 1) become
		// usable; the angle field follows the checkbox.
		case STEP_SCALE_POINTB_SET:
			d_distAB.setEnabled(true);
			d_distAB.requestFocus();
			d_abAngleCB.setEnabled(true);
			d_abAngle.setEnabled(d_abAngleCB.isSelected());
			getButton(1).setEnabled(true);
			break;
		}
	}
	

	/**
	 * Recolours the section titles so that the section given in p is blue and the others are
	 * black. The file section has no description label, so only its title changes. A call with
	 * toFocus false, or with any other panel, changes nothing.
	 */
	private void showPanel(guiPanel p, boolean toFocus) {
		
		if (p == d_imgFilenamePanel && toFocus) {
			d_imgFilenameTitle.setForeground(Color.BLUE);
			
			d_scaleTitle.setForeground(Color.BLACK);
			d_scaleDesc.setForeground(Color.BLACK);
			
			d_anchorTitle.setForeground(Color.BLACK);
			d_anchorDesc.setForeground(Color.BLACK);
		}
		else if (p == d_anchorPanel && toFocus) {
			d_imgFilenameTitle.setForeground(Color.BLACK);
			
			d_scaleTitle.setForeground(Color.BLACK);
			d_scaleDesc.setForeground(Color.BLACK);
			
			d_anchorTitle.setForeground(Color.BLUE);
			d_anchorDesc.setForeground(Color.BLUE);
		}
		else if (p == d_scalePanel && toFocus) {
			d_imgFilenameTitle.setForeground(Color.BLACK);
			
			d_scaleTitle.setForeground(Color.BLUE);
			d_scaleDesc.setForeground(Color.BLUE);
			
			d_anchorTitle.setForeground(Color.BLACK);
			d_anchorDesc.setForeground(Color.BLACK);
		}
	}	
	

	/**
	 * Flat array alternating file extension and description, six pairs, passed to the file chooser
	 * as its filters.
	 */
	public static String[] getImageFilters() {
		return new String[] { "gif", "GIF File", "jpg", "JPEG File", "jif", "JPEG File", "jpeg", "JPEG File", "jpe", "JPEG File", "png", "PNG File"};
	}
	
	/**
	 * Wraps the standard browse command so that choosing a file also loads it. The chooser starts
	 * in the directory stored under LastDir.Open, and that preference is updated only when the
	 * load succeeds. This also means f is non-null there, because pickNewImageFile returns false
	 * for a null path.
	 */
	private Command getBrowseImageCmd() {
		final guiFileChooser chooser = guiUtil.getChooser("LastDir.Open", null, getImageFilters());
		
		final guiTFWithButton.BrowseFileCmd cmd = new guiTFWithButton.BrowseFileCmd(d_imgFilename.getTextField(), chooser) {
			public void execute() {
				super.execute();
				File f = chooser.getSelectedFile();
				
				String path = null;
				
				if (f != null)
					path = f.getAbsolutePath();
				
				if (pickNewImageFile(path))
					MerlinApp.getApp().setPreference("LastDir.Open", f.getParentFile().getAbsolutePath());
			}			
		};
		
		return cmd;
	}
	
	/**
	 * Sets the builder anchor to (0, 0, val) in val's unit; the resulting ANCHOR_MODEL_CHANGED
	 * notification makes update() rewrite all three fields, so the X and Y fields also show 0.
	 */
	public void setZLocation(UnitDouble val) {
		d_modelZ.setValue(val);
		d_builder.setAnchorModel(new UnitPoint3D(0, 0, val.getValueNoUnit(), val.getUnit()));
	}
	/**
	 * Releases the graphics transfer taken in the constructor; the nulled editor makes any later
	 * pickNewImageFile return false.
	 */
	public void dispose() {
		this.d_igx.release();
		d_imageEditor = null;
		super.dispose();
	}
	
	/**
	 * Restores the saved size before showing the dialog. Any result other than 1 disposes the
	 * dialog at once; with 1 it stays alive for getImage, and the caller is then responsible for
	 * disposing it. The size is saved in both cases.
	 */
	public int doModal() {
		loadPreferredSize(LastDlgWidthPref, LastDlgHeightPref);
		int result = super.doModal();
		
		if (result != 1)
			dispose();
		
		savePreferredSize(LastDlgWidthPref, LastDlgHeightPref);		
    	return result;
	}
	
	/**
	 * Resets the camera after layout so the preview is fitted to the render component's new width
	 * and height.
	 */
	public void pack() {
		super.pack();
		d_imageEditor.resetCamera();
	}
	
	public void setImage(String name, Image img) {
		d_builder.setImage(img, name);
	}
	
	/**
	 * Loads an existing image or, for null, the defaults into the builder. For an existing image
	 * every control is enabled at once because isNew() is false and the step sequence does not
	 * apply; for null everything past the filename is disabled.
	 */
	public void setImage(BGImage image) {			
		d_builder.load(image);
		
		if (image == null) {
			this.d_modelX.setEnabled(false);
			this.d_modelY.setEnabled(false);
			this.d_modelZ.setEnabled(false);
			d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAnchorTool()).setEnabled(false);
			d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAPointTool()).setEnabled(false);
			d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()).setEnabled(false);
			d_distAB.setEnabled(false);
			d_abAngleCB.setEnabled(false);
			d_abAngle.setEnabled(false);
			
			showPanel(d_imgFilenamePanel, true);
			getButton(1).setEnabled(false);
		}
		else {
			this.d_modelX.setEnabled(true);
			this.d_modelY.setEnabled(true);
			this.d_modelZ.setEnabled(true);
			d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAnchorTool()).setEnabled(true);
			d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAPointTool()).setEnabled(true);
			d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()).setEnabled(true);
			d_distAB.setEnabled(true);
			d_abAngleCB.setEnabled(true);
			d_abAngle.setEnabled(d_abAngleCB.isSelected());
			showPanel(d_imgFilenamePanel, true);
			getButton(1).setEnabled(true);
		}
	}
	
	/**
	 * Any graphics already registered under the builder's current name are removed before the
	 * editor registers its preview display under that file name; then save() writes the builder
	 * state into a BGImage.
	 */
	public BGImage getImage() {		
		// this is tricky -- we have to take the image we construct intermediately
		// to construct the intermediate graphics and "transfer" it into the actual
		// registered graphics in the main app
		// since we have to deal with fairly rare cancellations, its a bit too messy
		// to do the whole BGImage allocation, deallocation thing for this in each
		// display
		
		if (d_builder.getImage() != null) {
			d_igx.unregisterGraphics(d_builder.getName());
		}
		
		d_imageEditor.registerGraphics(d_igx);

		return d_builder.save();		
	}
	
	/**
	 * Returns true only when the path names an existing file that differs from the current one and
	 * ImageManager loads it; only then is the builder's image replaced. Picking the file already
	 * shown returns false and leaves the builder untouched. If the current file does not exist on
	 * disk, any existing pick counts as a change.
	 */
	private boolean pickNewImageFile(String val) {
		
		if (d_imgError) {
			Border origBorder = d_imgFilename.getTextField().getBorder();
			// d_imgError is set only after the focus handler has wrapped the border in a
			// CompoundBorder, so the inner border is the original one.
			d_imgFilename.getTextField().setBorder(((CompoundBorder)origBorder).getInsideBorder());
			d_imgError = false;
		}
		
		// After dispose the editor is null and nothing more is loaded.
		if (val == null || d_imageEditor == null)
			return false;
		
		// only load the image if it differs from the current file
		File f = new File(val);
		File origFile = new File(d_builder.getName());
		
		if (!f.exists())
			return false;
		
		boolean fileChanged = !origFile.exists() || !origFile.equals(f);
		
		boolean imgValid = fileChanged;				
		
		if (imgValid) {
			System.out.println("Picked file: " + val);
			Image img = loadImage(this, val);
			
			if (img != null) {
				d_builder.setImage(img, val);
				return true;
			}
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Returns the image from ImageManager, or shows an error dialog over selCtrl and returns null
	 * when the path cannot be opened. It is static, so code outside this dialog can call it with
	 * its own parent component.
	 */
	public static Image loadImage(Component selCtrl, String val) {
		Image img = ImageManager.getImage(val);
		
		Image result = null;
		
		if (img == null) {
			// error				
			JOptionPane.showMessageDialog(selCtrl, String.format(Intl.__("Error opening file %s"), val), Intl.__("Invalid Image File"), JOptionPane.ERROR_MESSAGE);
			return result;
		}
		else {											
			result = img;
		}
		
		return result;		
	}
	
	/**
	 * Holds properties of BG image being built by this dialog so the various GUI elements
	 * can be synchronized and updated
	 *
	 */
	private static class BGImageBuilder extends MerlinProps {
		/**
		 * Change keys fired by the setters; observers test them through aPropChanged.
		 */
		public static final Object IMAGE_CHANGED = "IMAGE_CHANGED";
		public static final Object A_CHANGED = "A_CHANGED";
		public static final Object B_CHANGED = "B_CHANGED";
		public static final Object AB_DIST_CHANGED = "AB_DIST_CHANGED";
		public static final Object AB_ANGLE_CHANGED = "AB_ANGLE_CHANGED";
		public static final Object ANCHOR_IMAGE_CHANGED = "ANCHOR_IMAGE_CHANGED";
		public static final Object ANCHOR_MODEL_CHANGED = "ANCHOR_MODEL_CHANGED";
		public static final Object OPACITY_CHANGED = "OPACITY_CHANGED";

		/**
		 * Non-null when an existing BGImage was loaded; isNew() tests this, and save() then
		 * updates that object instead of creating a new one.
		 */
		private BGImage d_loadedImage;
		public Image d_image;
		public String d_name;
		public Point2d d_anchorImage;
		public boolean d_anchorCommitted;
		/**
		 * Defaults: anchor at the model origin, A to B distance of 1 m, no explicit angle, full
		 * opacity.
		 */
		public UnitPoint3D d_anchorModel = new UnitPoint3D(0, 0, 0, SI.METER);
		public Point2d d_aImage;
		public boolean d_aCommitted;
		public Point2d d_bImage;
		public boolean d_bCommitted;
		public UnitDouble d_distABModel = new UnitDouble(1.0, SI.METER);
		public UnitDouble d_abAngle;
		public float d_opacity = 1.0f;
		
		public boolean isNew() {
			return d_loadedImage == null;
		}
		
		/**
		 * For null, everything is reset to defaults with the anchor at (0, 0) and uncommitted and
		 * no A or B, so the wizard starts from the first step. For an existing image the anchor, A
		 * and B are loaded as committed.
		 */
		public void load(BGImage image) {
			d_loadedImage = image;
			
			pause();
			
			if (image == null) {
				setImage(null, "");
				setAnchorImage(new Point2d(0, 0), false);
				setAnchorModel(new UnitPoint3D(0, 0, 0, SI.METER));
				setAImage(null, false);
				setBImage(null, false);
				setABDistModel(new UnitDouble(1.0, SI.METER));
				setABAngle(null);
				setOpacity(1.0f);
			}
			else {
				setImage(d_loadedImage.getImage(), d_loadedImage.getFilename());
				setAnchorImage(d_loadedImage.getAnchorImage(), true);
				setAnchorModel(d_loadedImage.getAnchorModel());
				setAImage(d_loadedImage.getAImage(), true);
				setBImage(d_loadedImage.getBImage(), true);
				setABDistModel(d_loadedImage.getDistABModel());
				setABAngle(d_loadedImage.getABAngle());
				setOpacity(d_loadedImage.getOpacity());
			}
										
			resume();			
		}
		
		/**
		 * An existing image is updated in place, so holders of that BGImage object see the new
		 * settings. Application data updates are paused around the writes.
		 */
		public BGImage save() {
			
			MerlinApp.getApp().getData().pauseUpdates();
			
			BGImage img;
			
			if (d_loadedImage == null)		
				img = new BGImage(d_name, d_image);				
			else {
				img = d_loadedImage;
				img.setImage(d_image);
				img.setFilename(d_name);
			}
			
			img.setTransformInfo(d_anchorImage, d_anchorModel, d_aImage, d_bImage, d_distABModel, d_abAngle);
			img.setOpacity(d_opacity);
			MerlinApp.getApp().getData().resumeUpdates();
			return img;
		}
		
		/**
		 * Writes the public field with the given name by reflection. The name must match a field
		 * declared here exactly; a wrong name only prints a stack trace and the change key is
		 * still fired. When lock() returns false the value is not written and nothing fires.
		 */
		private void setProperty(String name, Object val, Object changeProp) {
			if (!this.lock())
				return;
			try {
				BGImageBuilder.class.getField(name).set(this, val);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			firePropChanged(changeProp);		
			release();
		}
		
		public void setImage(Image img, String name) {
			if (!this.lock())
				return;
			d_name = name;
			d_image = img;
			firePropChanged(IMAGE_CHANGED);
			release();
		}
		
		public Image getImage() {
			return d_image;
		}
		
		public String getName() { return d_name; }
		
		public void setOpacity(float opacity) {
			// The float is boxed to Float, and Field.set unboxes it into the primitive float
			// field.
			setProperty("d_opacity", opacity, OPACITY_CHANGED);
		}
		
		public float getOpacity() {
			return d_opacity;
		}
		
		public void setAnchorModel(UnitPoint3D ump) {
			setProperty("d_anchorModel", ump, ANCHOR_MODEL_CHANGED);
		}
		
		public UnitPoint3D getAnchorModel() {
			return d_anchorModel;
		}
		
		/**
		 * Called with committed false while the mouse is pressed or dragged and with true on
		 * release; the dialog advances steps only on committed values.
		 */
		public void setAnchorImage(Point2d pt, boolean committed) {
			if (!this.lock())
				return;
			d_anchorImage = pt;
			d_anchorCommitted = committed;
			firePropChanged(ANCHOR_IMAGE_CHANGED);
			release();
		}
		
		public Point2d getAnchorImage() {
			return d_anchorImage;
		}
		
		public boolean isAnchorImageCommitted() {
			return d_anchorCommitted;
		}
		
		public void setABDistModel(UnitDouble dist) {
			setProperty("d_distABModel", dist, AB_DIST_CHANGED);
		}
		
		public UnitDouble getDistABModel() { return d_distABModel; }
		
		public void setABAngle(UnitDouble ad) {
			setProperty("d_abAngle", ad, AB_ANGLE_CHANGED);
		}
		
		public UnitDouble getABAngle() { return d_abAngle; }
	
		public void setAImage(Point2d ai, boolean committed) {
			if (!this.lock())
				return;
			d_aImage = ai;
			d_aCommitted = committed;
			firePropChanged(A_CHANGED);
			release();
		}
		
		public Point2d getAImage() { return d_aImage; }
		
		public boolean isACommitted() {
			return d_aCommitted;
		}
		
		public void setBImage(Point2d bi, boolean committed) {
			if (!this.lock())
				return;
			d_bImage = bi;
			d_bCommitted = committed;
			firePropChanged(B_CHANGED);
			release();
		}
		
		public Point2d getBImage() { return d_bImage; }
		
		public boolean isBCommitted() { return d_bCommitted; }		
	}
	
	/**
	 * Displays image and the editor modes for choosing anchor and scale points
	 *
	 */
	public static class ImageEditor implements ColorChangedListener, IToolController, Observer {
		
		private final BGImageBuilder d_builder;
		
		// rendering and layout
		private final SceneLayout d_layout = new SceneLayout(new ILayer[0]);
		private final ClearableBackground d_background = new ClearableBackground(true, true);
		private final AxesScene d_axes = new AxesScene();
		private final ModelScene d_mainScene = new ModelScene();
		private final RenderComponent d_renderComp;
		private final View d_mainView;
		private final BasicRenderer d_toolLayer = new BasicRenderer();
		private final OriginDisp d_origin = new OriginDisp();
		
		
		private final OrthoCamera d_camera;
		private final TextRenderer d_textRenderer;
		
		// colors
		private final MerlinColors d_colors;
		
		// cursor tools
		private final ToolManager d_tools;
		
		private final AnchorTool d_anchorTool;
		private final APointTool d_aPointTool;
		private final BPointTool d_bPointTool;
		private final CursorTool d_dragTool;
		private final CursorTool d_zoomTool;
		private final CursorTool d_zoomBoxTool;
		private final ToolDisplay d_toolDisplay;
		
		private final JToolBar d_editToolbar;
		private final guiStatusBar d_statusBar;
		private final guiStatusMessage d_statusMessage;
		
		private final ResetAction d_resetAction = new ResetAction();		
		
		/**
		 * Preview copy of the image with a fixed transform, rebuilt on each IMAGE_CHANGED; the
		 * user's settings move the origin marker, not this image.
		 */
		private BGImage d_tempImage;
		private ImageDisplay d_tempImageDisplay;
		
		public ColorMgr getColors() { return d_colors; }
		
		/**
		 * Indices for the anchor, A and B points; each PointTool receives one as its edit event.
		 */
		public static interface EditPointSetListener {
			public static final int EDIT_POINT_ANCHOR = 0;
			public static final int EDIT_POINT_A = 1;
			public static final int EDIT_POINT_B = 2;
			
			public void editPointSet(int pointIndex, Point2d pt);
		}
		
		public ImageEditor(MerlinColors colors, IRenderSurface parent, BGImageBuilder builder) {			
			d_builder = builder;
			d_builder.addWeakObserver(this);
			d_colors = colors;
			
			d_renderComp = new RenderComponent(parent);			
			d_mainView = new View(d_renderComp, d_mainScene);
			
			d_renderComp.setLayout(d_layout);
			
			d_mainScene.getDrawProps().setLightingEnabled(false);
			d_mainScene.forceImmediate(true);
			
			// Orthographic camera placed at z = 1 looking at the origin with +Y up, so the image
			// plane is viewed face-on.
			d_camera = new OrthoCamera(new Point3d(0.0, 0.0, 1.0), new Point3d(0.0, 0.0, 0.0), new Vector3d(0.0, 1.0, 0.0), 0.0, 2.0, 10.0);
			
			d_textRenderer = new TextRenderer();
			d_textRenderer.setFontSize(12.0f);
			d_textRenderer.setCamera(d_camera);
			d_textRenderer.setPadding(new int[]{4,4,4,4});

			d_statusBar = new guiStatusBar();
			d_statusBar.setLabelBorder(guiStatusBar.BEVEL_BORDER);
			d_statusMessage = new guiStatusMessage();
			d_statusBar.setStatusMessage(d_statusMessage);
			
			d_tools = new ToolManager(d_renderComp);
			
			d_anchorTool = new AnchorTool();
			d_tools.addTool(d_anchorTool, Intl.__("Choose Anchor Point"), "Set the Anchor Point", null);
			
			d_aPointTool = new APointTool();
			d_tools.addTool(d_aPointTool, Intl.__("Choose Point A"), "Set Point A", null);

			d_bPointTool = new BPointTool();
			d_tools.addTool(d_bPointTool, Intl.__("Choose Point B"), "Set Point B", null);
			
	        // drag tool
			DragFunc toolFunc = new DragFunc();
	        d_dragTool = new CursorTool(this, (IToolFunction)toolFunc);
	        d_tools.addTool(d_dragTool, "Drag", Intl.__("Pan View"), new ImageIcon(ClassLoader.getSystemResource("melvotra/gui/graphics/drag16.gif")));
	        
	        // zoom tool
	        ZoomFunc zoomFunc = new ZoomFunc();
	        d_zoomTool = new CursorTool(this, (IToolFunction)zoomFunc);
	        d_tools.addTool(d_zoomTool, "Zoom", Intl.__("Zoom"), 
	                new ImageIcon(ClassLoader.getSystemResource("melvotra/gui/graphics/Zoom16.gif")));
	        
	        // zoom box tool
	        ZoomBoxFunc zoomBoxFunc = new ZoomBoxFunc();
	        d_zoomBoxTool = new CursorTool(this, (IToolFunction)zoomBoxFunc);
	        d_tools.addTool(d_zoomBoxTool, "Zoom Box", Intl.__("Zoom Box"), 
	        		new ImageIcon(ClassLoader.getSystemResource("melvotra/gui/graphics/zoombox16.gif")));
	        
			// Each tool change goes through updateCurrentTool, so the new cursor tool gets the
			// view and becomes the only tool in the tool layer.
			d_tools.addToolChangeListener(new ToolManager.ToolChangeListener() {
				public void toolWillChanged(Tool old, Tool new_) {
					updateCurrentTool();
				}
			});
			
			d_toolDisplay = new ToolDisplay();
			
			// Starts in pan mode; the dialog switches to the anchor tool when an image is chosen.
			d_tools.setCurrentTool(d_dragTool);
			
			d_mainScene.setCamera(d_camera);					
			d_axes.setBaseCamera(d_camera);
			
			d_layout.addLayer(d_background);
			d_layout.addLayer(new BasicRenderer(d_mainScene));
			d_layout.addLayer(d_toolDisplay);
			d_layout.addLayer(d_axes);
			d_layout.addLayer(d_toolLayer);
			
			updateCurrentTool();
			
			// The origin marker shows where the model origin falls on the image; updateOrigin sets
			// its transform.
			d_mainScene.addRenderableObjects(Arrays.asList(d_origin));
			
			d_editToolbar = createEditToolbar();
			
	        updateColors();
		}		
		
		public ModelScene getMainScene() { return d_mainScene; };
		public QuickSaveRestoreLayer getQSRLayer() { return null; }
		public Component getRenderComp() { return d_renderComp; }
		public guiStatusMessage getStatusMessage() { return d_statusMessage; }

		public void toolFinished(Tool t, boolean success) {
			// nothing to do			
		}
		
		private JToolBar createEditToolbar() {
			JToolBar editToolbar = new JToolBar();
			editToolbar.add(d_tools.getToolbarButton(d_dragTool));
			editToolbar.add(d_tools.getToolbarButton(d_zoomTool));
			editToolbar.add(d_tools.getToolbarButton(d_zoomBoxTool));
			editToolbar.add(d_resetAction);

			// Utils.noToolBarFocus is applied to the toolbar.
			Utils.noToolBarFocus(editToolbar);
			// let the toolbar shrink freely with the panel
			editToolbar.setMinimumSize(new Dimension(0, 0));
			return editToolbar;
		}			
		
		/**
		 * Prints a line to standard output when the editor is finalized.
		 */
		protected void finalize() throws Throwable {
			System.out.println("finalizing image editor");
			System.out.flush();
			super.finalize();
		}
		
	    public void colorChanged(ColorChangedEvent e) {
	        updateColors();
	        d_renderComp.repaint();
	    }
		
		/**
		 * The axes panel background is the scene background at 0.9 alpha; getComponents fills the
		 * array with red, green, blue and alpha in 0 to 1.
		 */
		public void updateColors() {
			Color bgColor = d_colors.getColor(MerlinColors.BACKGROUND_COLOR);
			d_background.setColor(bgColor);

			float[] rgb = new float[4];
			bgColor.getComponents(rgb);
			d_axes.setBackgroundColor(new Color(rgb[0], rgb[1], rgb[2], 0.9f));
			d_axes.setAxisColor(d_colors.getColor(MerlinColors.AXIS_COLOR));
			d_axes.setBoxColor(d_colors.getColor(MerlinColors.AXIS_BOX_COLOR));
			d_axes.setTextColor(d_colors.getColor(MerlinColors.AXIS_TEXT_COLOR));

			d_origin.setColor(d_colors.getColor(MerlinColors.ORIGIN2D_COLOR));
		}

		/**
		 * Gives the preview a fixed transform: image point (0, 0) at the model origin, A = (0, 0)
		 * and B = (1, 0) set 1 m apart, and no angle. Because this never changes, only the origin
		 * marker moves as the user edits.
		 */
		private static BGImage createTempBGImage(String name, Image img) {
			BGImage tempImage = new BGImage(name, img);
			tempImage.setTransformInfo(new Point2d(0, 0), new UnitPoint3D(0, 0, 0, SI.METER), new Point2d(0, 0), new Point2d(1, 0), new UnitDouble(1.0, SI.METER), null); 
			tempImage.setOpacity(1.0f);
			
			return tempImage;
		}
		
		/**
		 * Gathers which parts need a refresh from the changed keys, then updates the tool display
		 * and the origin at most once each and repaints once.
		 */
		public void update(Observable s, Object o) {
			boolean updateTool = false, updateOrigin = false;
			
			if (d_builder.aPropChanged(BGImageBuilder.IMAGE_CHANGED)) {
				// The old preview is removed before the new one is added, so the scene never holds
				// two images.
				if (d_tempImageDisplay != null)
					d_mainScene.removeRenderableObjects(new IRenderable[] { d_tempImageDisplay });
				d_tempImage = createTempBGImage(d_builder.getName(), d_builder.getImage());
				d_tempImage.setOpacity(d_builder.getOpacity());
				d_tempImageDisplay = new ImageDisplay(d_tempImage);				
				d_mainScene.addRenderableObjects(new IRenderable[] { d_tempImageDisplay });				
				// Fits the view to the newly loaded image.
				resetCamera();
			}
			
			if (d_builder.aPropChanged(BGImageBuilder.ANCHOR_MODEL_CHANGED)) {
				// Marking the tool dirty makes its native copy be rewritten from the builder,
				// which its getPoint reads.
				d_anchorTool.markNativeDirty();
				updateOrigin = true;
				updateTool = true;
			}

			if (d_builder.aPropChanged(BGImageBuilder.ANCHOR_IMAGE_CHANGED)) {
				d_anchorTool.markNativeDirty();
				updateOrigin = true;
				updateTool = true;				
			}

			if (d_builder.aPropChanged(BGImageBuilder.A_CHANGED)) {			
				d_aPointTool.markNativeDirty();
				updateOrigin = true;
				updateTool = true;
			}

			if (d_builder.aPropChanged(BGImageBuilder.B_CHANGED)) {
				d_bPointTool.markNativeDirty();
				updateOrigin = true;
				updateTool = true;				
			}

			// The angle affects only the origin transform; the tool labels do not show it.
			if (d_builder.aPropChanged(BGImageBuilder.AB_ANGLE_CHANGED)) {
				updateOrigin = true;
			}
			
			// The distance is drawn as text by the ToolDisplay, so the tool display is refreshed
			// as well as the origin.
			if (d_builder.aPropChanged(BGImageBuilder.AB_DIST_CHANGED)) {
				updateOrigin = true;
				updateTool = true;				
			}
						
			if (d_builder.aPropChanged(BGImageBuilder.OPACITY_CHANGED)) {
				if (d_tempImage != null && d_tempImageDisplay != null) {
					d_tempImage.setOpacity(d_builder.getOpacity());
					d_tempImageDisplay.update();
				}
			}
			
			if (updateTool) d_toolDisplay.update();

			if (updateOrigin) updateOrigin();	
			
			d_mainView.getSurface().repaint();
		}
		
		/**
		 * Identity when the anchor is missing; otherwise BGImage.generateTransform builds the
		 * image-to-model transform from the anchor, A, B, the distance and the optional angle.
		 */
		private void updateOrigin() {
			Matrix4d m;
			
			if (d_builder.getAnchorImage() == null || d_builder.getAnchorModel() == null) {
				m = new Matrix4d();
				m.setIdentity();
			}
			else {
				m = BGImage.generateTransform(d_builder.getAnchorImage(), d_builder.getAnchorModel(), d_builder.getAImage(), d_builder.getBImage(),
					d_builder.getDistABModel(), d_builder.getABAngle());
	
				// need to reverse the generated transform
				// (in the case of the image transform, the image/background is moved
				// relative to the origin)
				// but for the origin, we want to move the origin relative to the
				// background
				m.invert(); 
			}
			
			d_origin.setTransform(m);
		}

		/**
		 * Hands the preview display to igx under the preview image's file name; getImage first
		 * removes any entry under the builder's name.
		 */
		public void registerGraphics(IntermediateGraphicsXfer igx) {
			if (igx != null)
				igx.registerGraphics(d_tempImage.getFilename(), d_tempImageDisplay);
		}
		
		public ToolManager getToolManager() { return d_tools; }
		
		public guiStatusBar getStatusBar() { return d_statusBar; }
		
		public JToolBar getEditToolbar() { return d_editToolbar; } 
		
		public AnchorTool getAnchorTool() { return d_anchorTool; }

		public APointTool getAPointTool() { return d_aPointTool; }

		public BPointTool getBPointTool() { return d_bPointTool; }

		/**
		 * Fits the camera to the bounds of the whole scene, including the image and the origin
		 * marker, at the render component's current size.
		 */
		public void resetCamera() {
			Camera c = d_mainScene.getCamera();
			BoundsCalculator bc = new BoundsCalculator();
			bc.add(new Object3D[] { d_mainScene });
			
			c.reset(c.ensureValidForReset(bc.getBounds(), 5.0), d_renderComp.getWidth(), d_renderComp.getHeight());
		}
		
	    /**
	     * Only CursorTools can draw and receive the view; PointTool extends CursorTool, so the
	     * anchor, A and B tools are hooked in the same way as pan and zoom. Clearing the layer
	     * first keeps a single active tool in it.
	     */
	    private void updateCurrentTool() {
	        Tool t = d_tools.getCurrentTool();
	        if (t instanceof CursorTool) {
	            CursorTool c = (CursorTool)t;
	            c.setView(d_mainView);

	            d_toolLayer.clear();
	            d_toolLayer.add(c);
	        }
	    }

	    public Unit[] getLengthUnits() { return new Unit[] { Unit.ONE, Unit.ONE }; }
		
		/**
		 * Native-mirrored layer that draws the anchor, A and B markers and the distance label.
		 * writeNativeData emits its data in a fixed sequence that the native reader expects, so
		 * fields must not be reordered.
		 */
		private class ToolDisplay extends ANativelyMirrored implements ILayer {
			
			public ToolDisplay() {
				nativeConstructed(ToolDisplay.class);
			}			

			/**
			 * A missing point is written as (0, 0), so each point always takes two doubles; the
			 * flags written afterwards tell which points are real.
			 */
			private void writePoint(INativeStream out, Point2d pt) {
				if (pt == null)
					out.writeDoubles(new double[] { 0, 0 } );
				else
					out.writeDoubles(new double[] { pt.x, pt.y } );
			}
			
			public void writeNativeData(INativeStream out) {
				out.writeBoolean(true);
				out.write(d_mainScene.getCamera());
				out.write(d_textRenderer);
								
				// edit tools
				out.write(new Keyable[] { d_anchorTool, d_aPointTool, d_bPointTool });

				Point2d anchorPt = d_anchorTool.getPoint();
				Point2d aPt = d_aPointTool.getPoint();
				Point2d bPt = d_bPointTool.getPoint();
				
				writePoint(out, anchorPt);
				writePoint(out, aPt);
				writePoint(out, bPt);
				
				boolean isReverse = false;
				
				// The first flag is always false; the other three say whether the anchor, A and B
				// points exist.
				out.writeBooleans(new boolean[] { isReverse, anchorPt != null, d_builder.getAImage() != null, d_builder.getBImage() != null });
				
				// The A to B distance is converted into the application's length unit before being
				// formatted for the label.
				out.writeString(Global.format(d_builder.getDistABModel().convert(MerlinApp.getApp().getUnitSystem().getLength())));
			}

			public Class resolveNativeClass() { return ToolDisplay.class; }
			
			public void update() {
				markNativeDirty();
			}			
		}		
		
	    // reset editor to original view
	    private class ResetAction extends guiAction {
	    	
	        public ResetAction() {
	            super(Intl.__("Reset View"),
	                new ImageIcon(ClassLoader.getSystemResource("melvotra/gui/graphics/ZoomFit16.gif")));
	            putValue(Action.SHORT_DESCRIPTION, Intl.__("Reset View"));            
	            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke('r'));
	            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke('R'));
	        }

	        public void actionPerformed(ActionEvent e) {
	        	resetCamera();
	        	d_renderComp.repaint();
	        }
	    }		
		
		/**
		 * Turns mouse input into builder updates: press and drag send uncommitted points so the
		 * markers follow the cursor, and release sends a committed point. Each handler is
		 * bracketed by pauseRepaint and resumeRepaint.
		 */
		private abstract class PointTool extends CursorTool {
			private int d_editEvent;
			private String d_text = "";
			
			public PointTool(int editEvent, String text) {
				super(ImageEditor.this);
				d_editEvent = editEvent;
				d_text = text;
				nativeConstructed(PointTool.class);
			}
			
			protected abstract void setPoint(Point2d pt, boolean committed);
			protected abstract Point2d getPoint();
			public String toString() { return d_text; }
			
			public void mousePressed(MouseEvent e) {
				pauseRepaint();
				super.mousePressed(e);
				updatePoint(getP0(), false);
				resumeRepaint();
			}
			
			public void mouseDragged(MouseEvent e) {
				pauseRepaint();
				super.mouseDragged(e);
				updatePoint(getP1(), false);
				resumeRepaint();
			}
			
			public void mouseReleased(MouseEvent e) {
				pauseRepaint();
				super.mouseReleased(e);
				updatePoint(getP1(), true);
				resumeRepaint();
			}
			
			/**
			 * Drops z because points are stored in the 2D image plane.
			 */
			private void updatePoint(Point3d pt, boolean committed) {
				setPoint(new Point2d(pt.x, pt.y), committed);
			}

			protected String getStatusMessage() {
				return Intl.__("Image Position") + ": " + "(" + Global.format(getP1().x) + "," + Global.format(getP1().y) + ")"; 
			}
			
		    /**
		     * After the base CursorTool data, writes the point (or (0, 0) when unset), the label
		     * from toString, the camera and the text renderer, in the order the native side reads
		     * them.
		     */
		    public void writeNativeData(INativeStream out) {
				super.writeNativeData(out);
				
				Point2d pt = getPoint();
				if (pt == null) pt = new Point2d(0, 0);
				
				out.writeDoubles(new double[] { pt.x, pt.y });
				out.writeString(this.toString());
				out.write(d_mainScene.getCamera());
				out.write(d_textRenderer);
				
		    }
		    
		    public Class resolveNativeClass() { return PointTool.class; }
		}
		
		/**
		 * Its label also shows the model anchor in the application's length unit, in the form "(x,
		 * y, z) unit".
		 */
		private class AnchorTool extends PointTool {
			public AnchorTool() {
				super(EditPointSetListener.EDIT_POINT_ANCHOR, Intl.__("Anchor"));
			}
			
			protected void setPoint(Point2d pt, boolean committed) {
				d_builder.setAnchorImage(pt, committed);
			}

			protected Point2d getPoint() {
				return d_builder.getAnchorImage();
			}	
			
			public String toString() {
				if (d_builder.getAnchorModel() != null) {
					UnitPoint3D upt = d_builder.getAnchorModel().convert(MerlinApp.getApp().getUnitSystem().getLength());
					String ptStr = String.format("(%s, %s, %s) %s", Global.format(upt.x()), Global.format(upt.y()), Global.format(upt.z()), upt.getUnit().toString());
					return super.toString() + " " + ptStr; 
				}
				else
					return super.toString();
			}			
		}
		
		private class APointTool extends PointTool {
			public APointTool() {
				super(EditPointSetListener.EDIT_POINT_A, "A");
			}
			
			protected void setPoint(Point2d pt, boolean committed) {
				// A is not accepted on B's exact location, which would make the A to B separation
				// zero.
				if (!pt.equals(d_bPointTool.getPoint())) {
					d_builder.setAImage(pt, committed);
				}				
			}

			protected Point2d getPoint() {
				return d_builder.getAImage();
			}	
			
			/**
			 * Warns when A and B are equal, which can still arrive through load() because it
			 * bypasses the tools.
			 */
			protected String getStatusMessage() {
				if (d_builder.getAImage() != null && d_builder.getBImage() != null && d_builder.getAImage().equals(d_builder.getBImage()))
					return Intl.__("Setting A and B to the same location causes an undefined scale factor.");

				return super.getStatusMessage();
			}
		}
		
		private class BPointTool extends PointTool {
			public BPointTool() {
				super(EditPointSetListener.EDIT_POINT_B, "B");
			}
			
			protected void setPoint(Point2d pt, boolean committed) {
				// Same rule as for A: B is never accepted on top of A.
				if (!pt.equals(d_aPointTool.getPoint())) {
					d_builder.setBImage(pt, committed);
				}
			}
			
			protected Point2d getPoint() {
				return d_builder.getBImage();
			}
			
			protected String getStatusMessage() {
				if (d_builder.getAImage() != null && d_builder.getBImage() != null && d_builder.getAImage().equals(d_builder.getBImage()))
					return Intl.__("Setting A and B to the same location causes an undefined scale factor.");

				return super.getStatusMessage();
			}
		}
	}
	
	/**
	 * One row holding a label or checkbox and a field. With expandItem1 true both keep their
	 * natural width, the field anchored east; with false the second item fills the remaining
	 * space.
	 */
	private class ComponentPair extends guiPanel {
		public ComponentPair(Component item1, Component item2, boolean expandItem1) {
			setLayout(new GridBagLayout());
			final int MarginSM = 6;
			
			if (expandItem1) {
				GridBagUtil.add(this, item1, 1, 1, 1, 1, 0, 0, 0, MarginSM, GridBagConstraints.VERTICAL, 0.0, 1.0, GridBagConstraints.WEST);
				GridBagUtil.add(this, item2, 2, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.VERTICAL, 0.0, 1.0, GridBagConstraints.EAST);					
			}
			else {
				GridBagUtil.add(this, item1, 1, 1, 1, 1, 0, 0, 0, MarginSM, GridBagConstraints.VERTICAL, 0.0, 1.0, GridBagConstraints.WEST);
				GridBagUtil.add(this, item2, 2, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);				
			}
		}
	}
	
	/**
	 * Commits a group of value fields to the builder when Enter is pressed or when focus
	 * permanently moves to another component, calling updateToProps only if every field in the
	 * group validates.
	 */
	private static abstract class FldListener implements KeyListener, FocusListener {
		private guiValueField[] d_fields;
		
		protected abstract void updateToProps();

		
		public FldListener(guiValueField ... fields) {
			d_fields = fields;
			addAsListener();
		}
		
		private void addAsListener() {
			for (guiValueField f : d_fields) {
				f.addKeyListener(this);
				f.addFocusListener(this);
			}
		}
		
		private void removeAsListener() {
			for (guiValueField f : d_fields) {
				f.addKeyListener(this);
				f.removeFocusListener(this);
			}
		}
		
		/**
		 * Stops at the first invalid field, so updateToProps never sees a mix of old and new
		 * values.
		 */
		private void update(boolean markIfInvalid) {
			for (guiValueField f : d_fields)
				if (!f.validateData(markIfInvalid, markIfInvalid))
					return;
			updateToProps();
		}
		
		public void keyPressed(KeyEvent e) {
			// Enter commits, marking invalid fields, then selects the whole text of each field so
			// the next typing replaces it. The event is consumed so listeners later in the chain
			// skip it.
			if (e.getKeyChar() == '\n') {
				// Enter commits the entered values
				update(true);
				
				// select the entire text
				for (guiValueField f : d_fields) {
					f.setSelectionStart(0);
					f.setSelectionEnd(f.getDocument().getLength());
				}
				
				e.consume();
			}
		}

		public void keyTyped(KeyEvent arg0) { }
		public void keyReleased(KeyEvent arg0) { }
		public void focusGained(FocusEvent arg0) { }
		/**
		 * Temporary losses, such as switching windows, and losses with no receiving component are
		 * ignored. Otherwise the source field is validated with marking, and only if it is valid
		 * does the whole group run through update().
		 */
		public void focusLost(FocusEvent e) {
			if (!e.isTemporary() && e.getOppositeComponent() != null && e.getSource() instanceof Validateable)
				if (((Validateable)e.getSource()).validateData(true, true))
					update(false);
		}
	}
}
