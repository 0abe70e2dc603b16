package merlin;

import static merlin.Intl.__;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

import melvotra.gui.Application;

/**
 * Responsible for handling a fatal exception from anywhere within Merlin.
 * If an exception is caught by the default UI exception handler, then the
 * handle method of this class should be called.
 */
public class CrashHandler
{
	/**
	 * Handle the crash.
	 * 
	 * @param e				The exception that was thrown.
	 */
	public void handle(Throwable e)
	{
		/* We should really have a list of fatal and non-fatal NPE's, but there
		 * is only one at the moment.  The check below and the methods/classes 
		 * it refers to are those associated with the NPE bug:
		 * http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6561072 */
		StackTraceElement trace[] = e.getStackTrace();
		
		// Only this one known Swing file chooser stack shape is treated as harmless; the length
		// check guards the four indexed frames, and any other trace falls through to the fatal
		// path.
		if (trace.length > 3 &&
			trace[0].getClassName()  .equals("javax.swing.JComponent") &&
			trace[0].getMethodName() .equals("repaint") &&
			trace[1].getClassName()  .equals("sun.swing.FilePane$2") &&
			trace[1].getMethodName() .equals("repaintListSelection") &&
			trace[2].getClassName()  .equals("sun.swing.FilePane$2") &&
			trace[2].getMethodName() .equals("repaintSelection") &&
			trace[3].getClassName()  .equals("sun.swing.FilePane$2") &&
			(trace[3].getMethodName().equals("focusLost") ||
			trace[3].getMethodName() .equals("focusGained")) )
		{
			// This path returns without logging a file or exiting, so the application keeps
			// running after the exception.
			System.out.println("Non fatal NPE:" +
				" http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6561072");
			System.out.println("trace[3]: " +
				trace[3].getClassName() + trace[3].getMethodName());
			
			return;
		}

		// The console trace is printed first so the failure is still recorded if writing the log
		// file fails.
		printStack(e, System.err);
		
		// A null result only drops the log location from the message; shutdown still proceeds.
		File crashLog = writeLog(e);
		
		StringBuffer buf = new StringBuffer();
		buf.append(
						__("Pathfinder has encountered an unknown error " +
							"and must shut down.\n\n") +
						__("Please contact Thunderhead Engineering " +
							"technical support via\n") +
						__("email at support@melvotra.com."));
		// The file name and folder are shown separately so the user can find the log even when the
		// full path is long.
		if (crashLog != null)
		{
			buf.append("\n\n" + __("Log File: ") + crashLog.getName());
			buf.append("\n" + __("Folder: ") + crashLog.getParent());
		}
			
		// With no application or main frame there is nothing to parent the dialog to, so the
		// message is skipped and only the console trace and log remain.
		if ((Application.getApp() == null) ||
				(Application.getApp().getMainFrame() == null))
		{}
		else
		{
			JOptionPane.showMessageDialog(Application.getApp()
					.getMainFrame(), buf.toString(), __("Fatal Error"),
					JOptionPane.ERROR_MESSAGE);
		}
		// The license manager is closed before exit because System.exit does not return and
		// nothing after it would run.
		MerlinApp.getApp().getLicenseMgr().closeLM();
		// The process exits with status zero even though the error was fatal.
		System.exit(0);
	}
	
	
	/**
	 * Print the stack trace to the given object (PrintStream).  Also prints
	 * the inner causes of the exception.
	 * 
	 * @param e				The exception that was thrown.
	 * @param stream		The stream to which to stream the stack trace.
	 */
	private void printStack(Throwable e, PrintStream stream)
	{
		// Recursion stops at the first null cause; a cause chain that loops back on itself would
		// recurse without end.
		if (e != null)
		{
			// printStackTrace already includes the "Caused by" sections, so each cause also
			// appears again in its own full trace.
			e.printStackTrace(stream);
			printStack(e.getCause(), stream);
		}
		
	}
	
	
	/**
	 * Print the stack trace to the given object (PrintWriter).  Also prints
	 * the inner causes of the exception.
	 * 
	 * @param e				The exception that was thrown.
	 * @param writer		The Writer to stream the stack trace to.
	 */
	private void printStack(Throwable e, PrintWriter writer)
	{

		if (e != null)
		{
			e.printStackTrace(writer);
			printStack(e.getCause(), writer);
		}
	}
	
	
	/**
	 * Write the given exception out to a log file.
	 * 
	 * @param e				The exception that was thrown.
	 * @return				The created log file, or null if it could not
	 * 						be written.
	 */
	private File writeLog(Throwable e)
	{
		File curFile;
		PrintWriter pw;
		
		try
		{
			//By Default create log file to user's home directory
			String crashBaseDir = System.getProperty("user.home");
			//If there's a file name, then create the crash log in same dir as file
			String curFilename = (MerlinApp.getApp().getData()).filename;
			// When the model has a file name, the log goes next to that file; getParent returns
			// null for a bare name with no folder.
			if(curFilename != null)
				crashBaseDir = (new File(curFilename)).getParent();
				
			// createTempFile adds a unique part between prefix and suffix, so repeated crashes
			// never overwrite an earlier log.
			curFile = File.createTempFile("pathfinder_crash", ".log", new File(crashBaseDir));
			
			pw = new PrintWriter(curFile);
			DateFormat df = DateFormat.getDateTimeInstance();
			pw.println("Pathfinder 2011.1.1702");
			pw.println("Crash Log: " + df.format(new Date()));
			pw.println();
			// Closing the writer flushes the buffered trace; a failure before this line leaves the
			// file created but possibly empty, and null is returned.
			printStack(e, pw);
			pw.close();
			
			return curFile;
		}
		catch(Throwable th)
		{
			// Any failure, including one from the model lookup, is caught so that writing the log
			// can never stop the shutdown.
			th.printStackTrace();
			return null;
		}
		
	}
	

}             		// end of CrashHandler class
