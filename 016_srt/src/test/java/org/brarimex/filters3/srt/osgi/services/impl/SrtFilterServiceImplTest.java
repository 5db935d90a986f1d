/*
 * Tests SrtFilterServiceImpl as a filter service. It has to be found by a FilterManagerImpl for an
 * .srt name and convert the SRT sample into an XLIFF document. The targets are then edited on disk
 * with ConvertSrtTest.translate and aligned back, once through the single align call and once
 * through the streaming aligner fed by a queue. Both round trips must give exactly
 * ConvertSrtTest.SRT_DE. The tests also check that missing arguments and a document without
 * skeleton are refused.
 */
package org.brarimex.filters3.srt.osgi.services.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.brarimex.filters3.filtermanager.impl.FilterManagerImpl;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.srt.ConvertSrtTest;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SrtFilterServiceImplTest {

    /**
     * JUnit gives each test a fresh temporary directory, so a.srt and a.srt.txlf written by one
     * test never meet those of another.
     */
    @TempDir
    Path dir;

    /**
     * Writes the sample, converts it with the given service and expects three paragraphs. It then
     * releases the document and applies the translations directly to the txlf text. Callers reopen
     * the edited file rather than reuse the converted document.
     */
    private File translatedTxlf(FilterService service) throws Exception {
        File srt = ConvertSrtTest.write(dir, "a.srt", ConvertSrtTest.SRT);
        File txlf = dir.resolve("a.srt.txlf").toFile();
        XliffDocument doc = service.createXliffDocument(srt, txlf, Locale.makeLocale("en_US"),
                Locale.makeLocale("de_DE"), null, 0, null);
        assertEquals(3, countParagraphs(doc));
        // The document is disposed before translate rewrites the same file, so nothing still holds
        // the unedited content when the file is replaced.
        doc.dispose();
        ConvertSrtTest.translate(txlf);
        return txlf;
    }

    private static int countParagraphs(XliffDocument doc) {
        int count = 0;
        // The loop variable is unused, because only the number of iterations matters.
        for (XliffParagraph paragraph : doc.getParagraphIterator()) {
            count++;
        }
        return count;
    }

    @Test
    void foundForAnSrtFileAndAlignsTheTranslation() throws Exception {
        FilterManagerImpl<FilterService> manager = new FilterManagerImpl<FilterService>();
        manager.registerContentDetector(new SrtFilterServiceImpl());
        // B.SRT is never written and has an upper-case extension, yet it is detected. Detection
        // here works on the name alone and ignores case, while a.txt finds no detector.
        ContentDetectorInfo<FilterService> found = manager.getContentDetector(dir.resolve("B.SRT").toFile(), null);
        assertNotNull(found);
        assertEquals("x-srt", found.getContentDetector().getDatatype());
        assertNull(manager.getContentDetector(dir.resolve("a.txt").toFile(), null));

        FilterService service = found.getContentDetector();
        // The document is read back from the edited txlf, so align sees the translated targets,
        // not the ones written at conversion.
        XliffDocument doc = new XliffDocument(translatedTxlf(service));
        File target = dir.resolve("a-de.srt").toFile();
        service.align(null, doc, target, null, null);
        doc.dispose();
        assertEquals(ConvertSrtTest.SRT_DE, Files.readString(target.toPath()));
    }

    @Test
    void theStreamingAlignerGivesTheSameFile() throws Exception {
        SrtFilterServiceImpl service = new SrtFilterServiceImpl();
        XliffDocument doc = new XliffDocument(translatedTxlf(service));
        NotificationBlockingQueue<XliffParagraph> queue = new NotificationBlockingQueue<XliffParagraph>();
        // initializeWithSkeleton comes from the service itself, while the test for missing
        // paragraphs passes true directly.
        service.initializeAligner(new XliffAlignerInitializeInfo(doc, null, null, service.initializeWithSkeleton()),
                queue);
        // Every paragraph is queued and then producerDone marks the end. By the time align runs on
        // this thread, the queue already holds everything it will read.
        for (XliffParagraph paragraph : doc.getParagraphIterator()) {
            queue.add(paragraph);
        }
        queue.producerDone();
        service.align();
        File target = dir.resolve("a-de.srt").toFile();
        // writeAlignedDocument follows align, which builds the content that is written.
        service.writeAlignedDocument(target);
        doc.dispose();
        assertEquals(ConvertSrtTest.SRT_DE, Files.readString(target.toPath()));
    }

    @Test
    void theStreamingAlignerNeedsEveryParagraph() throws Exception {
        SrtFilterServiceImpl service = new SrtFilterServiceImpl();
        XliffDocument doc = new XliffDocument(translatedTxlf(service));
        NotificationBlockingQueue<XliffParagraph> queue = new NotificationBlockingQueue<XliffParagraph>();
        service.initializeAligner(new XliffAlignerInitializeInfo(doc, null, null, true), queue);
        // Only the first of the three paragraphs is queued before the producer is closed, and
        // align then has to throw a RuntimeException.
        queue.add(doc.getParagraphIterator().next());
        queue.producerDone();
        assertThrows(RuntimeException.class, service::align);
        doc.dispose();
    }

    @Test
    void refusesMissingArgumentsAndADocumentWithoutSkeleton() throws Exception {
        SrtFilterServiceImpl service = new SrtFilterServiceImpl();
        File file = dir.resolve("a.srt").toFile();
        // A null input file, a null output file and a null source locale each raise
        // FilterServiceException. The cast on null picks the overload that takes a Locale.
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(null, file, Locale.US, null, null, 0, null));
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, null, Locale.US, null, null, 0, null));
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, file, (Locale) null, null, null, 0, null));
        assertThrows(FilterServiceException.class, () -> service.align(null, null, file, null, null));

        // A document built only from locale, name and datatype carries no skeleton, so align has
        // nothing to rebuild the SRT from.
        XliffDocument noSkeleton = new XliffDocument(Locale.US, "a.srt", "srt");
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                () -> service.align(null, noSkeleton, file, null, null));
        // The message itself is passed as the failure text, so a message starting with "!" is
        // shown when the assertion fails.
        assertFalse(ex.getMessage().startsWith("!"), ex.getMessage());
    }
}
