package org.brarimex.filters3.pdf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.brarimex.filters3.pdf.bcl.BclMediator;
import org.brarimex.foundation.locale.Locale;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfDocumentWriterTest {

    @TempDir
    Path dir;

    @Test
    void convertsEachParagraphOfEachPageToAWordParagraph() throws Exception {
        File pdf = PdfFiles.pdf(dir, "a.pdf",
                new String[] { "Hello world,", "on two lines.", "", "Second paragraph." },
                new String[] { "Page two." });
        File doc = dir.resolve("a.pdf.doc").toFile();
        PdfDocumentWriter.convertPdfToDocInternal(pdf.getPath(), doc.getPath());
        List<String> expected = List.of("Hello world, on two lines.", "Second paragraph.", "Page two.");
        assertEquals(expected, PdfFiles.texts(doc));

        // once activation has set the extraction path, the reading keeps its scratch files there; same result
        Path scratch = Files.createDirectory(dir.resolve("bcl-res-temp"));
        BclMediator.setBclExtractionPath(scratch.toString());
        try {
            PdfDocumentWriter.convertPdfToDocInternal(pdf.getPath(), doc.getPath());
        } finally {
            BclMediator.setBclExtractionPath(null);
        }
        assertEquals(expected, PdfFiles.texts(doc));
    }

    @Test
    void aMissingOrBrokenPdfFailsAndWritesNoWordFile() throws Exception {
        File doc = dir.resolve("a.pdf.doc").toFile();
        RuntimeException missing = assertThrows(RuntimeException.class,
                () -> PdfDocumentWriter.convertPdfToDocInternal(dir.resolve("gone.pdf").toString(), doc.getPath()));
        assertInstanceOf(java.io.IOException.class, missing.getCause());
        Path broken = Files.writeString(dir.resolve("broken.pdf"), "%PDF-1.4 not really");
        assertThrows(RuntimeException.class,
                () -> PdfDocumentWriter.convertPdfToDocInternal(broken.toString(), doc.getPath()));
        assertFalse(doc.exists());
    }

    @Test
    void theReaderConvertsThePdfThenStopsAtTheWordLicence() throws Exception {
        File pdf = PdfFiles.pdf(dir, "a.pdf", new String[] { "Hello." });
        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> new PdfDocumentWriter().initializeReader(pdf, null, Locale.US));
        assertEquals("Could not set the Aspose licence.", refused.getMessage());
        assertEquals(List.of("Hello."), PdfFiles.texts(dir.resolve("a.pdf.doc").toFile()));
    }
}
