package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import melvotra.Intl;
import melvotra.util.TeciProps;

/**
 * Base class for an application. It manages the list of frames, the commands
 * available in this Application (Quit, Close All, Options), the active View
 * and the application preferences. A reference to the last constructed
 * Application is kept in s_theApp.
 * 
 * The d_document, for data, is not instantiated here - it is specific to this
 * application, hence the use of the createDocument function.
 */

public abstract class Application {
	final public static String PROP_SAFEMODE = "SafeMode";

	public static final melvotra.util.TeciProps.Prop<Boolean> PROP_SHOWSPLASH = new melvotra.util.TeciProps.Prop<Boolean>(
			"ShowSplash", true);

	// define global gui commands
	public static final CloseAllFramesCmd CLOSE_ALL_FRAMES_CMD = new CloseAllFramesCmd();
	public static final AppQuitCommand APP_QUIT_CMD = new AppQuitCommand();
	public static final OptionsCmd OPTIONS_CMD = new OptionsCmd();

	public static final double MAIN_FRAME_RATIO = .7;

	private static Application s_theApp;
	private String d_installDir;
	protected TeciProps d_props;
	private JFrame d_mainFrame;
	private String d_appName;
	protected Document d_document;
	private View d_activeView;
	/**
	 * Starts with only the quit command; addEditor and addCommand grow it, and getCommand searches
	 * it, so every entry must have a non-null name().
	 */
	private Command d_commands[] = { APP_QUIT_CMD };
	/**
	 * Every frame used by the wait cursor manager and by "Close all windows". The second
	 * constructor adds the main frame only after the manager has been built from this same list.
	 */
	protected Vector<JFrame> d_frameList = new Vector<JFrame>();
	private final WaitCursorMgr d_waitCursorMgr;
	private SplashScreen d_splash;
	private final boolean d_safeMode;

	/**
	 * Constructor for a given main frame. It reads no preferences or command line, never enters
	 * safe mode, and does not call createDocument, so d_document stays null.
	 */
	public Application(String appName, String installDir, JFrame mainFrame) {
		// Recorded before anything else, so overridden methods called during construction can
		// already reach this instance through getApp().
		s_theApp = this;

		d_installDir = installDir;
		d_mainFrame = mainFrame;
		d_appName = appName;
		d_frameList.add(mainFrame);
		d_waitCursorMgr = new WaitCursorMgr(d_frameList);
		d_safeMode = false;
		d_props = new TeciProps();
	}

	public Application(String name, String[] cmdLineArgs) {
		this(name, cmdLineArgs, null);
	}

	/**
	 * Startup order: preferences, then command-line overrides, then safe mode, splash, native
	 * libraries, look and feel, document, and finally the main frame. Each later step reads values
	 * set by an earlier one.
	 */
	public Application(String name, String[] cmdLineArgs, URL splashImg) {
		s_theApp = this;
		d_appName = name;

		// Left null so getInstallDir() searches for the folder the first time it is needed.
		d_installDir = null;

		readPreferences();
		// Command-line -D values override those read from the preferences file, so -DSafeMode on
		// the command line turns on safe mode.
		updatePreferences(cmdLineArgs);

		// Any value enables safe mode, including the empty string that a bare -DSafeMode stores.
		// The key is then removed so that quit() does not save it.
		d_safeMode = d_props.getProperty(PROP_SAFEMODE) != null;
		if (d_safeMode) {
			System.out.println("Starting in SAFE MODE");
			d_props.remove(PROP_SAFEMODE);
			loadSafeModeProps(d_props);
		}

		// A splash needs an image, the ShowSplash preference, and no "nosplash" system property.
		// Safe mode has already set ShowSplash to false.
		boolean showSplash = (splashImg != null)
				&& d_props.getBoolean(Application.PROP_SHOWSPLASH)
				&& (System.getProperty("nosplash") == null);
		d_splash = showSplash ? new SplashScreen(splashImg) : null;
		// Called from the constructor, before the subclass's own fields are initialized.
		loadLibraries();

		d_waitCursorMgr = new WaitCursorMgr(d_frameList);

		// set the Look and Feel theme for javax.swing classes
		MetalLookAndFeel.setCurrentTheme(new guiTheme());

		// load the system lnf on Mac and Windows
		String os = System.getProperty("os.name");
		// If the system look and feel fails to load, the error is printed and startup goes on with
		// the current one.
		if (os.startsWith("Mac") || os.startsWith("Windows")) {
			try {
				String lfName = UIManager.getSystemLookAndFeelClassName();
				System.out.println("loading custom look and feel: " + lfName);
				UIManager.setLookAndFeel(lfName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// construct the Document
		d_document = createDocument();

		// Must come after createDocument: createMenuBar is called in here and may depend on the
		// document.
		createDefaultFrame();

		// hide the splash screen once the main frame is shown
		d_mainFrame.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				if (d_splash != null) {
					d_splash.hideSplash();
					d_splash = null;
				}
				// The listener removes itself, so it runs once, when the main frame first opens.
				d_mainFrame.removeWindowListener(this);
			}
		});
	}

