package melvotra.units;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import melvotra.util.Global;

/**
 * An immutable 3D point (or vector) whose three coordinates share one unit.
 */
public class UnitPoint3D implements Serializable {
	
	static final long serialVersionUID = 1L;
	
	private final double d_x;
	private final double d_y;
	private final double d_z;
	private final Unit d_unit;
	
	//-------------------------------------------------------------------------
	// Constructors
	//-------------------------------------------------------------------------
	
	public UnitPoint3D(double x, double y, double z, Unit unit) {
		d_x = x;
		d_y = y;
		d_z = z;
		// A null unit becomes Unit.ONE, so d_unit is never null and equals, hashCode and convert
		// can call it directly.
		d_unit = unit != null ? unit : Unit.ONE;
	}
	
	/** The point p, whose coordinates are given in the unit. */
	public UnitPoint3D(Tuple3d p, Unit unit) {
		this(p.x, p.y, p.z, unit);
	}
	
	/** The point of the three coordinates, in the unit of x (y and z are converted to it). */
	public UnitPoint3D(UnitDouble x, UnitDouble y, UnitDouble z) {
		// The unit of x wins, and y and z must be convertible to it. For example, x = 1 m and y =
		// 50 cm store y as 0.5.
		this(x.getValueNoUnit(), y.getValue(x.getUnit()), z.getValue(x.getUnit()), x.getUnit());
	}
	
	//-------------------------------------------------------------------------
	// Conversions
	//-------------------------------------------------------------------------
	
	/** @return the point p, given in fromUnit, as a UnitPoint3D in toUnit. */
	public static UnitPoint3D convert(Tuple3d p, Unit fromUnit, Unit toUnit) {
		return new UnitPoint3D(UnitDouble.convert(p.x, fromUnit, toUnit), UnitDouble.convert(p.y, fromUnit, toUnit),
			UnitDouble.convert(p.z, fromUnit, toUnit), toUnit);
	}
	
	/** @return this point expressed in the given unit. */
	public UnitPoint3D convert(Unit unit) {
		// Returning this uncopied is possible because the point is immutable.
		if (unit.equals(d_unit))
			return this;
		return convert(new Point3d(d_x, d_y, d_z), d_unit, unit);
	}
	
	/** @return the coordinates converted to the given unit. */
	public Point3d getPoint3dValue(Unit unit) {
		return new Point3d(UnitDouble.convert(d_x, d_unit, unit), UnitDouble.convert(d_y, d_unit, unit),
			UnitDouble.convert(d_z, d_unit, unit));
	}
	
	/** @return the coordinates converted to the given unit, as a vector (for a point used as a move). */
	public Vector3d getVector3dValue(Unit unit) {
		return new Vector3d(getPoint3dValue(unit));
	}
	
	//-------------------------------------------------------------------------
	// Accessors
	//-------------------------------------------------------------------------
	
	public Unit getUnit() {
		return d_unit;
	}
	
	/** @return x in the point's unit. */
	public double x() {
		return d_x;
	}
	
	/** @return y in the point's unit. */
	public double y() {
		return d_y;
	}
	
	/** @return z in the point's unit. */
	public double z() {
		return d_z;
	}
	
	public UnitDouble xu() {
		return new UnitDouble(d_x, d_unit);
	}
	
	public UnitDouble yu() {
		return new UnitDouble(d_y, d_unit);
	}
	
	public UnitDouble zu() {
		return new UnitDouble(d_z, d_unit);
	}
	
	//-------------------------------------------------------------------------
	// Arithmetic (results are in this point's unit)
	//-------------------------------------------------------------------------
	
	/** @return this + p, in this point's unit. */
	public UnitPoint3D add(UnitPoint3D p) {
		// p is converted to this unit first, so 1 m + 50 cm gives 1.5 m. The result always has
		// this point's unit, whatever p's unit is.
		Point3d o = p.getPoint3dValue(d_unit);
		return new UnitPoint3D(d_x + o.x, d_y + o.y, d_z + o.z, d_unit);
	}
	
	/** @return this - p, in this point's unit. */
	public UnitPoint3D sub(UnitPoint3D p) {
		Point3d o = p.getPoint3dValue(d_unit);
		return new UnitPoint3D(d_x - o.x, d_y - o.y, d_z - o.z, d_unit);
	}
	
	//-------------------------------------------------------------------------
	// Object
	//-------------------------------------------------------------------------
	
	/** Equal if the units and the coordinates are the same. */
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof UnitPoint3D))
			return false;
		UnitPoint3D p = (UnitPoint3D) o;
		// Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, which matches
		// doubleToLongBits in hashCode. The same position in other units, such as 1 m and 100 cm,
		// is not equal.
		return Double.compare(d_x, p.d_x) == 0 && Double.compare(d_y, p.d_y) == 0
			&& Double.compare(d_z, p.d_z) == 0 && d_unit.equals(p.d_unit);
	}
	
	public int hashCode() {
		long bits = Double.doubleToLongBits(d_x);
		bits = bits * 31 + Double.doubleToLongBits(d_y);
		bits = bits * 31 + Double.doubleToLongBits(d_z);
		// The 64-bit mix of the three coordinates is folded to 32 bits before the unit's hashcode
		// is added.
		return (int) (bits ^ (bits >>> 32)) * 31 + d_unit.hashCode();
	}
	
	/** @return e.g. "(1.0, 2.0, 0.0) m". */
	public String toString() {
		return "(" + Global.format(d_x) + ", " + Global.format(d_y) + ", " + Global.format(d_z) + ") " + d_unit;
	}
}
