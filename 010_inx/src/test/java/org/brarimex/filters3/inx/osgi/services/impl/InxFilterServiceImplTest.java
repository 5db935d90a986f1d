/*
 * Drives InxFilterServiceImpl through the FilterService calls: detection by a filter manager,
 * building a TXLF with createXliffDocument, filling targets with InxFiles.translate, and aligning
 * them back into an INX. The streaming path, a reader and then a queue-fed aligner, must give the
 * same result as align. InxFiles.translate always writes German words, so every expected output
 * starts from SAMPLE_DE whatever the target locale.
 */
package org.brarimex.filters3.inx.osgi.services.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.filters3.filtermanager.impl.FilterManagerImpl;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.inx.InxFiles;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InxFilterServiceImplTest {

    @TempDir
    Path dir;

    /**
     * Builds the TXLF, checks its five paragraphs, and disposes the document; only then does it
     * rewrite the file with targets.
     */
    private File translatedTxlf(FilterService service, File inx, String target) throws Exception {
        File txlf = new File(inx.getPath() + ".txlf");
        XliffDocument doc = service.createXliffDocument(inx, txlf, Locale.US, Locale.makeLocale(target), null, 0, null);
        assertEquals(5, count(doc));
        doc.dispose();
        InxFiles.translate(txlf);
        return txlf;
    }

    /**
     * Counts paragraphs by walking the document's paragraph iterator once.
     */
    private static int count(XliffDocument doc) {
        int count = 0;
        for (XliffParagraph paragraph : doc.getParagraphIterator()) {
            count++;
        }
        return count;
    }

    @Test
    void foundForAnInxFileAndAlignsTheTranslation() throws Exception {
        FilterManagerImpl<FilterService> manager = new FilterManagerImpl<FilterService>();
        manager.registerContentDetector(new InxFilterServiceImpl());
        File inx = InxFiles.write(dir, "a.inx", InxFiles.SAMPLE);
        ContentDetectorInfo<FilterService> found = manager.getContentDetector(inx, null);
        assertNotNull(found);
        // The returned info holds the service itself, whose datatype is x-inx.
        assertEquals("x-inx", found.getContentDetector().getDatatype());
        // by content: the aid processing instruction after the XML declaration
        assertNotNull(manager.getContentDetector(InxFiles.write(dir, "b.xml", InxFiles.SAMPLE), null));
        // Plain XML without the aid instruction, and a file that does not exist, both give null.
        assertNull(manager.getContentDetector(InxFiles.write(dir, "c.xml", "<?xml version=\"1.0\"?><a/>"), null));
        assertNull(manager.getContentDetector(dir.resolve("none.xml").toFile(), null));

        FilterService service = found.getContentDetector();
        XliffDocument doc = new XliffDocument(translatedTxlf(service, inx, "de-DE"));
        File target = dir.resolve("a-de.inx").toFile();
        // Aligns with no configuration, so the shipped font mapping applies.
        service.align(inx, doc, target, null, null);
        doc.dispose();
        // the shipped font mapping has nothing for German
        assertEquals(InxFiles.SAMPLE_DE, InxFiles.read(target));
    }

    @Test
    void theShippedFontMappingGivesJapaneseItsFont() throws Exception {
        InxFilterServiceImpl service = new InxFilterServiceImpl();
        File inx = InxFiles.write(dir, "a.inx", InxFiles.SAMPLE);
        XliffDocument doc = new XliffDocument(translatedTxlf(service, inx, "ja-JP"));
        File target = dir.resolve("a-ja.inx").toFile();
        // An empty configuration also uses the shipped mapping, which for ja-JP gives the text
        // ranges and the character style one font, while the paragraph style keeps its own.
        service.align(inx, doc, target, new BaseConfiguration(), null);
        doc.dispose();
        String expected = InxFiles.SAMPLE_DE.replace("font=\"c_Arial\"", "font=\"c_Kozuka Mincho Pro R\"")
                .replace("crst=\"o_u1\" font=\"c_Times New Roman\"", "crst=\"o_u1\" font=\"c_Kozuka Mincho Pro R\"");
        assertEquals(expected, InxFiles.read(target));
    }

    @Test
    void theStreamingReaderAndAlignerGiveTheSame() throws Exception {
        InxFilterServiceImpl service = new InxFilterServiceImpl();
        File inx = InxFiles.write(dir, "a.inx", InxFiles.SAMPLE);
        // The callback collects each current paragraph's block id; the five blocks, "0" to "4",
        // match the five TXLF paragraphs.
        service.initializeReader(inx, null, Locale.US);
        final List<String> blocks = new ArrayList<String>();
        service.startReader((previous, current, next) -> blocks.add(current.getOriginalBlock()));
        service.closeReader();
        assertEquals(java.util.Arrays.asList("0", "1", "2", "3", "4"), blocks);

        XliffDocument doc = new XliffDocument(translatedTxlf(service, inx, "de-DE"));
        NotificationBlockingQueue<XliffParagraph> queue = new NotificationBlockingQueue<XliffParagraph>();
        // The aligner gets the translated document, the original INX and the service's
        // initializeWithSkeleton value, then takes paragraphs from the queue.
        service.initializeAligner(new XliffAlignerInitializeInfo(doc, inx, null, service.initializeWithSkeleton()), queue);
        for (XliffParagraph paragraph : doc.getParagraphIterator()) {
            queue.add(paragraph);
        }
        // producerDone marks the end of the queue; here it is called before align, so align finds
        // every paragraph already queued.
        queue.producerDone();
        service.align();
        File target = dir.resolve("a-de.inx").toFile();
        // The aligned INX is written in a separate step after align.
        service.writeAlignedDocument(target);
        doc.dispose();
        assertEquals(InxFiles.SAMPLE_DE, InxFiles.read(target));
    }

    @Test
    void failuresLeaveNoFile() throws Exception {
        InxFilterServiceImpl service = new InxFilterServiceImpl();
        File broken = InxFiles.write(dir, "b.inx", InxFiles.SAMPLE.replace("</docu>", ""));
        File txlf = dir.resolve("b.inx.txlf").toFile();
        // The missing </docu> makes createXliffDocument throw, and no TXLF is left behind.
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(broken, txlf, Locale.US, null, null, 0, null));
        assertFalse(txlf.exists());

        File inx = InxFiles.write(dir, "a.inx", InxFiles.SAMPLE);
        XliffDocument doc = new XliffDocument(translatedTxlf(service, inx, "de-DE"));
        File target = dir.resolve("a-de.inx").toFile();
        BaseConfiguration config = new BaseConfiguration();
        // A font mapping file that does not exist makes align throw.
        config.setProperty("inx.fontmapping.file", dir.resolve("none.xml").toString());
        assertThrows(FilterServiceException.class, () -> service.align(inx, doc, target, config, null));
        // the parser's error comes through, not a failure of the clean-up
        FilterServiceException ex = assertThrows(FilterServiceException.class, () -> service.align(broken, doc, target, null, null));
        // The parse error sits two levels down the cause chain.
        assertInstanceOf(org.xml.sax.SAXParseException.class, ex.getCause().getCause(), ex.toString());
        doc.dispose();
        // None of the failed aligns left a target file.
        assertFalse(target.exists());
    }
}
