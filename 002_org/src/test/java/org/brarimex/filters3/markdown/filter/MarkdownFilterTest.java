/*
 * Converts Markdown strings under given properties, optionally fills the targets, merges, and
 * checks the segments and the merged text. Every helper works on a.md, md.properties, a.md.txlf
 * and a-de_DE.md in one temporary directory, so a second convert in a test replaces the first
 * one's output and merge needs a convert before it. An empty word table makes each target equal
 * its source, so the merge must give the input back character for character. MIXED puts most block
 * and inline kinds in one file: quotes with a nested quote, ordered and task lists, a table with
 * an escaped pipe, inline markup, a thematic break, indented code, an HTML block, a reference
 * definition and a setext heading.
 */
package org.brarimex.filters3.markdown.filter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.brarimex.filters3.markdown.ConvertMarkdown;
import org.brarimex.filters3.markdown.ConvertMarkdownTest;
import org.brarimex.filters3.markdown.MergeMarkdown;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules conversion and merge rest on: the skeleton and the segments together give the file
 * back, and each kind of markup becomes the placeable it should.
 */
class MarkdownFilterTest {

    /**
     * The two spaces before "\nbreak." make a Markdown hard line break, which stays in the text
     * before the lb placeable.
     */
    private static final String MIXED = "Intro line\n\n"
            + "> Quote one\n> goes on\n>\n> > Inner quote\n\n"
            + "1. First\n2. Second\n   more\n\n"
            + "- [x] Done task\n\n"
            + "| Name | Value |\n|------|-------|\n| a \\| b | 2 |\n\n"
            + "Text with \\*stars\\* &copy; :smile: ==marked== ++under++ ~~gone~~ <b>bold</b> and line  \nbreak.\n\n"
            + "***\n\n"
            + "    indented code\n\n"
            + "<div>\n<p>Html block</p>\n</div>\n\n"
            + "[ref]: http://example.com\n\n"
            + "Setext\n======\n";

    @TempDir
    Path dir;

    private String convert(String md, String config) throws Exception {
        File file = ConvertMarkdownTest.write(dir, "a.md", md);
        File props = ConvertMarkdownTest.write(dir, "md.properties", config);
        // The errors check takes a supplier, so read runs only when the file exists and its
        // content becomes the failure message.
        assertEquals(0, ConvertMarkdown.main2(new String[] { "-c", props.getPath(), file.getPath() }));
        assertFalse(Files.exists(dir.resolve("a.md.errors")), () -> read("a.md.errors"));
        return read("a.md.txlf");
    }

    private String merge(String[][] words) throws Exception {
        ConvertMarkdownTest.translate(dir.resolve("a.md.txlf").toFile(), words);
        assertEquals(0, MergeMarkdown.main2(new String[] { dir.resolve("a.md.txlf").toString() }));
        return read("a-de_DE.md");
    }

