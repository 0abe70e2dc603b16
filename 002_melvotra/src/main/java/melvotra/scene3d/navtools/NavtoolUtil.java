package melvotra.scene3d.navtools;

import java.awt.event.MouseEvent;

/**
 * Builds the combined navigation functions of the views.
 */
public class NavtoolUtil {

	private NavtoolUtil() {
	}

	/**
	 * For plan views: the left button selects (and runs the selection function between drags), the
	 * middle button pans, the right button zooms.
	 */
	public static <T extends CursorTool> CompositeFunc<T> newCompositeNav2DTool(IToolFunction<T> zoomFunc,
			IToolFunction<T> dragFunc, IToolFunction<T> selectFunc) {
		CompositeFunc<T> func = new CompositeFunc<T>(selectFunc);
		// Buttons 2 and 3 match with any keys held; button 1 and unbound presses go to the select
		// function.
		func.bind(MouseEvent.BUTTON2, 0, dragFunc);
		func.bind(MouseEvent.BUTTON3, 0, zoomFunc);
		return func;
	}

	/**
	 * For the 3D view: the left button orbits (with Shift held it pans) and a left click selects;
	 * the middle button pans, the right button zooms. The selection function runs between drags.
	 */
	public static <T extends CursorTool> CompositeFunc<T> newCompositeNav3DTool(IToolFunction<T> orbitFunc,
			IToolFunction<T> zoomFunc, IToolFunction<T> dragFunc, IToolFunction<T> selectFunc) {
		CompositeFunc<T> func = new CompositeFunc<T>(selectFunc);
		// Bound before plain button 1, whose zero mask matches any keys and would otherwise take
		// Shift presses too.
		func.bind(MouseEvent.BUTTON1, MouseEvent.SHIFT_DOWN_MASK, dragFunc);
		func.bind(MouseEvent.BUTTON1, 0, orbitFunc);
		func.bind(MouseEvent.BUTTON2, 0, dragFunc);
		func.bind(MouseEvent.BUTTON3, 0, zoomFunc);
		// A left click that orbits without moving beyond the tolerance also selects.
		func.setClickFunc(selectFunc);
		return func;
	}
}
