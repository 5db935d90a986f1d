/*
 * Tests run ConvertMarkdown.main2 on Markdown files written to a temporary directory and check the
 * .txlf it writes, its exit code and its standard error output. The public helpers write,
 * translate and stderrOf are shared with MergeMarkdownTest and MarkdownFilterTest, which follow
 * the same order: write a source, convert it, fill in targets with translate, then merge. MD and
 * MD_DE differ only where a WORDS pair maps one text to the other, so translating MD's segments
 * with WORDS and merging must give MD_DE exactly.
 */
package org.brarimex.filters3.markdown;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConvertMarkdownTest {

    /** Headings, emphasis, a link, a list, inline code and a code block. */
    public static final String MD = "# Getting started\n\n"
            + "Read the *manual* and the [guide](http://example.com/guide \"Guide\").\n\n"
            + "- first item\n"
            + "- second item with `code` inside\n\n"
            + "```\nrun --all\n```\n\n"
            + "## Next steps\n";

    /** MD with its texts translated, everything else as it was. */
    public static final String MD_DE = "# Erste Schritte\n\n"
            + "Lies das *Handbuch* und die [Anleitung](http://example.com/guide \"Guide\").\n\n"
            + "- erster Punkt\n"
            + "- zweiter Punkt mit `code` darin\n\n"
            + "```\nrun --all\n```\n\n"
            + "## Weitere Schritte\n";

    /**
     * Each pair is a plain String.replace on a source's inner XML, applied in this order;
     * ">guide<" keeps its angle brackets so that only the link text between the bpt and ept tags
     * changes, not "guide" inside the URL that the ept carries.
     */
    private static final String[][] WORDS = { { "Getting started", "Erste Schritte" }, { "Read the ", "Lies das " },
            { "manual", "Handbuch" }, { " and the ", " und die " }, { ">guide<", ">Anleitung<" },
            { "first item", "erster Punkt" }, { "second item with", "zweiter Punkt mit" }, { " inside", " darin" },
            { "Next steps", "Weitere Schritte" } };

    /**
     * JUnit gives each test a fresh directory, and the converter writes a.md.txlf and any
     * a.md.errors beside the input there.
     */
    @TempDir
    Path dir;

    /**
     * Writes the text as UTF-8 bytes, replacing any earlier file of that name, and returns the
     * File so its path can be passed as an argument.
     */
    public static File write(Path dir, String name, String text) throws Exception {
        File file = dir.resolve(name).toFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Gives every source a target with the texts of MD_DE, as a translator's tool does. */
    public static void translate(File txlf) throws Exception {
        translate(txlf, WORDS);
    }

    /**
     * For each "<source>...</source>", copies everything up to the closing tag and appends a
     * target whose text is the source's inner XML with each pair replaced, so inline tags are
     * carried over unchanged; with no pairs the target equals the source. It relies on every
     * "<source>" having a "</source>" after it.
     */
    public static void translate(File txlf, String[][] words) throws Exception {
        String xml = Files.readString(txlf.toPath());
        StringBuilder out = new StringBuilder();
        int pos = 0;
        // Searching from pos, which has been moved past the last copied source, means no source is
        // found twice.
        for (int start; (start = xml.indexOf("<source>", pos)) >= 0;) {
            int end = xml.indexOf("</source>", start) + "</source>".length();
            String target = xml.substring(start + "<source>".length(), end - "</source>".length());
            for (String[] w : words) {
                target = target.replace(w[0], w[1]);
            }
            out.append(xml, pos, end).append("<target state=\"translated\">").append(target).append("</target>");
            pos = end;
        }
        // Copies the rest of the file after the last source.
        out.append(xml.substring(pos));
        String result = out.toString();
        if (!result.contains("target-language=")) {
            result = result.replace("<file ", "<file target-language=\"de-DE\" ");
        }
        Files.writeString(txlf.toPath(), result);
    }

    /**
     * Restores System.err in finally so that a failing assertion inside run does not leave the
     * stream redirected; the bytes are decoded with the platform default charset.
     */
    static String stderrOf(Runnable run) {
        PrintStream old = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true));
        try {
            run.run();
        } finally {
            System.setErr(old);
        }
        return bytes.toString();
    }

    /**
     * With softLineBreakType=tag, the code span becomes an x-code ph, the emphasis an italic
     * bpt/ept pair and the link a bpt "[" with an ept that holds the destination and title, while
     * the fenced block stays outside every source.
     */
    @Test
    void writesTheTextsToTxlfAndLeavesTheMarkupInTheSkeleton() throws Exception {
        File md = write(dir, "a.md", MD);
        File config = write(dir, "md.properties", "filter.markdown.softLineBreakType=tag\n");
        assertEquals(0, ConvertMarkdown.main2(new String[] { "-c", config.getPath(), md.getPath() }));
        String xml = Files.readString(dir.resolve("a.md.txlf"));
        assertTrue(xml.contains("datatype=\"x-md\""), xml);
        assertTrue(xml.contains("<source>Getting started</source>"), xml);
        assertTrue(xml.contains("<source>first item</source>"), xml);
        assertTrue(xml.contains("ctype=\"italic\">*</bpt>manual<ept"), xml);
        assertTrue(xml.contains("ctype=\"link\">[</bpt>guide<ept id=\"4\" rid=\"2\" ctype=\"link\">](http://example.com/guide \"Guide\")</ept>"), xml);
        assertTrue(xml.contains("<ph id=\"1\" ctype=\"x-code\" equiv-text=\" \" txlf:display-text=\"code\">`code`</ph>"), xml);
        // the code block and the markers stay in the skeleton
        assertTrue(xml.contains("```\nrun --all\n```"), xml);
        assertTrue(xml.contains("## \ufffc{"), xml);
        assertFalse(xml.contains("<source>run --all"), xml);
        assertFalse(Files.exists(dir.resolve("a.md.errors")));
    }

    /**
     * If -d took a value it would consume the path, and no a.md.txlf would be written.
     */
    @Test
    void debugFlagTakesNoValue() throws Exception {
        File md = write(dir, "a.md", MD);
        assertEquals(0, ConvertMarkdown.main2(new String[] { "-d", md.getPath() }));
        assertTrue(Files.readString(dir.resolve("a.md.txlf")).contains("<source>Getting started</source>"));
    }

    @Test
    void refusesBadOptionsAndFindsNoOtherFiles() throws Exception {
        // An unknown option gives exit code 1 and prints the usage text.
        String err = stderrOf(() -> assertEquals(1, ConvertMarkdown.main2(new String[] { "-q", "a.md" })));
        assertTrue(err.contains("Unrecognized option -q."), err);
        assertTrue(err.contains("Usage: ConvertMarkdown"), err);

        // A missing config file, an unknown encoding name for -t and a negative -p value each give
        // -1.
        err = stderrOf(() -> assertEquals(-1,
                ConvertMarkdown.main2(new String[] { "-c", dir.resolve("none.properties").toString(), "a.md" })));
        assertTrue(err.contains("does not exist"), err);
        assertEquals(-1, ConvertMarkdown.main2(new String[] { "-t", "no-such-encoding", "a.md" }));
        assertEquals(-1, ConvertMarkdown.main2(new String[] { "-p", "-3", "a.md" }));

        // A .txt path named outright is not converted without -x: the run finds no input and exits
        // with 1.
        File txt = write(dir, "a.txt", "text");
        err = stderrOf(() -> assertEquals(1, ConvertMarkdown.main2(new String[] { txt.getPath() })));
        assertTrue(err.contains("No input files found."), err);
        // -x chooses another extension
        assertEquals(0, ConvertMarkdown.main2(new String[] { "-x", "txt", txt.getPath() }));
        assertTrue(Files.readString(dir.resolve("a.txt.txlf")).contains("<source>text</source>"));
    }

    /**
     * A missing input exits with 0 and writes nothing; -i leaves an existing .txlf as it is
     * ("kept"), while a run without -i overwrites it.
     */
    @Test
    void skipsAMissingFileAndAConvertedFileWithI() throws Exception {
        assertEquals(0, ConvertMarkdown.main2(new String[] { dir.resolve("none.md").toString() }));
        assertFalse(Files.exists(dir.resolve("none.md.txlf")));

        File md = write(dir, "a.md", MD);
        File txlf = write(dir, "a.md.txlf", "kept");
        assertEquals(0, ConvertMarkdown.main2(new String[] { "-i", md.getPath() }));
        assertEquals("kept", Files.readString(txlf.toPath()));
        assertEquals(0, ConvertMarkdown.main2(new String[] { md.getPath() }));
        assertNotEquals("kept", Files.readString(txlf.toPath()));
    }
}
