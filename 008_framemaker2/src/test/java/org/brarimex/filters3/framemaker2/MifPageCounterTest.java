/*
 * Tests the MifPageCounter command line. It prints each file's page count to standard error as
 * "path (n)" and then the file and page totals. Unsupported MIF versions are skipped with a
 * message, and an option or an empty file list returns -1.
 */
package org.brarimex.filters3.framemaker2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MifPageCounterTest {

    @TempDir
    Path dir;

    @Test
    void countsThePagesOfEachFileAndTheirSum() throws Exception {
        File one = MifFiles.copy(dir, "plain.mif");
        File three = dir.resolve("three.mif").toFile();
        // three.mif adds a body page and a reference page before the TextFlow, so its count of 3
        // counts both.
        Files.writeString(three.toPath(), Files.readString(one.toPath()).replace("<TextFlow ",
                "<Page \n <PageType BodyPage>\n> # end of Page\n<Page \n <PageType ReferencePage>\n> # end of Page\n<TextFlow "));
        File old = dir.resolve("old.mif").toFile();
        Files.writeString(old.toPath(), "<MIFFile 7.00>\n");
        int[] rc = new int[1];
        String err = MifFiles.stderr(() -> MifPageCounter.main2(new String[] { one.getPath(), three.getPath(), old.getPath() }), rc);
        assertEquals(0, rc[0]);
        assertTrue(err.contains(one.getPath() + " (1)"), err);
        assertTrue(err.contains(three.getPath() + " (3)"), err);
        assertTrue(err.contains("is not a supported MIF file, skipping."), err);
        // The total of 4 is 1 plus 3, and the file count is 2 because old.mif is skipped.
        assertTrue(err.contains("Total file count: 2"), err);
        assertTrue(err.contains("Total page count for all files:4"), err);
    }

    @Test
    void refusesOptionsAndAnEmptyFileList() throws Exception {
        int[] rc = new int[1];
        String err = MifFiles.stderr(() -> MifPageCounter.main2(new String[] { "-x", "a.mif" }), rc);
        assertEquals(-1, rc[0]);
        assertTrue(err.startsWith("Unrecognized option -x."), err);
        err = MifFiles.stderr(() -> MifPageCounter.main2(new String[0]), rc);
        assertEquals(-1, rc[0]);
        assertTrue(err.startsWith("No input files found."), err);
    }
}
