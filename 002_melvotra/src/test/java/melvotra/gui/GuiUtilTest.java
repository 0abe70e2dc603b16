/*
 * Checks that guiUtil.createCursor falls back to the default cursor when its icon resource cannot
 * be found.
 */
package melvotra.gui;

import static org.junit.Assert.assertSame;

import java.awt.Cursor;

import org.junit.Test;

/** Cursor loading in guiUtil. */
public class GuiUtilTest {

	@Test
	public void missingCursorIconGivesDefaultCursor() {
		assertSame(Cursor.getDefaultCursor(), guiUtil.createCursor("none", "melvotra/gui/graphics/no-such-cursor.png", 0, 0));
	}
}
