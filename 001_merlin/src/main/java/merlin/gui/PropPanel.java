package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import melvotra.gui.guiPanel;

/**
 * A panel for showing the properties of a selected
 * object.
 */
@SuppressWarnings("serial")
public class PropPanel extends JScrollPane {

	/**
	 * Width in pixels of a border margin; nothing in this class reads it.
	 */
	public static final int
		BORDER_SIZE = 3;
	
	/**
	 * Orientation values for the constructor; HORIZONTAL makes calcPreferredSize grow height, any
	 * other value grows width.
	 */
	public static final int
		VERTICAL = 0,
		HORIZONTAL = 1;
		
	private guiPanel
		d_holder;	
	private guiPanel
		d_editorPanel;
	private int
		d_orientation;
	
	public PropPanel(int orientation) {
		// Both scrollbars are disabled, so the pane only crops; it never scrolls to reveal an
		// editor larger than it is.
		super(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, 
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		setBorder(null);
		
		d_holder = new guiPanel(new BorderLayout());
		// The holder stays the viewport view for the panel's lifetime; editors are swapped inside
		// it rather than replacing the view.
		setViewportView(d_holder);
		
		d_orientation = orientation;
	}

	/**
	 * Change the property editor shown in the panel
	 *
	 * @param compo a guiPanel containing the property controls, or null if empty
	 */
	public void setEditorPanel(guiPanel compo) {

		// replace current editor
		if(d_editorPanel != compo) {
			// Passing the current editor again does nothing; passing null just clears the holder.
			if(d_editorPanel != null)
				d_holder.remove(d_editorPanel);

			if(compo != null)
				d_holder.add(compo, BorderLayout.CENTER);

			d_editorPanel = compo;
			
			// Revalidate is needed after add/remove so the BorderLayout lays out the new child
			// before the repaint.
			d_holder.revalidate();
			repaint();
		}
	}

	/**
	 * Return the current custom property panel, if any.
	 *
	 * @return the panel, or null if no property editor
	 */
	public guiPanel getEditorPanel() {
		return d_editorPanel;
	}
	
	private static int getMaxWidth(JComponent... components) {
		int maxWidth = 0;
		for (JComponent comp : components) {
			int curWidth = comp.getPreferredSize().width;
			if (curWidth > maxWidth) {
				maxWidth = curWidth;
			}
		}
		return maxWidth;
	}
	
	private static int getMaxHeight(JComponent... components) {
		int maxHeight = 0;
		for (JComponent comp : components) {
			int curHeight = comp.getPreferredSize().height;
			if (curHeight > maxHeight) {
				maxHeight = curHeight;
			}
		}
		// extra padding
		maxHeight += 6;
		return maxHeight;
	}
	
	/**
	 * Only ever grows the preferred size: the orientation's cross dimension becomes the largest
	 * preferred size among the components, never below the current value. With no components the
	 * width stays as is, while height gets 6 added to 0.
	 */
	public void calcPreferredSize(JComponent... components) {
		Dimension size = getPreferredSize();
		if (d_orientation == HORIZONTAL) {
			size.height = Math.max(size.height, getMaxHeight(components));
		} else {
			size.width = Math.max(size.width, getMaxWidth(components));
		}
		setPreferredSize(size);
	}
}
