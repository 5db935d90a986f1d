/*
 * Tests the ConvertSrt command line through main2, whose return value serves as the exit code. It
 * also holds fixtures that the merge and converter tests share: SRT and SRT_DE, write for UTF-8
 * files, and translate, which fills a TXLF with German targets. The cases check what lands in the
 * TXLF and what stays in the skeleton, the handling of a missing input and of -i, and the exit
 * codes for bad arguments.
 */
package org.brarimex.filters3.srt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConvertSrtTest {

    /** Three cues, CRLF, the last one ending at the end of the file without a blank line. */
    public static final String SRT = "1\r\n00:00:01,000 --> 00:00:02,500\r\nHello <i>world</i>!\r\nSecond line\r\n\r\n"
            + "2\r\n00:00:03,000 --> 00:00:04,000\r\nGood bye.\r\n\r\n"
            + "3\r\n00:00:05,000 --> 00:00:06,000\r\nThe end\r\n";

    /** SRT with its cue texts translated, everything else as it was. */
    public static final String SRT_DE = "1\r\n00:00:01,000 --> 00:00:02,500\r\nHallo <i>Welt</i>!\r\nZweite Zeile\r\n\r\n"
            + "2\r\n00:00:03,000 --> 00:00:04,000\r\nAuf Wiedersehen.\r\n\r\n"
            + "3\r\n00:00:05,000 --> 00:00:06,000\r\nDas Ende\r\n";

    @TempDir
    Path dir;

    /**
     * Writes the text as UTF-8, replacing any file of that name.
     */
    public static File write(Path dir, String name, String text) throws Exception {
        File file = dir.resolve(name).toFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Gives every source a target, as a translator's tool does, with the texts of SRT_DE. */
    public static void translate(File txlf) throws Exception {
        // readString decodes UTF-8 and throws on malformed bytes.
        String xml = Files.readString(txlf.toPath());
        String[][] words = {{"Hello", "Hallo"}, {"world", "Welt"}, {"Second line", "Zweite Zeile"},
                {"Good bye.", "Auf Wiedersehen."}, {"The end", "Das Ende"}};
        StringBuilder out = new StringBuilder();
        int pos = 0;
        // Walks the source elements in order; pos marks how far the XML has already been copied.
        // Each "<source>" needs a closing tag after it.
        for (int start; (start = xml.indexOf("<source>", pos)) >= 0;) {
            int end = xml.indexOf("</source>", start) + "</source>".length();
            String target = xml.substring(start + "<source>".length(), end - "</source>".length());
            for (String[] w : words) {
                // Each pair is replaced everywhere in the source XML, in list order, so a word is
                // also changed inside any inline markup that contains it.
                target = target.replace(w[0], w[1]);
            }
            // Everything from pos through the end of the source is copied unchanged, and the
            // target follows right after it, marked translated.
            out.append(xml, pos, end).append("<target state=\"translated\">").append(target).append("</target>");
            pos = end;
        }
        out.append(xml.substring(pos));
        String result = out.toString();
        if (!result.contains("target-language=")) {
            result = result.replace("<file ", "<file target-language=\"de-DE\" ");
        }
        Files.writeString(txlf.toPath(), result);
    }

    @Test
    void writesTheCueTextsToTxlf() throws Exception {
        File srt = write(dir, "a.srt", SRT);
        // The TXLF is named after the input with ".txlf" added.
        assertEquals(0, ConvertSrt.main2(new String[] { srt.getPath() }));
        String xml = Files.readString(dir.resolve("a.srt.txlf"));
        assertTrue(xml.contains("datatype=\"x-srt\""), xml);
        assertTrue(xml.contains("<source>Good bye.</source>"), xml);
        assertTrue(xml.contains("<source>The end</source>"), xml);
        // "world" stands directly before an ept, so it sits between the paired italic codes.
        assertTrue(xml.contains(">world<ept "), xml);
        // numbers and timings stay in the skeleton
        assertTrue(xml.contains("00:00:05,000 --&gt; 00:00:06,000"), xml);
        // Cue numbers are not turned into sources.
        assertFalse(xml.contains("<source>3</source>"), xml);
        assertFalse(Files.exists(dir.resolve("a.srt.errors")));
    }

    @Test
    void skipsAMissingFileAndKeepsAConversionWithI() throws Exception {
        // A missing input still exits with 0 and writes no TXLF.
        assertEquals(0, ConvertSrt.main2(new String[] { dir.resolve("none.srt").toString() }));
        assertFalse(Files.exists(dir.resolve("none.srt.txlf")));

        File srt = write(dir, "a.srt", SRT);
        File txlf = write(dir, "a.srt.txlf", "kept");
        // With -i an existing TXLF is left alone, so its "kept" content survives.
        assertEquals(0, ConvertSrt.main2(new String[] { "-i", srt.getPath() }));
        assertEquals("kept", Files.readString(txlf.toPath()));
    }

    @Test
    void badArgumentsGiveTheirExitCodes() throws Exception {
        File srt = write(dir, "a.srt", SRT);
        // An unknown option, -h or a directory gives 1, while a bad value for -p, -t or -c gives
        // -1.
        assertEquals(1, ConvertSrt.main2(new String[] { "-z", srt.getPath() }));
        assertEquals(1, ConvertSrt.main2(new String[] { "-h" }));
        assertEquals(1, ConvertSrt.main2(new String[] { Files.createDirectory(dir.resolve("empty")).toString() }));
        assertEquals(-1, ConvertSrt.main2(new String[] { "-p", "-1", srt.getPath() }));
        assertEquals(-1, ConvertSrt.main2(new String[] { "-t", "no-such-encoding", srt.getPath() }));
        assertEquals(-1, ConvertSrt.main2(new String[] { "-c", dir.resolve("none.properties").toString(), srt.getPath() }));
        // None of the refused runs writes a TXLF.
        assertFalse(Files.exists(dir.resolve("a.srt.txlf")));
    }
}
