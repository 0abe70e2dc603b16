/*
 * Turns a mouse release on a cursor tool into one selection call on a pluggable handler. Press,
 * drag and move do nothing here, so the tool's own start and end points carry the drag. With no
 * handler set, a release does nothing and cancel is ignored. A handler that accepts only single
 * selections still gets a single call, at the release point, after a drag.
 */
package inferno.vis.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;

/**
 * Configurable mouse selection tool.
 */
public class SelectionFunc extends AToolFunction<CursorTool> {

    private ISelectionHandler d_handler;

    @Override
    public Cursor getCursor(CursorTool tool) {
        return null;
    }

    @Override
    public void mousePressed(CursorTool tool, MouseEvent evt) { }
    @Override
    public void mouseDragged(CursorTool tool, MouseEvent evt) { }
    @Override
    public void mouseMoved(CursorTool tool, MouseEvent evt) { }

    @Override
    public void cancel(CursorTool tool) {
        if (d_handler != null)
            d_handler.cancel();
    }

    public void setHandler(ISelectionHandler handler) {
        d_handler = handler;
    }

    public ISelectionHandler getHandler() {
        return d_handler;
    }

    @Override
    public boolean showDragGuides(CursorTool tool) {
        // Drag guides are hidden only when a handler is set that does not accept multiple
        // selections.
        return d_handler == null || d_handler.canHandleMultiple();
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent evt) {

        if (d_handler == null)
            return;
        // A multiple selection needs both a handler that accepts it and a drag beyond the tool's
        // tolerance of 1; otherwise only the end point is passed.
        if (d_handler.canHandleMultiple() && tool.dragAboveTolerance(1)) {
            d_handler.handleSelectionMultiple(
                    tool, evt, tool.getView(), 
                    tool.getP02d(), tool.getP12d(),
                    tool.getP0(), tool.getP1());
        } else {
            // no notable drag => single-point
            d_handler.handleSelectionSingle(
                    tool, evt, tool.getView(), 
                    tool.getP12d(), tool.getP1());
        }

        // Repaints after either kind of selection call, so the handler's changes show at once.
        tool.repaintSurface();
    }
}
