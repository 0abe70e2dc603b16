package melvotra.gui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/**
 * Desktop integration: opens a file in the program the desktop associates with its extension.
 */
public class Win32
{
	/**
	 * Opens the file with the desktop's program for its type: java.awt.Desktop where it can open
	 * files, else the desktop's opener command (xdg-open, open on Mac, start on Windows).
	 * @throws IOException if the file is missing or no program could be started.
	 */
	public static void launchViaExtension(File file)
		throws IOException
	{
		// Fail early with a clear message; neither Desktop.open nor the opener commands report a
		// missing file the same way.
		if (!file.exists())
			throw new IOException("File not found: " + file.getPath());

		if (Desktop.isDesktopSupported())
		{
			Desktop desktop = Desktop.getDesktop();
			if (desktop.isSupported(Desktop.Action.OPEN))
			{
				try
				{
					desktop.open(file);
					return;
				}
				catch (IOException | RuntimeException e)
				{
					// no associated program known to Java: try the desktop's opener command
				}
			}
		}

		String os = System.getProperty("os.name", "").toLowerCase();
		ProcessBuilder pb;
		// start takes its first quoted argument as the window title, so an empty title goes first
		// to keep a quoted path from becoming the title.
		if (os.startsWith("windows"))
			pb = new ProcessBuilder("cmd", "/c", "start", "\"\"", file.getAbsolutePath());
		else if (os.startsWith("mac"))
			pb = new ProcessBuilder("open", file.getAbsolutePath());
		else
			pb = new ProcessBuilder("xdg-open", file.getAbsolutePath());
		pb.redirectErrorStream(true);
		// Output is discarded so the opener never stalls on a full pipe. Nobody waits for the
		// process, so its failure is not reported here.
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		pb.start();
	}
}
