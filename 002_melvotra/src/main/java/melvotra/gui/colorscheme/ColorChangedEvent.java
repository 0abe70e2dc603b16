package melvotra.gui.colorscheme;

/**
 * Sent by a ColorMgr when its colours change (scheme switched, removed or a colour edited).
 */
public class ColorChangedEvent
{
	/**
	 * The event holds no data; listeners must look up the current colours themselves.
	 */
	public ColorChangedEvent()
	{
	}
}
