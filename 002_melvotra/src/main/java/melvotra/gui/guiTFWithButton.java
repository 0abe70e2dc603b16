package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import melvotra.Intl;

/**
 * A text field with a button beside it that runs a Command on the field: copy its text, paste
 * into it, or browse for a file whose path it receives.
 */
public class guiTFWithButton extends JPanel
{
	private final guiTextField d_textField;
	private final JButton d_button;
	private Command d_command;

	public guiTFWithButton()
	{
		this(new guiTextField());
	}

	public guiTFWithButton(guiTextField textField)
	{
		super(new BorderLayout(4, 0));
		d_textField = textField;
		d_button = new JButton("...");
		// Disabled until a command is set.
		d_button.setEnabled(false);
		d_button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (d_command != null)
					d_command.execute();
			}
		});
		add(d_textField, BorderLayout.CENTER);
		add(d_button, BorderLayout.EAST);
	}

	public guiTextField getTextField()
	{
		return d_textField;
	}

	/** Sets the command run by the button; the button shows the command's name or icon */
	public void setButtonCommand(Command cmd)
	{
		d_command = cmd;
		// The button takes the command's enabled state only here and in setEnabled, not when the
		// command changes later.
		d_button.setEnabled(cmd != null && cmd.isEnabled());
		if (cmd != null)
		{
			if (cmd.icon() != null)
			{
				d_button.setIcon(cmd.icon());
				// The text is dropped so only the icon shows; the name moves to the tooltip.
				d_button.setText("");
				d_button.setToolTipText(cmd.name());
			}
			else
				d_button.setText(cmd.name());
		}
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		d_textField.setEnabled(enabled);
		// Without a command, or with a disabled one, the button stays disabled even in an enabled
		// panel.
		d_button.setEnabled(enabled && d_command != null && d_command.isEnabled());
	}

	/** Copies the whole text of the field to the clipboard */
	public static class CopyCmd extends AbstractCommand
	{
		private final JTextComponent d_field;

		public CopyCmd(JTextComponent field)
		{
			super(Intl.__("Copy"), null);
			d_field = field;
		}

		public void execute()
		{
			super.execute();
			// Selecting all makes copy take the whole text, not only the user's selection; the
			// text stays selected.
			d_field.selectAll();
			d_field.copy();
		}
	}

	/** Replaces the text of the field by the clipboard's text */
	public static class PasteCmd extends AbstractCommand
	{
		private final JTextComponent d_field;

		public PasteCmd(JTextComponent field)
		{
			super(Intl.__("Paste"), null);
			d_field = field;
		}

		public void execute()
		{
			super.execute();
			// Selecting all first makes paste replace the text rather than insert at the caret.
			d_field.selectAll();
			d_field.paste();
		}
	}

	/**
	 * Shows the file chooser for opening, starting at the file named in the field; the path of
	 * the file chosen goes into the field. On cancel the chooser's selection is cleared, so
	 * getSelectedFile() returns null.
	 */
	public static class BrowseFileCmd extends AbstractCommand
	{
		private final JTextComponent d_field;
		private final JFileChooser d_chooser;

		public BrowseFileCmd(JTextComponent field, JFileChooser chooser)
		{
			super(Intl.__("Browse..."), null);
			d_field = field;
			d_chooser = chooser;
		}

		public JFileChooser getChooser()
		{
			return d_chooser;
		}

		public void execute()
		{
			super.execute();
			// The chooser starts in the folder of the typed path if that folder exists; otherwise
			// it keeps its last directory.
			String text = d_field.getText().trim();
			if (text.length() > 0)
			{
				File current = new File(text);
				if (current.getParentFile() != null && current.getParentFile().exists())
					d_chooser.setCurrentDirectory(current.getParentFile());
			}
			// Modal over the field's window; with no window the dialog has no parent.
			int result = d_chooser.showOpenDialog(SwingUtilities.getWindowAncestor(d_field));
			if (result == JFileChooser.APPROVE_OPTION && d_chooser.getSelectedFile() != null)
				d_field.setText(d_chooser.getSelectedFile().getAbsolutePath());
			else
				d_chooser.setSelectedFile(null);
		}
	}
}
