/*
 * Drives the MergeIDML command line through main2 on TXLF files made by ConvertIDML and filled in
 * by IdmlFiles.translate, then opens the merged package or ICML to check what changed. Output
 * files are named after the input with the target locale inserted, such as a-de_DE.idml from
 * a.idml and de-DE. The tests cover plain merging, font mapping with a config file, the -b preview
 * mode, inputs that cannot be merged, and wrong arguments with their exit codes. They also cover
 * designmap items such as bookmarks, index topics, text variables and cross-reference formats.
 */
package org.brarimex.filters3.idml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeIDMLTest {

    @TempDir
    Path dir;

    /** Converts the sample IDML and ICML and translates their TXLF into the language. */
    File[] translated(String language) throws Exception {
        // Both files are converted in one ConvertIDML call, so their TXLFs lie beside them; the
        // German map is used whatever language is passed, and language only sets the
        // target-language attribute.
        File idml = IdmlFiles.idml(dir, "a.idml", null);
        File icml = IdmlFiles.write(dir, "b.icml", "sample.icml");
        assertEquals(0, ConvertIDML.main2(new String[] { idml.getPath(), icml.getPath() }));
        File[] txlf = { new File(idml.getPath() + ".txlf"), new File(icml.getPath() + ".txlf") };
        IdmlFiles.translate(txlf[0], language, IdmlFiles.GERMAN);
        IdmlFiles.translate(txlf[1], language, IdmlFiles.GERMAN);
        return txlf;
    }

    @Test
    void writesTheTranslatedFilesAndLeavesTheRest() throws Exception {
        File[] txlf = translated("de-DE");
        // Both TXLFs are merged in one run, and the outputs are expected in dir beside the inputs.
        assertEquals(0, MergeIDML.main2(new String[] { txlf[0].getPath(), txlf[1].getPath() }));

        // The target locale de-DE appears as de_DE in the file name.
        File out = dir.resolve("a-de_DE.idml").toFile();
        String story = IdmlFiles.entry(out, "Stories/Story_u10.xml");
        assertTrue(story.contains("<Content>Hallo Welt.</Content>"));
        assertTrue(story.contains("<Content>Das ist </Content>"));
        // The translated bold piece must still follow the FontStyle attribute of its range, so the
        // inline tags put each piece back into its own range.
        assertTrue(story.contains("FontStyle=\"Bold\">\n<Content>fett</Content>"));
        // No English text may remain in the first story.
        assertFalse(story.contains("Hello"));
        assertTrue(IdmlFiles.entry(out, "Stories/Story_u20.xml").contains("<Content>Zweiter Text der Geschichte.</Content>"));
        // Entries without translatable text must come out identical to the sample resources.
        for (String same : new String[] { "Spreads/Spread_u5.xml", "Resources/Fonts.xml", "Resources/Styles.xml" }) {
            assertEquals(IdmlFiles.resource("sample/" + same), IdmlFiles.entry(out, same), same);
        }
        // The mimetype entry is carried over as well.
        assertEquals("application/vnd.adobe.indesign-idml-package", IdmlFiles.entry(out, "mimetype"));

        String icml = Files.readString(dir.resolve("b-de_DE.icml"));
        assertTrue(icml.contains("<Content>Guten Morgen.</Content>"));
        assertTrue(icml.contains("<Content>Bis später.</Content>"));
        assertFalse(icml.contains("See you"));
    }

    @Test
    void fontMappingAndConfigurationAreApplied() throws Exception {
        // The target is ja-JP here; only the fonts are checked, so the German words in the TXLF do
        // not matter.
        File[] txlf = translated("ja-JP");
        File fontmap = IdmlFiles.write(dir, "fontmapping.xml", "fontmapping.xml");
        File config = dir.resolve("c.properties").toFile();
        Files.writeString(config.toPath(), "idml.extractIndexTopics=false\n");
        assertEquals(0, MergeIDML.main2(new String[] { "-c", config.getPath(), "-f", fontmap.getPath(),
                txlf[0].getPath() }));

        File out = dir.resolve("a-ja_JP.idml").toFile();
        // The mapped font name must appear in the font list, in the style definitions and in a
        // story's applied font.
        assertTrue(IdmlFiles.entry(out, "Resources/Fonts.xml").contains("<FontFamily Self=\"dk1\" Name=\"Kozuka Mincho Pr6N\">"));
        assertTrue(IdmlFiles.entry(out, "Resources/Styles.xml").contains("<AppliedFont type=\"string\">Kozuka Mincho Pr6N</AppliedFont>"));
        assertTrue(IdmlFiles.entry(out, "Stories/Story_u20.xml").contains("<AppliedFont type=\"string\">Kozuka Mincho Pr6N</AppliedFont>"));
        // index topics are not merged, so the designmap is copied as it was
        assertEquals(IdmlFiles.resource("sample/designmap.xml"), IdmlFiles.entry(out, "designmap.xml"));
    }

    @Test
    void previewWrapsEachSegmentInAHyperlink() throws Exception {
        File[] txlf = translated("de-DE");
        // With -b each merged segment is expected inside a hyperlink text source in the story,
        // with the matching hyperlink definitions and their destination URL added to the
        // designmap.
        assertEquals(0, MergeIDML.main2(new String[] { "-b", txlf[0].getPath() }));

        File out = dir.resolve("a-de_DE.idml").toFile();
        assertTrue(IdmlFiles.entry(out, "Stories/Story_u10.xml").contains(
                "<HyperlinkTextSource Self=\"hts1\" Name=\"Hyperlink1\" Hidden=\"false\" AppliedCharacterStyle=\"n\"><Content>Hallo Welt.</Content></HyperlinkTextSource>"));
        String designmap = IdmlFiles.entry(out, "designmap.xml");
        assertTrue(designmap.contains("DestinationURL=\"http://0.0.0.0/?ID=1+1_1+1\""));
        assertTrue(designmap.contains("<Hyperlink Self=\"APHYPERLINK5\""));
    }

    @Test
    void filesItCannotMergeAreSkipped() throws Exception {
        // The ICML TXLF is given another filter's datatype, and the orphan is a copy of the IDML
        // TXLF named after a gone.idml that does not exist; both are skipped while the run still
        // returns 0.
        File[] txlf = translated("de-DE");
        // the TXLF of another filter
        Files.writeString(txlf[1].toPath(), Files.readString(txlf[1].toPath()).replace("x-icml", "x-html"));
        // a TXLF whose IDML file is gone
        File orphan = dir.resolve("gone.idml.txlf").toFile();
        Files.copy(txlf[0].toPath(), orphan.toPath());
        assertEquals(0, MergeIDML.main2(new String[] { txlf[1].getPath(), orphan.getPath() }));
        assertFalse(dir.resolve("b-de_DE.icml").toFile().exists());
        assertFalse(dir.resolve("gone-de_DE.idml").toFile().exists());
    }

    @Test
    void wrongArgumentsGiveTheUsageAndAnExitCode() throws Exception {
        // An unknown option gives 1 and names the option; a missing font mapping or config file
        // gives -1.
        Object[] r = IdmlFiles.captured(() -> MergeIDML.main2(new String[] { "-q", "a.idml.txlf" }));
        assertEquals(1, r[0]);
        assertTrue(((String) r[2]).startsWith("Unrecognized option -q."));
        r = IdmlFiles.captured(() -> MergeIDML.main2(new String[] { "-f", "missing.xml", "a.idml.txlf" }));
        assertEquals(-1, r[0]);
        assertTrue(((String) r[2]).startsWith("Fontmapping file `missing.xml' does not exist."));
        assertEquals(-1, IdmlFiles.captured(() -> MergeIDML.main2(new String[] { "-c", "missing.properties", "a.idml.txlf" }))[0]);
        File idml = IdmlFiles.idml(dir, "a.idml", null);
        // A package given directly, not a .txlf, counts as no input and gives 1.
        r = IdmlFiles.captured(() -> MergeIDML.main2(new String[] { idml.getPath() }));
        assertEquals(1, r[0]);
        assertTrue(((String) r[2]).startsWith("No input files found."));
    }

    @Test
    void designmapItemsAreExtractedAndMergedWhenAsked() throws Exception {
        // The edit adds, before the end of the designmap, one bookmark, one index with a topic,
        // one text variable and one cross-reference format.
        File idml = IdmlFiles.idml(dir, "a.idml", Map.of("designmap.xml", new String[] { "</Document>",
                "<Bookmark Self=\"b1\" Name=\"Chapter one\"/>\n<Index Self=\"i1\"><Topic Self=\"t1\" Name=\"Apples\"/></Index>\n"
                + "<TextVariable Self=\"v1\" Name=\"Title\"><Properties><Contents type=\"string\">My title</Contents></Properties></TextVariable>\n"
                + "<CrossReferenceFormat Self=\"x1\" Name=\"Page\"><BuildingBlock BlockType=\"CustomStringBuildingBlock\" CustomText=\"see page\"/></CrossReferenceFormat>\n</Document>" }));
        File config = dir.resolve("c.properties").toFile();
        // Bookmarks, text variables and cross-reference formats are switched on in the config; the
        // index topic is extracted as well.
        Files.writeString(config.toPath(), "idml.extractBookmarks=true\nidml.extractTextVariables=true\n"
                + "idml.extractCrossReferenceFormats=true\n");
        assertEquals(0, ConvertIDML.main2(new String[] { "-c", config.getPath(), idml.getPath() }));
        File txlf = new File(idml.getPath() + ".txlf");
        // The cross-reference format text comes before the stories, and the bookmark, the topic
        // and the variable come after them.
        assertEquals(List.of("see page", "Hello world.", "This is bold text.", "Second story text.", "Chapter one",
                "Apples", "My title"), ConvertIDMLTest.sources(txlf));

        IdmlFiles.translate(txlf, "de-DE", Map.of("see page", "siehe Seite", "Chapter one", "Kapitel eins",
                "Apples", "Äpfel", "My title", "Mein Titel"));
        // The merge gets the same config as the conversion, and each item's translation must show
        // up in its own attribute or element.
        assertEquals(0, MergeIDML.main2(new String[] { "-c", config.getPath(), txlf.getPath() }));
        String designmap = IdmlFiles.entry(dir.resolve("a-de_DE.idml").toFile(), "designmap.xml");
        for (String merged : new String[] { "Name=\"Kapitel eins\"", "Name=\"Äpfel\"",
                "<Contents type=\"string\">Mein Titel</Contents>", "CustomText=\"siehe Seite\"" }) {
            assertTrue(designmap.contains(merged), merged);
        }
    }
}
