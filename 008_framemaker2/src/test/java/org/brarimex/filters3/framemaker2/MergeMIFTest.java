/*
 * Runs MergeMIF's command line on TXLF files that ConvertMIF, or the legacy converter, made from
 * sample MIF files, which MifFiles.translate has then filled with German targets. Without -a the
 * result is written beside the source as <name>-de_DE.mif. With -a it replaces the source. The
 * filters-version attribute of a TXLF decides which merge handles it: "3" from the legacy
 * converter, and "7" or "beta" for the new filter. Other tests cover exit codes and stderr
 * messages for bad inputs, and a merged file that cannot be saved. Three tests edit the sample
 * first, so that a colon in a namespace path, a marker-only paragraph and values with double
 * quotes each take part in a round trip.
 */
package org.brarimex.filters3.framemaker2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeMIFTest {

    @TempDir
    Path dir;

    /**
     * Copies the sample into the temporary folder, converts it with a de-DE target and translates
     * the TXLF in place. The TXLF path is the MIF path plus ".txlf".
     */
    private File convertAndTranslate(String name) throws Exception {
        File mif = MifFiles.copy(dir, name);
        assertEquals(0, ConvertMIF.main2(new String[] { "-t", "de-DE", mif.getPath() }));
        File txlf = new File(mif.getPath() + ".txlf");
        MifFiles.translate(txlf);
        return txlf;
    }

    @Test
    void writesTheTranslationsInPlaceAndKeepsTheRest() throws Exception {
        File txlf = convertAndTranslate("doc.mif");
        // Without -a the merged file gets the target locale in its name, doc-de_DE.mif, and the
        // source stays as it was.
        assertEquals(0, MergeMIF.main2(new String[] { txlf.getPath() }));

        String source = Files.readString(dir.resolve("doc.mif"));
        String merged = Files.readString(dir.resolve("doc-de_DE.mif"));
        // everything before the text flow is kept, with the two definitions translated
        String head = source.substring(0, source.indexOf("<TextFlow"));
        assertTrue(merged.startsWith(head.replace("`Widget Maker'", "`Dingsbums-Macher'")
                .replace("`see page <$pagenum\\>'", "`siehe Seite <$pagenum\\>'")), merged);
        // the paragraphs are written anew with the translated strings, fonts, variable and marker
        for (String line : new String[] { "<String `Hallo '>", "<FTag `Emphasis'>", "<String `fett'>", "<String ` Welt.'>",
                "<String `Gemacht von '>", "<VariableName `Product'>", "<String `. Siehe den Index '>",
                "<MText `Dingse'>", "<String `Eintrag hier.'>" }) {
            assertTrue(merged.contains(line), line + "\n" + merged);
        }
        // No English word of the paragraphs or the marker is left anywhere in the output.
        for (String text : new String[] { "Hello", "bold", "world", "Made by", "Widgets", "entry here" }) {
            assertFalse(merged.contains(text), text);
        }
        // The closing comment line is still the last line.
        assertTrue(merged.endsWith("# End of MIFFile\n"), merged);
        assertFalse(dir.resolve("doc.mif.errors").toFile().exists());
    }

    @Test
    void aTxlfOfTheLegacyConverterIsMergedByTheLegacyFilter() throws Exception {
        File mif = MifFiles.copy(dir, "plain.mif");
        // The TXLF made by the legacy converter carries filters-version "3", as the next assertion
        // confirms.
        assertEquals(0, org.brarimex.filters3.framemaker2.legacy.ConvertMIF.main2(new String[] { "-t", "de-DE", mif.getPath() }));
        File txlf = new File(mif.getPath() + ".txlf");
        assertTrue(Files.readString(txlf.toPath()).contains("txlf:filters-version=\"3\""));
        MifFiles.translate(txlf);
        // -a puts the translation in place of the original
        assertEquals(0, MergeMIF.main2(new String[] { "-a", txlf.getPath() }));

        // The expected text is the untouched resource with just the two sentences replaced. Any
        // other change the merge made would fail the equality.
        String expected = new String(MifFiles.class.getResourceAsStream("/mif/plain.mif").readAllBytes(), "UTF-8")
                .replace("`Hello world.'", "`Hallo Welt.'").replace("`The cat sleeps.'", "`Die Katze schläft.'");
        assertEquals(expected, Files.readString(mif.toPath()));
        // With -a no side file with the locale in its name is created.
        assertFalse(dir.resolve("plain-de_DE.mif").toFile().exists());
    }

    @Test
    void aTxlfOfTheBetaFilterIsMergedByTheNewFilter() throws Exception {
        File txlf = convertAndTranslate("doc.mif");
        // The version attribute goes from "7" to "beta". The merge must still translate both the
        // cross-reference definition and the paragraph strings.
        Files.writeString(txlf.toPath(), Files.readString(txlf.toPath())
                .replace("txlf:filters-version=\"7\"", "txlf:filters-version=\"beta\""));
        assertEquals(0, MergeMIF.main2(new String[] { txlf.getPath() }));
        String merged = Files.readString(dir.resolve("doc-de_DE.mif"));
        assertTrue(merged.contains("<XRefDef `siehe Seite <$pagenum\\>'>"), merged);
        assertTrue(merged.contains("<String `Gemacht von '>"), merged);
    }

    @Test
    void refusesUnknownOptionsAndSkipsFilesItCannotMerge() throws Exception {
        // MifFiles.stderr returns what the call printed to stderr and stores its return code in
        // rc[0].
        int[] rc = new int[1];
        String err = MifFiles.stderr(() -> MergeMIF.main2(new String[] { "-x", "a.mif.txlf" }), rc);
        // An unknown option and a path that matches no input each give -1, with the message at the
        // very start of stderr.
        assertEquals(-1, rc[0]);
        assertTrue(err.startsWith("Unrecognized option -x."), err);
        err = MifFiles.stderr(() -> MergeMIF.main2(new String[] { dir.resolve("none").toString() }), rc);
        assertEquals(-1, rc[0]);
        assertTrue(err.startsWith("No input files found."), err);

        // a TXLF whose MIF file is gone, one of another format and one that is no XLIFF
        File txlf = convertAndTranslate("doc.mif");
        // This copy has no gone.mif beside it, so its source MIF is missing.
        Files.copy(txlf.toPath(), dir.resolve("gone.mif.txlf"));
        File other = dir.resolve("other.mif.txlf").toFile();
        // The datatype is changed to po, and other.mif is created, so the datatype alone must
        // cause the skip.
        Files.writeString(other.toPath(), Files.readString(txlf.toPath()).replace("datatype=\"mif\"", "datatype=\"po\""));
        MifFiles.copy(dir, "doc.mif").renameTo(dir.resolve("other.mif").toFile());
        File bad = dir.resolve("bad.mif.txlf").toFile();
        Files.writeString(bad.toPath(), "not xml");
        err = MifFiles.stderr(() -> MergeMIF.main2(new String[] { dir.resolve("gone.mif.txlf").toString(), other.getPath(),
                bad.getPath() }), rc);
        // Skipped and unreadable files still leave the exit code at 0. Each one gets its own
        // message and no merged output.
        assertEquals(0, rc[0]);
        assertTrue(err.contains("The original MIF file of " + dir.resolve("gone.mif.txlf") + " does not exist"), err);
        assertTrue(err.contains("File " + other + " is not a MIF TXLF file, skipping."), err);
        assertTrue(err.contains("Could not read " + bad), err);
        assertFalse(dir.resolve("gone-de_DE.mif").toFile().exists());
        assertFalse(dir.resolve("other-de_DE.mif").toFile().exists());
    }

    @Test
    void aMergedFileThatCannotBeWrittenLeavesTheOriginalInPlace() throws Exception {
        File txlf = convertAndTranslate("doc.mif");
        // a folder takes the path of the merged file
        Files.createDirectory(dir.resolve("doc-de_DE.mif"));
        // Even with -a, the failed save must leave doc.mif byte-identical to the resource. The
        // exception name goes to doc.mif.errors while the exit code stays 0.
        assertEquals(0, MergeMIF.main2(new String[] { "-a", txlf.getPath() }));
        assertTrue(dir.resolve("doc.mif").toFile().isFile());
        assertEquals(new String(MifFiles.class.getResourceAsStream("/mif/doc.mif").readAllBytes(), "UTF-8"),
                Files.readString(dir.resolve("doc.mif")));
        assertTrue(Files.readString(dir.resolve("doc.mif.errors")).contains("MifSaveException"));
    }

    @Test
    void aNamespacePathWithAColonIsWrittenBackWhole() throws Exception {
        File mif = MifFiles.copy(dir, "doc.mif");
        // An element with a namespace block goes in after the text rectangle ID. Its path holds
        // colons.
        Files.writeString(mif.toPath(), Files.readString(mif.toPath()).replace("   <TextRectID 7>\n",
                "   <TextRectID 7>\n   <ElementBegin \n    <ETag `Title'>\n    <ENamespace \n     <ENamespacePrefix `xlink'>\n"
                        + "     <ENamespacePath `http://www.w3.org/1999/xlink'>\n    > # end of ENamespace\n   > # end of ElementBegin\n"));
        assertEquals(0, ConvertMIF.main2(new String[] { "-t", "de-DE", mif.getPath() }));
        File txlf = new File(mif.getPath() + ".txlf");
        MifFiles.translate(txlf);
        assertEquals(0, MergeMIF.main2(new String[] { txlf.getPath() }));
        String merged = Files.readString(dir.resolve("doc-de_DE.mif"));
        // The path must come back whole, and the rest of the merge must still happen.
        assertTrue(merged.contains("<ENamespacePath `http://www.w3.org/1999/xlink'>"), merged);
        assertTrue(merged.contains("<String `Hallo '>"), merged);
    }

    @Test
    void aParagraphHoldingOnlyAMarkerKeepsItWhenUntranslatableElementsAreExcluded() throws Exception {
        File mif = MifFiles.copy(dir, "doc.mif");
        // A paragraph holding nothing but a Hypertext marker goes in before the paragraph with
        // Unique 2002.
        Files.writeString(mif.toPath(), Files.readString(mif.toPath()).replace(" <Para \n  <Unique 2002>",
                " <Para \n  <ParaLine \n   <Marker \n    <MType 8>\n    <MTypeName `Hypertext'>\n"
                        + "    <MText `alert Hello there'>\n   > # end of Marker\n  > # end of ParaLine\n > # end of Para\n"
                        + " <Para \n  <Unique 2002>"));
        File config = dir.resolve("exclude.properties").toFile();
        // The setting is passed to the converter with -c.
        Files.writeString(config.toPath(), "mif.excludeUnnecessaryContent=true\n");
        assertEquals(0, ConvertMIF.main2(new String[] { "-c", config.getPath(), "-t", "de-DE", mif.getPath() }));
        File txlf = new File(mif.getPath() + ".txlf");
        MifFiles.translate(txlf);
        assertEquals(0, MergeMIF.main2(new String[] { txlf.getPath() }));
        String merged = Files.readString(dir.resolve("doc-de_DE.mif"));
        // The marker keeps its translated text in MText, and that text is not written as a
        // paragraph String.
        assertTrue(merged.contains("<MText `alert Hallo there'>"), merged);
        assertFalse(merged.contains("<String `Hallo there'>"), merged);
    }

    @Test
    void elementAndVariableValuesHoldingDoubleQuotesAreWrittenBackWhole() throws Exception {
        File mif = MifFiles.copy(dir, "doc.mif");
        // The Product variable gets a name with double quotes, and an element is added whose
        // UserString holds quotes.
        Files.writeString(mif.toPath(), Files.readString(mif.toPath()).replace("`Product'", "`Prod \"X\"'").replace("   <TextRectID 7>\n",
                "   <TextRectID 7>\n   <ElementBegin \n    <ETag `Title'>\n    <UserString `say \"hi\"'>\n   > # end of ElementBegin\n"));
        assertEquals(0, ConvertMIF.main2(new String[] { "-t", "de-DE", mif.getPath() }));
        File txlf = new File(mif.getPath() + ".txlf");
        MifFiles.translate(txlf);
        assertEquals(0, MergeMIF.main2(new String[] { txlf.getPath() }));
        String merged = Files.readString(dir.resolve("doc-de_DE.mif"));
        assertTrue(merged.contains("<UserString `say \"hi\"'>"), merged);
        // The variable must follow the translated string directly, with its quoted name intact.
        assertTrue(merged.contains("<String `Gemacht von '>\n<Variable \n<VariableName `Prod \"X\"'>"), merged);
    }
}
