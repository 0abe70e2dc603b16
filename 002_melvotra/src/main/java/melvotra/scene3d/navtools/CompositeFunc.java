package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs one of several functions, chosen at each press by the mouse button and the modifier keys
 * held; between drags the idle function runs. A click function, when set, is given the press and
 * the release of a button 1 click (the mouse did not move beyond the tolerance) that another
 * function took, so that one tool can both orbit and select.
 */
public class CompositeFunc<T extends CursorTool> extends AToolFunction<T> {

	/**
	 * Immutable; matched in the order it was bound.
	 */
	private static class Binding<T extends CursorTool> {
		final int button;
		final int modifiers;
		final IToolFunction<T> func;

		Binding(int button, int modifiers, IToolFunction<T> func) {
			this.button = button;
			this.modifiers = modifiers;
			this.func = func;
		}
	}

	private final IToolFunction<T> d_idleFunc;
	private final List<Binding<T>> d_bindings = new ArrayList<Binding<T>>();
	private IToolFunction<T> d_clickFunc = null;
	private IToolFunction<T> d_current;
	/**
	 * Set together with d_clickPress and cleared together.
	 */
	private boolean d_clickPending = false;
	private MouseEvent d_clickPress = null;
	/** Set from the first press until the release. */
	private boolean d_inPress = false;

	public CompositeFunc(IToolFunction<T> idleFunc) {
		d_idleFunc = idleFunc;
		d_current = idleFunc;
	}

	/**
	 * Presses of <code>button</code> with all of <code>modifiersEx</code> held (MouseEvent's
	 * *_DOWN_MASK values) run <code>func</code>. Bindings are tried in the order they were made.
	 */
	public void bind(int button, int modifiersEx, IToolFunction<T> func) {
		// The first matching binding wins, and a binding with no modifiers matches any keys held,
		// so bind the more specific sets first.
		d_bindings.add(new Binding<T>(button, modifiersEx, func));
	}

	public void setClickFunc(IToolFunction<T> func) {
		d_clickFunc = func;
	}

	/** The function that receives the events now. */
	public IToolFunction<T> getCurrentFunc() {
		return d_current;
	}

	private IToolFunction<T> choose(MouseEvent e) {
		for (Binding<T> b : d_bindings) {
			// All bound modifiers must be held; extra keys held do not prevent a match.
			if (b.button == e.getButton() && (e.getModifiersEx() & b.modifiers) == b.modifiers)
				return b.func;
		}
		// An unbound press goes to the idle function.
		return d_idleFunc;
	}

	private Set<IToolFunction<T>> allFuncs() {
		// A set, so a function bound to several roles (e.g. the idle and click function) is
		// activated or deactivated once, in the order idle, click, bindings.
		Set<IToolFunction<T>> all = new LinkedHashSet<IToolFunction<T>>();
		all.add(d_idleFunc);
		if (d_clickFunc != null)
			all.add(d_clickFunc);
		for (Binding<T> b : d_bindings)
			all.add(b.func);
		return all;
	}

	@Override
	public Cursor getCursor(T tool) {
		return d_current.getCursor(tool);
	}

	@Override
	public boolean isDrawable(T tool) {
		return d_current.isDrawable(tool);
	}

	@Override
	public boolean showDragGuides(T tool) {
		return d_current.showDragGuides(tool);
	}

	@Override
	public boolean enableZoomAboutPoint(T tool) {
		return d_current.enableZoomAboutPoint(tool);
	}

	@Override
	public String getStatusMessage(T tool) {
		return d_current.getStatusMessage(tool);
	}

	@Override
	public void activate(T tool) {
		for (IToolFunction<T> f : allFuncs())
			f.activate(tool);
	}

	@Override
	public void deactivate(T tool) {
		for (IToolFunction<T> f : allFuncs())
			f.deactivate(tool);
		// Leaves no stale press state for the next activation.
		d_current = d_idleFunc;
		d_clickPending = false;
		d_clickPress = null;
		d_inPress = false;
	}

	@Override
	public void cancel(T tool) {
		// Only the current function is cancelled; it stays current until the release restores the
		// idle function.
		d_current.cancel(tool);
		d_clickPending = false;
		d_clickPress = null;
	}

	/**
	 * Only the first button of a press sequence chooses the function; further buttons go to it.
	 */
	@Override
	public void mousePressed(T tool, MouseEvent e) {
		if (!d_inPress) {
			d_inPress = true;
			d_current = choose(e);
			// No click is queued when the chosen function is the click function itself, so it
			// never sees the press twice.
			if (d_clickFunc != null && d_current != d_clickFunc && e.getButton() == MouseEvent.BUTTON1) {
				d_clickPending = true;
				d_clickPress = e;
			}
			// The cursor and mouse properties follow the newly chosen function.
			tool.updateMouseProps();
			tool.showToolCursor();
		}
		d_current.mousePressed(tool, e);
	}

	@Override
	public void mouseDragged(T tool, MouseEvent e) {
		d_current.mouseDragged(tool, e);
	}

	@Override
	public void mouseReleased(T tool, MouseEvent e) {
		// Any release ends the press sequence; a later press chooses anew even if another button
		// is still held.
		d_inPress = false;
		d_current.mouseReleased(tool, e);
		if (d_clickPending) {
			d_clickPending = false;
			// The chosen function has already had both events; the click function now gets the
			// stored press and this release, after it.
			if (!tool.wasDragged(CursorTool.TOLMODE_X_OR_Y)) {
				d_clickFunc.mousePressed(tool, d_clickPress);
				d_clickFunc.mouseReleased(tool, e);
			}
			d_clickPress = null;
		}
		// Every release returns to the idle function.
		if (d_current != d_idleFunc) {
			d_current = d_idleFunc;
			tool.updateMouseProps();
			tool.showToolCursor();
		}
	}

	@Override
	public void mouseMoved(T tool, MouseEvent e) {
		d_current.mouseMoved(tool, e);
	}

	@Override
	public void mouseEntered(T tool, MouseEvent e) {
		d_current.mouseEntered(tool, e);
	}

	@Override
	public void mouseExited(T tool, MouseEvent e) {
		d_current.mouseExited(tool, e);
	}

	@Override
	public void keyPressed(T tool, KeyEvent e) {
		d_current.keyPressed(tool, e);
	}

	@Override
	public void keyReleased(T tool, KeyEvent e) {
		d_current.keyReleased(tool, e);
	}
}
