/*
 * Authenticates the user of an mpiexec executable on a given port, asking for a password only when
 * the current credentials do not validate. mpiAuth runs the executable with -validate and returns
 * true at once if that succeeds. Otherwise it reads the user name from -whoami and shows a
 * PasswordDlg in a loop: each entry is sent to a -register run through its standard input, then
 * -validate is run again. Every run uses the executable's parent directory as working directory,
 * and its output is read by InputCatcher runnables. An IOException ends the attempt with an error
 * dialog and false.
 */
package melvotra.io;

import static melvotra.Intl.__;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.GridBagLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

public class MPIUtil {
	
	/**
	 * Returns true once validation succeeds, false when the dialog is cancelled or a process
	 * cannot be run; the loop itself is left only through a return.
	 */
	public static boolean mpiAuth (JFrame parent, File mpi, int mpiPort) {
		try {
			if (checkValidation(mpi, mpiPort))
				return true;
			
			List<String> l = listInput(mpi, mpiPort, "-whoami");
			// The user name is the last line -whoami prints on standard output, or the empty
			// string when it prints nothing.
			String username = l.isEmpty() ? "" : l.get(l.size()-1);
			System.out.println(username);
			boolean valid = false;
			while (!valid) {
				PasswordDlg dlg = new PasswordDlg(parent, username);
				int retCode = dlg.doModal();
				// Only a return code of 1 counts as accepting the dialog; any other value is
				// handled as a cancel.
				if (retCode == 1) {
					char[] password = dlg.getPassword();
					// A blank password is rejected here, before any process is started, and the
					// dialog is shown again.
					if (password.length==0) {
						authError(parent, __("MPI requires a non-blank password."));
						continue;
					}
					String[] cmd = getMPIArgs(mpi, mpiPort, "-register");
					Process p = Runtime.getRuntime().exec(cmd, null, mpi.getParentFile());
					// username and password (twice) are read by mpiexec from stdin
					PrintWriter out = new PrintWriter(p.getOutputStream());
					out.println(username);
					out.println(password);
					out.println(password);
					out.flush();
					// Once written to the process, the password array is overwritten with '0'
					// characters.
					Arrays.fill(password, '0');
					// Reads the -register output to its end and waits for the process to exit, so
					// the validation below sees the registration result; the lines are discarded.
					listInput(p, false);
					if (checkValidation(mpi, mpiPort))
						return true;
					else {
						authError(parent, __("The password you entered is invalid."));
						continue;
					}
				} else {
					// user canceled
					return false;
				}
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
			// The message names the exception's simple class and its localized message, for
			// example "IOException: " followed by the system's text.
			String exMsg = String.format(__("An unknown error ocurred running mpiexec:%n%s"), 
										 ioex.getClass().getSimpleName() + ": " + ioex.getLocalizedMessage());
			authError(parent, exMsg);
			return false;
		}
		return false;
	}
	
	private static void authError (JFrame parent, String msg) {
		JOptionPane.showMessageDialog(parent, msg, __("Authorization Error"), JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Each standard output line of -validate is echoed to the console. The result is true at the
	 * first line equal to "SUCCESS" ignoring case, so "success" also passes. Standard error lines
	 * are never examined.
	 */
	private static boolean checkValidation (File mpi, int port) throws IOException {
		List<String> l = listInput(mpi, port, "-validate");
		for (String str : l) {
			System.out.println(str);
			if (str.equalsIgnoreCase("SUCCESS"))
				return true;
		}
		return false;
	}
	
	private static List<String> listInput (File mpi, int port, String mpiArgument) throws IOException {
		String[] cmd = getMPIArgs(mpi, port, mpiArgument);
		File dir = mpi.getParentFile();
		// A null environment array makes exec inherit this process's environment.
		Process p = Runtime.getRuntime().exec(cmd, null, dir);
		
		final List<String> ret = listInput(p, false);
		return ret;
	}
	
	/**
	 * With inline false, both streams are drained on their own threads while this thread waits for
	 * the process to exit and then joins both, so the list is complete on return. With inline
	 * true, standard output is read to its end before standard error, on the calling thread.
	 * Interrupts are ignored in each wait. Only the standard output lines are returned, and only a
	 * read error on that stream is rethrown.
	 */
	private static List<String> listInput (Process p, boolean inline) throws IOException {
		final InputCatcher inCatcher = new InputCatcher(p.getInputStream());
		final InputCatcher errCatcher = new InputCatcher(p.getErrorStream());
		
		if (inline) {
			inCatcher.run();
			errCatcher.run();
		} else {
			Thread tIn = new Thread(inCatcher);
			Thread tErr = new Thread(errCatcher);
			
			tIn.start();
			tErr.start();
			
			try {
				p.waitFor();
			} catch (InterruptedException e) {}
			
			try {
				tIn.join();
			} catch (InterruptedException e) {}
			
			try {
				tErr.join();
			} catch (InterruptedException e) {}
		}
		
		if (inCatcher.d_caughtError!=null)
			throw inCatcher.d_caughtError;
		
		return inCatcher.d_input;
	}
	
	/**
	 * This class is used to catch strings as written on the standard output or standard error.
	 */
	private static class InputCatcher implements Runnable {
		/**
		 * Lines in the order they were read; listInput reads this only after the reader has
		 * finished.
		 */
		private final List<String> d_input;
		private final InputStream d_stream;
		/**
		 * Set when reading fails; the lines read before the failure stay in d_input.
		 */
		private IOException d_caughtError = null;
		
		public InputCatcher(InputStream is) {
			d_stream = is;
			d_input = new ArrayList<String>();
		}

		@Override
		public void run() {
			try {
				BufferedReader inReader = new BufferedReader(new InputStreamReader(d_stream));
				String line = null;
				while ((line = inReader.readLine())!=null) {
					d_input.add(line);
				}
			} catch (IOException e) {
				d_caughtError = e;
			}
		}
		
	}
	
	/**
	 * For port 8676 and argument -validate the result is the absolute executable path followed by
	 * "-validate", "-port", "8676".
	 */
	private static String[] getMPIArgs (File mpi, int mpiPort, String arg) {
		return new String[] { mpi.getAbsolutePath(), arg, "-port", Integer.toString(mpiPort) };
	}
	
	/**
	 * Modal prompt that shows the user name as a plain label and takes the password in a masked
	 * field.
	 */
	static class PasswordDlg extends guiDialog {
		
		final JPasswordField d_password;
		
		public PasswordDlg (JFrame parent, String username) {
			super(parent, __("Enter Password"), 9);
			
			MultiLineLabel promptLabel = new MultiLineLabel(__("Please enter a password for MPI to start processes on your computer."));
			promptLabel.setColumns(30);
			guiLabel userNameLabel = new guiLabel(__("Username:"));
			guiLabel passwordLabel = new guiLabel(__("Password:"));
			guiLabel userNameField = new guiLabel(username);
			d_password = new JPasswordField();
			d_password.setEchoChar((char) 0x2a);
			
			guiPanel pane = getDialogPane ();
			pane.setLayout(new GridBagLayout());
			
			GridBagUtil.add(pane, promptLabel, 0,0, 2,1, 0,0, 12,0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(pane, userNameLabel, 0,1, 1,1, 0,0, 12,6, 0, 0.0, 0.0, 17);
			GridBagUtil.add(pane, userNameField, 1,1, 1,1, 0,0, 12,0, 2, 1.0, 0.0, 17);
			GridBagUtil.add(pane, passwordLabel, 0,2, 1,1, 0,0, 0,6, 0, 0.0, 0.0, 17);
			GridBagUtil.add(pane, d_password, 1,2, 1,1, 0,0, 0,0, 2, 1.0, 0.0, 17);
			
			// Returning the password field as the default component gives it the initial focus in
			// place of the first component in container order.
			setFocusTraversalPolicy(new ContainerOrderFocusTraversalPolicy () {
				@Override
				public Component getDefaultComponent(Container aContainer) {
					return d_password;
				}
			});
		}
		
		
		/**
		 * Returns the field's current contents as characters, so the caller can overwrite them
		 * after use.
		 */
		public char[] getPassword () {
			return d_password.getPassword();
		}
		
	}
	
}
