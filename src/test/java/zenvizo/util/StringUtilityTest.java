/*
 * Checks that StringUtility cuts a long text into pieces and joins them back unchanged, and how
 * StringParser hands out tokens and the rest of its input.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StringUtilityTest {

	@Test
	void piecesJoinBackAndParserEnds() {
		StringBuilder sb = new StringBuilder("<a>");
		// Grows the text past 2 * PIECE using a non-ASCII letter and newlines, so ToArray has to
		// return three pieces.
		while (sb.length() <= 2 * StringUtility.PIECE)
			sb.append("\u00e9x<b/>\n");
		String xml = sb.toString();
		String[] t = StringUtility.ToArray(xml);
		assertEquals(3, t.length);
		assertEquals(xml, StringUtility.ToString(t));

		StringParser sp = new StringParser("get  S -f server.xml");
		assertEquals("get", sp.nextToken());
		assertEquals("S", sp.nextToken());
		assertEquals("-f server.xml", sp.remains().trim());
		sp.nextToken();
		assertEquals("server.xml", sp.nextToken());
		assertFalse(sp.hasMoreTokens());
		assertNull(sp.nextToken());
		assertEquals("", sp.remains());
	}
}
