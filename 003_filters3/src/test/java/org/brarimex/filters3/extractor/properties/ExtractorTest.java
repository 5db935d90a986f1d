/*
 * Runs the generic properties extractor with default and configured rules, checking the extracted
 * texts and, where asserted, the reassembled file.
 */
package org.brarimex.filters3.extractor.properties;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.brarimex.filters3.extractor.ExtractRun;
import org.junit.jupiter.api.Test;

class ExtractorTest
{
    /**
     * The value ends its first line with an escaped newline and continues on an indented line that
     * holds a unicode escape, a tag and an argument. n is a number, and d has no letters.
     */
    static final String IN = "# c\nk\\:1 = Line one.\\n\\\n    Caf\\u00e9 <b>two</b> {0}\nn=42\nd=...\n";

    @Test
    void continuationsAndSentenceBreaksSplitTheValue() throws Exception
    {
        ExtractRun run = new ExtractRun("generic-prop", IN);
        // The escaped \n ends the first piece, and the continuation keeps its leading spaces; 42
        // is extracted but ... is not.
        assertEquals(List.of("Line one.", "    Café <b>two</b> {0}", "42"), run.texts);
        // In the reassembled text only the unicode escape changes.
        assertEquals(IN.replace("\\u00e9", "é"), run.all.toString());
    }

    @Test
    void htmlAndConfiguredTagsBecomePlaceholders() throws Exception
    {
        ExtractRun run = new ExtractRun("generic-prop", IN, "generic.properties.parse-html=true",
            "generic.properties.inline-tag-regex=\\{\\d+\\}", "generic.properties.decode-unicode=false");
        assertEquals(List.of("Line one.", "    Caf\\u00e9 two ", "42"), run.texts);
    }

    @Test
    void withoutBreaksTheValueStaysWhole() throws Exception
    {
        ExtractRun run = new ExtractRun("generic-prop", "k=One.\\nTwo \\\n  three\n",
            "generic.properties.break-on-newline=false", "generic.properties.esp-newline-chars=");
        // With no breaks and no newline characters the value stays raw, keeping its escape,
        // backslash and indentation.
        assertEquals(List.of("One.\\nTwo \\\n  three"), run.texts);
    }

    @Test
    void aKeyEndsAtWhitespaceAndAnEmptyValueAtTheLineEnd() throws Exception
    {
        String in = "key value one\nlonely\nk2 = \n  next=two\n";
        ExtractRun run = new ExtractRun("generic-prop", in);
        // The key ends at the first space. lonely has no value and k2 an empty one, so neither
        // gives text, and the spaces before next are skipped.
        assertEquals(List.of("value one", "two"), run.texts);
        assertEquals(in, run.all.toString());
    }
}
