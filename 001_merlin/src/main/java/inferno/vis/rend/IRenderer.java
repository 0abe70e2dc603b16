package inferno.vis.rend;

import inferno.sim.KB;
import inferno.vis.GLView;

import melvotra.geometry.AABox;

/**
 * Draws objects of one type in the debug view; GLView keeps one per class in REND_MAP. Opaque
 * parts are drawn for all objects first, then translucent parts with blending on.
 */
public interface IRenderer<T> {
    /** World box the object covers, used to fit the camera. */
    public AABox getBounds(T obj);

    /**
     * Called for every object before any renderTranslucent call.
     */
    public void renderOpaque(GLView view, KB kb, T obj) throws Exception;

    /**
     * Drawn with blending on; renderers with no translucent parts leave this empty.
     */
    public void renderTranslucent(GLView view, KB kb, T obj) throws Exception;
}
