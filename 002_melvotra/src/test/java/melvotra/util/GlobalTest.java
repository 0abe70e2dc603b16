/*
 * Exercises the static number formatters of Global: format, formatFixedWidth, formatSci and
 * formatFloat. Some tests assert exact strings for known cases. Others feed thousands of signed
 * values from a seeded Random across wide exponent ranges, and check that each result has exactly
 * the requested width and parses back within a relative-error bound. The evalLength and evalValue
 * helpers hold the shared checks. The print-only tests write their output to the console for
 * inspection by eye and fail only if a formatter throws.
 */
package melvotra.util;

import java.util.Random;

import junit.framework.TestCase;

public class GlobalTest extends TestCase {

	//---------------------------------------------------------------------------
	// "General" tests
	//---------------------------------------------------------------------------

	public void testFormat0() {
		// The only one of the "general" tests with an assertion: zero must print as "0.0".
		String s;

		s = Global.format(0.0);
		assertEquals("0.0", s);
	}

	//---------------------------------------------------------------------------

	public void testFormat1() {
		String s;

		// No assertions here, so the test passes unless format throws. It prints each decade from
		// 1 up to 1e7 and then from 1 down to 1e-7, so the point where the output changes style
		// can be read off the console.
		s = Global.format(1.0);  System.out.println(s);
		s = Global.format(10.0);  System.out.println(s);
		s = Global.format(100.0);  System.out.println(s);
		s = Global.format(1000.0);  System.out.println(s);
		s = Global.format(10000.0);  System.out.println(s);
		s = Global.format(100000.0);  System.out.println(s);
		s = Global.format(1e6);  System.out.println(s);
		s = Global.format(1e7);  System.out.println(s);

		System.out.println();
		s = Global.format(1.0);  System.out.println(s);
		s = Global.format(0.1);  System.out.println(s);
		s = Global.format(0.01);  System.out.println(s);
		s = Global.format(0.001);  System.out.println(s);
		s = Global.format(0.0001);  System.out.println(s);
		s = Global.format(1e-5);  System.out.println(s);
		s = Global.format(1e-6);  System.out.println(s);
		s = Global.format(1e-7);  System.out.println(s);
	}

	//---------------------------------------------------------------------------

	public void testFormat2() {
		String s;

		// Same decades as testFormat1 but with a leading digit of 2, so mantissas other than 1 are
		// shown at each magnitude.
		s = Global.format(2.0);  System.out.println(s);
		s = Global.format(20.0);  System.out.println(s);
		s = Global.format(200.0);  System.out.println(s);
		s = Global.format(2000.0);  System.out.println(s);
		s = Global.format(20000.0);  System.out.println(s);
		s = Global.format(200000.0);  System.out.println(s);
		s = Global.format(2e6);  System.out.println(s);
		s = Global.format(2e7);  System.out.println(s);

		System.out.println();
		s = Global.format(2.0);  System.out.println(s);
		s = Global.format(0.2);  System.out.println(s);
		s = Global.format(0.02);  System.out.println(s);
		s = Global.format(0.002);  System.out.println(s);
		s = Global.format(0.0002);  System.out.println(s);
		s = Global.format(2e-5);  System.out.println(s);
		s = Global.format(2e-6);  System.out.println(s);
		s = Global.format(2e-7);  System.out.println(s);
	}

	//---------------------------------------------------------------------------

	public void testFormat6() {
		String s;

		// Steps between 2e-6 and 6e-6 to show how small values with differing leading digits are
		// rendered; print-only.
		s = Global.format(2e-6);  System.out.println(s);
		s = Global.format(2.1e-6);  System.out.println(s);
		s = Global.format(2.2e-6);  System.out.println(s);
		s = Global.format(2.3e-6);  System.out.println(s);
		s = Global.format(3e-6);  System.out.println(s);
		s = Global.format(4e-6);  System.out.println(s);
		s = Global.format(5e-6);  System.out.println(s);
		s = Global.format(6e-6);  System.out.println(s);
	}

	//---------------------------------------------------------------------------
	// Regression tests
	//---------------------------------------------------------------------------

