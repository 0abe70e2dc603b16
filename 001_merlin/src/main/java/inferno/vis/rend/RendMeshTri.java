/*
 * Draws mesh triangles as flat-colored OpenGL triangles, skipping any whose node is not visible.
 * renderOpaque picks a color from the triangle's terrain type and then hands off to render. Type 1
 * maps the node's occupants per unit area to one of six level-of-service colors, type 2 uses a
 * fixed tan, and any other type draws nothing. Nothing is drawn in the translucent pass.
 */
package inferno.vis.rend;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.sim.KB;
import inferno.vis.GLView;

import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.lwjgl.opengl.GL11;

import melvotra.geometry.AABox;

public class RendMeshTri implements IRenderer<Tri> {
    private static Point3d[] losColors = {
            new Point3d(1.0, 1.0, 1.0), // A
            new Point3d(1.0, 1.0, 0.517), // B
            new Point3d(1.0, 1.0, 0.129), // C
            new Point3d(1.0, 0.808, 0.0), // D
            new Point3d(1.0, 0.549, 0.0), // E
            new Point3d(1.0, 0.259, 0.0) }; // F
    private Set<ANode> d_elevatorNodes;

    /**
     * Each threshold is an inclusive upper bound, and the returned index matches the losColors
     * order. For example, a density of 1.076 gives 1 (B), 1.08 gives 2 (C), and anything above
     * 5.382 gives 5 (F).
     */
    private static int getLoS(double dens) {
        if (dens <= .828) {
            return 0; // A
        } else if (dens <= 1.076) {
            return 1; // B
        } else if (dens <= 1.538) {
            return 2; // C
        } else if (dens <= 3.588) {
            return 3; // D
        } else if (dens <= 5.382) {
            return 4; // E
        } else {
            return 5; // F
        }
    }

    @Override
    public void renderOpaque(GLView view, KB kb, Tri tri) {
        if (!RenderUtil.isVisible(view, kb, tri.node)) {
            return;
        }
        Point3d p0 = tri.v[0].p;
        Point3d p1 = tri.v[1].p;
        Point3d p2 = tri.v[2].p;
        Point3d rhsColor = null;
        switch (tri.terrain.type) {
        default:
            break;
        case 1:
            ANode xednode = tri.node;
            // occupant density of the node selects the level-of-service color
            double dens = xednode.getNumOccupants() / xednode.getArea();
            rhsColor = losColors[getLoS(dens)];
            break;
        case 2:
            rhsColor = new Point3d(0.9, 0.7, 0.6);
            break;
        }
        // A null color means the terrain type has no mesh rendering, so the triangle is skipped.
        if (rhsColor == null) {
            return;
        }
        render(view, kb, tri, rhsColor);
    }

    @Override
    public void renderTranslucent(GLView view, KB kb, Tri tri) {
        return;
    }

    /**
     * Renders one triangle.
     * 
     * @param view
     *            GL view context
     * @param tri
     *            the triangle
     * @param rhsColor
     *            the color
     */
    public static void render(GLView view, KB kb, Tri tri, Point3d rhsColor) {
        Point3d p0 = tri.v[0].p;
        Point3d p1 = tri.v[1].p;
        Point3d p2 = tri.v[2].p;
        boolean animating = RenderUtil.isAnimating(view, kb, tri.node);
        if (animating) {
            // apply the node's animation transform
            Matrix4d axform = tri.node.getAnimXform();
            // Pushing before the multiply confines the animation transform to this one triangle.
            // The pop after glEnd restores the matrix for later draws.
            GL11.glPushMatrix();
            GL11.glMultMatrix(RenderUtil.toGLTransform(axform));
        }
        
        GL11.glColor3d(rhsColor.x, rhsColor.y, rhsColor.z);
        GL11.glBegin(GL11.GL_TRIANGLES);
        GL11.glVertex3d(p0.x, p0.y, p0.z);
        GL11.glVertex3d(p1.x, p1.y, p1.z);
        GL11.glVertex3d(p2.x, p2.y, p2.z);
        GL11.glEnd();
        if (animating) {
            GL11.glPopMatrix();
        }
    }

    @Override
    public AABox getBounds(Tri tri) {
        // Bounds come from the raw vertex positions, without the animation transform that render
        // may apply.
        Point3d p0 = tri.v[0].p;
        Point3d p1 = tri.v[1].p;
        Point3d p2 = tri.v[2].p;
        return new AABox(new Point3d[] { p0, p1, p2 });
    }
}
