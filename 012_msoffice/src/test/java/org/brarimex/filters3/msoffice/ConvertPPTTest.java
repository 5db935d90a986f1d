/*
 * Checks the PowerPoint command-line converter and its configuration keys, using the
 * PowerPointFiles helpers to build decks, run conversions and list txlf sources in order. The
 * tests pin where notes pages land, which optional texts are added and where, that a binary ppt
 * keeps inline bold tags, and that every command-line mistake here, help included, exits with -1.
 */
package org.brarimex.filters3.msoffice;

import static org.brarimex.filters3.msoffice.PowerPointFiles.DECK_SOURCES;
import static org.brarimex.filters3.msoffice.PowerPointFiles.run;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertPPTTest {

    @TempDir
    Path dir;

    @Test
    void stopsAtTheLicenceAsAUserRunsIt() throws Exception {
        File pptx = PowerPointFiles.pptx(dir, "deck.pptx");
        String out = run(() -> ConvertPPT.main2(new String[] {"-l", "en-US", pptx.getPath()}));
        assertTrue(out.startsWith("1|Converting 1 file."), out);
        assertTrue(out.contains("Could not set the Aspose licence."), out);
        assertTrue(out.contains("No licence"), out);
        // The licence stop must not leave a txlf beside the deck.
        assertFalse(new File(pptx.getPath() + ".txlf").exists());
    }

    @Test
    void behindTheLicenceWritesBothSlidesAndTheNotesAfterTheirSlide() throws Exception {
        File txlf = PowerPointFiles.convert(PowerPointFiles.pptx(dir, "deck.pptx"), null);
        // With no configuration the sources match DECK_SOURCES exactly, so notes follow their own
        // slide by default.
        assertEquals(DECK_SOURCES, PowerPointFiles.sources(txlf));
        String xml = Files.readString(txlf.toPath());
        // The header records the input path as original and en-US as the source language.
        assertTrue(xml.contains("original=\"" + dir.resolve("deck.pptx") + "\" datatype=\"x-ms-powerpoint\" source-language=\"en-US\""), xml);
        // The default notes placement is written into the txlf as afterEachSlide.
        assertTrue(xml.contains("powerpoint.translateNotesPage=afterEachSlide;"), xml);
    }

    @Test
    void notesPagesGoAfterAllSlidesOrNowhere() throws Exception {
        File pptx = PowerPointFiles.pptx(dir, "deck.pptx");
        BaseConfiguration atEnd = new BaseConfiguration();
        atEnd.setProperty("powerpoint.translateNotesPage", "afterAllSlides");
        List<String> sources = PowerPointFiles.sources(PowerPointFiles.convert(pptx, atEnd));
        // Moving the notes to the end changes only the order. The count stays equal to
        // DECK_SOURCES, and the notes text is the last source.
        assertEquals("Speaker notes here.", sources.get(sources.size() - 1));
        assertEquals(DECK_SOURCES.size(), sources.size());

        // the old boolean "false" is read as none
        BaseConfiguration none = new BaseConfiguration();
        none.setProperty("powerpoint.translateNotesPage", "false");
        sources = PowerPointFiles.sources(PowerPointFiles.convert(pptx, none));
        assertFalse(sources.contains("Speaker notes here."));
        // The "false" value drops only the notes, leaving one source fewer than the default deck.
        assertEquals(DECK_SOURCES.size() - 1, sources.size());
    }

    @Test
    void optionsAddDocumentPropertiesAltTextAndLinkValuesAndDropSlideContent() throws Exception {
        File pptx = PowerPointFiles.pptx(dir, "deck.pptx");
        BaseConfiguration c = new BaseConfiguration();
        c.setProperty("powerpoint.extractDocumentProperties", "true");
        c.setProperty("powerpoint.extractDocumentProperties.Title", "true");
        c.setProperty("powerpoint.extractShapeAltText", "true");
        c.setProperty("powerpoint.translateHyperlinkValue", "true");
        List<String> sources = PowerPointFiles.sources(PowerPointFiles.convert(pptx, c));
        // properties first, the link value after its paragraph, alt text before its shape's text
        assertEquals("Deck title", sources.get(0));
        // The link value must be the very next source after the paragraph that holds the link,
        // here DECK_SOURCES.get(2).
        assertEquals("http://example.com/", sources.get(sources.indexOf(DECK_SOURCES.get(2)) + 1));
        assertEquals("A text box.", sources.get(sources.indexOf("Alt words") + 1));

        BaseConfiguration notesOnly = new BaseConfiguration();
        notesOnly.setProperty("powerpoint.translateSlideContent", "false");
        // Turning slide content off leaves the notes as the only source.
        assertEquals(List.of("Speaker notes here."), PowerPointFiles.sources(PowerPointFiles.convert(pptx, notesOnly)));
    }

    @Test
    void behindTheLicenceReadsABinaryPpt() throws Exception {
        File txlf = PowerPointFiles.convert(PowerPointFiles.ppt(dir, "two.ppt"), null);
        // Bold inside a paragraph becomes a bx/ex pair sharing rid 1, so the paragraph stays one
        // source.
        assertEquals(List.of("Hello <bx id=\"1\" rid=\"1\" ctype=\"bold\"/>bold<ex id=\"2\" rid=\"1\" ctype=\"bold\"/> world.",
                "Slide two."), PowerPointFiles.sources(txlf));
    }

    @Test
    void mistakesGetTheirMessageAndCode() throws Exception {
        // Unlike the Word and Visio tools, this tool exits with -1 for an unknown option too.
        assertTrue(run(() -> ConvertPPT.main2(new String[] {"-z", "a.pptx"})).startsWith("-1|Unrecognized option -z."));
        assertTrue(run(() -> ConvertPPT.main2(new String[] {"-l", "xx", "a.pptx"})).startsWith("-1|Invalid locale -l xx"));
        assertTrue(run(() -> ConvertPPT.main2(new String[] {"-c", dir.resolve("none.properties").toString(), "a.pptx"}))
                .startsWith("-1|Config file `" + dir.resolve("none.properties") + "' does not exist."));
        assertTrue(run(() -> ConvertPPT.main2(new String[] {"-p", "-2", "a.pptx"})).startsWith("-1|Invalid number -p -2"));
        // A directory with no matching files gives "No input files found." with code -1.
        assertTrue(run(() -> ConvertPPT.main2(new String[] {dir.toString()})).startsWith("-1|No input files found."));
        // Help exits with -1 here, where the Visio and Excel tools use 1.
        assertTrue(run(() -> ConvertPPT.main2(new String[] {"-h"})).startsWith("-1|Usage: ConvertPPT"));
    }
}
