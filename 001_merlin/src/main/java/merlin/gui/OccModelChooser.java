package merlin.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.FilteredImageSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import merlin.Intl;
import merlin.util.MerlinUtil;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

public class OccModelChooser extends guiDialog implements ComponentListener {
	private guiPanel d_selectorPanel;
	private Dimension d_szBtn;
	private int d_vgap;
	private int d_hgap;
	private Map<String,ModelImageButton> d_buttonMap;
	private boolean d_loaded;	// have the model images been loaded?

	/**
	 * Create a new occupant model chooser.
	 * @param owner the parent window.
	 * @param modelList list of available models.
	 */
	public OccModelChooser(Window owner, Collection<String> modelList) {
		super(owner,Intl.__("3D Model"),9);
		init(modelList);
	}

	private void init(Collection<String> modelList) {
		setResizable(true);
		d_loaded = false;
		d_szBtn = null;
		d_hgap = 6;
		d_vgap = 4;
		// Insertion order is kept, so buttons appear and selected names are returned in the order
		// of modelList; a duplicate name replaces the map entry but its earlier button stays in
		// the panel.
		d_buttonMap = new LinkedHashMap<String,ModelImageButton>();

		d_selectorPanel = new guiPanel(new FlowLayout(FlowLayout.LEFT,d_hgap,d_vgap));
		
		for (String s : modelList) {
			ModelImageButton btn = new ModelImageButton(s);
			d_buttonMap.put(s,btn);
			d_selectorPanel.add(btn);
			// All buttons are taken to share the first button's preferred size, which drives the
			// grid arithmetic in calcPreferredSize.
			if (d_szBtn == null)
				d_szBtn = btn.getPreferredSize();
		}

		// calcPreferredSize divides by the button width, so d_szBtn must be non-null even when
		// there are no buttons.
		if (modelList.isEmpty()) {
			// no models: size the buttons from a placeholder button
			d_szBtn = new ModelImageButton("foo").getPreferredSize();
		}

		guiLabel lbl = new guiLabel(Intl.__("Click to enable or disable 3D models for this profile."));
		JButton btn = new JButton(new ClearAllAction());

		// The panel's preferred size, not the FlowLayout, tells the scroll pane how tall the
		// wrapped grid is; without it the scroller would see a single long row.
		d_selectorPanel.setPreferredSize(calcPreferredSize(640));			

		setSize(640, 480);
		
		JScrollPane scroller = new JScrollPane(d_selectorPanel);

		guiPanel content = getDialogPane();
        content.setLayout(new GridBagLayout());
        GridBagUtil.add(content, lbl, 0, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(content, btn, 1, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.EAST);
        GridBagUtil.add(content, scroller, 0, 1, 2, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.WEST);
        
        // Resizing recomputes the grid width, and being shown starts the image loading.
        addComponentListener(this); // let us know when we change sizes
	}
	
	private Dimension calcPreferredSize(int maxWidth) {
		// Columns that fit in maxWidth, each button taking its width plus one gap, with one
		// leading gap; e.g. 640 wide, 100-pixel buttons, gap 6 gives (640-6)/106 = 5 columns. At
		// least one column, so a narrow dialog still lays out.
		int cols = Math.max(1, (maxWidth - d_hgap) / (d_szBtn.width + d_hgap));
		// Rows round up, so 11 buttons in 5 columns need 3 rows; an empty model list still
		// reserves one row.
		int rows = Math.max(1, (int)Math.ceil(
			(double)d_buttonMap.size() / (double)cols
		));
		// Width and height add one extra gap for the trailing edge; 5 columns of 100 with gap 6
		// give 5*106+6 = 536.
		int width = cols * (d_szBtn.width + d_hgap) + d_hgap;
		int height = rows * (d_szBtn.height + d_vgap) + d_vgap;
		return new Dimension(width, height);
	}
	
	/**
	 * Validates: have we selected at least one model?.
	 * @param notify should the user be notified of any errors.
	 * @param keepGoing if <code>false</code> then return on first
	 *   error.
	 * @return <code>true</code> if page is error free.
	 */
	public boolean validateData(boolean notify, boolean keepGoing) {
		if (!super.validateData(notify, keepGoing))
			return false;
		// Clear All can leave nothing selected, so the dialog refuses to close until one model is
		// chosen.
		if (getSelectedModels().isEmpty()) {
			showMessageBox(Intl.__("Please select at least one 3D model."));
			return false;
		}
		return true;
	}

	private class ClearAllAction extends AbstractAction {
		public ClearAllAction() {
			super(Intl.__("Clear All"));
		}

		public void actionPerformed(ActionEvent evt) {
			// clear the profile model list.
			selectModels(Collections.<String>emptySet(), false);
		}
	}

	/**
	 * With additive false the selection becomes exactly modelNames; with true, names already
	 * selected stay selected. Names not in the button map are ignored.
	 */
	public void selectModels(Collection<String> modelNames, boolean additive) {
		for (String s : d_buttonMap.keySet()) {
			ModelImageButton btn = d_buttonMap.get(s);
			boolean wasSelected = btn.isSelected();
			// select if the model name is in the collection, or if
			// it was already selected and we are adding
			btn.setSelected(
				modelNames.contains(s) ||
				(wasSelected && additive)
			);
		}
	}
	
	/**
	 * Returns a new list in button order; empty when nothing is selected.
	 */
	public Collection<String> getSelectedModels() {
		List<String> selected = new ArrayList<String>();
		for (String s : d_buttonMap.keySet()) {
			ModelImageButton btn = d_buttonMap.get(s);
			if (btn.isSelected())
				selected.add(s);
		}
		return selected;
	}

	/** Ignore. */
	public void componentHidden(ComponentEvent evt) {}
	/** Ignore. */
	public void componentMoved(ComponentEvent evt) {}
	/** When we resize, recalculate the preferred dimensions, so
	 * the scrollbars behave. */
	public void componentResized(ComponentEvent evt) {
		// need to set the tray's preferred size, so the scrollbars
		// know how to behave...
		Dimension sz = calcPreferredSize(getSize().width);
		d_selectorPanel.setPreferredSize(sz);
		// invalidate *this* panel, not just the dialog
		d_selectorPanel.invalidate();
	}
	
	/** load the model images in a thread. */
	private void loadImages() {
		for (String s : d_buttonMap.keySet()) {
			ModelImageButton btn = d_buttonMap.get(s);
			Image img = MerlinUtil.get3dModelPreviewImage(s);
			ImageIcon normal = new ImageIcon(img);
			// The grayed copy becomes the plain icon and the original the selected icon, so
			// selected models show in full colour.
			GrayFilter filter = new GrayFilter(true, 50);  
			Image grayImage = btn.createImage(new FilteredImageSource(
				img.getSource(), filter));
			ImageIcon selected = new ImageIcon(grayImage);
			btn.setIcons(normal, selected);
		}
	}
	
	/** Start loading the model images once shown. */
	public void componentShown(ComponentEvent evt) {
		// we start up the thread once we've been shown properly...
		if (!d_loaded) {
			// Images load off the event thread so showing the dialog is not held up by the preview
			// reads.
			new Thread(new Runnable() {
				public void run() { loadImages(); }
			}).start();
		}
	}

	// toggle button for the model.
	private static class ModelImageButton extends JToggleButton {
		public ModelImageButton(String actionCmd) {
			// use the default image initially...
			super(
				actionCmd, 
				new ImageIcon(MerlinUtil.DEFAULT_OCCMODEL_IMAGE)
			);

			setVerticalTextPosition(JButton.BOTTOM);
			setHorizontalTextPosition(JButton.CENTER);
			Insets margin = getMargin();
			// make the top margin match the left margin
			margin.top = margin.left;
			setMargin(margin);
		}
		
		/**
		 * The first argument is the selected icon and the second the normal one.
		 */
		public void setIcons(Icon sel, Icon notSel) {
			setIcon(notSel);
			setSelectedIcon(sel);
		}
	}
}
