/*
 * Tests the diagram filter service that a FilterManagerImpl picks by file content, and its refusal
 * to do any work without a licence. The first test covers detection, then shows that every entry
 * point stops with the same licence message before writing output. The second runs the writer and
 * aligner by hand to cover the steps the service takes once licensed. The last two cover a
 * queue-fed merge that fails and the checks on missing arguments. The tests share only the
 * temporary directory, and each builds its own diagram files with the VisioFiles helpers.
 */
package org.brarimex.filters3.msoffice.osgi.services.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.brarimex.filters3.filtermanager.impl.FilterManagerImpl;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.msoffice.VisioFiles;
import org.brarimex.filters3.msoffice.WordFiles;
import org.brarimex.filters3.msoffice.visio.DiagramDocumentAligner;
import org.brarimex.filters3.msoffice.visio.DiagramDocumentWriter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VisioOfficeFilterServiceImplTest {

    /**
     * JUnit gives each test a fresh directory and removes it afterwards, so names such as a.vsdx
     * and a.vsdx.txlf can be reused from test to test.
     */
    @TempDir
    Path dir;

    @Test
    void foundForItsFilesThenStopsAtTheLicence() throws Exception {
        File vsdx = VisioFiles.vsdx(dir, "a.vsdx", VisioFiles.TWO_SHAPES, null);
        FilterManagerImpl<FilterService> manager = new FilterManagerImpl<FilterService>();
        // Once registered, the service is offered every file the manager is asked about, and the
        // manager returns null when no detector accepts the file.
        manager.registerContentDetector(new VisioOfficeFilterServiceImpl());
        ContentDetectorInfo<FilterService> found = manager.getContentDetector(vsdx, null);
        assertEquals("vsdx", found.getExtension());
        assertEquals("x-ms-visio", found.getContentDetector().getDatatype());
        File vdx = VisioFiles.vdx(dir, "b.vdx", "<Shape ID=\"1\"><Text>Hello</Text></Shape>");
        assertEquals("MS Visio Document (*.vdx)", manager.getContentDetector(vdx, null).getPrettyName());
        // The file has the .vsdx extension but only holds the text "Hello", so the null result
        // shows that detection reads the content, not the name.
        Files.writeString(dir.resolve("c.vsdx"), "Hello");
        assertNull(manager.getContentDetector(dir.resolve("c.vsdx").toFile(), null));

        FilterService service = found.getContentDetector();
        File txlf = dir.resolve("a.vsdx.txlf").toFile();
        // The exception carries the licence message, its cause starts with "No licence", and no
        // TXLF file is left behind, so the licence is checked before any output is created.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> service.createXliffDocument(vsdx, txlf,
                Locale.US, Locale.makeLocale("de_DE"), null, 0, null));
        assertEquals("Could not set the Aspose licence.", refused.getMessage());
        assertTrue(refused.getCause().getMessage().startsWith("No licence"));
        assertFalse(txlf.exists());
        // the reader the host starts loads the diagram behind the same licence
        assertEquals("Could not set the Aspose licence.", assertThrows(RuntimeException.class,
                () -> service.initializeReader(vsdx, null, Locale.US)).getMessage());

        // The translated document is built through the converter helpers rather than the service,
        // so align gets valid input and can only fail at its licence call.
        File translated = VisioFiles.convert(vsdx);
        WordFiles.translate(translated, VisioFiles.GERMAN);
        XliffDocument doc = new XliffDocument(translated);
        File target = dir.resolve("a-de.vsdx").toFile();
        assertEquals("Could not set the Aspose licence.",
                assertThrows(RuntimeException.class, () -> service.align(vsdx, doc, target, null)).getMessage());
        // The document is disposed before the check on the target file, since the target must not
        // exist after the refused align.
        doc.dispose();
        assertFalse(target.exists());
    }

    @Test
    void behindTheLicenceTheServiceWriterAndAlignerMakeTheTranslatedFile() throws Exception {
        File vsdx = VisioFiles.vsdx(dir, "a.vsdx", VisioFiles.TWO_SHAPES, null);
        File txlf = dir.resolve("a.vsdx.txlf").toFile();
        // createXliffDocument's steps after its licence call
        DiagramDocumentWriter writer = new DiagramDocumentWriter(VisioFiles.load(vsdx), Locale.US, vsdx.getAbsolutePath());
        writer.setTargetLocale(Locale.makeLocale("de_DE"));
        writer.write(0);
        writer.save(txlf);
        writer.setMd5Checksum(vsdx);
        assertEquals(2, writer.getXliffDocument().getParagraphCount());
        writer.getXliffDocument().dispose();
        assertTrue(Files.readString(txlf.toPath()).contains("target-language=\"de-DE\""));
        WordFiles.translate(txlf, VisioFiles.GERMAN);

        // align's steps after its licence call
        XliffDocument doc = new XliffDocument(txlf);
        // The aligner reloads the untouched source diagram and pairs it with the translated
        // document, then writes the result to a new file.
        DiagramDocumentAligner aligner = new DiagramDocumentAligner(VisioFiles.load(vsdx), doc);
        aligner.align();
        File target = dir.resolve("a-de.vsdx").toFile();
        aligner.writeAlignedDocument(target);
        doc.dispose();
        List<String> texts = VisioFiles.texts(target);
        // The first shape's translation keeps the inline marker cp IX="1" between words, and on
        // failure the message shows the actual text.
        assertTrue(texts.get(0).contains("Öffne die <cp IX=\"1\"/>große Tür"), texts.get(0));
        assertEquals("Zweite Form", texts.get(1));
    }

    /**
     * The service is fed by a queue instead of a document; with no licence align throws, and the
     * queue must then report that it is finished instead of blocking a reader.
     */
    @Test
    void aQueueFedMergeThatStopsReleasesItsQueue() throws Exception {
        File vsdx = VisioFiles.vsdx(dir, "a.vsdx", VisioFiles.TWO_SHAPES, null);
        VisioOfficeFilterServiceImpl service = new VisioOfficeFilterServiceImpl();
        NotificationBlockingQueue<XliffParagraph> queue = new NotificationBlockingQueue<XliffParagraph>();
        service.initializeAligner(new XliffAlignerInitializeInfo(vsdx, Locale.US, Locale.makeLocale("de_DE"), null, null, null), queue);
        assertThrows(RuntimeException.class, service::align);
        // the consumer is done, so taking from the queue no longer waits
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(5), queue::get));
    }

    /**
     * The service is unlicensed, so these FilterServiceExceptions come from the argument checks;
     * in align, a missing TXLF document is reported even when the source is also null, so the
     * document is checked first.
     */
    @Test
    void refusesMissingArguments() throws Exception {
        VisioOfficeFilterServiceImpl service = new VisioOfficeFilterServiceImpl();
        File file = dir.resolve("a.vsdx").toFile();
        assertEquals("The source file is missing.", assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(null, file, Locale.US, null, null, 0, null)).getMessage());
        assertEquals("The TXLF file is missing.", assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, null, Locale.US, null, null, 0, null)).getMessage());
        assertEquals("The source locale is missing.", assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, file, (Locale) null, null, null, 0, null)).getMessage());
        assertEquals("The TXLF file is missing.", assertThrows(FilterServiceException.class,
                () -> service.align(null, (XliffDocument) null, file, null)).getMessage());
        // An in-memory document that names gone.vsdx as its source, a file that is never created;
        // with no source argument, align reports that this named file is absent.
        XliffDocument gone = new XliffDocument(Locale.US, dir.resolve("gone.vsdx").toString(), "ms-visio");
        assertEquals("The source file of the TXLF document does not exist.", assertThrows(FilterServiceException.class,
                () -> service.align(null, gone, file, null)).getMessage());
        // a.vsdx does not exist on disk either, yet the error is about the missing target.
        assertEquals("The target file is missing.", assertThrows(FilterServiceException.class,
                () -> service.align(file, gone, null, null)).getMessage());
    }
}
