/*
 * Supplies Swing's Metal look and feel with three fixed primary colours and two plain Dialog
 * fonts: a 12-point one shared by control, menu, user and window title text, and a 10-point one
 * for sub text.
 */
package melvotra.gui;

import java.awt.Font;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * Metal theme of the library's applications: plain (not bold) control and menu fonts, and a
 * blue-grey primary palette.
 */
public class guiTheme extends DefaultMetalTheme
{
	/**
	 * Each colour takes red, green and blue components from 0 to 255, written in hexadecimal.
	 */
	private static final ColorUIResource PRIMARY1 = new ColorUIResource(0x4a, 0x5e, 0x79);
	private static final ColorUIResource PRIMARY2 = new ColorUIResource(0x8d, 0xa2, 0xbd);
	private static final ColorUIResource PRIMARY3 = new ColorUIResource(0xc0, 0xcf, 0xe2);

	/**
	 * Four getters return this one instance, so those text kinds always share the same font.
	 */
	private final FontUIResource d_controlFont = new FontUIResource("Dialog", Font.PLAIN, 12);
	private final FontUIResource d_smallFont = new FontUIResource("Dialog", Font.PLAIN, 10);

	public String getName()
	{
		return "guiTheme";
	}

	protected ColorUIResource getPrimary1()
	{
		return PRIMARY1;
	}

	protected ColorUIResource getPrimary2()
	{
		return PRIMARY2;
	}

	protected ColorUIResource getPrimary3()
	{
		return PRIMARY3;
	}

	public FontUIResource getControlTextFont()
	{
		return d_controlFont;
	}

	public FontUIResource getMenuTextFont()
	{
		return d_controlFont;
	}

	public FontUIResource getUserTextFont()
	{
		return d_controlFont;
	}

	public FontUIResource getWindowTitleFont()
	{
		return d_controlFont;
	}

	public FontUIResource getSubTextFont()
	{
		return d_smallFont;
	}
}
