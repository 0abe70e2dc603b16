package inferno.data2;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Debug values switched off: nothing is stored, so nothing is ever defined and the getters
 * answer null (or the given default). Occupants' dbgProps maps need not exist.
 */
public class NullProps implements IProps
{
	static final long serialVersionUID = 1L;

	public NullProps() {}

	@Override
	public boolean isNull() { return true; }

	@Override
	public void setDbg(Occupant o, String name, Object val) {}

	@Override
	public boolean isDbgDefined(Occupant o, String name) { return false; }

	@Override
	public Vector3d getDbgV3D(Occupant o, String name) { return null; }

	@Override
	public Point3d getDbgP3D(Occupant o, String name) { return null; }

	/** NaN, as no value is ever defined. */
	@Override
	public double getDbgDouble(Occupant o, String name) { return Double.NaN; }

	@Override
	public Integer getDbgInt(Occupant o, String name) { return null; }

	@Override
	public int getDbgInt(Occupant o, String name, int defV) { return defV; }

	@Override
	public Boolean getDbgBool(Occupant o, String name) { return null; }

	@Override
	public void resetDbg(Occupant o) {}
}
