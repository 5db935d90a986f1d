/*
 * Exercises the PO filter service both as the filter manager finds it and step by step. The first
 * test finds the service for a .PO file but not a .txt, then converts and aligns with one call
 * each. The second drives the reader callback, then the queue-fed aligner. Every paragraph must be
 * queued and producerDone called before align, and the result is written afterwards. The last two
 * tests check failures: too few paragraphs, null arguments and a document without a skeleton.
 */
package org.brarimex.filters3.po.osgi.services.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.filtermanager.impl.FilterManagerImpl;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.po.PoFiles;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class POFilterServiceImplTest {

    @TempDir
    Path dir;

    @Test
    void foundForAPoFileConvertsAndAligns() throws Exception {
        FilterManagerImpl<FilterService> manager = new FilterManagerImpl<FilterService>();
        manager.registerContentDetector(new POFilterServiceImpl());
        // Upper-case extension, so detection is expected not to depend on case.
        File po = PoFiles.write(dir, "A.PO", PoFiles.SAMPLE);
        ContentDetectorInfo<FilterService> found = manager.getContentDetector(po, null);
        assertNotNull(found);
        assertNull(manager.getContentDetector(dir.resolve("a.txt").toFile(), null));
        FilterService service = found.getContentDetector();
        assertEquals("po", service.getDatatype());

        File txlf = dir.resolve("A.PO.txlf").toFile();
        // The returned document is disposed at once; later steps reopen the saved TXLF.
        service.createXliffDocument(po, txlf, Locale.US, Locale.makeLocale("fr-FR"), new BaseConfiguration(), 0, null)
                .dispose();
        PoFiles.translate(txlf, null, PoFiles.frenchTargets());
        XliffDocument doc = new XliffDocument(txlf);
        File target = dir.resolve("A-fr.po").toFile();
        try {
            // align writes the merged PO straight to target, while the document stays open until
            // it returns.
            service.align(null, doc, target, new BaseConfiguration(), null);
        } finally {
            doc.dispose();
        }
        assertEquals(PoFiles.SAMPLE_FR, Files.readString(target.toPath()));
    }

    @Test
    void readerAndAlignerWorkParagraphByParagraph() throws Exception {
        POFilterServiceImpl service = new POFilterServiceImpl();
        Configuration config = new BaseConfiguration();
        File po = PoFiles.write(dir, "a.po", PoFiles.SAMPLE);
        List<String> seen = new ArrayList<String>();
        service.initializeReader(po, config, Locale.US);
        // Each callback gets a paragraph and its neighbours. The string records the previous id,
        // the source text and the next id, with "-" where there is no neighbour.
        service.startReader((previous, current, next) -> seen.add((previous == null ? "-" : previous.getId()) + "<"
                + PoFiles.text(current.getOriginalParagraphContent()) + ">" + (next == null ? "-" : next.getId())));
        service.closeReader();
        assertEquals(5, seen.size());
        // Neighbour ids are expected to be consecutive: the first paragraph's next is 2 and the
        // fifth's previous is 4.
        assertEquals("-<Hello, world!>2", seen.get(0));
        assertEquals("4<Say \"hi\"\non two lines>-", seen.get(4));

        File txlf = dir.resolve("a.po.txlf").toFile();
        // No target locale is passed here; translate then adds fr-FR to the header.
        service.createXliffDocument(po, txlf, Locale.US, null, config, 0, null).dispose();
        PoFiles.translate(txlf, "fr-FR", PoFiles.frenchTargets());
        XliffDocument doc = new XliffDocument(txlf);
        try {
            NotificationBlockingQueue<XliffParagraph> queue = new NotificationBlockingQueue<XliffParagraph>();
            // The aligner is set up from the document and skeleton before any paragraph is queued.
            // The queue is then filled in document order.
            service.initializeAligner(new XliffAlignerInitializeInfo(doc, po, config, service.initializeWithSkeleton()), queue);
            for (XliffParagraph para : doc.getParagraphIterator()) {
                queue.add(para);
            }
            // Marks the end of input. align expects exactly as many paragraphs as the skeleton
            // asks for, as the next test shows.
            queue.producerDone();
            service.align();
        } finally {
            doc.dispose();
        }
        File target = dir.resolve("a-fr.po").toFile();
        // Called after dispose, so writing the aligned result does not need the document to be
        // open.
        service.writeAlignedDocument(target);
        assertEquals(PoFiles.SAMPLE_FR, Files.readString(target.toPath()));
    }

    @Test
    void alignerFailsWhenParagraphsAreMissing() throws Exception {
        POFilterServiceImpl service = new POFilterServiceImpl();
        NotificationBlockingQueue<XliffParagraph> queue = new NotificationBlockingQueue<XliffParagraph>();
        // The skeleton holds one paragraph placeholder, but the queue is closed empty.
        service.initializeAligner(new XliffAlignerInitializeInfo(null, Locale.US, null,
                "msgid \"a\"\nmsgstr \"\uFFFC{1}\uFFFC\"\n", null, null), queue);
        queue.producerDone();
        Exception ex = assertThrows(RuntimeException.class, service::align);
        assertEquals("There are no more paragraphs in the XLIFF document.", ex.getMessage());
    }

    @Test
    void refusesMissingArgumentsAndDocumentsWithoutSkeleton() throws Exception {
        POFilterServiceImpl service = new POFilterServiceImpl();
        File file = dir.resolve("a.po").toFile();
        // A null source file, target file or source locale, or a null document for align, is
        // refused with FilterServiceException.
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(null, file, Locale.US, null, null, 0, null));
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, null, Locale.US, null, null, 0, null));
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, file, (Locale) null, null, null, 0, null));
        assertThrows(FilterServiceException.class, () -> service.align(null, null, file, null, null));

        // A new document with locale, original path and datatype, but no skeleton.
        XliffDocument doc = new XliffDocument(Locale.US, file.getPath(), "po");
        try {
            IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                    () -> service.align(null, doc, file, null, null));
            // The message must be a real text, not the "!key!" form that Messages returns for a
            // missing key.
            assertFalse(ex.getMessage().startsWith("!"), ex.getMessage());
        } finally {
            doc.dispose();
        }
        // None of the refused calls creates the target file.
        assertFalse(file.exists());
    }
}
