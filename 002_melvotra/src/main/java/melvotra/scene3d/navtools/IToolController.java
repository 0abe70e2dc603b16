package melvotra.scene3d.navtools;

import java.awt.Component;

import org.jscience.physics.units.Unit;

import melvotra.gui.guiStatusMessage;
import melvotra.gui.colorscheme.ColorMgr;

/**
 * What a {@link CursorTool} needs from the view that owns it.
 */
public interface IToolController {
	/**
	 * The colour scheme of the view the tool belongs to.
	 */
	public ColorMgr getColors();

	/** The component the tool's events come from and its cursor is shown on. */
	public Component getRenderComp();

	/** Where status text goes, or null. */
	public guiStatusMessage getStatusMessage();

	/** Index 0 is the unit of model values, index 1 the unit to show them in. */
	public Unit[] getLengthUnits();
}
