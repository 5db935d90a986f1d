/*
 * Checks MifFilterBetaServiceImpl both as a content detector chosen by FilterManagerImpl and as a
 * FilterService called directly. The detector claims the sample MIF and datatype mif. It refuses a
 * file that holds only a 7.00 header, and an empty file. Converting the sample gives five
 * paragraphs. Aligning a translated TXLF writes the German strings, and this also holds for a TXLF
 * made by the legacy service. Argument and language checks raise FilterServiceException with fixed
 * messages. A queue-fed aligner, driven by initializeAligner, align and writeAlignedDocument in
 * that order, must write the same file as align with a document.
 */
package org.brarimex.filters3.framemaker2.osgi.services.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.brarimex.filters3.filtermanager.impl.FilterManagerImpl;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.framemaker2.MifFiles;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MifFilterBetaServiceImplTest {

    @TempDir
    Path dir;

    /**
     * Each call builds a new manager holding only this service, and returns null when nothing
     * claims the file.
     */
    private FilterService find(File file) {
        FilterManagerImpl<FilterService> manager = new FilterManagerImpl<FilterService>();
        manager.registerContentDetector(new MifFilterBetaServiceImpl());
        ContentDetectorInfo<FilterService> found = manager.getContentDetector(file, null);
        return found == null ? null : found.getContentDetector();
    }

    @Test
    void foundForAMifFileConvertsAndAlignsTheTranslation() throws Exception {
        File mif = MifFiles.copy(dir, "doc.mif");
        FilterService service = find(mif);
        assertNotNull(service);
        assertEquals("mif", service.getDatatype());
        File old = dir.resolve("old.mif").toFile();
        // A file with only an older version header line is not claimed.
        Files.writeString(old.toPath(), "<MIFFile 7.00>\n");
        assertNull(find(old));

        File txlf = dir.resolve("doc.mif.txlf").toFile();
        XliffDocument doc = service.createXliffDocument(mif, txlf, Locale.US, Locale.makeLocale("de-DE"), null, null, null);
        // The count of five depends on the sample's content. Editing doc.mif changes it.
        assertEquals(5, doc.getParagraphCount());
        doc.dispose();

        MifFiles.translate(txlf);
        XliffDocument translated = new XliffDocument(txlf);
        File target = dir.resolve("doc-de.mif").toFile();
        service.align(null, translated, target, null, null);
        translated.dispose();
        String merged = Files.readString(target.toPath());
        assertTrue(merged.contains("<VariableDef `Dingsbums-Macher'>"), merged);
        assertTrue(merged.contains("<String `Hallo '>"), merged);
        assertTrue(merged.contains("<MText `Dingse'>"), merged);
        assertFalse(merged.contains("Hello"), merged);
    }

    @Test
    void aTxlfOfTheLegacyFilterIsAlignedByTheLegacyService() throws Exception {
        File mif = MifFiles.copy(dir, "plain.mif");
        File txlf = dir.resolve("plain.mif.txlf").toFile();
        new org.brarimex.filters3.framemaker2.legacy.osgi.services.impl.MifFilterServiceImpl()
                .createXliffDocument(mif, txlf, Locale.US, null, null, null, null).dispose();
        MifFiles.translate(txlf);
        XliffDocument translated = new XliffDocument(txlf);
        File target = dir.resolve("plain-de.mif").toFile();
        // The beta service found for the file aligns a legacy TXLF. The output must equal the
        // source with only the two sentences changed.
        find(mif).align(mif, translated, target, null, null);
        translated.dispose();
        assertEquals(Files.readString(mif.toPath()).replace("`Hello world.'", "`Hallo Welt.'")
                .replace("`The cat sleeps.'", "`Die Katze schläft.'"), Files.readString(target.toPath()));
    }

    @Test
    void refusesMissingArgumentsAndWrapsFailures() throws Exception {
        MifFilterBetaServiceImpl service = new MifFilterBetaServiceImpl();
        File file = MifFiles.copy(dir, "doc.mif");
        FilterServiceException ex = assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(null, file, Locale.US, null, null, 0, null));
        // The exact messages are part of what is checked, not just the exception type.
        assertEquals("No source file given.", ex.getMessage());
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, null, Locale.US, null, null, 0, null));
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, file, (Locale) null, null, null, 0, null));
        ex = assertThrows(FilterServiceException.class, () -> service.align(null, null, file, null, null));
        assertEquals("No XLIFF document given.", ex.getMessage());
        // a MIF version that cannot hold the target language
        File nine = dir.resolve("nine.mif").toFile();
        // The header is rewritten to version 9.00. A Hebrew target must then be refused, with a
        // message naming both the locale and the version.
        Files.writeString(nine.toPath(), Files.readString(file.toPath()).replace("<MIFFile 2015>", "<MIFFile 9.00>"));
        ex = assertThrows(FilterServiceException.class, () -> service.createXliffDocument(nine,
                dir.resolve("nine.mif.txlf").toFile(), Locale.US, Locale.makeLocale("he-IL"), null, null, null));
        assertTrue(ex.getMessage().contains("Target language he_IL is not supported in MIF version 9."), ex.getMessage());
    }

    @Test
    void anEmptyFileIsNotClaimed() throws Exception {
        File empty = dir.resolve("empty.mif").toFile();
        Files.writeString(empty.toPath(), "");
        assertNull(find(empty));
    }

    @Test
    void theQueueAlignerWritesWhatTheDocumentAlignerWrites() throws Exception {
        File mif = MifFiles.copy(dir, "doc.mif");
        File txlf = dir.resolve("doc.mif.txlf").toFile();
        // An Arabic target is used so that the output also carries paragraph direction. The file
        // written by the document aligner becomes the reference.
        new MifFilterBetaServiceImpl().createXliffDocument(mif, txlf, Locale.US, Locale.makeLocale("ar-SA"), null, null, null).dispose();
        MifFiles.translate(txlf);
        XliffDocument translated = new XliffDocument(txlf);
        File expected = dir.resolve("expected.mif").toFile();
        new MifFilterBetaServiceImpl().align(mif, translated, expected, null, null);
        translated.dispose();
        // The document is reopened because the first one was disposed after the reference was
        // written.
        translated = new XliffDocument(txlf);
        NotificationBlockingQueue<XliffParagraph> queue = new NotificationBlockingQueue<XliffParagraph>();
        for (XliffParagraph paragraph : translated.getParagraphIterator()) {
            queue.add(paragraph);
        }
        // producerDone is called only after every paragraph has been queued, and before the
        // aligner is set up.
        queue.producerDone();
        FilterService service = new MifFilterBetaServiceImpl();
        service.initializeAligner(new XliffAlignerInitializeInfo(translated, mif, null, false), queue);
        service.align();
        File target = dir.resolve("aligned.mif").toFile();
        service.writeAlignedDocument(target);
        translated.dispose();
        String merged = Files.readString(target.toPath());
        // Besides the translated string, the right-to-left direction for the Arabic target must
        // appear. The whole file must match the reference.
        assertTrue(merged.contains("<String `Hallo '>") && merged.contains("<PgfDir RTL>"), merged);
        assertEquals(Files.readString(expected.toPath()), merged);
    }
}
