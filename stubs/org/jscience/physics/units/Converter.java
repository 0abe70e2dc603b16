// Stand-in for the old JScience units API: converts values between two units (JScience 4.3 does the work).
package org.jscience.physics.units;

public class Converter {
	private final javax.measure.converter.UnitConverter d_converter;

	Converter(javax.measure.converter.UnitConverter converter) {
		d_converter = converter;
	}

	public double convert(double value) {
		return d_converter.convert(value);
	}
}
