/*
 * Exercises the MIF filter service end to end: detection through the filter manager, extraction to
 * an XLIFF document, translation of that document, and alignment back into MIF. Alignment is
 * tested both with a whole document and with paragraphs fed through a queue. It also checks the
 * streaming paragraph reader and the messages for missing arguments. Each test works on copies of
 * the plain.mif sample in a fresh temporary directory. The expected output is the source text with
 * only its two sentences replaced.
 */
package org.brarimex.filters3.framemaker2.legacy.osgi.services.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.filtermanager.impl.FilterManagerImpl;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.framemaker2.MifFiles;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MifFilterServiceImplTest {

    @TempDir
    Path dir;

    @Test
    void foundForAMifFileConvertsAndAlignsTheTranslation() throws Exception {
        FilterManagerImpl<FilterService> manager = new FilterManagerImpl<FilterService>();
        // Once registered, the service is asked whether a file is its content; the manager returns
        // the matching detector, or null when none claims the file.
        manager.registerContentDetector(new MifFilterServiceImpl());
        File mif = MifFiles.copy(dir, "plain.mif");
        ContentDetectorInfo<FilterService> found = manager.getContentDetector(mif, null);
        assertNotNull(found);
        assertEquals("mif", found.getContentDetector().getDatatype());
        // A file holding only a 7.00 header line is expected to be refused by the same detector.
        File old = dir.resolve("old.mif").toFile();
        Files.writeString(old.toPath(), "<MIFFile 7.00>\n");
        assertNull(manager.getContentDetector(old, null));

        FilterService service = found.getContentDetector();
        File txlf = dir.resolve("plain.mif.txlf").toFile();
        // Extraction runs from en-US to de-DE and writes the XLIFF to txlf; the sample holds two
        // translatable paragraphs.
        XliffDocument doc = service.createXliffDocument(mif, txlf, Locale.US, Locale.makeLocale("de-DE"), null, null, null);
        assertEquals(2, doc.getParagraphCount());
        // The document is disposed before MifFiles.translate rewrites the same file.
        doc.dispose();

        MifFiles.translate(txlf);
        XliffDocument translated = new XliffDocument(txlf);
        File target = dir.resolve("plain-de.mif").toFile();
        // The first argument is null here, yet the test expects the output to equal the source
        // file with the translations put in.
        service.align(null, translated, target, null, null);
        translated.dispose();
        // In the file the strings stand between a backquote and an apostrophe, so the replacements
        // match them in place and everything else must be byte for byte the same.
        assertEquals(Files.readString(mif.toPath()).replace("`Hello world.'", "`Hallo Welt.'")
                .replace("`The cat sleeps.'", "`Die Katze schläft.'"), Files.readString(target.toPath()));
    }

    @Test
    void theStreamingReaderGivesTheParagraphsInOrder() throws Exception {
        MifFilterServiceImpl service = new MifFilterServiceImpl();
        service.initializeReader(MifFiles.copy(dir, "plain.mif"), null, Locale.US);
        List<String> ids = new ArrayList<String>();
        // The reader calls back with the previous, current and next paragraph; only the current
        // one's MIF paragraph id is kept, and the ids must arrive in file order.
        service.startReader((previous, paragraph, next) -> ids.add(paragraph.getMifParaId()));
        service.closeReader();
        assertEquals(List.of("2001", "2002"), ids);
    }

    @Test
    void refusesMissingArguments() throws Exception {
        MifFilterServiceImpl service = new MifFilterServiceImpl();
        File file = MifFiles.copy(dir, "plain.mif");
        // Each null among source file, XLIFF file and source locale is rejected with a
        // FilterServiceException; only the texts for the source file and for align are pinned.
        FilterServiceException ex = assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(null, file, Locale.US, null, null, 0, null));
        assertEquals("No source file given.", ex.getMessage());
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, null, Locale.US, null, null, 0, null));
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, file, (Locale) null, null, null, 0, null));
        ex = assertThrows(FilterServiceException.class, () -> service.align(null, null, file, null, null));
        assertEquals("No XLIFF document given.", ex.getMessage());
    }

    @Test
    void theQueueAlignerWritesTheTranslationOfTheParagraphsItIsGiven() throws Exception {
        File mif = MifFiles.copy(dir, "plain.mif");
        File txlf = dir.resolve("plain.mif.txlf").toFile();
        new MifFilterServiceImpl().createXliffDocument(mif, txlf, Locale.US, Locale.makeLocale("de-DE"), null, null, null).dispose();
        MifFiles.translate(txlf);
        XliffDocument translated = new XliffDocument(txlf);
        NotificationBlockingQueue<XliffParagraph> queue = new NotificationBlockingQueue<XliffParagraph>();
        // All paragraphs are queued, and producerDone is called, before the aligner is even set
        // up.
        for (XliffParagraph paragraph : translated.getParagraphIterator()) {
            queue.add(paragraph);
        }
        queue.producerDone();
        FilterService service = new MifFilterServiceImpl();
        // The test calls initializeAligner, align and writeAlignedDocument in that order, with the
        // source MIF handed in through the initialize info.
        service.initializeAligner(new XliffAlignerInitializeInfo(translated, mif, null, false), queue);
        service.align();
        File target = dir.resolve("aligned.mif").toFile();
        service.writeAlignedDocument(target);
        translated.dispose();
        String merged = Files.readString(target.toPath());
        assertEquals(Files.readString(mif.toPath()).replace("`Hello world.'", "`Hallo Welt.'")
                .replace("`The cat sleeps.'", "`Die Katze schläft.'"), merged);
    }
}
