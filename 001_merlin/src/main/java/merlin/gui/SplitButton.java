package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Often times you want a button that has a drop-down menu. With this class it's
 * very easy. Merely create your "new SplitButton(...)", and call
 * "setMenu(yourPopupMenu)".
 * 
 */
@SuppressWarnings("serial")
public class SplitButton extends JButton implements ActionListener {
	private JButton mainButton;
	private JButton dropDownButton;
	private JPopupMenu dropDownMenu;

	public SplitButton() {
		this(" ");
	}

	/**
	 * Creates a SplitButton with the supplied string as it's text, and a down
	 * arrow icon.
	 * 
	 * @param name the name to use for the button
	 */
	public SplitButton(String name) {
		// The arrow points south by default, for a menu that drops down.
		this(new JButton(name), SwingConstants.SOUTH);
	}

	/**
	 * Creates a SplitButton with the supplied string as it's text.
	 * 
	 * @param name           The name to use for the button
	 * @param iconOrentation The orientation to use for the icon. e.g
	 *                       SwingConstants.EAST
	 */
	public SplitButton(String name, int iconOrentation) {
		this(new JButton(name), iconOrentation);
	}

	/**
	 * Creates a new instance of SplitButton
	 */
	public SplitButton(JButton mainButton, int iconDirection) {
		this.mainButton = mainButton;
		this.mainButton.setContentAreaFilled(false);

		/*
		 * This adds a little icon, right next to the seperator.
		 */
		BasicArrowButton b = new BasicArrowButton(iconDirection) {
			public void paint(Graphics g) {
				int w = this.getSize().width;
				int h = this.getSize().height;
				// The triangle is a third of the smaller of width and height after a 4 pixel
				// margin, and never smaller than 2. For a 16x20 button, (16-4)/3 gives 4.
				int size = Math.max(Math.min((h - 4) / 3, (w - 4) / 3), 2);
				paintTriangle(g, (w - size) / 2, (h - size) / 2, size, direction, isEnabled());
			}
		};
		dropDownButton = b;

		dropDownButton.addActionListener(this);
		dropDownButton.setContentAreaFilled(false);

		JSeparator sep = new JSeparator(JSeparator.VERTICAL) {
			/**
			 * Clips the separator slightly at the top and bottom
			 */
			protected void paintComponent(Graphics g) {
				int cushion = 2;

				Rectangle bounds = g.getClipBounds();
				// Trims 2 pixels from the top and bottom of whatever clip area the graphics
				// already has.
				g.clipRect(bounds.x, bounds.y + cushion, bounds.width, bounds.height - (cushion * 2));
				super.paintComponent(g);
			}
		};

		this.setBorder(new EmptyBorder(0, 0, 0, 0));

		this.setLayout(new BorderLayout());
		this.add(mainButton, BorderLayout.WEST);
		this.add(sep, BorderLayout.CENTER);
		// The main button sits on the west side, the separator in the center and the arrow on the
		// east.
		this.add(dropDownButton, BorderLayout.EAST);
	}

	public void setMenu(JPopupMenu menu) {
		dropDownMenu = menu;
	}

	public JButton getMainButton() {
		return mainButton;
	}

	public JButton getDropDownButton() {
		return dropDownButton;
	}

	public JPopupMenu getMenu() {
		return dropDownMenu;
	}

	/**
	 * When we press the drop-down button, we want the menu to pop-up
	 */
	public void actionPerformed(ActionEvent ae) {
		if (dropDownMenu == null)
			return;
		if (!dropDownMenu.isVisible()) {
			// Aligns the menu's right edge with the split button's right edge. A menu wider than
			// the button gets a negative offset and extends to the left.
			int menuOffsetFromButton = getPreferredSize().width - dropDownMenu.getPreferredSize().width;
			int bY = getPreferredSize().height;
			// The menu opens just below the button's preferred height, not its actual height.
			dropDownMenu.show(this, menuOffsetFromButton, bY);
		} else
			dropDownMenu.setVisible(false);
	}

	/**
	 * The main button and the drop-down button should both set enabled
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		dropDownButton.setEnabled(enabled);
		mainButton.setEnabled(enabled);
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);
		dropDownButton.setVisible(visible);
		mainButton.setVisible(visible);
	}

	/**
	 * Listeners are registered on both the main button and this component, so clicking the main
	 * button reaches them through mainButton.
	 */
	public void addActionListener(ActionListener l) {
		mainButton.addActionListener(l);
		super.addActionListener(l);
	}
}
