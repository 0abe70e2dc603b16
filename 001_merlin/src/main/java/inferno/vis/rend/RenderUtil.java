package inferno.vis.rend;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.vis.GLView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

import javax.vecmath.Matrix4d;

/**
 * Helpers shared by the renderers.
 */
public class RenderUtil {
    private RenderUtil() {}

    /**
     * Whether the node's elevator animation is shown: the node has an animation id and the view
     * does not filter out GLView.ANIMATION_FILTER.
     */
    public static boolean isAnimating(GLView view, KB kb, ANode node) {
        // A negative animation id means the node has no animation.
        return node != null && node.getAnimationId() >= 0
                && !view.getFilters().isFilteringAllOf(GLView.ANIMATION_FILTER.class);
    }

    /**
     * Whether the node's geometry is drawn. While the animation is shown, the elevator's moving
     * car is drawn in place of the pickup rooms on each floor, so those are left out.
     */
    public static boolean isVisible(GLView view, KB kb, ANode node) {
        // Objects without a node are always drawn.
        if (node == null)
            return true;
        // With the animation filtered out, every node is drawn in place, pickup rooms included.
        if (view.getFilters().isFilteringAllOf(GLView.ANIMATION_FILTER.class))
            return true;
        // Hidden only when the node is an elevator node with no animation id.
        return !view.getElevatorNodes(kb).contains(node) || node.getAnimationId() >= 0;
    }

    /** The matrix as a direct buffer in OpenGL's column-major order, for glMultMatrix. */
    public static DoubleBuffer toGLTransform(Matrix4d m) {
        // 16 doubles of 8 bytes is 128 bytes, in native order as GL reads direct buffers.
        DoubleBuffer d = ByteBuffer.allocateDirect(16 * Double.SIZE / 8)
                .order(ByteOrder.nativeOrder()).asDoubleBuffer();
        double[] col = new double[4];
        for (int c = 0; c < 4; c++) {
            // Each column is written whole before the next, which gives column-major order.
            m.getColumn(c, col);
            d.put(col);
        }
        // Rewound so GL reads from the first element.
        d.position(0);
        return d;
    }
}
