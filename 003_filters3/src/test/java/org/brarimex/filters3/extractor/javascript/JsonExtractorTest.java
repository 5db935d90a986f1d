/*
 * Runs the JavaScript JSON extractor on object literals through ExtractRun with a list of
 * translatable keys. It also checks that anything other than an object is rejected.
 */
package org.brarimex.filters3.extractor.javascript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.extractor.ExtractRun;
import org.junit.jupiter.api.Test;

class JsonExtractorTest
{
    @Test
    void extractsTheValuesOfListedKeys() throws Exception
    {
        // a string that is not extracted keeps its escapes in the skeleton
        String in = "{ \"name\": \"Main\", \"id\": \"m\\\"1\", \"items\": [ { caption: 'File', n: 2 } ] }";
        // Only values of the listed keys are taken, including one in a nested array, under an
        // unquoted key and in single quotes; the number under n is left alone.
        ExtractRun run = new ExtractRun(new JsonExtractor(), "javascript", in, "translatablekeys=name, caption");
        assertEquals(List.of("Main", "File"), run.texts);
        assertEquals(in, run.all.toString());
    }

    @Test
    void rejectsAnythingButAnObject() throws Exception
    {
        // A top-level array raises ExtractorException.
        assertThrows(ExtractorException.class, () -> new ExtractRun(new JsonExtractor(), "javascript", "[1]"));
    }
}
