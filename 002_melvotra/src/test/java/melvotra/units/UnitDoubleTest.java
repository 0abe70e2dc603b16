/*
 * Checks UnitDouble against known conversion factors, chiefly 1 ft = 0.3048 m, and the rules built
 * on them. Sums and differences keep the left operand's unit. compareTo and epsilonEquals compare
 * across units, while equals needs the same unit and number. Text and Java serialization
 * round-trip a value with its unit. UnitPoint3D converts and adds per coordinate, and UnitDoubleVR
 * checks and clamps in the value's own unit. PERS is a dimensionless unit named "pers", used as
 * the occupant in area-per-occupant units, and roundTrip writes an object through
 * ObjectOutputStream to a byte array and reads it back.
 */
package melvotra.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.Test;

import melvotra.util.DoubleVR;
import melvotra.util.Global;

/**
 * Conversion of values between the SI and English (US) units the program's unit systems use, the
 * arithmetic and comparison rules of UnitDouble, and the unit ranges and points built on it.
 */
public class UnitDoubleTest {
	
	private static final double EPS = 1e-9;
	
	/**
	 * An alternate of Unit.ONE is a distinct unit, so m²/pers differs from m² yet stays compatible
	 * with ft²/pers.
	 */
	private static final Unit PERS = Unit.ONE.alternate("pers");
	
	@Test
	public void testLengthConversion() {
		assertEquals(0.3048, new UnitDouble(1, NonSI.FOOT).getValue(SI.METER), EPS);
		assertEquals(1.0, new UnitDouble(0.3048, SI.METER).getValue(NonSI.FOOT), EPS);
		assertEquals(12.0, new UnitDouble(1, NonSI.FOOT).getValue(NonSI.INCH), EPS);
		assertEquals(2.54, new UnitDouble(1, NonSI.INCH).getValue(SI.CENTI(SI.METER)), EPS);
		assertEquals(3.0, new UnitDouble(1, NonSI.YARD).getValue(NonSI.FOOT), EPS);
		assertEquals(1000.0, UnitDouble.convert(1, SI.KILO(SI.METER), SI.METER), EPS);
		// Converting to the same unit must give the number back exactly, hence a delta of 0.
		assertEquals(5.0, UnitDouble.convert(5, SI.METER, SI.METER), 0);
	}
	
	@Test
	public void testDerivedUnitConversion() {
		// area, velocity, acceleration and area per occupant, as in the SI and English systems
		assertEquals(1 / (0.3048 * 0.3048), new UnitDouble(1, SI.METER.pow(2)).getValue(NonSI.FOOT.pow(2)), 1e-6);
		assertEquals(1 / 0.3048, new UnitDouble(1, SI.METER.divide(SI.SECOND)).getValue(NonSI.FOOT.divide(SI.SECOND)), EPS);
		assertEquals(0.3048, new UnitDouble(1, NonSI.FOOT.divide(SI.SECOND.pow(2))).getValue(SI.METER.divide(SI.SECOND.pow(2))), EPS);
		Unit m2PerOcc = SI.METER.pow(2).divide(PERS);
		Unit ft2PerOcc = NonSI.FOOT.pow(2).divide(PERS);
		// The per-occupant part cancels, leaving the same 10.7639104 ft² per m².
		assertEquals(10.7639104, new UnitDouble(1, m2PerOcc).getValue(ft2PerOcc), 1e-6);
		// 90° is π/2 rad.
		assertEquals(Math.PI / 2, new UnitDouble(90, NonSI.DEGREE_ANGLE).getValue(SI.RADIAN), EPS);
	}
	
	@Test
	public void testCompatibility() {
		assertTrue(UnitDouble.areCompatible(SI.METER, NonSI.FOOT));
		assertTrue(UnitDouble.areCompatible(SI.METER.pow(2).divide(PERS), NonSI.FOOT.pow(2).divide(PERS)));
		assertFalse(UnitDouble.areCompatible(SI.METER, SI.SECOND));
		assertFalse(UnitDouble.areCompatible(SI.METER.pow(2), NonSI.FOOT));
		// A null unit gives false rather than an error.
		assertFalse(UnitDouble.areCompatible(SI.METER, null));
	}
	
