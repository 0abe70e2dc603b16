package melvotra.gui;

import java.awt.Insets;

import javax.swing.JTextArea;
import javax.swing.LookAndFeel;

/**
* MultiLineLabel handles label text that spans multiple lines. It uses a non-editable,
* non-highlighting JTextArea with word wrapping, and installs the label border, colors
* and font from the look-and-feel so that it looks like a regular label.
*/
public class MultiLineLabel extends JTextArea
{
	public MultiLineLabel(String text)
	{
		super(text);
		setLineWrap(true);
		setWrapStyleWord(true);
		// Without a highlighter, selected text is not shown as highlighted.
		setHighlighter(null);
		setEditable(false);
	}

	/**
	 * Sets the number of columns of the label.
	 */
	@Override
	public void setColumns(int columns) { super.setColumns(columns); }

	/**
	 * Sets the width of the label (columns). This method will subtract the insets of the label away
	 * so that the width fills the space required (based on fixed width font of the control).
	 *
	 * @param width width of the label in pixels.
	 */
	public void setPreferredWidth(int width)
	{
		int colWidth = getColumnWidth();
		Insets insets = getInsets();
		// Integer division rounds down, and the max stops negative columns when the insets exceed
		// the width. For example, width 200 with insets of 2 and 2 and a column width of 7 gives
		// 28 columns.
		int numCols = Math.max(0,(width-insets.left-insets.right)/colWidth);
		setColumns(numCols);
	}

	/**
	 * Updates the UI from the look-and-feel class.
	 */
	@Override
	public void updateUI()
	{
		// The superclass sets the text area defaults first, and the lines below then overwrite
		// them with the label border, colours and font.
		super.updateUI();
		LookAndFeel.installBorder(this,    "Label.border");
		LookAndFeel.installColorsAndFont(this,"Label.background", "Label.foreground", "Label.font");
	}

	public static void main(String argv[])
	{
		guiDialog dlg = new guiDialog(null,"Message",16);

		dlg.getDialogPane().add(new MultiLineLabel("Now is the time for all good men to come to the aid of their party.  " +
				"Now is the time for all good men to come to the aid of their party.  " +
				"Now is the time for all good men to come to the aid of their party.  "));
		dlg.pack();
		dlg.setVisible(true);
	}
}