	public void test_fixedWidthRoundingError() {
		String s;

		// 99.999 rounds up to 100.0, which carries into an extra integer digit, yet the result
		// must still fill exactly 5 characters.
		s = Global.formatFixedWidth(99.999, 5);
		assertEquals("100.0", s);

		// The mantissa 9.99 rounds to 10, so the exponent must step from 15 to 16, giving
		// "1.0E16", exactly 6 characters.
		s = Global.formatSci(9.99e15, 6);
		assertEquals("1.0E16", s);
	}

	//---------------------------------------------------------------------------

	public void test_negativeZero() {
		String s;

		// Negative zero must print without a minus sign; the fixed-width form is padded on the
		// left with two spaces to reach width 5.
		s = Global.formatFixedWidth(-0.0, 5);
		assertEquals("  0.0", s);

		s = Global.format(-0.0);
		assertEquals("0.0", s);
	}

	//---------------------------------------------------------------------------
	// Testing utilities
	//---------------------------------------------------------------------------

	private void evalValue(double n, int length, String result) {
		// Infinity and NaN cannot be compared numerically, so they get no value check, only length
		// checks elsewhere.
		if( Double.isInfinite(n) || Double.isNaN(n) )
			return;

		// The allowed drift is one tenth of the value, e.g. n=1000 allows 900..1100. For n=0 the
		// tolerance is 0, so the parsed result must equal zero exactly.
		double tol = Math.abs(n/10);
		double parseVal = Double.parseDouble(result);
		// assertEquals is reached only when the error already exceeds tol, so it always fails
		// here, after the diagnostics are printed.
		if( tol < Math.abs(n - parseVal) ) {
			System.out.printf("Error on n=%s, length=%s%n", n, length);
			System.out.printf("%s%n", result);
			assertEquals(n, parseVal, tol);
		}
	}

	private void evalLength(double n, int length, String result) {
		// The ruler line is printed above the result so any misaligned column can be spotted when
		// a length is wrong.
		if( result.length() != length ) {
			System.out.printf("Error on n=%s, length=%s%n", n, length);
			System.out.printf("1...5....0....5....0%n");
			System.out.printf("%s%n", result);
			assertEquals(length, result.length());
		}
	}

	private void evalAgainstAllThreeMethodsEx(double n, int... lengths) {
		// All three formatters get the length check, but only formatFixedWidth output is parsed
		// back and checked for value.
		for( int len : lengths ) {
			evalLength(n, len, Global.formatFloat(n, len));
			evalLength(n, len, Global.formatSci(n, len));
			evalLength(n, len, Global.formatFixedWidth(n, len));
			evalValue(n, len, Global.formatFixedWidth(n, len));
		}
	}

	private void evalAgainstAllThreeMethods(double n, int... lengths) {
		// Length-only variant, used for the extreme values. For these a value check is skipped
		// outright or not meaningful: Double.MIN_VALUE/10 underflows to 0, which would give a zero
		// tolerance.
		for( int len : lengths ) {
			evalLength(n, len, Global.formatFloat(n, len));
			evalLength(n, len, Global.formatSci(n, len));
			evalLength(n, len, Global.formatFixedWidth(n, len));
		}
	}

	//---------------------------------------------------------------------------
	// Monster method should be tested against F, E and G methods
	//---------------------------------------------------------------------------

