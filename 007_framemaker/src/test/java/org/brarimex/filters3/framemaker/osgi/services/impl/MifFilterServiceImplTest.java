/*
 * Tests the MIF filter service in two ways. Through a FilterManagerImpl it checks detection by
 * file content, conversion to an XliffDocument and align, which writes a translated MIF. Directly
 * it checks the streaming reader and the refusal of null arguments. The aligned output must equal
 * MergeMIFTest.translatedDoc, the same result MergeMIF gives.
 */
package org.brarimex.filters3.framemaker.osgi.services.impl;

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
import org.brarimex.filters3.framemaker.ConvertMIFTest;
import org.brarimex.filters3.framemaker.MergeMIFTest;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MifFilterServiceImplTest {

    @TempDir
    Path dir;

    @Test
    void foundForAMifFileAndAlignsTheTranslation() throws Exception {
        FilterManagerImpl<FilterService> manager = new FilterManagerImpl<FilterService>();
        manager.registerContentDetector(new MifFilterServiceImpl());
        File mif = ConvertMIFTest.copy(dir, "doc.mif");
        // The manager picks the registered service for doc.mif, while a file declaring MIFFile
        // 7.00 gets no detector.
        ContentDetectorInfo<FilterService> found = manager.getContentDetector(mif, null);
        assertNotNull(found);
        assertEquals("mif", found.getContentDetector().getDatatype());
        File old = dir.resolve("old.mif").toFile();
        Files.writeString(old.toPath(), "<MIFFile 7.00>\n");
        assertNull(manager.getContentDetector(old, null));

        FilterService service = found.getContentDetector();
        File txlf = dir.resolve("doc.mif.txlf").toFile();
        // Writes the txlf and returns a document over its paragraphs; doc.mif yields three.
        XliffDocument doc = service.createXliffDocument(mif, txlf, Locale.US, Locale.makeLocale("de-DE"), null, null, null);
        int count = 0;
        for (XliffParagraph paragraph : doc.getParagraphIterator()) {
            count++;
        }
        assertEquals(3, count);
        // Released before the txlf is rewritten with targets and opened again as a new
        // XliffDocument.
        doc.dispose();

        ConvertMIFTest.translate(txlf, ConvertMIFTest.WORDS);
        XliffDocument translated = new XliffDocument(txlf);
        File target = dir.resolve("doc-de.mif").toFile();
        // Writes the translated MIF into target from the translated document.
        service.align(null, translated, target, null, null);
        translated.dispose();
        String source = Files.readString(mif.toPath());
        assertEquals(MergeMIFTest.translatedDoc(source), Files.readString(target.toPath()));
    }

    @Test
    void theStreamingReaderGivesTheParagraphs() throws Exception {
        MifFilterServiceImpl service = new MifFilterServiceImpl();
        // initializeReader comes before startReader and closeReader after it. The callback gets
        // the previous, current and next paragraph, and the test gathers each current paragraph's
        // MIF id.
        service.initializeReader(ConvertMIFTest.copy(dir, "doc.mif"), null, Locale.US);
        List<String> texts = new ArrayList<String>();
        service.startReader((previous, paragraph, next) -> texts.add(paragraph.getMifParaId()));
        service.closeReader();
        assertEquals(3, texts.size());
        assertEquals("2001", texts.get(0));
    }

    @Test
    void refusesMissingArguments() throws Exception {
        MifFilterServiceImpl service = new MifFilterServiceImpl();
        File file = ConvertMIFTest.copy(dir, "doc.mif");
        // A null source file, a null txlf and a null source locale each raise
        // FilterServiceException, as does align with no document.
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(null, file, Locale.US, null, null, 0, null));
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, null, Locale.US, null, null, 0, null));
        FilterServiceException ex = assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, file, (Locale) null, null, null, 0, null));
        assertFalse(ex.getMessage().startsWith("!"), ex.getMessage());
        assertThrows(FilterServiceException.class, () -> service.align(null, null, file, null, null));
    }
}
