/*
 * Checks which VBScript string literals the vbscript extractor takes as text, while comments and
 * all other code stay in the output unchanged.
 */
package org.brarimex.filters3.extractor.vbscript;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.brarimex.filters3.extractor.ExtractRun;
import org.junit.jupiter.api.Test;

class ExtractorTest
{
    static final String VBS = "Dim msg\nmsg = \"Hello world\"\n' a comment\nMsgBox \"Are you sure?\", vbYesNo\n"
        + "id = \"my_id\" & \"x\"\nSet o = CreateObject(\"Scripting.FileSystemObject\")\n";

    @Test
    void onlyTextLikeStringsAreExtracted() throws Exception
    {
        ExtractRun run = new ExtractRun("vbscript", VBS);
        // Identifier-like strings, the concatenated pieces and the CreateObject argument are left
        // out.
        assertEquals(List.of("Hello world", "Are you sure?"), run.texts);
        assertEquals(VBS, run.all.toString());
    }

    @Test
    void commentsAndTokenRulesExcludeStrings() throws Exception
    {
        String in = "' EXCLUDE_NEXT\na = \"Not this\"\nb = \"Nor OK\"\nc = \"But this\"\n";
        // The EXCLUDE_NEXT comment drops the next string and vbscript.tokens drops "Nor OK".
        ExtractRun run = new ExtractRun("vbscript", in, "vbscript.tokens=Nor OK, other");
        assertEquals(List.of("But this"), run.texts);
    }
}
