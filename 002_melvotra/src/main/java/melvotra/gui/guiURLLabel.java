package melvotra.gui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

/**
 * A label showing a web address as a link; clicking it opens the address in the desktop's
 * browser.
 */
public class guiURLLabel extends guiLabel
{
	private final String d_url;

	public guiURLLabel(String url)
	{
		this(url, url);
	}

	public guiURLLabel(String url, String text)
	{
		super();
		d_url = url;
		setLinkText(text);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setToolTipText(url);
		addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// A disabled label ignores clicks.
				if (isEnabled())
					openURL();
			}
		});
	}

	private void setLinkText(String text)
	{
		// The text goes into HTML, so markup characters are escaped; & comes first, or the new
		// entities would be escaped again.
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// The empty href only gives the link look; clicks go to the mouse listener.
		setText("<html><a href=\"\">" + escaped + "</a></html>");
	}

	/** Opens the address in the desktop's browser; a failure is printed */
	public void openURL()
	{
		try
		{
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
				Desktop.getDesktop().browse(new URI(d_url));
			else
				new ProcessBuilder("xdg-open", d_url).start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
