/*
 * Exercises PowerPointFilterServiceImpl through a FilterManagerImpl and directly. The manager
 * finds it by content for .pptx and .ppt, and both createXliffDocument and align on this filter's
 * own TXLF stop at the licence without leaving output. An older TXLF whose datatype is among the
 * previous ones is still aligned through the manager. One test runs PresentationWriter directly,
 * following the steps its comments mark as coming after the licence call, and checks the extracted
 * sources, the target language and the progress events. Argument checks and a foreign datatype
 * fail with fixed messages; sample decks and translations come from the PowerPointFiles helper.
 */
package org.brarimex.filters3.msoffice.osgi.services.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.filtermanager.impl.FilterManagerImpl;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.msoffice.PowerPointFiles;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.powerpoint.PresentationWriter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationInfo;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aspose.slides.Presentation;

class PowerPointFilterServiceImplTest {

    @TempDir
    Path dir;

    /**
     * Each call builds a new manager with only this service registered, so tests share no detector
     * state.
     */
    private FilterManagerImpl<FilterService> manager() {
        FilterManagerImpl<FilterService> manager = new FilterManagerImpl<FilterService>();
        manager.registerContentDetector(new PowerPointFilterServiceImpl());
        return manager;
    }

    @Test
    void foundForItsFilesThenStopsAtTheLicence() throws Exception {
        File pptx = PowerPointFiles.pptx(dir, "deck.pptx");
        FilterManagerImpl<FilterService> manager = manager();
        ContentDetectorInfo<FilterService> found = manager.getContentDetector(pptx, null);
        assertNotNull(found);
        assertEquals("x-ms-powerpoint", found.getContentDetector().getDatatype());
        assertEquals("pptx", found.getExtension());
        // Binary .ppt content is detected as well, with extension "ppt".
        assertEquals("ppt", manager.getContentDetector(PowerPointFiles.ppt(dir, "two.ppt"), null).getExtension());
        // the content decides, not the name
        Files.writeString(dir.resolve("text.pptx"), "Hello");
        // Text saved under a .pptx name matches no detector, so the manager returns null.
        assertNull(manager.getContentDetector(dir.resolve("text.pptx").toFile(), null));

        FilterService service = found.getContentDetector();
        File txlf = dir.resolve("deck.pptx.txlf").toFile();
        RuntimeException refused = assertThrows(RuntimeException.class, () -> service.createXliffDocument(pptx, txlf,
                Locale.US, Locale.makeLocale("fr_FR"), null, 0, null));
        assertEquals("Could not set the Aspose licence.", refused.getMessage());
        assertTrue(refused.getCause().getMessage().startsWith("No licence"));
        // The licence refusal comes before any output, so no TXLF file exists afterwards.
        assertFalse(txlf.exists());

        // a TXLF of this filter (made behind the licence) stops there too on align
        File made = PowerPointFiles.convert(pptx, null);
        PowerPointFiles.translate(made, PowerPointFiles.FRENCH);
        File target = dir.resolve("deck-fr.pptx").toFile();
        RuntimeException alignRefused = assertThrows(RuntimeException.class,
                () -> service.align(pptx, new XliffDocument(made), target, null));
        assertEquals("Could not set the Aspose licence.", alignRefused.getMessage());
        // The refused alignment must not create the target file either.
        assertFalse(target.exists());
    }

    @Test
    void behindTheLicenceTheServiceWriterNamesTheTargetAndReportsProgress() throws Exception {
        File pptx = PowerPointFiles.pptx(dir, "deck.pptx");
        File txlf = dir.resolve("deck.pptx.txlf").toFile();
        // createXliffDocument's steps after its licence call
        Presentation presentation;
        try (InputStream in = new FileInputStream(pptx)) {
            // The presentation is used after the input stream closes, so the test relies on
            // loading reading all it needs up front.
            presentation = new AsposeFactory().createPresentationInstance(in);
        }
        PresentationWriter writer = new PresentationWriter(presentation, Locale.US, pptx.getAbsolutePath());
        writer.setTargetLocale(Locale.makeLocale("fr_FR"));
        List<XliffNotificationInfo> events = new ArrayList<XliffNotificationInfo>();
        // The listener is registered before write() so that events raised while writing are
        // collected. It is removed only after the checksum step, and the test asserts just that at
        // least one event arrived.
        XliffNotificationListener listener = info -> events.add(info);
        writer.registerListener(listener);
        writer.write();
        writer.save(txlf);
        presentation.dispose();
        writer.setMd5Checksum(pptx);
        writer.unregisterListener(listener);
        assertEquals(PowerPointFiles.DECK_SOURCES, PowerPointFiles.sources(txlf));
        // The fr_FR locale is written as "fr-FR" in the target-language attribute.
        assertTrue(Files.readString(txlf.toPath()).contains("target-language=\"fr-FR\""));
        assertFalse(events.isEmpty());
    }

    @Test
    void alignsAnOldPptxTxlfThroughTheManager() throws Exception {
        File pptx = PowerPointFiles.pptx(dir, "deck.pptx");
        File txlf = PowerPointFiles.oldPptxTxlf(pptx);
        PowerPointFiles.translate(txlf, PowerPointFiles.FRENCH);
        FilterService service = manager().getContentDetector(pptx, null).getContentDetector();
        // x-pptx must stay among the previous datatypes: the older TXLF below is aligned to a full
        // French deck, whereas align on this filter's current TXLF stops at the licence.
        assertTrue(service.getPreviousDatatypes().contains("x-pptx"));
        File target = dir.resolve("deck-fr.pptx").toFile();
        // no source file given: the one named in the TXLF is used
        service.align(null, new XliffDocument(txlf), target, null);
        assertEquals(PowerPointFiles.FRENCH_DECK, PowerPointFiles.texts(target));
    }

    @Test
    void refusesMissingArgumentsAndForeignTxlf() throws Exception {
        PowerPointFilterServiceImpl service = new PowerPointFilterServiceImpl();
        File file = dir.resolve("a.pptx").toFile();
        // These messages differ in wording from the Excel service's ("The TXLF document is
        // missing." against "No TXLF document was given."), so each filter's messages must be kept
        // apart.
        assertEquals("The source file is missing.", assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(null, file, Locale.US, null, null, 0, null)).getMessage());
        assertEquals("The TXLF file is missing.", assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, null, Locale.US, null, null, 0, null)).getMessage());
        assertEquals("The source locale is missing.", assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, file, (Locale) null, null, null, 0, null)).getMessage());
        assertEquals("The TXLF document is missing.", assertThrows(FilterServiceException.class,
                () -> service.align(file, (XliffDocument) null, file, null)).getMessage());
        XliffDocument gone = new XliffDocument(Locale.US, dir.resolve("gone.pptx").toString(), "ms-powerpoint");
        assertEquals("The source file of the TXLF document does not exist.", assertThrows(FilterServiceException.class,
                () -> service.align(null, gone, file, null)).getMessage());
        assertEquals("The target file is missing.", assertThrows(FilterServiceException.class,
                () -> service.align(file, gone, null, null)).getMessage());
        // A TXLF with datatype ms-word is refused with the datatype message, even though a source
        // and a target file are both given.
        XliffDocument word = new XliffDocument(Locale.US, file.getPath(), "ms-word");
        assertEquals("The PowerPoint filter cannot align a TXLF document of this datatype.", assertThrows(FilterServiceException.class,
                () -> service.align(file, word, file, null)).getMessage());
    }
}
