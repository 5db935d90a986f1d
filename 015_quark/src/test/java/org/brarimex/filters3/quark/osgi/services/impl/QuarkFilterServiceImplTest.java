/*
 * Tests the Quark filter service as a content detector, a converter and aligner, a paragraph
 * reader, and on bad arguments. The first case runs the whole path. The manager finds the service
 * for a file, the service writes a TXLF from QuarkFiles.TAG, QuarkFiles.translate adds German
 * targets, and align must give QuarkFiles.TAG_DE exactly.
 */
package org.brarimex.filters3.quark.osgi.services.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.filtermanager.impl.FilterManagerImpl;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.quark.QuarkFiles;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuarkFilterServiceImplTest {

    @TempDir
    Path dir;

    @Test
    void foundForATagFileConvertsAndAlignsTheTranslation() throws Exception {
        FilterManagerImpl<FilterService> manager = new FilterManagerImpl<FilterService>();
        manager.registerContentDetector(new QuarkFilterServiceImpl());
        // Neither a.txt nor B.TAG is ever created, so the match is made by name alone; the
        // upper-case ".TAG" is still found.
        assertNull(manager.getContentDetector(dir.resolve("a.txt").toFile(), null));
        ContentDetectorInfo<FilterService> found = manager.getContentDetector(dir.resolve("B.TAG").toFile(), null);
        assertNotNull(found);
        assertEquals("x-quark", found.getContentDetector().getDatatype());

        FilterService service = found.getContentDetector();
        File tag = QuarkFiles.write(dir, "a.tag", QuarkFiles.TAG);
        File txlf = dir.resolve("a.tag.txlf").toFile();
        XliffDocument doc = service.createXliffDocument(tag, txlf, Locale.makeLocale("en-US"),
                Locale.makeLocale("de-DE"), null, 0, null);
        // Only two paragraphs are expected from the four lines after the header.
        assertEquals(2, doc.getParagraphCount());
        doc.dispose();

        // The targets are written into the file after the first document is disposed, and the file
        // is reopened so that align reads them.
        QuarkFiles.translate(txlf, QuarkFiles.DE);
        File target = dir.resolve("a-de.tag").toFile();
        doc = new XliffDocument(txlf);
        service.align(tag, doc, target, null, null);
        doc.dispose();
        // The match is byte for byte, so CRLF line ends and the untouched style line must survive
        // the round trip.
        assertEquals(QuarkFiles.TAG_DE, QuarkFiles.read(target));
    }

    @Test
    void theWriterHandsOutEveryParagraphWithItsNeighbours() throws Exception {
        QuarkFilterServiceImpl service = new QuarkFilterServiceImpl();
        // The call order is initializeReader, then startReader, then closeReader.
        service.initializeReader(QuarkFiles.write(dir, "a.tag", QuarkFiles.TAG), null, Locale.US);
        List<String> seen = new ArrayList<String>();
        // Each callback is recorded as previous<current>next by id, for example "null<1>2".
        service.startReader((previous, current, next) -> seen.add(id(previous) + "<" + id(current) + ">" + id(next)));
        service.closeReader();
        // The first paragraph has no previous one and the last has no next, each shown as "null".
        assertEquals(List.of("null<1>2", "1<2>null"), seen);
    }

    private static String id(XliffParagraph paragraph) {
        return paragraph == null ? "null" : paragraph.getId();
    }

    @Test
    void refusesMissingArgumentsAndAMissingFile() throws Exception {
        QuarkFilterServiceImpl service = new QuarkFilterServiceImpl();
        File file = dir.resolve("a.tag").toFile();
        File txlf = dir.resolve("a.tag.txlf").toFile();
        // These argument checks fire before the missing file matters: a null source, TXLF or
        // locale is refused, the first with the message "null source file".
        assertEquals("null source file", assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(null, txlf, Locale.US, null, null, 0, null)).getMessage());
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, null, Locale.US, null, null, 0, null));
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, txlf, (Locale) null, null, null, 0, null));
        // align checks its document argument as well.
        assertEquals("null xliff file", assertThrows(FilterServiceException.class,
                () -> service.align(file, null, file, null, null)).getMessage());

        // a.tag was never written, so the error names it and no TXLF is left behind.
        FilterServiceException missing = assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, txlf, Locale.US, null, null, 0, null));
        assertTrue(missing.getMessage().contains("a.tag"), missing.getMessage());
        assertFalse(txlf.exists());
    }
}
