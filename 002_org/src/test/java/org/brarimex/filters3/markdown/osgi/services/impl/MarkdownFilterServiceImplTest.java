/*
 * Exercises the Markdown filter service through four paths: the filter manager's content
 * detection, whole-file alignment, the streaming aligner, and the reader that reports each
 * paragraph with its neighbours. It also checks how the service handles missing arguments. Both
 * alignment tests build their translated txlf through translatedTxlf and expect the aligned target
 * to equal ConvertMarkdownTest.MD_DE exactly. Each test works in its own temporary directory.
 */
package org.brarimex.filters3.markdown.osgi.services.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.brarimex.filters3.filtermanager.impl.FilterManagerImpl;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.markdown.ConvertMarkdownTest;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarkdownFilterServiceImplTest {

    @TempDir
    Path dir;

    /**
     * Extracts the sample into a.md.txlf with en_US as source and de_DE as target, and checks that
     * five paragraphs result. It disposes the extraction document before
     * ConvertMarkdownTest.translate works on the same file.
     */
    private File translatedTxlf(FilterService service) throws Exception {
        File md = ConvertMarkdownTest.write(dir, "a.md", ConvertMarkdownTest.MD);
        File txlf = dir.resolve("a.md.txlf").toFile();
        XliffDocument doc = service.createXliffDocument(md, txlf, Locale.makeLocale("en_US"),
                Locale.makeLocale("de_DE"), null, 0, null);
        int count = 0;
        for (XliffParagraph paragraph : doc.getParagraphIterator()) {
            count++;
        }
        // Five matches the paragraph ids 1 to 5 that the reader test sees.
        assertEquals(5, count);
        doc.dispose();
        ConvertMarkdownTest.translate(txlf);
        return txlf;
    }

    @Test
    void foundForAMarkdownFileAndAlignsTheTranslation() throws Exception {
        FilterManagerImpl<FilterService> manager = new FilterManagerImpl<FilterService>();
        manager.registerContentDetector(new MarkdownFilterServiceImpl());
        // Neither README.MD nor a.txt is written to disk, so the match rests on the file name
        // alone; the upper-case ".MD" extension is still found.
        ContentDetectorInfo<FilterService> found = manager.getContentDetector(dir.resolve("README.MD").toFile(), null);
        assertNotNull(found);
        assertEquals("x-md", found.getContentDetector().getDatatype());
        assertNull(manager.getContentDetector(dir.resolve("a.txt").toFile(), null));

        FilterService service = found.getContentDetector();
        XliffDocument doc = new XliffDocument(translatedTxlf(service));
        File target = dir.resolve("a-de.md").toFile();
        service.align(null, doc, target, null, null);
        doc.dispose();
        assertEquals(ConvertMarkdownTest.MD_DE, Files.readString(target.toPath()));
    }

    @Test
    void theStreamingAlignerFillsTheSkeleton() throws Exception {
        MarkdownFilterServiceImpl service = new MarkdownFilterServiceImpl();
        XliffDocument doc = new XliffDocument(translatedTxlf(service));
        NotificationBlockingQueue<XliffParagraph> queue = new NotificationBlockingQueue<XliffParagraph>();
        // The test keeps this order: initialize with the skeleton, queue every paragraph, mark the
        // producer done, align, then write the target.
        service.initializeAligner(new XliffAlignerInitializeInfo(doc, null, null, service.initializeWithSkeleton()),
                queue);
        for (XliffParagraph paragraph : doc.getParagraphIterator()) {
            queue.add(paragraph);
        }
        // Marks the end of input for whatever consumes the queue, so align sees no further
        // paragraphs after the five queued.
        queue.producerDone();
        service.align();
        File target = dir.resolve("a-de.md").toFile();
        service.writeAlignedDocument(target);
        doc.dispose();
        assertEquals(ConvertMarkdownTest.MD_DE, Files.readString(target.toPath()));
    }

    @Test
    void theReaderHandsOverEachParagraphWithItsNeighbours() throws Exception {
        MarkdownFilterServiceImpl service = new MarkdownFilterServiceImpl();
        File md = ConvertMarkdownTest.write(dir, "a.md", ConvertMarkdownTest.MD);
        service.initializeReader(md, null, Locale.US);
        List<String> seen = new ArrayList<String>();
        // Each callback is recorded as "previous<current>next", with "-" for a missing neighbour;
        // the expected list shows the first paragraph has no previous and the last has no next.
        service.startReader((previous, current, next) -> seen.add((previous == null ? "-" : previous.getId()) + "<"
                + current.getId() + ">" + (next == null ? "-" : next.getId())));
        service.closeReader();
        assertEquals(Arrays.asList("-<1>2", "1<2>3", "2<3>4", "3<4>5", "4<5>-"), seen);
    }

    @Test
    void refusesMissingArgumentsAndADocumentWithoutSkeleton() throws Exception {
        MarkdownFilterServiceImpl service = new MarkdownFilterServiceImpl();
        File file = dir.resolve("a.md").toFile();
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(null, file, Locale.US, null, null, 0, null));
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, null, Locale.US, null, null, 0, null));
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, file, (Locale) null, null, null, 0, null));
        // A null document is refused with FilterServiceException, the same as the missing files
        // and locale above.
        assertThrows(FilterServiceException.class, () -> service.align(null, null, file, null, null));

        // A document built only from locale, name and datatype carries no skeleton, so align fails
        // with IllegalArgumentException instead.
        XliffDocument noSkeleton = new XliffDocument(Locale.US, "a.md", "x-md");
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                () -> service.align(null, noSkeleton, file, null, null));
        // Messages.getString wraps an unknown key in "!", so a message that starts with "!" would
        // mean its text was not found in the bundle.
        assertFalse(ex.getMessage().startsWith("!"), ex.getMessage());
    }
}
