/*
 * Tests ConvertTxml on a bundled sample.txml and on small TXML documents built by txml(). It also
 * provides sample, write and translate, which other TXML tests reuse. The tests check how segment
 * attributes, notes, reviews, revisions and phases map into the txlf. They also cover the exit
 * codes of main2 (0 converted, 1 for help, unknown options or refused files, -1 for bad option
 * values) and how TxmlConverter.isBR recognises break tags.
 */
package org.brarimex.filters3.txml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.txml.filter.TxmlConverter;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConvertTxmlTest {

    /**
     * Group 1 is a trans-unit start tag through its closing source tag, and group 2 is the source
     * content. The tempered token stops at the first closing source tag. The lookahead at the end
     * skips units whose target follows directly, and since there is no DOTALL each unit has to sit
     * on one line.
     */
    private static final Pattern UNTRANSLATED = Pattern.compile("(<trans-unit [^>]*><source>((?:(?!</source>).)*)</source>)(?!<target)");

    @TempDir
    Path dir;

    /** Copies src/test/resources/sample.txml (three segments, one with target, review, notes, revision). */
    public static File sample(Path dir, String name) throws Exception {
        File file = dir.resolve(name).toFile();
        // The sample is read from the test classpath root. try-with-resources closes the stream
        // after copying.
        try (InputStream in = ConvertTxmlTest.class.getResourceAsStream("/sample.txml")) {
            // Files.copy without REPLACE_EXISTING fails if the file already exists, which the
            // per-test temporary directory avoids.
            Files.copy(in, file.toPath());
        }
        return file;
    }

    public static File write(Path dir, String name, String text) throws Exception {
        File file = dir.resolve(name).toFile();
        // Files.writeString encodes as UTF-8, the encoding txml() declares.
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** Gives each untranslated trans-unit a German target and changes the existing one, as an editor would. */
    public static void translate(File txlf) throws Exception {
        String xml = Files.readString(txlf.toPath());
        Matcher m = UNTRANSLATED.matcher(xml);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            // Each untranslated unit gets its source as target with three substitutions. "Hello
            // <ph…>world" becomes "Hallo <ph…>Welt" and "The end" becomes "Das Ende". A source
            // with none of these words is copied unchanged.
            String target = m.group(2).replace("Hello", "Hallo").replace("world", "Welt").replace("The end", "Das Ende");
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + "<target>" + target + "</target>"));
        }
        m.appendTail(out);
        // The one existing target is changed only after the loop. The leading ">" makes it match
        // only a target text that is exactly "Bis bald.".
        Files.writeString(txlf.toPath(), out.toString().replace(">Bis bald.</target>", ">Auf Wiedersehen.</target>"));
    }

    /**
     * Writes the TXML, expects exit code 0 and returns the text of name plus .txlf.
     */
    private String convert(String name, String txml) throws Exception {
        File file = write(dir, name, txml);
        assertEquals(0, ConvertTxml.main2(new String[] { file.getPath() }));
        return Files.readString(dir.resolve(name + ".txlf"));
    }

    /**
     * Builds a one-block document with source en_US, target de_DE and segtype sentence.
     * rootAttributes is inserted inside the root start tag, so it has to start with a space.
     */
    private static String txml(String rootAttributes, String segments) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<txml locale=\"en_US\" targetlocale=\"de_DE\" segtype=\"sentence\""
                + rootAttributes + "><translatable blockId=\"1\">" + segments + "</translatable></txml>\n";
    }

    @Test
    void writesEverySegmentWithNotesReviewsAndRevisions() throws Exception {
        File file = sample(dir, "a.txml");
        assertEquals(0, ConvertTxml.main2(new String[] { file.getPath() }));
        String xml = Files.readString(dir.resolve("a.txml.txlf"));
        assertTrue(xml.contains("datatype=\"x-txml\" source-language=\"en-US\""), xml);
        assertTrue(xml.contains("target-language=\"de-DE\""), xml);
        assertTrue(xml.contains("<source>Hello <ph id=\"1\" ctype=\"x-bold\">&lt;b&gt;</ph>world"), xml);
        assertTrue(xml.contains("<source>Good bye.</source>"), xml);
        assertTrue(xml.contains("<source>The end</source>"), xml);
        assertTrue(xml.contains(">Which world?</note>"), xml);
        assertTrue(xml.contains("state=\"final\" state-qualifier=\"x-golden-match\">Bis bald.</target>"), xml);
        assertTrue(xml.contains("<txlf:grade grade=\"style\" score=\"2\"/>"), xml);
        assertTrue(xml.contains(">Check tone</txlf:comment>"), xml);
        // A revision keeps its own phase tr-1 and its score 80 on the revised target.
        assertTrue(xml.contains("phase-name=\"tr-1\" match-quality=\"80\"><target txlf:score=\"80\">Tschuess.</target>"), xml);
        assertTrue(xml.contains("<prop prop-type=\"project\">demo</prop>"), xml);
        assertTrue(xml.contains("<prop prop-type=\"custom\">p1</prop>"), xml);
        assertTrue(xml.contains("txlf:locked=\"true\""), xml);
    }

    @Test
    void optionMistakesGiveTheirMessagesAndCodes() throws Exception {
        String file = sample(dir, "a.txml").getPath();
        // No arguments, -h and the unknown -z give 1. Non-numeric or negative -p and a missing -c
        // file give -1.
        assertEquals(1, ConvertTxml.main2(new String[0]));
        assertEquals(1, ConvertTxml.main2(new String[] { "-h" }));
        assertEquals(1, ConvertTxml.main2(new String[] { "-z", file }));
        assertEquals(-1, ConvertTxml.main2(new String[] { "-p", "abc", file }));
        assertEquals(-1, ConvertTxml.main2(new String[] { "-p", "-2", file }));
        assertEquals(-1, ConvertTxml.main2(new String[] { "-c", dir.resolve("none.properties").toString(), file }));
        // A path with another extension is refused with 1, and nothing is written.
        assertEquals(1, ConvertTxml.main2(new String[] { dir.resolve("a.txt").toString() }));
        assertFalse(Files.exists(dir.resolve("a.txml.txlf")));
        // a missing .txml is kept by the file list and fails in the converter
        assertEquals(1, ConvertTxml.main2(new String[] { dir.resolve("none.txml").toString() }));
    }

    @Test
    void refusesUnsegmentedFilesAndOtherRoots() throws Exception {
        // Removing segtype leaves the file unsegmented, and o.txml has segtype but a root other
        // than txml. Both give 1.
        File plain = write(dir, "p.txml", txml("", "<segment><source>x</source></segment>").replace(" segtype=\"sentence\"", ""));
        assertEquals(1, ConvertTxml.main2(new String[] { plain.getPath() }));
        File other = write(dir, "o.txml", "<?xml version=\"1.0\"?><doc segtype=\"sentence\"/>");
        assertEquals(1, ConvertTxml.main2(new String[] { other.getPath() }));
        assertFalse(Files.exists(dir.resolve("p.txml.txlf")));
        assertFalse(Files.exists(dir.resolve("o.txml.txlf")));
    }

    @Test
    void matchFlagsSetStateAndEditStatusInTheirOrder() throws Exception {
        // Traced per segment. A (score 100, golden, unconfirmed on the target) becomes final with
        // x-golden-match. B (gtmt on the segment, score 75) becomes leveraged, translated and
        // mt-suggestion. C (modified) gets edit-status modified. D is unconfirmed on the segment
        // with a golden 100 target, so it stays translated rather than final and is marked
        // unconfirmed and leveraged.
        String xml = convert("s.txml", txml("", 
                "<segment><source>A</source><target score=\"100\" golden=\"true\" unconfirmed=\"true\">a</target></segment>"
                + "<segment gtmt=\"true\"><source>B</source><target score=\"75\">b</target></segment>"
                + "<segment modified=\"true\"><source>C</source><target golden=\"true\">c</target></segment>"
                + "<segment unconfirmed=\"true\"><source>D</source><target score=\"100\" golden=\"true\">d</target></segment>"));
        assertTrue(xml.contains("state=\"final\" state-qualifier=\"x-golden-match\">a</target>"), xml);
        assertTrue(xml.contains("txlf:edit-status=\"leveraged\"><source>B</source><target txlf:score=\"75\" state=\"translated\" state-qualifier=\"mt-suggestion\">"), xml);
        assertTrue(xml.contains("txlf:edit-status=\"modified\"><source>C</source>"), xml);
        assertTrue(xml.contains("txlf:unconfirmed=\"true\" txlf:edit-status=\"leveraged\"><source>D</source><target txlf:score=\"100\" state=\"translated\""), xml);
    }

    @Test
    void aRevisionWithoutPhaseGetsTheNextNumberedPhase() throws Exception {
        String revision = "<segment><source>A</source><target>a</target><revisions><revision creationid=\"u\" "
                + "creationdate=\"20190101T000000Z\" type=\"target\"><target>old</target></revision></revisions></segment>";
        // With no phase-group the revision gets pd-1. With pd-2 and pd-5 declared it gets pd-6,
        // one past the highest number rather than the count of phases.
        assertTrue(convert("n.txml", txml("", revision)).contains("phase-name=\"pd-1\""));
        String phases = " phase-group=\"&lt;phase-group&gt;&lt;phase phase-name=&quot;pd-2&quot;/&gt;&lt;phase phase-name=&quot;pd-5&quot;/&gt;&lt;/phase-group&gt;\"";
        assertTrue(convert("m.txml", txml(phases, revision)).contains("phase-name=\"pd-6\""));
    }

    @Test
    void breakTagsAreFoundByTypeOrByContent() throws Exception {
        // The type lb alone marks a break. The types content and x-content need break text,
        // whether in entity form with surrounding spaces or as a linefeed tag. Other content with
        // content, and break text under type bold, are not breaks.
        assertTrue(TxmlConverter.isBR(ut("lb", "x")));
        assertTrue(TxmlConverter.isBR(ut("content", " &lt;br/&gt; ")));
        assertTrue(TxmlConverter.isBR(ut("x-content", "<linefeed>")));
        assertFalse(TxmlConverter.isBR(ut("content", "<b>")));
        assertFalse(TxmlConverter.isBR(ut("bold", "<br/>")));
    }

    /**
     * Builds a detached ut element with the given type attribute and text, enough for isBR.
     */
    private static Element ut(String type, String text) {
        return DocumentHelper.createElement("ut").addAttribute("type", type).addText(text);
    }
}
