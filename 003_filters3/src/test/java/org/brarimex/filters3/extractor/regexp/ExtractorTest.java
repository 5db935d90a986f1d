/*
 * Runs the regexp extractor through ExtractRun on short inline texts and checks both the extracted
 * paragraph texts and that the whole output, joined, gives back the input. Rules are passed as
 * key=value strings, and the trailing number pairs a prefix with its suffix and a search with its
 * replace.
 */
package org.brarimex.filters3.extractor.regexp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.brarimex.filters3.extractor.ExtractRun;
import org.junit.jupiter.api.Test;

/**
 * The regexp extractor: paragraphs between prefix and suffix, inline tags and the fix rules on
 * the paragraph text.
 */
class ExtractorTest
{
    /**
     * Only the two <m> elements match the rules; "keep" in <n> stays in the skeleton and never
     * becomes a text.
     */
    private static final String TEXT = "<m>Fish -- chips</m><m>Save <b>now</b></m><n>keep</n>";

    @Test
    void paragraphsAndInlineTagsFollowTheRules() throws Exception
    {
        ExtractRun result = new ExtractRun("regexp", TEXT, "paragraphPrefix1=<m>", "paragraphSuffix1=</m>",
            "internalTag1=</?b>");
        assertEquals(List.of("Fish -- chips", "Save now"), result.texts);
        assertEquals(TEXT, result.all.toString());
    }

    @Test
    void fixRulesRewriteThePlainParagraphText() throws Exception
    {
        ExtractRun result = new ExtractRun("regexp", TEXT, "paragraphPrefix1=<m>", "paragraphSuffix1=</m>",
            "paragraphFixPlaintext.search1= -- ", "paragraphFixPlaintext.replace1=\u2013",
            "paragraphFixPlaintext.search2=(", "paragraphFixPlaintext.replace2=x",
            "paragraphFixPlaintext.search3=now");
        // Search 2, a lone "(", is not a valid expression, so only search 1 acts: " -- " becomes
        // an en dash.
        assertEquals("Fish\u2013chips", result.texts.get(0), "a bad expression is left out");
        // Search 3 has no replace3, so "now" is removed and an empty <b></b> is left.
        assertTrue(result.all.toString().startsWith("<m>Fish\u2013chips</m><m>Save <b></b></m>"),
            "a missing replacement removes the match: " + result.all);
    }

    @Test
    void escapedQuotesInTheTagsOfAnAemParagraphStayAsTheyAre() throws Exception
    {
        String text = "<text>Say <b class=\\\"x\\\">hello</b> now</text>";
        ExtractRun result = new ExtractRun("regexp", text, "paragraphPrefix1=<text>", "paragraphSuffix1=</text>",
            "paragraphFormat1=aem");
        assertEquals(List.of("Say hello now"), result.texts);
        assertEquals(text, result.all.toString());
    }
}