	@Test
	public void testFromAndConvert() {
		// from converts 0.3048 m into the target unit, giving 1 ft.
		UnitDouble ud = UnitDouble.from(0.3048, SI.METER, NonSI.FOOT);
		assertEquals(NonSI.FOOT, ud.getUnit());
		assertEquals(1.0, ud.getValueNoUnit(), EPS);
		UnitDouble in = new UnitDouble(2, NonSI.FOOT).convert(NonSI.INCH);
		assertEquals(NonSI.INCH, in.getUnit());
		assertEquals(24.0, in.getValueNoUnit(), EPS);
		UnitDouble same = new UnitDouble(2, NonSI.FOOT);
		// Converting to its own unit returns the same object.
		assertSame(same, same.convert(NonSI.FOOT));
		// a compatible unit converts, another unit takes the number as it is
		assertEquals(24.0, same.reinterpret(NonSI.INCH).getValueNoUnit(), EPS);
		// SECOND is not a length, so 2 ft becomes 2 s with the number untouched.
		assertEquals(2.0, same.reinterpret(SI.SECOND).getValueNoUnit(), 0);
		assertEquals(SI.SECOND, same.reinterpret(SI.SECOND).getUnit());
	}
	
	@Test
	public void testArithmeticKeepsFirstUnit() {
		UnitDouble m = new UnitDouble(1, SI.METER);
		UnitDouble ft = new UnitDouble(1, NonSI.FOOT);
		assertEquals(SI.METER, m.add(ft).getUnit());
		// 1 m + 1 ft = 1 + 0.3048 = 1.3048 m; the difference below is 1 − 0.3048 = 0.6952.
		assertEquals(1.3048, m.add(ft).getValueNoUnit(), EPS);
		assertEquals(0.6952, m.sub(ft).getValueNoUnit(), EPS);
		assertEquals(NonSI.FOOT, ft.sub(m).getUnit());
		// In feet: 1 − 1 / 0.3048 ≈ −2.28; diff gives the same amount positive, 1 / 0.3048 − 1.
		assertEquals(1 - 1 / 0.3048, ft.sub(m).getValueNoUnit(), EPS);
		assertEquals(1 / 0.3048 - 1, ft.diff(m).getValueNoUnit(), EPS);
		assertEquals(-1.0, m.negate().getValueNoUnit(), 0);
		assertEquals(1.0, m.negate().abs().getValueNoUnit(), 0);
		// a fraction of a range: 0.25 of (6 - 2) plus 2
		UnitDouble min = new UnitDouble(2, SI.METER);
		UnitDouble max = new UnitDouble(6, SI.METER);
		assertEquals(3.0, new UnitDouble(0.25, SI.METER).mul(max.sub(min)).add(min).getValueNoUnit(), EPS);
	}
	
	@Test
	public void testComparison() {
		UnitDouble m = new UnitDouble(1, SI.METER);
		// 1 m is about 3.28 ft, so it lies between 3 ft and 4 ft.
		assertTrue(m.compareTo(new UnitDouble(3, NonSI.FOOT)) > 0);
		assertTrue(m.compareTo(new UnitDouble(4, NonSI.FOOT)) < 0);
		// 12 in and 1 ft compare as equal, though equals below tells them apart.
		assertEquals(0, new UnitDouble(12, NonSI.INCH).compareTo(new UnitDouble(1, NonSI.FOOT)));
		assertTrue(new UnitDouble(1, NonSI.FOOT).epsilonEquals(new UnitDouble(0.3048, SI.METER), 1e-9));
		// 0.3048 m and 0.3 m differ by 0.0048, far more than 1e-6.
		assertFalse(new UnitDouble(1, NonSI.FOOT).epsilonEquals(new UnitDouble(0.3, SI.METER), 1e-6));
		// equality asks for the same unit and value
		assertEquals(new UnitDouble(2, SI.SECOND), new UnitDouble(2, SI.SECOND));
		assertEquals(new UnitDouble(2, SI.SECOND).hashCode(), new UnitDouble(2, SI.SECOND).hashCode());
		assertNotEquals(new UnitDouble(12, NonSI.INCH), new UnitDouble(1, NonSI.FOOT));
		// maxValue in metres stays above even 1e300 ft, and maxNegValue below −1e300 ft.
		assertTrue(UnitDouble.maxValue(SI.METER).compareTo(new UnitDouble(1e300, NonSI.FOOT)) > 0);
		assertTrue(UnitDouble.maxNegValue(SI.METER).compareTo(new UnitDouble(-1e300, NonSI.FOOT)) < 0);
		assertTrue(new UnitDouble(Double.POSITIVE_INFINITY, SI.METER).isInfinite());
	}
	
