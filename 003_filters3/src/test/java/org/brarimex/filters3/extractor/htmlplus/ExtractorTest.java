/*
 * Runs the JSP extractor: directives, expressions, comments, cf tags and java blocks stay in the
 * skeleton, so an expression leaves a gap in Welcome, !, and both cfif branches give text.
 */
package org.brarimex.filters3.extractor.htmlplus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.brarimex.filters3.extractor.ExtractRun;
import org.junit.jupiter.api.Test;

class ExtractorTest
{
    @Test
    void keepsCodeOutOfTheText() throws Exception
    {
        String in = "<%@ page import=\"x\" %>\n<p>Welcome, <%= user %>!</p><%-- note --%>"
                + "<cfif a GT 1><b>Big</b><cfelse>Small</cfif><java>out.print(\"<b>x</b>\");</java>";
        ExtractRun run = new ExtractRun("jsp", in);
        assertEquals(List.of("Welcome, !", "Big", "Small"), run.texts);
        assertEquals(in, run.all.toString());
    }
}
