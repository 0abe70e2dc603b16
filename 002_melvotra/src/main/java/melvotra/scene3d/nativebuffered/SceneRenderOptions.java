/*
 * Render switches mirrored to a native object, with observers attached through a private
 * Observable. Each setter stores its value and marks native data dirty. Observers are told of
 * changes only when forceUpdate runs, and they receive this object as the argument.
 * writeNativeData fixes the order in which the native side gets eight booleans and then two
 * floats.
 */
package melvotra.scene3d.nativebuffered;

import java.util.Observable;
import java.util.Observer;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

public class SceneRenderOptions extends ANativelyMirrored implements Cloneable {
    private boolean d_lightingEnabled = true;
    private boolean d_smoothLighting = true;
    private boolean d_drawOutlines = true;
    private boolean d_drawWireframe = false;
    private boolean d_drawTextures = true;
	private boolean d_depthTestEnabled = true;
	private boolean d_drawSelectedFaceOutlines = true;
	private boolean d_autoClip = true;
	
	/**
	 * Element 0 is the factor and element 1 is the units, matching the parameter order of
	 * setPolygonOffset.
	 */
	private float[] d_polygonOffset = new float[]{1.0f, 1.0f};

    private ObservableHelper d_observableHelper = new ObservableHelper();
    /**
     * java.util.Observable declares setChanged as protected. This override makes it public so that
     * forceUpdate, which is not in a subclass, can call it.
     */
    private static class ObservableHelper extends Observable {
        @Override
        public void setChanged() {
            super.setChanged();
        }
    }

    public SceneRenderOptions() {
		nativeConstructed(SceneRenderOptions.class);
    }

    public void addObserver(Observer observer) {
        d_observableHelper.addObserver(observer);
    }

	@Override
    public Object clone() {
        SceneRenderOptions props;
        // Nothing is copied by hand here, so whether d_polygonOffset and the observer helper are
        // shared with the copy depends on super.clone().
        props = (SceneRenderOptions)super.clone();        
        return props;
    }

	@Override
	public void writeNativeData(INativeStream writer) {
        writer.writeBoolean(d_lightingEnabled);
        writer.writeBoolean(d_smoothLighting);
        // Wireframe is written before outlines, unlike the field order, so any reordering here
        // must match the reader on the other side.
        writer.writeBooleans(d_drawWireframe, d_drawOutlines, d_drawTextures);
        writer.writeBoolean(d_depthTestEnabled);
		writer.writeBoolean(d_drawSelectedFaceOutlines);
		writer.writeBoolean(d_autoClip);
		writer.writeFloats(d_polygonOffset[0], d_polygonOffset[1]);
	}

	@Override
	public Class resolveNativeClass() {
		return SceneRenderOptions.class;
	}

	@Override
	protected void forceUpdate() {
		// Observable.notifyObservers does nothing unless setChanged has run first, so these two
		// calls have to stay in this order.
		super.forceUpdate();
        d_observableHelper.setChanged();
        d_observableHelper.notifyObservers(this);		
	}
	
    public void setDepthTestEnabled(boolean enabled) {
    	d_depthTestEnabled = enabled;
        markNativeDirty();
    }

    public boolean isDepthTestEnabled() {
        return d_depthTestEnabled;
    }

	public void setPolygonOffset(float factor, float units) {
    	// A new array is made instead of writing into the old one, so any array returned earlier
    	// by getPolygonOffset keeps its earlier values.
    	d_polygonOffset = new float[] {factor, units};
        markNativeDirty();
    }

    public float[] getPolygonOffset() {
        return d_polygonOffset;
    }

	public void setLightingEnabled(boolean enabled) {
    	d_lightingEnabled = enabled;
        markNativeDirty();
    }

    public boolean isLightingEnabled() {
        return d_lightingEnabled;
    }
    
	public void setSmoothLightingEnabled(boolean use) {
		d_smoothLighting = use;
        markNativeDirty();
	}

	public boolean useSmoothLighting() {
		return d_smoothLighting;
	}	

	public void setDrawOutlines(boolean drawOutlines) {
		d_drawOutlines = drawOutlines;
        markNativeDirty();
	}

	public boolean drawOutlines() {
		return d_drawOutlines;
	}
	
	public void setShowTextures(boolean drawTextures) {
		d_drawTextures = drawTextures;
        markNativeDirty();
	}
	
	public boolean showTextures() {
		return d_drawTextures;
	}

	public void setDrawWireframe(boolean drawWireframe) {
		d_drawWireframe = drawWireframe;
        markNativeDirty();
	}

	public boolean drawWireframe() {
		return d_drawWireframe;
	}

	public boolean drawSelectedFaceOutlines() {
		return d_drawSelectedFaceOutlines;
	}

	public void setDrawSelectedFaceOutlines(boolean enabled) {
		d_drawSelectedFaceOutlines = enabled;
        markNativeDirty();
	}
	
	public boolean getAutoClip() {
		return d_autoClip;
	}

	public void setAutoClip(boolean autoClip) {
		d_autoClip = autoClip;
        markNativeDirty();
	}
}
