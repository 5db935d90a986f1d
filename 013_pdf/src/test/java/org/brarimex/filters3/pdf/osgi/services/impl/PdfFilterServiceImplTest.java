/*
 * Tests the PDF filter service in two halves. Registering it with a filter manager is expected to
 * fail when the Aspose licence cannot be set. The steps that come after the licence are then
 * driven by hand: a two-page PDF becomes a Word document, then a TXLF with German as target.
 * Targets are patched into that TXLF's XML as text, and the aligned DOCX is saved. Its paragraph
 * texts are then compared, and each XLIFF document is disposed once it has been saved or aligned.
 */
package org.brarimex.filters3.pdf.osgi.services.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.brarimex.filters3.filtermanager.impl.FilterManagerImpl;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.word.WordDocumentAligner;
import org.brarimex.filters3.msoffice.word.WordDocumentWriter;
import org.brarimex.filters3.pdf.PdfDocumentWriter;
import org.brarimex.filters3.pdf.PdfFiles;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aspose.words.Document;

class PdfFilterServiceImplTest {

    @TempDir
    Path dir;

    @Test
    void aUserCannotRegisterTheServiceWithoutTheAsposeLicence() throws Exception {
        // A real PDF on disk, so the null lookup at the end shows that the refused service was
        // never registered, not that no file matched.
        File pdf = PdfFiles.pdf(dir, "a.pdf", new String[] { "Hello world." });
        FilterManagerImpl<FilterService> manager = new FilterManagerImpl<FilterService>();
        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> manager.registerContentDetector(new PdfFilterServiceImpl()));
        assertEquals("Could not set the Aspose licence.", refused.getMessage());
        // Only the prefix of the cause's message is pinned, not the whole text.
        assertTrue(refused.getCause().getMessage().startsWith("No licence"));
        assertNull(manager.getContentDetector(pdf, null));
    }

    /** createXliffDocument's and align's steps after the licence, with a factory whose licence was never set. */
    @Test
    void behindTheLicenceThePdfGoesToWordAndBackTranslated() throws Exception {
        // Page one holds two paragraphs split by the empty line. The two lines before that split
        // are expected to be joined into one source, "Hello world, on two lines.".
        File pdf = PdfFiles.pdf(dir, "a.pdf",
                new String[] { "Hello world,", "on two lines.", "", "Second paragraph." },
                new String[] { "Page two." });
        AsposeFactory factory = new AsposeFactory();

        File word = new File(pdf.getPath() + ".doc");
        PdfDocumentWriter.convertPdfToDocInternal(pdf.getPath(), word.getPath());
        WordDocumentWriter writer = new WordDocumentWriter(load(factory, word), Locale.US, word.getAbsolutePath());
        writer.setTargetLocale(Locale.makeLocale("de_DE"));
        writer.write(0);
        File txlf = dir.resolve("a.pdf.txlf").toFile();
        writer.save(txlf);
        writer.setMd5Checksum(word);
        writer.getXliffDocument().dispose();

        String xml = Files.readString(txlf.toPath());
        // target fails the test if the source is not found word for word, so these calls also
        // check how the PDF lines were joined into paragraphs.
        xml = target(xml, "Hello world, on two lines.", "Hallo Welt, auf zwei Zeilen.");
        xml = target(xml, "Second paragraph.", "Zweiter Absatz.");
        Files.writeString(txlf.toPath(), xml);

        XliffDocument translated = new XliffDocument(txlf);
        assertEquals(word.getAbsolutePath(), translated.getOriginalFile());
        WordDocumentAligner aligner = new WordDocumentAligner(load(factory, word), translated);
        aligner.align();
        File target = dir.resolve("a-de.docx").toFile();
        aligner.getWordDocument().save(target.getAbsolutePath());
        translated.dispose();
        // Page two gets no target and is expected to keep its English text in the aligned
        // document.
        assertEquals(List.of("Hallo Welt, auf zwei Zeilen.", "Zweiter Absatz.", "Page two."), PdfFiles.texts(target));
    }

    private static Document load(AsposeFactory factory, File file) throws Exception {
        // The stream is closed as soon as the factory has built the document.
        try (InputStream in = new FileInputStream(file)) {
            return factory.createDocumentInstance(in);
        }
    }

    /**
     * Puts a German target right after the source element. The source is matched as literal XML
     * text, so a source that needs XML escaping must be given escaped.
     */
    private static String target(String xml, String source, String target) {
        String element = "<source>" + source + "</source>";
        assertTrue(xml.contains(element), source);
        return xml.replace(element, element + "<target xml:lang=\"de-DE\">" + target + "</target>");
    }
}
