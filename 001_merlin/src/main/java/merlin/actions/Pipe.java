package merlin.actions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Observable;

/**
 * Copies a process's (or stream's) output, line by line, to a print stream on its own thread.
 * Each line is also handed to the observers, e.g. a console view.
 */
public class Pipe extends Observable implements Runnable {
	private final InputStream d_in;
	private final PrintStream d_out;

	public Pipe(InputStream in, PrintStream out) {
		d_in = in;
		d_out = out;
	}

	public void run() {
		// Decoded with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(d_in));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// With no print stream the lines only go to the observers.
				if (d_out != null) {
					d_out.println(line);
					// Flushed per line so output appears as each line arrives.
					d_out.flush();
				}
				// Without setChanged, notifyObservers sends nothing.
				setChanged();
				// Observers are called on the thread running this pipe.
				notifyObservers(line);
			}
		} catch (IOException e) {
			// the writing end closed (a piped stream whose writer died, or the process ended)
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
	}
}
