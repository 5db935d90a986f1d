/*
 * Tests the Visio filter's rules on small generated .vsdx files. Master text is extracted once and
 * first; a group's own text comes before its children; punctuation-only text and field-only text
 * are skipped. Fields become placeholders that merge restores, and a target without formatting
 * tags falls back to the default row. TXLFs marked with filters versions 11 and 5 are aligned by
 * older rules. The remaining tests drive the reader through neighbouring paragraphs and check the
 * character-format differences written and read back by DiagramFormatUtils.
 */
package org.brarimex.filters3.msoffice.visio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.brarimex.filters3.msoffice.VisioFiles;
import org.brarimex.filters3.msoffice.WordFiles;
import org.brarimex.filters3.msoffice.common.FiltersVersion;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aspose.diagram.Char;
import com.aspose.diagram.Diagram;

class DiagramRulesTest {

    @TempDir
    Path dir;

    /** The aligner leaves the version of the last TXLF on the thread; other tests start without one. */
    @AfterEach
    void forgetTheVersion() {
        FiltersVersion.setFiltersVersion(null);
    }

    /**
     * The attributes string is pasted right after Type="Shape", so it must begin with a space. For
     * example, shape(1, " Master=\"2\"", "Box") gives <Shape ID="1" Type="Shape"
     * Master="2"><Text>Box</Text></Shape>.
     */
    private static String shape(int id, String attributes, String text) {
        return "<Shape ID=\"" + id + "\" Type=\"Shape\"" + attributes + "><Text>" + text + "</Text></Shape>";
    }

    /**
     * The non-greedy pattern, without DOTALL, returns each single-line source element's raw inner
     * XML in file order, escapes included, which is why the field test compares against escaped
     * text.
     */
    private static List<String> sources(File txlf) throws Exception {
        List<String> sources = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<source>(.*?)</source>").matcher(Files.readString(txlf.toPath()));
        while (m.find()) {
            sources.add(m.group(1));
        }
        return sources;
    }

    @Test
    void masterTextOnceGroupsThenChildrenAndPunctuationSkippedInStep() throws Exception {
        // Shapes 1 and 3 both use master 2, shape 2 holds only punctuation, and group shape 4 has
        // text of its own plus child shape 5. The master itself holds shape 9 with "Master label".
        String shapes = shape(1, " Master=\"2\"", "First box") + shape(2, "", "- - -") + shape(3, " Master=\"2\"", "Second box")
                + "<Shape ID=\"4\" Type=\"Group\"><Text>Group title</Text><Shapes>" + shape(5, "", "Inner") + "</Shapes></Shape>";
        File vsdx = VisioFiles.vsdx(dir, "m.vsdx", shapes, shape(9, "", "Master label"));
        File txlf = VisioFiles.convert(vsdx);
        // The master's text is extracted once, first, although two shapes use it; "- - -" is not
        // extracted; and the group's title comes before its child.
        assertEquals(List.of("Master label", "First box", "Second box", "Group title", "Inner"), sources(txlf));

        WordFiles.translate(txlf, Map.of("Master label", "Vorlage", "Second box", "Zweite", "Inner", "Innen"));
        File target = dir.resolve("m-de.vsdx").toFile();
        VisioFiles.merge(txlf, vsdx, target);
        // Sources left untranslated keep their text, and the master's translation lands in
        // master1.xml rather than on the page.
        assertEquals(List.of("First box", "- - -", "Zweite", "Group title", "Innen"), VisioFiles.texts(target));
        assertTrue(VisioFiles.part(target, "visio/masters/master1.xml").contains("<Text>Vorlage</Text>"));
    }

    @Test
    void textBetweenTwoFieldsIsExtractedAndFieldsAloneAreNot() throws Exception {
        String fields = "<fld IX=\"0\">12:00</fld> Meeting <fld IX=\"1\">Room 4</fld>";
        File vsdx = VisioFiles.vsdx(dir, "f.vsdx", shape(1, "", fields) + shape(2, "", "<fld IX=\"0\">12:00</fld> - "), null);
        File txlf = VisioFiles.convert(vsdx);
        // Each fld element becomes a ph with ctype x-specialElement: the ph id counts from 1 and
        // value carries the field's IX. For example, the first field gives id 1 and value 0. Shape
        // 2, with a field and " - " only, yields no source.
        String field = "<ph id=\"%d\" ctype=\"x-specialElement\">&lt;SpecialElement type=\"fld\" value=\"%d\"/&gt;</ph>";
        String source = String.format(field, 1, 0) + " Meeting " + String.format(field, 2, 1);
        assertEquals(List.of(source), sources(txlf));
        WordFiles.translate(txlf, Map.of(source, source.replace("Meeting", "Treffen")));
        File target = dir.resolve("f-de.vsdx").toFile();
        VisioFiles.merge(txlf, vsdx, target);
        // Merge puts both fld elements back around the translated word and leaves the field-only
        // shape as it was.
        assertEquals(List.of(fields.replace("Meeting", "Treffen"), "<fld IX=\"0\">12:00</fld> - "), VisioFiles.texts(target));
    }

    @Test
    void aTargetWithoutTheFormattingTagsFallsBackToTheDefaultRow() throws Exception {
        File vsdx = VisioFiles.vsdx(dir, "a.vsdx", VisioFiles.TWO_SHAPES, null);
        File txlf = VisioFiles.convert(vsdx);
        WordFiles.translate(txlf, Map.of(VisioFiles.FIRST_SOURCE, "Alles neu"));
        File target = dir.resolve("a-de.vsdx").toFile();
        VisioFiles.merge(txlf, vsdx, target);
        // The merged text gains a leading <cp IX="0"/>, and the page no longer contains the colour
        // "#FF0000".
        assertEquals(List.of("<cp IX=\"0\"/>Alles neu", "Second shape"), VisioFiles.texts(target));
        String page = VisioFiles.part(target, "visio/pages/page1.xml");
        assertFalse(page.contains("#FF0000"), page);
    }