	public SplashScreen getSplash() {
		return d_splash;
	}

	public boolean isSafeMode() {
		return d_safeMode;
	}

	/**
	 * Adjusts the given properties for running in safe mode.
	 */
	protected void loadSafeModeProps(TeciProps props) {
		props.set(PROP_SHOWSPLASH.key, false);
	}

	protected abstract void loadLibraries();

	/**
	 * Prints progress around System.loadLibrary. A library that fails to load throws, and "done"
	 * is not printed.
	 */
	public static void loadLib(String libName) {
		System.out.print("loading " + libName + "...");
		System.loadLibrary(libName);
		System.out.println("done");

	}

	private void createDefaultFrame() {
		guiFrame mainFrame = new guiFrame();
		// Added to the frame list only; addFrame is not used because the main frame has no icons
		// yet to copy.
		d_frameList.add(mainFrame);

		mainFrame.setTitle(d_appName);
		mainFrame.setCloseCommand(APP_QUIT_CMD);
		mainFrame.setSize(MAIN_FRAME_RATIO);
		mainFrame.center();

		mainFrame.setJMenuBar(createMenuBar());

		d_mainFrame = mainFrame;
	}

	/**
	 * Override this method to create a custom menu bar for you application
	 */
	public JMenuBar createMenuBar() {
		return new JMenuBar();
	}

	/**
	 * Retrieves the JFrame instance created as the 'main' frame for this
	 * application
	 */
	public JFrame getMainFrame() {
		return d_mainFrame;
	}

	/**
	 * The Application Name can be used to display the name of the application
	 * in the About dialog
	 */
	public String getAppName() {
		return d_appName;
	}

	/**
	 * Returns the Application name.
	 */
	public String toString() {
		return getAppName();
	}

	/**
	 * Creates a new guiFrame and adds it to this Application.
	 */
	public guiFrame createFrame() {
		guiFrame frame = new guiFrame();
		addFrame(frame);
		return frame;
	}

	/**
	 * Adds a frame to this Application, giving it the icons of the main frame.
	 */
	public void addFrame(JFrame frame) {
		// d_mainFrame must already be set. This reads the main frame's icons at call time, so a
		// frame added before the main frame's icons are set gets none.
		frame.setIconImages(d_mainFrame.getIconImages());
		d_frameList.add(frame);
	}

	/**
	 * Adds an Editor to this Application. This basically tells the Application
	 * to add the Commands from the Editor to its global list of Commands.
	 * 
	 * It does NOT create a Control for the *Editor, as that must be explicitly
	 * handled by the developer on a per-Application basis (either manually in a
	 * menu or toolbar, or automatically by a menu or toolbar XML creation
	 * facility).
	 */
	public void addEditor(Editor ed) {
		Command[] commands = ed.getCommands();

		// Merges the editor's commands into the global list, which is what getCommand searches.
		d_commands = Command.merge(d_commands, commands);
	}

	public void addCommand(Command c) {
		List v = new ArrayList(Arrays.asList(d_commands));
		v.add(c);
		d_commands = (Command[]) v.toArray(new Command[v.size()]);
	}

	public void loadMenu(String menuFile) {
	}

	public void loadToolbar(String menuFile) {
	}

	/**
	 * Sets the active View of this Application
	 */
	public void setActiveView(View view) {
		d_activeView = view;
	}

	/**
	 * Returns the active View pertaining to this Application
	 */
	public View getActiveView() {
		return d_activeView;
	}

	/**
	 * Returns the Command that is managed by this Application that corresponds
	 * to the designated name
	 */
	public Command getCommand(String name) {
		// Keeps the last match, so a later command with a duplicate name wins. Returns null when
		// no name matches.
		Command cmd = null;

		for (int i = 0; i < d_commands.length; i++) {
			if (d_commands[i].name().equals(name))
				cmd = d_commands[i];
		}

		return cmd;
	}

	/**
	 * This method should be implemented by subclasses to create a custom view.
	 * It should create a new View of the Application document, then place that
	 * view in a Frame. The Application's createFrame() method can greatly
	 * facilitate this purpose.
	 */
	public void createView(Document doc) {
	}

	/**
	 * This method should be implemented by subclasses, to create their custom
	 * Document. It is called from the Application constructor.
	 */
	public Document createDocument() {
		return null;
	}

