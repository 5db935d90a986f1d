/*
 * Runs the IDML and ICML filter services through a filter manager that holds both. It checks which
 * files each service claims, that extraction yields the expected number of paragraphs, and that
 * aligning a translated TXLF writes translated content. It also checks that a failed extraction
 * writes no XLIFF. It drives the paragraph reader and the queue-fed aligner on one
 * IdmlFilterServiceImpl instance. The round trip goes detect, createXliffDocument, translate,
 * reopen and align, disposing the document before the file is rewritten and after alignment.
 */
package org.brarimex.filters3.idml.osgi.services.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.filters3.filtermanager.impl.FilterManagerImpl;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.idml.IdmlFiles;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IdmlFilterServiceImpl and IcmlFilterServiceImpl through the filter manager. */
class IdmlFilterServicesTest {

    @TempDir
    Path dir;

    FilterManagerImpl<FilterService> manager() {
        // A fresh manager on each call, with the IDML service registered before the ICML one.
        FilterManagerImpl<FilterService> manager = new FilterManagerImpl<FilterService>();
        manager.registerContentDetector(new IdmlFilterServiceImpl());
        manager.registerContentDetector(new IcmlFilterServiceImpl());
        return manager;
    }

    /** Finds the service for the file, extracts it, translates the TXLF and aligns it into out. */
    File roundTrip(File file, String datatype, int paragraphs, String out) throws Exception {
        // datatype must equal what the found service reports, paragraphs is the unit count
        // expected in the XLIFF, and out names the aligned file inside dir.
        ContentDetectorInfo<FilterService> found = manager().getContentDetector(file, null);
        assertNotNull(found);
        FilterService service = found.getContentDetector();
        assertEquals(datatype, service.getDatatype());

        File txlf = dir.resolve(file.getName() + ".txlf").toFile();
        // An empty BaseConfiguration is passed rather than null.
        XliffDocument doc = service.createXliffDocument(file, txlf, Locale.US, Locale.makeLocale("de-DE"),
                new BaseConfiguration(), 0, null);
        int count = 0;
        // Paragraphs are counted by walking the iterator once before disposing.
        for (@SuppressWarnings("unused") XliffParagraph paragraph : doc.getParagraphIterator()) {
            count++;
        }
        doc.dispose();
        assertEquals(paragraphs, count);

        IdmlFiles.translate(txlf, "de-DE", IdmlFiles.GERMAN);
        doc = new XliffDocument(txlf);
        File target = dir.resolve(out).toFile();
        service.align(file, doc, target, new BaseConfiguration(), null);
        doc.dispose();
        return target;
    }

    @Test
    void idmlIsFoundExtractedAndAligned() throws Exception {
        // The sample package yields three paragraphs, and its spread must come out unchanged.
        File out = roundTrip(IdmlFiles.idml(dir, "a.idml", null), "x-idml", 3, "out.idml");
        assertTrue(IdmlFiles.entry(out, "Stories/Story_u10.xml").contains("<Content>Hallo Welt.</Content>"));
        assertTrue(IdmlFiles.entry(out, "Stories/Story_u20.xml").contains("<Content>Zweiter Text der Geschichte.</Content>"));
        assertEquals(IdmlFiles.resource("sample/Spreads/Spread_u5.xml"), IdmlFiles.entry(out, "Spreads/Spread_u5.xml"));
    }

    @Test
    void icmlIsFoundExtractedAndAligned() throws Exception {
        File out = roundTrip(IdmlFiles.write(dir, "b.icml", "sample.icml"), "x-icml", 2, "out.icml");
        String icml = Files.readString(out.toPath());
        assertTrue(icml.contains("<Content>Guten Morgen.</Content>"));
        assertTrue(icml.contains("<Content>Bis später.</Content>"));
    }

    @Test
    void otherFilesAreNotClaimed() throws Exception {
        // A .idml file that is no ZIP and a .icml file holding only an empty Story element are
        // both refused, so the extension alone does not decide.
        File zip = dir.resolve("c.idml").toFile();
        Files.writeString(zip.toPath(), "no zip");
        assertNull(manager().getContentDetector(zip, null));
        File xml = dir.resolve("d.icml").toFile();
        Files.writeString(xml.toPath(), "<Story DOMVersion=\"16.0\"/>");
        assertNull(manager().getContentDetector(xml, null));
    }

    @Test
    void aFailedExtractionLeavesNoXliff() throws Exception {
        File missing = dir.resolve("missing.idml").toFile();
        File txlf = dir.resolve("missing.idml.txlf").toFile();
        // The missing input surfaces as a FilterServiceException whose cause carries the message,
        // and no TXLF may be left behind.
        FilterServiceException ex = assertThrows(FilterServiceException.class, () -> new IdmlFilterServiceImpl()
                .createXliffDocument(missing, txlf, Locale.US, null, new BaseConfiguration(), 0, null));
        assertTrue(ex.getCause().getMessage().contains("No IDML or ICML input file was given"));
        assertFalse(txlf.exists());
    }

    @Test
    void paragraphReaderAndQueueAlignerWork() throws Exception {
        File idml = IdmlFiles.idml(dir, "a.idml", null);
        IdmlFilterServiceImpl service = new IdmlFilterServiceImpl();
        service.initializeReader(idml, new BaseConfiguration(), Locale.US);
        List<String> seen = new ArrayList<>();
        // The last paragraph has no next one, so the three ids read 1>, 2> and 3.
        service.startReader((previous, current, next) -> seen.add(current.getId() + (next == null ? "." : ">")));
        service.closeReader();
        assertEquals(List.of("1>", "2>", "3."), seen);
        // Reading alone writes no TXLF beside the input.
        assertFalse(new File(idml.getPath() + ".txlf").exists());

        File txlf = dir.resolve("t.txlf").toFile();
        // After closing the reader, the same service instance extracts and then aligns.
        service.createXliffDocument(idml, txlf, Locale.US, null, new BaseConfiguration(), 0, null).dispose();
        IdmlFiles.translate(txlf, "de-DE", IdmlFiles.GERMAN);
        XliffDocument doc = new XliffDocument(txlf);
        NotificationBlockingQueue<XliffParagraph> queue = new NotificationBlockingQueue<>();
        // All paragraphs are queued and producerDone is called before initializeAligner.
        for (XliffParagraph paragraph : doc.getParagraphIterator()) {
            queue.add(paragraph);
        }
        queue.producerDone();
        // The aligner takes the source package idml, and writeAlignedDocument comes after align.
        service.initializeAligner(new XliffAlignerInitializeInfo(doc, idml, new BaseConfiguration(), false), queue);
        service.align();
        File out = dir.resolve("out.idml").toFile();
        service.writeAlignedDocument(out);
        doc.dispose();
        assertTrue(IdmlFiles.entry(out, "Stories/Story_u10.xml").contains("<Content>Hallo Welt.</Content>"));
    }
}
