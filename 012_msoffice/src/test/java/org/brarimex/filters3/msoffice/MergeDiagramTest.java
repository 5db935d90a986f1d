/*
 * Checks the Visio merge. MergeDiagram.main2 must stop at the Aspose licence and write
 * a.vsdx.errors. VisioFiles.merge runs the steps behind the licence and must put German text back
 * into the shapes, leaving the other parts as they were. A .vdx input is merged back as .vdx, and
 * bad arguments, missing files, a foreign datatype and a missing skeleton each get their own
 * message. Word's translate helper is reused to fill the Visio TXLFs.
 */
package org.brarimex.filters3.msoffice;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeDiagramTest {

    @TempDir
    Path dir;

    private File translatedTxlf() throws Exception {
        // Builds a.vsdx with the two sample shapes and converts it; a.vsdx stays in place as the
        // skeleton.
        File txlf = VisioFiles.convert(VisioFiles.vsdx(dir, "a.vsdx", VisioFiles.TWO_SHAPES, null));
        WordFiles.translate(txlf, VisioFiles.GERMAN);
        return txlf;
    }

    @Test
    void stopsAtTheLicenceAndRecordsItInTheErrorsFile() throws Exception {
        File txlf = translatedTxlf();
        String out = ConvertDOCTest.run(() -> MergeDiagram.main2(new String[] {txlf.getPath()}));
        // Code 0: the run went through, and the licence failure is reported for the file alone.
        assertTrue(out.startsWith("0|Merging 1 file."), out);
        assertTrue(out.contains("Merging of " + txlf.getPath() + " failed: Could not set the Aspose licence."), out);
        assertTrue(Files.readString(dir.resolve("a.vsdx.errors")).contains("No licence"));
        assertFalse(dir.resolve("a-de_DE.vsdx").toFile().exists());
    }

    @Test
    void behindTheLicencePutsTheTranslationsInPlaceAndLeavesTheRest() throws Exception {
        File txlf = translatedTxlf();
        File source = dir.resolve("a.vsdx").toFile();
        File target = dir.resolve("a-de.vsdx").toFile();
        VisioFiles.merge(txlf, source, target);
        // The inline codes for the paragraph, the character runs and the field keep their IX
        // numbers and order, 0 to 4 for the runs. Only the words between them change, and the
        // field's text is carried over as it is.
        assertEquals(List.of("<pp IX=\"0\"/><cp IX=\"0\"/>Öffne die <cp IX=\"1\"/>große Tür<cp IX=\"2\"/> am <cp IX=\"3\"/>"
                + "<fld IX=\"0\">12/12/2026</fld><cp IX=\"4\"/> jetzt", "Zweite Form"), VisioFiles.texts(target));
        String page = VisioFiles.part(target, "visio/pages/page1.xml");
        // the red, larger row keeps its look and turns italic by the style placeable; paragraph, field and cells stay
        assertTrue(page.matches("(?s).*<Row IX=\"1\"><Cell N=\"Color\" V=\"#FF0000\"/>.*<Cell N=\"Size\" U=\"PT\" V=\"0.25\"/>"
                + "<Cell N=\"Style\" V=\"34\"/></Row>.*"), page);
        assertTrue(page.contains("<Section N=\"Paragraph\"><Row IX=\"0\"><Cell N=\"HorzAlign\" V=\"1\"/></Row></Section>"));
        assertTrue(page.contains("<Cell F=\"NOW()\" N=\"Value\" V=\"0\"/>"));
        assertTrue(page.contains("<Shape ID=\"2\" Type=\"Shape\"><Cell N=\"PinX\" V=\"5\"/><Text>Zweite Form</Text></Shape>"), page);
        // Parts other than the page must come out identical to the source's.
        assertEquals(VisioFiles.part(source, "visio/pages/pages.xml"), VisioFiles.part(target, "visio/pages/pages.xml"));
        assertEquals(VisioFiles.part(source, "visio/document.xml"), VisioFiles.part(target, "visio/document.xml"));
    }

    @Test
    void anUntranslatedShapeKeepsItsSourceAndAVdxStaysAVdx() throws Exception {
        // A .vdx is a single XML file, so the shapes are written straight into it.
        File vdx = VisioFiles.vdx(dir, "b.vdx", "<Shape ID=\"1\" Type=\"Shape\"><Text>First shape</Text></Shape>"
                + "<Shape ID=\"2\" Type=\"Shape\"><Text>Second shape</Text></Shape>");
        File txlf = VisioFiles.convert(vdx);
        WordFiles.translate(txlf, Map.of("Second shape", "Zweite Form"));
        File target = dir.resolve("b-de.vdx").toFile();
        VisioFiles.merge(txlf, vdx, target);
        assertEquals(List.of("First shape", "Zweite Form"), VisioFiles.texts(target));
        // The untranslated shape's XML is unchanged, not only its text.
        assertTrue(Files.readString(target.toPath()).contains("<Shape ID=\"1\" Type=\"Shape\"><Text>First shape</Text></Shape>"));
    }

    @Test
    void mistakesGetTheirMessageAndCode() throws Exception {
        assertTrue(ConvertDOCTest.run(() -> MergeDiagram.main2(new String[] {"-z", "a.txlf"})).startsWith("-1|Unrecognized option -z."));
        // -h also ends with code -1, after the usage text naming MergeVisio.
        assertTrue(ConvertDOCTest.run(() -> MergeDiagram.main2(new String[] {"-h"})).startsWith("-1|Usage: MergeVisio"));
        String noTxlf = ConvertDOCTest.run(() -> MergeDiagram.main2(new String[] {dir.resolve("a.vsdx").toString()}));
        assertTrue(noTxlf.startsWith("-1|No input files found."), noTxlf);
        String missing = ConvertDOCTest.run(() -> MergeDiagram.main2(new String[] {dir.resolve("b.vsdx.txlf").toString()}));
        // A TXLF path that does not exist still counts as a file (code 0) and is reported as
        // invalid.
        assertTrue(missing.startsWith("0|") && missing.contains("Invalid TXLF file"), missing);
        File txlf = translatedTxlf();
        // another datatype is refused before the skeleton is looked for
        Path other = dir.resolve("c.vsdx.txlf");
        // Only the datatype changes. c.vsdx never exists, so a skeleton message here would show
        // the skeleton had been looked for first.
        Files.writeString(other, Files.readString(txlf.toPath()).replace("x-ms-visio", "x-ms-word"));
        String word = ConvertDOCTest.run(() -> MergeDiagram.main2(new String[] {other.toString()}));
        assertTrue(word.contains("File " + other + " not extracted from vsd|vdx|vsdx, ignoring"), word);
        // Deleting the skeleton after the datatype check lets the original TXLF reach the skeleton
        // lookup.
        Files.delete(dir.resolve("a.vsdx"));
        String noSkeleton = ConvertDOCTest.run(() -> MergeDiagram.main2(new String[] {txlf.getPath()}));
        assertTrue(noSkeleton.contains("Skeleton file for " + txlf.getPath() + " not found, ignoring"), noSkeleton);
    }
}
