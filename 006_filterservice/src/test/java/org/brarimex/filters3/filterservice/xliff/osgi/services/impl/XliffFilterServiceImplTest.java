/*
 * Tests XliffFilterServiceImpl against the hello.xlf sample, which has two paragraphs and de-DE as
 * its target. Creating a TXLF document works only for en-US to de-DE, and the document is written
 * to the given file; align always throws. Content detection accepts the XLIFF only with the txlf
 * namespace. The reader calls back once per paragraph with its neighbours.
 */
package org.brarimex.filters3.filterservice.xliff.osgi.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XliffFilterServiceImplTest {

    private static final Locale EN = Locale.makeLocale("en-US");
    private static final Locale DE = Locale.makeLocale("de-DE");

    @TempDir
    Path dir;

    /**
     * Files.copy has no replace option here, so calling this twice in one test fails because the
     * target already exists.
     */
    private File input() throws Exception {
        Path p = dir.resolve("hello.xlf");
        Files.copy(getClass().getResourceAsStream("/hello.xlf"), p);
        return p.toFile();
    }

    @Test
    void createXliffDocumentThenAlign() throws Exception {
        XliffFilterServiceImpl service = new XliffFilterServiceImpl();
        File txlf = dir.resolve("hello.xlf.txlf").toFile();

        // The three trailing nulls are passed as is. The result has two paragraphs, and re-reading
        // the written file gives the same count.
        XliffDocument doc = service.createXliffDocument(input(), txlf, EN, DE, null, null, null);
        assertEquals(2, doc.getParagraphCount());
        assertEquals(DE, doc.getTargetLocale());
        assertEquals(2, new XliffDocument(txlf).getParagraphCount());

        // this filter hands the TXLF out as it is and aligns nothing back
        assertThrows(FilterServiceException.class, () -> service.align(txlf, doc, dir.resolve("out.xlf").toFile(), null));
    }

    @Test
    void createXliffDocumentRefusesOtherLanguages() throws Exception {
        File in = input();
        File txlf = dir.resolve("x.txlf").toFile();
        XliffFilterServiceImpl service = new XliffFilterServiceImpl();
        // The service refuses fr-FR as target and de-DE as source; only the en-US to de-DE pair
        // above is accepted.
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(in, txlf, EN, Locale.makeLocale("fr-FR"), null, null, null));
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(in, txlf, DE, DE, null, null, null));
    }

    @Test
    void supportsOnlyTxlfAndReadsFileInfo() throws Exception {
        XliffFilterServiceImpl service = new XliffFilterServiceImpl();
        File in = input();
        // The extension reported is the file's own, "xlf" for hello.xlf.
        assertEquals("xlf", service.supports(in, null).getExtension());
        assertEquals(DE, service.getFileInfo(in).getTargetLocale());

        File plain = dir.resolve("plain.xlf").toFile();
        // Removing only the txlf namespace declaration makes the file plain XLIFF. supports then
        // returns null and getFileInfo throws.
        Files.writeString(plain.toPath(), Files.readString(in.toPath())
                .replace(" xmlns:txlf=\"http://www.brarimex.org/schema/xliff-ext\"", ""));
        assertNull(service.supports(plain, null));
        assertThrows(FilterServiceException.class, () -> service.getFileInfo(plain));
    }

    @Test
    void readerHandsEachParagraphWithItsNeighbours() throws Exception {
        XliffFilterServiceImpl service = new XliffFilterServiceImpl();
        service.initializeReader(input(), null, EN);
        List<String> calls = new ArrayList<>();
        // Each call records previous, current and next ids, with "-" for a missing neighbour. For
        // two paragraphs that gives "-12" and then "12-".
        service.startReader((prev, cur, next) -> calls.add(
                (prev == null ? "-" : prev.getId()) + cur.getId() + (next == null ? "-" : next.getId())));
        assertEquals(List.of("-12", "12-"), calls);
        assertNotNull(service.getXliffDocument());
        // Closed only after getXliffDocument has been read, since the reader stays open until
        // then.
        service.closeReader();
    }
}
