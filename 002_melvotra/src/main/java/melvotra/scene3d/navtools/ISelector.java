package melvotra.scene3d.navtools;

import java.awt.event.MouseEvent;

/**
 * Selects what lies under the tool's current point, for functions that select on a click.
 */
public interface ISelector<T extends CursorTool> {
	/**
	 * The place selected is the tool's current point; e is the triggering event.
	 */
	public void select(T tool, MouseEvent e);
}