	@Test
	public void testTextRoundTrip() throws Exception {
		UnitDouble ud = new UnitDouble(3.5, NonSI.FOOT);
		// toString must give text that parseUnitDouble reads back to an equal value, the compound
		// unit included.
		assertEquals(ud, Global.parseUnitDouble(ud.toString()));
		UnitDouble occ = new UnitDouble(2.5, SI.METER.pow(2).divide(PERS));
		assertEquals(occ, Global.parseUnitDouble(occ.toString()));
	}
	
	@Test
	public void testSerialization() throws Exception {
		UnitDouble ud = new UnitDouble(2.5, NonSI.FOOT.pow(2).divide(PERS));
		UnitPoint3D pt = new UnitPoint3D(1, 2, 3, NonSI.FOOT);
		Object[] read = (Object[]) roundTrip(new Object[] { ud, pt });
		assertEquals(ud, read[0]);
		assertEquals(pt, read[1]);
		// After reading, the compound unit must still convert to the same metric value.
		assertEquals(ud.getValue(SI.METER.pow(2).divide(PERS)), ((UnitDouble) read[0]).getValue(SI.METER.pow(2).divide(PERS)), EPS);
	}
	
	@Test
	public void testUnitPoint3D() {
		// p takes its first coordinate's unit, metres, so 100 cm becomes 1 and 1 ft becomes
		// 0.3048.
		UnitPoint3D p = new UnitPoint3D(new UnitDouble(1, SI.METER), new UnitDouble(100, SI.CENTI(SI.METER)),
			new UnitDouble(1, NonSI.FOOT));
		assertEquals(SI.METER, p.getUnit());
		assertEquals(new Point3d(1, 1, 0.3048), p.getPoint3dValue(SI.METER));
		UnitPoint3D ft = p.convert(NonSI.FOOT);
		assertEquals(1.0, ft.z(), EPS);
		// xu gives x with its unit: 1 m is 1 / 0.3048 ft.
		assertEquals(1 / 0.3048, ft.xu().getValueNoUnit(), EPS);
		// q is (0.3048 m, 0, 0) expressed in feet, so its x is 1.
		UnitPoint3D q = UnitPoint3D.convert(new Point3d(0.3048, 0, 0), SI.METER, NonSI.FOOT);
		assertEquals(1.0, q.x(), EPS);
		// The difference keeps p's metres, 1 − 0.3048 on x, and adding q back restores 1.
		UnitPoint3D d = p.sub(q);
		assertEquals(SI.METER, d.getUnit());
		assertEquals(1 - 0.3048, d.x(), EPS);
		assertEquals(1.0, d.add(q).x(), EPS);
	}
	
	@Test
	public void testValueRange() {
		UnitDoubleVR vr = UnitDoubleVR.above(0.0, SI.METER, false);
		assertTrue(vr.checkValue(new UnitDouble(1, NonSI.FOOT)));
		// With the bound exclusive, 0 is not above 0.
		assertFalse(vr.checkValue(new UnitDouble(0, NonSI.FOOT)));
		// Clamping −1 ft keeps feet and lands on a value the range accepts.
		UnitDouble clamped = vr.clampValue(new UnitDouble(-1, NonSI.FOOT));
		assertEquals(NonSI.FOOT, clamped.getUnit());
		assertTrue(vr.checkValue(clamped));
		UnitDoubleVR between = UnitDoubleVR.from(DoubleVR.between(1, 5, true, true), SI.METER);
		// Below the range clamps to 1 m; 100 ft, that is 30.48 m, clamps to 5 m.
		assertEquals(new UnitDouble(1, SI.METER), between.clampValue(new UnitDouble(0, SI.METER)));
		assertEquals(5.0, between.clampValue(new UnitDouble(100, NonSI.FOOT)).getValue(SI.METER), EPS);
		assertTrue(UnitDoubleVR.unbounded().checkValue(new UnitDouble(-1e9, SI.SECOND)));
		// The range 1 to 1 with both ends open holds no value, so clamping returns null.
		assertNull(UnitDoubleVR.from(DoubleVR.between(1, 1, false, false), SI.METER).clampValue(new UnitDouble(1, SI.METER)));
	}
	
	private static Object roundTrip(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(o);
		out.close();
		// toByteArray hands the reader a copy of the written bytes, and deserialization builds new
		// objects from it.
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}
}
