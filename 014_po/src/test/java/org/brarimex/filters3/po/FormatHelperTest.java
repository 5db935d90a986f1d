/*
 * Pins FormatHelper's handling of PO escapes: full decoding and encoding, quote-only decoding,
 * message conversion and which flag strings count as formats.
 */
package org.brarimex.filters3.po;

import static org.junit.jupiter.api.Assertions.*;

import org.brarimex.filters3.po.utils.FormatHelper;
import org.junit.jupiter.api.Test;

class FormatHelperTest {

    @Test
    void escapesRoundTrip() {
        // An unknown escape such as \x stays as a backslash and x when decoded. Encoding then
        // doubles that backslash, so the round trip is not exact for it.
        String decoded = FormatHelper.decodePoString("a\\tb \\\"q\\\" c\\\\d\\ne \\x");
        assertEquals("a\tb \"q\" c\\d\ne \\x", decoded);
        assertEquals("a\\tb \\\"q\\\" c\\\\d\\ne \\\\x", FormatHelper.encodePoString(decoded));
        // Backslashes before slashes are left as they are by encoding.
        assertEquals("http:\\/\\/x", FormatHelper.encodePoString("http:\\/\\/x"));
    }

    @Test
    void quoteDecodingLeavesNewlinesEscaped() {
        assertEquals("say \"hi\"\\n", FormatHelper.decodePoQuotes("say \\\"hi\\\"\\n"));
        assertEquals("say \"hi\"\\n", FormatHelper.convertSourceMessage("say \\\"hi\\\"\\n", "c-format", false));
        // With the last argument true, the \n escape becomes a real newline; with false it stays
        // escaped.
        assertEquals("say \"hi\"\n", FormatHelper.convertSourceMessage("say \\\"hi\\\"\\n", null, true));
        // A blank target converts to null.
        assertNull(FormatHelper.convertTargetMessage("  ", null, true));
    }

    @Test
    void onlyKnownFlagsAreFormats() {
        assertEquals("python-format", FormatHelper.parseFormat(" python-format "));
        // The test expects null for a flag list led by fuzzy, even though c-format follows.
        assertNull(FormatHelper.parseFormat(" fuzzy, c-format"));
    }
}
