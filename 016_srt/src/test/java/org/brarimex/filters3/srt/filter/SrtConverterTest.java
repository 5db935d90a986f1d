/*
 * Tests SrtConverter directly and through the command line. convert writes one SRT as t.srt, runs
 * SrtConverter.write and returns the TXLF text for string checks. The cases cover inline markup,
 * one group per cue with its width, the skeleton's blank lines, extra blank lines between cues in
 * a full round trip, and a missing source.
 */
package org.brarimex.filters3.srt.filter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.brarimex.filters3.srt.ConvertSrt;
import org.brarimex.filters3.srt.ConvertSrtTest;
import org.brarimex.filters3.srt.MergeSrt;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SrtConverterTest {

    @TempDir
    Path dir;

    private String convert(String srt) throws Exception {
        File file = ConvertSrtTest.write(dir, "t.srt", srt);
        File txlf = dir.resolve("t.srt.txlf").toFile();
        XliffDocument doc = new SrtConverter().write(file.getPath(), txlf, Locale.US, null, 0);
        // The document is disposed before its file is read back.
        doc.dispose();
        return Files.readString(txlf.toPath());
    }

    @Test
    void pairsFormattingTagsAndIsolatesTheRest() throws Exception {
        String xml = convert("1\r\n00:00:01,000 --> 00:00:02,000\r\n"
                + "<b>Bold &nbsp;x<br/>and <font color=\"red\">red</font> <u>open &#233;\r\n\r\n");
        // an unclosed formatting tag stands alone as <it>, a closed pair as bpt/ept sharing a rid
        assertTrue(xml.contains("<it id=\"1\" rid=\"1\" pos=\"open\" ctype=\"bold\">&lt;b&gt;</it>"), xml);
        // Entities and breaks become ph codes carrying their meaning in equiv-text: "&nbsp;" as
        // U+00A0, "<br/>" as a space and "&#233;" as é.
        assertTrue(xml.contains("<ph id=\"2\" ctype=\"x-nbsp\" equiv-text=\"\u00a0\">&amp;nbsp;</ph>"), xml);
        assertTrue(xml.contains("<ph id=\"3\" ctype=\"x-br\" equiv-text=\" \">&lt;br/&gt;</ph>"), xml);
        // ids number every code in order, 1 to 6, while rids number the pairs and lone tags, 1 to
        // 3.
        assertTrue(xml.contains("<bpt id=\"4\" rid=\"2\" ctype=\"x-font\">&lt;font color=\"red\"&gt;</bpt>red"
                + "<ept id=\"5\" rid=\"2\" ctype=\"x-font\">&lt;/font&gt;</ept>"), xml);
        assertTrue(xml.contains("<it id=\"6\" rid=\"3\" pos=\"open\" ctype=\"underlined\">"), xml);
        assertTrue(xml.contains("ctype=\"x-entity\" equiv-text=\"\u00e9\">&amp;#233;</ph>"), xml);
    }

    @Test
    void givesEachCueItsOwnParagraphAndLineLimit() throws Exception {
        String xml = convert("1\r\n00:00:01,000 --> 00:00:02,000\r\nOne\r\nTwo\r\n\r\n"
                + "2\r\n00:00:03,000 --> 00:00:04,000\r\nThree\r\n");
        // Cue 1 has two text lines and gets 80, cue 2 has one and gets 40.
        assertTrue(xml.contains("<group id=\"1\" maxwidth=\"80\""), xml);
        // A line break within a cue becomes an x code of ctype lb, with a space as its equiv-text.
        assertTrue(xml.contains("<source>One<x id=\"1\" ctype=\"lb\" equiv-text=\" \"/>Two</source>"), xml);
        assertTrue(xml.contains("<group id=\"2\" maxwidth=\"40\""), xml);
        // the skeleton keeps the blank line after a cue, and nothing after the last one
        assertTrue(xml.contains("\uFFFC{1}\uFFFC&#13;\n2&#13;\n"), xml);
        assertTrue(xml.contains("\uFFFC{2}\uFFFC</internal-file>"), xml);
    }

    @Test
    void takesNoBlankLineForTheCueNumber() throws Exception {
        // Two blank lines follow cue 1; the second must not be read as the next cue's number, and
        // the round trip keeps it.
        String srt = "1\r\n00:00:01,000 --> 00:00:02,000\r\nHello\r\n\r\n\r\n"
                + "2\r\n00:00:03,000 --> 00:00:04,000\r\nThe end\r\n";
        File txlf = new File(ConvertSrtTest.write(dir, "t.srt", srt).getPath() + ".txlf");
        assertEquals(0, ConvertSrt.main2(new String[] { dir.resolve("t.srt").toString() }));
        assertTrue(Files.readString(txlf.toPath()).contains("<source>The end</source>"));
        ConvertSrtTest.translate(txlf);
        assertEquals(0, MergeSrt.main2(new String[] { txlf.getPath() }));
        assertEquals(srt.replace("Hello", "Hallo").replace("The end", "Das Ende"),
                Files.readString(dir.resolve("t-de_DE.srt")));
    }

    @Test
    void writesAnErrorsFileWhenTheSourceIsMissing() throws Exception {
        File txlf = dir.resolve("none.srt.txlf").toFile();
        // A missing source is reported in none.srt.errors, naming the file, and a TXLF is still
        // created.
        new SrtConverter().write(dir.resolve("none.srt").toString(), txlf, Locale.US, null, 0).dispose();
        assertTrue(Files.readString(dir.resolve("none.srt.errors")).contains("none.srt"));
        assertTrue(txlf.exists());
    }
}
