/*
 * Shows the MerlinData object graph as a Swing tree whose root, the data object, is hidden, and
 * keeps the tree in step with data events. The constructor wires the model, cell renderer and
 * editor, a selection handler, an expansion helper, a selection scroller and three mouse
 * listeners. It then expands the top-level nodes and subscribes to the data's events. Each event
 * batch flows through update: the model and the expansion helper run under the selection handler's
 * lock, then the selection handler runs. The Auto Expand toggle switches the expansion helper's
 * selection tracking and the scroller together, while the expand and collapse buttons walk the
 * object hierarchy recursively.
 */
package merlin.treeview;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.EditProps;
import merlin.actions.Import;
import merlin.actions.UIHook;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;
import merlin.treeview.actions.BeginRename;

import melvotra.gui.AbstractDnDTree;
import melvotra.gui.BooleanAction;
import melvotra.gui.ContextMenuListener;
import melvotra.gui.ContextMenuModel;
import melvotra.gui.IDnDTreeModel;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

public class TreeView extends AbstractDnDTree implements ContextMenuModel, IEventObserver {

    private MerlinData d_data;
    private final Model d_model;
    private final SelectionHandler d_selectionHandler;
    private final FriendlyExpansionHack d_expansionHack;
    private final SelectionScroller d_selScroll;

    private AutoExpandAction d_autoExpandAction;
    private CollapseAllAction d_collapseAllAction;
    private ExpandAllAction d_expandAllAction;

    public TreeView(MerlinData data) {
        super(new Model(data));
        d_data = data;
        d_model = (Model) getModel();
        // Registering with the shared tooltip manager is required for cell tooltips to appear,
        // since a JTree shows none unless registered.
        ToolTipManager.sharedInstance().registerComponent(this);

        setExpandsSelectedPaths(false);
        setRootVisible(false);
        setShowsRootHandles(true);
        setScrollsOnExpand(true);
        setLargeModel(true);
        setSelectNodeOnCollapse(false);
        setCellRenderer(new CellRenderer(d_data));

        setToggleClickCount(0); // Clicking a node never toggles its expansion.
        setEditable(true);
        // The cast relies on the renderer installed just above being a
        // merlin.treeview.CellRenderer.
        setCellEditor(new CellEditor(d_data, this, (merlin.treeview.CellRenderer) getCellRenderer()));
        d_selectionHandler = new SelectionHandler(d_data, getSelectionModel(), (Model) getModel());
        d_expansionHack = new FriendlyExpansionHack(this, d_data);
        // The scroller adds itself as a selection listener in its own constructor and starts
        // disabled.
        d_selScroll = new SelectionScroller(this, d_model);
        addMouseListener(new MouseEditListener());
        addMouseListener(new SelectionRemovalListener());
        addMouseListener(new ContextMenuListener(this));

        expandRootNodes(data.profiles); // Expand every root node except the "Profiles" root.
        d_data.getEvents().addObserver(this);

        setMinimumSize(new Dimension(200, 200));
    }

    public JToggleButton getAutoExpandButton() {
        // The action is created once and then shared, so every button returned here toggles the
        // same state, although each call builds a new button.
        if (d_autoExpandAction == null)
            d_autoExpandAction = new AutoExpandAction(this);
        return guiUtil.createToolbarToggleButton(d_autoExpandAction);
    }

    public JButton getCollapseAllButton() {
        if (d_collapseAllAction == null)
            d_collapseAllAction = new CollapseAllAction();
        return guiUtil.createToolbarButton(d_collapseAllAction);
    }

    public JButton getExpandAllButton() {
        if (d_expandAllAction == null)
            d_expandAllAction = new ExpandAllAction();
        return guiUtil.createToolbarButton(d_expandAllAction);
    }

    /**
     * Collapses bottom-up, children before their parent, and skips objects without children since
     * they have nothing to collapse. For A containing B containing leaf C, C is skipped, B is
     * collapsed, then A. The data object is never collapsed, as it backs the hidden root.
     */
    public void collapseAll(IMerlinObj obj) {
        Collection children = obj.getChildren();
        if (!children.isEmpty()) {
            for (IMerlinObj child : (Collection<IMerlinObj>) children)
                collapseAll(child);
            if (obj != d_data) {
                // This will actually implicitly collapse all of the nodes we've visited above, but
                // we make them explicitly collapsed for aesthetic reasons
                TreePath path = d_model.getPath(obj);
                if (path != null)
                    collapsePath(path);
            }
        }
    }

