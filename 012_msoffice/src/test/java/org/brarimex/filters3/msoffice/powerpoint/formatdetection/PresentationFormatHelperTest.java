/*
 * Checks that PresentationFormatHelper tells .pptx from .ppt by reading the files, maps each load
 * format to a save format, and treats a .ppt copied under a .pot name as not a .ppt. It also
 * checks that content which is not a presentation gets load format 255, which getSaveFormat
 * refuses with a PresentationFormatException.
 */
package org.brarimex.filters3.msoffice.powerpoint.formatdetection;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.brarimex.filters3.msoffice.PowerPointFiles;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PresentationFormatHelperTest {

    @TempDir
    Path dir;

    @Test
    void theContentNamesTheFormatAndAMergedFileIsSavedInIt() throws Exception {
        File pptx = PowerPointFiles.pptx(dir, "deck.pptx");
        File ppt = PowerPointFiles.ppt(dir, "two.ppt");
        assertTrue(PresentationFormatHelper.isPptx(pptx));
        assertFalse(PresentationFormatHelper.isPpt(pptx));
        assertTrue(PresentationFormatHelper.isPpt(ppt));
        // The codes 3 and 0 are the values the helper returns for the two load formats, checked as
        // they stand.
        assertEquals(3, PresentationFormatHelper.getSaveFormat(PresentationFormatHelper.getLoadFormat(pptx)));
        assertEquals(0, PresentationFormatHelper.getSaveFormat(PresentationFormatHelper.getLoadFormat(ppt)));
        // a .ppt named .pot is a template, not a presentation
        File pot = dir.resolve("two.pot").toFile();
        Files.copy(ppt.toPath(), pot.toPath());
        // The bytes are the same as the .ppt, so isPpt also takes the file name into account.
        assertFalse(PresentationFormatHelper.isPpt(pot));
    }

    @Test
    void whatIsNoPresentationIsRefused() throws Exception {
        Files.writeString(dir.resolve("text.pptx"), "Hello");
        File text = dir.resolve("text.pptx").toFile();
        assertFalse(PresentationFormatHelper.isSupported(text));
        // A file that does not exist is reported as unsupported rather than raising an exception.
        assertFalse(PresentationFormatHelper.isSupported(dir.resolve("gone.pptx").toFile()));
        // Text content under a .pptx name gives 255, and asking for its save format throws with
        // that code in the message.
        assertEquals(255, PresentationFormatHelper.getLoadFormat(text));
        assertEquals("Unsupported presentation format 255.", assertThrows(PresentationFormatException.class,
                () -> PresentationFormatHelper.getSaveFormat(255)).getMessage());
    }
}
