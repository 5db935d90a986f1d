/*
 * Checks that the Java extractor in "all" text mode takes the string literals of a source file,
 * and that the run reassembles the source exactly.
 */
package org.brarimex.filters3.extractor.java;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.brarimex.filters3.extractor.ExtractRun;
import org.junit.jupiter.api.Test;

class ExtractorTest
{
    @Test
    void takesTheStringLiteralsOfJavaSource() throws Exception
    {
        String java = "package p;\n/** \"doc\" */\npublic class A {\n  // it's a note\n"
            + "  private String s = \"Hello world\";\n  int f(int x) { return x > 1 ? 2 : 3; }\n"
            + "  String t = \"Save the file\" + s;\n}\n";
        ExtractRun result = new ExtractRun("java", java, "extractJavascriptTextMode=all");
        // The quoted word in the doc comment, the apostrophe in the line comment and the ternary
        // give no texts.
        assertEquals(List.of("Hello world", "Save the file"), result.texts);
        assertEquals(java, result.all.toString());
    }
}
