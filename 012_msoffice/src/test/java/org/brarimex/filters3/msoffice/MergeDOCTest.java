/*
 * Checks the Word merge in two ways. MergeDOC.main2 is expected to stop at the Aspose licence,
 * while WordFiles.merge runs the merge steps without it. The tests build a.docx from
 * WordFiles.PLAIN_BODY in a fresh temporary directory, convert it and add German or partial
 * targets. They then compare the merged document's texts and XML, reading the output of
 * ConvertDOCTest.run as a code, a bar and messages.
 */
package org.brarimex.filters3.msoffice;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.brarimex.filters3.msoffice.common.FiltersVersion;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeDOCTest {

    /**
     * JUnit gives each test its own empty directory, so files such as a.docx and a.docx.errors
     * never carry over.
     */
    @TempDir
    Path dir;

    /**
     * Converts the sample document and fills every target from WordFiles.GERMAN; a.docx stays in
     * place as the skeleton.
     */
    private File translatedTxlf() throws Exception {
        File txlf = WordFiles.convert(WordFiles.docx(dir, "a.docx", WordFiles.PLAIN_BODY));
        WordFiles.translate(txlf, WordFiles.GERMAN);
        return txlf;
    }

    @Test
    void stopsAtTheLicenceAndRecordsItInTheErrorsFile() throws Exception {
        File txlf = translatedTxlf();
        String out = ConvertDOCTest.run(() -> MergeDOC.main2(new String[] {txlf.getPath()}));
        // Code 0 means the run itself went through. The licence failure is reported for the file
        // and logged to a.docx.errors, and no target is written.
        assertTrue(out.startsWith("0|Merging 1 file."), out);
        assertTrue(out.contains("Merging of " + txlf.getPath() + " failed: Could not set the Aspose licence."), out);
        assertTrue(Files.readString(dir.resolve("a.docx.errors")).contains("No licence"));
        assertFalse(dir.resolve("a-de_DE.docx").toFile().exists());
    }

    @Test
    void behindTheLicencePutsTheTranslationsInPlace() throws Exception {
        File txlf = translatedTxlf();
        File target = dir.resolve("a-de.docx").toFile();
        WordFiles.merge(txlf, dir.resolve("a.docx").toFile(), target);
        assertEquals(List.of("Hallo Welt.", "Das ist ", "fetter", " Text.", "Zelle eins", "Letzte Zeile."), WordFiles.texts(target));
        String xml = WordFiles.documentXml(target);
        // the bold run stays bold, the others not; the table stays a table
        assertTrue(xml.matches("(?s).*<w:b/>.*>fetter</w:t>.*"), xml);
        assertFalse(xml.matches("(?s).*<w:b/>[^t]*<w:t[^>]*>Das ist .*"));
        // Counts the table openings: one table splits the XML into two pieces, which gives 1.
        assertEquals(1, xml.split("<w:tbl>").length - 1);
        // The merged XML carries the target language de-DE.
        assertTrue(xml.contains("w:val=\"de-DE\""));
    }

    @Test
    void anUntranslatedSegmentKeepsItsSource() throws Exception {
        File txlf = WordFiles.convert(WordFiles.docx(dir, "a.docx", WordFiles.PLAIN_BODY));
        // Only Cell one gets a German target; every other segment is expected back in English.
        WordFiles.translate(txlf, java.util.Map.of("Cell one", "Zelle eins"));
        File target = dir.resolve("a-de.docx").toFile();
        WordFiles.merge(txlf, dir.resolve("a.docx").toFile(), target);
        assertEquals(List.of("Hello world.", "This is ", "bold", " text.", "Zelle eins", "Last line."), WordFiles.texts(target));
    }

    @Test
    void aTxlfOfFiltersVersionXIsMerged() throws Exception {
        File txlf = translatedTxlf();
        // Replaces the first numeric filters-version with x before merging.
        Files.writeString(txlf.toPath(), Files.readString(txlf.toPath()).replaceFirst("filters-version=\"\\d+\"", "filters-version=\"x\""));
        File target = dir.resolve("a-de.docx").toFile();
        try {
            WordFiles.merge(txlf, dir.resolve("a.docx").toFile(), target);
        } finally {
            // Clears the static FiltersVersion setting in finally, even when merge throws, so
            // later tests in the same JVM start without it.
            FiltersVersion.setFiltersVersion(null);
        }
        assertEquals(List.of("Hallo Welt.", "Das ist ", "fetter", " Text.", "Zelle eins", "Letzte Zeile."), WordFiles.texts(target));
    }

    @Test
    void mistakesGetTheirMessageAndCode() throws Exception {
        assertTrue(ConvertDOCTest.run(() -> MergeDOC.main2(new String[] {"-z", "a.txlf"})).startsWith("-1|Unrecognized option -z."));
        // a.docx exists but is not a TXLF, so there is nothing to merge and the code is -1.
        Files.writeString(dir.resolve("a.docx"), "x");
        String noTxlf = ConvertDOCTest.run(() -> MergeDOC.main2(new String[] {dir.resolve("a.docx").toString()}));
        assertTrue(noTxlf.startsWith("-1|No input files found."), noTxlf);
        String missing = ConvertDOCTest.run(() -> MergeDOC.main2(new String[] {dir.resolve("b.docx.txlf").toString()}));
        assertTrue(missing.contains("Invalid TXLF file"), missing);
        // a TXLF whose skeleton is gone is skipped
        File txlf = translatedTxlf();
        // With its skeleton deleted, the TXLF is skipped with a message instead of failing the
        // run.
        Files.delete(dir.resolve("a.docx"));
        String noSkeleton = ConvertDOCTest.run(() -> MergeDOC.main2(new String[] {txlf.getPath()}));
        assertTrue(noSkeleton.contains("Skeleton file for " + txlf.getPath() + " not found, ignoring"), noSkeleton);
    }
}
