/*
 * Runs a .docx that carries the tw4winMark style through the bilingual writer and aligner. The
 * writer extracts each segment's source together with its existing target at score 0. After one
 * target is edited in the TXLF, the aligner writes the document back with the segment markers,
 * each source hidden and each target visible.
 */
package org.brarimex.filters3.msoffice.word.bilingual;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.msoffice.WordFiles;
import org.brarimex.filters3.msoffice.strategy.OfficeConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bilingual path ConvertDOC and MergeDOC take for a tw4winMark document with bilingual styles kept. */
class BilingualWordTest {

    @TempDir
    Path dir;

    @Test
    void theSegmentsTargetsAreExtractedAndReplacedOnMerge() throws Exception {
        File docx = WordFiles.bilingualDocx(dir, "b.docx", "Hello world.", "Hallo Welt.", "Second one.", "Zweiter.");
        assertNotNull(WordFiles.load(docx).getStyles().get("tw4winMark"));
        Configuration config = OfficeConfigurationHelper.createDefaultWordConfiguration();
        // The default Word configuration is used with only this property changed, and it is handed
        // to the writer before write(0) so that it applies to the extraction.
        config.setProperty("word.ignoreBiLingualStyles", "false");
        BilingualWordDocumentWriter writer = new BilingualWordDocumentWriter(WordFiles.load(docx), Locale.US, docx.getAbsolutePath());
        writer.addWordConfiguration(config);
        writer.write(0);
        File txlf = dir.resolve("b.docx.txlf").toFile();
        writer.save(txlf);
        writer.getXliffDocument().dispose();
        String xml = Files.readString(txlf.toPath());
        assertTrue(xml.contains("<source>Hello world.</source><target txlf:score=\"0\">Hallo Welt.</target>"), xml);
        assertTrue(xml.contains("<source>Second one.</source><target txlf:score=\"0\">Zweiter.</target>"), xml);

        // The target is edited in the TXLF's XML on disk, and the edited file is then loaded for
        // the aligner.
        Files.writeString(txlf.toPath(), xml.replace(">Hallo Welt.<", ">Hallo, Welt!<"));
        XliffDocument doc = new XliffDocument(txlf);
        BilingualWordDocumentAligner aligner = new BilingualWordDocumentAligner(WordFiles.load(docx), doc);
        aligner.align();
        File target = dir.resolve("b-de.docx").toFile();
        aligner.writeAlignedDocument(target);
        doc.dispose();
        // Each segment comes back as marker, source, marker, target, marker. The "<" characters in
        // the markers appear escaped, as WordFiles.texts reads them.
        assertEquals(List.of("{0>", "Hello world.", "&lt;}0{>", "Hallo, Welt!", "&lt;0}", "{0>", "Second one.", "&lt;}0{>", "Zweiter.", "&lt;0}"),
                WordFiles.texts(target));
        // the source of each segment is written hidden, its target visible
        String xml2 = WordFiles.documentXml(target);
        // The lookahead keeps each match within a single run's properties, so the vanish setting
        // is tied to the run that holds that text.
        assertTrue(xml2.matches("(?s).*<w:vanish/>((?!</w:rPr>).)*</w:rPr><w:t[^>]*>Hello world\\.</w:t>.*"), xml2);
        assertTrue(xml2.matches("(?s).*<w:vanish w:val=\"0\"/>((?!</w:rPr>).)*</w:rPr><w:t[^>]*>Hallo, Welt!</w:t>.*"), xml2);
    }
}
