/*
 * Tests a parser that serves as its own handler. Its callbacks that are not overridden write each
 * construct back out, so the first test compares the output with the input. The second test
 * overrides two callbacks to collect what the parser read.
 */
package org.brarimex.filters3.extractor.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TestHtmlParserTest
{
    @Test
    void echoesTheInput() throws Exception
    {
        // Covers a CRLF break, a comment inside style, a closing tag inside a script string,
        // spaces around '=', an '=' with no value, a comment containing --, and a bare < in text.
        String in = "<?xml version=\"1.0\"?>\n<!DOCTYPE html>\r\n<html><head><style><!-- p {} --> b {}</style>"
                + "<script>if (a < b) x = \"</p>\";</script></head>\n"
                + "<body class = 'x' data-x= ><!-- a -- b\n c --><p>Hi <b>you</b>, a < b.<br/></p></body></html>";
        StringWriter out = new StringWriter();
        TestHtmlParser parser = new TestHtmlParser(new StringReader(in), out);
        // The handler must be set before parse.
        parser.setHandler(parser);
        parser.parse();
        assertEquals(in, out.toString());
    }

    @Test
    void readsAttributesAndScriptBody() throws Exception
    {
        List<HtmlObjects.Tag> tags = new ArrayList<>();
        List<String> scripts = new ArrayList<>();
        TestHtmlParser parser = new TestHtmlParser(new StringReader(
                "<img src=a.gif alt = \"A b\" ismap title=><SCRIPT>a</b>c</Script>"), new StringWriter())
        {
            @Override
            public void handleStartTag(HtmlObjects.Tag t)
            {
                tags.add(t);
            }

            @Override
            public void handleScript(HtmlObjects.Script t)
            {
                scripts.add(t.text);
            }
        };
        parser.setHandler(parser);
        parser.parse();
        HtmlObjects.Tag img = tags.get(0);
        assertEquals("img", img.name);
        // Lookup ignores the name's case, and attributes keep their order, so index 1 is alt with
        // its double quote.
        assertEquals("a.gif", img.getAttribute("SRC"));
        assertEquals("A b", img.getAttribute("alt"));
        assertEquals("\"", img.attributes.get(1).getQuote());
        // A bare name gives null, while a name followed by = and no value gives the empty string.
        assertEquals(null, img.getAttribute("ismap"));
        assertEquals("", img.getAttribute("title"));
        assertEquals(">", img.end);
        // The tag keeps its source case, and the script body runs to the closing tag whatever its
        // case, inner markup included.
        assertEquals("<SCRIPT>", tags.get(1).tag);
        assertEquals(List.of("a</b>c"), scripts);
    }
}
