package merlin.data;

/**
 * An object with a name the user can read and change.
 */
public interface INamed
{
	/**
	 * May be a made-up name when none was set, as in Floor.
	 */
	public String getName();

	public void setName(String name);
}
