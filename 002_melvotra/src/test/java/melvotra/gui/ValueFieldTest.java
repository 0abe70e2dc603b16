/*
 * Drives guiIntField and guiUnitDoubleField by replacing their whole text, then checks
 * validateData and getValue. The integer field must refuse fractions and numbers outside 0 to 10.
 * The unit field must accept any length unit, refuse other dimensions and values not above 0, and
 * read a bare number in its current unit.
 */
package melvotra.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import melvotra.util.DoubleVR;
import melvotra.util.IntVR;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.Test;

/** What the dialogs' number fields accept: whole numbers in range, lengths in any length unit. */
public class ValueFieldTest {

	/** Replaces the field's text as typing does (setText itself ignores what doesn't parse). */
	private static void type(guiField fld, String text) {
		fld.selectAll();
		fld.replaceSelection(text);
	}

	@Test
	public void intFieldTakesWholeNumbersInRange() {
		guiIntField fld = new guiIntField(5, IntVR.between(0, 10, true, true));
		type(fld, "1.5");
		assertFalse(fld.validateData(false, false));
		type(fld, "11");
		assertFalse(fld.validateData(false, false));
		type(fld, "7");
		assertTrue(fld.validateData(false, false));
		assertEquals(Integer.valueOf(7), fld.getValue());
	}

	@Test
	public void unitFieldConvertsToItsUnit() {
		guiUnitDoubleField fld = new guiUnitDoubleField(1.0, DoubleVR.above(0.0, false), SI.METER);
		type(fld, "5 ft");
		assertTrue(fld.validateData(false, false));
		// 5 ft is 5 × 0.3048 = 1.524 m.
		assertEquals(1.524, fld.getValue().getValue(SI.METER), 1e-9);
		type(fld, "3 s");
		assertFalse(fld.validateData(false, false));
		type(fld, "-2");
		assertFalse(fld.validateData(false, false));
		fld.setUnit(NonSI.FOOT);
		// After setUnit(FOOT) a bare 2 is read as feet: 2 × 0.3048 = 0.6096 m.
		type(fld, "2");
		assertTrue(fld.validateData(false, false));
		assertEquals(0.6096, fld.getValue().getValue(SI.METER), 1e-9);
	}
}
