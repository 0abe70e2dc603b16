/*
 * Base for tools bound to a property object of type PropType, held through a weak reference and
 * observed as an Observer. Tools start with unfiltered snapping. Swapping the props calls the
 * one-argument propsChanged, and observer notifications call the two-argument form.
 */
package merlin.mv.tools;

import java.util.Observable;
import java.util.Observer;

import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import melvotra.scene3d.nativebuffered.OrthoCamera;

public class MerlinTool<PropType extends MerlinProps> extends MerlinCursorTool implements Observer {
	private final MerlinProps.WeakRef<PropType> d_props = new MerlinProps.WeakRef<PropType>(this);

	protected void propsChanged(PropType props) {
	}

	protected void propsChanged(PropType observable, Object arg) {
	}

	public MerlinTool(ModelView mv) {
		super(mv);
		setSnapInfo(SnapMode.ANY, null);
	}

	public void setProps(PropType props) {
		// The hook runs only when set reports a change, so setting the same props again does not
		// call it.
		if (d_props.set(props)) {
			propsChanged(props);
		}
	}

	public void update(Observable observable, Object arg) {
		// The unchecked cast assumes notifications come only from props of type PropType.
		propsChanged((PropType) observable, arg);
	}

	public PropType props() {
		return d_props != null ? d_props.val() : null;
	}

	protected boolean isOrthoView() {
		return getView().getCamera() instanceof OrthoCamera;
	}
}
