/*
 * Tests the Word filter service in three ways. A filter manager picks the service for a .docx by
 * its content and finds nothing for plain text. The service's createXliffDocument and align both
 * stop at the Aspose licence before writing any file. The writer and aligner, driven directly
 * through the steps that follow the licence call, turn a German-translated TXLF into a translated
 * .docx. Each test builds its files in its own JUnit temporary directory through the WordFiles
 * helpers.
 */
package org.brarimex.filters3.msoffice.osgi.services.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.brarimex.filters3.filtermanager.impl.FilterManagerImpl;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.msoffice.WordFiles;
import org.brarimex.filters3.msoffice.word.WordDocumentAligner;
import org.brarimex.filters3.msoffice.word.WordDocumentWriter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WordFilterServiceImplTest {

    @TempDir
    Path dir;

    @Test
    void foundForADocxThenStopsAtTheLicence() throws Exception {
        File docx = WordFiles.docx(dir, "a.docx", WordFiles.PLAIN_BODY);
        FilterManagerImpl<FilterService> manager = new FilterManagerImpl<FilterService>();
        manager.registerContentDetector(new WordFilterServiceImpl());
        // The manager chooses among its registered detectors by reading the file, so a real .docx
        // gives back the info of the Word service with datatype "x-ms-word", while a text file
        // gets null.
        ContentDetectorInfo<FilterService> found = manager.getContentDetector(docx, null);
        assertNotNull(found);
        assertEquals("x-ms-word", found.getContentDetector().getDatatype());
        Files.writeString(dir.resolve("a.txt"), "Hello");
        assertNull(manager.getContentDetector(dir.resolve("a.txt").toFile(), null));

        FilterService service = found.getContentDetector();
        File txlf = dir.resolve("a.docx.txlf").toFile();
        // The licence failure comes back as an unchecked exception whose cause begins "No
        // licence". The TXLF still not existing afterwards shows the refusal happens before any
        // output is written.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> service.createXliffDocument(docx, txlf,
                Locale.US, Locale.makeLocale("de_DE"), null, 0, null));
        assertEquals("Could not set the Aspose licence.", refused.getMessage());
        assertTrue(refused.getCause().getMessage().startsWith("No licence"));
        assertFalse(txlf.exists());

        // align stops at the same place, before anything is written
        File translated = WordFiles.convert(docx);
        WordFiles.translate(translated, WordFiles.GERMAN);
        XliffDocument doc = new XliffDocument(translated);
        File target = dir.resolve("a-de.docx").toFile();
        assertEquals("Could not set the Aspose licence.",
                assertThrows(RuntimeException.class, () -> service.align(docx, doc, target, null)).getMessage());
        // The document is disposed only after the call has been checked; the target file being
        // absent proves align also stopped before saving.
        doc.dispose();
        assertFalse(target.exists());
    }

    @Test
    void behindTheLicenceTheServiceWriterAndAlignerMakeTheTranslatedFile() throws Exception {
        File docx = WordFiles.docx(dir, "a.docx", WordFiles.PLAIN_BODY);
        File txlf = dir.resolve("a.docx.txlf").toFile();
        // createXliffDocument's steps after its licence call
        WordDocumentWriter writer = new WordFilterServiceImpl().createWriter(docx, Locale.US, null, WordFiles.load(docx), false);
        writer.setTargetLocale(Locale.makeLocale("de_DE"));
        writer.write(0);
        writer.save(txlf);
        writer.setMd5Checksum(docx);
        writer.getXliffDocument().dispose();
        WordFiles.translate(txlf, WordFiles.GERMAN);

        // align's steps after its licence call
        XliffDocument doc = new XliffDocument(txlf);
        // The aligner gets a freshly loaded copy of the source .docx and writes the German targets
        // into it. The result is saved under the absolute target path.
        WordDocumentAligner aligner = new WordDocumentAligner(WordFiles.load(docx), doc);
        aligner.align();
        File target = dir.resolve("a-de.docx").toFile();
        aligner.getWordDocument().save(target.getAbsolutePath());
        doc.dispose();
        // The expected list holds the pieces as WordFiles.texts reads them back, with the second
        // sentence split in three around "fetter".
        assertEquals(List.of("Hallo Welt.", "Das ist ", "fetter", " Text.", "Zelle eins", "Letzte Zeile."), WordFiles.texts(target));
    }

    @Test
    void refusesMissingArguments() throws Exception {
        // Each missing argument is rejected with a FilterServiceException whose message names that
        // argument.
        WordFilterServiceImpl service = new WordFilterServiceImpl();
        File file = dir.resolve("a.docx").toFile();
        assertEquals("The source file is missing.", assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(null, file, Locale.US, null, null, 0, null)).getMessage());
        assertEquals("The TXLF file is missing.", assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, null, Locale.US, null, null, 0, null)).getMessage());
        assertEquals("The source locale is missing.", assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, file, (Locale) null, null, null, 0, null)).getMessage());
        assertEquals("The TXLF document is missing.", assertThrows(FilterServiceException.class,
                () -> service.align(null, (XliffDocument) null, file, null)).getMessage());
        // This TXLF model points at a source file that was never created. With no source file
        // passed, align reports the TXLF's own source as missing; once a source file is passed,
        // the error is instead about the missing target.
        XliffDocument gone = new XliffDocument(Locale.US, dir.resolve("gone.docx").toString(), "ms-word");
        assertEquals("The source file of the TXLF document does not exist.", assertThrows(FilterServiceException.class,
                () -> service.align(null, gone, file, null)).getMessage());
        assertEquals("The target file is missing.", assertThrows(FilterServiceException.class,
                () -> service.align(file, gone, null, null)).getMessage());
    }
}
