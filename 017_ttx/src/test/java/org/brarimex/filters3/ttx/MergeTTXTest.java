/*
 * Tests MergeTTX, which reads a translated txlf and writes the TTX with its target Tuv filled from
 * the edited targets. By default the result goes to a file named with the target locale,
 * a-de_DE.ttx, and the original stays as it was. With -a the result replaces the original. The
 * input comes from ConvertTTX.main2 followed by ConvertTTXTest.translate, so the result must equal
 * ConvertTTXTest.TTX_DE exactly.
 */
package org.brarimex.filters3.ttx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeTTXTest {

    @TempDir
    Path dir;

    /**
     * Converts the sample and edits the targets. The merge rebuilds the TTX from the skeleton
     * stored in this txlf.
     */
    private File translatedTxlf() throws Exception {
        File ttx = ConvertTTXTest.write(dir, "a.ttx", ConvertTTXTest.TTX);
        assertEquals(0, ConvertTTX.main2(new String[] { ttx.getPath() }));
        File txlf = dir.resolve("a.ttx.txlf").toFile();
        ConvertTTXTest.translate(txlf);
        return txlf;
    }

    @Test
    void writesTheTranslationsIntoTheTargetTuv() throws Exception {
        File txlf = translatedTxlf();
        assertEquals(0, MergeTTX.main2(new String[] { txlf.getPath() }));
        assertEquals(ConvertTTXTest.TTX_DE, Files.readString(dir.resolve("a-de_DE.ttx")));
        assertEquals(ConvertTTXTest.TTX, Files.readString(dir.resolve("a.ttx")));
    }

    @Test
    void overwritesTheOriginalWithA() throws Exception {
        File txlf = translatedTxlf();
        assertEquals(0, MergeTTX.main2(new String[] { "-a", txlf.getPath() }));
        assertEquals(ConvertTTXTest.TTX_DE, Files.readString(dir.resolve("a.ttx")));
        assertFalse(Files.exists(dir.resolve("a-de_DE.ttx")));
    }

    @Test
    void skipsFilesItCannotMergeAndGoesOn() throws Exception {
        File txlf = translatedTxlf();
        // b.srt.txlf claims the x-srt datatype, and c.ttx.txlf has its header emptied, which
        // removes the skeleton.
        File other = ConvertTTXTest.write(dir, "b.srt.txlf",
                Files.readString(txlf.toPath()).replace("datatype=\"x-ttx\"", "datatype=\"x-srt\""));
        File noSkeleton = ConvertTTXTest.write(dir, "c.ttx.txlf",
                Files.readString(txlf.toPath()).replaceAll("(?s)<header>.*</header>", "<header/>"));
        // A missing file, a wrong datatype and a missing skeleton are each skipped. The run still
        // returns 0, and the valid last file is merged.
        assertEquals(0, MergeTTX.main2(new String[] { dir.resolve("none.ttx.txlf").toString(), other.getPath(),
                noSkeleton.getPath(), txlf.getPath() }));
        assertFalse(Files.exists(dir.resolve("b-de_DE.srt")));
        assertFalse(Files.exists(dir.resolve("c-de_DE.ttx")));
        assertTrue(Files.exists(dir.resolve("a-de_DE.ttx")));
    }

    @Test
    void optionsAndTheirMistakes() throws Exception {
        // Unlike ConvertTTX, no arguments, -h and an unknown option all return -1 here.
        assertEquals(-1, MergeTTX.main2(new String[0]));
        assertEquals(-1, MergeTTX.main2(new String[] { "-h" }));
        assertEquals(-1, MergeTTX.main2(new String[] { "-z", "a.ttx.txlf" }));
        assertEquals(-1, MergeTTX.main2(new String[] { "-c", dir.resolve("none.cfg").toString(), "a.ttx.txlf" }));
        // A .ttx file given in place of its .txlf is refused with -1.
        assertEquals(-1, MergeTTX.main2(new String[] { ConvertTTXTest.write(dir, "a.ttx", ConvertTTXTest.TTX).getPath() }));
    }
}
