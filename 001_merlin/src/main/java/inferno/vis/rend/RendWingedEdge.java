package inferno.vis.rend;

import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.vis.GLView;

import javax.vecmath.Point3d;

import org.lwjgl.opengl.GL11;

import melvotra.geometry.AABox;

/**
 * Draws mesh edges as lines: walls black, doors blue (red while closed), exits green, and the
 * inner edges between triangles grey unless TRI_OUTLINE_FILTER filters them out.
 */
public class RendWingedEdge implements IRenderer<WingedEdge> {
    /** filter key for the inner triangle edges */
    public static class TRI_OUTLINE_FILTER {}

    /** lift above the floor, against z-fighting with the triangles */
    private static final double LIFT = 0.01;

    @Override
    public AABox getBounds(WingedEdge e) {
        return new AABox(new Point3d[] { e.base.n1.p, e.base.n2.p });
    }

    @Override
    public void renderOpaque(GLView view, KB kb, WingedEdge e) {
        float width;
        // Exit is tested before door and boundary, so an edge that is more than one of these takes
        // the first colour.
        if (e.isExit()) {
            GL11.glColor3f(0.0f, 0.7f, 0.0f);
            width = 3;
        } else if (e.isDoor()) {
            // A door with no node is drawn as open, in blue.
            if (e.data.node != null && e.data.node.isClosed())
                GL11.glColor3f(0.8f, 0.0f, 0.0f);
            else
                GL11.glColor3f(0.0f, 0.0f, 0.8f);
            width = 3;
        } else if (e.isBoundary()) {
            GL11.glColor3f(0.0f, 0.0f, 0.0f);
            width = 2;
        } else {
            // Only inner edges are subject to this filter; it never hides walls, doors or exits.
            if (view.getFilters().isFilteringAllOf(TRI_OUTLINE_FILTER.class))
                return;
            GL11.glColor3f(0.6f, 0.6f, 0.6f);
            width = 1;
        }
        // Skipped only when both end nodes are hidden, so an edge next to a visible node still
        // shows.
        if (!RenderUtil.isVisible(view, kb, e.getNode1()) && !RenderUtil.isVisible(view, kb, e.getNode2()))
            return;
        Point3d p1 = e.base.n1.p;
        Point3d p2 = e.base.n2.p;
        GL11.glLineWidth(width);
        GL11.glBegin(GL11.GL_LINES);
        GL11.glVertex3d(p1.x, p1.y, p1.z + LIFT);
        GL11.glVertex3d(p2.x, p2.y, p2.z + LIFT);
        GL11.glEnd();
        // Line width is GL state; it is reset to 1 for whatever draws next.
        GL11.glLineWidth(1);
    }

    @Override
    public void renderTranslucent(GLView view, KB kb, WingedEdge e) {
    }
}
