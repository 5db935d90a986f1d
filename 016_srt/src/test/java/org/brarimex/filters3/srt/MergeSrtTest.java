/*
 * Tests MergeSrt.main2 on TXLF files made by ConvertSrt and filled by ConvertSrtTest.translate.
 * convertAndTranslate takes raw bytes, so that encoding and byte order mark cases can be built.
 * Without -a, the expected output name is the source's base name plus "-de_DE". The cases cover
 * the exact round trip, a trailing blank line, LF input, the encoding and BOM, line breaking, a
 * TXLF of another datatype, and bad arguments.
 */
package org.brarimex.filters3.srt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MergeSrtTest {

    @TempDir
    Path dir;

    private File convertAndTranslate(String name, byte[] content) throws Exception {
        File srt = dir.resolve(name).toFile();
        Files.write(srt.toPath(), content);
        assertEquals(0, ConvertSrt.main2(new String[] { srt.getPath() }));
        // The TXLF path is the source path with ".txlf" added, as ConvertSrt names it.
        File txlf = new File(srt.getPath() + ".txlf");
        ConvertSrtTest.translate(txlf);
        return txlf;
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }

    @Test
    void writesTheTranslationsIntoTheUnchangedFile() throws Exception {
        File txlf = convertAndTranslate("a.srt", ConvertSrtTest.SRT.getBytes(StandardCharsets.UTF_8));
        assertEquals(0, MergeSrt.main2(new String[] { txlf.getPath() }));
        // Only the cue texts differ; numbers, timings, CRLF ends and the missing final blank line
        // are as in SRT.
        assertEquals(ConvertSrtTest.SRT_DE, read("a-de_DE.srt"));
    }

    @Test
    void keepsABlankLineAtTheEndAndWritesLfFilesWithCrlf() throws Exception {
        File txlf = convertAndTranslate("b.srt",
                (ConvertSrtTest.SRT + "\r\n").getBytes(StandardCharsets.UTF_8));
        assertEquals(0, MergeSrt.main2(new String[] { txlf.getPath() }));
        // An extra CRLF at the end of the file is kept.
        assertEquals(ConvertSrtTest.SRT_DE + "\r\n", read("b-de_DE.srt"));

        txlf = convertAndTranslate("c.srt", ConvertSrtTest.SRT.replace("\r\n", "\n").getBytes(StandardCharsets.UTF_8));
        assertEquals(0, MergeSrt.main2(new String[] { txlf.getPath() }));
        // The LF input is expected back as SRT_DE, which uses CRLF, so the LF line ends are not
        // kept.
        assertEquals(ConvertSrtTest.SRT_DE, read("c-de_DE.srt"));
    }

    @Test
    void keepsTheEncodingAndTheByteOrderMark() throws Exception {
        String cue = "1\r\n00:00:01,000 --> 00:00:02,000\r\nCaf\u00e9 The end\r\n";
        File txlf = convertAndTranslate("w.srt", cue.getBytes("windows-1252"));
        assertEquals(0, MergeSrt.main2(new String[] { txlf.getPath() }));
        // Bytes are compared: the é must come back as its single windows-1252 byte, and "Café"
        // itself is untouched because it is in none of the translate pairs.
        assertArrayEquals(cue.replace("The end", "Das Ende").getBytes("windows-1252"),
                Files.readAllBytes(dir.resolve("w-de_DE.srt")));

        txlf = convertAndTranslate("u.srt", ("\uFEFF" + cue).getBytes(StandardCharsets.UTF_8));
        assertEquals(0, MergeSrt.main2(new String[] { txlf.getPath() }));
        // The leading U+FEFF of the UTF-8 input is written again.
        assertEquals("\uFEFF" + cue.replace("The end", "Das Ende"), read("u-de_DE.srt"));
    }

    @Test
    void breaksLongLinesAndOverwritesWithA() throws Exception {
        File txlf = convertAndTranslate("a.srt", ConvertSrtTest.SRT.getBytes(StandardCharsets.UTF_8));
        // -a writes over a.srt instead of a new file; -m 10 breaks the 16-character "Auf
        // Wiedersehen." at its space into two lines.
        assertEquals(0, MergeSrt.main2(new String[] { "-a", "-m", "10", txlf.getPath() }));
        assertFalse(Files.exists(dir.resolve("a-de_DE.srt")));
        assertTrue(read("a.srt").contains("\r\nAuf\r\nWiedersehen.\r\n\r\n3\r\n"), read("a.srt"));
    }

    @Test
    void skipsATxlfOfAnotherFilter() throws Exception {
        File txlf = convertAndTranslate("a.srt", ConvertSrtTest.SRT.getBytes(StandardCharsets.UTF_8));
        // With the datatype changed to x-po, the file is skipped: the run still exits with 0 but
        // writes nothing.
        Files.writeString(txlf.toPath(), Files.readString(txlf.toPath()).replace("x-srt", "x-po"));
        assertEquals(0, MergeSrt.main2(new String[] { txlf.getPath() }));
        assertFalse(Files.exists(dir.resolve("a-de_DE.srt")));
    }

    @Test
    void badArgumentsEndWithMinusOne() throws Exception {
        String txlf = dir.resolve("a.srt.txlf").toString();
        // An unknown option, a -m of 0, an unknown encoding, -h and a directory each end with -1,
        // unlike ConvertSrt, which gives 1 for -h and a directory.
        assertEquals(-1, MergeSrt.main2(new String[] { "-z", txlf }));
        assertEquals(-1, MergeSrt.main2(new String[] { "-m", "0", txlf }));
        assertEquals(-1, MergeSrt.main2(new String[] { "-e", "no-such-encoding", txlf }));
        assertEquals(-1, MergeSrt.main2(new String[] { "-h" }));
        assertEquals(-1, MergeSrt.main2(new String[] { dir.toString() }));
        // a missing file is reported and the run goes on
        assertEquals(0, MergeSrt.main2(new String[] { txlf }));
    }
}