	/** A somewhat dodgy test, checks the length always matches and the value doesn't change by more than an additional 1/10th. */
	public void test_doStrangeValuesCrash() {
		// Each value is formatted at widths 8, 10 and 15 by every formatter.
		int[] lengths = new int[] {8, 10, 15};

		evalAgainstAllThreeMethodsEx(-0.0, lengths);
		evalAgainstAllThreeMethodsEx(0.0, lengths);
		evalAgainstAllThreeMethodsEx(1.0, lengths);
		evalAgainstAllThreeMethodsEx(-1.0, lengths);
		// The extremes and non-finite values get only the length check.
		evalAgainstAllThreeMethods(Double.MAX_VALUE, lengths);
		evalAgainstAllThreeMethods(-Double.MAX_VALUE, lengths);
		evalAgainstAllThreeMethods(Double.MIN_VALUE, lengths);
		evalAgainstAllThreeMethods(-Double.MIN_VALUE, lengths);
		evalAgainstAllThreeMethods(Double.POSITIVE_INFINITY, lengths);
		evalAgainstAllThreeMethods(Double.NEGATIVE_INFINITY, lengths);
		evalAgainstAllThreeMethods(Double.NaN, lengths);

		// i runs 0..34, so magnitudes reach from 1 up to 1e34 and from 1 down to 1e-34, each in
		// both signs.
		for( int i = 0; i < 35; ++i ) {
			double n;

			n = 1.0*Math.pow(10, i);
			evalAgainstAllThreeMethodsEx(n, lengths);
			n = -1.0*Math.pow(10, i);
			evalAgainstAllThreeMethodsEx(n, lengths);

			n = 1.0*Math.pow(10, -i);
			evalAgainstAllThreeMethodsEx(n, lengths);
			n = -1.0*Math.pow(10, -i);
			evalAgainstAllThreeMethodsEx(n, lengths);

			// Values just below a power of ten, e.g. i=2 gives 99.99 and -99.99. They test
			// rounding that could carry into an extra digit.
			n = 1.0*Math.pow(10, i) - .01;
			evalAgainstAllThreeMethodsEx(n, lengths);
			n = -1.0*Math.pow(10, i) + .01;
			evalAgainstAllThreeMethodsEx(n, lengths);

			// Shrinks the value by 1%: for i=2, 0.01 becomes 0.0099. For the negative line, -0.01
			// minus -0.0001 gives -0.0099.
			n = 1.0*Math.pow(10, -i);  n -= n/100;
			evalAgainstAllThreeMethodsEx(n, lengths);
			n = -1.0*Math.pow(10, -i);  n -= n/100;
			evalAgainstAllThreeMethodsEx(n, lengths);
		}
	}

	//---------------------------------------------------------------------------
	// Formatter tests
	//---------------------------------------------------------------------------

	public void test_printSciFormat10Digit() {
		double n0, n1;
		Random r;
		double relErr, maxErr, maxRelErr;
		int testSetSize, exp;
		int exponentMin, exponentMax;
		String s10;
		int length;

		// Set up
		r = new Random(1);
		// Seed 1 makes every run draw the same sequence. Exponents run from -64 to 63, since the
		// loop stops before exponentMax.
		testSetSize = 1000;
		exponentMin = -64;
		exponentMax = 64;
		maxRelErr = 0.001;
		length = 10;

		// Test canonical
		Global.formatSci(0.0, length);
		// The results of these canonical calls are discarded; they pass as long as formatSci does
		// not throw on zero, extremes, infinities or NaN.
		Global.formatSci(1.0, length);
		Global.formatSci(-1.0, length);
		Global.formatSci(Double.MAX_VALUE, length);
		Global.formatSci(-Double.MAX_VALUE, length);
		Global.formatSci(Double.MIN_VALUE, length);
		Global.formatSci(-Double.MIN_VALUE, length);
		Global.formatSci(Double.POSITIVE_INFINITY, length);
		Global.formatSci(Double.NEGATIVE_INFINITY, length);
		Global.formatSci(Double.NaN, length);

		// Test specific exponents
		for( exp = exponentMin; exp < exponentMax; ++exp ) {
			maxErr = 0.0;

			for( int i = 0; i < testSetSize; ++i ) {
				// Random double between -10^exp and 10^exp
				n0 = r.nextDouble();
				n0 *= r.nextBoolean() ? 1 : -1;
				n0 *= Math.pow(10, exp);

				// Monster formatter
				s10 = Global.formatSci(n0, length);
				// Every result must fill the requested width exactly, with no more and no fewer
				// characters.
				assertEquals(length, s10.length());

				n1 = Double.parseDouble(s10);
				// Relative error of the round trip. For example, n0=1234.5678 parsed back as
				// 1234.568 gives about 1.8e-7, well under 0.001.
				relErr = Math.abs( (n1 - n0)/n0 );
				maxErr = Math.max(maxErr, relErr);

				// The failing sample is printed before the assertion, so it is visible even though
				// the test stops at that point.
				if( relErr > maxRelErr )
					System.out.printf("exp=%d, n0=%g, n1=%s, relErr=%g\n", exp, n0, s10, relErr);
				assertTrue("relErr > " + maxRelErr, relErr < maxRelErr);
			}

			// One summary line per exponent, built from the largest error seen over its 1000
			// samples.
			System.out.printf("exp=%d, maxErr=%g%%\n", exp, maxErr/100);
		}
	}

