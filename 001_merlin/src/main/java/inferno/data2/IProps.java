package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Per-occupant debug values that the steering code records for the debug window. Props keeps
 * them in each occupant's dbgProps map; NullProps, used while no window shows, keeps nothing.
 */
public interface IProps extends Serializable
{
	/** true when no values are kept, so callers can skip building them. */
	public boolean isNull();

	/**
	 * Props stores val under name in o's dbgProps map; NullProps drops it.
	 */
	public void setDbg(Occupant o, String name, Object val);

	public boolean isDbgDefined(Occupant o, String name);

	public Vector3d getDbgV3D(Occupant o, String name);

	public Point3d getDbgP3D(Occupant o, String name);

	public double getDbgDouble(Occupant o, String name);

	public Integer getDbgInt(Occupant o, String name);

	/**
	 * Gives defV when name is not defined, so callers need no null check.
	 */
	public int getDbgInt(Occupant o, String name, int defV);

	public Boolean getDbgBool(Occupant o, String name);

	public void resetDbg(Occupant o);
}