	/**
	 * Retrieves the main Application document through this convenience method
	 */
	public Document getDocument() {
		return d_document;
	}

	public void error(final String message) {
		error(getAppName(), message);
	}

	public void error(final guiError error) {
		error(getAppName(), error);
	}

	public void error(final String title, final String message) {
		error(title, new guiError() {
			public String getMessage() {
				return message;
			}
		});
	}

	/**
	 * Blocks until the dialog is closed, on any thread. Exceptions from invokeAndWait are ignored.
	 */
	public void error(final String title, final guiError error) {
		Runnable showMessage = new Runnable() {

			public void run() {
				JOptionPane.showMessageDialog(d_mainFrame, error.getMessage(),
						title, JOptionPane.ERROR_MESSAGE);
			}
		};

		// show the message on the EDT, and wait for completion
		try {
			if (SwingUtilities.isEventDispatchThread()) {
				showMessage.run();
			} else {
				SwingUtilities.invokeAndWait(showMessage);
			}
		} catch (Exception e1) {
		}

	}

	public void error(int errorNum) {
	}

	/**
	 * Quits this Application after saving the preferences. This method is
	 * called by the Exit command.
	 */
	public void quit() {
		// Preferences are saved before exit. A failure to save is only printed, and exit still
		// happens.
		savePreferences();
		System.exit(0);
	}

	public static Application getApp() {
		return s_theApp;
	}

	//
	// Methods for telling the Application to display the wait cursor
	//

	/**
	 * Starts the wait cursor on the frames
	 */
	public void beginWaitCursor() {
		d_waitCursorMgr.beginWaitCursor();
	}

	/**
	 * Starts the wait cursor on the frames, optionally delayed.
	 */
	public void beginWaitCursor(boolean doDelay) {
		d_waitCursorMgr.beginWaitCursor(doDelay);
	}

	/**
	 * Starts the wait cursor on the frames, deferring the imposition of the
	 * cursor by the given time period.
	 * 
	 * @param delayMillisecs
	 *            the length of the delay, in milliseconds.
	 */
	public void beginWaitCursor(int delayMillisecs) {
		d_waitCursorMgr.beginWaitCursor(delayMillisecs);
	}

	/**
	 * Ends the wait cursor.
	 */
	public void endWaitCursor() {
		d_waitCursorMgr.endWaitCursor();
	}

	/**
	 * Removes a frame from this Application
	 */
	public void removeFrame(JFrame frame) {
		d_frameList.remove(frame);
	}

	public JFrame getActiveFrame() {

		// Finds the guiFrame whose view is the active view. If there is none, or the active view
		// is null and no frame matches, the main frame is returned.
		for (Iterator iterator = d_frameList.iterator(); iterator.hasNext();) {
			JFrame frame = (JFrame) iterator.next();

			if ((frame instanceof guiFrame)
					&& (((guiFrame) frame).getView() == d_activeView)) {
				return frame;
			}
		}
		return d_mainFrame;
	}

	public static class CloseAllFramesCmd extends AbstractCommand {
		public CloseAllFramesCmd() {
			super("Close all windows", "");
		}

		public void execute() {
			super.execute();
			Application app = getApp();
			JFrame frame;
			// Goes from the last frame back to the first, so frames that remove themselves while
			// closing do not shift indexes still to be visited.
			int max = app.d_frameList.size();

			for (int i = max - 1; i >= 0; i--) {
				frame = (JFrame) app.d_frameList.get(i);
				if (frame != app.d_mainFrame) {
					if ((frame instanceof guiFrame)) {
						// If one frame refuses to close, the loop stops, the frames not yet
						// visited stay open, and the rest of the command chain is cut off.
						if (!((guiFrame) frame).close()) {
							d_breakCommandChain = true;
							return;
						}// if
					}// if
				}
			}
		}
	}

	public static class AppQuitCommand extends CommandAction {
		public AppQuitCommand() {
			super(Intl.__("Exit"), "");
			putValue("ShortDescription", "Exit");
			putValue("LongDescription", "Exit the application.");
		}

		public void actionPerformed(ActionEvent e) {
			getApp().quit();
		}
	}

	/**
	 * Stub only; always disabled.
	 */
	public static class OptionsCmd extends AbstractCommand {
		public OptionsCmd() {
			super("Options...", "graphics/Preferences16.gif");
		}

		public void execute() {
		}

		public boolean isEnabled() {
			return false;
		}

		public String helpText() {
			return "Edit application options.";
		}
	}

	/**
	 * Method to assist in locating resource files based on a base install
	 * folder
	 */
	public String getResourceFile(String relativeFile) {
		// If no install folder is found, the path starts with "null".
		return getInstallDir() + File.separator + relativeFile;
	}

