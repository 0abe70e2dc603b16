/*
 * Mirrors another SceneRenderOptions object: it registers as an observer of the source and, on
 * construction and on each notification, copies every rendering flag and the polygon offset into
 * itself.
 */
package merlin.mv;

import java.util.Observable;
import java.util.Observer;

import melvotra.scene3d.nativebuffered.SceneRenderOptions;

public class SceneRenderOptionsClone extends SceneRenderOptions implements Observer{
    
    private final SceneRenderOptions d_props;

    public SceneRenderOptionsClone(SceneRenderOptions props) {
        d_props = props;
        d_props.addObserver(this);
        copyProps();
    }

    /**
     * The observable and argument are ignored; any change to the source triggers a full copy.
     */
    public void update(Observable o, Object arg) {
        copyProps();
    }

    private void copyProps() {
        pauseUpdates();
        setDepthTestEnabled(d_props.isDepthTestEnabled());
        setDrawOutlines(d_props.drawOutlines());
        setDrawWireframe(d_props.drawWireframe());
        setLightingEnabled(d_props.isLightingEnabled());
        setShowTextures(d_props.showTextures());
        setSmoothLightingEnabled(d_props.useSmoothLighting());
        setDrawSelectedFaceOutlines(d_props.drawSelectedFaceOutlines());
        setAutoClip(d_props.getAutoClip());
        // The polygon offset is read as an array, and its first two elements are passed as the two
        // offset values.
        setPolygonOffset(d_props.getPolygonOffset()[0], d_props.getPolygonOffset()[1]);
        resumeUpdates();
    }


}
