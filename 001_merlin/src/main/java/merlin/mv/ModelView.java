/*
 * Builds and runs the model editing viewport: a set of layered scenes drawn through one render
 * component, four cameras, the toolbars and View menu, and the editing tools that act in the view.
 * The constructor collects display managers from every entry point, registers navigation,
 * creation, transform and behavior tools with a ToolManager, and pairs each tool with its property
 * panel and preview display. Model events arrive through update, which forwards them to the
 * display managers and refreshes tool state. Camera changes go through setMainCamera, which swaps
 * between a 2D and a 3D draw mode; each mode remembers its own tool and render options. Active
 * tools sit on a stack of ToolMode entries, so a modal tool runs above a base navigation tool and
 * returns to it when finished, unless the user has pinned it sticky.
 */
package merlin.mv;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinBoolAction;
import merlin.actions.AMerlinOp;
import merlin.actions.Import;
import merlin.actions.TransformAction;
import merlin.actions.UIHook;
import merlin.actions.UnitsAction;
import merlin.builders.AgentDropper;
import merlin.builders.AgentRectDropper;
import merlin.builders.CorridorBuilder;
import merlin.builders.DoorBuilder;
import merlin.builders.FloorExtractor3D;
import merlin.builders.GotoActionBuilder;
import merlin.builders.PlanarGeomBuilder;
import merlin.builders.PolyBuilder;
import merlin.builders.RampBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.StairBuilder;
import merlin.builders.WaitActionBuilder;
import merlin.builders.WallSubBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.DisplayFilter;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;
import merlin.geom.IDisplayProps;
import merlin.geom.IGeomSource;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.gui.PropPanel;
import merlin.gui.guiUtil;
import merlin.manip.ATransformManip;
import merlin.manip.HandleManip;
import merlin.manip.MirrorManip;
import merlin.manip.RotateManip;
import merlin.manip.TranslateManip;
import merlin.mv.Snappers.GridSnapper;
import merlin.mv.displays.AgentDispMgr;
import merlin.mv.displays.AgentDropperDisplay;
import merlin.mv.displays.AgentRenderer;
import merlin.mv.displays.DoorBuilderDisplay;
import merlin.mv.displays.EgressDispProps;
import merlin.mv.displays.GotoBuilderDisplay;
import merlin.mv.displays.HandleDispMgr;
import merlin.mv.displays.IMerlinDispMgr;
import merlin.mv.displays.IMerlinDisplay;
import merlin.mv.displays.IPropsDisplay;
import merlin.mv.displays.NavMeshTriDispMgr;
import merlin.mv.displays.PlanarGeomBuilderDisplay;
import merlin.mv.gui.FloorExtractor3DPanel;
import merlin.mv.gui.HandleManipPanel;
import merlin.mv.gui.MirrorPanel;
import merlin.mv.gui.NewAgentPanel;
import merlin.mv.gui.NewAgentRectPanel;
import merlin.mv.gui.NewDoorPanel;
import merlin.mv.gui.NewPolyPanel;
import merlin.mv.gui.NewRampPanel;
import merlin.mv.gui.NewRectPanel;
import merlin.mv.gui.NewStairPanel;
import merlin.mv.gui.NewWallPanel;
import merlin.mv.gui.RotatePanel;
import merlin.mv.gui.SelectionEditorPanel;
import merlin.mv.gui.TranslatePanel;
import merlin.mv.gui.behaviors.NewGotoElevatorsPnl;
import merlin.mv.gui.behaviors.NewGotoRoomsPnl;
import merlin.mv.gui.behaviors.NewGotoWaypointPnl;
import merlin.mv.gui.behaviors.NewWaitActionPnl;
import merlin.mv.tools.ATransformTool;
import merlin.mv.tools.DeveloperTool;
import merlin.mv.tools.FloorExtractionTool;
import merlin.mv.tools.IPointPickListener;
import merlin.mv.tools.MeasureTool;
import merlin.mv.tools.MerlinCursorTool;
import merlin.mv.tools.MerlinPickRoot;
import merlin.mv.tools.MerlinTool;
import merlin.mv.tools.MirrorTool;
import merlin.mv.tools.NewAgentRectTool;
import merlin.mv.tools.NewAgentTool;
import merlin.mv.tools.NewDoorTool;
import merlin.mv.tools.NewPolyTool;
import merlin.mv.tools.NewRampTool1Pt;
import merlin.mv.tools.NewRampTool2Pt;
import merlin.mv.tools.NewRectTool;
import merlin.mv.tools.NewStairTool1Pt;
import merlin.mv.tools.NewStairTool2Pt;
import merlin.mv.tools.NewWallSubTool;
import merlin.mv.tools.PointPicker;
import merlin.mv.tools.RotateTool;
import merlin.mv.tools.SelectionFunc;
import merlin.mv.tools.ThinWallTool;
import merlin.mv.tools.TranslateTool;
import merlin.mv.tools.behaviors.BehaviorActionTool;
import merlin.mv.tools.behaviors.GotoElevatorsTool;
import merlin.mv.tools.behaviors.GotoRoomsTool;
import merlin.mv.tools.behaviors.GotoWaypointTool;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.gui.AbstractComponentListener;
import melvotra.gui.Application;
import melvotra.gui.BooleanAction;
import melvotra.gui.DecoratedIcon;
import melvotra.gui.Utils;
import melvotra.gui.colorscheme.ColorChangedEvent;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.colorscheme.ColorMgrMenu;
import melvotra.gui.guiAction;
import melvotra.gui.guiInputDlg;
import melvotra.gui.guiPanel;
import melvotra.gui.guiResponder;
import melvotra.gui.guiStatusBar;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.guiToolBar;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.nativebuffered.AxesScene;
import melvotra.scene3d.nativebuffered.BasicRenderer;
import melvotra.scene3d.nativebuffered.BoundsCalculator;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.ClearableBackground;
import melvotra.scene3d.nativebuffered.GradientBG;
import melvotra.scene3d.nativebuffered.GridSnapperDisp;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.OriginDisp;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.RenderFile;
import melvotra.scene3d.nativebuffered.SceneLayout;
import melvotra.scene3d.nativebuffered.SceneRenderOptions;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.CompositeFunc;
import melvotra.scene3d.navtools.DragFunc;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.IToolFunction;
import melvotra.scene3d.navtools.NavtoolUtil;
import melvotra.scene3d.navtools.OrbitFunc;
import melvotra.scene3d.navtools.RoamFunc;
import melvotra.scene3d.navtools.ZoomBoxFunc;
import melvotra.scene3d.navtools.ZoomFunc;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.Events;
import melvotra.util.FilteredCollection;
import melvotra.util.Global;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.IObjectFilter;
import melvotra.util.IResponder;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.TeciProps;

/**
 * Receives colour scheme changes through colorChanged and model events through update, and is
 * passed to every tool it creates as that tool's controller, so toolFinished is how tools hand
 * control back.
 */
public class ModelView implements ColorChangedListener, IEventObserver, IToolController {

  /**
   * Model shown and edited by this view; reads and writes made here are bracketed by its
   * beginRead/endRead or beginWrite/endWrite calls.
   */
  private final MerlinData d_data;

  private static final float Z_RESOLVE_DIST = 1f;

  @SuppressWarnings("unused")
  private static final String ShowGuidesProp = "ModelView.showGuides";
  /**
   * Preference key for whether cursor tools also show the system pointer; read in the constructor,
   * written by savePreferences, and true by default in getDefaultPreferences.
   */
  private static final String ShowSystemMouseProp = "ModelView.showSystemMouse";

  /*
	 * these property defaults are set in getDefaultPreferences
	 */
  private static final String ShowTexturesProp3d = "ModelView.3d.showTextures";
  /**
   * Each render setting has one key per draw mode, so the 2D and 3D views keep separate wireframe,
   * texture, outline and smooth-lighting choices across sessions.
   */
  private static final String ShowOutlinesProp3d = "ModelView.3d.showOutlines";
  private static final String DrawWireframeProp3d = "ModelView.3d.drawWireframe";
  private static final String UseSmoothLightingProp3d = "ModelView.3d.useSmoothLighting";
  private static final String ShowTexturesProp2d = "ModelView.2d.showTextures";
  private static final String ShowOutlinesProp2d = "ModelView.2d.showOutlines";
  private static final String DrawWireframeProp2d = "ModelView.2d.drawWireframe";
  private static final String UseSmoothLightingProp2d = "ModelView.2d.useSmoothLighting";

  /**
   * Stores the room colouring choice as an ordinal of EgressDispProps.ColorBy, defaulting to
   * SET_COLOR; the constructor restores it only when the stored ordinal is in range.
   */
  private static final TeciProps.Prop<Integer> ColorByProp = new TeciProps.Prop<Integer>(
      "ModelView.colorBy", EgressDispProps.ColorBy.SET_COLOR.ordinal());
  private final JComponent d_panel;
  private final JMenu d_menu;

  /**
   * Axes overlay; it is only added to the on-screen layout, so screenshots rendered through
   * d_renderFile leave it out.
   */
  private final AxesScene d_axes = new AxesScene();
  private final GradientBG d_background = new GradientBG(1, 0, 0.15f);
  private final ModelScene d_bgimageScene = new ModelScene(); // renders background images
  /**
   * Holds the snap grid display only while an orthographic camera is active and the grid is
   * switched on; only the 2D layout draws this scene.
   */
  private final ModelScene d_gridScene = new ModelScene();
  /**
   * Holds the origin marker under the same 2D-only rule as d_gridScene, driven by
   * updateGridSnapperDisplay.
   */
  private final ModelScene d_originScene = new ModelScene();
  private final ModelScene d_importedGeomScene = new ModelScene(); // renders imported geometry
  private final ModelScene d_behaviorScene = new ModelScene(); // renders goto points, etc
  /*
	 * scene where building objects go.
	 */
  private final ModelScene d_mainScene = new ModelScene();
  private final ModelScene d_elevatorScene = new ModelScene(); // renders elevators
  private final ModelScene d_handleScene = new ModelScene(); // renders selection handles
  private final ModelScene d_toolScene = new ModelScene(); // displays tool cursor

  /**
   * On-screen overlay that holds just the current cursor tool; updateCurrentTool clears it and
   * adds the new tool, so at most one cursor is drawn.
   */
  private final BasicRenderer d_toolLayer = new BasicRenderer(); // tool overlay

  private final RenderComponent d_renderComp = new RenderComponent();
  /**
   * Renders the same component with its own layout, built alongside the on-screen one in
   * updateLayout, and is exposed as the screenshot generator.
   */
  private final RenderFile d_renderFile = new RenderFile(d_renderComp);
  /**
   * Ties the main scene to the render component; tools, picking and the handle panel use it to map
   * between screen and model space.
   */
  private final View d_mainView = new View(d_renderComp, d_mainScene);
  private final OriginDisp d_origin = new OriginDisp();
  private final MerlinColors d_colors;

  /**
   * Display options for egress objects, including the room colour mode and stair drawing options;
   * exposed through getDisplayProps.
   */
  private EgressDispProps d_dispProps;

  /**
   * Toggle actions for the View menu and toolbars. The texture, outline and smooth-lighting
   * actions write into whichever draw mode is current, so updateDrawProps re-syncs their selected
   * state whenever the mode changes.
   */
  private final BooleanAction d_showTexturesAction;
  private final BooleanAction d_showOutlinesAction;
  private final BooleanAction d_useSmoothLightingAction;
  private final BooleanAction d_showGuidesAction;
  private final BooleanAction d_showPointerAction;
  private final BooleanAction d_wireframeAction;
  private final BooleanAction d_solidAction;
  private final BooleanAction d_showNavGeomVisAction;
  private final UIHook d_editNavGeomAlphaAction;
  private final BooleanAction d_showNavMeshTrisAction;
  private final BooleanAction d_showGeomAction;
  private final BooleanAction d_colorByColorAction;
  private final BooleanAction d_colorByDensityAction;
  private final BooleanAction d_colorByMixedAction;
  private final BooleanAction d_etMD5GenericAction;
  private final BooleanAction d_etMD5CasualAction;
  private final BooleanAction d_etMD5SimpleDisksAction;
  private final BooleanAction d_etMD5SimpleSpheresAction;
  private final BooleanAction d_etMD5SimpleCylAction;
  private final BooleanAction d_showSnapGridAction;
  private final BooleanAction d_showOriginAction;
  private final BooleanAction d_showStairDirArrowAction;

  private final JToolBar d_viewOptionsToolbar;

  private final JToolBar d_viewToolbar;
  /**
   * Rebuilt by updateNavToolbar on every camera change, because 2D and 3D offer different
   * navigation tools.
   */
  private final JToolBar d_navToolbar;
  private final JToolBar d_creationToolbar;
  private final JToolBar d_editToolbar;
  private final JToolBar d_utilityToolbar;

  private final guiStatusMessage d_statusMessage;
  private final guiStatusBar d_statusBar;

  /**
   * Selection function shared by the selection tool, the roam function and both composite
   * navigation tools.
   */
  private final SelectionFunc d_selFunc;
  private final ToolManager d_tools;
  private final MerlinCursorTool d_selectionTool;
  /**
   * Pushed temporarily over the active tool by startChoosingPoints and removed by
   * stopChoosingPoints.
   */
  private final MerlinCursorTool d_pointPickerTool;

  /**
   * Default tools for the 2D and 3D draw modes; each combines navigation with selection in one
   * cursor tool.
   */
  private final MerlinCursorTool d_compositeViewTool3d, d_compositeViewTool2d;
  private final MerlinCursorTool d_orbitTool;
  private final MerlinCursorTool d_modGameRoamTool;
  private final MerlinCursorTool d_dragTool;
  private final MerlinCursorTool d_zoomTool;
  private final MerlinCursorTool d_zoomBoxTool;
  private final FloorExtractionTool d_floorExtractTool;
  private final MeasureTool d_measureTool;
  private final DeveloperTool d_developerTool;
  private final HandleDispMgr d_handleDispMgr;

  /**
   * Picker over the model's pick root and the main view; shared with the selection function and
   * exposed through getSnapper.
   */
  private final GeomPicker d_snapper;

  private final PropPanel d_toolPropsPanel;
  /**
   * Identity map from each tool to its panel, preview display and props; tools without an entry
   * show the selection editor panel when they become active.
   */
  private final Map<Tool, ToolPropsInfo> d_toolPropsMap;

