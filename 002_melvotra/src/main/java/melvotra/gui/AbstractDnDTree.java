/*
 * Adds mouse drag-and-drop rearranging to a tree whose model implements IDnDTreeModel; the tree
 * listens to its own drag gestures, drag-source events and drop-target events. A drag starts in
 * dragGestureRecognized, which snapshots the row-sorted selection into d_dragPaths, stamps
 * translucent images of the visible dragged rows into d_renderNodes and sets the model's dragging
 * flag. While dragging, the drop-target dragOver records the mouse and the nearest path, and the
 * drag-source dragOver turns them into d_dropTarget and d_dropIndex, using the selection to
 * highlight the target. drop passes the paths to the model, and dragDropEnd clears the drag state.
 * Holding the cursor over an expand icon toggles that node after a one-second timer.
 */
package melvotra.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import melvotra.util.Pair;

public abstract class AbstractDnDTree
    extends JTree
    implements DragGestureListener,
               DropTargetListener, DragSourceListener
{
    /**
     * Shared parent used only when SwingUtilities.paintComponent stamps renderer components into
     * images.
     */
    private static final Container CONTAINER = new Container();
    /**
     * Shared rectangle returned by getExpandedIconBounds; each call overwrites it, so callers must
     * use the result before the next call and must not keep it.
     */
    private static final Rectangle ICON_BOUNDS = new Rectangle();
    /**
     * Zones returned by getCursorPos for the cursor within a row: on the expand icon, top third,
     * middle third or bottom third.
     */
    private static final int ON_ICON = 0;
    private static final int ABOVE = 1;
    private static final int INSIDE = 2;
    private static final int BELOW = 3;
    /**
     * The one flavor offered by TransferAdapter; its payload is the Object array of dragged nodes.
     */
    private static final DataFlavor FLAVOR_OBJ_ARR =
        new DataFlavor(Object[].class, "Objects in PyroSim's Tree");
    private static final DataFlavor[] FLAVORS = { FLAVOR_OBJ_ARR };

    /**
     * Drag images, the insertion line and the hover outline are all drawn at 80% opacity.
     */
    private final Composite ALPHA_COMPOSITE;
    /**
     * Images and bounds of the dragged rows that were visible at drag start; paintComponent draws
     * them shifted by the mouse movement.
     */
    private final List d_renderNodes;
    /**
     * Every selected path at drag start, sorted by row; passed to the model's canDrop and drop,
     * and reinstated as the selection when a drop is refused.
     */
    private final List d_dragPaths;
    /**
     * Drag origin and latest cursor location; their difference is the offset for the drag images.
     */
    private final Point d_mouseDown;
    private final Point d_mouseCurrent;
    /**
     * One-shot timer that toggles expansion of d_lastPath; d_hoverFeedback is true while the red
     * icon outline is shown, and d_canHover blocks a second restart until stop is called.
     */
    private final Timer d_hover;
    private boolean d_hoverFeedback;
    private boolean d_canHover;
    /**
     * Node that would receive the drop, and the child position within it; -1 means drop into the
     * node without a position, which uses the model's two-argument drop.
     */
    private Object d_dropTarget;
    private int d_dropIndex;
    private final DragSource d_dragSource;
    /**
     * Closest path under the cursor, set by the drop-target dragOver; null until the first such
     * event.
     */
    private TreePath d_lastPath;
    private final Comparator d_sorter;
    private boolean d_selectParentOnCollapse = true;

    public AbstractDnDTree(IDnDTreeModel model)
    {
        super(model);

        ALPHA_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f);
        d_mouseDown = new Point();
        d_mouseCurrent = new Point();
        d_renderNodes = new ArrayList();
        d_dragPaths = new ArrayList();
        
        d_lastPath = null;
        d_dropTarget = null;
        d_dropIndex = -1;
        d_canHover = true;
        
        d_sorter = new PathSorter();

        // The tree is the gesture listener here and becomes the drag-source listener through
        // startDrag; only the move action is recognized.
        d_dragSource = DragSource.getDefaultDragSource();
        d_dragSource.createDefaultDragGestureRecognizer
            (this, DnDConstants.ACTION_MOVE, this);

        // Registering the tree as its own drop target routes drop-target events to the
        // DropTargetListener methods below.
        new DropTarget(this, this);
        
        d_hover = new HoverTimer();
        // Constructed only for its side effect of installing itself ahead of the tree's existing
        // mouse listeners.
        new MultiSelectHack(this);
    }
    
    public void setSelectNodeOnCollapse(boolean select) 
    {
        d_selectParentOnCollapse = select;
    }
    
    public boolean selectNodeOnCollapse() 
    {
        return d_selectParentOnCollapse;
    }
    
    // When the parent should not be selected on collapse, the selection
    // model is detached while collapsing so the selection stays unchanged.
    public void collapsePath(TreePath path) 
    {
        if (d_selectParentOnCollapse) 
        {
            super.collapsePath(path);
            
        }
        
        else 
        {
            
            // JTree substitutes an empty selection model for null, so the collapse cannot alter
            // the real selection, which is reattached afterward.
            TreeSelectionModel tsm = getSelectionModel();
            setSelectionModel(null);
            super.collapsePath(path);
            setSelectionModel(tsm);
        
        }
        
        
    }
    
    /**
     * Row-based counterpart of collapsePath, with the same detach and restore of the selection
     * model when parents are not to be selected.
     */
    public void collapseRow(int row) 
    {
        if (d_selectParentOnCollapse) 
        {
            
            super.collapseRow(row);
        
        }
       
        else 
        {
            TreeSelectionModel tsm = getSelectionModel();
            setSelectionModel(null);
            super.collapseRow(row);
            setSelectionModel(tsm);
        }
        
    }
    
    /**
     * Paints the tree normally, then during a drag overlays the dragged row images, an insertion
     * line and the hover outline, restoring the original composite at the end.
     */
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        if (!getDnDModel().isDragging()) {
            return;
        }

        // show what we are dragging
        Graphics2D g2d = (Graphics2D) g;
        Composite old = g2d.getComposite();
        g2d.setComposite(ALPHA_COMPOSITE);
        // Offset since the drag began: a row captured at (10, 40) with the mouse moved from (5, 5)
        // to (25, 65) is drawn at (30, 100).
        final int dx = d_mouseCurrent.x - d_mouseDown.x;
        final int dy = d_mouseCurrent.y - d_mouseDown.y;
        for (int i = 0; i < d_renderNodes.size(); i++) {
            Image compImg = ((RenderNode) d_renderNodes.get(i)).nodeImg;
            Rectangle visRect =
                ((RenderNode) d_renderNodes.get(i)).bounds;
            g2d.drawImage(compImg, visRect.x + dx, visRect.y + dy, this);
        }

        // A non-negative index means a drop between children, marked by a line; the selection path
        // is the target's path because the drag-over methods select the target node while a drop
        // is allowed.
        if (d_dropIndex >= 0) {
            int row;
            TreePath targetPath =
                getSelectionModel().getSelectionPath();

            // With no children the line goes under the target row; at or past the last child it
            // goes under the child before the index; otherwise above the child at the index. For
            // index 3 of 3 children, the line goes under child 2.
            int childCount = getModel().getChildCount(d_dropTarget);
            if (childCount == 0) {
                row = getRowForPath(targetPath) + 1;
            } else if (childCount <= d_dropIndex) {
                Object child =
                    getModel().getChild(d_dropTarget, d_dropIndex - 1);
                TreePath path = targetPath.pathByAddingChild(child);
                row = getRowForPath(path) + 1;
            } else {
                Object child =
                    getModel().getChild(d_dropTarget, d_dropIndex);
                TreePath path = targetPath.pathByAddingChild(child);
                row = getRowForPath(path);
            }

            // Converts the row to y using the fixed row height: row 5 at height 16 gives y = 80.
            int y = row*getRowHeight();
            g.setColor(Color.BLACK);
            g.drawLine(0, y, getWidth(), y);
        }

        // Outlines the expand icon while the hover timer is pending.
        if (d_hoverFeedback) {
            g.setColor(Color.RED);
            g2d.draw(getExpandedIconBounds(d_lastPath));
        }

        g2d.setComposite(old);
    }

    public IDnDTreeModel getDnDModel()
    {
        return (IDnDTreeModel) getModel();
    }

    /**
     * Called once at drag start, while the selection still holds the dragged rows. Each selected
     * path is recorded, but an image is stamped only for rows whose bounds overlap the tree's
     * bounds.
     */
    private void prepareDragPaths()
    {
        TreeSelectionModel selModel = getSelectionModel();
        TreePath[] selPaths = selModel.getSelectionPaths();

        // Sorting by row puts d_dragPaths, and so the model's drop input, in display order.
        Arrays.sort(selPaths, d_sorter);

        TreeCellRenderer cr = getCellRenderer();
        Rectangle viewRect = getBounds();
        for (int i = 0; i < selPaths.length; i++) {
            Rectangle visRect = getPathBounds(selPaths[i]);
            if (visRect != null && viewRect.intersects(visRect)) {
                // Renders the node unselected, collapsed, as a non-leaf, unfocused and as row 0,
                // so the image shows the plain label.
                Component comp = cr.getTreeCellRendererComponent
                    (this, selPaths[i].getLastPathComponent(),
                     false, false, false, 0, false);
                d_renderNodes.add(new RenderNode(comp, visRect));
            }

            d_dragPaths.add(selPaths[i]);
        }
    }

    /**
     * Approximates the expand icon box left of a path's label from the UI's expanded icon size and
     * right child indent. For a label at x 60, y 32, indent 13 and a 9x9 icon: wid = ht = 10, x =
     * 60-13-5+1 = 43, y = 32+5-2 = 35. A path without bounds gets an empty rectangle, which
     * contains no point.
     */
    public Rectangle getExpandedIconBounds(TreePath path) {
        BasicTreeUI ui = (BasicTreeUI) getUI();
        Rectangle pathBnds = getPathBounds(path);
        if (pathBnds == null) {
            ICON_BOUNDS.setBounds(0, 0, 0, 0);
            return ICON_BOUNDS;
        }

        int wid = ui.getExpandedIcon().getIconWidth() + 1;
        int ht = ui.getExpandedIcon().getIconHeight() + 1;
        int x = pathBnds.x - ui.getRightChildIndent() - wid/2 + 1;
        int y = pathBnds.y + ht/2 - 2;

        ICON_BOUNDS.setBounds(x, y, wid, ht);
        return ICON_BOUNDS;
    }

    /**
     * The icon test comes first and overrides the thirds, which use integer division: height 18
     * gives thresholds y+6 and y+12, so a point above y+6 is ABOVE, below y+12 is BELOW, and
     * anything else is INSIDE.
     */
    private int getCursorPos(TreePath anchorPath, Point pt)
    {
        Rectangle nodeRect = getPathBounds(anchorPath);
        if (getExpandedIconBounds(anchorPath).contains(pt)) {
            return ON_ICON;
        } else if (nodeRect.y + nodeRect.height/3 > pt.y) {
            return ABOVE;
        } else if (nodeRect.y + 2*(nodeRect.height/3) < pt.y) {
            return BELOW;
        } else {
            return INSIDE;
        }
    }

    /**
     * Like getPathForLocation, but also accepts a point on a non-leaf's expand icon; null
     * elsewhere, including anywhere in a leaf row outside its label.
     */
    public TreePath getExtendedPathForLocation(int mx, int my) {
        TreePath closestPath = getClosestPathForLocation(mx, my);
        Rectangle labelBounds = getPathBounds(closestPath);
        if (labelBounds.contains(mx, my)) {
            return closestPath;
        } else if (getModel().isLeaf(closestPath.getLastPathComponent())) {
            return null;
        } else {
            Rectangle expansionBounds = getExpandedIconBounds(closestPath);
            if (expansionBounds.contains(mx, my)) {
                return closestPath;
            } else {
                return null;
            }
        }
    }

    /**
     * Same hit test as getExtendedPathForLocation; the Boolean tells whether the hit was on the
     * expand icon (TRUE) or the label (FALSE).
     */
    public Pair<TreePath, Boolean> getExtendedPathForLocationEx(int mx, int my) {
        TreePath closestPath = getClosestPathForLocation(mx, my);
        Rectangle labelBounds = getPathBounds(closestPath);
        if (labelBounds.contains(mx, my)) {
            return new Pair<TreePath, Boolean>(closestPath, Boolean.FALSE);
        } else if (getModel().isLeaf(closestPath.getLastPathComponent())) {
            return null;
        } else {
            Rectangle expansionBounds = getExpandedIconBounds(closestPath);
            if (expansionBounds.contains(mx, my)) {
                return new Pair<TreePath, Boolean>(closestPath, Boolean.TRUE);
            } else {
                return null;
            }
        }
    }

    public boolean isOverExpansionIcon(TreePath path, int mx, int my) {
        Rectangle expansionBounds = getExpandedIconBounds(path);
        return expansionBounds.contains(mx, my);

    }

    /**
     * True if any selected path equals the target or is an ancestor of it, because isDescendant
     * counts a path as its own descendant.
     */
    protected boolean isOwnParent(List selPaths, TreePath targetPath) {
        for (int i = 0; i < selPaths.size(); i++) {
            if (((TreePath) selPaths.get(i)).isDescendant(targetPath)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts a drag only when something is selected and the press hit a selected row; a press on
     * empty space or an unselected row is ignored.
     */
    public void dragGestureRecognized(DragGestureEvent dge)
    {
        TreeSelectionModel selModel = getSelectionModel();
        TreePath[] selPaths = selModel.getSelectionPaths();
        if (selPaths == null || selPaths.length == 0) {
            return;
        }

        d_mouseDown.setLocation(dge.getDragOrigin());
        d_mouseCurrent.setLocation(dge.getDragOrigin());
        
        TreePath hitPath = getPathForLocation(d_mouseDown.x, d_mouseDown.y);
        
        if (hitPath == null)
            return;

        
        if (getSelectionModel().isPathSelected(hitPath)) 
        {
            // The transfer carries every selected node, not only the one under the mouse.
            Object[] objs = new Object[selPaths.length];
            for (int i = 0; i < objs.length; i++) {
                objs[i] = selPaths[i].getLastPathComponent();
            }
            
            Cursor csr = selectCursor(dge.getDragAction());
            Transferable xfer = new TransferAdapter(objs);

            // prepareDragPaths must run before clearSelection because it reads the selection; the
            // selection is then free for drag-over feedback marking the target.
            d_dragSource.startDrag(dge, csr, xfer, this);
            prepareDragPaths();
            // Turns on the overlay in paintComponent until dragDropEnd resets it.
            getDnDModel().setDragging(true);

            getSelectionModel().clearSelection();
        }
    }

    private Cursor selectCursor(int action)
    {
        switch (action) {
            case DnDConstants.ACTION_MOVE:
                return DragSource.DefaultMoveDrop;

            case DnDConstants.ACTION_COPY:
            case DnDConstants.ACTION_LINK:
            case DnDConstants.ACTION_NONE:
            default:
                return Cursor.getDefaultCursor();
        }
    }

    public void dragEnter(DropTargetDragEvent dtde) { }

    /**
     * Only records the cursor and nearest path; the drag-source dragOver uses them to pick the
     * target.
     */
    public void dragOver(DropTargetDragEvent dtde)
    {
        d_mouseCurrent.setLocation(dtde.getLocation());

        TreePath currentPath =
            getClosestPathForLocation(d_mouseCurrent.x, d_mouseCurrent.y);
        // Keeps the existing path object while the same node stays under the cursor; nodes are
        // compared by identity.
        if (d_lastPath == null ||
            currentPath.getLastPathComponent() !=
                d_lastPath.getLastPathComponent()) {
            d_lastPath = currentPath;
        }
    }

    public void dropActionChanged(DropTargetDragEvent dtde) { }

    public void dragExit(DropTargetEvent dte) { }

    /**
     * A refused drop reinstates the original selection from d_dragPaths and leaves the model
     * unchanged.
     */
    public void drop(DropTargetDropEvent dtde) {
        // make sure it's a good move
        if (!getDnDModel().canDrop(d_dragPaths, d_dropTarget)) {
            TreePath[] tpArr = new TreePath[d_dragPaths.size()];
            d_dragPaths.toArray(tpArr);
            getSelectionModel().setSelectionPaths(tpArr);
            return;
        }

        d_hover.stop();
        // A non-negative index inserts at that position; -1 uses the model's plain drop into
        // d_dropTarget.
        if (d_dropIndex >= 0) {
            getDnDModel().drop(d_dragPaths, d_dropTarget, d_dropIndex);
        } else {
            getDnDModel().drop(d_dragPaths, d_dropTarget);
        }

        // Removes the drag-over highlight, which was on d_lastPath when dropping into the hovered
        // node or on its parent when dropping beside it.
        if (d_dropTarget == d_lastPath.getLastPathComponent()) {
            // on node -- remove anchor
            getSelectionModel().removeSelectionPath(d_lastPath);
        } else if (d_dropTarget ==
                   d_lastPath.getParentPath().getLastPathComponent()) {
            // on leaf -- remove parent
            getSelectionModel().removeSelectionPath(d_lastPath.getParentPath());
        }

        // Clears the target so stale values cannot reach the next drag.
        d_dropIndex = -1;
        d_dropTarget = null;
    }

    public void dragEnter(DragSourceDragEvent dsde) { }

    /**
     * Chooses the drop target for the current cursor. Leaves the model marks non-droppable are
     * treated only as positions among their siblings; other nodes also use the cursor zone. It
     * then scrolls near the edges and repaints the overlay.
     */
    public void dragOver(DragSourceDragEvent dsde)
    {
        Object obj = d_lastPath.getLastPathComponent();
        // The second-to-last path element is the hovered node's parent.
        Object parent = d_lastPath.getPath()[d_lastPath.getPathCount() - 2];
        DragSourceContext ctx = dsde.getDragSourceContext();
        if (getModel().isLeaf(obj) && !getDnDModel().isLeafDroppable(obj)) {
            dragOverLeaf(ctx, parent, obj, d_mouseCurrent.x, d_mouseCurrent.y);
        } else {
            dragOverNonLeaf(ctx, parent, obj, d_mouseCurrent.x, d_mouseCurrent.y);
        }

        autoscroll(d_mouseCurrent);
        repaint();
    }

    /**
     * Inserts beside the leaf within its parent; a cursor below the row's midpoint places the drag
     * after it, so a leaf at child index 2 with the cursor in its lower half gives index 3. If the
     * parent refuses, the target is cleared and the no-drop cursor shown.
     */
    private void dragOverLeaf(DragSourceContext ctx, Object parent,
                              Object target,
                              int x, int y) {
        boolean canDrop = getDnDModel().canDrop(d_dragPaths, parent);
        Rectangle targetBounds = getPathBounds(d_lastPath);
        boolean isBelow =
            d_mouseCurrent.y > targetBounds.y + targetBounds.height/2;

        if (canDrop) {
            d_dropTarget = parent;
            d_dropIndex = getModel().getIndexOfChild(parent, target);
            if (isBelow) {
                d_dropIndex += 1;
            }

            getSelectionModel().setSelectionPath(d_lastPath.getParentPath());
            ctx.setCursor(DragSource.DefaultMoveDrop);
        } else {
            d_dropTarget = null;
            d_dropIndex = -1;
            getSelectionModel().clearSelection();
            ctx.setCursor(DragSource.DefaultMoveNoDrop);
        }
    }

    /**
     * Maps the cursor zone to a target and index. The icon zone and middle third drop into the
     * node, and the top third inserts before it in its parent. The bottom third differs: an
     * expanded node receives the drag as its first child at index 0, while a collapsed one gets it
     * inserted after itself in its parent. Only the icon zone starts the hover timer; every other
     * zone stops it.
     */
    private void dragOverNonLeaf(DragSourceContext ctx,
                                 Object parent,
                                 Object target,
                                 int x, int y)
    {
        int cPos = getCursorPos(d_lastPath, d_mouseCurrent);
        TreePath selectPath;
        if (isExpanded(d_lastPath)) {

            switch (cPos) {
                case ON_ICON:
                    d_dropTarget = target;
                    d_dropIndex = -1;
                    selectPath = d_lastPath;
                    // Starting the timer only when idle keeps continued hovering from resetting
                    // the one-second delay.
                    if (!d_hover.isRunning()) {
                        d_hover.restart();
                    }

                    break;

                case ABOVE:
                    d_dropTarget = parent;
                    d_dropIndex = getModel().getIndexOfChild(parent, target);
                    selectPath = d_lastPath.getParentPath();
                    d_hover.stop();
                    break;

                case INSIDE:
                    d_dropTarget = target;
                    d_dropIndex = -1;
                    selectPath = d_lastPath;
                    d_hover.stop();
                    break;

                case BELOW:
                    d_dropTarget = target;
                    d_dropIndex = 0;
                    selectPath = d_lastPath;
                    d_hover.stop();
                    break;

                default:
                    selectPath = null;
                    assert false;
            }
        } else {

            switch (cPos) {
                case ON_ICON:
                    d_dropTarget = target;
                    d_dropIndex = -1;
                    selectPath = d_lastPath;
                    if (!d_hover.isRunning()) {
                        d_hover.restart();
                    }
                    break;

                case ABOVE:
                    d_dropTarget = parent;
                    d_dropIndex = getModel().getIndexOfChild(parent, target);
                    selectPath = d_lastPath.getParentPath();
                    d_hover.stop();
                    break;

                case INSIDE:
                    d_dropTarget = target;
                    d_dropIndex = -1;
                    selectPath = d_lastPath;
                    d_hover.stop();
                    break;

                case BELOW:
                    d_dropTarget = parent;
                    d_dropIndex = getModel().getIndexOfChild(parent, target) + 1;
                    selectPath = d_lastPath.getParentPath();
                    d_hover.stop();
                    break;

                default:
                    selectPath = null;
                    assert false;
            }
        }

        // The selection shows the chosen target only if the model accepts it; otherwise the target
        // is cleared so drop and paintComponent see none.
        if (getDnDModel().canDrop(d_dragPaths, d_dropTarget)) {
            getSelectionModel().setSelectionPath(selectPath);
            ctx.setCursor(DragSource.DefaultMoveDrop);
        } else {
            getSelectionModel().clearSelection();
            d_dropTarget = null;
            d_dropIndex = -1;
            ctx.setCursor(DragSource.DefaultMoveNoDrop);
        }
    }

    public void dropActionChanged(DragSourceDragEvent dsde) { }

    /**
     * Shows the no-drop cursor once the drag leaves the tree.
     */
    public void dragExit(DragSourceEvent dse)
    {
        DragSourceContext ctx = dse.getDragSourceContext();
        ctx.setCursor(DragSource.DefaultMoveNoDrop);
    }

    /**
     * Runs at the end of every drag, dropped or not. It clears the drop state and snapshots, then
     * turns off dragging between clearing and reapplying the same selection paths.
     */
    public void dragDropEnd(DragSourceDropEvent dsde)
    {
        d_dropTarget = null;
        d_dropIndex = -1;
        d_renderNodes.clear();
        d_dragPaths.clear();

        TreePath[] selPaths = getSelectionModel().getSelectionPaths();
        getSelectionModel().clearSelection();
        getDnDModel().setDragging(false);
        getSelectionModel().setSelectionPaths(selPaths);

        repaint();
    }

    /**
     * Scrolls one row past the row under the cursor. It goes to the row above when the cursor's y
     * plus the tree's y within its parent is at most 12, otherwise to the row below. Row 0 and
     * out-of-range rows are skipped.
     */
    private void autoscroll(Point pt)
    {
        int row = getClosestRowForLocation(pt.x, pt.y);
        if (row < 0 || row == 0 || row >= getRowCount()) {
            return;
        }

        boolean atTop = (pt.y + getBounds().y <= 12);
        if (atTop) {
            scrollRowToVisible(row - 1);
        } else {
            scrollRowToVisible(row + 1);
        }
    } 

    /**
     * Snapshot of a renderer component as an ARGB image of its preferred size, plus the row bounds
     * where it appeared at drag start.
     */
    private class RenderNode
    {
        public final Image nodeImg;
        public final Rectangle bounds;

        public RenderNode(Component stamp, Rectangle bounds)
        {
            final int wid = stamp.getPreferredSize().width;
            final int ht = stamp.getPreferredSize().height;
            nodeImg = new BufferedImage(wid, ht, BufferedImage.TYPE_INT_ARGB);
            Graphics g = nodeImg.getGraphics();
            // Lays the renderer out at the image size inside CONTAINER and paints it into the
            // image.
            SwingUtilities.paintComponent(g, stamp, CONTAINER, 0, 0, wid, ht);
            stamp.paint(g);
            g.dispose();
            this.bounds = bounds;
        }
    }

    /**
     * Offers the dragged node array under the single FLAVOR_OBJ_ARR flavor; getTransferData
     * returns the array whatever flavor is passed.
     */
    private class TransferAdapter
        implements Transferable
    {
        private final Object d_obj;

        public TransferAdapter(Object obj)
        {
            d_obj = obj;
        }

        public DataFlavor[] getTransferDataFlavors()
        {
            return FLAVORS;
        }

        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            return flavor.equals(FLAVOR_OBJ_ARR);
        }

        public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException
        {
            return d_obj;
        }
    }

    /**
     * One-shot one-second timer. restart runs only when d_canHover is true and then clears it, so
     * further restarts during the same hover are ignored. restart turns the red outline on; stop
     * turns it off and re-arms the timer.
     */
    private class HoverTimer
        extends Timer
    {
        public HoverTimer()
        {
            super(1000, new HoverTimerListener());
            setRepeats(false);
        }

        public void restart()
        {
            if (d_canHover) {
                super.restart();
                d_hoverFeedback = true;
                d_canHover = false;
            }
        }

        public void stop()
        {
            super.stop();
            d_hoverFeedback = false;
            d_canHover = true;
        }
    }

    private class HoverTimerListener
        implements ActionListener
    {
        /**
         * Toggles the hovered node after the delay; another toggle needs the cursor to leave the
         * icon zone, which calls stop, and then return.
         */
        public void actionPerformed(ActionEvent e)
        {
            if (isExpanded(d_lastPath)) {
                collapsePath(d_lastPath);
            } else {
                expandPath(d_lastPath);
            }
        }
    }

    /**
     * Puts itself first among the tree's mouse listeners by removing them, adding itself, and
     * re-adding them in their original order. A plain left press on an already selected row is
     * consumed, so later listeners that honour consumption can leave a multi-row selection intact
     * for dragging.
     */
    private class MultiSelectHack
        extends MouseAdapter
    {
        public MultiSelectHack(JTree tree)
        {
            MouseListener[] listeners = tree.getMouseListeners();
            for (int i = 0; i < listeners.length; i++) {
                tree.removeMouseListener(listeners[i]);
            }

            tree.addMouseListener(this);

            for (int i = 0; i < listeners.length; i++) {
                tree.addMouseListener(listeners[i]);
            }
        }

        public void mousePressed(MouseEvent e)
        {
            if (e.getButton() != MouseEvent.BUTTON1) return;
            if (e.isControlDown()) return;

            TreePath[] selectedPaths = ((JTree) e.getSource()).getSelectionPaths();
            if (selectedPaths == null || selectedPaths.length == 0) return;

            TreePath clickedPath = getPathForLocation(e.getX(), e.getY());
            if (clickedPath == null) return;

            boolean isClickedPathSelected = false;
            for (int i = 0;
                 i < selectedPaths.length && !isClickedPathSelected;
                 i++) {
                isClickedPathSelected = selectedPaths[i].equals(clickedPath);
            }

            if (isClickedPathSelected) {
                e.consume();
            }
        }
    }

   /**
    * Orders paths by display row, ascending; paths not shown have row -1 and sort first.
    */
   private class PathSorter
        implements Comparator
    {
        public int compare(Object p1, Object p2)
        {
            assert p1 instanceof TreePath;
            assert p2 instanceof TreePath;

            int p1Row = getRowForPath((TreePath) p1); 
            int p2Row = getRowForPath((TreePath) p2); 
            return p1Row - p2Row;
        }
    }
}
