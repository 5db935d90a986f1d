/*
 * Tests that MergeMIF writes a translated copy of a MIF file from its txlf. Each test copies a
 * sample into a fresh temporary folder, runs ConvertMIF to make the txlf, and fills in targets
 * with ConvertMIFTest.translate and its word list. Some tests then edit the XLIFF text by hand
 * before MergeMIF runs. The output named after the target locale is compared with the source put
 * through the same word changes. main2 returns 0 even when a target is left unmerged, and -1 only
 * when its arguments are refused.
 */
package org.brarimex.filters3.framemaker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MergeMIFTest {

    @TempDir
    Path dir;

    /** doc.mif with the translations of ConvertMIFTest.WORDS in place. */
    public static String translatedDoc(String mif) {
        // Each search text keeps the backquote and closing quote of a MIF string, so it matches a
        // whole string and not the same words inside a longer one; a source lacking one of them
        // keeps that text unchanged.
        return mif.replace("`Hello '", "`Hallo '").replace("`bold'", "`fett'").replace("` world.'", "` Welt.'")
                .replace("`See the index '", "`Siehe den Index '").replace("`entry here.'", "`Eintrag hier.'")
                // the marker text line is written anew, without its indentation
                .replace("    <MText `Widgets'>", "<MText `Dingsbums'>");
    }

    /**
     * Runs ConvertMIF on a copy of the named sample, then translates the txlf written beside it as
     * the name plus ".txlf". A nonzero exit from the conversion fails the test before the txlf is
     * read.
     */
    private File convertAndTranslate(String name, String... options) throws Exception {
        File mif = ConvertMIFTest.copy(dir, name);
        // The file path must come after the options, so it goes in the last slot: options {"-t",
        // "de-DE"} become {"-t", "de-DE", path}.
        String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = mif.getPath();
        assertEquals(0, ConvertMIF.main2(args));
        File txlf = dir.resolve(name + ".txlf").toFile();
        ConvertMIFTest.translate(txlf, ConvertMIFTest.WORDS);
        return txlf;
    }

    @Test
    void writesTheTranslationsInPlaceAndKeepsTheRest() throws Exception {
        File txlf = convertAndTranslate("doc.mif", "-l", "en-US", "-t", "de-DE");
        assertEquals(0, MergeMIF.main2(new String[] { txlf.getPath() }));

        String source = Files.readString(dir.resolve("doc.mif"));
        // The merged file takes the base name with the target locale in underscore form, so
        // doc.mif with de-DE becomes doc-de_DE.mif.
        assertEquals(translatedDoc(source), Files.readString(dir.resolve("doc-de_DE.mif")));
    }

    @Test
    void writesFormatsVariablesCrossReferencesAndTextAroundPlaceables() throws Exception {
        File config = dir.resolve("vars.properties").toFile();
        // With TranslateVariables on, the variable text `Widget Pro' is also expected to be
        // translated.
        Files.writeString(config.toPath(), "filters3.mif.TranslateVariables=true\n");
        File txlf = convertAndTranslate("rich.mif", "-c", config.getPath(), "-t", "de-DE");
        String xml = Files.readString(txlf.toPath());
        for (String[] w : new String[][] { { ">Widget Pro<", ">Dings Pro<" }, { ">See <", ">Siehe <" },
                { "> on page <", "> auf Seite <" }, { "</ph>Chapter <", "</ph>Kapitel <" },
                { "the `best' widget", "das `beste' Ding" }, { "second line, see ", "zweite Zeile, siehe " },
                { "</ph> and <", "</ph> und <" } }) {
            // Replacements apply only from the first "<target" on, so everything before it, the
            // first source included, stays as converted; each pair changes every match after that
            // point.
            int target = xml.indexOf("<target");
            xml = xml.substring(0, target) + xml.substring(target).replace(w[0], w[1]);
        }
        Files.writeString(txlf.toPath(), xml);
        assertEquals(0, MergeMIF.main2(new String[] { txlf.getPath() }));

        // The expected file writes the XLIFF quotes in "the `best' widget" as \Q and \q in MIF,
        // and keeps the building block <$paratext\> as it is.
        String expected = Files.readString(dir.resolve("rich.mif")).replace("`H:Chapter <n+", "`H:Kapitel <n+")
                .replace("`Widget Pro'", "`Dings Pro'").replace("`See <$paratext\\> on page", "`Siehe <$paratext\\> auf Seite")
                .replace("`the \\Qbest\\q widget'", "`das \\Qbeste\\q Ding'")
                .replace("`second line, see '", "`zweite Zeile, siehe '").replace("` and '", "` und '");
        // the Strings and the tab after the leading hard space are written without indentation
        assertEquals(expected.replaceAll("(?m)^ +", ""),
                Files.readString(dir.resolve("rich-de_DE.mif")).replaceAll("(?m)^ +", ""));
    }

    @Test
    void writesTextMovedBeforeTheLeadingPlaceholderAsAString() throws Exception {
        File txlf = convertAndTranslate("rich.mif", "-t", "de-DE");
        String xml = Files.readString(txlf.toPath());
        // the leading hard space goes after the text that followed it
        xml = xml.replaceFirst("(?s)(<target state=\"translated\">)(<ph id=\"1\" ctype=\"x-non-breaking-space\".*?</ph>)"
                + "(Name:[^<]*)", "$1$3$2");
        Files.writeString(txlf.toPath(), xml);
        assertEquals(0, MergeMIF.main2(new String[] { txlf.getPath() }));

        // In the expected output the hard space follows the Tab and the next String, and these
        // lines lose their three-space indentation.
        String expected = Files.readString(dir.resolve("rich.mif")).replace(
                "   <Char HardSpace>\n   <String `Name:'>\n   <Char Tab>\n   <String `the \\Qbest\\q widget'>\n",
                "<String `Name:'>\n<Char Tab>\n<String `the \\Qbest\\q widget'>\n<Char HardSpace>\n");
        assertEquals(expected.replaceAll("(?m)^ +", ""),
                Files.readString(dir.resolve("rich-de_DE.mif")).replaceAll("(?m)^ +", ""));
    }

    @Test
    void writesATextLineWhoseStringFollowsItsUniqueLine() throws Exception {
        File mif = dir.resolve("line.mif").toFile();
        // A minimal file with one body page holding one TextLine, whose Unique statement comes
        // before its String.
        String source = "<MIFFile 9.00>\n<Units Uin>\n<Page \n <Unique 1001>\n <PageType BodyPage>\n <TextLine \n"
                + "  <Unique 1501>\n  <String `Widgets'>\n > # end of TextLine\n> # end of Page\n# End of MIFFile\n";
        Files.writeString(mif.toPath(), source);
        assertEquals(0, ConvertMIF.main2(new String[] { "-t", "de-DE", mif.getPath() }));
        File txlf = dir.resolve("line.mif.txlf").toFile();
        ConvertMIFTest.translate(txlf, ConvertMIFTest.WORDS);
        assertEquals(0, MergeMIF.main2(new String[] { txlf.getPath() }));
        // Only the string text changes, and the comparison is exact, indentation included.
        assertEquals(source.replace("`Widgets'", "`Dingsbums'"), Files.readString(dir.resolve("line-de_DE.mif")));
    }

    @Test
    void mergesAFileWhoseStoredIndexStrategyIsEmpty() throws Exception {
        File config = dir.resolve("markers.properties").toFile();
        // The index strategy property is present with no value; the merge must still give the same
        // output as a run with default settings.
        Files.writeString(config.toPath(), "filters3.mif.IncludedMarkerTypes=Index\nfilters3.mif.IndexEntryStrategy=\n");
        File txlf = convertAndTranslate("doc.mif", "-c", config.getPath(), "-t", "de-DE");
        assertEquals(0, MergeMIF.main2(new String[] { txlf.getPath() }));
        String source = Files.readString(dir.resolve("doc.mif"));
        assertEquals(translatedDoc(source), Files.readString(dir.resolve("doc-de_DE.mif")));
    }

    @Test
    void mapsTheFontsWithFAndKeepsThemWhenTheConfigurationSaysSo() throws Exception {
        File txlf = convertAndTranslate("doc.mif", "-t", "de-DE");
        File fonts = dir.resolve("fonts.xml").toFile();
        // The font map is a properties file in the XML form of java.util.Properties, with key "de"
        // mapped to two comma-separated names.
        Files.writeString(fonts.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
                + "<properties><entry key=\"de\">Arial, Arial MT</entry></properties>\n");
        assertEquals(0, MergeMIF.main2(new String[] { "-f", fonts.getPath(), txlf.getPath() }));
        String source = Files.readString(dir.resolve("doc.mif"));
        // The first mapped name replaces the family, the second replaces the name inside the W.
        // font string, and the language becomes German.
        String expected = translatedDoc(source).replace("<FFamily `Times'>", "<FFamily `Arial'>")
                .replace("`W.Times New Roman.I.400'", "`W.Arial MT.I.400'")
                .replace("<FLanguage USEnglish>", "<FLanguage German>");
        File merged = dir.resolve("doc-de_DE.mif").toFile();
        assertEquals(expected, Files.readString(merged.toPath()));

        File config = dir.resolve("keep.properties").toFile();
        Files.writeString(config.toPath(), "filters3.mif.ReplaceNonCJKFonts=false\n");
        // The first output is deleted so that the second run's file is the one read.
        assertTrue(merged.delete());
        assertEquals(0, MergeMIF.main2(new String[] { "-c", config.getPath(), "-f", fonts.getPath(), txlf.getPath() }));
        // With ReplaceNonCJKFonts=false, the same -f map leaves fonts and language as in the
        // source.
        assertEquals(translatedDoc(source), Files.readString(merged.toPath()));
    }

    @Test
    void aTargetThatLostAPlaceholderIsNotMerged() throws Exception {
        File txlf = convertAndTranslate("doc.mif", "-t", "de-DE");
        String xml = Files.readString(txlf.toPath());
        int target = xml.indexOf("<target");
        // Removes the first placeholder with id 2 after the first target; the merge still returns
        // 0 but writes no file.
        xml = xml.substring(0, target) + xml.substring(target).replaceFirst("(?s)<ph id=\"2\".*?</ph>", "");
        Files.writeString(txlf.toPath(), xml);
        assertEquals(0, MergeMIF.main2(new String[] { txlf.getPath() }));
        assertFalse(dir.resolve("doc-de_DE.mif").toFile().exists());
    }

    @Test
    void refusesAMissingConfigurationUnknownOptionsAndOtherFiles() throws Exception {
        File txlf = convertAndTranslate("doc.mif", "-t", "de-DE");
        // A missing configuration, the unknown option -x and a .mif given instead of a txlf each
        // return -1, and none of them writes the merged file.
        assertEquals(-1, MergeMIF.main2(new String[] { "-c", dir.resolve("none.properties").toString(), txlf.getPath() }));
        assertEquals(-1, MergeMIF.main2(new String[] { "-x", txlf.getPath() }));
        assertEquals(-1, MergeMIF.main2(new String[] { dir.resolve("doc.mif").toString() }));
        assertFalse(dir.resolve("doc-de_DE.mif").toFile().exists());
    }
}
