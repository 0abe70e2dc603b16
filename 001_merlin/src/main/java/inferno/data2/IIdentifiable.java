package inferno.data2;

/**
 * An object with a small non-negative integer id, unique among the objects of its kind; IdSet
 * keys its members by it.
 */
public interface IIdentifiable
{
	/**
	 * Keep it unchanged while the object lives, as IdSet keys its members by it.
	 */
	public int getId();
}
