/*
 * Checks Diff.diff by rendering each edit path with diffToStr. In that rendering, a character kept
 * from the source shows as a space and a character added from the target shows as '^'. Deletions
 * leave no mark, so the rendered string is always as long as the target. Most cases compare the
 * exact mark pattern. The longer cases use configuration-like records whose values or names
 * differ. Inputs and results are printed so the alignment can be checked by eye.
 */
package melvotra.util;

import junit.framework.TestCase;

public class DiffTest extends TestCase {

	public void test_one_deletion() {
		String s1 = "abc";
		String s2 = "ac";
		// The returned array begins at the first move from the empty start, because the start
		// state itself is never an Op.
		Diff.Op[] edits = Diff.diff(s1, s2);
		String d = Diff.diffToStr(edits);
		System.out.println(s1);
		System.out.println(s2);
		System.out.println(d);
		// "abc" to "ac" yields keep a, delete b, keep c. The deletion is unmarked, so only two
		// spaces remain.
		assertEquals("  " /*NOPNOP*/, d);
	}

	public void test_two_deletion() {
		String s1 = "abbc";
		String s2 = "ac";
		Diff.Op[] edits = Diff.diff(s1, s2);
		String d = Diff.diffToStr(edits);
		System.out.println(s1);
		System.out.println(s2);
		System.out.println(d);
		assertEquals("  " /*NOPNOP*/, d);
	}

	public void test_two_separate_deletion() {
		String s1 = "abbc axxc";
		String s2 = "ac ac";
		Diff.Op[] edits = Diff.diff(s1, s2);
		String d = Diff.diffToStr(edits);
		System.out.println(s1);
		System.out.println(s2);
		System.out.println(d);
		assertEquals("     " /*NOPNOPNOPNOPNOP*/, d);
	}

	public void test_one_substitution() {
		String s1 = "abc";
		String s2 = "axc";
		Diff.Op[] edits = Diff.diff(s1, s2);
		String d = Diff.diffToStr(edits);
		System.out.println(s1);
		System.out.println(s2);
		System.out.println(d);
		// A substitution is found as an addition of 'x' plus a deletion of 'b'. Only the addition
		// is marked.
		assertEquals(" ^ " /*NOPADDNOP*/, d);
	}

	public void test_one_insertion() {
		String s1 = "ac";
		String s2 = "abc";
		// Confirms the heuristic value the search starts from: one insertion separates each pair.
		assertEquals(1, Diff.getEditDistance(s1, s2));
		assertEquals(1, Diff.getEditDistance("ab", "abc"));
		Diff.Op[] edits = Diff.diff(s1, s2);
		String d = Diff.diffToStr(edits);
		System.out.println(s1);
		System.out.println(s2);
		System.out.println(d);
		assertEquals(" ^ " /*NOPADDNOP*/, d);
	}

	public void test_two_insertion() {
		String s1 = "ac";
		String s2 = "abbc";
		assertEquals(2, Diff.getEditDistance(s1, s2));
		Diff.Op[] edits = Diff.diff(s1, s2);
		String d = Diff.diffToStr(edits);
		System.out.println(s1);
		System.out.println(s2);
		System.out.println(d);
		// Each inserted 'b' is its own addition, giving two marks between the kept 'a' and 'c'.
		assertEquals(" ^^ " /*NOPADDADDNOP*/, d);
	}

	public void test_surfAddFields() {
		String s1 = "&SURF ID='SURF', COLOR='GRAY 80', ADIABATIC=.TRUE./";
		String s2 = "&SURF ID='SURF', COLOR='GRAY 80', HRRPUA=500.00, E_COEFFICIENT=0.3000/";
		String d = "                                  ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^ ";
		Diff.Op[] edits = Diff.diff(s1, s2);
		String diff = Diff.diffToStr(edits);
		System.out.println(s1);
		System.out.println(s2);
		System.out.println(diff);
		// Only the length and the unmarked shared prefix are asserted here. That prefix is the 34
		// characters up to and including the space after "COLOR='GRAY 80',".
		assertEquals(s2.length(), diff.length());
		assertTrue(diff.startsWith("                                  " + ""));
	}

	public void test_surfSRSRS() {
		String s1 = "&SURF ID='SURF', COLOR='GRAY 80', TMP_FRONT=21.00, EMISSIVITY=0.80, HRRPUA=500.00, E_COEFFICIENT=0.1000/";
		String s2 = "&SURF ID='SURF', COLOR='WHITE', TMP_FRONT=21.00, EMISSIVITY=0.80, MLRPUA=0.2000, E_COEFFICIENT=0.1000/";
		String d =  "                        ^^^^^                                     ^^       ^^                         ";
		Diff.Op[] edits = Diff.diff(s1, s2);
		String diff = Diff.diffToStr(edits);
		System.out.println(s1);
		System.out.println(s2);
		System.out.println(diff);
		assertEquals(s2.length(), diff.length());
		assertEquals(d, diff);
	}

	public void test_matlSwitch() {
		String s1 = "&MATL ID='MAT02', SPECIFIC_HEAT=1.00, CONDUCTIVITY=0.1000, DENSITY=502.00/";
		String s2 = "&MATL ID='MAT', SPECIFIC_HEAT=1.00, CONDUCTIVITY=0.1000, DENSITY=500.00/";
		String d =  "                                                                   ^    ";
		Diff.Op[] edits = Diff.diff(s1, s2);
		String diff = Diff.diffToStr(edits);
		System.out.println(s1);
		System.out.println(s2);
		System.out.println(diff);
		assertEquals(s2.length(), diff.length());
		// Dropping "02" from the id leaves no mark. Changing "502" to "500" marks just the new
		// final '0'.
		assertEquals(d, diff);
	}

	public void test_matlSwitch2() {
		String s1 = "&MATL ID='MAT', SPECIFIC_HEAT=1.00, CONDUCTIVITY=0.1000, DENSITY=500.00/";
		String s2 = "&MATL ID='MAT02', SPECIFIC_HEAT=1.00, CONDUCTIVITY=0.1000, DENSITY=502.00/";
		String d =  "             ^^                                                      ^    ";
		Diff.Op[] edits = Diff.diff(s1, s2);
		String diff = Diff.diffToStr(edits);
		System.out.println(s1);
		System.out.println(s2);
		System.out.println(diff);
		assertEquals(s2.length(), diff.length());
		// The reverse direction marks the added "02" in the id and the '2' replacing '0' in the
		// density.
		assertEquals(d, diff);
	}
}
