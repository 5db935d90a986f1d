package org.brarimex.filters3.msoffice;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aspose.words.Document;
import com.aspose.words.PdfSaveOptions;

class SaveDocAsPdfTest {

    @TempDir
    Path dir;

    @Test
    void stopsAtTheLicenceAsAUserRunsIt() throws Exception {
        File docx = WordFiles.docx(dir, "a.docx", WordFiles.PLAIN_BODY);
        String out = ConvertDOCTest.run(() -> SaveDocAsPdf.main2(new String[] {"-f", "-v", docx.getPath()}));
        assertTrue(out.startsWith("1|Saving 1 file as PDF.\nProcessing " + docx.getPath()), out);
        assertTrue(out.contains("Error saving " + docx.getPath() + " as PDF: Could not set the Aspose licence."), out);
        assertFalse(new File(docx.getPath() + ".pdf").exists());
    }

    @Test
    void behindTheLicenceSavesAPdf() throws Exception {
        File docx = WordFiles.docx(dir, "a.docx", WordFiles.PLAIN_BODY);
        Document document = WordFiles.load(docx);
        PdfSaveOptions options = new PdfSaveOptions();
        options.setEmbedFullFonts(true);
        document.save(docx.getPath() + ".pdf", options);
        byte[] pdf = Files.readAllBytes(Path.of(docx.getPath() + ".pdf"));
        assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));
    }

    @Test
    void mistakesGetTheirMessageAndCode() throws Exception {
        assertTrue(ConvertDOCTest.run(() -> SaveDocAsPdf.main2(new String[] {"-q", "a.docx"})).startsWith("1|Usage: SaveDocAsPdf"));
        String missing = ConvertDOCTest.run(() -> SaveDocAsPdf.main2(new String[] {dir.resolve("none.doc").toString()}));
        assertTrue(missing.startsWith("0|Saving 1 file as PDF.") && missing.contains("does not exist, skipping."), missing);
    }
}
