package org.brarimex.filters3.msoffice;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aspose.words.Document;

/** AcceptTrackedChanges and RemoveTrackedChanges. */
class TrackedChangesTest {

    @TempDir
    Path dir;

    @Test
    void acceptStopsAtTheLicenceAndKeepsTheFile() throws Exception {
        File docx = WordFiles.docx(dir, "t.docx", WordFiles.TRACKED_BODY);
        byte[] before = Files.readAllBytes(docx.toPath());
        String out = ConvertDOCTest.run(() -> AcceptTrackedChanges.main2(new String[] {"-v", docx.getPath()}));
        assertTrue(out.startsWith("1|Accepting changes in 1 file."), out);
        assertTrue(out.contains("Error accepting changes in " + docx.getPath() + ": Could not set the Aspose licence."), out);
        assertArrayEquals(before, Files.readAllBytes(docx.toPath()));
        assertFalse(dir.resolve("tmpt.docx").toFile().exists());
    }

    @Test
    void removeStopsAtTheLicenceAndKeepsTheFile() throws Exception {
        File docx = WordFiles.docx(dir, "t.docx", WordFiles.TRACKED_BODY);
        byte[] before = Files.readAllBytes(docx.toPath());
        String out = ConvertDOCTest.run(() -> RemoveTrackedChanges.main2(new String[] {docx.getPath()}));
        assertTrue(out.startsWith("1|Removing changes from 1 file."), out);
        assertTrue(out.contains("Could not set the Aspose licence."), out);
        assertArrayEquals(before, Files.readAllBytes(docx.toPath()));
        assertFalse(dir.resolve("tmpt.docx").toFile().exists());
    }

    @Test
    void removeSaysItWasRemovingWhenItFails() throws Exception {
        File docx = WordFiles.docx(dir, "t.docx", WordFiles.TRACKED_BODY);
        String out = ConvertDOCTest.run(() -> RemoveTrackedChanges.main2(new String[] {"-v", docx.getPath()}));
        assertTrue(out.contains("Error removing changes from " + docx.getPath() + ": Could not set the Aspose licence."), out);
    }

    @Test
    void behindTheLicenceAcceptKeepsTheInsertionAndDropsTheDeletion() throws Exception {
        Document document = WordFiles.load(WordFiles.docx(dir, "t.docx", WordFiles.TRACKED_BODY));
        assertTrue(document.hasRevisions());
        document.acceptAllRevisions();
        document.setTrackRevisions(false);
        File out = dir.resolve("a.docx").toFile();
        document.save(out.getPath());
        assertEquals(List.of("Start ", "inserted ", "end.", "Second paragraph."), WordFiles.texts(out));
        assertFalse(WordFiles.documentXml(out).contains("<w:ins"));
    }

    @Test
    void behindTheLicenceRemoveRestoresTheTextBeforeTheChanges() throws Exception {
        Document document = WordFiles.load(WordFiles.docx(dir, "t.docx", WordFiles.TRACKED_BODY));
        new RemoveTrackedChanges().removeRevisions(document);
        document.acceptAllRevisions();
        File out = dir.resolve("r.docx").toFile();
        document.save(out.getPath());
        assertEquals(List.of("Start ", "deleted ", "end.", "Second paragraph."), WordFiles.texts(out));
        assertFalse(WordFiles.documentXml(out).contains("<w:del"));
    }

    @Test
    void mistakesGetTheirMessageAndCode() throws Exception {
        File docx = WordFiles.docx(dir, "t.docx", WordFiles.TRACKED_BODY);
        assertTrue(ConvertDOCTest.run(() -> AcceptTrackedChanges.main2(new String[] {"-x", docx.getPath()}))
                .startsWith("1|Usage: AcceptTrackedChanges"));
        assertTrue(ConvertDOCTest.run(() -> RemoveTrackedChanges.main2(new String[] {"-h", docx.getPath()}))
                .startsWith("1|Usage: RemoveTrackedChanges"));
        Files.writeString(dir.resolve("a.txt"), "x");
        assertTrue(ConvertDOCTest.run(() -> AcceptTrackedChanges.main2(new String[] {dir.resolve("a.txt").toString()}))
                .startsWith("1|Usage: AcceptTrackedChanges"));
        String missing = ConvertDOCTest.run(() -> RemoveTrackedChanges.main2(new String[] {dir.resolve("none.docx").toString()}));
        assertTrue(missing.startsWith("0|") && missing.contains("does not exist, skipping."), missing);
    }
}
