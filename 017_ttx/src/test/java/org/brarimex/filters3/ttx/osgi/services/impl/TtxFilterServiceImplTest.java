/*
 * Tests TtxFilterServiceImpl as a filter service on the ConvertTTXTest samples. It has to be
 * detected for a TRADOStag document with a .ttx name and convert it into three paragraphs. It then
 * aligns the edited txlf back into ConvertTTXTest.TTX_DE, both in one call and through the
 * streaming aligner. The tests also cover the reader callback with neighbouring paragraphs, the
 * locales reported by getFileInfo, and the refusal of missing arguments or a target locale other
 * than the file's.
 */
package org.brarimex.filters3.ttx.osgi.services.impl;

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
import org.brarimex.filters3.ttx.ConvertTTXTest;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TtxFilterServiceImplTest {

    @TempDir
    Path dir;

    /**
     * Converts with the given service into a.ttx.txlf, expects one paragraph per Tu and releases
     * the document. It then edits the targets in the file, which callers reopen.
     */
    private File translatedTxlf(FilterService service) throws Exception {
        File ttx = ConvertTTXTest.write(dir, "a.ttx", ConvertTTXTest.TTX);
        File txlf = dir.resolve("a.ttx.txlf").toFile();
        XliffDocument doc = service.createXliffDocument(ttx, txlf, Locale.makeLocale("en_US"),
                Locale.makeLocale("de_DE"), null, 0, null);
        assertEquals(3, countParagraphs(doc));
        doc.dispose();
        ConvertTTXTest.translate(txlf);
        return txlf;
    }

    /**
     * Only the number of iterations is counted, and the paragraphs themselves are ignored.
     */
    private static int countParagraphs(XliffDocument doc) {
        int count = 0;
        for (XliffParagraph paragraph : doc.getParagraphIterator()) {
            count++;
        }
        return count;
    }

    @Test
    void foundForATtxFileAndAlignsTheTranslation() throws Exception {
        FilterManagerImpl<FilterService> manager = new FilterManagerImpl<FilterService>();
        manager.registerContentDetector(new TtxFilterServiceImpl());
        // Unlike the SRT detector, this one reads the file. A.TTX is written with real content,
        // and detection ignores the case of the extension.
        File ttx = ConvertTTXTest.write(dir, "A.TTX", ConvertTTXTest.TTX);
        ContentDetectorInfo<FilterService> found = manager.getContentDetector(ttx, null);
        assertNotNull(found);
        assertEquals("x-ttx", found.getContentDetector().getDatatype());
        // a .ttx file that is no TRADOStag document, and a TTX document under another name
        assertNull(manager.getContentDetector(ConvertTTXTest.write(dir, "b.ttx", "<xliff/>"), null));
        assertNull(manager.getContentDetector(ConvertTTXTest.write(dir, "c.xml", ConvertTTXTest.TTX), null));

        FilterService service = found.getContentDetector();
        // The document is read back from the edited txlf so that align sees the translations.
        XliffDocument doc = new XliffDocument(translatedTxlf(service));
        File target = dir.resolve("a-de.ttx").toFile();
        service.align(null, doc, target, null, null);
        doc.dispose();
        assertEquals(ConvertTTXTest.TTX_DE, Files.readString(target.toPath()));
    }

    @Test
    void theStreamingAlignerGivesTheSameFile() throws Exception {
        TtxFilterServiceImpl service = new TtxFilterServiceImpl();
        XliffDocument doc = new XliffDocument(translatedTxlf(service));
        NotificationBlockingQueue<XliffParagraph> queue = new NotificationBlockingQueue<XliffParagraph>();
        // Every paragraph is queued before producerDone, so align finds the queue complete.
        // writeAlignedDocument then writes what align built.
        service.initializeAligner(new XliffAlignerInitializeInfo(doc, null, null, service.initializeWithSkeleton()),
                queue);
        for (XliffParagraph paragraph : doc.getParagraphIterator()) {
            queue.add(paragraph);
        }
        queue.producerDone();
        service.align();
        File target = dir.resolve("a-de.ttx").toFile();
        service.writeAlignedDocument(target);
        doc.dispose();
        assertEquals(ConvertTTXTest.TTX_DE, Files.readString(target.toPath()));
    }

    @Test
    void theStreamingAlignerNeedsEveryParagraph() throws Exception {
        TtxFilterServiceImpl service = new TtxFilterServiceImpl();
        XliffDocument doc = new XliffDocument(translatedTxlf(service));
        NotificationBlockingQueue<XliffParagraph> queue = new NotificationBlockingQueue<XliffParagraph>();
        service.initializeAligner(new XliffAlignerInitializeInfo(doc, null, null, true), queue);
        // One paragraph out of three, then the end of input, so align has to throw.
        queue.add(doc.getParagraphIterator().next());
        queue.producerDone();
        assertThrows(RuntimeException.class, service::align);
        doc.dispose();
    }

    @Test
    void theReaderHandsOutEachParagraphWithItsNeighbours() throws Exception {
        TtxFilterServiceImpl service = new TtxFilterServiceImpl();
        // The reader is set up with the TTX file and the US source locale, which matches the
        // file's EN-US.
        service.initializeReader(ConvertTTXTest.write(dir, "a.ttx", ConvertTTXTest.TTX), null, Locale.US);
        List<String> seen = new ArrayList<String>();
        // startReader calls the callback once per paragraph with the previous, current and next
        // paragraph. previous is null for the first and next is null for the last, shown here as
        // "-".
        service.startReader((previous, current, next) -> seen.add((previous == null ? "-" : previous.getId()) + ","
                + current.getId() + "," + (next == null ? "-" : next.getId())));
        // closeReader is called once startReader has returned.
        service.closeReader();
        assertEquals(List.of("-,1,2", "1,2,3", "2,3,-"), seen);
    }

    @Test
    void fileInfoGivesTheLanguagesOfUserSettings() throws Exception {
        TtxFilterServiceImpl service = new TtxFilterServiceImpl();
        // Both locales come from UserSettings: EN-US equals Locale.US and DE-DE equals the de-DE
        // locale.
        FileInfo info = service.getFileInfo(ConvertTTXTest.write(dir, "a.ttx", ConvertTTXTest.TTX));
        assertEquals(Locale.US, info.getSourceLocale());
        assertEquals(Locale.makeLocale("de-DE"), info.getTargetLocale());
        // Without TargetLanguage the target locale is null, while the source is still read.
        info = service.getFileInfo(ConvertTTXTest.write(dir, "b.ttx",
                ConvertTTXTest.TTX.replace(" TargetLanguage=\"DE-DE\"", "")));
        assertNull(info.getTargetLocale());
        // A root with no FrontMatter/UserSettings makes getFileInfo return null rather than throw.
        assertNull(service.getFileInfo(ConvertTTXTest.write(dir, "c.ttx", "<TRADOStag><Body/></TRADOStag>")));
    }

    @Test
    void refusesMissingArgumentsAndOtherLocales() throws Exception {
        TtxFilterServiceImpl service = new TtxFilterServiceImpl();
        File ttx = ConvertTTXTest.write(dir, "a.ttx", ConvertTTXTest.TTX);
        File txlf = dir.resolve("a.ttx.txlf").toFile();
        // A null input, a null output and a null source locale each give FilterServiceException,
        // as does align without a document.
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(null, txlf, Locale.US, null, null, 0, null));
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(ttx, null, Locale.US, null, null, 0, null));
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(ttx, txlf, (Locale) null, null, null, 0, null));
        assertThrows(FilterServiceException.class, () -> service.align(null, null, ttx, null, null));
        // the project's target locale must be the one of the TTX file
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(ttx, txlf, Locale.US, Locale.makeLocale("fr-FR"), null, 0, null));
        assertFalse(txlf.exists());
    }
}
