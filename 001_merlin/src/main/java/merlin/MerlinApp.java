/*
 * Builds and runs the desktop editor's main window. The static block switches popups and tooltips
 * to heavyweight and installs a crash handler. The constructor then builds, in order, the color
 * manager, the data model (with the unit system saved in preferences), the recent-files menu, the
 * toolbar, the 3D model view, the tree view with its floor selector, and the menu bar. It shows
 * the window, registers a title observer on the data events, and defers the license check to the
 * event thread. A file named on the command line is opened through the data's worker queue.
 * Quitting runs in order: simulation confirmation, worker shutdown, save prompt, license release.
 */
package merlin;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import merlin.actions.AboutAction;
import merlin.actions.AddBGImage;
import merlin.actions.AddOccupants;
import merlin.actions.Behemoth;
import merlin.actions.CancelWorkers;
import merlin.actions.ChangeGroupAction;
import merlin.actions.CloseGapsAction;
import merlin.actions.CreateElevator;
import merlin.actions.Delete;
import merlin.actions.EditPreferences;
import merlin.actions.EditProfiles;
import merlin.actions.EditProps;
import merlin.actions.EditSimParams;
import merlin.actions.EnableAction;
import merlin.actions.Exit;
import merlin.actions.FilterVisible;
import merlin.actions.Hide;
import merlin.actions.Import;
import merlin.actions.License;
import merlin.actions.New;
import merlin.actions.NewAgentSeeds;
import merlin.actions.NewBehavior;
import merlin.actions.NewGroup;
import merlin.actions.NewProfile;
import merlin.actions.Open;
import merlin.actions.RecentFilesAction;
import merlin.actions.RenameAction;
import merlin.actions.ResumeInferno;
import merlin.actions.RunInferno;
import merlin.actions.Save;
import merlin.actions.SaveAs;
import merlin.actions.Screenshot;
import merlin.actions.SelectChildren;
import merlin.actions.SelectConnectedComps;
import merlin.actions.SelectInvalidObjs;
import merlin.actions.SelectOccupants;
import merlin.actions.SelectReferencing;
import merlin.actions.SetActiveFloor;
import merlin.actions.SetZAction;
import merlin.actions.Show;
import merlin.actions.ShowAll;
import merlin.actions.ShowSummaryFile;
import merlin.actions.SortAlphaAction;
import merlin.actions.SortByFloor;
import merlin.actions.TimeHistoryPlots;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.UnitsAction;
import merlin.actions.WriteMesh;
import merlin.actions.WriteVis;
import merlin.actions.geomops.MergeGeom;
import merlin.actions.geomops.SeparateGeom;
import merlin.data.MerlinData;
import merlin.gui.ActivationDlg;
import merlin.gui.FloorComboBox;
import merlin.gui.SnapshotDialog;
import merlin.gui.guiUtil;
import merlin.mv.MerlinColors;
import merlin.mv.ModelView;
import merlin.treeview.TreeView;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.Utils;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiLabel;
import melvotra.gui.guiToolBar;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.TeciProps;

public class MerlinApp extends Application
{
	// =======================================================================
	// //
	//
	// Static data and functions //
	//
	// =======================================================================
	// //
	public static final Object PATHFINDER_INIT = "MerlinApp.PATHFINDER_INIT";

	// recommended system load-time props
	static
	{
		// Use heavyweight popups and tooltips
		// (should be done before any menus/popupmenus)
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

		// Install a crash handler
		System.setProperty("sun.awt.exception.handler", CrashHandler.class
				.getName());
	}

	/** Tell the native library where the install directory is */
	private static native void setNativeInstallDir(String dir);

	// =======================================================================
	// //
	//
	// MEMBER DATA //
	//
	// =======================================================================
	// //
	private final MerlinData d_data;

	/**
	 * Stays null until the deferred license check assigns it on the event thread, so callers of
	 * getLicenseMgr and quit can see null early in startup.
	 */
	private PathfinderLM d_licenseMgr;