    /**
     * Wraps the checked exception so read can be called inside the supplier lambda in convert.
     */
    private String read(String name) {
        try {
            return Files.readString(dir.resolve(name));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Test
    void anUntranslatedFileComesBackUnchanged() throws Exception {
        convert(MIXED, "");
        assertEquals(MIXED, merge(new String[0][]));
        // a table header that is not extracted stays in the skeleton
        String xml = convert(MIXED, "filter.markdown.extractTableHeader=false\n");
        assertFalse(xml.contains("<source>Name</source>"), xml);
        assertTrue(xml.contains("| Name | Value |\n|------|-------|\n| \ufffc{"), xml);
        assertEquals(MIXED, merge(new String[0][]));
    }

    @Test
    void quotesTablesAndListsKeepTheirMarkersInTheSkeleton() throws Exception {
        String xml = convert(MIXED, "");
        // The quote's "\n> " continuation goes into an x-code ph, so both quote lines form one
        // segment; the list item's "   " indent rides after "<br/>" in an lb ph.
        assertTrue(xml.contains("<source>Quote one<ph id=\"1\" ctype=\"x-code\" equiv-text=\" \">\n&gt; </ph>goes on</source>"), xml);
        assertTrue(xml.contains("<source>Inner quote</source>"), xml);
        assertTrue(xml.contains("<source>Second<ph id=\"1\" ctype=\"lb\" equiv-text=\" \">&lt;br/&gt;   </ph>more</source>"), xml);
        assertTrue(xml.contains("<source>Name</source>"), xml);
        assertTrue(xml.contains("- [x] \ufffc{"), xml);
        assertTrue(xml.contains("<source>Done task</source>"), xml);
        assertTrue(xml.contains("&gt; &gt; \ufffc{"), xml);
        assertTrue(xml.contains("|------|-------|\n| \ufffc{"), xml);
        assertTrue(xml.contains("<source>Setext</source>"), xml);

        String out = merge(new String[][] { { "Quote one", "Zitat eins" }, { "goes on", "geht weiter" },
                { "Second", "Zweitens" }, { "more", "mehr" }, { "Value", "Wert" } });
        // Translated lines get their "> " markers back; the untranslated nested quote keeps "> > "
        // and its text.
        assertTrue(out.contains("> Zitat eins\n> geht weiter\n>\n> > Inner quote\n"), out);
        assertTrue(out.contains("2. Zweitens\n   mehr\n"), out);
        assertTrue(out.contains("| Name | Wert |\n|------|-------|\n"), out);
    }

    @Test
    void inlineMarkupBecomesPlaceablesAndEscapesComeBack() throws Exception {
        String xml = convert(MIXED, "");
        assertTrue(xml.contains("<prop prop-type=\"escaped-chars\">"), xml);
        // The escaped \*stars\* appear as plain *stars* with an escaped-chars property, and &copy;
        // becomes an x-entity ph whose equiv-text is the decoded character.
        assertTrue(xml.contains("Text with *stars* <ph id=\"1\" ctype=\"x-entity\" equiv-text=\"\u00a9\""), xml);
        assertTrue(xml.contains("ctype=\"x-emoji\" equiv-text=\" \" txlf:display-text=\":smile:\">:smile:</ph>"), xml);
        assertTrue(xml.contains("ctype=\"x-mark\">==</bpt>marked<ept"), xml);
        assertTrue(xml.contains("ctype=\"x-underline\">++</bpt>under<ept"), xml);
        assertTrue(xml.contains("ctype=\"x-strike-through\">~~</bpt>gone<ept"), xml);
        assertTrue(xml.contains("ctype=\"bold\">&lt;b&gt;</bpt>bold<ept"), xml);
        assertTrue(xml.contains("and line  <ph id=\"11\" ctype=\"lb\""), xml);
        // the html block goes through the HTML parser, the reference and the break stay skeleton
        assertFalse(xml.contains("<source>[ref]"), xml);

        // The merge escapes every "*" in the translation, including the new lone one: "und *"
        // comes out as "und \*".
        String out = merge(new String[][] { { "Text with *stars*", "Text mit *Sternen* und *" } });
        assertTrue(out.contains("Text mit \\*Sternen\\* und \\* &copy; :smile: ==marked=="), out);
    }

    @Test
    void anHtmlBlockIsExtractedAndTheEscapesAfterItStayWithTheirParagraph() throws Exception {
        String md = "<div>\n<p>Html text</p>\n</div>\n\nA \\* star\n";
        String xml = convert(md, "");
        assertTrue(xml.contains("<source>Html text</source>"), xml);
        assertTrue(xml.contains("<source>A * star</source>"), xml);
        // "2:*" gives the offset of the escaped star in "A * star": A is 0, the space 1, the star
        // 2; the HTML block before it does not shift that paragraph's offsets.
        assertTrue(xml.contains("<prop prop-type=\"escaped-chars\">2:*</prop>"), xml);
        // "text" becomes "Text" only inside the HTML block's segment, and the star gets its
        // backslash back.
        assertEquals("<div>\n<p>Html Text</p>\n</div>\n\nA \\* Stern\n",
                merge(new String[][] { { "text", "Text" }, { "star", "Stern" } }));
    }

    @Test
    void formattedOrCodeLinkTextAndLineIndentsComeBack() throws Exception {
        String md = "* **Lead.**\n  next line \n  last\n\n* [`code link`](#a)\n\nSee<br/>\n  more\n\n"
                + "[**Bold link**](http://x)\n\n[**Bold last**](http://y)\n";
        String xml = convert(md, "");
        assertTrue(xml.contains("ctype=\"bold\">**</bpt>Bold link<ept"), xml);
        // a lone link at the end stays in the skeleton, its formatted text with it
        assertTrue(xml.contains("[**Bold last**](http://y)"), xml);
        // A single trailing space is not a hard break, so "next line " keeps it and the soft break
        // becomes an lb ph holding "<br/>" and the two-space indent of "last".
        assertTrue(xml.contains("<source>next line <ph id=\"1\" ctype=\"lb\" equiv-text=\" \">&lt;br/&gt;  </ph>last</source>"), xml);
        assertEquals(md, merge(new String[0][]));
    }

    @Test
    void theTextAfterALeadingEntityIsExtracted() throws Exception {
        String md = "&copy; 2024 Brarimex\nAll rights reserved.\n";
        String xml = convert(md, "");
        // The leading &copy; stays out of the segment, which starts with the text after it, and
        // the line break inside the paragraph becomes an lb ph under the default settings.
        assertTrue(xml.contains("<source>2024 Brarimex<ph id=\"1\" ctype=\"lb\""), xml);
        assertEquals("&copy; 2024 Brarimex\nAlle Rechte vorbehalten.\n",
                merge(new String[][] { { "All rights reserved.", "Alle Rechte vorbehalten." } }));
    }

    @Test
    void breakModeMakesASegmentOfEachLine() throws Exception {
        String md = "First line\nsecond line\n";
        // In break mode each line is its own segment; in none mode the lines are joined with one
        // space.
        String xml = convert(md, "filter.markdown.softLineBreakType=break\n");
        assertTrue(xml.contains("<source>First line</source>"), xml);
        assertTrue(xml.contains("<source>second line</source>"), xml);
        assertEquals(md, merge(new String[0][]));

        xml = convert(md, "filter.markdown.softLineBreakType=none\n");
        assertTrue(xml.contains("<source>First line second line</source>"), xml);
    }

    @Test
    void linkUrlsAndInternalTagsCanBeExtracted() throws Exception {
        String md = "See [the site](http://a.example \"Home\") for {name}.\n";
        // In the properties text, "\\{" loads as "\{", so the regex is \{[a-z]+\}, which marks
        // {name} as an x-variable ph; urlValue=true makes the destination a segment of its own
        // while the title "Home" stays in the skeleton.
        String xml = convert(md, "filter.markdown.extract.urlValue=true\nfilters.markdown.inline-tag-regex=\\\\{[a-z]+\\\\}\n");
        assertTrue(xml.contains("<source>http://a.example</source>"), xml);
        assertTrue(xml.contains("ctype=\"x-variable\" equiv-text=\" \">{name}</ph>"), xml);
        String out = merge(new String[][] { { "http://a.example", "http://b.example" }, { "the site", "die Seite" } });
        assertEquals("See [die Seite](http://b.example \"Home\") for {name}.\n", out);
    }

    @Test
    void aByteOrderMarkIsKeptAndAnAsciiFileTakesAnyTranslation() throws Exception {
        // A leading byte order mark is noted as target-bom=true and written again before the
        // merged text.
        convert("\ufeff# Title\n", "");
        assertTrue(read("a.md.txlf").contains("<prop prop-type=\"target-bom\">true</prop>"));
        assertEquals("\ufeff# Titel\n", merge(new String[][] { { "Title", "Titel" } }));

        // An ASCII-only file is given UTF-8 as its target encoding, so the é from the translation
        // is written; the file is read back as UTF-8 bytes to check it.
        String xml = convert("# Cafe\n", "");
        assertTrue(xml.contains("txlf:target-encoding=\"UTF-8\""), xml);
        merge(new String[][] { { "Cafe", "Caf\u00e9" } });
        assertEquals("# Caf\u00e9\n", new String(Files.readAllBytes(dir.resolve("a-de_DE.md")), StandardCharsets.UTF_8));
    }
}