	/**
	 * Save application preferences to the properties file
	 */
	public void savePreferences() {
		String filename = getPropertyFilename();
		try {
			// Stores through OrderedProperties built from d_props.
			OrderedProperties orderedProps = new OrderedProperties(d_props);
			new File(filename).getParentFile().mkdirs();
			orderedProps.store(new FileOutputStream(filename), null);
		} catch (IOException e) {

			System.out
					.println("Error saving preferences to file: " + filename);
		}
		return;
	}

	/**
	 * Read application preferences from the properties file.
	 * If it cannot be read, the default properties are used.
	 */
	public void readPreferences() {
		String filename = getPropertyFilename();

		try {
			// The defaults are set up before loading. If the file is missing, d_props still holds
			// the defaults, not null.
			d_props = new TeciProps(getDefaultProperties());
			d_props.load(new FileInputStream(filename));
		} catch (IOException e) {

			System.out.println("Error retrieving preferences from file: "
					+ filename);
			System.out.println("Using defaults.");
		}
		return;
	}

	public void updatePreferences(String[] cmdLineArgs) {
		String[] props;
		String arg;
		//look for any -D args and save them over prefs
		for (int i = 0; i < cmdLineArgs.length; i++) {
			arg = cmdLineArgs[i];
			if (arg.startsWith("-D")) {
				// Split on '=': "-Dkey" stores an empty value and "-Dkey=v" stores v. A value that
				// itself contains '=' gives more than two parts and is ignored.
				props = arg.substring(2).split("=");
				if (props.length == 1) {
					d_props.setProperty(props[0], "");
				} else if (props.length == 2) {
					d_props.setProperty(props[0], props[1]);
				}
			}
		}
	}

	/**
	 * supply any default properties to be associated with the class
	 */
	public Properties getDefaultProperties() {
		return null;
	}

	public String getPreference(String name) {
		return d_props.getProperty(name);
	}

	/**
	 * Returns null when the preference is missing or is not a valid integer.
	 */
	public Integer getIntPreference(String name) {
		String pref = getPreference(name);
		if (pref == null)
			return null;
		try {
			int value = Integer.parseInt(pref);
			return Integer.valueOf(value);
		} catch (Exception ex) {
		}
		return null;
	}

	public boolean getBooleanPreference(String name) {
		// True only for "true", in any case. A missing preference gives false.
		return Boolean.valueOf(getPreference(name)).booleanValue();
	}

	public TeciProps getPrefs() {
		return d_props;
	}

	public void setPreference(String name, String value) {
		d_props.setProperty(name, value);
	}

	public void setBooleanPreference(String name, boolean value) {
		setPreference(name, new Boolean(value).toString());
	}

	public String getWorkingDir() {
		return getPreference("WorkingDir");
	}

	public void setWorkingDir(String dir) {
		setPreference("WorkingDir", dir);
	}

	private String getPropertyFilename() {
		String dirSep = File.separator;
		// If the environment variable is missing, the path begins with "null".
		String programData = System.getenv("ALLUSERSPROFILE"); // "C:\ProgramData" OR "C:\Documents and Settings\All Users";
		String dir = programData + dirSep + "Application Data" + dirSep
				+ getAppName() + dirSep + getAppName() + ".props";
		System.out.println("Using properties file: " + dir);
		return dir;
	}

	public abstract boolean isInstallFolder(File folder);

	private String findInstallFolder() {
		String applicationDir = this.getClass().getProtectionDomain()
				.getCodeSource().getLocation().getPath();
		System.out.println("Code Source: " + applicationDir);

		try {
			// The code-source path is URL-encoded, so spaces show up as %20 until decoded.
			applicationDir = URLDecoder.decode(applicationDir, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// From a jar, its folder is used. From a class folder, the class's own package folder is
		// used. The search then walks upward until isInstallFolder accepts a folder, or returns
		// null at the root.
		if(applicationDir.endsWith(".jar")){
			applicationDir = new File(applicationDir).getParent();
		}else{
			applicationDir = applicationDir + this.getClass().getName().replace('.', '/');
			applicationDir = new File(applicationDir).getParent();
		}

		// keep proceeding up into parent folders until the install folder is
		// found
		File currentDir = new File(applicationDir);
		do {
			if (isInstallFolder(currentDir)){
				return currentDir.getPath();
			}
		} while ((currentDir = currentDir.getParentFile()) != null);

		return null;
	}

	public String getInstallDir() {
		if (d_installDir == null) {
			d_installDir = findInstallFolder();
			System.out.println("Install Folder: " + d_installDir);
		}
		return d_installDir;
	}
}
