package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import melvotra.Intl;

/**
 * Progress dialog of a long operation, like Swing's ProgressMonitor but with a changeable message
 * and an indeterminate mode. It pops up only if the operation is still running after
 * POPUP_DELAY, so short operations show nothing. It may be created and updated from any thread;
 * the dialog itself lives on the event thread. Cancel (or closing the dialog) sets isCancelled();
 * the operation must check it.
 */
public class guiProgressMonitor
{
	/** Time before the dialog shows, in milliseconds */
	public static final int POPUP_DELAY = 500;

	private final Component d_parent;
	private String d_message;
	private String d_note;
	private int d_min;
	private int d_max;
	private int d_progress;
	private boolean d_indeterminate = false;
	/**
	 * Volatile because the operation's thread reads these flags while the event thread writes
	 * them.
	 */
	private volatile boolean d_cancelled = false;
	private volatile boolean d_closed = false;

	private final Timer d_popupTimer;
	private JDialog d_dialog;
	private JLabel d_messageLabel;
	private JLabel d_noteLabel;
	private JProgressBar d_bar;

	public guiProgressMonitor(Component parent, Object message, String note, int min, int max)
	{
		d_parent = parent;
		d_message = message != null ? message.toString() : "";
		d_note = note != null ? note : "";
		d_min = min;
		d_max = max;
		d_progress = min;

		// A Swing Timer fires on the event thread, so popup runs there wherever the monitor was
		// made.
		d_popupTimer = new Timer(POPUP_DELAY, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				popup();
			}
		});
		// Fires once; an operation still running after POPUP_DELAY gets its dialog.
		d_popupTimer.setRepeats(false);
		d_popupTimer.start();
	}

	public boolean isCancelled()
	{
		return d_cancelled;
	}

	public synchronized void setMessage(String message)
	{
		d_message = message != null ? message : "";
		refresh();
	}

	public synchronized void setNote(String note)
	{
		d_note = note != null ? note : "";
		refresh();
	}

	public synchronized void setMaximum(int max)
	{
		d_max = max;
		refresh();
	}

	public synchronized void setProgress(int progress)
	{
		d_progress = progress;
		refresh();
	}

	public synchronized void setIndeterminate(boolean indeterminate)
	{
		d_indeterminate = indeterminate;
		refresh();
	}

	/** Closes the dialog (or keeps it from showing); the monitor cannot be used again */
	public void close()
	{
		// Set before the timer stops, so a popup already queued sees it and shows nothing.
		d_closed = true;
		d_popupTimer.stop();
		// The dialog is only touched on the event thread; this runs after any popup already
		// queued.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (d_dialog != null)
				{
					d_dialog.setVisible(false);
					d_dialog.dispose();
					d_dialog = null;
				}
			}
		});
	}

	/** Shows the dialog (event thread) */
	private void popup()
	{
		// Closed or cancelled before the delay ran out means nothing is shown; a second timer
		// event shows no second dialog.
		if (d_closed || d_cancelled || d_dialog != null)
			return;

		Window owner = d_parent == null ? null
			: (d_parent instanceof Window ? (Window)d_parent : SwingUtilities.getWindowAncestor(d_parent));
		d_dialog = new JDialog(owner, Intl.__("Progress..."));
		d_dialog.setModal(false);
		// Closing the window goes through cancel(), so the operation learns of it.
		d_dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		d_dialog.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				cancel();
			}
		});

		// A blank keeps each label's height, so the layout does not jump when the message or note
		// is empty.
		d_messageLabel = new JLabel(" ");
		d_noteLabel = new JLabel(" ");
		d_bar = new JProgressBar();
		JPanel labels = new JPanel(new GridLayout(0, 1, 0, 4));
		labels.add(d_messageLabel);
		labels.add(d_noteLabel);

		JPanel center = new JPanel(new BorderLayout(0, 8));
		center.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
		center.add(labels, BorderLayout.NORTH);
		center.add(d_bar, BorderLayout.CENTER);

		JButton cancel = new JButton(Intl.__("Cancel"));
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);

		d_dialog.getContentPane().add(center, BorderLayout.CENTER);
		d_dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		// Filled in before pack so the dialog is sized for the current text.
		update();
		d_dialog.pack();
		// At least 360 pixels wide, so short messages still get a usable bar.
		d_dialog.setSize(Math.max(360, d_dialog.getWidth()), d_dialog.getHeight());
		d_dialog.setLocationRelativeTo(owner);
		d_dialog.setVisible(true);
	}

	private void cancel()
	{
		// Set before close, so a pending popup does not show the dialog again.
		d_cancelled = true;
		close();
	}

	private void refresh()
	{
		// Setters may run on any thread; the dialog is updated later on the event thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				update();
			}
		});
	}

	/** Copies the state into the dialog (event thread) */
	private void update()
	{
		// Before popup there is nothing to update; the state is kept and copied in when the dialog
		// shows.
		if (d_dialog == null)
			return;
		// The lock gives the setters and this copy one consistent set of values.
		synchronized (this)
		{
			d_messageLabel.setText(d_message.length() > 0 ? d_message : " ");
			d_noteLabel.setText(d_note.length() > 0 ? d_note : " ");
			d_bar.setIndeterminate(d_indeterminate);
			d_bar.setMinimum(d_min);
			// A maximum below the minimum gives an empty range; e.g. min 0, max -1 becomes 0 to 0.
			d_bar.setMaximum(Math.max(d_min, d_max));
			// Progress is clamped into range; e.g. min 0, max 100: 150 shows 100 and -5 shows 0.
			d_bar.setValue(Math.max(d_min, Math.min(d_progress, d_max)));
		}
	}
}
