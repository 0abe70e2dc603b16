/*
 * Builds a Swing frame that hosts a GLView drawing the engine's state, with a toolbar of the
 * view's cursor tools, a toolbar of display toggles, and a bottom panel for pausing and setting
 * the step delay. The toggle toolbar is generated from d_filters: each FilterAction registers or
 * removes a filter on the view's DisplayFilter and then asks the view to redraw. Construction
 * order matters, because FilterAction constructors already register filters on the view, and
 * d_filters must exist before createActionToolBar reads it. Callers push content to draw through
 * render, which hands the list to the view.
 */
package inferno.vis;

import inferno.geom.VorDensityField;
import inferno.sim.Engine;
import inferno.vis.rend.RendOccAgent;
import inferno.vis.rend.RendVorDensityField;
import inferno.vis.rend.RendWingedEdge;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.PixelFormat;

import melvotra.gui.BooleanAction;
import melvotra.gui.Utils;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.util.IObjectFilter;

public class GLWindow
extends JFrame
{
    // renderer
    private final GLView d_glView;

    // filters: either Strings, null (signaling toolbar separator), or
    // BoolAction; groups defined by integer BoolAction.getGroupID()
    private final Object[] d_filters;
    private final Engine d_engine;

    public GLWindow(String title, Engine engine)
    {
        super(title);
        d_engine = engine;

        // The checked LWJGLException is rethrown unchecked, carrying only its message, so the
        // frame cannot be built without a GL view.
        try {
            d_glView = new GLView(getGD(), getPF(), d_engine);
        } catch (LWJGLException ex) {
            throw new RuntimeException(ex.getMessage());
        }

        // All three toggles start deselected, so their constructors already register FILTER_ALL
        // for the three filter classes before the window appears; the null entry adds a separator
        // between the two labelled groups.
        d_filters = new Object[] {
            "Mesh:",
            new FilterAction("Show Tris",
                RendWingedEdge.TRI_OUTLINE_FILTER.class,
                false),
                new FilterAction("Animate",
                    GLView.ANIMATION_FILTER.class,
                    false),
                    null,
                    "Occ Colors:",
                    new FilterAction("Priority",
                        RendOccAgent.COLOR_PRIORITY_FILTER.class,
                        false),
                };

        JPanel p1 = new JPanel(new BorderLayout());
        p1.add(createToolsToolBar(), BorderLayout.NORTH);
        p1.add(createActionToolBar(), BorderLayout.SOUTH);
        getContentPane().add(p1, BorderLayout.NORTH);
        getContentPane().add(d_glView, BorderLayout.CENTER);
        getContentPane().add(createControlPanel(d_engine), BorderLayout.SOUTH);

        // pack sizes the frame to its components before it is centred on screen, and closing
        // disposes only this frame.
        pack();
        setLocationRelativeTo(null);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setVisible(true);
    }

    private JToolBar createToolsToolBar() {
        final JToolBar tool_bar = new JToolBar();
        tool_bar.setFloatable(false);
        tool_bar.setRollover(false);
        Utils.noToolBarFocus(tool_bar);
        // Adds one toolbar button per tool, each supplied by the view's tool manager.
        for (CursorTool tool : d_glView.getTools()) {
            tool_bar.add(d_glView.getToolMgr().getToolbarButton(tool));
        }
        return tool_bar;
    }

    private JToolBar createActionToolBar() {
        JToolBar tool_bar = new JToolBar();
        tool_bar.setRollover(false);
        tool_bar.setFloatable(false);
        Utils.noToolBarFocus(tool_bar);
        // Button groups are created lazily, one per group id, so actions returning the same
        // non-negative id become mutually exclusive while those returning -1 stay independent
        // toggles.
        Map<Integer,ButtonGroup> groups = new HashMap();

        for (Object obj : d_filters) {
            if (obj instanceof String) {
                tool_bar.add(new guiLabel((String)obj));
            } else if (obj == null) {
                tool_bar.addSeparator();
            } else if (obj instanceof BoolAction) {
                BoolAction a = (BoolAction)obj;
                JToggleButton btn = new JToggleButton(a);
                int grpID = a.getGroupID();
                if (grpID >= 0) {
                    ButtonGroup grp = groups.get(grpID);
                    if (grp == null)
                        groups.put(grpID, grp = new ButtonGroup());
                    grp.add(btn);
                }
                tool_bar.add(btn);
            }
        }
        return tool_bar;
    }

    private guiPanel createControlPanel(final Engine engine) {
        guiPanel p = new guiPanel(new FlowLayout(FlowLayout.CENTER,6,6));
        // The field starts from the engine's current slower parameter.
        final guiIntField slowerFld = new guiIntField(engine.getParam().slower);
        slowerFld.addKeyListener(new KeyAdapter() {
            @Override public void keyReleased(KeyEvent evt) {
                if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Enter and focus loss both commit the value; input that fails validation
                    // leaves the engine parameter unchanged, and selectAll highlights the accepted
                    // text for the next edit.
                    if (slowerFld.validateData(false,false)) {
                        engine.getParam().slower = (Integer) slowerFld.getValue();
                        slowerFld.selectAll();
                    }
                }
            }
        });
        slowerFld.addFocusListener(new FocusListener() {
            @Override public void focusGained(FocusEvent evt) {}
            @Override public void focusLost(FocusEvent evt) {
                if (slowerFld.validateData(false, false)) {
                    engine.getParam().slower = (Integer) slowerFld.getValue();
                    slowerFld.selectAll();
                }
            }
        });
        // The label names what the next click does: while the engine is paused it shows >, and
        // after resuming it shows || until the next pause.
        final JButton pausePlayButton = new JButton(">");
        pausePlayButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent event) {
                if (engine.isPaused()) {
                    pausePlayButton.setText("||");
                    engine.resume();
                } else {
                    pausePlayButton.setText(">");
                    engine.pause();
                }
            }
        });
        p.add(pausePlayButton);

        p.add(new guiLabel("Delay (ms):"));
        p.add(slowerFld);
        return p;
    }

    public void render(List lst) {
        d_glView.show(lst);
    }

    private static GraphicsDevice getGD() {
        // Uses the first screen device that the local environment reports.
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0];
    }
    private static PixelFormat getPF() {
        return new PixelFormat();
    }

    /**
     * Base for every toolbar toggle; subclasses override stateChanged to react to a change and
     * getGroupID to join a button group.
     */
    private class BoolAction extends BooleanAction {
        public BoolAction(String name, boolean deflt) {
            super(name, deflt);
        }

        /**
         * Return the ID for the group this action belongs to; -1 signals
         * no group.
         */
        protected int getGroupID() { return -1; }
    }

    /**
     * Shows objects of the given type while selected; otherwise registers
     * the given filter for that type.
     */
    private class FilterAction extends BoolAction {
        private final Class d_filterType;
        private final IObjectFilter d_filter;

        /**
         * With FILTER_ALL, deselecting hides every object of filterType, which
         * DisplayFilter.isFilteringAllOf also recognises.
         */
        public FilterAction(String name, Class filterType, boolean selected) {
            this(name, filterType, DisplayFilter.FILTER_ALL, selected);
        }

        public FilterAction(String name, Class filterType, IObjectFilter filter, boolean selected) {
            super(name, selected);
            d_filterType = filterType;
            d_filter = filter;
            // Registering here makes the initial display match a deselected button before any
            // toggle event arrives.
            if (!selected) d_glView.getFilters()
                .registerFilter(d_filterType, d_filter);
        }

        /**
         * Deselecting registers the filter and selecting removes it; DisplayFilter notifies
         * observers only when its map actually changes, and the explicit render redraws either
         * way.
         */
        protected void stateChanged() {
            if (!isSelected())
                d_glView.getFilters().registerFilter(d_filterType, d_filter);
            else
                d_glView.getFilters().removeFilter(d_filterType);
            d_glView.render();
        }
    }

    private class VDFFilterAction extends BoolAction {
        private final VorDensityField.Interpolation d_interp;

        public VDFFilterAction(String name, VorDensityField.Interpolation interp) {
            // Starts selected only for the default interpolation; group 1 makes these buttons
            // mutually exclusive when they share a toolbar.
            super(name, (interp == VorDensityField.DEF_INTERP));
            d_interp = interp;
        }

        @Override
        protected void stateChanged() {
            // Only the newly selected action updates the renderer, while the deselected one in the
            // group just redraws.
            if (isSelected())
                ((RendVorDensityField)d_glView.REND_MAP.get(VorDensityField.class))
                    .setInterp(d_interp);
            d_glView.render();
        }

        @Override
        protected int getGroupID() { return 1; }
    }

    private class VDFFastSearchAction extends BoolAction {
        public VDFFastSearchAction() {
            // Fast search starts enabled, and each toggle passes the new selection straight to the
            // density field renderer.
            super("FS", true);
        }

        @Override
        protected void stateChanged() {
            ((RendVorDensityField)d_glView.REND_MAP.get(VorDensityField.class))
                .setFastSearch(isSelected());
            d_glView.render();
        }
    }
}