	//---------------------------------------------------------------------------

	public void test_printSciFormat15Digit() {
		double n0, n1;
		Random r;
		double relErr, maxErr, maxRelErr;
		int testSetSize, exp;
		int exponentMin, exponentMax;
		String s15;
		int length;

		// Set up
		r = new Random(1);
		testSetSize = 1000;
		exponentMin = -64;
		exponentMax = 64;
		// Fifteen characters leave room for more mantissa digits, so the bound is tightened from
		// 0.001 to 1e-8. There are no canonical calls in this variant.
		maxRelErr = 1e-8;
		length = 15;

		// Test specific exponents
		for( exp = exponentMin; exp < exponentMax; ++exp ) {
			maxErr = 0.0;

			for( int i = 0; i < testSetSize; ++i ) {
				// Random double between -10^exp and 10^exp
				n0 = r.nextDouble();
				n0 *= r.nextBoolean() ? 1 : -1;
				n0 *= Math.pow(10, exp);

				// Monster formatter
				s15 = Global.formatSci(n0, length);
				assertEquals(length, s15.length());

				n1 = Double.parseDouble(s15);
				relErr = Math.abs( (n1 - n0)/n0 );
				maxErr = Math.max(maxErr, relErr);

				if( relErr > maxRelErr )
					System.out.printf("exp=%d, n0=%g, n1=%s, relErr=%g\n", exp, n0, s15, relErr);
				assertTrue("relErr > " + maxRelErr, relErr < maxRelErr);
			}

			System.out.printf("exp=%d, maxErr=%g%%\n", exp, maxErr/100);
		}
	}

	//---------------------------------------------------------------------------

	public void test_printFloatFormat10Digit() {
		double n0, n1;
		Random r;
		double relErr, maxErr, maxRelErr;
		int testSetSize, exp;
		int exponentMin, exponentMax;
		String s;
		int length;

		// Set up
		r = new Random(1);
		testSetSize = 1000;
		// Plain decimal notation is tested only for exponents -4..5, with a looser 1% bound than
		// the scientific tests.
		exponentMin = -4;
		exponentMax = 6;
		maxRelErr = 0.01;
		length = 10;

		// Test specific exponents
		for( exp = exponentMin; exp < exponentMax; ++exp ) {
			maxErr = 0.0;

			for( int i = 0; i < testSetSize; ++i ) {
				// Random double between -10^exp and 10^exp
				n0 = r.nextDouble();
				// Decrementing i redraws a rejected sample without counting it, so magnitudes stay
				// in [0.1·10^exp, 10^exp); e.g. exp=3 gives values in [100,1000). This also
				// excludes zero.
				if( n0 < 0.1 ) // don't test slightly weird numbers
					--i;
				else {
					n0 *= r.nextBoolean() ? 1 : -1;
					n0 *= Math.pow(10, exp);

					// Monster formatter
					s = Global.formatFloat(n0, length);
					assertEquals(length, s.length());

					n1 = Double.parseDouble(s);
					relErr = Math.abs( (n1 - n0)/n0 );
					maxErr = Math.max(maxErr, relErr);

					if( relErr > maxRelErr )
						System.out.printf("exp=%d, n0=%g, n1=%s, relErr=%g\n", exp, n0, s, relErr);
					assertTrue("relErr > " + maxRelErr, relErr < maxRelErr);
				}
			}

			System.out.printf("exp=%d, maxErr=%g%%\n", exp, maxErr/100);
		}
	}

