/*
 * Tests TxmlFilterServiceImpl through the FilterService calls that a host program makes. These are
 * detection through FilterManagerImpl, reading locales with getFileInfo, and creating a .txlf with
 * createXliffDocument. It also covers the paragraph-by-paragraph reader callback and two ways of
 * writing the translation back. One way is the single align(...) call. The other is the streaming
 * aligner fed from a NotificationBlockingQueue. Both write-back paths are checked with
 * MergeTxmlTest.assertTranslated, so they must produce the same text as the MergeTxml command
 * line.
 */
package org.brarimex.filters3.txml.osgi.services.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.filtermanager.impl.FilterManagerImpl;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FileInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.txml.ConvertTxmlTest;
import org.brarimex.filters3.txml.MergeTxmlTest;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TxmlFilterServiceImplTest {

    private static final Locale EN = Locale.makeLocale("en_US");
    private static final Locale DE = Locale.makeLocale("de_DE");

    @TempDir
    Path dir;

    /**
     * Creates a.txml.txlf for en_US to de_DE and disposes the returned document before translate
     * edits the file on disk. It then reopens the edited file. The caller owns the returned
     * XliffDocument and must dispose it.
     */
    private XliffDocument translatedTxlf(FilterService service, File txml) throws Exception {
        File txlf = dir.resolve("a.txml.txlf").toFile();
        service.createXliffDocument(txml, txlf, EN, DE, null, 0, null).dispose();
        ConvertTxmlTest.translate(txlf);
        return new XliffDocument(txlf);
    }

    @Test
    void foundForATxmlFileAndAlignsTheTranslation() throws Exception {
        // The upper-case name shows that detection still finds the file when the extension is
        // "TXML".
        File txml = ConvertTxmlTest.sample(dir, "A.TXML");
        FilterManagerImpl<FilterService> manager = new FilterManagerImpl<FilterService>();
        manager.registerContentDetector(new TxmlFilterServiceImpl());
        ContentDetectorInfo<FilterService> found = manager.getContentDetector(txml, null);
        assertNotNull(found);
        FilterService service = found.getContentDetector();
        assertEquals("x-txml", service.getDatatype());

        XliffDocument doc = translatedTxlf(service, txml);
        File target = dir.resolve("a-de.txml").toFile();
        // Writes the translated TXML to target using the paragraphs of doc. The document is
        // disposed only after align has returned.
        service.align(txml, doc, target, null, null);
        doc.dispose();
        MergeTxmlTest.assertTranslated(Files.readString(target.toPath()));
    }

    @Test
    void detectsOnlyTxmlRootsAndReadsTheirLocales() throws Exception {
        TxmlFilterServiceImpl service = new TxmlFilterServiceImpl();
        // b.txml has the right extension but an xliff root, while c.xml holds the real sample
        // under another extension. The test expects supports to return null for both.
        File other = ConvertTxmlTest.write(dir, "b.txml", "<?xml version=\"1.0\"?><xliff/>");
        File xml = ConvertTxmlTest.sample(dir, "c.xml");
        assertNull(service.supports(other, null));
        assertNull(service.supports(xml, null));
        assertNull(service.getFileInfo(other));

        // Both locales are read from the TXML file itself.
        FileInfo info = service.getFileInfo(ConvertTxmlTest.sample(dir, "a.txml"));
        assertEquals(EN, info.getSourceLocale());
        assertEquals(DE, info.getTargetLocale());
    }

    @Test
    void aProjectLocaleMismatchFailsAndLeavesNoTxlf() throws Exception {
        TxmlFilterServiceImpl service = new TxmlFilterServiceImpl();
        File txml = ConvertTxmlTest.sample(dir, "a.txml");
        File txlf = dir.resolve("a.txml.txlf").toFile();
        // The file's target locale is de_DE, so asking for fr_FR fails. The reason is carried in
        // the exception's cause, and no partial .txlf is left behind.
        FilterServiceException ex = assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(txml, txlf, EN, Locale.makeLocale("fr_FR"), null, 0, null));
        assertTrue(String.valueOf(ex.getCause()).contains("does not match project locale"), String.valueOf(ex.getCause()));
        assertFalse(txlf.exists());
    }

    @Test
    void theStreamingReaderAndAlignerGiveTheSameFile() throws Exception {
        TxmlFilterServiceImpl service = new TxmlFilterServiceImpl();
        File txml = ConvertTxmlTest.sample(dir, "a.txml");
        List<String> seen = new ArrayList<String>();
        service.initializeReader(txml, null, EN);
        // Each callback gets the previous, current and next paragraph, with null at either end.
        // For three paragraphs with ids 1, 2 and 3 this records "-12", "123" and "23-".
        service.startReader((previous, current, next) -> seen.add(
                (previous == null ? "-" : previous.getId()) + current.getId() + (next == null ? "-" : next.getId())));
        service.closeReader();
        assertEquals(List.of("-12", "123", "23-"), seen);
        // Reading alone writes no .txlf.
        assertFalse(dir.resolve("a.txml.txlf").toFile().exists());

        XliffDocument doc = translatedTxlf(service, txml);
        // Every paragraph is queued and producerDone is called before align() runs.
        // writeAlignedDocument comes after align.
        NotificationBlockingQueue<XliffParagraph> queue = new NotificationBlockingQueue<XliffParagraph>();
        service.initializeAligner(new XliffAlignerInitializeInfo(doc, txml, null, service.initializeWithSkeleton()), queue);
        for (XliffParagraph paragraph : doc.getParagraphIterator()) {
            queue.add(paragraph);
        }
        queue.producerDone();
        service.align();
        File target = dir.resolve("a-de.txml").toFile();
        service.writeAlignedDocument(target);
        doc.dispose();
        MergeTxmlTest.assertTranslated(Files.readString(target.toPath()));
    }
}
