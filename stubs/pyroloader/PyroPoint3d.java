// Stand-in for the fire-model loader (pyroloader, the maker's own library): a point.
package pyroloader;

/**
 * A point of loaded geometry. The same corner may be handed out as the same object more than once.
 */
public class PyroPoint3d
{
	public final double x;
	public final double y;
	public final double z;

	public PyroPoint3d(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public String toString()
	{
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
