package org.brarimex.filters3.extractor.htmllexer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.common.ExtractorInputImpl;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Attribute;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Node;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Remark;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Tag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Text;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes.DoctypeTag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes.JspTag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes.ProcessingInstructionTag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes.ScriptTag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes.StyleTag;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.util.ParserException;
import org.junit.jupiter.api.Test;

class ParserTest
{
    /** Records each event as "kind:html"; script and style write start tag, code and end tag. */
    static class Recorder implements HtmlHandler
    {
        final List<String> events = new ArrayList<>();
        final List<Node> nodes = new ArrayList<>();
        final StringBuilder page = new StringBuilder();

        private void add(String kind, Node n, String html)
        {
            events.add(kind + ":" + html);
            nodes.add(n);
            page.append(html);
        }

        public void handleStart() { events.add("start"); }
        public void handleFinish() { events.add("finish"); }
        public void handleComment(Remark c) { add("comment", c, c.toHtml(true)); }
        public void handleDeclaration(DoctypeTag d) { add("decl", d, d.toHtml(true)); }
        public void handlePI(ProcessingInstructionTag t) { add("pi", t, t.toHtml(true)); }
        public void handleStartTag(Tag t) { add("start", t, t.toHtml(true)); }
        public void handleEndTag(Tag t) { add("end", t, t.toHtml(true)); }
        public void handleXsp(JspTag s) { add("jsp", s, s.toHtml(true)); }
        public void handleScript(ScriptTag s) { add("script", s, s.toHtml(true)); }
        public void handleStyle(StyleTag s) { add("style", s, s.toHtml(true)); }
        public void handleText(Text t) { add("text", t, t.getText()); }
    }

    static Recorder lex(String page) throws ParserException
    {
        ExtractorInputImpl input = new ExtractorInputImpl();
        input.setInputBytes(page.getBytes(StandardCharsets.UTF_8));
        input.setCodeset("UTF-8");
        Parser parser = new Parser(input);
        Recorder recorder = new Recorder();
        parser.setHandler(recorder);
        parser.parse();
        return recorder;
    }

    @Test
    void cutsThePageIntoNodesThatGiveItBack() throws Exception
    {
        String page = "\ufeff<?xml version=\"1.0\"?><!DOCTYPE html>\n<p class = 'a'>Hi <b>you</b><br/>"
            + "<!-- c --><%= x %><![CDATA[<z>]]></p>";
        Recorder r = lex(page);
        assertEquals(page.substring(1), r.page.toString());
        assertEquals(List.of("start", "pi:<?xml version=\"1.0\"?>", "decl:<!DOCTYPE html>", "text:\n",
            "start:<p class = 'a'>", "text:Hi ", "start:<b>", "text:you", "end:</b>", "start:<br/>",
            "comment:<!-- c -->", "jsp:<%= x %>", "decl:<![CDATA[<z>]]>", "end:</p>", "finish"), r.events);
        Tag p = (Tag) r.nodes.get(3);
        assertEquals("p", p.getTagName());
        assertEquals("a", p.getAttribute("CLASS"));
        Attribute cls = p.getAttributesEx().get(2);
        assertEquals(" = ", cls.getAssignment());
        assertEquals('\'', cls.getQuote());
        assertNull(p.getAttributesEx().get(1).getName(), "white space entry");
        assertTrue(((Tag) r.nodes.get(8)).isEmptyXmlTag());
        assertTrue(((Tag) r.nodes.get(7)).isEndTag());
        assertEquals("b", ((Tag) r.nodes.get(7)).getTagName());
        assertEquals(1, p.getStartingLineNumber());
        assertEquals(0, p.getStartingColumnNumber());
    }

    @Test
    void readsScriptAndStyleCodeUpToTheirEndTag() throws Exception
    {
        Recorder r = lex("<script type=\"text/javascript\">if (a < b) s = \"</p>\";</SCRIPT ><style/>"
            + "<style>p {}</style><script src=x>go();");
        ScriptTag script = (ScriptTag) r.nodes.get(0);
        assertEquals("if (a < b) s = \"</p>\";", script.getScriptCode());
        assertEquals("</SCRIPT >", script.getEndTag().toHtml(true));
        StyleTag empty = (StyleTag) r.nodes.get(1);
        assertTrue(empty.isEmptyXmlTag());
        assertEquals(empty.getEndTag().getStartPosition(), empty.getEndTag().getEndPosition());
        assertEquals("p {}", ((StyleTag) r.nodes.get(2)).getStyleCode());
        ScriptTag open = (ScriptTag) r.nodes.get(3);
        assertEquals("go();", open.getScriptCode(), "no end tag: the code runs to the end");
        assertEquals("", open.getEndTag().toHtml(true));
        assertEquals("x", open.getAttribute("src"));
    }

    @Test
    void markupThePageDoesNotCloseIsText() throws Exception
    {
        String page = "a < b <3 <p title=\"x>y\">z</p> <a href=\"open <!-- not closed";
        Recorder r = lex(page);
        assertEquals(page, r.page.toString());
        assertEquals(List.of("start", "text:a < b <3 ", "start:<p title=\"x>y\">", "text:z", "end:</p>",
            "text: <a href=\"open <!-- not closed", "finish"), r.events);
    }

    @Test
    void anUnreadableFileIsAParserException()
    {
        ExtractorInputImpl input = new ExtractorInputImpl();
        input.setInputFile("/nonexistent/page.html");
        input.setCodeset("UTF-8");
        Parser parser = new Parser(input);
        parser.setHandler(new Recorder());
        assertThrows(ParserException.class, parser::parse);
    }
}
