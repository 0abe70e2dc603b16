/*
 * Checks how CSVLineParser.parse splits lines under different delimiter and quote sets.
 */
package melvotra.util;

import java.util.List;

import junit.framework.TestCase;

public class CSVLineParserTest extends TestCase {
	
	public void test_csvUsageWithNoQuotes() {
		String line = "steve, fran, 4, 92.8, a horse, is a \"horse, of\" cores";
		// An empty quote string makes the quote marks plain text, so the comma inside them splits
		// and both marks stay in tokens 5 and 6.
		List<String> toks = CSVLineParser.parse(line, ",", "");
		assertEquals(7, toks.size());
		assertEquals("steve", toks.get(0));
		assertEquals("fran", toks.get(1));
		assertEquals("4", toks.get(2));
		assertEquals("92.8", toks.get(3));
		assertEquals("a horse", toks.get(4));
		assertEquals("is a \"horse", toks.get(5));
		assertEquals("of\" cores", toks.get(6));
	}
	
	public void test_forUseWithReactionsParsing() {
		String line = "0.2 brick 0.4 \"air gap\" 0.2 brick";
		// Space is a delimiter here, but the quotes group air gap into one token and are dropped
		// from it.
		List<String> toks = CSVLineParser.parse(line, " ,;", "\"");
		assertEquals(6, toks.size());
		assertEquals("0.2", toks.get(0));
		assertEquals("brick", toks.get(1));
		assertEquals("0.4", toks.get(2));
		assertEquals("air gap", toks.get(3));
		assertEquals("0.2", toks.get(4));
		assertEquals("brick", toks.get(5));
	}
	
	public void test_emptyStringsArePeopleToo() {
		String line = "0.2 \"\" 0.1";
		// The closed quote pair yields an empty token that is kept between the two numbers.
		List<String> toks = CSVLineParser.parse(line, " ,", "\"");
		assertEquals(3, toks.size());
		assertEquals("0.2", toks.get(0));
		assertEquals("", toks.get(1));
		assertEquals("0.1", toks.get(2));
	}

}
