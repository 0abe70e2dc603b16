/*
 * Each vertex is drawn in the opaque pass as one 3-pixel point and adds nothing in the translucent
 * pass.
 */
package inferno.vis.rend;

import inferno.data2.Vertex;
import inferno.sim.KB;
import inferno.vis.GLView;

import javax.vecmath.Point3d;

import org.lwjgl.opengl.GL11;

import melvotra.geometry.AABox;

/**
 * Draws mesh vertices as small dark points, shown with the triangle outlines
 * (RendWingedEdge.TRI_OUTLINE_FILTER).
 */
public class RendVertex implements IRenderer<Vertex> {
    @Override
    public AABox getBounds(Vertex v) {
        // A single point gives a zero-size box at the vertex.
        return new AABox(new Point3d[] { v.p });
    }

    @Override
    public void renderOpaque(GLView view, KB kb, Vertex v) {
        // Uses the same filter key as the grey inner edges, so both are hidden together.
        if (view.getFilters().isFilteringAllOf(RendWingedEdge.TRI_OUTLINE_FILTER.class))
            return;
        GL11.glPointSize(3);
        GL11.glColor3f(0.2f, 0.2f, 0.2f);
        GL11.glBegin(GL11.GL_POINTS);
        // Lifted by the same 0.01 as the edge lines, so the floor triangles do not hide the point.
        GL11.glVertex3d(v.p.x, v.p.y, v.p.z + 0.01);
        GL11.glEnd();
        // Point size is global GL state, so it is put back to 1 for later draws.
        GL11.glPointSize(1);
    }

    @Override
    public void renderTranslucent(GLView view, KB kb, Vertex v) {
    }
}