  private final NewPolyTool d_openSpacePolyTool;
  private final NewRectTool d_openSpaceRectTool;
  private final NewWallSubTool d_wallTool;
  private final ThinWallTool d_thinWallTool;
  private final NewStairTool2Pt d_stairTool2Pt;
  private final NewStairTool1Pt d_stairTool1Pt;
  private final NewRampTool2Pt d_rampTool2Pt;
  private final NewRampTool1Pt d_rampTool1Pt;
  private final NewAgentTool d_newAgentTool;
  private final NewAgentRectTool d_newAgentRectTool;
  private final NewDoorTool d_newDoorTool;
  private final TranslateTool d_translateTool;
  private final RotateTool d_rotateTool;
  private final MirrorTool d_mirrorTool;
  /**
   * Tools that stack above a base tool. Membership decides how far updateCurrentTool unwinds the
   * stack and whether the user can toggle the tool's stickiness. It holds every tool added through
   * addModalTool plus the point picker.
   */
  private final Set<Tool> d_modalTools = new IdentityHashSet<Tool>();

  /**
   * One entry on the tool stack: the tool, whether it stays active after finishing a task, and the
   * toolbar listener that lets the user toggle that.
   */
  private class ToolMode {
    public final Tool tool;

    /**
     * True only for modal tools; non-modal entries ignore setSticky and keep the stickiness given
     * at construction.
     */
    private final boolean d_stickyModifiable;
    private final MouseAdapter d_stickyListener;
    /**
     * When true, toolFinished with cancelled false leaves the tool running for another use instead
     * of returning to the tool below.
     */
    private boolean d_sticky = false;

    /**
     * d_sticky is assigned directly rather than through setSticky, so non-modifiable entries still
     * carry the passed value, which updateCurrentTool always sets to true for non-modal tools.
     */
    public ToolMode(Tool tool, boolean sticky, boolean stickyModifiable) {
      this.tool = tool;
      d_stickyModifiable = stickyModifiable;
      if (d_stickyModifiable) {
        d_stickyListener = new MouseAdapter() {
          // A release toggles stickiness only after this listener has seen the matching button-1
          // press, so a click that began before the listener was attached does not toggle.
          private boolean d_pressed = false;

          @Override
          public void mousePressed(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) {
              d_pressed = true;
            }
          }

          @Override
          public void mouseReleased(MouseEvent e) {
            if (e.getButton() != MouseEvent.BUTTON1 || !d_pressed) {
              return;
            }
            d_pressed = false;
            setSticky(!isSticky());
          }
        };
      } else {
        d_stickyListener = null;
      }
      d_sticky = sticky;
    }

    public boolean isSticky() {
      return d_sticky;
    }

    /**
     * Shows stickiness on the tool's toolbar button: pinning overlays the pin icon on the existing
     * icon, or uses the pin alone when the button has no icon; unpinning unwraps the DecoratedIcon
     * back to its base or clears a lone pin.
     */
    public void setSticky(boolean sticky) {
      if (!d_stickyModifiable) {
        return; // not modifiable...
      }
      d_sticky = sticky;
      AbstractButton btn = d_tools.getToolbarButton(tool);
      if (d_sticky) {
        btn.setIcon(btn.getIcon() != null ? new DecoratedIcon(btn.getIcon(),
            s_stickyIcon, 3) : s_stickyIcon);
      } else {
        Icon icon = btn.getIcon();
        if (icon instanceof DecoratedIcon) {
          btn.setIcon(((DecoratedIcon) icon).getBase());
        } else if (icon == s_stickyIcon) {
          btn.setIcon(null);
        }
      }
    }

    /**
     * Called right after the entry is pushed. It re-applies stickiness to redraw the pin, attaches
     * the toggle listener, shows the tool's panel and preview display, and clears the selection if
     * the tool's props info asks for it.
     */
    void begin() {
      setSticky(d_sticky);
      if (d_stickyListener != null) {
        d_tools.getToolbarButton(tool).addMouseListener(d_stickyListener);
      }
      // apply tool action
      boolean clearSelOnActivate = false;
      // Tools with props info supply their own panel and clear-selection flag; tools without it
      // show the selection editor panel and keep the selection.
      ToolPropsInfo propsInfo = d_toolPropsMap.get(tool);
      if (propsInfo != null) {
        clearSelOnActivate = propsInfo.d_clearSelOnActivate;
        propsInfo.activate();
      } else {
        d_toolPropsPanel.setEditorPanel(d_selectionEditorPanel);
      }
      // clear selection if needed
      if (clearSelOnActivate) {
        // The clear is queued with pushWorkerOp and runs under the model's write lock, rather than
        // writing the selection inline during a tool switch.
        Runnable work = new Runnable() {
          public void run() {
            d_data.beginWrite();
            try {
              d_data.selection.clear();
            } finally {
              d_data.endWrite();
            }
          }
        };

        d_data.pushWorkerOp(work);
      }
    }

