package melvotra.gui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * Frame of an Application, optionally showing a View. Closing the window runs the close command
 * when one is set (the main frame's is the quit command); otherwise the frame is disposed and
 * leaves the application's frame list.
 */
public class guiFrame extends JFrame
{
	private Command d_closeCommand;
	private View d_view;

	public guiFrame()
	{
		this("");
	}

	public guiFrame(String title)
	{
		super(title);
		// Without DO_NOTHING_ON_CLOSE Swing would hide the frame before the close command could
		// decide, e.g. before a quit is confirmed or refused.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				close();
			}
		});
	}

	/** Command run when the user closes the frame, null to just close it */
	public void setCloseCommand(Command cmd)
	{
		d_closeCommand = cmd;
	}

	public View getView()
	{
		return d_view;
	}

	public void setView(View view)
	{
		d_view = view;
	}

	/**
	 * Closes the frame: runs the close command if there is one, else disposes the frame.
	 * @return true if the frame was closed (a close command decides for itself and counts as done).
	 */
	public boolean close()
	{
		if (d_closeCommand != null)
		{
			// The command must dispose the frame itself if it wants it gone.
			d_closeCommand.execute();
			return true;
		}
		setVisible(false);
		dispose();
		Application app = Application.getApp();
		// A frame may exist without an application, e.g. before one is set up.
		if (app != null)
			app.removeFrame(this);
		return true;
	}

	/** Sizes the frame to the given fraction (0..1] of the screen in each direction */
	public void setSize(double ratio)
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Truncates; e.g. a 1920x1080 screen with ratio 0.5 gives 960x540.
		setSize((int)(screen.width * ratio), (int)(screen.height * ratio));
	}

	/** Centres the frame on the screen */
	public void center()
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = getSize();
		// Clamped at 0 so a frame larger than the screen keeps its top-left corner, and title bar,
		// on screen.
		setLocation(Math.max(0, (screen.width - size.width) / 2),
					Math.max(0, (screen.height - size.height) / 2));
	}
}