    @Test
    void anOldTxlfIsAlignedWithoutMastersAndBeforeSixWithoutGroupText() throws Exception {
        String shapes = shape(1, " Master=\"2\"", "Box") + "<Shape ID=\"4\" Type=\"Group\"><Text>Group title</Text><Shapes>"
                + shape(5, "", "Inner") + "</Shapes></Shape>";
        File vsdx = VisioFiles.vsdx(dir, "o.vsdx", shapes, shape(9, "", "Master label"));
        File txlf = dir.resolve("o.vsdx.txlf").toFile();
        // version 11: every shape's own text, masters not visited
        Files.writeString(txlf.toPath(), Files.readString(VisioFiles.convert(vsdx).toPath())
                .replace("filters-version=\"25\"", "filters-version=\"11\"")
                .replaceFirst("<group id=\"1\">.*?</group>", ""));
        WordFiles.translate(txlf, Map.of("Box", "Kiste", "Group title", "Gruppe", "Inner", "Innen"));
        File target = dir.resolve("o-de.vsdx").toFile();
        VisioFiles.merge(txlf, vsdx, target);
        assertEquals(List.of("Kiste", "Gruppe", "Innen"), VisioFiles.texts(target));
        assertTrue(VisioFiles.part(target, "visio/masters/master1.xml").contains("<Text>Master label</Text>"));

        // version 5: a group's own text is left as it is
        Files.writeString(txlf.toPath(), Files.readString(txlf.toPath()).replace("filters-version=\"11\"", "filters-version=\"5\"")
                .replaceFirst("<group id=\"3\">.*?</group>", ""));
        VisioFiles.merge(txlf, vsdx, target);
        assertEquals(List.of("Kiste", "Group title", "Innen"), VisioFiles.texts(target));
    }

    /** The writer as the reader service starts it, with only the licensed loading replaced. */
    static class UnlicensedReader extends DiagramDocumentWriter {
        UnlicensedReader(Diagram diagram, File tempFile) {
            super(diagram, Locale.US, "r.vsdx");
            setTempXliffFile(tempFile);
        }
    }

    @Test
    void theReaderGetsEveryParagraphWithItsNeighbours() throws Exception {
        File vsdx = VisioFiles.vsdx(dir, "r.vsdx", shape(1, "", "One") + shape(2, "", "Two") + shape(3, "", "Three"), null);
        List<String> seen = new ArrayList<>();
        // The callback receives each paragraph with the one before and after it; at both ends the
        // missing neighbour is null and is shown as "-".
        new UnlicensedReader(VisioFiles.load(vsdx), dir.resolve("temp.txlf").toFile()).startReader((previous, current, next) ->
                seen.add(text(previous) + "|" + text(current) + "|" + text(next)));
        assertEquals(List.of("-|One|Two", "One|Two|Three", "Two|Three|-"), seen);
    }

    private static String text(XliffParagraph paragraph) {
        // Reads the first text holder of the source of the paragraph's first segment.
        return paragraph == null ? "-" : paragraph.getSegmentsIterator().next().getSource().getTextHolders().get(0).getText();
    }

    @Test
    void charDifferencesAreWrittenAndReadBack() {
        Char base = new Char();
        base.getStyle().setValue(0);
        // The defaults come from a Char whose style value is 0, compared with a Char that sets
        // only size 0.25 and colour "#FF0000".
        DiagramCharFormatInfo defaults = new DiagramCharFormatInfo(base);
        Char big = new Char();
        big.setSize(new com.aspose.diagram.DoubleValue(0.25, 0));
        big.setColor(new com.aspose.diagram.ColorValue("#FF0000", 0));
        String differences = DiagramFormatUtils.getCharDifferences(defaults, new DiagramCharFormatInfo(big));
        // The differences are written as "name : value; " pairs, colour before size. Parsing them
        // back restores both values and leaves unset fields such as the font null.
        assertEquals("colorValue : #FF0000; sizeDouble : 0.25; ", differences);
        DiagramCharFormatInfo read = DiagramFormatUtils.getCharInfoFromPlaceable(differences);
        assertEquals("#FF0000", read.getColorValue());
        assertEquals(0.25, read.getSizeDouble());
        assertNull(read.getFontInt());

        // bold raises bits 0 and 4, clearing takes both away and keeps italic
        DiagramCharStyleInfo bold = new DiagramCharStyleInfo();
        bold.setBold(true);
        Char made = new Char();
        // Bold alone turns style 0 into 17 (bits 0 and 4), and the call returns true because the
        // Char changed.
        assertTrue(DiagramFormatUtils.createNewChar(base, new DiagramCharFormatInfo(), bold, made));
        assertEquals(17, made.getStyle().getValue());
        made.getStyle().setValue(17 | 2);
        Char cleared = new Char();
        cleared.getStyle().setValue(19);
        DiagramCharStyleInfo italicOnly = new DiagramCharStyleInfo();
        italicOnly.setItalic(true);
        // Starting from 19 (bits 0, 1 and 4), asking for italic only removes bits 0 and 4 and
        // leaves 2. With no style and no format requested, createNewChar returns false.
        assertTrue(DiagramFormatUtils.createNewChar(base, new DiagramCharFormatInfo(), italicOnly, cleared));
        assertEquals(2, cleared.getStyle().getValue());
        assertFalse(DiagramFormatUtils.createNewChar(base, new DiagramCharFormatInfo(), new DiagramCharStyleInfo(), new Char()));
    }
}
