/*
 * Stores debug values per occupant in that occupant's dbgProps map, and every read and write locks
 * on the map so threads can share it. The typed getters cast whatever object is stored under the
 * name; the vector and point getters return copies.
 */
package inferno.data2;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

@SuppressWarnings("deprecation")
public class Props implements IProps
{
	static final long serialVersionUID = 1L;

	public Props() {}

	@Override
	public boolean isNull() { return false; }

	@Override
	public void setDbg(Occupant o, String name, Object val)
	{
		// Precondition: o.dbgProps must already refer to a map, because each method here locks on
		// it before touching it.
		synchronized (o.dbgProps) {
			o.dbgProps.put(name, val);
		}
	}

	@Override
	public boolean isDbgDefined(Occupant o, String name) {
		synchronized (o.dbgProps) {
			return o.dbgProps.containsKey(name);
		}
	}

	@Override
	public Vector3d getDbgV3D (Occupant o, String name)
	{
		synchronized (o.dbgProps)
		{
			Vector3d v = (Vector3d)o.dbgProps.get(name);
			// Returns a copy, so callers cannot change the stored vector.
			return (v==null)?null:new Vector3d(v);
		}
	}

	@Override
	public Point3d getDbgP3D (Occupant o, String name)
	{
		synchronized (o.dbgProps)
		{
			Point3d v = (Point3d)o.dbgProps.get(name);
			return (v==null)?null:new Point3d(v);
		}
	}

	@Override
	public double getDbgDouble (Occupant o, String name)
	{
		synchronized (o.dbgProps)
		{
			Double v = (Double)o.dbgProps.get(name);
			// Unboxing throws NullPointerException when the name is absent, whereas the Integer
			// and Boolean getters return null.
			return v;
		}
	}

	@Override
	public Integer getDbgInt(Occupant o, String name)
	{
		synchronized (o.dbgProps)
		{
			Integer i = (Integer)o.dbgProps.get(name);
			return i;
		}
	}

	@Override
	public int getDbgInt(Occupant o, String name, int defV)
	{
		synchronized (o.dbgProps)
		{
			// The nested getDbgInt call takes the same monitor again, which Java allows; for
			// example, an absent name with defV 5 returns 5.
			Integer i = getDbgInt(o,name);
			return (i==null)?defV:i;
		}
	}

	@Override
	public Boolean getDbgBool(Occupant o, String name)
	{
		synchronized (o.dbgProps)
		{
			return (Boolean)o.dbgProps.get(name);
		}
	}

	@Override
	public void resetDbg(Occupant o)
	{
		synchronized (o.dbgProps)
		{
			o.dbgProps.clear();
		}
	}

}