	private final MerlinColors d_colorMgr;

	private guiFileChooser d_fileChooser = null;

	private final TreeView d_tv;

	private final ModelView d_mv;

	private final JToolBar d_toolbar;

	/**
	 * Loaded from d_props in the constructor before the menu bar is built, and written back to
	 * d_props in quit.
	 */
	private final RecentFilesAction d_recentFilesAction;

	/**
	 * Counts the directory entries whose names match either required name, ignoring case, and
	 * returns true only when the count equals the number of required names. For example, entries
	 * "behemoth.EXE", "LIB" and "docs" give found == 2, so the result is true.
	 */
	public boolean isInstallFolder(File f)
	{
		// make a list of the files expected to exist in the install installFolder
		String name[] =
		{
				"Behemoth.exe",
				"lib",
		};
		int found = 0;
		// Check each of the needed files in the installation directory, if
		// they exist, the installation directory is valid.
		for (File file : f.listFiles())
		{
			if (file.getName().equalsIgnoreCase(name[0]))
			{
				++found;
			}
			if (file.getName().equalsIgnoreCase(name[1]))
			{
				++found;
			}
		}
		// Matching just one of the two names leaves found at 1, which fails this test.
		return (found == name.length);
	}

	/**
	 * Adds to the base safe-mode settings by turning off the two ModelView rendering features that
	 * applyPrefs later reads back.
	 */
	@Override
	protected void loadSafeModeProps(TeciProps props)
	{
		super.loadSafeModeProps(props);

		props.set("ModelView.useHardwareSkinning", false);
		props.set("ModelView.useVertexBuffers", false);
	}

	/**
	 * Loads the two native libraries by name through the base class, in this fixed order.
	 */
	protected void loadLibraries()
	{
		//Load pathfinder native library
		loadLib("FreeImage");
		loadLib("Pathfinder_jni");
	}

	/**
	 * Registered as an observer on the data events at the end of the constructor, so every data
	 * event rebuilds the window title.
	 */
	private final TitleUpdater d_titleUpdater = new TitleUpdater();

	/**
	 * Rebuilds the frame title from the data's current filename and modified flag.
	 */
	private class TitleUpdater implements IEventObserver
	{
		@Override
		public void update(Events e)
		{
			String title = d_data.filename;
			// A missing filename, or the literal text "null", is shown as "untitled".
			if (title == null || title.compareTo("null") == 0)
			{
				title = "untitled";
			}
			else
			{
				// use just the filename in the title if possible
				for (int i = title.length() - 2; i >= 0; --i)
				{
					// The scan starts at the second-to-last character, so a trailing separator is
					// never the cut point. For "C:\m\b.pth" (Windows separator), the last
					// separator is at index 4 and the title becomes "b.pth".
					if (title.charAt(i) == File.separatorChar)
					{
						title = title.substring(i + 1);
						break;
					}
				}
			}
			// A modified model gets a leading star, so the final title is BASE_TITLE + " -
			// *b.pth".
			if (d_data.modified)
				title = "*" + title;
			title = " - " + title;
			getMainFrame().setTitle(Version.BASE_TITLE + title);
		}
	}

	/**
	 * Returns null until the runnable from checkLicense has run.
	 */
	public PathfinderLM getLicenseMgr()
	{
		return d_licenseMgr;
	}


