/*
 * Runs ConvertPO, patches French targets into the TXLF, then runs MergePO.main2 on it. The merged
 * file is named from the TXLF's target language: "a-fr_FR.po" for fr-FR and "a-xx.po" when there
 * is none. With -a the source PO is overwritten instead. A TXLF whose datatype is not po is
 * skipped, with exit 0.
 */
package org.brarimex.filters3.po;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergePOTest {

    @TempDir
    Path dir;

    private File convertAndTranslate(String targetLanguage) throws Exception {
        // Each call rewrites a.po from the sample, so every test starts from the same input.
        File po = PoFiles.write(dir, "a.po", PoFiles.SAMPLE);
        assertEquals(0, ConvertPO.main2(new String[] { "-l", "en-US", po.getPath() }));
        File txlf = new File(po.getPath() + ".txlf");
        PoFiles.translate(txlf, targetLanguage, PoFiles.frenchTargets());
        return txlf;
    }

    @Test
    void writesTheTranslationsIntoTheMsgstrs() throws Exception {
        File txlf = convertAndTranslate("fr-FR");
        assertEquals(0, MergePO.main2(new String[] { txlf.getPath() }));
        assertEquals(PoFiles.SAMPLE_FR, Files.readString(dir.resolve("a-fr_FR.po")));
    }

    @Test
    void withoutTargetLanguageTheFileIsNamedXx() throws Exception {
        File txlf = convertAndTranslate(null);
        assertEquals(0, MergePO.main2(new String[] { txlf.getPath() }));
        assertTrue(Files.readString(dir.resolve("a-xx.po")).contains("msgstr \"Ouvrir\""));
    }

    @Test
    void overwritesTheOriginalWithA() throws Exception {
        File txlf = convertAndTranslate("fr-FR");
        assertEquals(0, MergePO.main2(new String[] { "-a", txlf.getPath() }));
        assertEquals(PoFiles.SAMPLE_FR, Files.readString(dir.resolve("a.po")));
        assertFalse(Files.exists(dir.resolve("a-fr_FR.po")));
    }

    @Test
    void ignoresATxlfOfAnotherFilter() throws Exception {
        File txlf = convertAndTranslate("fr-FR");
        // Only the datatype attribute changes. The merge must still exit with 0 but write no file.
        Files.writeString(txlf.toPath(), Files.readString(txlf.toPath()).replace("datatype=\"po\"", "datatype=\"srt\""));
        assertEquals(0, MergePO.main2(new String[] { txlf.getPath() }));
        assertFalse(Files.exists(dir.resolve("a-fr_FR.po")));
    }

    @Test
    void badArgumentsEndWithMinusOne() {
        // An unknown option, -h, and a configuration file that does not exist all end with -1.
        assertEquals(-1, MergePO.main2(new String[] { "-x", "a.po.txlf" }));
        assertEquals(-1, MergePO.main2(new String[] { "-h" }));
        assertEquals(-1, MergePO.main2(new String[] { "-c", dir.resolve("none.properties").toString(), "a.po.txlf" }));
    }
}
