/*
 * Runs AlignDTPdIDML's command line. It takes a TXLF of an IDML file and a laid-out (DTP'd)
 * translated IDML file, and writes <txlf>-dtp.txlf with targets taken from the laid-out file. The
 * helper dtp builds that file from copies named t: it translates them into German with
 * IdmlFiles.GERMAN and merges them to t-de_DE.idml. Tests cover matching paragraphs, a segment
 * split, an inline break and inline tags. They also check that an extra paragraph, a tag in place
 * of text and wrong arguments each give exit code 1 with a message on stderr.
 */
package org.brarimex.filters3.idml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlignDTPdIDMLTest {

    @TempDir
    Path dir;

    @Test
    void takesTheTargetsFromTheDtpdFile() throws Exception {
        // the DTP'd file: the sample laid out in German
        File original = IdmlFiles.idml(dir, "a.idml", null);
        // Conversion writes a.idml.txlf next to the sample.
        assertEquals(0, ConvertIDML.main2(new String[] { original.getPath() }));
        File txlf = new File(original.getPath() + ".txlf");
        File dtp = dtp(original);

        assertEquals(0, AlignDTPdIDML.main2(new String[] { txlf.getPath(), dtp.getPath() }));

        // The output name is the TXLF path with "-dtp.txlf" appended.
        String aligned = Files.readString(dir.resolve("a.idml.txlf-dtp.txlf"));
        assertTrue(aligned.contains("<source>Hello world.</source><target>Hallo Welt.</target>"));
        assertTrue(aligned.contains("<source>Second story text.</source><target>Zweiter Text der Geschichte.</target>"));
        // The character-style tags around the bold word, with their ids and rid, are carried over
        // unchanged around its German text.
        assertTrue(aligned.contains("&lt;/CharacterStyleRange&gt;</ept><bpt id=\"3\" rid=\"2\" ctype=\"x-CharacterStyleRange\">"
                + "&lt;CharacterStyleRange AppliedCharacterStyle=\"CharacterStyle/$ID/[No character style]\" FontStyle=\"Bold\"&gt;</bpt>fett<ept"));
    }

    @Test
    void aDtpdFileWithMoreParagraphsFails() throws Exception {
        File original = IdmlFiles.idml(dir, "a.idml", null);
        assertEquals(0, ConvertIDML.main2(new String[] { original.getPath() }));
        // In b.idml the second story's one paragraph is replaced by two paragraphs separated by
        // Br, one more than the TXLF has.
        File dtp = IdmlFiles.idml(dir, "b.idml", Map.of("Stories/Story_u20.xml",
                new String[] { "<Content>Second story text.</Content>", "<Content>One.</Content><Br/><Content>Two.</Content>" }));
        // IdmlFiles.captured puts the return code in r[0] and the captured stderr text in r[2].
        Object[] r = IdmlFiles.captured(() -> AlignDTPdIDML.main2(new String[] { original.getPath() + ".txlf", dtp.getPath() }));
        assertEquals(1, r[0]);
        assertTrue(((String) r[2]).contains("DTP alignment failed: encountered additional paragraph in DTP'd document."));
    }

    /** Merges a translated copy of the original's TXLF into dir/t-de_DE.idml, the DTP'd file. */
    private File dtp(File original) throws Exception {
        File translated = dir.resolve("t.idml.txlf").toFile();
        // The copies are named t, so the merge writes t-de_DE.idml and leaves a.idml and its TXLF
        // as they were.
        Files.copy(Path.of(original.getPath() + ".txlf"), translated.toPath());
        Files.copy(original.toPath(), dir.resolve("t.idml"));
        IdmlFiles.translate(translated, "de-DE", IdmlFiles.GERMAN);
        assertEquals(0, MergeIDML.main2(new String[] { translated.getPath() }));
        return dir.resolve("t-de_DE.idml").toFile();
    }

    @Test
    void aParagraphOfTwoSegmentsIsAlignedSegmentBySegment() throws Exception {
        File original = IdmlFiles.idml(dir, "a.idml", null);
        assertEquals(0, ConvertIDML.main2(new String[] { original.getPath() }));
        File dtp = dtp(original);
        Path txlf = Path.of(original.getPath() + ".txlf");
        String end = "&lt;/CharacterStyleRange&gt;</ept>";
        // Cuts the first trans-unit after its first closing character-style tag into two units,
        // the new one with id 2_2. The aligner must then split the one laid-out paragraph across
        // both segments.
        Files.writeString(txlf, Files.readString(txlf).replaceFirst(end,
                end + "</source></trans-unit><trans-unit id=\"2_2\"><source>"));

        assertEquals(0, AlignDTPdIDML.main2(new String[] { txlf.toString(), dtp.getPath() }));

        String aligned = Files.readString(dir.resolve("a.idml.txlf-dtp.txlf"));
        assertTrue(aligned.contains("</bpt>Das ist <ept"));
        assertTrue(aligned.contains("FontStyle=\"Bold\"&gt;</bpt>fett<ept"));
    }

    @Test
    void anInlineLineBreakStaysInTheTarget() throws Exception {
        File original = IdmlFiles.idml(dir, "a.idml", Map.of("Stories/Story_u20.xml",
                new String[] { "<Content>Second story text.</Content>", "<Content>One.</Content><Br/><Content>Two.</Content>" }));
        // With -b the Br is kept as an inline line break, which must reach the target as an x
        // element of ctype lb.
        assertEquals(0, ConvertIDML.main2(new String[] { "-b", original.getPath() }));
        File dtp = dtp(original);

        assertEquals(0, AlignDTPdIDML.main2(new String[] { original.getPath() + ".txlf", dtp.getPath() }));

        assertTrue(Files.readString(dir.resolve("a.idml.txlf-dtp.txlf")).contains("<target>One.<x id=\"1\" ctype=\"lb\""));
    }

    @Test
    void aTagInPlaceOfTextFails() throws Exception {
        File original = IdmlFiles.idml(dir, "a.idml", null);
        assertEquals(0, ConvertIDML.main2(new String[] { original.getPath() }));
        // The laid-out copy has a hyperlink destination tag where the word "bold" was.
        File dtp = IdmlFiles.idml(dir, "b.idml", Map.of("Stories/Story_u10.xml",
                new String[] { "<Content>bold</Content>", "<HyperlinkTextDestination Self=\"d1\" Name=\"d1\"/>" }));

        Object[] r = IdmlFiles.captured(() -> AlignDTPdIDML.main2(new String[] { original.getPath() + ".txlf", dtp.getPath() }));

        assertEquals(1, r[0]);
        assertTrue(((String) r[2]).contains("DTP: unexpected tag in IDML."));
    }

    @Test
    void wrongArgumentsGiveTheUsageAndAnExitCode() throws Exception {
        // The TXLF must come first and an IDML second. An .icml second file, a lone TXLF and an
        // unknown option are each refused with exit code 1 and their own message.
        Object[] r = IdmlFiles.captured(() -> AlignDTPdIDML.main2(new String[] { "a.idml", "a.idml.txlf" }));
        assertEquals(1, r[0]);
        assertTrue(((String) r[2]).startsWith("Specify TXLF file as first file argument."));
        r = IdmlFiles.captured(() -> AlignDTPdIDML.main2(new String[] { "a.idml.txlf", "b.icml" }));
        assertEquals(1, r[0]);
        assertTrue(((String) r[2]).startsWith("Specify DTP'd IDML file as second file argument."));
        r = IdmlFiles.captured(() -> AlignDTPdIDML.main2(new String[] { "a.idml.txlf" }));
        assertEquals(1, r[0]);
        assertTrue(((String) r[2]).startsWith("No input files found."));
        r = IdmlFiles.captured(() -> AlignDTPdIDML.main2(new String[] { "-x", "a.idml.txlf", "b.idml" }));
        assertEquals(1, r[0]);
        assertTrue(((String) r[2]).startsWith("Unrecognized option -x."));
    }
}
