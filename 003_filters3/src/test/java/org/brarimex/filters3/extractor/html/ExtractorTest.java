/*
 * Runs the HTML extractor over small pages and checks the extracted texts and that skeleton plus
 * segments give each page back unchanged.
 */
package org.brarimex.filters3.extractor.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.brarimex.filters3.extractor.ExtractRun;
import org.junit.jupiter.api.Test;

class ExtractorTest
{
    @Test
    void extractsTextAndAttributes() throws Exception
    {
        String in = "<html><head><title>Hi &amp; bye</title>\n<meta name=\"description\" content=\"About\">"
                + "<meta name=\"robots\" content=\"noindex\"></head>\n<body onload=\"init()\">"
                + "<p>One <b>two</b>.<br/>\n<img src=\"a.gif\" alt=\"Pic\"> end</p>\n"
                + "<input type=\"submit\" value=\"Send\"><input type=\"hidden\" value=\"x\"><p> &nbsp; </p></body></html>";
        ExtractRun run = new ExtractRun("html", in);
        // Entities stay as written and only the description meta is taken. The br and img sit
        // inline in the paragraph text. Onload, the robots meta, the hidden input and the
        // nbsp-only paragraph give nothing.
        assertEquals(List.of("Hi &amp; bye", "About", "One two.\n end", "Send"), run.texts);
        assertEquals(in, run.all.toString());
    }

    @Test
    void skipsNonTranslatableElementsAndTrimsTags() throws Exception
    {
        String in = "<div class=\"notranslate\"><div>a</div>b</div>"
                + "<p><a href=\"x\">c</a> d</p><p>e <i>f</p><p><!-- n --> g <!-- m --></p>";
        ExtractRun run = new ExtractRun("html", in);
        // The notranslate div drops its nested div too. An unclosed i still reads as inline, and
        // comments leave the text while the spaces around them stay.
        assertEquals(List.of("c d", "e f", " g "), run.texts);
        assertEquals(in, run.all.toString());
    }

    @Test
    void extractsScriptWithTheJavascriptExtractor() throws Exception
    {
        String in = "<script>var msg = \"Hello\";</script><p>Text</p>";
        // The script literal is extracted only while extractjavascript is not false.
        assertEquals(List.of("Hello", "Text"), new ExtractRun("html", in, "extractjavascripttextmode=all").texts);
        assertEquals(List.of("Text"), new ExtractRun("html", in, "extractjavascripttextmode=all",
                "extractjavascript=false").texts);
    }
}
