package melvotra.gui.colorscheme;

/**
 * Listener of a ColorMgr's colour changes.
 */
public interface ColorChangedListener
{
	/**
	 * Called for every change, with no detail of which colour changed.
	 */
	public void colorChanged(ColorChangedEvent event);
}