	public void test_printFloatFormat15Digit() {
		double n0, n1;
		Random r;
		double relErr, maxErr, maxRelErr;
		int testSetSize, exp;
		int exponentMin, exponentMax;
		String s;
		int length;

		// Set up
		r = new Random(1);
		testSetSize = 1000;
		// The wider 15-character field is tested over exponents -8..12 with a 0.1% bound.
		exponentMin = -8;
		exponentMax = 13;
		maxRelErr = 0.001;
		length = 15;

		// Test specific exponents
		for( exp = exponentMin; exp < exponentMax; ++exp ) {
			maxErr = 0.0;

			for( int i = 0; i < testSetSize; ++i ) {
				// Random double between -10^exp and 10^exp
				n0 = r.nextDouble();
				if( n0 < 0.1 ) // don't test slightly weird numbers
					--i;
				else {
					n0 *= r.nextBoolean() ? 1 : -1;
					n0 *= Math.pow(10, exp);

					// Monster formatter
					s = Global.formatFloat(n0, length);
					assertEquals(length, s.length());

					n1 = Double.parseDouble(s);
					relErr = Math.abs( (n1 - n0)/n0 );
					maxErr = Math.max(maxErr, relErr);

					if( relErr > maxRelErr )
						System.out.printf("exp=%d, n0=%g, n1=%s, relErr=%g\n", exp, n0, s, relErr);
					assertTrue("relErr > " + maxRelErr, relErr < maxRelErr);
				}
			}

			System.out.printf("exp=%d, maxErr=%g%%\n", exp, maxErr/100);
		}
	}

	//---------------------------------------------------------------------------

	public void test_print() {
		double n0;
		Random r;
		int testSetSize, exp;
		int exponentMin, exponentMax;
		String s;
		int width;

		// Set up
		r = new Random(1);
		// Only 20 samples per exponent, since each one is printed; the checks cover width only,
		// not value.
		testSetSize = 20;
		exponentMin = -64;
		exponentMax = 64;
		width = 10;

		// Test results
		System.out.println();
		System.out.println("10 Digit Formatter Starting...");
		// Column ruler matching the 10-character width, printed above the results.
		System.out.println("1234567890");

		// Test specific exponents
		for( exp = exponentMin; exp < exponentMax; ++exp ) {
			for( int i = 0; i < testSetSize; ++i ) {
				// Random double between -10^exp and 10^exp
				n0 = r.nextDouble();
				if( n0 < 0.1 ) // don't test slightly weird numbers
					--i;
				else {
					n0 *= r.nextBoolean() ? 1 : -1;
					n0 *= Math.pow(10, exp);

					// Monster method
					s = Global.formatFixedWidth(n0, width);

					// Print
					System.out.print(s + ", " + n0 + "  ");
					// The marker is printed before the assertion, so the offending line shows in
					// the console output.
					System.out.println( s.length() == width ? "" : "<----- ERROR" );
					assertEquals(width, s.length());
				}
			}
		}
	}

	//---------------------------------------------------------------------------

