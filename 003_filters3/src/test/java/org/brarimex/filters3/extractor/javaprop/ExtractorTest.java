/*
 * Feeds short properties texts to the javaprop extractor and its msg, html and text variants. Each
 * test checks the extracted texts, and some also check the skeleton plus text reassembled in
 * run.all.
 */
package org.brarimex.filters3.extractor.javaprop;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.brarimex.filters3.extractor.ExtractRun;
import org.junit.jupiter.api.Test;

class ExtractorTest
{
    @Test
    void aValueIsOneParagraphWithItsEscapesResolved() throws Exception
    {
        // As read by the extractor: a key with escaped space, colon and equals sign, then a value
        // with a unicode escape, a tab and a backslash continuation onto an indented line.
        String in = "# c\nkey\\ with\\:escapes\\=x = Caf\\u00e9\\tbar \\\n    and more\n";
        ExtractRun run = new ExtractRun("javaprop", in);
        // The continuation joins "bar " to "and more" and drops the indentation of the next line.
        assertEquals(List.of("Café\tbar and more"), run.texts);
        assertTrue(run.all.toString().startsWith("# c\nkey\\ with\\:escapes\\=x = Café"), run.all.toString());
    }

    @Test
    void anEscapedBackslashAtALineEndIsNoContinuation() throws Exception
    {
        // The file holds dir=C:\\ and a newline; the two backslashes are one escaped backslash, so
        // the line ends there.
        ExtractRun run = new ExtractRun("javaprop", "dir=C:\\\\\nnext=Zed\n");
        assertEquals(List.of("C:\\", "Zed"), run.texts);
    }

    @Test
    void valuesWithNothingToTranslateAndExcludedOnesStaySkeleton() throws Exception
    {
        String in = "a=---\nb=Keep\n# EXCLUDE_NEXT\nc=Skip me\nd=\ne=Last\n";
        ExtractRun run = new ExtractRun("javaprop", in);
        // a has no letters, c is excluded by the comment line before it, and d is empty. All of
        // them still reappear unchanged in the skeleton.
        assertEquals(List.of("Keep", "Last"), run.texts);
        assertEquals(in, run.all.toString());
    }

    @Test
    void messageFormatArgumentsArePlaceholdersAndDoubledQuotesReadAsOne() throws Exception
    {
        ExtractRun run = new ExtractRun("javaprop-msg", "m=It''s {0}, {1,number} left\n");
        // Both arguments drop out of the text, leaving ", " and "  left", and '' reads as one
        // quote, in the skeleton too.
        assertEquals(List.of("It's ,  left"), run.texts);
        assertEquals("m=It's {0}, {1,number} left\n", run.all.toString());
    }

    @Test
    void htmlTagsAndEntitiesArePlaceholdersAndXmlEntitiesAreResolved() throws Exception
    {
        ExtractRun run = new ExtractRun("javaprop-html", "h=<p>Tom &amp; <b>Jerry</b>&nbsp;&#233;</p>\n");
        // The tags and &nbsp; drop out of the text, while &amp; and &#233; resolve to & and é. The
        // skeleton below also resolves them but keeps &nbsp; as written.
        assertEquals(List.of("Tom & Jerryé"), run.texts);
        assertEquals("h=<p>Tom & <b>Jerry</b>&nbsp;é</p>\n", run.all.toString());
    }

    @Test
    void plainTextValuesKeepTheirCharacters() throws Exception
    {
        ExtractRun run = new ExtractRun("javaprop-text", "t=a \\= b <i>x</i> {0}\n");
        // Only the escaped equals sign is resolved; the tags and braces remain text.
        assertEquals(List.of("a = b <i>x</i> {0}"), run.texts);
    }
}
