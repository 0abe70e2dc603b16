/*
 * Holds a scene object's visible and selected flags and pushes each change to the native side as a
 * method call: index 0 for visibility, 1 for selection. writeNativeData sends both flags together,
 * and setting a flag to its current value sends nothing.
 */
package merlin.mv.displays;

import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.nativebuffered.ISceneObject;

public abstract class AMerlinDisplay extends ISceneObject implements IMerlinDisplay {

    private boolean d_visible = true;

    private boolean d_selected = false;

    public AMerlinDisplay() {
    }

    public void writeNativeData(final INativeStream strm) {
        strm.writeBooleans(new boolean[] { isVisible(), isSelected() });
    }

    /**
     * Each flag is pushed on its own, so changing both sends two native calls.
     */
    public void setVisSel(final boolean isVisible, final boolean isSelected) {
        setVisible(isVisible);
        setSelected(isSelected);
    }

    public void setVisible(final boolean isVisible) {
        if (d_visible != isVisible) {
            d_visible = isVisible;
            Native.manager.execMethod(AMerlinDisplay.class, this, method_setVisible,
                    new Object[] { d_visible });
        }
    }

    /**
     * Native method index used by setVisible.
     */
    private static final int method_setVisible = 0;

    public boolean isVisible() {
        return d_visible;
    }

    public void setSelected(final boolean isSelected) {
        if (d_selected != isSelected) {
            d_selected = isSelected;
            Native.manager.execMethod(AMerlinDisplay.class, this, method_setSelected,
                    new Object[] { d_selected });
        }
    }

    /**
     * Native method index used by setSelected.
     */
    private static final int method_setSelected = 1;

    public boolean isSelected() {
        return d_selected;
    }
}
