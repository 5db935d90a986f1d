/*
 * Tests the ConvertTTX command-line converter and provides the TTX samples and helpers that
 * MergeTTXTest and TtxFilterServiceImplTest reuse. main2 returns an exit code: 0 when the file was
 * converted, 1 for help, an unknown option or a refused file, and -1 for a bad option value or a
 * missing configuration file. The output is written next to the input as its name plus .txlf.
 * write stores a sample and translate edits the targets of a txlf in place. TTX_DE is the TTX a
 * merge has to produce from those edits.
 */
package org.brarimex.filters3.ttx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConvertTTXTest {

    /**
     * The UserSettings of this head give EN-US as source and DE-DE as target. Each sample appends
     * its Raw content to it and closes Body and the root itself.
     */
    static final String HEAD = "<?xml version='1.0'?>\n<TRADOStag Version=\"2.0\"><FrontMatter>\n"
            + "<ToolSettings CreationDate=\"20261212T130000Z\" CreationTool=\"TRADOS TagEditor\" CreationToolVersion=\"7.0.0.615\"/>\n"
            + "<UserSettings DataType=\"HTML\" O-Encoding=\"UTF-8\" SourceLanguage=\"EN-US\" TargetLanguage=\"DE-DE\"/>\n"
            + "</FrontMatter><Body><Raw>\n";

    /** Three pre-translated Tu (0%, 100%, 80%) between external ut tags; the first holds two internal ut. */
    public static final String TTX = HEAD
            + "<ut Style=\"external\" DisplayText=\"p\">&lt;p&gt;</ut><Tu MatchPercent=\"0\"><Tuv Lang=\"EN-US\">Save the "
            + "<ut Type=\"start\" DisplayText=\"b\">&lt;b&gt;</ut>file<ut Type=\"end\" DisplayText=\"b\">&lt;/b&gt;</ut> &amp; exit."
            + "</Tuv><Tuv Lang=\"DE-DE\">Save the <ut Type=\"start\" DisplayText=\"b\">&lt;b&gt;</ut>file"
            + "<ut Type=\"end\" DisplayText=\"b\">&lt;/b&gt;</ut> &amp; exit.</Tuv></Tu> "
            + "<Tu MatchPercent=\"100\"><Tuv Lang=\"EN-US\">Close the window.</Tuv><Tuv Lang=\"DE-DE\">Schließen Sie das Fenster.</Tuv></Tu>"
            + "<ut Style=\"external\" DisplayText=\"p\">&lt;/p&gt;</ut>\n"
            + "<Tu MatchPercent=\"80\"><Tuv Lang=\"EN-US\">Open a new window.</Tuv><Tuv Lang=\"DE-DE\">Öffnen Sie ein Fenster.</Tuv></Tu>\n"
            + "</Raw></Body></TRADOStag>";

    /** TTX with the targets as translate() leaves them, everything else as it was. */
    public static final String TTX_DE = TTX
            .replace("<Tuv Lang=\"DE-DE\">Save the <ut Type=\"start\" DisplayText=\"b\">&lt;b&gt;</ut>file",
                    "<Tuv Lang=\"DE-DE\">Speichern Sie die <ut Type=\"start\" DisplayText=\"b\">&lt;b&gt;</ut>Datei")
            .replace("</ut> &amp; exit.</Tuv></Tu>", "</ut> &amp; &lt;beenden&gt;.</Tuv></Tu>")
            .replace("Öffnen Sie ein Fenster.", "Öffnen Sie ein neues Fenster.");

    /**
     * A fresh temporary directory per test, so one test's a.ttx.txlf cannot make another test's
     * existence checks pass or fail.
     */
    @TempDir
    Path dir;

    /**
     * The text is encoded as UTF-8, the XML default when the declaration names no encoding, so ß
     * and the umlauts of the samples are read back as written.
     */
    public static File write(Path dir, String name, String text) throws Exception {
        File file = dir.resolve(name).toFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Edits the text of every target, as a translator does, leaving the placeables. */
    public static void translate(File txlf) throws Exception {
        // Replacements run in this order on each target's raw XML text. "file<" matches only
        // "file" directly before a tag, so the bold "file" becomes "Datei". "&amp; exit." is
        // matched in its escaped form and replaced by text holding escaped angle brackets. "ein
        // Fenster" changes only the third target, because "Schließen Sie das Fenster." does not
        // contain it.
        String[][] words = {{"Save the ", "Speichern Sie die "}, {"file<", "Datei<"}, {"&amp; exit.", "&amp; &lt;beenden&gt;."},
                {"ein Fenster", "ein neues Fenster"}};
        // The reluctant group without DOTALL stops at the first closing tag and needs each target
        // on one line. Group 1 keeps the start tag with its attributes, such as state, unchanged.
        Matcher m = Pattern.compile("(<target[^>]*>)(.*?)(</target>)").matcher(Files.readString(txlf.toPath()));
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String target = m.group(2);
            for (String[] w : words) {
                target = target.replace(w[0], w[1]);
            }
            // quoteReplacement keeps any $ or backslash in the text from being read as a group
            // reference.
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + target + m.group(3)));
        }
        // appendTail copies everything after the last target, including the closing elements of
        // the file.
        m.appendTail(out);
        Files.writeString(txlf.toPath(), out.toString());
    }

    @Test
    void writesTheTuTextsToTxlf() throws Exception {
        File ttx = write(dir, "a.ttx", TTX);
        // With only a path, the default options apply, and the output is the input path plus
        // .txlf.
        assertEquals(0, ConvertTTX.main2(new String[] { ttx.getPath() }));
        String xml = Files.readString(dir.resolve("a.ttx.txlf"));
        assertTrue(xml.contains("datatype=\"x-ttx\""), xml);
        // The UserSettings languages are written in XLIFF form, so EN-US becomes en-US and DE-DE
        // becomes de-DE.
        assertTrue(xml.contains("source-language=\"en-US\"") && xml.contains("target-language=\"de-DE\""), xml);
        // The internal ut tags of the source Tuv become ph placeables numbered from 1.
        assertTrue(xml.contains("<source>Save the <ph id=\"1\""), xml);
        assertTrue(xml.contains("<source>Close the window.</source>"), xml);
        assertTrue(xml.contains("<source>Open a new window.</source>"), xml);
        // the external tags and the source Tuv stay in the skeleton, the target Tuv becomes a marker
        assertTrue(xml.contains("&lt;Tuv Lang=\"DE-DE\"&gt;\uFFFC{2}\uFFFC&lt;/Tuv&gt;"), xml);
        // The external ut tags between Tu elements never become source text.
        assertFalse(xml.contains("<source>&lt;p&gt;"), xml);
    }

    @Test
    void matchPercentSetsTheTargetState() throws Exception {
        ConvertTTX.main2(new String[] { write(dir, "a.ttx", TTX).getPath() });
        String xml = Files.readString(dir.resolve("a.ttx.txlf"));
        // MatchPercent 0 gives score 0 and needs-translation. 100 gives translated with
        // exact-match. 80 keeps needs-translation but adds the fuzzy-match qualifier.
        assertTrue(xml.contains("<target txlf:score=\"0\" state=\"needs-translation\">"), xml);
        assertTrue(xml.contains("state=\"translated\" state-qualifier=\"exact-match\">Schließen"), xml);
        assertTrue(xml.contains("state=\"needs-translation\" state-qualifier=\"fuzzy-match\">Öffnen"), xml);
    }

    @Test
    void dfWrappersAreDroppedAndTheirTextKept() throws Exception {
        // df wrappers appear both around a whole Tu and inside the source Tuv.
        String ttx = HEAD + "<df Size=\"12\"><Tu><Tuv Lang=\"EN-US\">One <df Bold=\"on\">big</df> step.</Tuv>"
                + "<Tuv Lang=\"DE-DE\">Ein Schritt.</Tuv></Tu></df>\n<Tu><Tuv Lang=\"EN-US\">Two</Tuv><Tuv Lang=\"DE-DE\">Zwei</Tuv></Tu>"
                + "</Raw></Body></TRADOStag>";
        assertEquals(0, ConvertTTX.main2(new String[] { write(dir, "a.ttx", ttx).getPath() }));
        String xml = Files.readString(dir.resolve("a.ttx.txlf"));
        assertTrue(xml.contains("<source>One big step.</source>"), xml);
        // No "df" anywhere in the output, so the wrappers are not kept in the skeleton either.
        assertFalse(xml.contains("df"), xml);
        // no MatchPercent: no score, still to translate
        assertTrue(xml.contains("<target state=\"needs-translation\">Zwei</target>"), xml);
    }

    @Test
    void refusesFilesTheFilterCannotTake() throws Exception {
        // not pre-translated: no Tuv at all
        File plain = write(dir, "plain.ttx", HEAD + "<ut Style=\"external\">&lt;p&gt;</ut>Text</Raw></Body></TRADOStag>");
        // Exit code 1, and the check that follows shows no txlf is left behind for a refused file.
        assertEquals(1, ConvertTTX.main2(new String[] { plain.getPath() }));
        assertFalse(Files.exists(dir.resolve("plain.ttx.txlf")));
        // source language other than the -l locale (en-US by default)
        File ttx = write(dir, "a.ttx", TTX);
        // -l sets the source locale the file has to have, and fr-FR does not match the EN-US of
        // UserSettings.
        assertEquals(1, ConvertTTX.main2(new String[] { "-l", "fr-FR", ttx.getPath() }));
        assertFalse(Files.exists(dir.resolve("a.ttx.txlf")));
        // an element the Raw level may not hold
        File odd = write(dir, "odd.ttx", TTX.replace("</Raw>", "<b>x</b></Raw>"));
        assertEquals(1, ConvertTTX.main2(new String[] { odd.getPath() }));
        // A path that does not exist is refused with 1 as well.
        assertEquals(1, ConvertTTX.main2(new String[] { dir.resolve("none.ttx").toString() }));
        // no TRADOStag root, no FrontMatter/UserSettings
        assertEquals(1, ConvertTTX.main2(new String[] { write(dir, "x.ttx", TTX.replace("TRADOStag", "xliff")).getPath() }));
        File noSettings = write(dir, "n.ttx", TTX.replaceAll("<UserSettings[^>]*>", ""));
        assertEquals(1, ConvertTTX.main2(new String[] { noSettings.getPath() }));
        assertFalse(Files.exists(dir.resolve("n.ttx.txlf")));
    }

    @Test
    void optionsAndTheirMistakes() throws Exception {
        File ttx = write(dir, "a.ttx", TTX);
        // No arguments, -h and the unknown -z all give 1.
        assertEquals(1, ConvertTTX.main2(new String[0]));
        assertEquals(1, ConvertTTX.main2(new String[] { "-h" }));
        assertEquals(1, ConvertTTX.main2(new String[] { "-z", ttx.getPath() }));
        // A locale -l cannot take, a negative or non-numeric -p value and a -c file that does not
        // exist are value errors and give -1.
        assertEquals(-1, ConvertTTX.main2(new String[] { "-l", "qq-ZZ", ttx.getPath() }));
        assertEquals(-1, ConvertTTX.main2(new String[] { "-p", "-2", ttx.getPath() }));
        assertEquals(-1, ConvertTTX.main2(new String[] { "-p", "many", ttx.getPath() }));
        assertEquals(-1, ConvertTTX.main2(new String[] { "-c", dir.resolve("none.cfg").toString(), ttx.getPath() }));
        // a file whose extension is not the -x one is not taken
        assertEquals(1, ConvertTTX.main2(new String[] { "-x", "tag", ttx.getPath() }));
        assertFalse(Files.exists(dir.resolve("a.ttx.txlf")));
        File other = write(dir, "b.tag", TTX);
        // "en_us", with an underscore and in lower case, is accepted and matches the file's EN-US.
        assertEquals(0, ConvertTTX.main2(new String[] { "-x", "tag", "-l", "en_us", "-p", "2", other.getPath() }));
        assertTrue(Files.exists(dir.resolve("b.tag.txlf")));
    }
}
