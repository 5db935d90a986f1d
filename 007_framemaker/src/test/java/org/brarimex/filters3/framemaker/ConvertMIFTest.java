/*
 * Runs the MIF converter end to end through ConvertMIF.main2 on sample files and checks the TXLF
 * it writes beside each input. Paragraphs become sources, and formatting, markers, special
 * characters, cross-references and format building blocks become placeables. Bad options, unknown
 * locales, missing configurations and non-MIF files give -1 and write nothing. An unsupported MIF
 * version still returns 0, but produces an errors file instead of a TXLF. copy and translate are
 * public so other tests can prepare input and fill in targets.
 */
package org.brarimex.filters3.framemaker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConvertMIFTest {

    /** Translations used by the merge tests: each source text and its German. */
    public static final String[][] WORDS = { { "Hello ", "Hallo " }, { "bold", "fett" }, { " world.", " Welt." },
            { "See the index ", "Siehe den Index " }, { "entry here.", "Eintrag hier." }, { "Widgets", "Dingsbums" } };

    @TempDir
    Path dir;

    /** Copies a sample of src/test/resources/mif into the folder. */
    public static File copy(Path dir, String name) throws Exception {
        // REPLACE_EXISTING lets the same sample be copied again over an earlier copy.
        File file = dir.resolve(name).toFile();
        try (InputStream in = ConvertMIFTest.class.getResourceAsStream("/mif/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Gives every source a target, replacing the texts of words outside the placeables. */
    public static void translate(File txlf, String[][] words) throws Exception {
        String xml = Files.readString(txlf.toPath());
        // DOTALL lets a source span lines; the lazy group stops at the first closing tag.
        Matcher m = Pattern.compile("<source>(.*?)</source>", Pattern.DOTALL).matcher(xml);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            // The lookahead and lookbehind keep the ph elements as parts of their own. For
            // example, "Hello <ph id=\"1\">x</ph>bold" splits into "Hello ", the ph element, and
            // "bold".
            String[] parts = m.group(1).split("(?=<ph )|(?<=</ph>)");
            StringBuilder target = new StringBuilder();
            for (String part : parts) {
                // Placeables are copied unchanged so no replacement can alter their MIF text. Word
                // pairs are applied in array order, each to the result of the one before.
                if (!part.startsWith("<ph ")) {
                    for (String[] w : words) {
                        part = part.replace(w[0], w[1]);
                    }
                }
                target.append(part);
            }
            // quoteReplacement is needed because sources can hold "$" and "\" (as in
            // "<$pagenum\>"), which appendReplacement would otherwise read as group references.
            m.appendReplacement(out, Matcher.quoteReplacement(m.group() + "<target state=\"translated\">" + target
                    + "</target>"));
        }
        // Copies what follows the last source, then overwrites the file in place.
        m.appendTail(out);
        Files.writeString(txlf.toPath(), out.toString());
    }

    @Test
    void writesBothParagraphsAndTheIndexMarkerToTxlf() throws Exception {
        File mif = copy(dir, "doc.mif");
        // -l gives the source locale and -t the target.
        assertEquals(0, ConvertMIF.main2(new String[] { "-l", "en-US", "-t", "de-DE", mif.getPath() }));

        // The output name is the input name with ".txlf" appended.
        String txlf = Files.readString(dir.resolve("doc.mif.txlf"));
        assertTrue(txlf.contains("datatype=\"mif\""), txlf);
        assertTrue(txlf.contains("target-language=\"de-DE\""), txlf);
        // the character format change: text, Font placeable, text, Font placeable, text
        assertTrue(txlf.matches("(?s).*<source>Hello <ph id=\"1\"[^>]*>\\s*&lt;Font \\n\\s*&lt;FTag `Emphasis'&gt;.*?</ph>"
                + "bold<ph id=\"2\"[^>]*>.*?</ph> world\\.</source>.*"), txlf);
        // the marker stays a placeable of its paragraph and its text is a paragraph of its own
        assertTrue(txlf.matches("(?s).*<source>See the index <ph id=\"1\"[^>]*txlf:display-text=\"Index Marker - Widgets\""
                + "[^>]*>\\s*&lt;Marker .*?&gt; # end of Marker\\s*</ph>entry here\\.</source>.*"), txlf);
        assertTrue(txlf.contains("txlf:mif-non-para-id=\"M{2|3001|0}\""), txlf);
        assertTrue(txlf.contains("<source>Widgets</source>"), txlf);
        // Splitting and subtracting one counts the "<group " occurrences: two paragraphs plus the
        // marker text.
        assertEquals(3, txlf.split("<group ").length - 1);
    }

    @Test
    void turnsSpecialCharactersCrossReferencesAndFormatsIntoTextOrPlaceables() throws Exception {
        File config = dir.resolve("vars.properties").toFile();
        // Turning on variable translation makes the variable definition "Widget Pro" a source of
        // its own.
        Files.writeString(config.toPath(), "filters3.mif.TranslateVariables=true\n");
        File mif = copy(dir, "rich.mif");
        assertEquals(0, ConvertMIF.main2(new String[] { "-c", config.getPath(), mif.getPath() }));
        String txlf = Files.readString(dir.resolve("rich.mif.txlf"));

        // a hard space before the first text stays a placeable; a tab between texts becomes text;
        // \Q and \q are read as quotes
        assertTrue(txlf.contains("<source><ph id=\"1\" ctype=\"x-non-breaking-space\" equiv-text=\" \""), txlf);
        // The tab between two texts stays inside the source as a tab character.
        assertTrue(txlf.contains("</ph>Name:\tthe `best' widget<ph id=\"2\" ctype=\"lb\""), txlf);
        // the hard return takes the line end and the next ParaLine with it
        assertTrue(txlf.matches("(?s).*&lt;Char HardReturn&gt;\\n\\s*&gt; # end of ParaLine\\n\\s*&lt;ParaLine \\n\\s*</ph>"
                + "second line, see .*"), txlf);
        // the whole cross-reference, up to XRefEnd, is one placeable
        assertTrue(txlf.matches("(?s).*display-text=\"Cross-Reference - See Intro on page 1\">\\s*&lt;XRef \\n.*?"
                + "&lt;XRefEnd &gt;\\n\\s*</ph> and <ph id=\"4\"[^>]*display-text=\" Widget Pro \">.*"), txlf);
        // variable definition, cross-reference format and autonumber format
        assertTrue(txlf.contains("<source>Widget Pro</source>"), txlf);
        // Building blocks of a cross-reference format become x-unknown placeables, with the text
        // between them left translatable.
        assertTrue(txlf.contains("<source>See <ph id=\"1\" ctype=\"x-unknown\">&lt;$paratext\\&gt;</ph> on page "
                + "<ph id=\"2\" ctype=\"x-unknown\">&lt;$pagenum\\&gt;</ph></source>"), txlf);
        // In the autonumber format, the series label "H:", the building block and the tab are each
        // a placeable; only "Chapter " is text.
        assertTrue(txlf.contains("<source><ph id=\"1\" ctype=\"x-unknown\">H:</ph>Chapter <ph id=\"2\" ctype=\"x-unknown\" "
                + "txlf:display-text=\"Number\">&lt;n+\\&gt;</ph><ph id=\"3\" ctype=\"x-unknown\" txlf:display-text=\"Tab\">"
                + "\\t</ph></source>"), txlf);
    }

    @Test
    void refusesUnknownOptionsBadLocalesAndOtherFiles() throws Exception {
        File mif = copy(dir, "doc.mif");
        // An unknown option, an unknown locale, a missing configuration file and a non-MIF input
        // each return -1.
        assertEquals(-1, ConvertMIF.main2(new String[] { "-x", mif.getPath() }));
        assertEquals(-1, ConvertMIF.main2(new String[] { "-l", "zz", mif.getPath() }));
        assertEquals(-1, ConvertMIF.main2(new String[] { "-c", dir.resolve("none.properties").toString(), mif.getPath() }));
        File txt = dir.resolve("a.txt").toFile();
        Files.writeString(txt.toPath(), "text");
        assertEquals(-1, ConvertMIF.main2(new String[] { txt.getPath() }));
        // None of these runs may leave a TXLF behind.
        assertFalse(new File(mif.getPath() + ".txlf").exists());
    }

    @Test
    void anUnsupportedVersionIsReportedInTheErrorsFile() throws Exception {
        File mif = dir.resolve("old.mif").toFile();
        Files.writeString(mif.toPath(), "<MIFFile 7.00>\n<Units Uin>\n");
        // A version the filter rejects is not a usage error: the result is still 0.
        assertEquals(0, ConvertMIF.main2(new String[] { mif.getPath() }));
        assertFalse(dir.resolve("old.mif.txlf").toFile().exists());
        String errors = Files.readString(dir.resolve("old.mif.errors"));
        // The expected text is looked up through Messages, so the check follows the bundle's
        // wording.
        assertTrue(errors.contains(Messages.getString("FramemakerFilter.1")), errors);
        assertFalse(errors.contains("!FramemakerFilter"), errors);
    }
}
