/*
 * Holds one color value and hands out swatch buttons that edit it. The inner ColorButton reads and
 * writes the outer chooser's d_color and d_chooser directly. All buttons made by one chooser
 * therefore share a single color and a single dialog, and a change made through any of them shows
 * in getColor() on the chooser.
 */
package melvotra.gui.colorscheme;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;

import melvotra.gui.Modifiable;

public class ColorChooser
{
	private JFrame d_owner;
	private String d_title;
	private Color d_color;
	private SimpleColorChooser d_chooser;
	
	public ColorChooser(Window owner, String title)
	{
		// The default initial color is the background of a new JButton, which is the
		// look-and-feel's button face.
		this(owner, title, new JButton().getBackground());
	}
	
	public ColorChooser(Window owner, String title, Color initialColor)
	{
		// A null initial color becomes gray, so painting always has a color to use.
		if(initialColor == null)
			d_color = Color.GRAY;
		else
			d_color = initialColor;
	}
	
	public JButton createEditorButton()
	{
		ColorButton btn = new ColorButton();
		// Because of this setColor call, a new button already reports isModified() as true.
		btn.setColor(d_color);
		return btn;
	}
	
	public Color getColor()
	{
		return d_color;
	}
	
	public void setColor(Color c)
	{
		d_color = c;
	}
	
	class ColorButton extends JButton
		implements Modifiable
	{
		private boolean d_modified = false;
		
		public ColorButton()
		{
			addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					if (d_chooser == null)
					{
						d_chooser = new SimpleColorChooser(d_owner, d_title, 
							d_color);
					}
					
					// 1 means the dialog was confirmed
					if (d_chooser.doModal() == 1)
						setColor(d_chooser.getColor());
				}
			});
			
			setText("MMM");
		}
		
		public void setColor(Color c)
		{
			// This writes the enclosing chooser's field, not a per-button copy.
			d_color = c;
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
			// The background and border are painted by hand instead of calling
			// super.paintComponent, so no text or pressed-state face is drawn. The swatch then
			// uses d_color as it is, alpha included.
			g.setColor(getBackground());
			g.fillRect(0, 0, rect.width, rect.height);
			super.paintBorder(g);
	
			// Some bullshit fudge factors
			int offsetX = 6;
			int offsetY = 5;
			rect.width -= (2 * offsetX) + 1;
			rect.height -= (2 * offsetY) + 1;
			
			g.setColor(d_color);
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
	}
}
