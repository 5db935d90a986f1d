/*
 * Converts small HTML, JSP, ASP, CSS and JavaScript pages with Convert, fills the TXLF from the DE
 * map with ToolFiles.translate, merges with Merge and compares the result with germanOf of the
 * input. Besides the regexp rules of the parameterized test, it checks that scripts in HTML reach
 * the JavaScript extractor, and that TXLF from the CSS and JavaScript extractors of their own give
 * no merged file.
 */
package org.brarimex.filters3.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

/**
 * Convert -x html, jsp, asp, css and js with a rules file, a translated TXLF, and Merge writing the
 * translated file.
 */
class MarkupConvertMergeTest
{
    @TempDir
    Path dir;

    static final String PAGE = "<!DOCTYPE html>\n<html><head><title>Shop</title>\n"
        + "<script>var s = \"Welcome\";</script></head>\n<body>\n<!-- top -->\n"
        + "<p>Press <b>Save</b> now.</p>\n<img src=\"a.png\" alt=\"Logo\">\n</body></html>\n";
    static final String JSP = "<%@ page contentType=\"text/html\" %>\n<p>Press <b>Save</b> now.</p>\n"
        + "<% if (x) { %><h1>Shop</h1><% } %>\n";
    static final String ASP = "<%@ Language=VBScript %>\n<h1>Shop</h1>\n<p>Press <%= key %> now.</p>\n";
    static final String CSS = "/* notes */\np:before { content: \"Shop\"; }\nh1 { color: red; }\n"
        + "p:after { content: 'Logo'; }\n";
    static final String JS = "// labels\nvar a = \"Shop\";\nalert('Logo');\n";

    /**
     * Keys are text runs between tags as ToolFiles.translate cuts them, such as "Press " and "
     * now." around <b>Save</b>.
     */
    static final Map<String, String> DE = Map.of("Shop", "Laden", "Press ", "Drücken Sie ", "Save", "Speichern",
        " now.", " jetzt.", "Logo", "Zeichen", "Welcome", "Willkommen");

    /**
     * Gives the expected merged page: Logo is replaced only inside quotes, and Welcome stays
     * because the parameterized rules leave the script text out.
     */
    static String germanOf(String text)
    {
        return text.replace("Shop", "Laden").replace("Press ", "Drücken Sie ").replace("Save", "Speichern")
            .replace(" now.", " jetzt.").replace("\"Logo\"", "\"Zeichen\"").replace("'Logo'", "'Zeichen'");
    }

    @ParameterizedTest
    @CsvSource({ "html, page.html, paragraphFormat.0=html-included", "jsp, page.jsp, paragraphFormat.0=jsp",
        "asp, page.asp, paragraphFormat.0=asp", "css, page.css, paragraphPrefix.1=content:\\\\s*'",
        "js, page.js, paragraphPrefix.1='" })
    void convertsAndMergesByTheRules(String ext, String name, String rule) throws Exception
    {
        String text = Map.of("html", PAGE, "jsp", JSP, "asp", ASP, "css", CSS, "js", JS).get(ext);
        // A paragraphFormat row makes group 0 span the whole file from ^ to $ and lets the format
        // pick the texts; the other rows take double-quoted strings as group 0 and single-quoted
        // ones as group 1, and the css row also needs content: and optional space before the
        // quote.
        String rules = rule.startsWith("paragraphFormat") ? "paragraphPrefix.0=^\nparagraphSuffix.0=$\n" + rule + "\n"
            : "paragraphPrefix.0=" + (ext.equals("css") ? "content:\\\\s*" : "") + "\"\nparagraphSuffix.0=\"\n" + rule
                + "\nparagraphSuffix.1='\n";
        File file = ToolFiles.write(dir, name, text);
        File rulesFile = ToolFiles.write(dir, ext + ".rules", rules);
        assertEquals(0, Convert.main2(new String[] { "-r", rulesFile.getPath(), "-x", ext, file.getPath() }));
        File txlf = new File(file.getPath() + ".txlf");
        String xliff = ToolFiles.read(txlf);
        assertTrue(xliff.contains(">Shop</source>"), xliff);
        // The split gives more than two parts only when there are at least two trans-units.
        assertTrue(xliff.split("<trans-unit").length > 2, xliff);
        ToolFiles.translate(txlf, DE);
        assertEquals(0, Merge.main2(new String[] { txlf.getPath() }));
        // The merged file inserts -de_DE before the extension: page.css gives page-de_DE.css.
        assertEquals(germanOf(text), ToolFiles.read(dir.resolve(name.replace(".", "-de_DE.")).toFile()));
    }

    @Test
    void theHtmlExtractorTakesScriptsToTheJavascriptExtractor() throws Exception
    {
        File file = ToolFiles.write(dir, "page.html", PAGE);
        // With extractJavascriptTextMode=all the script content goes to the JavaScript extractor,
        // so "Welcome" is translated too.
        File rulesFile = ToolFiles.write(dir, "js.rules", "extractJavascriptTextMode=all\n");
        assertEquals(0, Convert.main2(new String[] { "-f", "-r", rulesFile.getPath(), "-x", "html", file.getPath() }));
        File txlf = new File(file.getPath() + ".txlf");
        String xliff = ToolFiles.read(txlf);
        assertTrue(xliff.contains("datatype=\"javascript\""), xliff);
        ToolFiles.translate(txlf, DE);
        assertEquals(0, Merge.main2(new String[] { txlf.getPath() }));
        assertEquals(germanOf(PAGE).replace("Welcome", "Willkommen"),
            ToolFiles.read(dir.resolve("page-de_DE.html").toFile()));
    }

    @Test
    void theCssAndJavascriptExtractorsWriteTxlfThatMergeLeavesAlone() throws Exception
    {
        File css = ToolFiles.write(dir, "a.css", CSS);
        File js = ToolFiles.write(dir, "a.js", JS);
        File rulesFile = ToolFiles.write(dir, "f.rules", "localizable_content=true\nextractJavascriptTextMode=all\n");
        assertEquals(0, Convert.main2(new String[] { "-f", "-r", rulesFile.getPath(), "-x", "css", css.getPath() }));
        assertEquals(0, Convert.main2(new String[] { "-f", "-r", rulesFile.getPath(), "-x", "js", js.getPath() }));
        String cssXliff = ToolFiles.read(new File(css.getPath() + ".txlf"));
        String jsXliff = ToolFiles.read(new File(js.getPath() + ".txlf"));
        // The CSS extractor keeps the quotes in each source, while the JavaScript one drops them.
        assertTrue(cssXliff.contains("<source>\"Shop\"</source>") && cssXliff.contains("<source>'Logo'</source>"),
            cssXliff);
        assertTrue(jsXliff.contains("<source>Shop</source>") && jsXliff.contains("<source>Logo</source>"), jsXliff);
        assertEquals(0, Merge.main2(new String[] { css.getPath() + ".txlf", js.getPath() + ".txlf" }));
        // Merge returns 0 yet writes no translated CSS file.
        assertFalse(dir.resolve("a-de_DE.css").toFile().exists());
    }
}