    /**
     * Expands top-down, parent before children, so each child's row is showing when it is
     * expanded. A node whose path is null is not expanded, but its children are still visited.
     */
    public void expandAll(IMerlinObj obj) {
        Collection children = obj.getChildren();
        if (!children.isEmpty()) {
            TreePath path = d_model.getPath(obj);
            if (path != null)
                expandPath(path);
            for (IMerlinObj child : (Collection<IMerlinObj>) children)
                expandAll(child);
        }
    }

    @Override
    public JPopupMenu getContextMenu(MouseEvent me) {
        // A disabled tree offers no menu, and a click on empty space clears the selection and
        // offers none either.
        if (!isEnabled())
            return null;
        TreePath path = this.getPathForLocation(me.getX(), me.getY());
        if (path == null) {
            clearSelection();
            return null;
        }

        // Don't disturb a group selection for a right click.
        if (!isPathSelected(path))
            this.setSelectionPath(path);
        return MerlinApp.getContextMenu();
    }

    private boolean contains(Object[] objs, Object obj) {
        // Matches by identity (==), not equals, so only the exact excluded instances are skipped.
        for (Object item : objs) {
            if (item == obj)
                return true;
        }
        return false;
    }

    private void expandRootNodes(Object... exceptions) {
        // Only the data object's direct children are expanded, and a child with no path in the
        // model is skipped; deeper levels keep their current state.
        for (IMerlinObj item : d_data.getChildren()) {
            if (contains(exceptions, item))
                continue;
            TreePath path = d_model.getPath(item);
            if (path != null)
                expandPath(path);
        }
    }

    @Override
    public void update(Events events) {
        // When the selection handler refuses the lock, the whole batch is ignored here, the model
        // update included.
        if (!d_selectionHandler.lock())
            return;
        // The finally releases the lock even when the model or expansion update throws.
        try {
            d_model.update(events);
            d_expansionHack.update(events);
        } finally {
            d_selectionHandler.unlock();
        }
        // Runs after the lock is released and after the model has taken in the events, so it works
        // against the updated tree.
        d_selectionHandler.update(events);
    }

    public Action getRenameAction(IMerlinObj obj) {
        return new BeginRename(this, obj);
    }

