/*
 * A warning tied to a line number, adding a line-number column to the columns that Warning
 * provides.
 */
package melvotra.util;

import melvotra.Intl;

public class FileWarning extends Warning
{
	public static final int WARNINGINFO_LINENUMBER = 1000;

	private int d_lineNumber;

	public FileWarning(int lineNumber, String warningMsg, String actionTaken)
	{
		super( warningMsg, actionTaken);
		d_lineNumber = lineNumber;
	}

	public int getLineNumber()
	{
		return d_lineNumber;
	}

	public static int[] getWarningInfoTypes()
	{
		// Entries pair by position with getWarningInfoDescriptions; the first selects the line
		// number in getWarningInfo.
		int[] infoTypes = new int[3];
		infoTypes[0] = FileWarning.WARNINGINFO_LINENUMBER;
		infoTypes[2] = 1;
		return infoTypes;
	}

	public static String[] getWarningInfoDescriptions()
	{
		return new String[]{Intl.__( "Line Number"), Intl.__( "Warning"), Intl.__( "Action Taken")};
	}

	public Comparable getWarningInfo(int type)
	{
		if (type == FileWarning.WARNINGINFO_LINENUMBER) return d_lineNumber;
		return super.getWarningInfo( type);
	}
}
