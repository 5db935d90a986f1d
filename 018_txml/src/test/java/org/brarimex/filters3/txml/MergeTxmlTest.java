/*
 * Tests the MergeTxml command line end to end. Each test first runs ConvertTxml.main2 on a sample
 * TXML to get a .txlf beside it, then fills in German translations with ConvertTxmlTest.translate.
 * Some tests then edit the .txlf as plain text. Finally they run MergeTxml.main2 and read the
 * merged TXML. By default the output is written beside the original with the target locale added
 * to its name, and "-a" writes over the original instead. Option mistakes end with -1, while a
 * skipped or missing .txlf still ends with 0. assertTranslated is shared with
 * TxmlFilterServiceImplTest, so both merge paths are held to the same expected text.
 */
package org.brarimex.filters3.txml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MergeTxmlTest {

    /**
     * JUnit gives each test a fresh directory, so a check that a-de_DE.txml does not exist only
     * sees files made by that test.
     */
    @TempDir
    Path dir;

    /**
     * The converter names its output by appending ".txlf" to the whole input name, so dir/a.txml
     * gives dir/a.txml.txlf. Its exit code must be 0 before translate rewrites that file.
     */
    private File convertAndTranslate(String name) throws Exception {
        File txml = ConvertTxmlTest.sample(dir, name);
        assertEquals(0, ConvertTxml.main2(new String[] { txml.getPath() }));
        File txlf = new File(txml.getPath() + ".txlf");
        ConvertTxmlTest.translate(txlf);
        return txlf;
    }

    /** Checks the translations and that the rest of the sample came through. */
    public static void assertTranslated(String merged) {
        // The bold markup comes back as ut elements that hold the escaped HTML tags, with x
        // numbering them 1 and 2 in order.
        assertTrue(merged.contains("<target seginfo=\"\">Hallo <ut type=\"bold\" x=\"1\">&lt;b&gt;</ut>Welt"
                + "<ut type=\"bold\" x=\"2\">&lt;/b&gt;</ut>.</target>"), merged);
        // Only the end of this target is matched, so its attributes are not pinned down here.
        assertTrue(merged.contains(">Auf Wiedersehen.</target>"), merged);
        assertTrue(merged.contains("<target seginfo=\"\">Das Ende</target>"), merged);
        assertTrue(merged.contains("<source seginfo=\"\">Good bye.</source>"), merged);
        assertTrue(merged.contains("<skeleton>&lt;p&gt;</skeleton>"), merged);
        assertTrue(merged.contains("<skeleton>&lt;/p&gt;</skeleton>"), merged);
        assertTrue(merged.contains("<ws> </ws>"), merged);
        // The file, translatable, comment, review, revision and locked-segment checks below show
        // that metadata outside the segment texts survives the merge.
        assertTrue(merged.contains("datatype=\"html\" project=\"demo\""), merged);
        assertTrue(merged.contains("<translatable blockId=\"1\" custom=\"p1\">"), merged);
        assertTrue(merged.contains("<comments><comment creationid=\"ann\" creationdate=\"20200102T030405Z\" type=\"question\">Which world?</comment></comments>"), merged);
        assertTrue(merged.contains("<review creationid=\"rev\" creationdate=\"20200103T000000Z\" phase-name=\"tr-1\"><grades><grade grade=\"style\" score=\"2\"/></grades>"), merged);
        assertTrue(merged.contains("<revision creationid=\"old\" creationdate=\"20190101T000000Z\" type=\"target\" seginfo=\"phasename=tr-1;\" id=\"1\"><target score=\"80\">Tschuess.</target></revision>"), merged);
        assertTrue(merged.contains("<segment segmentId=\"2\" locked=\"true\">"), merged);
        // Counts occurrences of the comment text. With limit -1, split keeps trailing empty
        // pieces, so the number of pieces minus one is the number of matches. For example, "x
        // Which world y" splits into 2 pieces, giving 1. A merge that copied the comment twice
        // would give 2.
        assertEquals(1, merged.split("Which world", -1).length - 1, merged);
    }

    @Test
    void writesTheTranslationsIntoTheFile() throws Exception {
        File txlf = convertAndTranslate("a.txml");
        assertEquals(0, MergeTxml.main2(new String[] { txlf.getPath() }));
        assertTranslated(Files.readString(dir.resolve("a-de_DE.txml")));
    }

    @Test
    void overwritesTheOriginalWithA() throws Exception {
        File txlf = convertAndTranslate("a.txml");
        assertEquals(0, MergeTxml.main2(new String[] { "-a", txlf.getPath() }));
        // With "-a" no locale-suffixed copy is made.
        assertFalse(Files.exists(dir.resolve("a-de_DE.txml")));
        assertTranslated(Files.readString(dir.resolve("a.txml")));
    }

    @Test
    void aTargetTakenOutLeavesTheElementEmpty() throws Exception {
        File txlf = convertAndTranslate("a.txml");
        String xml = Files.readString(txlf.toPath());
        // The search starts after the "Good bye." source, so it removes that unit's target and not
        // an earlier one.
        int start = xml.indexOf("<target", xml.indexOf("<source>Good bye.</source>"));
        // Adds the length of the closing tag so that the cut includes "</target>" itself.
        int end = xml.indexOf("</target>", start) + "</target>".length();
        Files.writeString(txlf.toPath(), xml.substring(0, start) + xml.substring(end));
        assertEquals(0, MergeTxml.main2(new String[] { txlf.getPath() }));
        String merged = Files.readString(dir.resolve("a-de_DE.txml"));
        // The merged target is still written with its attributes, but it is self-closing with no
        // text.
        assertTrue(merged.contains("<source seginfo=\"\">Good bye.</source>\n      "
                + "<target score=\"100\" golden=\"true\" creationid=\"bob\" creationdate=\"20200101T000000Z\"/>"), merged);
    }

    @Test
    void aUnitMovedIntoAnotherParagraphGoesBackToItsSegment() throws Exception {
        File txlf = convertAndTranslate("a.txml");
        String xml = Files.readString(txlf.toPath());
        // Cuts unit 3_1 out and pastes it just before the "</group>" that closes the group holding
        // unit 2_1. The test expects the merge to give the same output as with the unedited file.
        int start = xml.indexOf("<trans-unit id=\"3_1\"");
        int end = xml.indexOf("</trans-unit>", start) + "</trans-unit>".length();
        String unit = xml.substring(start, end);
        xml = xml.substring(0, start) + xml.substring(end);
        int into = xml.indexOf("</group>", xml.indexOf("<trans-unit id=\"2_1\""));
        Files.writeString(txlf.toPath(), xml.substring(0, into) + unit + xml.substring(into));
        assertEquals(0, MergeTxml.main2(new String[] { txlf.getPath() }));
        assertTranslated(Files.readString(dir.resolve("a-de_DE.txml")));
    }

    @Test
    void skipsATxlfOfAnotherFilterOrWithTooFewParagraphs() throws Exception {
        File txlf = convertAndTranslate("a.txml");
        String xml = Files.readString(txlf.toPath());
        // A datatype other than "x-txml" makes MergeTxml skip the file, yet it still returns 0 and
        // writes nothing.
        Files.writeString(txlf.toPath(), xml.replace("datatype=\"x-txml\"", "datatype=\"x-po\""));
        assertEquals(0, MergeTxml.main2(new String[] { txlf.getPath() }));
        assertFalse(Files.exists(dir.resolve("a-de_DE.txml")));

        // Removes the last group, from its start tag through its "</group>" (8 characters), so the
        // .txlf holds one paragraph fewer than the TXML. The merge is skipped as well.
        int last = xml.lastIndexOf("<group ");
        Files.writeString(txlf.toPath(), xml.substring(0, last) + xml.substring(xml.indexOf("</group>", last) + 8));
        assertEquals(0, MergeTxml.main2(new String[] { txlf.getPath() }));
        assertFalse(Files.exists(dir.resolve("a-de_DE.txml")));
    }

    @Test
    void optionMistakesEndWithMinusOne() throws Exception {
        String txlf = convertAndTranslate("a.txml").getPath();
        // No arguments, "-h", an unknown option, a missing "-c" properties file, and a .txml path
        // given in place of its .txlf all return -1.
        assertEquals(-1, MergeTxml.main2(new String[0]));
        assertEquals(-1, MergeTxml.main2(new String[] { "-h" }));
        assertEquals(-1, MergeTxml.main2(new String[] { "-z", txlf }));
        assertEquals(-1, MergeTxml.main2(new String[] { "-c", dir.resolve("none.properties").toString(), txlf }));
        assertEquals(-1, MergeTxml.main2(new String[] { dir.resolve("a.txml").toString() }));
        // a missing .txlf is reported and the run goes on
        assertEquals(0, MergeTxml.main2(new String[] { dir.resolve("none.txml.txlf").toString() }));
        // None of the runs above wrote a merged file.
        assertFalse(Files.exists(dir.resolve("a-de_DE.txml")));
    }
}