    // Helper class to allows friendly mouse-editing
    private class MouseEditListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) { // to allow for easier editing of objects
            TreePath path = getPathForLocation(e.getX(), e.getY());
            // Only a left double-click on a row that is already selected opens the properties
            // editor; other clicks are left to normal selection handling.
            if (path != null)
                if (getSelectionModel().isPathSelected(path))
                    if (getPathBounds(path).contains(e.getPoint()))
                        if (e.getButton() == MouseEvent.BUTTON1)
                            if (e.getClickCount() == 2) {
                                EditProps.UI_HOOK.run();
                            }
        }

    }

    // Helper class to allow the clicker to click on empty space to deselect
    private class SelectionRemovalListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            // A press where the tree's extended lookup finds no path clears the whole selection.
            if (getExtendedPathForLocation(e.getX(), e.getY()) == null) {
                // No path selected. Deselect all.
                getSelectionModel().clearSelection();
            }
        }

    }

    /**
     * While enabled, scrolls the tree to the new lead selection; the Auto Expand action switches
     * it together with selection tracking.
     */
    private static class SelectionScroller implements TreeSelectionListener {

        private final JTree d_tree;
        private final IDnDTreeModel d_model;
        private boolean d_enable;

        public SelectionScroller(JTree tree, IDnDTreeModel model) {
            d_tree = tree;
            d_model = model;
            d_tree.addTreeSelectionListener(this);
            d_enable = false;
        }

        public boolean isEnabled() {
            return d_enable;
        }

        public void setEnabled(boolean enable) {
            d_enable = enable;
        }

        @Override
        public void valueChanged(TreeSelectionEvent ev) {
            if (!d_enable)
                return;
            // Events that add no path are ignored, and so are changes made while the model reports
            // a drag in progress.
            if (!ev.isAddedPath() || d_model.isDragging()) {
                return;
            }
            d_tree.scrollPathToVisible(ev.getNewLeadSelectionPath());
        }

    }

    /**
     * Expands nodes in response to data events. It refreshes the whole tree after an import, load
     * or reset, opens the parents of added objects and reveals selected objects, the last two only
     * where canExpand allows.
     */
    private class FriendlyExpansionHack {

        private final TreeView d_ptv;
        private boolean d_enableAutoExpand;
        private MerlinData d_md;

        public FriendlyExpansionHack(TreeView ptv, MerlinData md) {
            d_ptv = ptv;
            d_md = md;
            d_enableAutoExpand = false;
        }

        // When on, all objects are autoexpanded when they are added or selected, not only those
        // whose type forces autoexpansion
        public void setEnableSelectionTracking(boolean val) {
            d_enableAutoExpand = val;
        }

        public boolean isEnabledSelectionTracking() {
            return d_enableAutoExpand;
        }

        public void update(Events events) {
            Model model = (Model) d_ptv.getModel();

            for (EventChannel channel : (Set<EventChannel>) (Set) events.getAffectedChannels(MerlinData.class)) {

                // For any of these changes the structure is refired from the root and the
                // top-level nodes other than Profiles are expanded again. The method then returns
                // early, skipping the per-object handling below.
                if (channel.containsChange(Import.MODEL_IMPORTED) || channel.containsChange(MerlinData.MODEL_LOADED) || channel.containsChange(MerlinData.MODEL_RESET)) {
                    TreePath rootPath = model.getPath(model.getRoot());
                    model.fireTreeStructureChanged(new TreeModelEvent(this, rootPath));
                    expandRootNodes(d_md.profiles);
                    return;
                }
            }

            // When we add a node we automatically expand its parent so that the node can be seen.
            IEventRecord events1 = events.getEvents(Object.class, MerlinData.class);
            // The sorted set merges parents shared by several added objects, so each is expanded
            // only once, in the order that DescendentComp gives.
            SortedSet<TreePath> parentsNeedingExpansion = new TreeSet<TreePath>(new DescendentComp());
            for (Object obj : events1.getAddedObjs()) {
                Object parent = d_data.hierarchy.getParent(obj);
                if (parent == null) // can't expand the implicit root node and no need to re-expand the root system node
                    continue;

                TreePath parentPath = d_model.getPath(parent);
                // An added object opens its parent only when canExpand allows it, and a parent
                // with no path in the model is skipped.
                if (parentPath != null && canExpand(obj))
                    parentsNeedingExpansion.add(parentPath);
            }
            for (TreePath parent : parentsNeedingExpansion)
                d_ptv.expandPath(parent);

            for (Object obj : events1.getChangedObjs(MerlinData.SELECTION_CHANGED)) {
                if (!d_data.selection.isSelected(obj)) // test does not apply for unselected objects
                    continue;
                if (!canExpand(obj)) // test only applies to objects that are supposed to be auto expanded
                    continue;
                if (Util.objectsParentIsSelected(d_data, obj)) // test does not apply if the parent is already selected
                    continue;
                TreePath leadPath = d_model.getPath(obj);
                // makeVisible opens every ancestor of the object but leaves the object's own
                // expansion as it was.
                if (leadPath != null)
                    d_ptv.makeVisible(leadPath);
            }
        }

        private boolean canExpand(Object obj) {
            // True for every object while selection tracking is on; otherwise true only for an
            // IMerlinObj whose entry point forces auto-expansion.
            return d_enableAutoExpand || (obj instanceof IMerlinObj && EntryPointFactory.get((IMerlinObj) obj).tvEntryPoint.getForcedAutoexpand(d_data, (IMerlinObj) obj));
        }

    }

    private static class AutoExpandAction extends BooleanAction {

        private TreeView d_tv;
        public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/Refresh16.gif");

        public AutoExpandAction(TreeView tv) {
            super(Intl.__("Auto Expand Selection"), false, ICON);
            d_tv = tv;
            // Both the tracking flag and the scroller start off, matching the false initial state
            // given to the superclass.
            d_tv.d_expansionHack.setEnableSelectionTracking(false);
            d_tv.d_selScroll.setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The new state is the inverse of the tracking flag, and the scroller gets the same
            // value, so this action always keeps the two equal.
            boolean enable = !d_tv.d_expansionHack.isEnabledSelectionTracking();
            d_tv.d_expansionHack.setEnableSelectionTracking(enable);
            d_tv.d_selScroll.setEnabled(enable);
            if (enable) {
                // On enabling, each selected object and its children are scrolled into view, which
                // also expands whatever ancestors are needed to show them.
                for (Object obj : d_tv.d_data.selection.getSelectedWithChildren(Object.class)) {
                    TreePath path = d_tv.d_model.getPath(obj);
                    if (path != null)
                        d_tv.scrollPathToVisible(path);
                }
            }
        }

    }

    private class ExpandAllAction extends AbstractAction {

        public ExpandAllAction() {
            // The icon comes from the tree's UI, which must be a BasicTreeUI or a subclass of it;
            // otherwise the cast fails when the first button is requested.
            super(Intl.__("Expand All"), ((BasicTreeUI) getUI()).getCollapsedIcon());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            expandAll(d_data);
        }

    }

    private class CollapseAllAction extends AbstractAction {

        public CollapseAllAction() {
            super(Intl.__("Collapse All"), ((BasicTreeUI) getUI()).getExpandedIcon());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            collapseAll(d_data);
        }
    }

}
