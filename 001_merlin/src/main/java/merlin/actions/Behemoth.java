/*
 * Launches the external 3D results viewer for the open model file, or signals a viewer already
 * running for that file. A static map keyed by file name tracks one viewer process per file and is
 * guarded by synchronizing on the map itself. A watcher thread removes the entry when the process
 * exits. A second thread keeps writing to the child's input until then.
 */
package merlin.actions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

import melvotra.gui.Application;
import melvotra.util.Win32Native;

public class Behemoth extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new Behemoth(), Intl.__("View 3D &Results..."));

	private static Map<String, ProcessInfo> d_runningBehemoths = new HashMap<String, ProcessInfo>();

	private static File getDefaultFile(String mglFile) {
		if (mglFile != null) {
			File mgl = new File(mglFile);
			String fileRoot = InfernoUtil.rootFn(mgl.getPath());
			return InfernoUtil.getResultsFn(mgl.getParentFile(), fileRoot);
		} else
			return null;
	}

	/**
	 * Adds the option and the path only when the file exists, so a missing results file launches
	 * the viewer without -r.
	 */
	private static void getFileArg(String cmdline, String filename, List<String> cmdArgs) {
		if (filename != null) {
			File f = new File(filename);
			if (f.exists()) {
				cmdArgs.add(cmdline);
				cmdArgs.add(filename);
			}
		}		
	}
	
	public void run(MerlinApp ctl, MerlinData md) {
		String filename;
		md.beginRead();
		try {
			filename = md.filename;
		} finally {
			md.endRead();
		}
		
		run(filename);
	}
	
	public static void run(final String filename) {
		synchronized(d_runningBehemoths) {
			// A repeat request for the same file writes '1' to the running child and lets its
			// window take the foreground, instead of starting another process.
			if (d_runningBehemoths.containsKey(filename)) {
				ProcessInfo pinfo = d_runningBehemoths.get(filename);
				Win32Native.allowSetForegroundWindow(pinfo.pid);
				PrintStream stdin = new PrintStream(pinfo.process.getOutputStream());
				stdin.print('1');
				stdin.flush();
				return;
			}

			Runtime runtime = Runtime.getRuntime();
			try {
				List<String> cmdArgs = new ArrayList<String>();
				cmdArgs.add( getBehemothLoc() );
				
				// Setting the dev system property to any value adds -debug.
				if (System.getProperty("dev") != null)
					cmdArgs.add("-debug");
				
				File resFile = getDefaultFile(filename);
				if (resFile != null)
					getFileArg("-r", resFile.getPath(), cmdArgs);

				cmdArgs.add("-locale");
				cmdArgs.add(Locale.getDefault().toString());

				System.out.println(cmdArgs);
				final Process p = runtime.exec( cmdArgs.toArray(new String[cmdArgs.size()]) );
				
				// The first stdout line must be the child's process id; if it is missing or not a
				// number, the stack trace is printed and pid stays -1. The whole launch holds the
				// map lock, so other callers wait until that line arrives.
				int pid = -1;
				final BufferedReader stdout = new BufferedReader( new InputStreamReader(p.getInputStream() ) );
				try {
					String line = stdout.readLine();
					pid = Integer.parseInt(line);
				} catch (Exception e) {
					e.printStackTrace();	
				}
				
				// Remaining child output, including what the reader has read ahead, is copied to
				// this console on its own thread so the child does not block on a full pipe.
				new Thread() {
					public void run() {
						try {
							for (String line; (line = stdout.readLine()) != null; )
								System.out.println(line);
						} catch (IOException e) {}
					}
				}.start();
				
				d_runningBehemoths.put(filename, new ProcessInfo(pid, p));
				new Thread() {
					public void run() {
						try {
							p.waitFor();
						} catch (InterruptedException e) {}
						synchronized(d_runningBehemoths) { d_runningBehemoths.remove(filename); }
					}
				}.start();
				

				new Thread() {
					public void run() {
						// Writes '0' every 10 ms until the exit watcher removes this file's entry.
						while (true) {
							synchronized(d_runningBehemoths) {
								if (!d_runningBehemoths.containsKey(filename))
									break;
							}
							PrintStream stdin = new PrintStream(p.getOutputStream());
							stdin.print('0');
							stdin.flush();
							try {
								Thread.sleep(10);
							} catch (InterruptedException ex) {
								ex.printStackTrace();
							}
						}
					}
				}.start();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String getBehemothLoc() {
		String prefix = "";
		String prefix_alt = "";

		// Checks the install directory, then its behemoth subfolder. Without an install directory
		// both paths are relative to the working directory, and null is returned when neither file
		// exists.
		String heminst = Application.getApp().getInstallDir();
		if (heminst != null) {
			prefix = heminst + File.separator;
			prefix_alt = heminst + File.separator;
		}

		String loc = prefix + "Behemoth.exe";
		String loc_alt = prefix_alt + "behemoth" + File.separator + "Behemoth.exe";

		File exe = new File(loc);
		File exe_alt = new File(loc_alt);

		if (exe.exists()) {
			return exe.getPath();
		} else if (exe_alt.exists()) {
			return exe_alt.getPath();
		}
		
		assert(false);
		return null;
	}

	private static class ProcessInfo {
		public final int pid;
		public final Process process;

		public ProcessInfo(int pid, Process process) {
			this.pid = pid;
			this.process = process;
		}
	}
}
