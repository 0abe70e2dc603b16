package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.PrintStream;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.Scrollable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import melvotra.gui.guiPanel;
import melvotra.util.IdentityHashSet;

/**
 * A viewport textpane that scrolls to the last line
 * added. Used for STDOUT/STDERR viewers.
 */
@SuppressWarnings("serial")
public class ScrollingConsole extends JScrollPane {
	
	/**
	 * Every added line is terminated with the platform separator.
	 */
	private static final String
		nl = System.getProperty("line.separator");
	
	private MutableAttributeSet
		d_attrDefault = new SimpleAttributeSet();
	private JTextPane
		d_textPane;
	private Set
		d_updaters;

	public ScrollingConsole() {
		// enable scrolling
		setAutoscrolls(true);
		
		// create data structures
		d_updaters = new IdentityHashSet();
		
		// create textpane which only scrolls horizontally
		// when the pane hits the screen edge
		d_textPane = new JTextPane();
		d_textPane.setEditable(false);
		// The wrapper keeps the text pane at its preferred width instead of the viewport's, so
		// long lines scroll instead of wrapping.
		setViewportView(new WrapFixer(d_textPane));
		
		// Matches the viewport to the pane so the area below short text is the same color.
		getViewport().setBackground(d_textPane.getBackground());
		
		// scroll to last line added
		final Document doc = d_textPane.getStyledDocument();
		doc.addDocumentListener(new DocumentListener() {
		
			public void changedUpdate(DocumentEvent e) {
			}
	
			public void removeUpdate(DocumentEvent e) {
			}
	
			public void insertUpdate(DocumentEvent e) {
				// Moving the caret to the end after each insert makes the pane scroll to the
				// newest line.
				d_textPane.setCaretPosition(doc.getLength());
			}
			
		});
	}
	
	/**
	 * Write a plain-text copy of the document to the specified stream
	 * 
	 * @param out
	 */
	public void writeText(PrintStream out) {
		Document doc = d_textPane.getDocument();
		
		// Not used; the whole document is written.
		final int maxNumChars = 512;
		
		try {
			out.print(doc.getText(0, doc.getLength()));
		} catch (BadLocationException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * @return the attributes that will be used for each new line added at
	 * 	the last insertion point
	 */
	public MutableAttributeSet getDefaultStyle() {
		return d_attrDefault;
	}
	
	/**
	 * Adds a line to the end of the document
	 * 
	 * @param attr style to use
	 * @param line
	 */
	public void addLine(AttributeSet attr, String line) {
		Document doc = d_textPane.getDocument();
		
		// A line already ending in the separator is not doubled; the empty string becomes a single
		// blank line.
		if (!line.endsWith(nl)) {
			line += nl;
		}
		
		try {
			doc.insertString(doc.getLength(), line, attr);
		} catch (BadLocationException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Adds a line to the end of the document using the
	 * default style
	 * 
	 * @param line
	 */
	public void addLine(String line) {
		addLine(getDefaultStyle(), line);
	}
	
	public boolean removeUpdater(Object key) {
		boolean removed = d_updaters.remove(key);
		if (removed) {
			Updater updater = (Updater) key;
			updater.d_observable.deleteObserver(updater);
		}
		return removed;
	}
	
	/**
	 * Set the specified observable to update the terminal with the specified
	 * color on its own line.
	 * 
	 * @param obs
	 * @param color
	 * @return the updater, usable as key for removeUpdater
	 */
	public Object addUpdater(Observable obs, Color color) {
		Updater updater = new Updater(this, color);
		updater.d_observable = obs;
		obs.addObserver(updater);
		d_updaters.add(updater);
		return updater;
	}
	
	/**
	 * Ensures that horizontal scrolling won't start until the text
	 * is longer than the screen.
	 */
	private static class WrapFixer extends guiPanel implements Scrollable {

		private JTextPane
			d_text;
		
		public WrapFixer(JTextPane textPane) {
			super(new BorderLayout());
			
			d_text = textPane;
			
			// Placed at NORTH so the pane keeps its preferred height rather than stretching to
			// fill the viewport.
			add(d_text, BorderLayout.NORTH);
		}
		
		public Dimension getPreferredScrollableViewportSize() {
			return d_text.getPreferredScrollableViewportSize();
		}
	
		public int getScrollableBlockIncrement(Rectangle visibleRect,
				int orientation, int direction) {
			return d_text.getScrollableBlockIncrement(visibleRect, orientation, direction);
		}
	
		/**
		 * Returning false for both lets the panel be larger than the viewport, so the scroll pane
		 * scrolls instead of squeezing the text.
		 */
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
	
		public boolean getScrollableTracksViewportWidth() {
			return false;
		}
	
		public int getScrollableUnitIncrement(Rectangle visibleRect,
				int orientation, int direction) {
			return d_text.getScrollableUnitIncrement(visibleRect, orientation, direction);
		}
		
	}
	
	/**
	 * Updates the text view with color
	 */
	private static class Updater implements Observer {

		private ScrollingConsole
			d_console;
		private MutableAttributeSet
			d_attr;
		private Observable
			d_observable;
		
		public Updater(ScrollingConsole console, Color color) {
			d_console = console;
			
			// Copies the default style at creation time; later default style changes do not reach
			// this updater's lines.
			d_attr = new SimpleAttributeSet(d_console.getDefaultStyle());
			StyleConstants.setForeground(d_attr, color);
		}
		
		public void update(Observable observable, Object obj) {
			// The notify argument must not be null; its toString becomes a new line.
			d_console.addLine(d_attr, obj.toString());
		}
		
	}
}
