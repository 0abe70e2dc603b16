package melvotra.util;

/**
 * Splits a single line of delimited text into tokens.
 */
public class CSVLineParser {

	/**
	 * Takes a single line and splits it out into the tokens divided by whatever
	 * delimiters are passed. it also groups that which is within a quote,
	 * including the spaces.
	 * <p>
	 * Examples (with the first delimter being a , and the quote being a "):
	 * <ul>
	 * <li><tt>steve, fran, 4, 92.8, a horse, is a "horse, of" cores</tt></li>
	 * <li><tt>"to have lived unknown"</tt></li>
	 * <li><tt>"The Grapes of Wrath", "To have lived unknown", 1, 42</tt></li>
	 * </ul>
	 * 
	 * @param line
	 *            The line to parse into the tokens.
	 * @param delims
	 *            A single string full of all the possible delimiter chars: ","
	 *            or ",;" or " "
	 * @param qChars
	 *            A single string full of all the chars that might be quotes.
	 *            Escaping quotes is not supported.
	 * @return A list of all the tokens.
	 * @see melvotra.util.CSVLineParserTest for examples
	 */
	public static java.util.List<String> parse(java.lang.String line,
			java.lang.String delims, java.lang.String qChars) {
		// A null line yields an empty list, never null.
		java.util.List<String> vals = new java.util.ArrayList<String>();
		if (line == null) {
			return vals;
		}

		char[] chars = line.toCharArray();
		java.lang.StringBuffer sb = new java.lang.StringBuffer();
		// A completed quote makes even an empty token count, so "" yields an
		// empty string.
		boolean inQuote = false;
		boolean quoteCompleted = false;
		for (int i = 0; i < chars.length; ++i) {
			char c = chars[i];

			// A delimiter inside quotes is kept as text; outside quotes it ends the token.
			if (delims.indexOf(c) != -1) {
				if (!inQuote) {
					java.lang.String tok = sb.toString().trim();
					// Whitespace-only tokens from runs of delimiters are dropped, unless a quote
					// pair just closed, so "" survives as an empty token.
					if (tok.length() > 0 || quoteCompleted == true) {
						vals.add(tok);
						quoteCompleted = false;

					}
					sb.delete(0, sb.length());
				} else {
					sb.append(c);
				}
			} else if (qChars.indexOf(c) != -1) {
				// True only when this quote closes an open one.
				quoteCompleted = inQuote;
				inQuote = !inQuote;
			} else {
				sb.append(c);
			}

		}
		// Flush the trailing token; an unclosed quote just ends the line with its text kept.
		if (sb.length() > 0 || quoteCompleted == true) {
			vals.add(sb.toString().trim());
			quoteCompleted = false;
		}

		return vals;

	}
}