	/**
	 * Returns a runnable that the constructor queues with invokeLater, so it runs after the window
	 * is visible. It tries the LicenseServer preference first. If that preference is empty, which
	 * is its default, it uses LicenseDir instead. An unauthorized start opens a modal activation
	 * dialog. Any throwable during setup prints its trace and exits the process with status -1.
	 */
	private Runnable checkLicense()
	{
		return new Runnable()
		{
			@SuppressWarnings("deprecation")
			public void run()
			{		

				String server = getPreference("LicenseServer");
				if (server.equals(""))
				{
					server = getPreference("LicenseDir");
				}
				try

				{
					d_licenseMgr = new PathfinderLM();
					boolean authorized = d_licenseMgr.startLM(server);
					System.out.println(d_licenseMgr.getDescription());
					if (!authorized)
					{
						new ActivationDlg(getMainFrame(), d_licenseMgr)
								.doModal();
					}
				} 	
				catch (Throwable e)
				{
					e.printStackTrace();
					System.exit(-1);
				}
				// Checked again after the activation dialog, because the dialog is given the
				// license manager and the user may authorize there. Only a still-unauthorized
				// manager leads to the error message.
				if (d_licenseMgr.isAuthorized() == false)
				{
					JOptionPane
							.showMessageDialog(
									null,
									Intl
											.__("Pathfinder is not Licensed and will close."),
									Intl.__("Pathfinder (Unlicensed)"),
									JOptionPane.ERROR_MESSAGE);
					// Goes through the full quit path, including the save prompt.
					quit();
				}
			}
		};
	}


	/**
	 * For "-sz1024x768", the text after "-sz" is split on "x" into 1024 and 768, and the active
	 * frame is resized and centered. The first argument that does not start with "-" and names an
	 * existing, readable file is returned. Once a file has been chosen, later non-dash arguments
	 * and any other dash options are printed as unused.
	 */
	public File procArgs(String[] args)
	{
		File file = null;
		for (String arg : args)
		{
			if (arg.startsWith("-sz"))
			{
				String[] size = arg.substring(3, arg.length()).split("x");
				getActiveFrame().setSize(Integer.parseInt(size[0]),
						Integer.parseInt(size[1]));
				getActiveFrame().setLocationRelativeTo(null);
			}
			else if (file == null && !arg.startsWith("-"))
			{
				File a = new File(arg);
				if (a.exists() && a.canRead())
				{
					// An unreadable or missing path is skipped without a message, so a later
					// argument can still become the input file.
					file = a;	// Attempt to use the first valid file as input
				}
			}
			else
			{
				System.out.println("Unused Parameter: " + arg);
			}
		}
		return file;
	}

	/**
	 * Returns a new chooser on every call.
	 */
	public guiFileChooser getFileChooser()
	{
		return new guiFileChooser();
	}

