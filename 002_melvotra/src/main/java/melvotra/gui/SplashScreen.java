/*
 * Shows an image in an undecorated window centred on the screen and later closes it. The
 * constructor builds and shows the window on the event dispatch thread, and a caller on any other
 * thread waits until that is done. hideSplash takes the window out of d_window and disposes of it
 * on the event thread without waiting.
 */
package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * A borderless window showing the splash image centred on the screen from construction until
 * hideSplash(). An image that cannot be read shows nothing.
 */
public class SplashScreen
{
	private JWindow d_window;

	public SplashScreen(URL image)
	{
		final ImageIcon icon = image != null ? new ImageIcon(image) : null;
		// A missing image, one that failed to load (width zero or less) or a headless environment
		// leaves d_window null, so hideSplash then does nothing.
		if (icon == null || icon.getIconWidth() <= 0 || java.awt.GraphicsEnvironment.isHeadless())
			return;

		Runnable show = new Runnable()
		{
			public void run()
			{
				d_window = new JWindow();
				JLabel label = new JLabel(icon);
				label.setBorder(BorderFactory.createLineBorder(java.awt.Color.DARK_GRAY));
				d_window.getContentPane().add(label, BorderLayout.CENTER);
				d_window.pack();
				Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
				Dimension size = d_window.getSize();
				// Centring example: a 1920x1080 screen and a 400x300 window give the location
				// (760, 390).
				d_window.setLocation((screen.width - size.width) / 2, (screen.height - size.height) / 2);
				d_window.setVisible(true);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			show.run();
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(show);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/** Closes the splash window; later calls do nothing. */
	public void hideSplash()
	{
		final JWindow window = d_window;
		d_window = null;
		if (window == null)
			return;
		Runnable hide = new Runnable()
		{
			public void run()
			{
				window.setVisible(false);
				window.dispose();
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			hide.run();
		else
			SwingUtilities.invokeLater(hide);
	}
}
