/*
 * Checks the PowerPoint merge. MergePPT.main2 stops at the Aspose licence for a current TXLF but
 * merges an old x-pptx TXLF itself. PowerPointFiles.merge runs the steps behind the licence for
 * .pptx and binary .ppt. The tests also cover notes placed after all slides, optional items (the
 * document title, alt text and a hyperlink value) and the errors for bad options, missing input, a
 * foreign datatype and a missing skeleton. Each test builds its deck in a fresh temporary
 * directory and compares texts with PowerPointFiles.FRENCH_DECK or direct reads.
 */
package org.brarimex.filters3.msoffice;

import static org.brarimex.filters3.msoffice.PowerPointFiles.FRENCH;
import static org.brarimex.filters3.msoffice.PowerPointFiles.run;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergePPTTest {

    @TempDir
    Path dir;

    @Test
    void stopsAtTheLicenceAndRecordsItInTheErrorsFile() throws Exception {
        // No extra configuration is passed to the conversion.
        File txlf = PowerPointFiles.convert(PowerPointFiles.pptx(dir, "deck.pptx"), null);
        PowerPointFiles.translate(txlf, FRENCH);
        // run here is PowerPointFiles.run, statically imported, not the ConvertDOCTest one.
        String out = run(() -> MergePPT.main2(new String[] {txlf.getPath()}));
        assertTrue(out.startsWith("0|Merging 1 file."), out);
        assertTrue(out.contains("Merging of " + txlf.getPath() + " failed: Could not set the Aspose licence."), out);
        assertTrue(Files.readString(dir.resolve("deck.pptx.errors")).contains("No licence"));
        // deck-fr_FR.pptx is the name the tool gives its output, as the old-filter test shows;
        // here nothing by that name is written.
        assertFalse(dir.resolve("deck-fr_FR.pptx").toFile().exists());
    }

    @Test
    void behindTheLicencePutsTheTranslationsInPlace() throws Exception {
        File pptx = PowerPointFiles.pptx(dir, "deck.pptx");
        File txlf = PowerPointFiles.convert(pptx, null);
        PowerPointFiles.translate(txlf, FRENCH);
        File target = dir.resolve("deck-fr.pptx").toFile();
        PowerPointFiles.merge(txlf, pptx, target);
        // bold and the link stay where the placeables put them; the untranslated cell keeps its text
        assertEquals(PowerPointFiles.FRENCH_DECK, PowerPointFiles.texts(target));
    }

    @Test
    void notesExtractedAfterAllSlidesGoBackToTheirSlide() throws Exception {
        File pptx = PowerPointFiles.pptx(dir, "deck.pptx");
        BaseConfiguration atEnd = new BaseConfiguration();
        // Asks for the notes to be extracted after all slides. The merge must still return each
        // note to its slide, so the result matches the default case.
        atEnd.setProperty("powerpoint.translateNotesPage", "afterAllSlides");
        File txlf = PowerPointFiles.convert(pptx, atEnd);
        PowerPointFiles.translate(txlf, FRENCH);
        File target = dir.resolve("deck-fr.pptx").toFile();
        // the aligner takes the order from the configuration saved in the TXLF
        PowerPointFiles.merge(txlf, pptx, target);
        assertEquals(PowerPointFiles.FRENCH_DECK, PowerPointFiles.texts(target));
    }

    @Test
    void behindTheLicenceMergesABinaryPpt() throws Exception {
        File ppt = PowerPointFiles.ppt(dir, "two.ppt");
        File txlf = PowerPointFiles.convert(ppt, null);
        // The keys match the sources as the TXLF stores them, spaces included.
        PowerPointFiles.translate(txlf, Map.of("Hello ", "Bonjour ", "bold", "gras", " world.", " monde."));
        File target = dir.resolve("two-fr.ppt").toFile();
        PowerPointFiles.merge(txlf, ppt, target);
        // pptTexts marks bold text with double asterisks, so gras shows that the bold run stayed
        // bold after translation.
        assertEquals(List.of("Bonjour **gras** monde.", "Slide two."), PowerPointFiles.pptTexts(target));
    }

    @Test
    void optionalItemsAreMergedBackToo() throws Exception {
        File pptx = PowerPointFiles.pptx(dir, "deck.pptx");
        BaseConfiguration c = new BaseConfiguration();
        // Document properties must be on for Title to be extracted; the other two settings add
        // shape alt text and link addresses.
        c.setProperty("powerpoint.extractDocumentProperties", "true");
        c.setProperty("powerpoint.extractDocumentProperties.Title", "true");
        c.setProperty("powerpoint.extractShapeAltText", "true");
        c.setProperty("powerpoint.translateHyperlinkValue", "true");
        File txlf = PowerPointFiles.convert(pptx, c);
        PowerPointFiles.translate(txlf, Map.of("Deck title", "Titre", "Alt words", "Texte alt",
                "http://example.com/", "http://example.fr/"));
        File target = dir.resolve("deck-fr.pptx").toFile();
        PowerPointFiles.merge(txlf, pptx, target);
        // The link is shown as text in brackets followed by its address, so the new address shows
        // the hyperlink value was merged.
        assertTrue(PowerPointFiles.texts(target).contains("Visit [our site](http://example.fr/)."));
        try (org.apache.poi.xslf.usermodel.XMLSlideShow show = new org.apache.poi.xslf.usermodel.XMLSlideShow(
                new java.io.FileInputStream(target))) {
            assertEquals("Titre", show.getProperties().getCoreProperties().getTitle());
            // The alt text sits on the second slide and is checked in its raw XML as the descr
            // attribute.
            assertTrue(show.getSlides().get(1).getXmlObject().xmlText().contains("descr=\"Texte alt\""));
        }
    }

    @Test
    void anOldPptxTxlfIsMergedByTheToolItself() throws Exception {
        File pptx = PowerPointFiles.pptx(dir, "deck.pptx");
        File txlf = PowerPointFiles.oldPptxTxlf(pptx);
        // oldPptxTxlf gives the old x-pptx datatype, which main2 merges with the old filter
        // without stopping at the licence.
        assertTrue(Files.readString(txlf.toPath()).contains("datatype=\"x-pptx\""));
        PowerPointFiles.translate(txlf, FRENCH);
        String out = run(() -> MergePPT.main2(new String[] {txlf.getPath()}));
        assertTrue(out.startsWith("0|Merging 1 file."), out);
        assertTrue(out.contains("Merging with old PPTX filter."), out);
        assertEquals(PowerPointFiles.FRENCH_DECK, PowerPointFiles.texts(dir.resolve("deck-fr_FR.pptx").toFile()));

        // -a puts the translation in place of the original
        Files.delete(dir.resolve("deck-fr_FR.pptx"));
        // -a writes the translation over deck.pptx itself.
        assertTrue(run(() -> MergePPT.main2(new String[] {"-a", txlf.getPath()})).startsWith("0|"));
        assertFalse(dir.resolve("deck-fr_FR.pptx").toFile().exists());
        assertEquals(PowerPointFiles.FRENCH_DECK, PowerPointFiles.texts(pptx));
    }

    @Test
    void mistakesGetTheirMessageAndCode() throws Exception {
        assertTrue(run(() -> MergePPT.main2(new String[] {"-z", "a.txlf"})).startsWith("-1|Unrecognized option -z."));
        // The fresh directory holds no TXLF yet, so there is no input.
        assertTrue(run(() -> MergePPT.main2(new String[] {dir.toString()})).startsWith("-1|No input files found."));
        String missing = dir.resolve("gone.pptx.txlf").toString();
        assertTrue(run(() -> MergePPT.main2(new String[] {missing})).contains("Invalid TXLF file " + missing + " ignoring"));

        File txlf = PowerPointFiles.convert(PowerPointFiles.pptx(dir, "deck.pptx"), null);
        File word = dir.resolve("a.docx.txlf").toFile();
        // Same content with the Word datatype under a .docx.txlf name; it is refused as not coming
        // from PowerPoint.
        Files.writeString(word.toPath(), Files.readString(txlf.toPath()).replace("x-ms-powerpoint", "x-ms-word"));
        assertTrue(run(() -> MergePPT.main2(new String[] {word.getPath()}))
                .contains("File " + word.getPath() + " not extracted from PPT(x), ignoring"));
        // With deck.pptx gone, the valid PowerPoint TXLF gets the skeleton message.
        Files.delete(dir.resolve("deck.pptx"));
        assertTrue(run(() -> MergePPT.main2(new String[] {txlf.getPath()}))
                .contains("Skeleton file for " + txlf.getPath() + " not found, ignoring"));
    }
}
