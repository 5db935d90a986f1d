/*
 * Runs the plain-text extractor over short strings, checking how paragraphs split and that run.all
 * rebuilds the input.
 */
package org.brarimex.filters3.extractor.plaintext;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.brarimex.filters3.extractor.ExtractRun;
import org.junit.jupiter.api.Test;

class ExtractorTest
{
    @Test
    void aBlankLineEndsAParagraphAndTheTextReassembles() throws Exception
    {
        String in = "One\ntwo\n\n\nThree\tfour\n";
        ExtractRun run = new ExtractRun("plaintext", in);
        // A single line break stays inside a paragraph, while the run of blank lines ends it and
        // gives no empty paragraph.
        assertEquals(List.of("One\ntwo", "Three\tfour"), run.texts);
        assertEquals(in, run.all.toString());
    }

    @Test
    void breakOnEolMakesEachLineAParagraph() throws Exception
    {
        ExtractRun run = new ExtractRun("plaintext", "One\ntwo\n", "filters.plaintext.breakoneol=true");
        // With breakoneol, each line becomes its own text.
        assertEquals(List.of("One", "two"), run.texts);
    }
}
