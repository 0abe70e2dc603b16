package melvotra.gui;

/**
 * An operation whose progress can be shown: current steps done out of a total.
 */
public interface Trackable
{
	/** Total number of steps */
	public int getTotal();

	/** Steps done so far */
	public int getCurrent();
}