    /**
     * Undoes begin: detaches the toggle listener so clicks on an inactive tool's button do not
     * toggle it, removes the preview display, and unpins so the button gets its plain icon back.
     */
    void end() {
      if (d_stickyListener != null) {
        d_tools.getToolbarButton(tool).removeMouseListener(d_stickyListener);
      }

      ToolPropsInfo propsInfo = d_toolPropsMap.get(tool);
      if (propsInfo != null) {
        propsInfo.deactivate();
      }

      if (isSticky()) {
        setSticky(false);
      }
    }
  }

  /**
   * Stack of active tool modes. The bottom entry is the base tool, which toolFinished never pops;
   * modal tools and temporary tools are pushed above it.
   */
  @SuppressWarnings("unused")
  private Stack<ToolMode> d_toolStack = new Stack<ToolMode>();
  /**
   * Normally true, so updateCurrentTool unwinds the stack before pushing. beginTempTool and
   * toolFinished clear it around their setCurrentTool calls so the pushed tool lands on top of the
   * existing entries.
   */
  private boolean d_cancelToolStack = true;
  /**
   * Stickiness to give the next pushed modal tool; set only inside toolFinished, so a pinned tool
   * that is restored comes back pinned.
   */
  private boolean d_nextToolSticky = false;

  private final GridSnapper d_gridSnapper;
  private final GridSnapperDisp d_gridSnapperDisp;

  /**
   * Indices into d_cameras, also passed to the view toolbar's ChangeViewListener actions.
   */
  private static final int CAM_TOP = 0;
  private static final int CAM_FRONT = 1;
  private static final int CAM_LEFT = 2;
  private static final int CAM_PERSP = 3;
  private final Camera[] d_cameras = new Camera[4];

  /**
   * Points at d_drawMode2d or d_drawMode3d; setMainCamera chooses between them by whether the
   * camera is orthographic.
   */
  private DrawMode d_drawMode;
  private final DrawMode d_drawMode3d;
  private final DrawMode d_drawMode2d;

  private final List<IMerlinDispMgr> d_dispMgrs;
  @SuppressWarnings("unchecked")
  private final NavMeshTriDispMgr d_navMeshTris;
  /**
   * Draws agents as a renderable of the main scene; immediate mode and hardware skinning are set
   * from preferences at the end of the constructor.
   */
  private final AgentRenderer d_agentRenderer;

  /**
   * Shown by ToolMode.begin for tools with no props info, and given the four behavior tools'
   * actions so it can start them.
   */
  private final SelectionEditorPanel d_selectionEditorPanel;

  /**
   * Shared by the navigation toolbar and the View menu; the letters in the label string are passed
   * to Intl as they stand.
   */
  private final UIHook d_resetAllHook = new UIHook(
      new ResetToAllObjectsAction(),
      Intl.__("Reset View to All Objects,R,Reset All,Reset view to all visible objects"),
      melvotra.gui.guiUtil.loadTeciIcon("ZoomFit16.gif"), false, false);
  private final UIHook d_resetToSelectedHook = new UIHook(
      new ResetToSelectedObjectsAction(),
      Intl.__("Reset View to Selected Objects,E,Reset To Selection,Reset view to selected, visible objects"),
      guiUtil.loadMerlinIcon("ZoomSelectedObjs16.gif"), false, false);

  /**
   * Pin overlay drawn on toolbar buttons of sticky tools.
   */
  private static final ImageIcon s_stickyIcon = guiUtil.loadMerlinIcon("pin.png");

  @SuppressWarnings({ "unchecked", "unused" })
  public ModelView(MerlinData data, MerlinColors colors) {
    MerlinApp app = MerlinApp.getApp();
    d_data = data;

    d_colors = colors;
    {
      // Created first because the colour-by actions and the restored colour preference below both
      // write into it.
      d_dispProps = new EgressDispProps(d_data);
    }

    d_agentRenderer = new AgentRenderer();
    // Agents render inside the main scene, so they share its camera and draw options.
    d_mainScene.addRenderableObjects(new IRenderable[] { d_agentRenderer });

    // Handles are drawn with no lighting, no depth test and no auto clip, so they stay visible
    // over the geometry they belong to.
    d_handleScene.getDrawProps().setLightingEnabled(false);
    d_handleScene.getDrawProps().setDepthTestEnabled(false);
    d_handleScene.getDrawProps().setAutoClip(false);

    // The tool cursor scene gets the same treatment as handles, and draws no outlines.
    d_toolScene.getDrawProps().setLightingEnabled(false);
    d_toolScene.getDrawProps().setDrawOutlines(false);
    d_toolScene.getDrawProps().setDepthTestEnabled(false);
    d_toolScene.getDrawProps().setAutoClip(false);

    // Grid and origin skip the depth test so they always show; in the 2D layout they are drawn
    // before the geometry.
    d_gridScene.getDrawProps().setDepthTestEnabled(false);
    d_gridScene.getDrawProps().setAutoClip(false);

    d_originScene.getDrawProps().setDepthTestEnabled(false);
    d_originScene.getDrawProps().setAutoClip(false);

    {
      // A linked identity set drops a manager that several entry points return while keeping the
      // order of first appearance, so each manager is updated once per event.
      Set<IMerlinDispMgr> mgrs = new LinkedIdentityHashSet<IMerlinDispMgr>();
      // create display mgrs for all data types.
      for (EntryPoint ep : EntryPointFactory.getAll()) {
        mgrs.addAll(ep.mvEntryPoint.constructManagers(d_data, this));
      }
      d_dispMgrs = new ArrayList<IMerlinDispMgr>(mgrs);
    }
    // Mesh triangles draw into the main scene and get their own update call in update.
    d_navMeshTris = new NavMeshTriDispMgr(d_data, d_mainScene);

    // Both draw modes start with lighting on and auto clip off; wireframe, textures, outlines and
    // smooth lighting come from the per-mode preferences.
    d_drawMode3d = new DrawMode();
    d_drawMode3d.props = new SceneRenderOptions();
    d_drawMode3d.props.setAutoClip(false);
    d_drawMode3d.props.setLightingEnabled(true);

    d_drawMode3d.props.setDrawWireframe(app
        .getBooleanPreference(DrawWireframeProp3d));
    d_drawMode3d.props.setShowTextures(app
        .getBooleanPreference(ShowTexturesProp3d));
    d_drawMode3d.props.setDrawOutlines(app
        .getBooleanPreference(ShowOutlinesProp3d));
    d_drawMode3d.props.setSmoothLightingEnabled(app
        .getBooleanPreference(UseSmoothLightingProp3d));

    d_drawMode2d = new DrawMode();
    d_drawMode2d.props = new SceneRenderOptions();
    d_drawMode2d.props.setAutoClip(false);
    d_drawMode2d.props.setLightingEnabled(true);
    d_drawMode2d.props.setDrawWireframe(app
        .getBooleanPreference(DrawWireframeProp2d));
    d_drawMode2d.props
        .setShowTextures(app.getBooleanPreference(ShowTexturesProp2d));
    d_drawMode2d.props
        .setDrawOutlines(app.getBooleanPreference(ShowOutlinesProp2d));
    d_drawMode2d.props.setSmoothLightingEnabled(app
        .getBooleanPreference(UseSmoothLightingProp2d));

    // The toggle actions built next read their initial state from d_drawMode, so the 3D mode must
    // be current first.
    d_drawMode = d_drawMode3d;

    d_showTexturesAction = new ShowTexturesAction(d_drawMode.props
        .showTextures());
    d_showOutlinesAction = new ShowOutlinesAction(d_drawMode.props
        .drawOutlines());
    d_useSmoothLightingAction = new UseSmoothLightingAction(d_drawMode.props
        .useSmoothLighting());

    // Both actions call updateCurrentTool, which pushes the new guide and pointer flags into the
    // current cursor tool.
    d_showGuidesAction = new ToolUpdateBoolAction(Intl.__("Show Cursor Guides"), app.getBooleanPreference(ShowGuidesProp));
    d_showPointerAction = new ToolUpdateBoolAction(Intl.__("Show System Mouse"), app.getBooleanPreference(ShowSystemMouseProp));
    // Deselecting registers DisplayFilter.FILTER_ALL for every IEgressObj; imported geometry
    // instead uses a DescendentFilter that hides everything under the model's sceneGeom root.
    d_showNavGeomVisAction = new FilterAction<IEgressObj>(
        Intl.__("Show Navigation Geometry"),
        guiUtil.loadMerlinIcon("mesh16.png"), true, IEgressObj.class,
        DisplayFilter.FILTER_ALL);
    d_showGeomAction = new FilterAction(
        Intl.__("Show Imported Geometry"),
        guiUtil.loadMerlinIcon("composite16.png"), true,
        ImportedGeom.class,
        new DescendentFilter(d_data, d_data.sceneGeom));
    d_editNavGeomAlphaAction = new UIHook(new EditNavGeomAlphaAction(),
        Intl.__("Walkable Area Transparency..."));
    // Its constructor hides the mesh triangles, matching its unselected start state.
    d_showNavMeshTrisAction = new DisplayVisToggleAction();

    // Wireframe and solid form a pair: whichever becomes selected sets the current mode's
    // wireframe flag to its own value.
    d_wireframeAction = new UseWireframeAction(Intl.__("Wireframe"),
        Intl.__("Use Wireframe Rendering for Imported Geometry"),
        d_drawMode.props.drawWireframe(), "merlin/icons/wireframe.png", true);
    d_solidAction = new UseWireframeAction(Intl.__("Solid"),
        Intl.__("Use Solid Rendering for Imported Geometry"),
        !d_drawMode.props.drawWireframe(), "merlin/icons/solid.png", false);

    // add respective selection listeners
    PropertyChangeListener swingListener = new PropertyChangeListener() {
      // Only selection changes matter. Reading d_wireframeAction gives the same answer whichever
      // of the pair fired, and outlines, smooth lighting and textures are greyed out while
      // wireframe is on.
      public void propertyChange(PropertyChangeEvent evt) {
        if (!evt.getPropertyName()
            .equals(Action.SELECTED_KEY)) { return; }

        boolean isWireframe = d_wireframeAction.isSelected();
        d_showOutlinesAction.setEnabled(!isWireframe);
        d_useSmoothLightingAction.setEnabled(!isWireframe);
        d_showTexturesAction.setEnabled(!isWireframe);

      }
    };

    d_wireframeAction.addPropertyChangeListener(swingListener);
    d_solidAction.addPropertyChangeListener(swingListener);

    // Three colour modes; only the action that becomes selected applies its mode, and
    // updateColorBy selects the matching one when the preference is restored.
    d_colorByColorAction = new ColorByAction(EgressDispProps.ColorBy.SET_COLOR,
        Intl.__("Default"));
    d_colorByDensityAction = new ColorByAction(
        EgressDispProps.ColorBy.OCC_DENSITY,
        Intl.__("By Occupant Density"));
    d_colorByMixedAction = new ColorByAction(EgressDispProps.ColorBy.MIXED,
        Intl.__("Mixed"));
    // Each agent style passes its index, 0 to 4, to AgentRenderer.setAgentType when selected; the
    // cylinder style starts selected.
    d_etMD5GenericAction = new SetEntityTypeAction(
        Intl.__("Show as Generic"), false,
        0);
    d_etMD5CasualAction = new SetEntityTypeAction(
        Intl.__("Show as People"), false,
        1);
    d_etMD5SimpleDisksAction = new SetEntityTypeAction(
        Intl.__("Show as Disks"), false,
        2);
    d_etMD5SimpleSpheresAction = new SetEntityTypeAction(
        Intl.__("Show as Spheres"), false,
        3);
    d_etMD5SimpleCylAction = new SetEntityTypeAction(
        Intl.__("Show as Cylinders"), true,
        4);
    // Grid and origin share one action class, because its work re-reads both actions' states in
    // updateGridSnapperDisplay.
    d_showSnapGridAction = new UpdateSnapGridAction(
        Intl.__("Show Snap Grid"), true);
    d_showOriginAction = new UpdateSnapGridAction(
        Intl.__("Show Origin"), true);
    // Passes option value 2 to setStairDrawOptions, switched on or off by the action's state.
    d_showStairDirArrowAction = new CorrDrawOptionsAction(
        Intl.__("Show Stair/Ramp Direction"),
        2, true);

    d_statusBar = new guiStatusBar();
    d_statusMessage = new guiStatusMessage();
    d_statusBar.setStatusMessage(d_statusMessage);
    d_toolPropsPanel = new PropPanel(1);
    d_toolPropsMap = new IdentityHashMap<Tool, ToolPropsInfo>();

    // Responder on the render component, shared by the polygon, rectangle and wall builders below.
    IResponder responder = new guiResponder(d_renderComp);

    // Takes the first AgentDispMgr among the collected managers, so agents can be picked through
    // MerlinPickRoot.
    AgentDispMgr agentDispMgr = (AgentDispMgr) new FilteredCollection<AgentDispMgr>(
        d_dispMgrs, AgentDispMgr.class).iterator().next();
    MerlinPickRoot pickRoot = new MerlinPickRoot(d_data, this, agentDispMgr);
    d_snapper = new GeomPicker(pickRoot, d_mainView);

    // Tool manager bound to the render component; its toolbar buttons and actions are looked up
    // per tool throughout this class.
    d_tools = new ToolManager(d_renderComp);

    // create measure tool
    {
      d_measureTool = new MeasureTool(this);
      MeasureTool.IMeasureListener listener = new MeasureTool.IMeasureListener() {
        @Override
        public void measurementMade(UnitDouble length) {
          // Converts the measured length to the application's length unit before formatting, so
          // the dialog follows the SI or English unit choice.
          length = (UnitDouble) length.convert(app.getUnitSystem()
              .getLength());

          String msg = String.format(Intl.__("Total measurement = %s"),
              Global.format(length));
          JOptionPane.showMessageDialog(app.getMainFrame(), msg,
              Intl.__("Measurement Result"), JOptionPane.INFORMATION_MESSAGE);
        }
      };
      d_measureTool.setListener(listener);
      // The measure tool has no panel but does have a preview display; the short constructor puts
      // that display in the main scene and clears the selection when the tool starts.
      d_toolPropsMap.put(d_measureTool, new ToolPropsInfo(d_measureTool, null,
          d_measureTool.getDisplay()));
      addModalTool(d_measureTool, Intl.__("Measure"), Intl.__("Take a measurement"),
          guiUtil.loadMerlinIcon("ruler16.png"));
    }

    // create developer tool
    {
      // Registered without addModalTool, so choosing it unwinds the whole stack; its button
      // appears only when the dev system property is set.
      d_developerTool = new DeveloperTool(this, d_data);
      d_tools.addTool(d_developerTool, "Dev", "Dev", null);
    }

    // create a thin wall tool
    {
      // Thin wall tool with props info but no panel or display, so activating it blanks the tool
      // props area and clears the selection.
      d_thinWallTool = new ThinWallTool(this, d_data);
      d_toolPropsMap.put(d_thinWallTool, new ToolPropsInfo(d_thinWallTool,
          null, null));
      addModalTool(d_thinWallTool, Intl.__("Add a Thin Wall"),
          Intl.__("Add a Thin Wall"), guiUtil.loadMerlinIcon("asplit16.png"));
    }

    // One handle manipulator shared by the handle display, the selection function and the handle
    // panel.
    final HandleManip manipulator = new HandleManip();
    final HandleManipPanel handleManipPanel = new HandleManipPanel(d_data, d_mainView);
    handleManipPanel.setProps(manipulator);
    {
      manipulator.addObserver(new Observer() {
        // nullPanel remembers the panel that the handle panel replaced; showingHandle is the last
        // handle-selected state acted on.
        private guiPanel nullPanel;
        private boolean showingHandle = false;

        @Override
        public void update(Observable o, Object arg) {
          if (manipulator.aPropChanged(HandleManip.HANDLE_SELECTED)) {
            boolean handleSel = manipulator.getSelectedHandle() != null;

            // Repeated notifications with no change are ignored, so nullPanel is never overwritten
            // with the handle panel itself.
            if (handleSel == showingHandle) { return; }

            showingHandle = handleSel;

            // Restores the saved panel only if the handle panel is still showing; if a tool switch
            // replaced it in the meantime, that panel stays.
            if (!handleSel && d_toolPropsPanel.getEditorPanel() == handleManipPanel) {
              d_toolPropsPanel.setEditorPanel(nullPanel);
            } else if (handleSel) {
              nullPanel = d_toolPropsPanel.getEditorPanel();
              d_toolPropsPanel.setEditorPanel(handleManipPanel);
            }
          }
        }
      });

      d_handleDispMgr = new HandleDispMgr(d_handleScene, manipulator);
      d_selFunc = new SelectionFunc(d_renderComp, manipulator, d_snapper);
      // The selection function's display goes into the tool scene, which draws without depth
      // testing on top of the model.
      d_toolScene.addObjects(new IDisplayable[] { d_selFunc.getDisplay() });
      d_selectionTool = new MerlinCursorTool(this, d_selFunc);
      d_tools.addTool(d_selectionTool, Intl.__("Select/Edit"), Intl.__("Select/Edit Objects"),
          melvotra.gui.guiUtil.loadTeciIcon("pointer16.gif"));

      {
        PointPicker ptPicker = new PointPicker(d_data, d_renderComp);
        d_pointPickerTool = new MerlinCursorTool(this, ptPicker);
        d_tools.addTool(d_pointPickerTool, Intl.__("Select Point"), Intl.__("Select Point"),
            melvotra.gui.guiUtil.loadTeciIcon("pointer16.gif"));
        // The point picker is added as an ordinary tool but marked modal, so it gets a non-sticky,
        // modifiable entry when beginTempTool pushes it.
        d_modalTools.add(d_pointPickerTool);
      }

      {
        OrbitFunc orbitFunc = new OrbitFunc();
        d_orbitTool = new MerlinCursorTool(this, (IToolFunction) orbitFunc);
        d_tools.addTool(d_orbitTool, Intl.__("Rotate"), Intl.__("Rotate View"),
            OrbitFunc.ICON);
      }

      {
        RoamFunc roamFunc = new RoamFunc(d_selFunc);
        d_modGameRoamTool = new MerlinCursorTool(this, (IToolFunction) roamFunc);
        d_tools.addTool(d_modGameRoamTool, Intl.__("Roam"), Intl.__("Roam"),
            RoamFunc.ICON);
      }

      DragFunc dragFunc = new DragFunc();
      d_dragTool = new MerlinCursorTool(this, (IToolFunction) dragFunc);
      d_tools.addTool(d_dragTool, Intl.__("Drag"), Intl.__("Pan View"),
          DragFunc.ICON);

      // zoom tool
      ZoomFunc zoomFunc = new ZoomFunc();
      d_zoomTool = new MerlinCursorTool(this, (IToolFunction) zoomFunc);
      d_tools.addTool(d_zoomTool, Intl.__("Zoom"), Intl.__("Zoom"),
          ZoomFunc.ICON);

      ZoomBoxFunc zoomBoxFunc = new ZoomBoxFunc();
      d_zoomBoxTool = new MerlinCursorTool(this, (IToolFunction) zoomBoxFunc);
      d_tools.addTool(d_zoomBoxTool, Intl.__("Zoom Box"), Intl.__("Zoom Box"),
          ZoomBoxFunc.ICON);

      // The 3D composite combines orbit, zoom, drag and selection; the 2D one drops orbit. Both
      // reuse the function objects of the tools above.
      d_compositeViewTool3d = new MerlinCursorTool(this, (IToolFunction) create3DCompositeTool());
      d_tools.addTool(d_compositeViewTool3d, Intl.__("3D Orbit Navigation"), Intl.__("3D Orbit Navigation"),
          OrbitFunc.ICON);
      d_compositeViewTool2d = new MerlinCursorTool(this, (IToolFunction) create2DCompositeTool());
      d_tools.addTool(d_compositeViewTool2d, Intl.__("Select/Edit"), Intl.__("Select/Edit Objects"),
          melvotra.gui.guiUtil.loadTeciIcon("pointer16.gif"));
    }

    PlanarGeomBuilderDisplay planarGeomBuilderDisp = new PlanarGeomBuilderDisplay(
        this);

    // Each behavior tool pairs a GotoActionBuilder of one type with a panel, previews into the
    // behavior scene, and passes false for clear-selection so the selection survives activation.
    // Only the waypoint tool has a preview display.
    GotoActionBuilder gotoBuilder = new GotoActionBuilder(d_data,
        GotoActionBuilder.Type.WAYPOINT);
    GotoWaypointTool gotoTool = new GotoWaypointTool(this);
    NewGotoWaypointPnl gotoEditPanel = new NewGotoWaypointPnl();
    addModalTool(gotoTool, Intl.__("Add Goto Waypoint..."), "", guiUtil.loadMerlinIcon("flag16.png"));
    MerlinToolPropsInfo gotoInfo = new MerlinToolPropsInfo<GotoActionBuilder>(
        d_behaviorScene, gotoTool, gotoEditPanel, new GotoBuilderDisplay(this),
        gotoBuilder, false);
    d_toolPropsMap.put(gotoTool, gotoInfo);

    GotoActionBuilder gotoElevBuilder = new GotoActionBuilder(d_data,
        GotoActionBuilder.Type.ELEVATORS);
    GotoElevatorsTool gotoElevTool = new GotoElevatorsTool(this);
    NewGotoElevatorsPnl gotoElevPanel = new NewGotoElevatorsPnl();
    addModalTool(gotoElevTool, Intl.__("Add Goto Elevators..."), "", guiUtil.loadMerlinIcon("elevator16.png"));
    MerlinToolPropsInfo gotoElevInfo = new MerlinToolPropsInfo<GotoActionBuilder>(
        d_behaviorScene, gotoElevTool, gotoElevPanel, null, gotoElevBuilder,
        false);
    d_toolPropsMap.put(gotoElevTool, gotoElevInfo);

    GotoActionBuilder gotoRoomBuilder = new GotoActionBuilder(d_data,
        GotoActionBuilder.Type.ROOMS);
    GotoRoomsTool gotoRoomTool = new GotoRoomsTool(this);
    NewGotoRoomsPnl gotoRoomPanel = new NewGotoRoomsPnl();
    addModalTool(gotoRoomTool, Intl.__("Add Goto Rooms..."), "", guiUtil.loadMerlinIcon("openRect16.png"));
    MerlinToolPropsInfo gotoRoomInfo = new MerlinToolPropsInfo<GotoActionBuilder>(
        d_behaviorScene, gotoRoomTool, gotoRoomPanel, null,
        gotoRoomBuilder, false);
    d_toolPropsMap.put(gotoRoomTool, gotoRoomInfo);

    WaitActionBuilder waitActionBuilder = new WaitActionBuilder(d_data);
    BehaviorActionTool waitActionTool = new BehaviorActionTool<>(
        this);
    NewWaitActionPnl waitActionPanel = new NewWaitActionPnl();
    addModalTool(waitActionTool, Intl.__("Add Wait..."), "", guiUtil.loadMerlinIcon("clock16.png"));
    MerlinToolPropsInfo waitActionInfo = new MerlinToolPropsInfo<WaitActionBuilder>(
        d_behaviorScene, waitActionTool, waitActionPanel, null,
        waitActionBuilder, false);
    d_toolPropsMap.put(waitActionTool, waitActionInfo);

    // create the selection editor panel
    {
      // The selection editor gets the four behavior tool actions wrapped in SelPanelToolAction, so
      // its buttons toggle the tools' selected state.
      d_selectionEditorPanel = new SelectionEditorPanel(d_toolPropsPanel,
          d_data, new SelPanelToolAction(d_tools.getToolAction(gotoTool)),
          new SelPanelToolAction(d_tools.getToolAction(gotoRoomTool)),
          new SelPanelToolAction(d_tools.getToolAction(gotoElevTool)),
          new SelPanelToolAction(d_tools.getToolAction(waitActionTool)));
    }

    // One working plane shared by the polygon, rectangle and wall builders.
    WorkingPlane workingPlane = new WorkingPlane(d_data);

    // translate tool
    {
      // Transform tools keep their displays permanently in the tool scene and pass false for
      // clear-selection, because they act on the current selection, which
      // updateTransformToolEnabled feeds into their manipulators.
      TranslateManip manip = new TranslateManip();
      d_translateTool = new TranslateTool(this);
      TranslatePanel editPanel = new TranslatePanel(d_data);
      d_toolScene.addObjects(new IDisplayable[] { d_translateTool.getDisplay() });
      d_toolPropsMap.put(d_translateTool, new MerlinToolPropsInfo<TranslateManip>(d_toolScene,
          d_translateTool, editPanel, null,
          manip, false));
      addModalTool(d_translateTool, Intl.__("Copy/Move Objects"), Intl.__("Copy/Move Objects"),
          guiUtil.loadMerlinIcon("moveObj16.gif"));
    }

    // rotate tool
    {
      RotateManip manip = new RotateManip();
      d_rotateTool = new RotateTool(this);
      RotatePanel editPanel = new RotatePanel(d_data);
      d_toolScene.addObjects(new IDisplayable[] { d_rotateTool.getDisplay() });
      d_toolPropsMap.put(d_rotateTool, new MerlinToolPropsInfo<RotateManip>(d_toolScene,
          d_rotateTool, editPanel, null,
          manip, false));
      addModalTool(d_rotateTool, Intl.__("Rotate Objects"), Intl.__("Rotate Objects"),
          guiUtil.loadMerlinIcon("rotateObj16.gif"));
    }

    {
      MirrorManip manip = new MirrorManip();
      d_mirrorTool = new MirrorTool(this);
      MirrorPanel editPanel = new MirrorPanel(d_data);
      d_toolScene.addObjects(new IDisplayable[] { d_mirrorTool.getDisplay() });
      d_toolPropsMap.put(d_mirrorTool, new MerlinToolPropsInfo<MirrorManip>(d_toolScene,
          d_mirrorTool, editPanel, null,
          manip, false));
      addModalTool(d_mirrorTool, Intl.__("Mir"), Intl.__("Mirror Objects"),
          guiUtil.loadMerlinIcon("mirror16.png"));
    }

    {
      // The polygon, rectangle and wall tools use GeomToolPropsInfo and share one
      // PlanarGeomBuilderDisplay; activating each tool points that display at its own builder.
      PolyBuilder openSpacePolyBuilder = new PolyBuilder(d_data, responder,
          workingPlane);
      openSpacePolyBuilder.setBooleanOp(0);
      NewPolyPanel openSpacePolyPanel = new NewPolyPanel(d_data, 9);
      d_openSpacePolyTool = new NewPolyTool(this);
      d_toolPropsMap.put(d_openSpacePolyTool, new GeomToolPropsInfo<PolyBuilder>(d_openSpacePolyTool,
          openSpacePolyPanel, planarGeomBuilderDisp, openSpacePolyBuilder));
      addModalTool(d_openSpacePolyTool, Intl.__("Add Polygonal Room"),
          Intl.__("Add a Polygonal Room"), guiUtil.loadMerlinIcon("openpoly16.png"));
    }

    // create open space tool
    {
      RectBuilder openSpaceRectBuilder = new RectBuilder(d_data, responder,
          workingPlane);
      openSpaceRectBuilder.setBooleanOp(0);
      NewRectPanel openSpaceRectPanel = new NewRectPanel(d_data);
      d_openSpaceRectTool = new NewRectTool(this);
      addModalTool(d_openSpaceRectTool, Intl.__("Add Rectanglular Room"),
          Intl.__("Add a Rectangular Room"), guiUtil.loadMerlinIcon("openrect16.png"));
      d_toolPropsMap.put(d_openSpaceRectTool, new GeomToolPropsInfo<RectBuilder>(
          d_openSpaceRectTool, openSpaceRectPanel, planarGeomBuilderDisp,
          openSpaceRectBuilder));
    }

    // Create wall tool
    {
      WallSubBuilder wallBuilder = new WallSubBuilder(d_data, responder,
          workingPlane);
      NewWallPanel wallPanel = new NewWallPanel(d_data);
      d_wallTool = new NewWallSubTool(this);
      addModalTool(d_wallTool, Intl.__("Add a Thick Wall"),
          Intl.__("Add a Thick Wall"), guiUtil.loadMerlinIcon("block16.gif"));
      d_toolPropsMap.put(d_wallTool, new GeomToolPropsInfo<WallSubBuilder>(
          d_wallTool, wallPanel, planarGeomBuilderDisp, wallBuilder));
    }

    // create the stairs tool
    {
      // Stairs and ramps each get a separate builder and panel for the two-point and one-point
      // modes, with no preview display, in the main scene, clearing the selection.
      d_stairTool2Pt = new NewStairTool2Pt(this);
      addModalTool(d_stairTool2Pt, Intl.__("Create Stairs (2 Pt)"),
          Intl.__("Create stairs between two edges by choosing a point on each"), guiUtil.loadMerlinIcon("astairs216.png"));
      StairBuilder stairBuilder = new StairBuilder(d_data,
          CorridorBuilder.Mode.TWO_POINT);
      NewStairPanel stairPanel = new NewStairPanel(CorridorBuilder.Mode.TWO_POINT);
      d_toolPropsMap.put(d_stairTool2Pt, new MerlinToolPropsInfo<StairBuilder>(
          d_stairTool2Pt, stairPanel, null, stairBuilder));

      d_stairTool1Pt = new NewStairTool1Pt(this);
      addModalTool(d_stairTool1Pt, Intl.__("Create Stairs (1 Pt)"),
          Intl.__("Create stairs by choosing one point on an edge"), guiUtil.loadMerlinIcon("astairs116.png"));
      stairBuilder = new StairBuilder(d_data, CorridorBuilder.Mode.ONE_POINT);
      stairPanel = new NewStairPanel(CorridorBuilder.Mode.ONE_POINT);
      d_toolPropsMap.put(d_stairTool1Pt, new MerlinToolPropsInfo<StairBuilder>(
          d_stairTool1Pt, stairPanel, null, stairBuilder));
    }

    // create the ramp tool
    {
      d_rampTool2Pt = new NewRampTool2Pt(this);
      addModalTool(d_rampTool2Pt, Intl.__("Create Ramp (2 Pt)"),
          Intl.__("Create ramp between two edges by choosing a point on each"), guiUtil.loadMerlinIcon("aramp216.png"));
      RampBuilder rampBuilder = new RampBuilder(d_data,
          CorridorBuilder.Mode.TWO_POINT);
      NewRampPanel rampPanel = new NewRampPanel(CorridorBuilder.Mode.TWO_POINT);
      d_toolPropsMap.put(d_rampTool2Pt, new MerlinToolPropsInfo<RampBuilder>(
          d_rampTool2Pt, rampPanel, null, rampBuilder));

      d_rampTool1Pt = new NewRampTool1Pt(this);
      addModalTool(d_rampTool1Pt, Intl.__("Create Ramp (1 Pt)"),
          Intl.__("Create a ramp by choosing one point on an edge"), guiUtil.loadMerlinIcon("aramp116.png"));
      rampBuilder = new RampBuilder(d_data, CorridorBuilder.Mode.ONE_POINT);
      rampPanel = new NewRampPanel(CorridorBuilder.Mode.ONE_POINT);
      d_toolPropsMap.put(d_rampTool1Pt, new MerlinToolPropsInfo<RampBuilder>(
          d_rampTool1Pt, rampPanel, null, rampBuilder));
    }

    // create the agent tool
    {
      // The agent preview is added to the scene after the base activation and removed before the
      // base deactivation, mirroring the order.
      AgentDropperDisplay agentDisp = new AgentDropperDisplay(d_renderComp,
          d_agentRenderer);
      d_newAgentTool = new NewAgentTool(this);
      addModalTool(d_newAgentTool, Intl.__("Add an Occupant"),
          Intl.__("Add an Occupant"), guiUtil.loadMerlinIcon("occupant16.png"));
      AgentDropper creator = new AgentDropper(d_data);
      NewAgentPanel agentPanel = new NewAgentPanel(d_data);
      ToolPropsInfo propsInfo = new MerlinToolPropsInfo<AgentDropper>(
          d_newAgentTool, agentPanel, agentDisp, creator) {
        @Override
        public void activate() {
          super.activate();

          agentDisp.addToScene();
        }

        @Override
        public void deactivate() {
          agentDisp.removeFromScene();

          super.deactivate();
        }
      };
      d_toolPropsMap.put(d_newAgentTool, propsInfo);
    }

    // create the rectangular agent tool
    {
      d_newAgentRectTool = new NewAgentRectTool(this, d_data);
      addModalTool(d_newAgentRectTool,
          Intl.__("Add Rectangular Group of Occupants"),
          Intl.__("Add Rectangular Group of Occupants"), guiUtil.loadMerlinIcon("occ_group16.png"));
      // The rectangular occupant tool has its own dropper and panel, with no preview display.
      AgentRectDropper creator = new AgentRectDropper(d_data);
      NewAgentRectPanel panel = new NewAgentRectPanel(d_data);
      ToolPropsInfo propsInfo = new MerlinToolPropsInfo<AgentRectDropper>(
          d_newAgentRectTool, panel, null, creator);
      d_toolPropsMap.put(d_newAgentRectTool, propsInfo);
    }

    // create door tool
    {
      // The door tool previews through a DoorBuilderDisplay bound to this view.
      DoorBuilder doorBuilder = new DoorBuilder(d_data);
      DoorBuilderDisplay doorDisp = new DoorBuilderDisplay(this);
      d_newDoorTool = new NewDoorTool(this);
      addModalTool(d_newDoorTool, Intl.__("dor"), Intl.__("Add a New Door"),
          guiUtil.loadMerlinIcon("adoor16.png"));
      d_toolPropsMap.put(d_newDoorTool, new MerlinToolPropsInfo<DoorBuilder>(
          d_newDoorTool, new NewDoorPanel(), doorDisp, doorBuilder));
    }

    // create floor extraction tool.
    {
      // Floor extraction has a panel but no preview display.
      FloorExtractor3D floorExtractor = new FloorExtractor3D();
      d_floorExtractTool = new FloorExtractionTool(this);
      addModalTool(d_floorExtractTool, Intl.__("Ext"),
          Intl.__("Extract Floor from Imported Geometry"),
          guiUtil.loadMerlinIcon("extract16.png"));
      FloorExtractor3DPanel panel = new FloorExtractor3DPanel();
      d_toolPropsMap.put(d_floorExtractTool, new MerlinToolPropsInfo<FloorExtractor3D>(
          d_floorExtractTool, panel, null, floorExtractor));
    }

    // Every panel that can appear in the tool props area, including the handle panel, is passed to
    // calcPreferredSize once.
    for (ToolPropsInfo tpi : d_toolPropsMap.values()) {
      if (tpi.d_panel != null) {
        d_toolPropsPanel.calcPreferredSize(tpi.d_panel);
      }
    }
    d_toolPropsPanel.calcPreferredSize(handleManipPanel);

    // Every tool switch made through the ToolManager, from a button or from code, passes through
    // updateCurrentTool, which keeps the tool stack in step.
    d_tools.addToolChangeListener(new ToolManager.ToolChangeListener() {
      @Override
      public void toolWillChanged(Tool oldTool, Tool newTool) {
        updateCurrentTool(oldTool, newTool);
      }
    });

    // init cameras. Do this before enabling tools
    initCameras();

    {
      // The snap grid starts at 0.5 m. Its observer copies each new spacing to the display in
      // Geometry.LENGTH_UNIT. It must exist before updateColors and setMainCamera below, which
      // both use the grid display.
      d_gridSnapper = new GridSnapper(new UnitDouble(0.5, SI.METER));
      d_gridSnapperDisp = new GridSnapperDisp(0);
      d_gridSnapper.addObserver(new Observer() {
        @Override
        public void update(Observable observable, Object arg) {
          d_gridSnapperDisp.setSpacing(d_gridSnapper.getSpacing().getValue(
              Geometry.LENGTH_UNIT));
        }
      });
      updateGridSnapperDisplay();
    }

    // initialize toolbars
    d_viewToolbar = createViewToolbar();
    d_viewOptionsToolbar = createViewOptionsToolbar();
    d_navToolbar = createNavToolbar();
    d_creationToolbar = createCreationToolbar();
    d_editToolbar = createEditToolbar();
    d_utilityToolbar = createUtilityToolBar();

    // initialize gui components
    d_panel = createMainPanel();
    d_menu = createMainMenu();

    // Default tools for each mode are set before the first setMainCamera, which restores the
    // chosen mode's currentTool.
    d_drawMode2d.currentTool = d_compositeViewTool2d;
    d_drawMode3d.currentTool = d_compositeViewTool3d;

    d_drawMode = d_drawMode3d;

    // updateColors does not read its event argument, so null is passed for the initial colour
    // pass.
    updateColors(null);
    // Perspective first: this selects the 3D draw mode and builds the layout, draw options and
    // navigation toolbar to match the perspective button chosen in createViewToolbar.
    setMainCamera(d_cameras[CAM_PERSP]);
    d_tools.setCurrentTool(d_drawMode.currentTool);
    updateDrawProps();
    updatePrefs();

    // resize cameras on first resize
    d_renderComp.addComponentListener(new AbstractComponentListener() {
      // resetCameras fits views to the component's width and height, which mean nothing until it
      // has been laid out. The listener removes itself, so later resizes keep the user's view.
      @Override
      public void componentResized(ComponentEvent e) {
        d_renderComp.removeComponentListener(this);
        resetCameras(d_cameras);
        d_renderComp.repaint();
      }
    });

    // add ourself as color listener
    d_colors.addColorChangedListener(this);

    {
      // The preference is inverted: using vertex buffers means not forcing immediate rendering,
      // for every scene and the agent renderer.
      forceImmediate(!app.getBooleanPreference("ModelView.useVertexBuffers"));
      useHardwareSkinning(app
          .getBooleanPreference("ModelView.useHardwareSkinning"));
    }

    // restore the 'color rooms by' preference
    int colorBy = app.getPrefs().getInt(ColorByProp);
    if (colorBy >= 0 && colorBy < EgressDispProps.ColorBy.values().length) {
      EgressDispProps.ColorBy colorByEnum = EgressDispProps.ColorBy.values()[colorBy];
      d_dispProps.setColorBy(colorByEnum);
      updateColorBy();
    }

    updateTransformToolEnabled();

    // Registered after every field is set, so update never runs against a partly built view.
    d_data.getEvents().addObserver(this);

    reset();

    d_renderComp.addKeyListener(new GCListener());
  }

  /**
   * Pressing F12 in the render component forces garbage collection and finalization, then prints
   * heap use before and after to standard output. Total and free are each truncated to whole MB
   * before subtracting; for example, 512 MB total and 200.7 MB free print as 312 MB in use.
   */
  private static class GCListener extends KeyAdapter {
    @Override
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_F12) {
        long before, after;
        before = Runtime.getRuntime().totalMemory() / 1024 / 1024
            - Runtime.getRuntime().freeMemory() / 1024 / 1024;
        System.out.printf("in use before: %d MB%n", before);
        System.gc();
        System.runFinalization();
        {
          long total = Runtime.getRuntime().totalMemory() / 1024 / 1024;
          long free = Runtime.getRuntime().freeMemory() / 1024 / 1024;
          after = total - free;

          System.out.printf("in use after: %d MB (freed %d MB)%n", after,
              before - after);
          System.out.printf("total: %d (%d) MB%n", total, free);
        }
      }
    }
  }

  private class TestAction extends guiAction {
    public TestAction() {
      super("Test");
    }

    BufferedReader reader = null;

    @Override
    public void actionPerformed(ActionEvent e) {
      if (reader == null) {
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        if (cb.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
          try {
            String cbString = (String) cb.getContents(this).getTransferData(
                DataFlavor.stringFlavor);
            reader = new BufferedReader(new StringReader(cbString));
          } catch (Exception exc) {
            System.out.println("no clipboard text available");
            return;
          }
        }
      }
      parseCB();
    }

    private void parseCB() {
      try {
        String line = reader.readLine();
        if (line == null) {
          reader = null;
          return;
        }
        parseLine(line);

        resetCurrentCamera();
        d_renderComp.redraw();

        if (!reader.ready()) {
          JOptionPane.showMessageDialog(null, "Done");
        }
      } catch (IOException e) {
      }

    }

    private void parseLine(String line) {
    }
  }

  public ToolManager getTools() {
    return d_tools;
  }

  /**
   * Selects the menu action matching the current colour mode; SET_COLOR and any value not listed
   * fall to the default action.
   */
  private void updateColorBy() {
    switch (d_dispProps.getColorBy()) {
      case MIXED:
        d_colorByMixedAction.setSelected(true);
        break;
      case OCC_DENSITY:
        d_colorByDensityAction.setSelected(true);
        break;
      default:
        d_colorByColorAction.setSelected(true);
        break;
    }
  }

  public IDisplayProps getDisplayProps() {
    return d_dispProps;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private CompositeFunc create2DCompositeTool() {
    return NavtoolUtil.newCompositeNav2DTool(d_zoomTool.getFunction(),
        d_dragTool.getFunction(), d_selectionTool.getFunction());
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private CompositeFunc create3DCompositeTool() {
    return NavtoolUtil.newCompositeNav3DTool(d_orbitTool.getFunction(),
        d_zoomTool.getFunction(), d_dragTool.getFunction(),
        d_selectionTool.getFunction());
  }

  /**
   * Index 0 is the internal geometry unit and index 1 is the user's length unit, for callers that
   * convert between them.
   */
  public Unit[] getLengthUnits() {
    Unit[] units = new Unit[2];
    units[0] = Geometry.LENGTH_UNIT;
    units[1] = MerlinApp.getApp().getUnitSystem().getLength();
    return units;
  }

  /**
   * Switches immediate rendering for every ModelScene field of this object, found by reflection so
   * new scene fields are covered without listing them, then for the agent renderer, then repaints.
   */
  public void forceImmediate(boolean immediate) {
    for (Field f : getClass().getDeclaredFields()) {
      boolean acc = f.isAccessible();
      if (!acc) {
        f.setAccessible(true);
      }

      // isAssignableFrom matches fields whose declared type is ModelScene or a supertype, which
      // covers all scene fields declared above.
      if (f.getType().isAssignableFrom(ModelScene.class)) {
        try {
          ModelScene scene = (ModelScene) f.get(this);
          scene.forceImmediate(immediate);
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
      }

      // Restores the accessibility flag that was found, so the loop leaves no field opened.
      if (!acc) {
        f.setAccessible(false);
      }
    }

    // The agent renderer is not a ModelScene field, so it needs its own call.
    d_agentRenderer.forceImmediate(immediate);

    repaint();
  }

  public void useHardwareSkinning(boolean enabled) {
    d_agentRenderer.enableHardwareSkinning(enabled);

    repaint();
  }

  /**
   * Builds matching layouts for the screen and the screenshot file, choosing 3D or 2D by the main
   * view's camera type.
   */
  private void updateLayout() {
    SceneLayout layout = new SceneLayout();
    SceneLayout recordLayout = new SceneLayout();

    Camera camera = d_mainView.getCamera();
    if (camera instanceof PerspectiveCamera) {
      initLayout3D(layout);
      initLayout3D(recordLayout);
    } else {
      initLayout2D(layout);
      initLayout2D(recordLayout);
    }

    // Axes and the tool cursor are added only to the screen layout, with the cursor last so it
    // draws over the axes.
    layout.addLayer(d_axes);
    layout.addLayer(d_toolLayer); /* draw the tool cursor over the axes */

    d_renderComp.setLayout(layout);
    d_renderFile.setLayout(recordLayout);
  }

  /**
   * In 3D one renderer with the main camera draws imported geometry, background images, elevators,
   * model, behaviors and handles in that order; the tool scene follows with its own renderer.
   */
  private void initLayout3D(SceneLayout layout) {
    layout.addLayer(d_background);
    layout.addLayer(new ClearableBackground(false, true));

    layout.addLayer(new BasicRenderer(d_mainScene.getCamera(), new IRenderable[] {
        d_importedGeomScene, d_bgimageScene, d_elevatorScene, d_mainScene,
        d_behaviorScene, d_handleScene }));
    layout.addLayer(new BasicRenderer(d_toolScene));
  }

  /**
   * In 2D, background images get their own renderer and camera, grid and origin share the grid
   * camera, and a second clearable background layer precedes the model renderer, which leaves
   * background images out.
   */
  private void initLayout2D(SceneLayout layout) {
    layout.addLayer(d_background);
    layout.addLayer(new ClearableBackground(false, true));
    layout.addLayer(new BasicRenderer(d_bgimageScene));
    layout.addLayer(new BasicRenderer(d_gridScene.getCamera(), new IRenderable[] {
        d_gridScene, d_originScene }));

    layout.addLayer(new ClearableBackground(false, true));
    layout.addLayer(new BasicRenderer(d_mainScene.getCamera(), new IRenderable[] {
        d_importedGeomScene, d_elevatorScene,
        d_mainScene, d_behaviorScene, d_handleScene }));
    layout.addLayer(new BasicRenderer(d_toolScene));
  }

  /**
   * Registers the tool with the manager and marks it modal, so it stacks above the base tool and
   * its stickiness can be toggled.
   */
  private void addModalTool(Tool tool, String name, String desc, Icon image) {
    d_tools.addTool(tool, name, desc, image);
    d_modalTools.add(tool);
  }

  /**
   * Three orthographic cameras look at the origin from +z (top, y up), -y (front, z up) and -x
   * (left, z up), with clip range 0 to 10000. The perspective camera starts above the origin with
   * clip range 0.1 to 10000 and last argument 65.
   */
  private void initCameras() {
    ((d_cameras)[CAM_TOP]) = new OrthoCamera(new Point3d(0, 0, 1), new Point3d(
        0, 0, 0), new Vector3d(0, 1, 0), 0, 10000, 1);
    ((d_cameras)[CAM_FRONT]) = new OrthoCamera(new Point3d(0, -1, 0),
        new Point3d(0, 0, 0), new Vector3d(0, 0, 1), 0, 10000, 1);
    ((d_cameras)[CAM_LEFT]) = new OrthoCamera(new Point3d(-1, 0, 0),
        new Point3d(0, 0, 0), new Vector3d(0, 0, 1), 0, 10000, 1);

    ((d_cameras)[CAM_PERSP]) = new PerspectiveCamera(new Point3d(0, 0, 1),
        new Point3d(0, 0, 0), new Vector3d(0, 1, 0), 0.1, 10000, 65);
  }

  /**
   * One action per camera index; perspective starts selected to match the constructor's first
   * setMainCamera call.
   */
  private final JToolBar createViewToolbar() {
    JToolBar toolbar = new JToolBar();
    toolbar.setFloatable(false);

    String ice = "melvotra/gui/graphics/";
    ChangeViewListener top = new ChangeViewListener("Top",
        Intl.__("Top View"), ice + "ViewXY.gif", CAM_TOP);
    ChangeViewListener front = new ChangeViewListener("Front",
        Intl.__("Front View"), ice + "ViewXZ.gif", CAM_FRONT);
    ChangeViewListener left = new ChangeViewListener("Left",
        Intl.__("Left View"), ice + "ViewYZ.gif", CAM_LEFT);

    ChangeViewListener perspTool = new ChangeViewListener("Perspective",
        Intl.__("Perspective View"), "merlin/icons/perspective16.png", CAM_PERSP);
    guiUtil.addMEToolbarItems(toolbar, perspTool, top, front, left);
    perspTool.setSelected(true);
    Utils.noToolBarFocus(toolbar);

    return toolbar;
  }

  /**
   * Wireframe and solid are added as a pair, followed by the render toggles and the two visibility
   * filters.
   */
  private final JToolBar createViewOptionsToolbar() {
    JToolBar toolbar = new JToolBar();
    toolbar.setFloatable(false);

    guiUtil.addMEToolbarItems(toolbar, d_wireframeAction, d_solidAction);
    toolbar.addSeparator();

    toolbar.add(guiUtil.createToolbarToggleButton(d_showTexturesAction));
    toolbar.add(guiUtil.createToolbarToggleButton(d_showOutlinesAction));
    toolbar.add(guiUtil.createToolbarToggleButton(d_useSmoothLightingAction));
    toolbar.addSeparator();

    toolbar.add(guiUtil.createToolbarToggleButton(d_showNavGeomVisAction));
    toolbar.add(guiUtil.createToolbarToggleButton(d_showGeomAction));
    Utils.noToolBarFocus(toolbar);

    return toolbar;
  }

  private final JToolBar createNavToolbar() {
    JToolBar toolbar = new JToolBar();
    toolbar.setFloatable(false);
    Utils.noToolBarFocus(toolbar);
    updateNavToolbar(toolbar);
    return toolbar;
  }

  /**
   * Returns quietly when the toolbar does not exist yet. Orthographic cameras get the 2D composite
   * tool; other cameras get selection, 3D composite and roam. Drag, zoom, zoom box and the two
   * reset hooks follow in both cases.
   */
  private final void updateNavToolbar(JToolBar toolbar) {
    if (toolbar == null) { return; }

    toolbar.removeAll();
    Camera cam = getMainScene().getCamera();
    if (cam instanceof OrthoCamera) {
      toolbar.add(d_tools.getToolbarButton(d_compositeViewTool2d));
    } else {
      toolbar.add(d_tools.getToolbarButton(d_selectionTool));
      toolbar.add(d_tools.getToolbarButton(d_compositeViewTool3d));
      toolbar.add(d_tools.getToolbarButton(d_modGameRoamTool));
    }
    toolbar.add(d_tools.getToolbarButton(d_dragTool));
    toolbar.add(d_tools.getToolbarButton(d_zoomTool));
    toolbar.add(d_tools.getToolbarButton(d_zoomBoxTool));
    toolbar.addSeparator();
    toolbar.add(d_resetAllHook);
    toolbar.add(d_resetToSelectedHook);
    Utils.noToolBarFocus(toolbar);
  }

  /**
   * Transform tools come first, then the creation tools; the developer tool's button is added only
   * when the dev system property is set.
   */
  private final JToolBar createCreationToolbar() {
    JToolBar toolbar = new JToolBar();
    toolbar.setFloatable(false);

    toolbar.add(d_tools.getToolbarButton(d_translateTool));
    toolbar.add(d_tools.getToolbarButton(d_rotateTool));
    toolbar.add(d_tools.getToolbarButton(d_mirrorTool));

    toolbar.addSeparator();

    toolbar.add(d_tools.getToolbarButton(d_openSpacePolyTool));
    toolbar.add(d_tools.getToolbarButton(d_openSpaceRectTool));
    toolbar.add(d_tools.getToolbarButton(d_thinWallTool));
    toolbar.add(d_tools.getToolbarButton(d_wallTool));
    toolbar.add(d_tools.getToolbarButton(d_stairTool1Pt));
    toolbar.add(d_tools.getToolbarButton(d_stairTool2Pt));
    toolbar.add(d_tools.getToolbarButton(d_rampTool1Pt));
    toolbar.add(d_tools.getToolbarButton(d_rampTool2Pt));
    toolbar.add(d_tools.getToolbarButton(d_newDoorTool));
    toolbar.add(d_tools.getToolbarButton(d_newAgentTool));
    toolbar.add(d_tools.getToolbarButton(d_newAgentRectTool));

    if (System.getProperty("dev") != null) {
      toolbar.add(d_tools.getToolbarButton(d_developerTool));
    }

    Utils.noToolBarFocus(toolbar);

    return toolbar;
  }

  private final JToolBar createEditToolbar() {
    JToolBar toolbar = new JToolBar();
    toolbar.setFloatable(false);

    toolbar.add(d_tools.getToolbarButton(d_floorExtractTool));

    Utils.noToolBarFocus(toolbar);

    return toolbar;
  }

  private final JToolBar createUtilityToolBar() {
    JToolBar toolbar = new JToolBar();
    toolbar.setFloatable(false);

    toolbar.add(d_tools.getToolbarButton(d_measureTool));

    Utils.noToolBarFocus(toolbar);

    return toolbar;
  }

  /**
   * Groups the view, view option and navigation toolbars into one strip with separators.
   */
  private JToolBar getViewOptionsToolBar() {
    JToolBar toolBar = new guiToolBar();

    toolBar.add(d_viewToolbar);
    toolBar.addSeparator();

    toolBar.add(d_viewOptionsToolbar);
    toolBar.addSeparator();

    toolBar.add(d_navToolbar);

    Utils.noToolBarFocus(toolBar);

    return toolBar;
  }

  private JToolBar get3DToolToolBar() {
    JToolBar toolBar = new guiToolBar();

    toolBar.add(d_creationToolbar);
    toolBar.addSeparator();

    toolBar.add(d_editToolbar);
    toolBar.addSeparator();

    toolBar.add(d_utilityToolbar);

    return toolBar;
  }

  /**
   * The view option strip sits on top; below it the tool props panel sits above the render area,
   * which has the creation and edit toolbars on its left and the status bar under the render
   * component.
   */
  private JComponent createMainPanel() {
    JToolBar viewOptionsToolBar = getViewOptionsToolBar();
    JToolBar toolBar = get3DToolToolBar();
    toolBar.setOrientation(SwingConstants.VERTICAL);
    toolBar.setFloatable(false);
    viewOptionsToolBar.setFloatable(false);

    JPanel panel = new JPanel(new BorderLayout());

    JPanel north = new JPanel(new BorderLayout());

    north.add(viewOptionsToolBar, BorderLayout.NORTH);
    north.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.SOUTH);

    JPanel renderPnl = new JPanel(new BorderLayout());
    renderPnl.add(toolBar, BorderLayout.WEST);

    {
      JPanel renderComp = new JPanel(new BorderLayout());
      renderComp.setBorder(BorderFactory.createLoweredBevelBorder());
      renderComp.add(d_renderComp, BorderLayout.CENTER);
      renderComp.add(d_statusBar, BorderLayout.SOUTH);

      renderPnl.add(renderComp, BorderLayout.CENTER);
    }

    JPanel center = new JPanel(new BorderLayout());

    center.add(d_toolPropsPanel, BorderLayout.NORTH);
    center.add(renderPnl, BorderLayout.CENTER);

    panel.add(north, BorderLayout.NORTH);
    panel.add(center, BorderLayout.CENTER);

    return panel;
  }

  private JMenu createMainMenu() {
    JMenu viewMenu = new JMenu(Intl.__("View"));
    guiUtil.addSelectableMenuItem(viewMenu, d_showOriginAction);
    guiUtil.addSelectableMenuItem(viewMenu, d_showSnapGridAction);
    viewMenu.add(new AbstractAction(Intl.__("Edit Snap Grid...")) {

      public void actionPerformed(ActionEvent e) {
        MerlinUDF udf = new MerlinUDF(0);
        // Spacing is restricted to values above 0 m; the current spacing is shown as the starting
        // value.
        udf.setValueRange(UnitDoubleVR.above(0, SI.METER, false));
        guiInputDlg dlg = new guiInputDlg(MerlinApp.getApp().getMainFrame(),
            Intl.__("Edit Snap Grid"), Intl.__("Snap grid spacing:"),
            udf, d_gridSnapper.getSpacing(),
            UnitDouble.class);
        // Only a dialog result of 1 applies the value; anything else leaves the grid unchanged.
        if (dlg.doModal() != 1) { return; }
        UnitDouble value = (UnitDouble) dlg.getValue();
        if (value != null) {
          // setSpacing notifies the grid snapper's observer, which updates the displayed spacing
          // before the repaint.
          d_gridSnapper.setSpacing(value);
          d_renderComp.repaint();
        }
      }

    });
    viewMenu.addSeparator();
    JMenu subMenu = new JMenu(Intl.__("Agents"));
    guiUtil.addMEMenuItems(subMenu, d_etMD5SimpleDisksAction,
        d_etMD5SimpleCylAction, d_etMD5SimpleSpheresAction, d_etMD5GenericAction,
        d_etMD5CasualAction);
    viewMenu.add(subMenu);

    viewMenu.addSeparator();
    guiUtil.addSelectableMenuItem(viewMenu, d_showGeomAction);
    viewMenu.addSeparator();
    guiUtil.addSelectableMenuItem(viewMenu, d_showNavGeomVisAction);
    viewMenu.add(d_editNavGeomAlphaAction.getMenuItem());
    guiUtil.addSelectableMenuItem(viewMenu, d_showNavMeshTrisAction);
    guiUtil.addSelectableMenuItem(viewMenu, d_showStairDirArrowAction);
    viewMenu.addSeparator();
    guiUtil.addSelectableMenuItem(viewMenu, d_showGuidesAction);
    guiUtil.addSelectableMenuItem(viewMenu, d_showPointerAction);
    viewMenu.addSeparator();
    viewMenu.add(new ColorMgrMenu(Intl.__("Color Scheme"), d_colors));

    JMenu colorMenu = new JMenu(Intl.__("Color Rooms"));
    guiUtil.addMEMenuItems(colorMenu, d_colorByColorAction,
        d_colorByDensityAction, d_colorByMixedAction);
    viewMenu.add(colorMenu);

    JMenu unitMenu = new JMenu(Intl.__("Units"));
    guiUtil.addMEMenuItems(unitMenu, UnitsAction.SI_ACTION,
        UnitsAction.ENGLISH_ACTION);
    viewMenu.add(unitMenu);

    viewMenu.addSeparator();
    viewMenu.add(d_resetAllHook.getMenuItem());
    viewMenu.add(d_resetToSelectedHook.getMenuItem());
    return viewMenu;
  }

  public void repaint() {
    d_renderComp.repaint();
  }

  public ModelScene getMainScene() {
    return d_mainScene;
  }

  public ModelScene getElevatorScene() {
    return d_elevatorScene;
  }

  public ModelScene getImportedGeomScene() {
    return d_importedGeomScene;
  }

  public ModelScene getBehaviorScene() {
    return d_behaviorScene;
  }

  public ModelScene getBGImageScene() {
    return d_bgimageScene;
  }

  public RenderFile getScreenshotGenerator() {
    return d_renderFile;
  }

  public AgentRenderer getAgentRenderer() {
    return d_agentRenderer;
  }

  /**
   * True only while the current draw mode is in wireframe and obj lies under the model's sceneGeom
   * root, so only imported geometry is drawn as wireframe.
   */
  public boolean isWireframe(Object obj) {
    if (!d_drawMode.props.drawWireframe()) { return false; }
    Object rootComponent = d_data.hierarchy.isDescendent(d_data.sceneGeom, obj) ? d_data.sceneGeom
        : null;

    boolean result = rootComponent != null;
    return result;
  }

  /**
   * Hands the listener to the point picker and pushes the picker above the current tool without
   * unwinding the stack. The work runs on the event dispatch thread, directly if already there and
   * otherwise through invokeLater.
   */
  public void startChoosingPoints(final IPointPickListener listener) {
    Runnable work = new Runnable() {
      public void run() {
        ((PointPicker) d_pointPickerTool.getFunction()).setListener(listener);

        beginTempTool(d_pointPickerTool);
      }
    };

    if (EventQueue.isDispatchThread()) {
      work.run();
    } else {
      EventQueue.invokeLater(work);
    }
  }

  /**
   * Pops the point picker on the event dispatch thread, returning to the tool below it.
   */
  public void stopChoosingPoints() {
    if (EventQueue.isDispatchThread()) {
      endTempTool();
    } else {
      EventQueue.invokeLater(new Runnable() {
        @Override
        public void run() {
          endTempTool();
        }
      });
    }
  }

  /**
   * The flags are changed only around setCurrentTool, so the updateCurrentTool call that the tool
   * change listener makes during it pushes the tool over the existing entries, not sticky. For
   * example, [select, wall] becomes [select, wall, picker].
   */
  private void beginTempTool(Tool tool) {
    d_cancelToolStack = false;
    d_nextToolSticky = false;
    d_tools.setCurrentTool(tool);
    d_cancelToolStack = true;
    d_nextToolSticky = false;
  }

  // tool must be at top of stack.
  private void endTempTool() {
    // Passes cancelled=true so the top entry is popped even if sticky; with [select, wall, picker]
    // this pops the picker and wall, then re-pushes a fresh wall entry.
    toolFinished(d_toolStack.peek().tool, true);
  }

  /**
   * Enables the translate, rotate and mirror tools only when TransformAction finds valid objects
   * in the model.
   */
  private void updateTransformToolEnabled() {
    Collection objs = TransformAction.getValidObjs(d_data);
    boolean validSelection = !objs.isEmpty();

    for (ATransformTool tool : new ATransformTool[] { d_translateTool,
        d_rotateTool, d_mirrorTool }) {
      d_tools.getToolAction(tool).setEnabled(validSelection);
    }

    // update the current tool's props
    Tool curTool = d_tools.getCurrentTool();
    // A transform tool that is already active gets the new object set, so its manipulator matches
    // the current selection.
    if (curTool instanceof ATransformTool) {
      ((ATransformManip) ((ATransformTool) curTool).props()).setSelection(objs);
    }
  }

  /**
   * Shows navigation and imported geometry again, restarts the current tool through
   * updateCurrentTool, and fits all four cameras to the scene bounds.
   */
  public void reset() {
    // make navmesh and imported geometry visible by default
    d_showNavGeomVisAction.setSelected(true);
    d_showGeomAction.setSelected(true);

    // With d_cancelToolStack true, this pops the current modal tool or the whole stack for a
    // non-modal one, then pushes a fresh entry for the same tool.
    updateCurrentTool();
    resetCameras(d_cameras);
  }

  /**
   * Order matters: transform tool state is refreshed first, then the display managers and mesh
   * triangles see the events, and only then is the tool stopped or the view reset.
   */
  public void update(Events events) {
    // check if we need to update transform tool
    IEventRecord record = events.getEvents(IGeomSource.class);
    // Adding or removing geometry, or changing the selection, can change which objects the
    // transform tools may act on.
    boolean updateTransformTools = record.hasAddedObjs()
        || record.hasRemovedObjs()
        || record.containsChange(MerlinData.SELECTION_CHANGED);
    if (updateTransformTools) {
      updateTransformToolEnabled();
    }

    // see if selection has changed
    boolean selectionChanged = false;
    {
      record = events.getEvents(Object.class);
      // Counts only a batch made purely of selection changes that leaves something selected;
      // clearing the selection does not stop the tool.
      if (record.areChangesOnly()) {
        if (record.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED)) {
          selectionChanged = !d_data.selection.isEmpty();
        }
      }
    }

    record = events.getEvents(MerlinData.class);
    boolean modelLoaded = record.containsChange(Import.MODEL_IMPORTED)
        || record.containsChange(MerlinData.MODEL_LOADED);

    /*
		 * propagate the event to the object display managers...
		 */
    for (IMerlinDispMgr dispUpdater : d_dispMgrs) {
      dispUpdater.update(events);
    }
    d_navMeshTris.update(events);

    // A new non-empty selection cancels the running tool and returns to the one below it.
    if (selectionChanged) {
      stopCurrentTool();
    }

    // Importing or loading a model re-runs reset, so visibility, the tool and the cameras start
    // fresh.
    if (modelLoaded) {
      reset();
    }

    d_renderComp.repaint();
  }

  public JComponent getMainPanel() {
    return d_panel;
  }

  public JMenu getMainMenu() {
    return d_menu;
  }

  public RenderComponent getRenderComp() {
    return d_renderComp;
  }

  public MerlinColors getColors() {
    return d_colors;
  }

  public guiStatusMessage getStatusMessage() {
    return d_statusMessage;
  }

  public GeomPicker getSnapper() {
    return d_snapper;
  }

  public View getMainView() {
    return d_mainView;
  }

  /**
   * Each scene gets a clone of the current mode's options whose overridden setters ignore their
   * argument, pinning values: imported geometry uses polygon offset 3; behaviors use offset 1 with
   * no outlines and no lighting; model and elevators use offset 2 with no wireframe and no
   * outlines. The distinct offsets keep coplanar surfaces of these scenes apart in depth.
   */
  private void updateDrawProps() {
    d_importedGeomScene.setDrawProps(new SceneRenderOptionsClone(
        d_drawMode.props) {
      @Override
      public void setPolygonOffset(float a, float b) {
        super.setPolygonOffset(3f, 3f);
      }
    });
    d_behaviorScene.setDrawProps(new SceneRenderOptionsClone(d_drawMode.props) {
      @Override
      public void setPolygonOffset(float a, float b) {
        super.setPolygonOffset(1f, 1f);
      }

      @Override
      public void setDrawOutlines(boolean drawOutlines) {
        super.setDrawOutlines(false);
      }

      @Override
      public void setDrawSelectedFaceOutlines(boolean draw) {
        super.setDrawSelectedFaceOutlines(false);
      }

      @Override
      public void setLightingEnabled(boolean lighting) {
        super.setLightingEnabled(false);
      }

    });

    SceneRenderOptions props = new SceneRenderOptionsClone(d_drawMode.props) {
      @Override
      public void setPolygonOffset(float factor, float units) {
        super.setPolygonOffset(2f, 2f);
      }

      @Override
      public void setDrawWireframe(boolean draw) {
        super.setDrawWireframe(false);
      }

      @Override
      public void setDrawOutlines(boolean drawOutlines) {
        super.setDrawOutlines(false);
      }

      @Override
      public void setDrawSelectedFaceOutlines(boolean draw) {
        super.setDrawSelectedFaceOutlines(false);
      }
    };
    // The model and elevator scenes share this single options object.
    d_mainScene.setDrawProps(props);
    d_elevatorScene.setDrawProps(props);

    /*
		 * Create some options for the background image scene
		 */
    if (d_mainView.getCamera() instanceof OrthoCamera) {
      // turn off lighting for 2D mode.
      props = new SceneRenderOptions();
      props.setLightingEnabled(false);
    } else {
      props = (SceneRenderOptions) d_drawMode.props.clone();
    }
    props.setDrawWireframe(false);
    props.setDrawOutlines(false);
    props.setPolygonOffset(3f, 3f);

    d_bgimageScene.setDrawProps(props);

    // update menu wire/solid menu items
    d_wireframeAction.setSelected(d_drawMode.props.drawWireframe());
    d_solidAction.setSelected(!d_drawMode.props.drawWireframe());

    d_useSmoothLightingAction.setSelected(d_drawMode.props
        .useSmoothLighting());
    d_showTexturesAction.setSelected(d_drawMode.props.showTextures());
    d_showOutlinesAction.setSelected(d_drawMode.props.drawOutlines());
  }

  private void updatePrefs() {
    @SuppressWarnings("unused")
    Application app = Application.getApp();
  }

  /**
   * Defaults differ only in smooth lighting, which is on for 3D and off for 2D; the system pointer
   * and cursor guides default to shown.
   */
  public static void getDefaultPreferences(Properties defaults) {
    defaults.setProperty(DrawWireframeProp3d, Boolean.FALSE.toString());
    defaults.setProperty(ShowTexturesProp3d, Boolean.TRUE.toString());
    defaults.setProperty(ShowOutlinesProp3d, Boolean.FALSE.toString());
    defaults.setProperty(UseSmoothLightingProp3d, Boolean.TRUE.toString());
    defaults.setProperty(DrawWireframeProp2d, Boolean.FALSE.toString());
    defaults.setProperty(ShowTexturesProp2d, Boolean.TRUE.toString());
    defaults.setProperty(ShowOutlinesProp2d, Boolean.FALSE.toString());
    defaults.setProperty(UseSmoothLightingProp2d, Boolean.FALSE.toString());

    defaults.setProperty(ShowSystemMouseProp, Boolean.TRUE.toString());
    defaults.setProperty(ShowGuidesProp, Boolean.TRUE.toString());
  }

  /**
   * Writes both draw modes' settings, not just the current one, plus the pointer and guide flags
   * and the colour mode's ordinal.
   */
  public void savePreferences() {
    Application app = Application.getApp();

    app.setBooleanPreference(ShowSystemMouseProp, d_showPointerAction.isSelected());
    app.setBooleanPreference(ShowGuidesProp, d_showGuidesAction.isSelected());

    app.setBooleanPreference(DrawWireframeProp3d, d_drawMode3d.props.drawWireframe());
    app.setBooleanPreference(ShowTexturesProp3d, d_drawMode3d.props.showTextures());
    app.setBooleanPreference(ShowOutlinesProp3d, d_drawMode3d.props.drawOutlines());
    app.setBooleanPreference(UseSmoothLightingProp3d, d_drawMode3d.props.useSmoothLighting());
    app.setBooleanPreference(DrawWireframeProp2d, d_drawMode2d.props.drawWireframe());
    app.setBooleanPreference(ShowTexturesProp2d, d_drawMode2d.props.showTextures());
    app.setBooleanPreference(ShowOutlinesProp2d, d_drawMode2d.props.drawOutlines());
    app.setBooleanPreference(UseSmoothLightingProp2d, d_drawMode2d.props.useSmoothLighting());

    int colorBy = d_dispProps.getColorBy().ordinal();
    app.getPrefs().set(ColorByProp.key, colorBy);
  }

  /**
   * Reads the two background colours and the axis, origin and snap colours from the current
   * scheme, then has every display manager rebuild so objects pick up the new colours.
   */
  public void updateColors(ColorChangedEvent evt) {
    Color bgColor = d_colors.getColor(MerlinColors.BACKGROUND_COLOR);
    Color bgColor2 = d_colors.getColor(MerlinColors.BACKGROUND_COLOR2);

    d_background.setColors(bgColor, bgColor2);

    float[] rgb = bgColor.getComponents(new float[4]);
    // getComponents fills RGBA floats; the axes panel reuses the background RGB with alpha 0.9.
    d_axes.setBackgroundColor(new Color(rgb[0], rgb[1], rgb[2], 0.9f));
    d_axes.setAxisColor(d_colors.getColor(MerlinColors.AXIS_COLOR));
    d_axes.setBoxColor(d_colors.getColor(MerlinColors.AXIS_BOX_COLOR));
    d_axes.setTextColor(d_colors.getColor(MerlinColors.AXIS_TEXT_COLOR));

    d_origin.setColor(d_colors.getColor(MerlinColors.ORIGIN2D_COLOR));

    d_gridSnapperDisp.setColors(
        d_colors.getColor(MerlinColors.SNAP_TO_GRID_COLOR),
        d_colors.getColor(MerlinColors.SNAP_TO_POINTS_COLOR));

    updateAll();
  }

  /**
   * Rebuilds every display manager's objects.
   */
  private void updateAll() {
    for (IMerlinDispMgr dm : d_dispMgrs) {
      dm.updateAll();
    }
  }

  /**
   * Rebuilds the managers that the entry point for the given type returns from constructManagers.
   */
  private void updateAll(Class type) {
    Iterable<IMerlinDispMgr> managers = EntryPointFactory.get(type).mvEntryPoint
        .constructManagers(d_data, ModelView.this);

    for (IMerlinDispMgr dispMgr : managers) {
      dispMgr.updateAll();
    }
  }

  /**
   * Disabling the tool that is currently active also switches back to the tool at the bottom of
   * the stack, which must not be empty.
   */
  private void enableTool(Tool tool, boolean enabled) {
    d_tools.getToolAction(tool).setEnabled(enabled);
    if (!enabled && d_tools.getCurrentTool() == tool) {
      assert !d_toolStack.isEmpty();
      d_tools.setCurrentTool(d_toolStack.firstElement().tool);
    }
  }

  private boolean canUseTool(Tool tool) {
    boolean result = true;
    Camera cam = d_mainView.getCamera();
    boolean isOrtho = d_mainView.getCamera() instanceof OrthoCamera;
    Plane3d floorPlane = new Plane3d(0, 0, 1, 0);
    boolean cannotUseTool = isOrtho
        && Util3D.areParallel(floorPlane, cam.getViewVector(), 1e-6);
    result = !cannotUseTool;
    if (!result && d_modalTools.contains(tool)) { return false; }
    return true;
  }

  /**
   * Installs the camera and switches to the draw mode for its kind: orthographic cameras select
   * 2D, any other camera 3D. The running tool is stopped first, and the mode's remembered tool is
   * then restored.
   */
  public void setMainCamera(Camera camera) {
    stopCurrentTool();
    // The main scene gets the camera object itself, the one stored in d_cameras; each other scene
    // gets the result of createCopyCam, and the axes get it as their base camera.
    d_mainScene.setCamera(camera);
    d_elevatorScene.setCamera(camera.createCopyCam());
    d_importedGeomScene.setCamera(camera.createCopyCam());
    d_behaviorScene.setCamera(camera.createCopyCam());
    d_bgimageScene.setCamera(camera.createCopyCam());
    d_gridScene.setCamera(camera.createCopyCam());
    d_originScene.setCamera(camera.createCopyCam());
    d_axes.setBaseCamera(camera);
    d_handleScene.setCamera(camera.createCopyCam());
    d_toolScene.setCamera(camera.createCopyCam());

    boolean twoD = camera instanceof OrthoCamera;

    d_data.beginRead();
    try {
      d_drawMode = twoD ? d_drawMode2d : d_drawMode3d;

      d_tools.setCurrentTool(d_drawMode.currentTool);

      Plane3d floorPlane = new Plane3d(0, 0, 1, 0);
      // Perspective always allows the creation tools; an orthographic camera allows them only when
      // Util3D.areParallel, with tolerance 1e-6, does not report its view vector parallel to the
      // z=0 floor plane.
      boolean canUseRestrictedTools = !twoD
          || !Util3D.areParallel(floorPlane, camera.getViewVector(), 1e-6);

      // Only creation tools are gated here; transform, behavior, measure and extraction tools stay
      // as they are.
      enableTool(d_newAgentTool, canUseRestrictedTools);
      enableTool(d_newAgentRectTool, canUseRestrictedTools);
      enableTool(d_newDoorTool, canUseRestrictedTools);
      enableTool(d_openSpacePolyTool, canUseRestrictedTools);
      enableTool(d_openSpaceRectTool, canUseRestrictedTools);
      enableTool(d_thinWallTool, canUseRestrictedTools);
      enableTool(d_wallTool, canUseRestrictedTools);
      enableTool(d_stairTool2Pt, canUseRestrictedTools);
      enableTool(d_stairTool1Pt, canUseRestrictedTools);
      enableTool(d_rampTool2Pt, canUseRestrictedTools);
      enableTool(d_rampTool1Pt, canUseRestrictedTools);

      d_gridSnapper.setCamera(camera);

      // Layout comes before draw options; updateDrawProps reads the main view's camera type to
      // pick background image options.
      updateLayout();
      updateDrawProps();

      updateCurrentTool();

      updateGridSnapperDisplay();
    } finally {
      d_data.endRead();
    }
    // Rebuilt after the read lock is released, once the camera type is known.
    updateNavToolbar(d_navToolbar);
  }

  /**
   * Cancels the current tool and reports it finished as cancelled, so even a sticky tool is
   * popped; with only the base tool on the stack, the tool is just cancelled.
   */
  private void stopCurrentTool() {
    Tool tool = d_tools.getCurrentTool();
    if (tool != null) {
      tool.cancel();
      toolFinished(tool, true);
    }
  }

  private void updateCurrentTool() {
    updateCurrentTool(d_tools.getCurrentTool(), d_tools.getCurrentTool());
  }

  /**
   * Keeps the tool stack in step with the manager's current tool. When d_cancelToolStack is set, a
   * modal tool unwinds down to the base entry and a non-modal tool unwinds everything. For
   * example, picking rect over [select, wall] cancels wall and gives [select, rect], while picking
   * drag gives [drag].
   */
  private void updateCurrentTool(Tool old, Tool cur) {
    boolean isModal = d_modalTools.contains(cur);
    if (d_cancelToolStack) {
      while (d_toolStack.size() > (isModal ? 1 : 0)) {
        ToolMode pop = d_toolStack.pop();
        pop.tool.cancel();
        pop.end();
      }
    }

    // A cursor tool gets the guide and pointer flags and the main view, and becomes the only item
    // in the on-screen tool layer.
    if (cur instanceof MerlinCursorTool) {
      MerlinCursorTool tool = (MerlinCursorTool) cur;
      tool.setGuidesVisible(d_showGuidesAction.isSelected());
      tool.setPointerVisible(d_showPointerAction.isSelected());
      tool.setView(d_mainView);

      d_toolLayer.clear();
      d_toolLayer.add(tool);
    }

    d_drawMode.currentTool = cur;
    if (cur != null) {
      // Non-modal tools are always sticky and cannot be toggled; modal tools are sticky only when
      // toolFinished carried that over, and the user may toggle them.
      ToolMode next = new ToolMode(cur, d_nextToolSticky || !isModal, isModal);
      d_toolStack.push(next);
      next.begin();
    }
  }

  @Override
  public void colorChanged(ColorChangedEvent evt) {
    updateColors(evt);
    d_renderComp.repaint();
  }

  public void resetCurrentCamera() {
    resetCameras(d_mainView.getCamera());
  }

  /**
   * Fits the cameras to the combined bounds of the model, elevator, imported geometry, behavior,
   * background image and handle scenes; grid, origin and tool scenes do not count.
   */
  public void resetCameras(Camera... cams) {
    BoundsCalculator calc = new BoundsCalculator();
    calc.add(d_mainScene);
    calc.add(d_elevatorScene);
    calc.add(d_importedGeomScene);
    calc.add(d_behaviorScene);
    calc.add(d_bgimageScene);
    calc.add(d_handleScene);
    resetCameras(calc.getBounds(), cams);
  }

  public void resetCurrentCamera(Collection<?> objs) {
    resetCameras(objs, d_mainView.getCamera());
  }

  /**
   * An empty collection falls back to the whole scene; otherwise the box is the union of each
   * geometry source's bounds and the bounding boxes that every agent display manager gives for the
   * agents in the collection.
   */
  public void resetCameras(Collection<?> collection, Camera... cams) {
    if (collection.isEmpty()) {
      resetCameras(cams);
    } else {
      AABox union = new AABox();
      for (IGeomSource geomSrc : new FilteredCollection<IGeomSource>(
          collection, IGeomSource.class)) {
        union.add(geomSrc.getBounds());
      }

      Collection<EgressAgent> agents = new FilteredCollection<EgressAgent>(
          collection, EgressAgent.class);
      for (AgentDispMgr dispMgr : new FilteredCollection<AgentDispMgr>(
          d_dispMgrs, AgentDispMgr.class)) {
        AABox agentsBox = dispMgr.getBoundingBox(agents);
        union.add(agentsBox);
      }

      resetCameras(union, cams);
    }
  }

  /**
   * The roam tool looks along +y with z up; every other tool looks down -z with y up.
   */
  private void resetCameras(AABox bounds, Camera... cams) {
    // assume z is up
    Vector3d viewVector;
    Vector3d upVector;

    if (d_tools.getCurrentTool() == d_modGameRoamTool) {
      viewVector = new Vector3d(0, 1, 0);
      upVector = new Vector3d(0, 0, 1);
    } else {
      viewVector = new Vector3d(0, 0, -1);
      upVector = new Vector3d(0, 1, 0);
    }
    // Each camera gets its own copy of the box, so whatever ensureValidForReset does to it for one
    // camera does not carry over to the next.
    AABox reference = new AABox(bounds.getMinX(), bounds.getMinY(),
        bounds.getMinZ(), bounds.getMaxX(), bounds.getMaxY(), bounds.getMaxZ());

    // Border passed to ensureValidForReset before each camera is fitted to the component's current
    // size.
    double border = 5;
    for (Camera cam : cams) {
      AABox boundsClone = new AABox(reference);
      cam.ensureValidForReset(boundsClone, border);
      cam.reset(viewVector, upVector, boundsClone, d_renderComp.getWidth(),
          d_renderComp.getHeight());
    }
  }

  public UIHook getResetViewOp() {
    return d_resetAllHook;
  }

  public UIHook getResetViewToSelOp() {
    return d_resetToSelectedHook;
  }

  /**
   * Rebuilds the displays of egress components, for example after the colour mode changes.
   */
  @SuppressWarnings("unchecked")
  public void updateEgressColors() {
    updateAll(IEgressComp.class);
  }

  /**
   * Grid and origin show only in orthographic views. The snapper joins the model's locator when
   * either is shown, and snaps to the origin only when the origin is on and the grid is off; for
   * example, grid off and origin on gives origin-only snapping, and both off removes the snapper.
   */
  private void updateGridSnapperDisplay() {
    boolean twoD = d_mainView.getCamera() instanceof OrthoCamera;
    boolean showGrid = twoD && d_showSnapGridAction.isSelected();
    boolean showOrigin = twoD && d_showOriginAction.isSelected();
    boolean showAnyGrid = showGrid || showOrigin;

    if (showGrid) {
      d_gridScene.addRenderableObjects(new IRenderable[] { d_gridSnapperDisp });
    } else {
      d_gridScene.removeRenderableObjects(new IRenderable[] { d_gridSnapperDisp });
    }

    if (showOrigin) {
      d_originScene.addRenderableObjects(new IRenderable[] { d_origin });
    } else {
      d_originScene.removeRenderableObjects(new IRenderable[] { d_origin });
    }

    if (showAnyGrid) {
      d_data.geomLocation.getLocator().add(d_gridSnapper);
    } else {
      d_data.geomLocation.getLocator().remove(d_gridSnapper);
    }

    d_gridSnapper.setOriginOnly(showOrigin && !showGrid);
    d_gridSnapperDisp.setSpacing(d_gridSnapper.getSpacing().getValue(
        Geometry.LENGTH_UNIT));
  }

  /**
   * Wraps a tool action so that triggering it flips the tool's selected state; every other call is
   * passed straight through.
   */
  private static class SelPanelToolAction implements Action {
    private final ToolManager.ToolAction action;

    public SelPanelToolAction(ToolManager.ToolAction action) {
      this.action = action;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
      action.addPropertyChangeListener(listener);
    }

    @Override
    public Object getValue(String key) {
      return action.getValue(key);
    }

    @Override
    public boolean isEnabled() {
      return action.isEnabled();
    }

    @Override
    public void putValue(String key, Object value) {
      action.putValue(key, value);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
      action.removePropertyChangeListener(listener);
    }

    @Override
    public void setEnabled(boolean b) {
      action.setEnabled(b);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      action.setSelected(!action.isSelected());
    }
  }

  /**
   * Called when a tool completes or is cancelled. A sticky tool that completed normally stays
   * active. Otherwise the top entry is ended and the one below is re-pushed through setCurrentTool
   * with its stickiness kept; for example, [select, wall, picker] becomes [select, wall].
   */
  public void toolFinished(Tool tool, boolean cancelled) {
    // we can't remove the last tool.
    if (d_toolStack.size() < 2) { return; }

    ToolMode mode = d_toolStack.peek();
    // The stack is left untouched so a pinned tool can be used again.
    if (!cancelled && mode.isSticky()) { return; }

    // finish this tool
    mode = d_toolStack.pop();
    assert (mode.tool == tool);
    mode.end();

    // activate the previous tool
    mode = d_toolStack.pop();
    // Stickiness is read before end, because end unpins modifiable entries.
    d_nextToolSticky = mode.isSticky();
    d_cancelToolStack = false;
    mode.end();
    d_tools.setCurrentTool(mode.tool);
    d_cancelToolStack = true;
    d_nextToolSticky = false;
  }

  /**
   * Switches one stair drawing option in the display props and rebuilds corridor displays.
   */
  private class CorrDrawOptionsAction extends AMerlinBoolAction {
    private final int d_options;

    public CorrDrawOptionsAction(String name, int options, boolean initial) {
      super(false, name, initial, null);
      d_options = options;
    }

    @Override
    protected void work(MerlinData data, boolean selected) {
      d_dispProps.setStairDrawOptions(d_options, selected);
      updateAll(EgressCorridor.class);
      repaint();
    }

  }

  /**
   * Asks for the walkable-area alpha, allowed from 0.1 to 1 inclusive; on a result of 1 it stores
   * it under the write lock and rebuilds egress component displays.
   */
  public class EditNavGeomAlphaAction extends AMerlinOp {
    @Override
    public void run(MerlinApp app, MerlinData data) {
      guiInputDlg dlg = new guiInputDlg(app.getMainFrame(),
          Intl.__("Walkable Area Transparency"),
          Intl.__("Transparency (0=clear, 1=solid):"),
          Double.valueOf(data.walkableAreaAlpha), DoubleVR.between(0.1, 1f, true, true),
          Double.class);
      if (dlg.doModal() == 1) {
        data.beginWrite();
        data.walkableAreaAlpha = ((Double) dlg.getValue()).floatValue();
        data.endWrite();
        updateAll(IEgressComp.class);
        repaint();
      }
    }
  }

  /**
   * Shows or hides the mesh triangle display under the model's read lock.
   */
  private class DisplayVisToggleAction extends AMerlinBoolAction {
    public DisplayVisToggleAction() {
      super(false, Intl.__("Show Mesh Triangles"), false);
      d_navMeshTris.setVisible(false);
    }

    @Override
    protected void work(MerlinData data, boolean selected) {
      data.beginRead();
      try {
        d_navMeshTris.setVisible(selected);
      } finally {
        data.endRead();
      }
      repaint();
    }
  }

  /**
   * Hides objects of one type by registering the filter while deselected, and shows them by
   * removing it when selected; the change is made under the write lock with a wait cursor.
   */
  private class FilterAction<T extends IMerlinObj> extends AMerlinBoolAction {
    private final Class<T> d_type;
    private final IObjectFilter<T> d_filter;

    public FilterAction(String text, Icon icon, boolean selected,
        Class<T> type, IObjectFilter<T> filter) {
      super(true, text, selected, icon);
      d_type = type;
      d_filter = filter;
    }

    @Override
    protected void work(MerlinData data, boolean selected) {
      Application.getApp().beginWaitCursor();
      data.beginWrite();
      try {
        if (!selected) {
          data.displayFilter.registerFilter(d_type, d_filter);
        } else {
          data.displayFilter.removeFilter(d_type, d_filter);
        }
      } finally {
        data.endWrite();
      }
      Application.getApp().endWaitCursor();
    }
  }

  /**
   * Filters every object that the model's hierarchy reports as a descendant of the given root.
   */
  private static class DescendentFilter implements IObjectFilter<IMerlinObj> {
    private final MerlinData d_data;
    private final IMerlinObj d_root;

    public DescendentFilter(MerlinData data, IMerlinObj root) {
      d_data = data;
      d_root = root;
    }

    @Override
    public boolean shouldFilter(IMerlinObj obj) {
      return d_data.hierarchy.isDescendent(d_root, obj);
    }
  }

  /**
   * Applies its colour mode and rebuilds egress colours under the read lock.
   */
  private class ColorByAction extends AMerlinBoolAction {
    private final EgressDispProps.ColorBy d_colorByType;

    public ColorByAction(final EgressDispProps.ColorBy colorByType,
        String name) {
      super(false, name, false);
      d_colorByType = colorByType;
    }

    @Override
    protected void work(MerlinData data, boolean selected) {
      // Deselection of the previous mode is ignored, so only the newly selected action does any
      // work.
      if (!selected) return;
      data.beginRead();
      try {
        setMode();
      } finally {
        data.endRead();
      }
      repaint();
    }

    private void setMode() {
      d_dispProps.setColorBy(d_colorByType);
      updateEgressColors();
    }
  }

  /**
   * Redraws the grid and origin from the current state of both actions.
   */
  private class UpdateSnapGridAction extends AMerlinBoolAction {
    public UpdateSnapGridAction(String text, boolean selected) {
      super(false, text, selected);
    }

    @Override
    protected void work(MerlinData data, boolean selected) {
      updateGridSnapperDisplay();
      repaint();
    }
  }

  /**
   * Applies its agent style index to the agent renderer only when selected.
   */
  private class SetEntityTypeAction extends ModelView.SetPropAction {
    private final int d_type;

    @SuppressWarnings("unused")
    public SetEntityTypeAction(String text, boolean selected, int type) {
      super(selected, text, null);
      d_type = type;
    }

    @Override
    protected void setProp(boolean value) {
      if (!value) return;

      d_agentRenderer.setAgentType(d_type);
    }
  }

  /**
   * One of the wireframe and solid pair; the icon is loaded from the system class loader.
   */
  private class UseWireframeAction extends BooleanAction {
    private final boolean d_wireframe;

    public UseWireframeAction(String text, String description,
        boolean selected, String iconStr, boolean wire) {
      super(text, selected, new ImageIcon(ClassLoader.getSystemResource(iconStr)));
      putValue(SHORT_DESCRIPTION, description);
      d_wireframe = wire;

    }

    @Override
    protected void stateChanged() {
      // The action being deselected does nothing, so only the newly selected one writes the flag.
      if (isSelected()) {
        d_drawMode.props.setDrawWireframe(d_wireframe);
        d_renderComp.repaint();
      }
    }
  }

  /**
   * Re-applies the current tool under the read lock so it picks up the guide and pointer settings.
   */
  private class ToolUpdateBoolAction extends AMerlinBoolAction {
    public ToolUpdateBoolAction(String string, boolean selected) {
      super(false, string, selected);
    }

    @Override
    protected void work(MerlinData data, boolean selected) {
      data.beginRead();
      try {
        updateCurrentTool();
      } finally {
        d_data.endRead();
      }

      d_renderComp.repaint();
    }
  }

  /**
   * Fits the current camera to all visible scene content under the read lock.
   */
  private class ResetToAllObjectsAction extends AMerlinOp {

    public void run(MerlinApp app, MerlinData data) {
      data.beginRead();
      try {
        resetCurrentCamera();
      } finally {
        data.endRead();
      }
      d_renderComp.repaint();
    }
  }

  /**
   * Fits the current camera to the deep-selected geometry sources; with nothing selected it falls
   * back to all content.
   */
  private class ResetToSelectedObjectsAction extends AMerlinOp {

    public void run(MerlinApp app, MerlinData data) {
      data.beginRead();
      try {
        Collection<?> objs = data.selection.getDeepSelected(IGeomSource.class);
        resetCurrentCamera(objs);
      } finally {
        data.endRead();
      }
      d_renderComp.repaint();
    }
  }

  /**
   * Writes smooth lighting into whichever draw mode is current.
   */
  private class UseSmoothLightingAction extends ModelView.SetPropAction {
    public UseSmoothLightingAction(boolean selected) {
      super(selected, Intl.__("Use Smooth Lighting"), "merlin/icons/shaded.png");
    }

    @Override
    protected void setProp(boolean value) {
      d_drawMode.props.setSmoothLightingEnabled(value);
    }
  }

  /**
   * Writes outline drawing into whichever draw mode is current.
   */
  private class ShowOutlinesAction extends ModelView.SetPropAction {
    public ShowOutlinesAction(boolean selected) {
      super(selected, Intl.__("Show Object Outlines for Imported Geometry"), "merlin/icons/outlines.png");
    }

    @Override
    protected void setProp(boolean value) {
      d_drawMode.props.setDrawOutlines(value);
    }
  }

  /**
   * Writes texture display into whichever draw mode is current.
   */
  private class ShowTexturesAction extends ModelView.SetPropAction {
    public ShowTexturesAction(boolean selected) {
      super(selected, Intl.__("Show Textures"), "merlin/icons/textures.png");
    }

    @Override
    protected void setProp(boolean value) {
      d_drawMode.props.setShowTextures(value);
    }
  }

  /**
   * Base for toggles that change a render option. It sets the option under a wait cursor and the
   * read lock, then repaints and flushes Native.manager. The label doubles as the tooltip, and a
   * null icon path means no icon.
   */
  private abstract class SetPropAction extends AMerlinBoolAction {
    public SetPropAction(boolean selected, String text, String icon) {
      super(false, text, selected, icon == null ? null
          : new ImageIcon(ClassLoader.getSystemResource(icon)));
      putValue(SHORT_DESCRIPTION, text);
    }

    protected abstract void setProp(boolean value);

    @Override
    protected void work(MerlinData data, boolean selected) {
      Application app = Application.getApp();
      app.beginWaitCursor();
      data.beginRead();
      try {
        setProp(selected);
      } finally {
        data.endRead();
      }
      repaint();

      Native.manager.flush();

      app.endWaitCursor();
    }
  }

  /**
   * Bundles what a tool shows while active: an editor panel for the tool props area, and display
   * objects added to a scene. The short constructor uses the main scene and clears the selection
   * when the tool starts.
   */
  private class ToolPropsInfo {
    public final ModelScene d_scene;
    public final Tool d_tool;
    public final guiPanel d_panel;
    public final IMerlinDisplay d_display;
    public final boolean d_clearSelOnActivate;

    public ToolPropsInfo(Tool tool, guiPanel panel, IMerlinDisplay display) {
      this(d_mainScene, tool, panel, display, true);
    }

    public ToolPropsInfo(ModelScene scene, Tool tool, guiPanel panel,
        IMerlinDisplay display, boolean clearSelection) {
      d_scene = scene;
      d_tool = tool;
      d_panel = panel;
      d_display = display;
      d_clearSelOnActivate = clearSelection;
    }

    public void activate() {
      d_toolPropsPanel.setEditorPanel(d_panel);
      if (d_display != null) {
        d_scene.addObjects(d_display.getDisplayObjs());
      }
    }

    public void deactivate() {
      if (d_display != null) {
        d_scene.removeObjects(d_display.getDisplayObjs());
      }
    }
  }

  /**
   * Adds a props object that activate binds to the tool, its panel and its display before they are
   * shown; the display's own display object becomes the scene content.
   */
  private class MerlinToolPropsInfo<PropType extends MerlinProps> extends
      ModelView.ToolPropsInfo {
    public final PropType d_props;
    public final IPropsDisplay<? super PropType> d_propDisp;

    public MerlinToolPropsInfo(MerlinTool<PropType> tool,
        APropEditPanel<PropType> panel, IPropsDisplay<? super PropType> display,
        PropType props) {
      this(d_mainScene, tool, panel, display, props, true);
    }

    @SuppressWarnings({ "unchecked" })
    public MerlinToolPropsInfo(ModelScene scene, MerlinTool<PropType> tool,
        APropEditPanel<PropType> editPanel, IPropsDisplay<? super PropType> display, PropType p,
        boolean clearSelection) {
      super(scene, tool, editPanel, display != null ? display.getDisplay()
          : null, clearSelection);

      d_props = p;
      d_propDisp = display;
    }

    /**
     * Each part is bound only when present, so tools without a panel or display still receive
     * their props.
     */
    public void setProps() {
      if (d_tool != null) {
        ((MerlinTool) d_tool).setProps(d_props);
      }
      if (d_panel != null) {
        ((APropEditPanel) d_panel).setProps(d_props);
      }
      if (d_propDisp != null) d_propDisp.setProps(d_props);
    }

    @Override
    public void activate() {
      setProps();
      super.activate();
    }

    @Override
    public void deactivate() {
      super.deactivate();
    }
  }

  /**
   * For builders of planar geometry; these tools share one preview display, which the inherited
   * activate re-points at this tool's builder.
   */
  private class GeomToolPropsInfo<T extends PlanarGeomBuilder> extends
      ModelView.MerlinToolPropsInfo<T> {
    public GeomToolPropsInfo(MerlinTool<T> tool, APropEditPanel<T> panel,
        IPropsDisplay<? super T> display, T props) {
      super(tool, panel, display, props);
    }

    @Override
    public void activate() {
      super.activate();
    }
  }

  /**
   * Switches the main camera to its stored index when selected; deselection is ignored.
   */
  private class ChangeViewListener extends AMerlinBoolAction {
    private int d_camera;

    public ChangeViewListener(String text, String description, String iconStr,
        int camIdx) {
      super(false, text, false, new ImageIcon(ClassLoader
          .getSystemResource(iconStr)));
      putValue(SHORT_DESCRIPTION, description);
      d_camera = camIdx;
    }

    @Override
    protected void work(MerlinData data, boolean selected) {
      if (!selected) return;

      setMainCamera(d_cameras[d_camera]);
      d_renderComp.repaint();
    }
  }

  /**
   * State kept per 2D or 3D mode: the tool to restore when the mode returns, and its render
   * options.
   */
  private static class DrawMode {
    public Tool currentTool;
    public SceneRenderOptions props = new SceneRenderOptions();
  }
}
