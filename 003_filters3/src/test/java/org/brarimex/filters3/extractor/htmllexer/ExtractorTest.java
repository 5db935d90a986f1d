/*
 * Exercises the forgiving HTML extractor in two ways. One test runs the Convert and Merge tools on
 * a file in a temporary directory. The rest go through run, which also requires every page to
 * round-trip.
 */
package org.brarimex.filters3.extractor.htmllexer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.brarimex.filters3.extractor.ExtractRun;
import org.brarimex.filters3.tools.Convert;
import org.brarimex.filters3.tools.Merge;
import org.brarimex.filters3.tools.ToolFiles;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The forgiving HTML extractor ("fhtml"), which the regexp extractor falls back to when the strict
 * HTML parser refuses a page.
 */
class ExtractorTest
{
    @TempDir
    Path dir;

    @Test
    void aPageTheStrictParserRefusesIsConvertedAndMerged() throws Exception
    {
        // The comment opened at the end of the page never closes.
        String page = "<h1>Shop <b>now</b></h1>\n<p>Press here.<br>\nThen wait.</p>\n<p>End <!-- open\n";
        File file = ToolFiles.write(dir, "a.html", page);
        File rules = ToolFiles.write(dir, "html.rules",
            "paragraphPrefix.0=^\nparagraphSuffix.0=$\nparagraphFormat.0=html-included\n");
        // Convert returns 0 on success and writes the .warnings and .txlf files next to the input.
        assertEquals(0, Convert.main2(new String[] { "-r", rules.getPath(), "-x", "html", file.getPath() }));
        assertTrue(ToolFiles.read(new File(file.getPath() + ".warnings")).contains("Forgiving parsing succeeded."));
        File txlf = new File(file.getPath() + ".txlf");
        // The unclosed comment becomes escaped text of the last segment.
        assertTrue(ToolFiles.read(txlf).contains("<source>End &lt;!-- open</source>"));
        // Keys must equal segment sources exactly, including the leading newline of the text after
        // the br.
        ToolFiles.translate(txlf, Map.of("Shop ", "Laden ", "now", "jetzt", "Press here.", "Hier drücken.",
            "\nThen wait.", "\nDann warten.", "End &lt;!-- open", "Ende &lt;!-- open"));
        // Merge writes the page beside the input with -de_DE before the extension.
        assertEquals(0, Merge.main2(new String[] { txlf.getPath() }));
        assertEquals("<h1>Laden <b>jetzt</b></h1>\n<p>Hier drücken.<br>\nDann warten.</p>\n<p>Ende <!-- open\n",
            ToolFiles.read(dir.resolve("a-de_DE.html").toFile()));
    }

    private static ExtractRun run(String page, String... rules) throws Exception
    {
        ExtractRun run = new ExtractRun("fhtml", page, rules);
        assertEquals(page, run.all.toString(), "skeleton and segments give the page back");
        return run;
    }

    @Test
    void extractsTextInlineTagsAndTranslatableAttributes() throws Exception
    {
        // The robots meta, the link's href and title, and the hidden value give no text; b and a
        // stay inline.
        assertEquals(List.of("A page", "Hi there", "This is bold and a link.", "Pic", "Send"),
            run("<html><head><meta name=\"description\" content=\"A page\"><meta name=\"robots\" content=\"all\">"
                + "<title>Hi there</title></head><body><p>This is <b>bold</b> and <a href=\"x.html\" title=\"Go\">"
                + "a link</a>.</p><img src=a.png alt='Pic'><input type=\"submit\" value=\"Send\">"
                + "<input type=\"hidden\" value=\"secret\"></body></html>").texts);
    }

    @Test
    void theRulesSkipElementsAndReadMetaCharsetAndScripts() throws Exception
    {
        assertEquals(List.of("Go"), run("<div class=\"notranslate\"><script>s = 'x';</script><p>Keep me</p></div>"
            + "<p>Go</p>").texts);
        assertEquals(List.of("iso-8859-1"), run("<meta http-equiv=\"Content-Type\" "
            + "content=\"text/html; charset=iso-8859-1\">", "extractMetaCharset=true").texts);
        // The onclick literal comes before the paragraph text, then the script literal; style
        // gives nothing.
        assertEquals(List.of("Hello there", "Text", "Bye"), run("<p onclick=\"say('Hello there')\">Text</p>"
            + "<script>var s = 'Bye';</script><style>p { }</style>", "extractJavascriptTextMode=all").texts);
    }

    @Test
    void withBrSpecialABreakAfterASentenceSplitsTheText() throws Exception
    {
        String page = "<p>a<br>b</p><p><b>One.<br>Two</b></p>";
        // By default br is inline. extractBrSpecial splits only after a sentence end (One.), and
        // extractBrAlways splits at every br.
        assertEquals(List.of("ab", "One.Two"), run(page).texts);
        assertEquals(List.of("ab", "One.", "Two"), run(page, "extractBrSpecial=true").texts);
        assertEquals(List.of("a", "b", "One.", "Two"), run(page, "extractBrSpecial=true", "extractBrAlways=true").texts);
    }

    @Test
    void aJspTextSpanStaysOnePlaceholder() throws Exception
    {
        // The listed jsp:text drops out with its content as one span, leaving two spaces.
        assertEquals(List.of("Hi  c"), run("<p>Hi <jsp:text>a <b>b</b></jsp:text> c</p>", "inlinetags=jsp:text,b").texts);
    }

    @Test
    void theScriptOfAJavascriptLinkKeepsItsPlusAndPercentSigns() throws Exception
    {
        // Only the link text is extracted; the round-trip check in run shows that + and % survive.
        assertEquals(List.of("Go"), run("<p><a href=\"javascript:go(a+b%c, 'Next')\">Go</a></p>",
            "extractJavascriptTextMode=all").texts);
    }
}
