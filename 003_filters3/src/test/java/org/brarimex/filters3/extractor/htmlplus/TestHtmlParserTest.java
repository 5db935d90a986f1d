/*
 * Drives the HTML/JSP/ColdFusion parser over in-memory strings and checks what reaches its handler
 * callbacks. In the first test the parser is its own handler, and its default callbacks are
 * expected to write the input back unchanged. In the second test an anonymous subclass overrides
 * five callbacks and records the events they receive, in order.
 */
package org.brarimex.filters3.extractor.htmlplus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TestHtmlParserTest
{
    @Test
    void echoesJspInput() throws Exception
    {
        // The input mixes a JSP directive, a JSP comment with dashes, expressions inside and
        // between attributes, EL text, a java block holding a tag string, and scriptlets that
        // split markup.
        String in = "<%@ page contentType=\"text/html\" %>\n<%-- note - here --%>"
                + "<input value=\"<%= v %>\" <%= on %> title=<%=t%>><p>Hi ${user}</p>"
                + "<java>out.print(\"<b>\");</java><% if (x) { %>yes<% } %>";
        StringWriter out = new StringWriter();
        TestHtmlParser parser = new TestHtmlParser(new StringReader(in), out);
        // parse reports to whichever handler is set; the parser's own default callbacks write into
        // the StringWriter.
        parser.setHandler(parser);
        parser.parse();
        assertEquals(in, out.toString());
    }

    @Test
    void readsColdFusion() throws Exception
    {
        List<String> events = new ArrayList<>();
        TestHtmlParser parser = new TestHtmlParser(new StringReader(
                "<!--- cf ---><td <cfif x GT 1>class=\"a\"</cfif> width=3>"
                        + "<cfquery name=\"q\">SELECT a < b</cfquery>"), new StringWriter())
        {
            @Override
            public void handleCfComment(HtmlObjects.CfComment c)
            {
                events.add("cfcomment:" + c.comment);
            }

            @Override
            public void handleStartTag(HtmlObjects.Tag t)
            {
                events.add("tag:" + t.name + ":" + t.getAttribute("width"));
            }

            @Override
            public void handleCFStartTag(HtmlObjects.CFTag t)
            {
                events.add("cf:" + t.text);
            }

            @Override
            public void handleCFQuery(HtmlObjects.CFQuery t)
            {
                events.add("query:" + t.text);
            }

            @Override
            public void handleCFEndTag(HtmlObjects.EndTag t)
            {
                events.add("cfend:" + t.tag);
            }
        };
        parser.setHandler(parser);
        parser.parse();
        // The cfif inside the td tag gives no event of its own, and width is still read as 3. The
        // query body arrives whole, with its "<" kept.
        assertEquals(List.of("cfcomment: cf ", "tag:td:3", "cf:<cfquery name=\"q\">", "query:SELECT a < b",
                "cfend:cfquery"), events);
    }
}
