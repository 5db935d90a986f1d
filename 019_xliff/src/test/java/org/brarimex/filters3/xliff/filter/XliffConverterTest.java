/*
 * Drives XliffConverter directly: the convert helper sets a BaseConfiguration, converts a file to
 * .txlf beside it and returns the TXLF text. The filter.xliff.* properties in the tests decide
 * several things: which groups and units are left out, and which attributes and XPath results
 * become prop elements and under what name. They also set how values are rewritten, which values
 * limit a paragraph's length, which patterns become placeables and whether sub elements are
 * extracted. One test then merges back with MergeXliff -a to check that the placeables turn back
 * into their original text.
 */
package org.brarimex.filters3.xliff.filter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.filters3.xliff.MergeXliff;
import org.brarimex.filters3.xliff.XliffFiles;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XliffConverterTest {

    @TempDir
    Path dir;

    private String convert(File file, BaseConfiguration config) throws Exception {
        XliffConverter converter = new XliffConverter();
        // The configuration is given before convertDocument, so its properties apply to this
        // conversion.
        converter.setConfiguration(config);
        File txlf = new File(file.getPath() + ".txlf");
        converter.convertDocument(file, txlf);
        return XliffFiles.read(txlf);
    }

    @Test
    void resnameListsAttributeRulesAndMaxLength() throws Exception {
        // Unit 1 has a note and extradata, unit 2 has resname internal, unit 3 sits in group
        // hidden and unit 4 has maxlen="9"; the header carries project.
        File file = XliffFiles.write(dir, "r.xlf", "<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\">"
                + "<file original=\"ui\" source-language=\"en-US\" target-language=\"de-DE\"><header project=\"Demo\"/><body>"
                + "<group resname=\"menu\">"
                + "<trans-unit id=\"1\" resname=\"open\" extradata=\"len:12\"><source>Open</source><note>Menu entry</note></trans-unit>"
                + "<trans-unit id=\"2\" resname=\"internal\"><source>Debug</source></trans-unit></group>"
                + "<group resname=\"hidden\"><trans-unit id=\"3\"><source>Hidden text</source></trans-unit></group>"
                + "<trans-unit id=\"4\" resname=\"save\" maxlen=\"9\"><source>Save</source></trans-unit>"
                + "</body></file></xliff>");
        BaseConfiguration config = new BaseConfiguration();
        // Drops unit 3 through its group's resname.
        config.setProperty("filter.xliff.group.resnames.dontextract", "hidden");
        // Drops unit 2; units 1 and 4 remain, which the count of two below checks.
        config.setProperty("filter.xliff.transunit.resnames.dontextract", "internal");
        // The unit's resname becomes a prop of type Key, e.g. <prop prop-type="Key">open</prop>.
        config.setProperty("filter.xliff.transunit.attribute.resname", "Key");
        config.setProperty("filter.xliff.transunit.attribute.maxlen", "");
        // With an empty name the prop takes the attribute's own name, so the header's project
        // shows up as prop-type "project".
        config.setProperty("filter.xliff.header.attribute.project", "");
        // Path and name pairs share a number suffix. This XPath takes the note element's text as
        // the prop Comment.
        config.setProperty("filter.xliff.attribute.path.1", "//*[name()='note']");
        config.setProperty("filter.xliff.attribute.name.1", "Comment");
        config.setProperty("filter.xliff.attribute.path.2", "//@extradata");
        config.setProperty("filter.xliff.attribute.name.2", "Limit");
        // With the replacement $1, "len:12" becomes "12" before it is used as prop Limit.
        config.setProperty("filter.xliff.attribute.rewrite.regexp.2", "len:(\\d+)");
        config.setProperty("filter.xliff.attribute.rewrite.replacement.2", "$1");
        // This is a pattern over attribute names: unit 1 matches through Limit and unit 4 through
        // maxlen.
        config.setProperty("filter.xliff.maxlen.attribute-name", "maxlen|Limit");

        String txlf = convert(file, config);

        assertEquals(2, XliffFiles.count(txlf, "<trans-unit "), txlf);
        assertFalse(txlf.contains("Debug") || txlf.contains("Hidden text"), txlf);
        // header attributes go to every paragraph, trans-unit ones only to their own
        assertEquals(2, XliffFiles.count(txlf, "<prop prop-type=\"project\">Demo</prop>"), txlf);
        assertTrue(txlf.contains("<prop prop-type=\"Key\">open</prop><prop prop-type=\"Comment\">Menu entry</prop>"), txlf);
        assertTrue(txlf.contains("<prop prop-type=\"Key\">save</prop></prop-group>"), txlf);
        // "len:12" is rewritten to 12 and, as its name matches the max-length pattern, limits the paragraph
        assertTrue(txlf.contains("<group id=\"1\" maxwidth=\"12\" size-unit=\"char\">"), txlf);
        // The group id here is 2 although the unit id is 4, and its maxwidth 9 comes from
        // maxlen="9".
        assertTrue(txlf.contains("<group id=\"2\" maxwidth=\"9\" size-unit=\"char\">"), txlf);
    }

    @Test
    void memsourceTagsAndLineFeedsBecomePlaceablesAndComeBack() throws Exception {
        // The key sits in a context-group of the enclosing group, and the bold tag is brace text
        // with escaped > and <. The second source holds a real line feed.
        String mxliff = "<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\">"
                + "<file original=\"d.docx\" source-language=\"en\" target-language=\"fr\"><body>"
                + "<group id=\"0\"><context-group><context context-type=\"x-key\">k1</context></context-group>"
                + "<trans-unit id=\"1\"><source>Make it {b&gt;bold&lt;b} now</source><target/></trans-unit></group>"
                + "<group id=\"1\"><trans-unit id=\"2\"><source>Line one\nline two</source><target/></trans-unit></group>"
                + "</body></file></xliff>";
        File file = XliffFiles.write(dir, "d.mxliff", mxliff);
        BaseConfiguration config = new BaseConfiguration();
        // Makes each line feed a placeable.
        config.setProperty("filter.xliff.formatting.regexp.1", "\n");

        String txlf = convert(file, config);

        assertTrue(txlf.contains("<prop prop-type=\"key\">k1</prop>"), txlf);
        // The opening and closing brace tags become bx and ex sharing rid 1, with ctype taken from
        // the tag name.
        assertTrue(txlf.contains("Make it <bx id=\"1\" rid=\"1\" ctype=\"bold\"/>bold<ex id=\"2\" rid=\"1\" ctype=\"bold\"/> now"), txlf);
        // The placeable holds the two characters backslash and n.
        assertTrue(txlf.contains("Line one<ph id=\"1\" ctype=\"x-linefeed\">\\n</ph>line two"), txlf);

        File txlfFile = new File(file.getPath() + ".txlf");
        // The key "bold<" matches only the word before the ex tag, so the ctype="bold" attributes
        // stay intact.
        XliffFiles.translate(txlfFile, Map.of("Make it", "Mets-le en", "bold<", "gras<", " now", " maintenant",
                "Line one", "Ligne un", "line two", "ligne deux"));
        assertEquals(0, MergeXliff.main2(new String[] { "-a", txlfFile.getPath() }));
        String out = XliffFiles.read(file);
        // The placeables are written back as the original brace text, escaped again.
        assertTrue(out.contains("<target>Mets-le en {b&gt;gras&lt;b} maintenant</target>"), out);
        // The line-feed placeable turns back into a real newline.
        assertTrue(out.contains("<target>Ligne un\nligne deux</target>"), out);
    }

    @Test
    void subsAreFoundOnlyInsideUnitsAndCanBeLeftInTheirTags() throws Exception {
        String withSub = XliffFiles.XLF.replace("<ph id=\"p1\">{0}</ph>",
                "<ph id=\"p1\">&lt;img alt=\"<sub>A red car</sub>\"/&gt;</ph>");
        File file = XliffFiles.write(dir, "s.xlf", withSub);
        // This is true only for the file with a sub inside a trans-unit; the plain sample and a
        // sub in the header both give false.
        assertTrue(new SubChecker().checkSub(file.getPath()));
        assertFalse(new SubChecker().checkSub(XliffFiles.write(dir, "a.xlf", XliffFiles.XLF).getPath()));
        assertFalse(new SubChecker().checkSub(XliffFiles.write(dir, "h.xlf", XliffFiles.XLF
                .replace("<body>", "<header><sub>not in a unit</sub></header><body>")).getPath()));

        BaseConfiguration config = new BaseConfiguration();
        String txlf = convert(file, config);
        // Three units: the two of the sample and one for the sub's text.
        assertEquals(3, XliffFiles.count(txlf, "<trans-unit "), txlf);
        assertTrue(txlf.contains("<source>A red car</source>"), txlf);
        assertTrue(txlf.contains("extracted-subsegments=true;"), txlf);

        // With extraction off, the sub stays in its ph, only two units come out and no skl element
        // is written.
        config.setProperty("filter.xliff.extract.subsegments", "false");
        txlf = convert(file, config);
        assertEquals(2, XliffFiles.count(txlf, "<trans-unit "), txlf);
        assertFalse(txlf.contains("<skl>"), txlf);
    }
}
