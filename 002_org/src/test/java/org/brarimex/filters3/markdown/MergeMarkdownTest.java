/*
 * Tests run MergeMarkdown.main2 on .txlf files made by ConvertMarkdown.main2 and filled in by
 * ConvertMarkdownTest.translate, then check the rebuilt Markdown, the exit codes and standard
 * error output.
 */
package org.brarimex.filters3.markdown;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeMarkdownTest {

    @TempDir
    Path dir;

    @Test
    void writesTheTranslationsIntoTheMarkdown() throws Exception {
        File md = ConvertMarkdownTest.write(dir, "a.md", ConvertMarkdownTest.MD);
        assertEquals(0, ConvertMarkdown.main2(new String[] { md.getPath() }));
        File txlf = dir.resolve("a.md.txlf").toFile();
        ConvertMarkdownTest.translate(txlf);

        // The de-DE target language set by translate gives the output name a-de_DE.md, and the
        // original a.md must stay unchanged.
        assertEquals(0, MergeMarkdown.main2(new String[] { txlf.getPath() }));
        assertEquals(ConvertMarkdownTest.MD_DE, Files.readString(dir.resolve("a-de_DE.md")));
        assertEquals(ConvertMarkdownTest.MD, Files.readString(md.toPath()));

        // -a puts the translation in place of the original
        assertEquals(0, MergeMarkdown.main2(new String[] { "-a", txlf.getPath() }));
        assertEquals(ConvertMarkdownTest.MD_DE, Files.readString(md.toPath()));
    }

    @Test
    void refusesBadOptionsAndOtherFiles() throws Exception {
        // An unknown option and an unknown -e encoding name each give -1.
        String err = ConvertMarkdownTest.stderrOf(() -> assertEquals(-1, MergeMarkdown.main2(new String[] { "-z" })));
        assertTrue(err.contains("Unrecognized option -z."), err);
        assertEquals(-1, MergeMarkdown.main2(new String[] { "-e", "no-such-encoding", "a.md.txlf" }));

        File md = ConvertMarkdownTest.write(dir, "a.md", ConvertMarkdownTest.MD);
        // A .md given instead of a .txlf is not taken as input: -1 and "No input files found.".
        err = ConvertMarkdownTest.stderrOf(() -> assertEquals(-1, MergeMarkdown.main2(new String[] { md.getPath() })));
        assertTrue(err.contains("No input files found."), err);
    }

    @Test
    void aTxlfWithoutItsSkeletonFileIsReportedAndSkipped() throws Exception {
        File md = ConvertMarkdownTest.write(dir, "a.md", ConvertMarkdownTest.MD);
        assertEquals(0, ConvertMarkdown.main2(new String[] { md.getPath() }));
        // Deleting a.md is what makes the merge report the skeleton as missing; the run still
        // exits with 0 and writes no a-xx.md.
        Files.delete(md.toPath());
        String out = ConvertMarkdownTest.stderrOf(() -> assertEquals(0,
                MergeMarkdown.main2(new String[] { dir.resolve("a.md.txlf").toString() })));
        assertFalse(Files.exists(dir.resolve("a-xx.md")));
        assertTrue(out.contains("Skeleton file for"), out);
    }
}
