/*
 * Shows a chosen color as a swatch on a button and lets the user change it with a dialog. A click
 * opens a SimpleColorChooser, which is created on the first click and reused after that. When the
 * dialog is confirmed, the button stores the new color, marks itself modified and calls
 * update(null, null) on each registered Observer.
 */
package melvotra.gui.colorscheme;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;

import javax.swing.JButton;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.gui.Modifiable;
import melvotra.util.ColorPool;

public class ColorButton extends JButton
	implements Modifiable
{
	/**
	 * Starts as the button's own background, so a button with no color set shows its plain face.
	 */
	private Color d_color;
	private SimpleColorChooser d_chooser;
	private boolean d_modified = false;
	
	private final List d_observers;
	
	public ColorButton()
	{
		d_color = getBackground();
		d_observers = new LinkedList();
		
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				if (d_chooser == null)
				{
					d_chooser = new SimpleColorChooser(
						Application.getApp().getActiveFrame(), 
						Intl.__("Color"), 
						d_color);
				}
				
				// The shared dialog is reset to this button's color before each showing, so it
				// always opens on the current value.
				d_chooser.setColor(d_color);
				
				// 1 means the dialog was confirmed
				if (d_chooser.doModal() == 1)
				{
					setColor(d_chooser.getColor());
					yell();
				}
			}
		});
		
		// Three wide letters give the button a usable preferred size. The swatch is painted over
		// the content area, so the text itself is not meant to be seen.
		setText("MMM");
	}
	
	public void setColor(Color c)
	{
		d_color = c;
		// Every call marks the button modified, including calls made in code. A caller that loads
		// an initial value must call setModified(false) afterwards.
		d_modified = true;
		repaint();
	}
	
	public Color getColor()
	{
		return d_color;
	}
	
	public void paintComponent(Graphics g)
	{
		Rectangle rect = getVisibleRect();
		super.paintComponent(g);

		// Some bullshit fudge factors
		int offsetX = 6;
		int offsetY = 5;
		// For a visible area of 60x30, the swatch is 47x19 at (6,5). drawRect spans one extra
		// pixel, so the border covers x 6..53, which leaves a 6-pixel right margin.
		rect.width -= (2 * offsetX) + 1;
		rect.height -= (2 * offsetY) + 1;
		
		Color fillColor;
		
		// A translucent color is drawn as its opaque RGB version, taken from ColorPool, so it is
		// not blended with the button face painted underneath.
		if (d_color.getAlpha() == 255)
			fillColor = d_color;
		else
			fillColor = ColorPool.get(new Color(d_color.getRed(), d_color.getGreen(), d_color.getBlue(), 255));
		
		g.setColor(fillColor);
		g.fillRect(offsetX, offsetY, rect.width, rect.height);

		g.setColor(Color.black);
		g.drawRect(offsetX, offsetY, rect.width, rect.height);
	}

	public boolean isModified()
	{
		return d_modified;
	}

	public void setModified(boolean modified)
	{
		d_modified = modified;
	}
	
	public void yell() {
		Iterator it = d_observers.iterator();
		while(it.hasNext())	{
			Observer observer = (Observer)it.next();
			// Both arguments are null, so observers must read getColor() themselves. This is only
			// reached after a confirmed dialog, never from setColor.
			observer.update(null, null);
		}
	}
	
	public void addObserver(Observer o) {
		// The list allows duplicates: an observer added twice is notified twice, and
		// deleteObserver removes only one entry.
		d_observers.add(o);
	}
	
	public void deleteObserver(Observer o) {
		d_observers.remove(o);
	}
}