	// =======================================================================
	// //
	//
	// CTORS //
	// =======================================================================
	// //
	public static void main(final String[] args)
	{
		// Runs the whole construction on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				new MerlinApp(args);
			}
		});
	}

	public MerlinApp(String[] args)
	{
		super("Pathfinder", args);

		// Set DLL location
		setNativeInstallDir(getInstallDir());

		// Set the frame title
		getMainFrame().setTitle(Version.BASE_TITLE);
		
		//Set the icon
		try
		{
			// Two icon sizes are supplied so the platform can pick one. A missing or unreadable
			// icon is only printed, and startup continues.
			BufferedImage ico = ImageIO.read(this.getClass()
						.getResource("/merlin/icons/pathfinder_16x16.png"));
			BufferedImage ico1 = ImageIO.read(this.getClass()
					.getResource("/merlin/icons/pathfinder_40x40.png"));
			List<BufferedImage> icons = 
					Arrays.asList(new BufferedImage[] {ico, ico1});
			getMainFrame().setIconImages(icons);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		// Set up color manager
		d_colorMgr = new MerlinColors();
		// Colors are read from d_props here and written back to it in savePreferences.
		d_colorMgr.load(d_props);

		// Get a new, top-level model data hierarchy
		d_data = new MerlinData();
		// English units are used only when the saved name equals the English system name exactly.
		// A missing or any other value falls back to SI.
		String savedUnitSystemName = getApp().getPreference("KEY_UNITSYSTEM_PROP");
		if (savedUnitSystemName != null
				&& savedUnitSystemName.equals(EnglishUS.getInstance().getSystemName()))
		{
			d_data.setInitialUnitSystem(EnglishUS.getInstance());
		}
		else
		{
			d_data.setInitialUnitSystem(SIUS.getInstance());
		}

		// Set up the Recent Files menu. Note this is done before
		// constructing the main menu bar.
		d_recentFilesAction = new RecentFilesAction(d_data);
		d_recentFilesAction.init(d_props);

		// Set up the toolbar
		d_toolbar = createMainToolbar();

		// Set up the 3D renderer
		d_mv = new ModelView(d_data, d_colorMgr);

		// Set up the object view (aka the "tree view")
		d_tv = new TreeView(d_data);
		// The horizontal scrollbar is always shown, so deep tree nodes can be scrolled to instead
		// of clipped.
		JScrollPane tvsp = new JScrollPane(d_tv);
		tvsp.setHorizontalScrollBarPolicy(
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		JPanel treeViewPanel = new JPanel(new BorderLayout());
		JPanel treeHeaderPanel = new JPanel(new BorderLayout());
		JPanel floorIndexPanel = new JPanel(new GridBagLayout());
		GridBagUtil.add(floorIndexPanel, new guiLabel(Intl.__("Floor:")),
				0, 0, 1, 1, 6, 6, 6, 6, GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
		// The floor selector gets the same data model, in the second grid column, and takes all
		// the extra horizontal space (weight 1).
		GridBagUtil.add(floorIndexPanel, new FloorComboBox(d_data), 1, 0, 1, 1,
				6, 0, 6, 6, GridBagConstraints.HORIZONTAL, 1, 0,
				GridBagConstraints.WEST);
		JToolBar objToolbar = new JToolBar(SwingConstants.HORIZONTAL);
		// The expand and collapse buttons come from the tree view itself, so they act on that
		// tree.
		objToolbar.add(d_tv.getAutoExpandButton());
		objToolbar.addSeparator();
		objToolbar.add(d_tv.getCollapseAllButton());
		objToolbar.add(d_tv.getExpandAllButton());
		objToolbar.setFloatable(false);
		Utils.noToolBarFocus(objToolbar);

		treeHeaderPanel.add(floorIndexPanel, BorderLayout.NORTH);
		treeHeaderPanel.add(new JSeparator(SwingConstants.HORIZONTAL),
				BorderLayout.CENTER);
		treeHeaderPanel.add(objToolbar, BorderLayout.SOUTH);
		treeViewPanel.add(treeHeaderPanel, BorderLayout.NORTH);
		treeViewPanel.add(tvsp, BorderLayout.CENTER);


		// Set up the menu bar
		createMainMenuBar();
		// The model view's panel fills the right side of the split pane.
		JComponent splitMain = d_mv.getMainPanel();

		// Now that everything is created, make the main window visible.
		JFrame mainFrame = getMainFrame();
		Container mainPane = mainFrame.getContentPane();
		JPanel north = new JPanel(new BorderLayout());
		north.add(d_toolbar, BorderLayout.NORTH);
		north.add(new JSeparator(javax.swing.SwingConstants.HORIZONTAL),
				BorderLayout.CENTER);
		north.add(new JSeparator(javax.swing.SwingConstants.HORIZONTAL),
				BorderLayout.SOUTH);
		JPanel center = new JPanel(new BorderLayout());
		center.add(splitMain, BorderLayout.CENTER);

		JSplitPane jsplitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				true, treeViewPanel, center);
		// The tree pane starts 200 pixels wide; the split pane is continuous-layout, so content
		// redraws while the divider is dragged.
		jsplitpane.setDividerLocation(200);


		mainPane.add(north, BorderLayout.NORTH);
		mainPane.add(jsplitpane, BorderLayout.CENTER);

		mainFrame.setVisible(true);


		// Add an observer to the data hierarchy that when notified will
		// update the frame title.
		d_data.getEvents().addObserver(d_titleUpdater);
		// Deferred so the license check runs after the constructor returns and the window is
		// showing.
		SwingUtilities.invokeLater(checkLicense());

		final File file;
		// The file is opened as a worker operation on the data, not inline, so construction does
		// not wait on loading.
		if ((file = procArgs(args)) != null)
		{
			final Runnable task = new Runnable()
			{
				public void run()
				{
					Open.open(MerlinApp.this, getData(), file.getPath());
				}
			};
			getData().pushWorkerOp(task);
		}
	}

	/**
	 * Any caller of createMenuBar gets a bare menu bar. createMainMenuBar calls the base version
	 * directly instead.
	 */
	@Override
	public JMenuBar createMenuBar()
	{
		return new JMenuBar();
	}

	/**
	 * Relies on d_mv and d_recentFilesAction already existing, because the View menu comes from
	 * the model view and the File menu embeds the recent-files submenu. The constructor creates
	 * both before calling this. It also installs the bar on the main frame and makes the frame
	 * visible.
	 */
	private JMenuBar createMainMenuBar()
	{
		// Get a fresh menu bar
		JMenuBar menuBar = super.createMenuBar();

		// Construct the File menu
		JMenu fileMenu = new JMenu(Intl.__("File"));
		fileMenu.setMnemonic(KeyEvent.VK_F);
		fileMenu.add(New.UI_HOOK.getMenuItem());
		fileMenu.add(Open.UI_HOOK.getMenuItem());
		fileMenu.addSeparator();
		fileMenu.add(Save.UI_HOOK.getMenuItem());
		fileMenu.add(SaveAs.UI_HOOK.getMenuItem());
		fileMenu.addSeparator();
		fileMenu.add(WriteMesh.UI_HOOK.getMenuItem());
		fileMenu.add(WriteVis.UI_HOOK.getMenuItem());
		fileMenu.addSeparator();
		fileMenu.add(Import.UI_HOOK.getMenuItem());
		fileMenu.add(Screenshot.UI_HOOK.getMenuItem());
		fileMenu.addSeparator();
		fileMenu.add(d_recentFilesAction.getMenu());
		fileMenu.addSeparator();
		fileMenu.add(Exit.UI_HOOK.getMenuItem());

		// Get the Edit menu
		JMenu editMenu = new JMenu(Intl.__("Edit"));
		editMenu.setMnemonic(KeyEvent.VK_E);
		editMenu.add(Undo.UI_HOOK_UNDO.getMenuItem());
		editMenu.add(Undo.UI_HOOK_REDO.getMenuItem());
		editMenu.addSeparator();
		editMenu.add(Delete.UI_HOOK.getMenuItem());
		editMenu.addSeparator();
		editMenu.add(Hide.UI_HOOK.getMenuItem());
		editMenu.add(Show.UI_HOOK.getMenuItem());
		editMenu.add(FilterVisible.UI_HOOK.getMenuItem());
		editMenu.add(ShowAll.UI_HOOK.getMenuItem());
		editMenu.addSeparator();
		editMenu.add(EditPreferences.UI_HOOK.getMenuItem());

		// Get the Model menu
		JMenu modelMenu = new JMenu(Intl.__("Model"));
		modelMenu.setMnemonic(KeyEvent.VK_M);
		modelMenu.add(NewGroup.UI_HOOK.getMenuItem());
		modelMenu.addSeparator();
		modelMenu.add(AddBGImage.UI_HOOK.getMenuItem());
		modelMenu.add(EditProfiles.UI_HOOK.getMenuItem());
		modelMenu.add(NewBehavior.UI_HOOK.getMenuItem());
		modelMenu.add(AddOccupants.UI_HOOK.getMenuItem());
		modelMenu.add(CreateElevator.UI_HOOK.getMenuItem());
		modelMenu.addSeparator();
		modelMenu.add(MergeGeom.UI_HOOK.getMenuItem());
		modelMenu.add(SeparateGeom.UI_HOOK.getMenuItem());

		// Get the Simulation menu
		JMenu simMenu = new JMenu(Intl.__("Simulation"));
		// The Simulation menu uses R as its mnemonic.
		simMenu.setMnemonic(KeyEvent.VK_R);
		simMenu.add(EditSimParams.UI_HOOK.getMenuItem());
		simMenu.addSeparator();
		simMenu.add(RunInferno.UI_HOOK.getMenuItem());
		simMenu.add(ResumeInferno.UI_HOOK.getMenuItem());

		JMenu resultsMenu = new JMenu(Intl.__("Results"));
		resultsMenu.add(Behemoth.UI_HOOK.getMenuItem());
		resultsMenu.add(TimeHistoryPlots.UI_HOOK_ROOM_USAGE.getMenuItem());
		resultsMenu.add(TimeHistoryPlots.UI_HOOK_DOOR_FLOW.getMenuItem());
		resultsMenu.add(ShowSummaryFile.UI_HOOK.getMenuItem());

		//Get the View menu
		JMenu viewMenu = 	d_mv.getMainMenu();

		// Construct the Help menu
		JMenu helpMenu = new JMenu(Intl.__("Help"));
		helpMenu.setMnemonic(KeyEvent.VK_H);
		helpMenu.add(License.UI_HOOK.getMenuItem());
		helpMenu.add(AboutAction.UI_HOOK.getMenuItem());

		// Set the main menu components
		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(modelMenu);
		menuBar.add(viewMenu);
		menuBar.add(simMenu);
		menuBar.add(resultsMenu);
		menuBar.add(helpMenu);

		// Set the menu bar as the Main Frame's menu
		JFrame mainFrame = getMainFrame();
		mainFrame.setJMenuBar(menuBar);
		mainFrame.setVisible(true);

		return menuBar;
	}

	/** Create the toolbar */
	private JToolBar createMainToolbar()
	{
		// Toolbar buttons are built from the same static hooks as the menu items, so both share
		// enabled state and behavior.
		JToolBar toolBar = new guiToolBar();
		toolBar.setFloatable(false);

		// add the needed actions to the toolbar
		toolBar.add(New.UI_HOOK);
		toolBar.add(Open.UI_HOOK);
		toolBar.add(Save.UI_HOOK);
		toolBar.add(Import.UI_HOOK);

		toolBar.addSeparator();

		toolBar.add(Undo.UI_HOOK_UNDO);
		toolBar.add(Undo.UI_HOOK_REDO);
		toolBar.add(Delete.UI_HOOK);

		toolBar.addSeparator();
		guiUtil.addMEToolbarItems(toolBar, UnitsAction.SI_ACTION,
				UnitsAction.ENGLISH_ACTION);
		toolBar.addSeparator();
		toolBar.add(RunInferno.UI_HOOK);
		// The cancel-workers button is added only when a "dev" system property is set, whatever
		// its value.
		if (System.getProperty("dev") != null)
		{
			toolBar.addSeparator();
			toolBar.add(CancelWorkers.UI_HOOK);
		}
		Utils.noToolBarFocus(toolBar);

		// A zero minimum size keeps the toolbar from setting a minimum width for the frame.
		toolBar.setMinimumSize(new Dimension(0, 0));
		return toolBar;
	}

	// =======================================================================
	// //
	//
	// Context Menu Util Functions //
	//
	// =======================================================================
	// //

	private static void addHook(List<UIHook> hooks, UIHook h)
	{
		// Only hooks enabled at the moment of the call are added, so each context menu reflects
		// the current selection state.
		if (h.isEnabled())
		{
			hooks.add(h);
		}
	}

	/**
	 * A null entry marks a separator. It is added only after at least one hook, and never right
	 * after another null, so separators are never leading or doubled.
	 */
	private static void addSeparatorHook(List<UIHook> hooks)
	{
		if (hooks.size() > 0 && hooks.get(hooks.size() - 1) != null)
		{
			hooks.add(null);
		}
	}

	private static JPopupMenu generateContextMenu(List<UIHook> hooks)
	{
		JPopupMenu contextMenu = new JPopupMenu();
		for (int i = 0; i < hooks.size(); ++i)
		{
			final UIHook h = hooks.get(i);
			if (h != null)
			{
				contextMenu.add(h);
			}
			else
			{
				// Skips a separator in the first or last position. For example, if EditProps is
				// disabled, the list ends with a null that is dropped here.
				if (i > 0 && i < hooks.size() - 1) // check not first or last
				{
					contextMenu.addSeparator();
				}
			}
		}
		return contextMenu;
	}

	/**
	 * Builds a fresh popup on each call from whichever hooks are enabled, grouped by separators.
	 */
	public static JPopupMenu getContextMenu()
	{
		List<UIHook> allHooks = new ArrayList<UIHook>();
		addHook(allHooks, EnableAction.UI_ENABLE_HOOK);
		addHook(allHooks, EnableAction.UI_DISABLE_HOOK);
		addHook(allHooks, SelectChildren.UI_HOOK);
		addHook(allHooks, SelectInvalidObjs.UI_HOOK);
		addHook(allHooks, SelectReferencing.UI_HOOK);
		addSeparatorHook(allHooks);
		addHook(allHooks, NewBehavior.UI_HOOK);
		addHook(allHooks, NewProfile.UI_HOOK);
		addHook(allHooks, SetActiveFloor.UI_HOOK);
		addHook(allHooks, NewGroup.UI_HOOK);
		addHook(allHooks, ChangeGroupAction.UI_HOOK);
		addHook(allHooks, Delete.UI_HOOK);
		addHook(allHooks, RenameAction.UI_HOOK);
		addHook(allHooks, SortAlphaAction.UI_HOOK);
		addHook(allHooks, SortByFloor.UI_HOOK);
		addHook(allHooks, NewAgentSeeds.UI_HOOK);
		addSeparatorHook(allHooks);
		addHook(allHooks, SelectOccupants.UI_HOOK);
		addHook(allHooks, SelectConnectedComps.UI_HOOK);
		addHook(allHooks, AddOccupants.UI_HOOK);
		addSeparatorHook(allHooks);
		addHook(allHooks, CreateElevator.UI_HOOK);
		addSeparatorHook(allHooks);
		addHook(allHooks, MergeGeom.UI_HOOK);
		addHook(allHooks, SeparateGeom.UI_HOOK);
		addHook(allHooks, CloseGapsAction.UI_HOOK);
		addHook(allHooks, SetZAction.UI_HOOK);
		addSeparatorHook(allHooks);
		addHook(allHooks, Hide.UI_HOOK);
		addHook(allHooks, Show.UI_HOOK);
		addHook(allHooks, FilterVisible.UI_HOOK);
		addHook(allHooks, ShowAll.UI_HOOK);
		addSeparatorHook(allHooks);
		addHook(allHooks, EditProps.UI_HOOK);

		return generateContextMenu(allHooks);
	}

	// =======================================================================
	// //
	//
	// MISC ACCESSORS and MUTATORS //
	//
	// =======================================================================
	// //

	// Wait here until we're notified
	public static boolean waitOn()
	{
		// Uses the application singleton as the monitor, so this blocks the calling thread until
		// notifyAwaiting is called. It returns false only if the wait is interrupted.
		synchronized (getApp())
		{
			try
			{
				getApp().wait();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public static void notifyAwaiting()
	{
		synchronized (getApp())
		{
			// Wakes every thread blocked in waitOn, not just one.
			getApp().notifyAll();
		}
	}

	// typesafe cast of the singleton Application
	public static MerlinApp getApp()
	{
		// The cast holds because main constructs the singleton as a MerlinApp.
		return (MerlinApp)Application.getApp();
	}

	public MerlinData getData()
	{
		return d_data;
	}

	public ModelView getModelView()
	{
		return d_mv;
	}

	public TreeView getTreeView()
	{
		return d_tv;
	}

	@Override
	public void quit()
	{
		// With simulations running, quitting needs OK in an OK/Cancel dialog. OK_OPTION has the
		// same value as YES_OPTION, so OK continues, while Cancel or closing the dialog returns
		// early.
		if ((RunInferno.COUNT > 0)
				&& JOptionPane.showConfirmDialog(getMainFrame(), String.format(
						Intl.__("Exit and terminate %d simulation(s)?"),
						RunInferno.COUNT), Intl
						.__("Simulation(s) in Progress"),
						JOptionPane.OK_CANCEL_OPTION) != JOptionPane.YES_OPTION)
			return;

		// do any MerlinApp-specific closing
		d_recentFilesAction.store(d_props);

		// Workers are shut down before the save prompt.
		d_data.shutdownWorkers(true);

		// Base-class shutdown runs only if the save prompt allows it and a license manager exists;
		// the license is released first.
		if (promptSaveIfModified() && d_licenseMgr != null)
		{
			d_licenseMgr.closeLM();
			super.quit();
		}
	}

	/**
	 * Prompts user if there are any modifications to save before exiting.
	 * Returns true if exit should continue.
	 */
	public boolean promptSaveIfModified()
	{
		boolean modified;
		// The modified flag is read between beginRead and endRead, so it is taken under the data's
		// read access rather than mid-update.
		d_data.beginRead();
		modified = d_data.modified;
		d_data.endRead();
		if (modified)
		{
			String msg = Intl.__("Save changes to current model?");
			String title = Intl.__("Save Changes");
			switch (JOptionPane.showConfirmDialog(getActiveFrame(), msg,
					title, JOptionPane.YES_NO_CANCEL_OPTION))
			{
			case JOptionPane.YES_OPTION:
				// Exiting continues only if the save succeeds. A failed or abandoned save aborts
				// it.
				if (!Save.saveToFile(this, d_data, false))
					return false;
				break;
			// Closing the dialog, or any other result, falls through into the cancel case and
			// aborts the exit.
			default:
			case JOptionPane.CANCEL_OPTION:
				return false;
			case JOptionPane.NO_OPTION:
				break;
			}
		}
		return true;
	}

	private String getDefaultLicenseDir()
	{
		// Joins the ALLUSERSPROFILE environment value with fixed subfolders, using the platform
		// separator.
		String fileSeparator = File.separator;
		String winProgData = System.getenv("ALLUSERSPROFILE");
		return winProgData + fileSeparator + "Application Data"
				+ fileSeparator + "Pathfinder" + fileSeparator + "license";
	}

	public Properties getDefaultProperties()
	{
		Properties props = new Properties();
		ModelView.getDefaultPreferences(props);
		SnapshotDialog.getDefaultPrefs(props);
		props.setProperty("AnnotateFloorNames", Boolean.toString(true));
		props.setProperty("LicenseDir", getDefaultLicenseDir());
		// An empty server here is what makes checkLicense fall back to the LicenseDir value.
		props.setProperty("LicenseServer", "");
		return props;
	}

	@Override
	public void savePreferences()
	{
		// View preferences, the unit system name and the colors are all stored first, so the base
		// save that runs last includes them.
		d_mv.savePreferences();
		// This is the key the constructor reads to choose between English and SI units at startup.
		setPreference("KEY_UNITSYSTEM_PROP", d_data.getUnitSystem().getSystemName());
		d_colorMgr.store(d_props);
		super.savePreferences();
	}

	public UnitSystem getUnitSystem()
	{
		return d_data.getUnitSystem();
	}
	
	public void applyPrefs()
	{
		// The vertex-buffer preference is inverted: false forces immediate mode. Safe mode sets
		// both keys false, giving immediate mode with skinning off.
		d_mv.forceImmediate(!getBooleanPreference("ModelView.useVertexBuffers"));
		d_mv.useHardwareSkinning(getBooleanPreference("ModelView.useHardwareSkinning"));
	}
	
	public MerlinColors getColorManager()
	{
		return d_colorMgr;
	}
}
