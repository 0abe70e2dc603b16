package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ItemEvent;

import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * Check box with a third, mixed state, for a property that differs among several objects:
 * STATE_OFF (0), STATE_ON (1) and STATE_MIXED (2). The mixed box is drawn unchecked with a dash
 * and reports isSelected() false. In MODE_TWO_STATE (0) only the program sets the mixed state and
 * a click makes the box checked or unchecked; in MODE_THREE_STATE (1) clicks cycle
 * off, on, mixed, off. getState() is up to date when item listeners are told of a change.
 */
public class guiMultiStateCheckBox extends guiCheckBox
{
	public static final int MODE_TWO_STATE = 0;
	public static final int MODE_THREE_STATE = 1;

	public static final int STATE_OFF = 0;
	public static final int STATE_ON = 1;
	public static final int STATE_MIXED = 2;

	private int d_mode = MODE_TWO_STATE;
	private int d_state = STATE_OFF;
	/** Set while the state itself changes the selection */
	private boolean d_settingState = false;

	public guiMultiStateCheckBox()
	{
		this("");
	}

	public guiMultiStateCheckBox(String text)
	{
		super(text);
		setModel(new StateModel());
		setIcon(new StateIcon());
	}

	public void setMode(int mode)
	{
		d_mode = mode;
	}

	public int getState()
	{
		return d_state;
	}

	public void setState(int state)
	{
		// An unchanged state fires no event and no repaint.
		if (state == d_state)
			return;
		// Both flags are set: d_settingState keeps fireItemStateChanged from overwriting the new
		// state, and d_programmatic keeps the change from marking the box modified.
		d_settingState = true;
		boolean programmatic = d_programmatic;
		d_programmatic = true;
		try
		{
			d_state = state;
			boolean sel = state == STATE_ON;
			// Mixed to off leaves the box unselected, so no item event would fire on its own.
			if (isSelected() != sel)
				setSelected(sel);
			else
				// no selection change, but listeners must hear of the new state
				fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this, ItemEvent.DESELECTED));
		}
		finally
		{
			d_settingState = false;
			d_programmatic = programmatic;
		}
		// The dash depends on the state, not the selection, so a repaint is needed even when the
		// selection is unchanged.
		repaint();
	}

	/** A selection change not made by setState leaves the mixed state */
	protected void fireItemStateChanged(ItemEvent e)
	{
		if (!d_settingState)
			d_state = isSelected() ? STATE_ON : STATE_OFF;
		super.fireItemStateChanged(e);
	}

	/** Model that makes a click go to the next state in three-state mode */
	private class StateModel extends JToggleButton.ToggleButtonModel
	{
		public void setPressed(boolean pressed)
		{
			// A click is a release of a pressed and armed button, the same test the toggle model
			// uses.
			boolean click = isPressed() && !pressed && isArmed();
			// Off goes to on through the normal toggle, which then sets STATE_ON in
			// fireItemStateChanged.
			if (click && d_mode == MODE_THREE_STATE && d_state != STATE_OFF)
			{
				// on goes to mixed, mixed to off; off goes to on through the normal toggle
				int next = d_state == STATE_ON ? STATE_MIXED : STATE_OFF;
				// Disarming first keeps the base model from toggling the selection as it releases.
				super.setArmed(false);
				super.setPressed(false);
				// a click is the user's change, though setState makes it
				setModified(true);
				setState(next);
				// super.setPressed, which would fire the action, is skipped, so the action is
				// fired here.
				fireActionPerformed(new java.awt.event.ActionEvent(guiMultiStateCheckBox.this,
					java.awt.event.ActionEvent.ACTION_PERFORMED, getActionCommand()));
				return;
			}
			super.setPressed(pressed);
		}
	}

	/** The look and feel's check box icon, with a dash over it in the mixed state */
	private class StateIcon implements Icon
	{
		private Icon base()
		{
			Icon icon = UIManager.getIcon("CheckBox.icon");
			return icon;
		}

		public int getIconWidth()
		{
			Icon b = base();
			// 13 pixels is the fallback size when the look and feel gives no check box icon.
			return b != null ? b.getIconWidth() : 13;
		}

		public int getIconHeight()
		{
			Icon b = base();
			return b != null ? b.getIconHeight() : 13;
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Icon b = base();
			if (b != null)
				b.paintIcon(c, g, x, y);
			else
			{
				g.setColor(Color.DARK_GRAY);
				g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
			}
			if (d_state == STATE_MIXED)
			{
				int w = getIconWidth(), h = getIconHeight();
				g.setColor(isEnabled() ? Color.BLACK : Color.GRAY);
				// e.g. a 13 by 13 icon gets a 6 by 2 dash at offset (3, 5).
				g.fillRect(x + w / 4, y + h / 2 - 1, w / 2, 2);
			}
		}
	}
}
