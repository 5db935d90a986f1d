/*
 * Converts a one-entry PO file through POFilter with per-test configuration, then for most options
 * runs the TXLF back through POMerger to check the msgstr written. convert, translateWords and
 * merge must run in that order on the same a.po.txlf, and convert's document is disposed before
 * the file is reopened. Settings covered are the newline strategy (tag or break), HTML parsing,
 * and inline and external tag patterns. Joined continuation lines and newline validation are
 * covered too.
 */
package org.brarimex.filters3.po.filter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.filters3.po.PoFiles;
import org.brarimex.filters3.po.merge.POMerger;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Conversion options of the PO filter, each checked on its way back through the merge. */
class POFilterTest {

    @TempDir
    Path dir;

    /**
     * JUnit creates a new test instance for each method, so properties set in one test never carry
     * over into another.
     */
    private BaseConfiguration config = new BaseConfiguration();

    private XliffDocument convert(String po) throws Exception {
        File file = PoFiles.write(dir, "a.po", po);
        POFilter filter = new POFilter();
        filter.setConfiguration(config);
        filter.setSourceLocale(Locale.US);
        filter.setTargetLocale(Locale.makeLocale("de-DE"));
        // The returned document is still open; the caller must dispose it.
        return filter.convertDocument(file.getPath(), txlf());
    }

    private File txlf() {
        return dir.resolve("a.po.txlf").toFile();
    }

    private String merge() throws Exception {
        XliffDocument doc = new XliffDocument(txlf());
        File target = dir.resolve("a-de.po").toFile();
        try {
            new POMerger().align(doc, target);
        } finally {
            doc.dispose();
        }
        return Files.readString(target.toPath());
    }

    private List<String> sources(String po) throws Exception {
        XliffDocument doc = convert(po);
        try {
            return PoFiles.sources(doc);
        } finally {
            doc.dispose();
        }
    }

    @Test
    void tagStrategyWithHtmlKeepsNewlinesTagsAndEntitiesAsCodes() throws Exception {
        config.setProperty(POFilter.KEY_NEWLINE_STRATEGY, POFilter.STRATEGY_NEWLINE_TAG);
        config.setProperty(POFilter.KEY_PARSE_HTML, true);
        // The \n escape, <b>, <br/> and &amp; are each expected as a code with its own ctype.
        convert("msgid \"Line <b>one</b>\\nLine &amp; two<br/>\"\nmsgstr \"\"\n").dispose();
        String xml = Files.readString(txlf().toPath());
        assertTrue(xml.contains("ctype=\"bold\""), xml);
        assertTrue(xml.contains("ctype=\"lb\""), xml);
        assertTrue(xml.contains("ctype=\"x-entity\""), xml);
        PoFiles.translateWords(txlf(), "Line ", "Zeile ", "one", "eins", " two", " zwei");
        // Only words are swapped, so the merge must rebuild the tags, the entity and the \n escape
        // from the codes. The entry ends with one blank line.
        assertEquals("msgid \"Line <b>one</b>\\nLine &amp; two<br/>\"\nmsgstr \"Zeile <b>eins</b>\\nZeile &amp; zwei<br/>\"\n\n",
                merge());
    }

    @Test
    void tagStrategyKeepsEscapedBackslashesOnTheWayBack() throws Exception {
        config.setProperty(POFilter.KEY_NEWLINE_STRATEGY, POFilter.STRATEGY_NEWLINE_TAG);
        // In PO text this is escaped backslashes around C:\new\file, then an escaped backslash
        // before the \n escape, then an escaped backslash followed by n.
        String msgid = "Save to C:\\\\new\\\\file\\\\\\nor \\\\n";
        // In the expected source, the \n escape and the escaped backslash before n both read as a
        // backslash and n. The merge must still tell them apart and restore the original escapes.
        assertEquals(List.of("Save to C:\\new\\file\\\\nor \\n"), sources("msgid \"" + msgid + "\"\nmsgstr \"\"\n"));
        PoFiles.translateWords(txlf(), "Save to", "Speichern in", "or", "oder");
        assertEquals("msgid \"" + msgid + "\"\nmsgstr \"Speichern in C:\\\\new\\\\file\\\\\\noder \\\\n\"\n\n", merge());
    }

    @Test
    void breakStrategyMakesOneParagraphPerLine() throws Exception {
        config.setProperty(POFilter.KEY_NEWLINE_STRATEGY, POFilter.STRATEGY_NEWLINE_BREAK);
        // The break strategy splits at the \n escape into two paragraphs, and the merge joins
        // their targets with \n again.
        assertEquals(List.of("Line one", "Line two"), sources("msgid \"Line one\\nLine two\"\nmsgstr \"\"\n"));
        PoFiles.translateWords(txlf(), "Line ", "Zeile ", "one", "eins", "two", "zwei");
        assertTrue(merge().contains("msgstr \"Zeile eins\\nZeile zwei\"\n"));
    }

    @Test
    void inlineTagRegexTurnsVariablesIntoCodes() throws Exception {
        // Each match of the pattern becomes a code of ctype x-variable and is written back
        // unchanged by the merge.
        config.setProperty(POFilter.CONFIG_INLINE_TAG_REGEX, "%[sd]");
        convert("msgid \"%d of %s\"\nmsgstr \"\"\n").dispose();
        assertTrue(Files.readString(txlf().toPath()).contains("ctype=\"x-variable\""));
        PoFiles.translateWords(txlf(), " of ", " von ");
        assertTrue(merge().contains("msgstr \"%d von %s\"\n"));
    }

    @Test
    void externalTagRegexKeepsMatchesOutOfTheText() throws Exception {
        config.setProperty(POFilter.CONFIG_EXTERNAL_TAG_REGEX, "\\{\\{ [^}]* \\}\\}");
        // The source splits around the match into two paragraphs, "Hi " and ", bye". The merge
        // puts the match back between their targets and replaces the old msgstr.
        assertEquals(List.of("Hi ", ", bye"), sources("msgid \"Hi {{name}}, bye\"\nmsgstr \"Salut {{name}}\"\n"));
        PoFiles.translateWords(txlf(), "Hi", "Hallo", "bye", "tsch\u00fcss");
        assertTrue(merge().contains("msgstr \"Hallo {{name}}, tsch\u00fcss\"\n"));
    }

    @Test
    void continuedContextAndPluralLinesAreJoined() throws Exception {
        // msgctxt and msgid_plural each start empty and continue on the following lines. The
        // expected sources give one paragraph per msgstr slot: msgid for slot 0 and msgid_plural
        // for slots 1 and 2.
        XliffDocument doc = convert("msgctxt \"\"\n\"main \"\n\"menu\"\nmsgid \"a file\"\nmsgid_plural \"\"\n\"many \"\n\"files\"\n"
                + "msgstr[0] \"\"\nmsgstr[1] \"\"\nmsgstr[2] \"\"\n");
        try {
            assertEquals(List.of("a file", "many files", "many files"), PoFiles.sources(doc));
            assertEquals("main menu", doc.getParagraphIterator().next().getUserAttributes().get("po-context"));
        } finally {
            doc.dispose();
        }
    }

    @Test
    void newlineValidationWantsBackslashPairs() {
        // Only backslash-letter pairs are valid: an escaped backslash before n and a lone
        // backslash are refused.
        assertTrue(POFilter.isValidNewLine("\\n"));
        assertTrue(POFilter.isValidNewLine("\\r\\n"));
        assertFalse(POFilter.isValidNewLine("\\\\n"));
        assertFalse(POFilter.isValidNewLine("\\"));
    }
}