	public static void test_giveEmHellTenDigit() {
		double n0, n1;
		Random r;
		double relErr, maxErr, maxRelErr;
		int testSetSize, exp;
		int exponentMin, exponentMax;
		String s;

		// Set up
		r = new Random(1);
		// Fixed width 10 over all exponents -64..63 with a 0.1% bound. This covers values that
		// fixed-width output must still render within the width.
		testSetSize = 1000;
		exponentMin = -64;
		exponentMax = 64;
		maxRelErr = 0.001;

		// Test results
		System.out.println("Give 'em hell, starting.");

		// Test specific exponents
		for( exp = exponentMin; exp < exponentMax; ++exp ) {
			maxErr = 0.0;

			for( int i = 0; i < testSetSize; ++i ) {
				// Random double between -10^exp and 10^exp
				n0 = r.nextDouble();
				n0 *= r.nextBoolean() ? 1 : -1;

				// Test +/-1
				if( i == 0 ) n0 = 1.0;
				// With the line above, the first two samples of each exponent are replaced by +1
				// and -1, so after scaling exactly ±10^exp is tested; e.g. exp=-3 gives 0.001 and
				// -0.001. The random draws are still consumed, so later samples are unchanged.
				if( i == 1 ) n0 = -1.0;

				n0 *= Math.pow(10, exp);

				// Monster method
				s = Global.formatFixedWidth(n0, 10);

				// Verify error
				n1 = Double.parseDouble(s);
				relErr = Math.abs( (n1 - n0)/n0 );
				maxErr = Math.max(maxErr, relErr);
				if( relErr > maxRelErr )
					System.out.printf("exp=%d, n0=%g, n1=%s, relErr=%g\n", exp, n0, s, relErr);
				assertTrue("relErr > " + maxRelErr, relErr < maxRelErr);
			}

			System.out.printf("exp=%d, maxErr=%g%%\n", exp, maxErr/100);
		}
	}

	//---------------------------------------------------------------------------

	public static void test_giveEmHell() {
		double n0, n1;
		Random r;
		double relErr, maxErr, maxRelErr;
		int testSetSize, exp;
		int exponentMin, exponentMax;
		String s;

		// Set up
		r = new Random(1);
		testSetSize = 1000;
		exponentMin = -64;
		exponentMax = 64;
		// The formatter without a width is held to a much tighter 1e-5 bound than the 10-character
		// fixed-width form.
		maxRelErr = 1e-5;

		// Test results
		System.out.println("Give 'em hell, starting.");

		// Test specific exponents
		for( exp = exponentMin; exp < exponentMax; ++exp ) {
			maxErr = 0.0;

			for( int i = 0; i < testSetSize; ++i ) {
				// Random double between -10^exp and 10^exp
				n0 = r.nextDouble();
				n0 *= r.nextBoolean() ? 1 : -1;

				// Test +/-1
				if( i == 0 ) n0 = 1.0;
				// As in the ten-digit test, the first two samples per exponent become exactly
				// ±10^exp.
				if( i == 1 ) n0 = -1.0;

				n0 *= Math.pow(10, exp);

				// Monster method
				s = Global.format(n0);

				// Verify error
				n1 = Double.parseDouble(s);
				relErr = Math.abs( (n1 - n0)/n0 );
				maxErr = Math.max(maxErr, relErr);
				if( relErr > maxRelErr )
					System.out.printf("exp=%d, n0=%g, n1=%g, relErr=%g\n", exp, n0, n1, relErr);
				assertTrue("relErr > " + maxRelErr, relErr < maxRelErr);
			}

			System.out.printf("exp=%d, maxErr=%g%%\n", exp, maxErr/100);
		}
	}

	//---------------------------------------------------------------------------

	public static void test_printEasyNumbers() {
		System.out.println();
		System.out.println("Print Easy Numbers");
		System.out.println("1***5****0");
		// No assertions: output is only printed under the ruler for inspection. The integer
		// arguments are widened to double.
		System.out.println(Global.formatFixedWidth(0, 10));

		System.out.println(Global.formatFixedWidth(1, 10));
		System.out.println(Global.formatFixedWidth(-1, 10));

		System.out.println(Global.formatFixedWidth(.1, 10));
		System.out.println(Global.formatFixedWidth(-.1, 10));

		// 1.1e-5 and 9e-6 lie on either side of 1e-5, showing how output changes as values cross
		// that magnitude.
		System.out.println(Global.formatFixedWidth(1.1e-5, 10));

		System.out.println(Global.formatFixedWidth(9e-6, 10));

		System.out.println(Global.formatFixedWidth(1e-5, 10));
		System.out.println(Global.formatFixedWidth(1e-6, 10));
		System.out.println(Global.formatFixedWidth(1e-7, 10));

		System.out.println(Global.formatFixedWidth(-1e-5, 10));
		System.out.println(Global.formatFixedWidth(-1e-6, 10));
		System.out.println(Global.formatFixedWidth(-1e-7, 10));
	}
}
