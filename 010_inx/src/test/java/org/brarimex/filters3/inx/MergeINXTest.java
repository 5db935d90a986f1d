/*
 * Checks MergeINX.main2 by converting SAMPLE, letting InxFiles.translate give every source a
 * German target, and merging the TXLF back into an INX. The full text of that INX is compared with
 * SAMPLE_DE plus the expected font changes. Each merge needs the source and target locales; the
 * font mapping file is optional, and options the converter stored in the TXLF steer which texts
 * come back. Bad arguments give -1, and a merge that fails on a file gives 1 and writes no INX.
 */
package org.brarimex.filters3.inx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MergeINXTest {

    @TempDir
    Path dir;

    /** Arial becomes Helvetica from English to German; no default font. */
    static final String FONTS = "<FontMappings><FontMap><font lang=\"EN-US\">Arial</font>"
            + "<font lang=\"DE-DE\">Helvetica</font></FontMap></FontMappings>";

    /**
     * The merge tests need a TXLF with targets, so conversion comes first, and InxFiles.translate
     * then rewrites that TXLF in place.
     */
    private File convertAndTranslate() throws Exception {
        File inx = InxFiles.write(dir, "a.inx", InxFiles.SAMPLE);
        assertEquals(0, ConvertINX.main2(new String[] { "-l", "en-US", inx.getPath() }));
        File txlf = new File(inx.getPath() + ".txlf");
        InxFiles.translate(txlf);
        return txlf;
    }

    /**
     * Puts the fixed locale and font arguments before the extra ones; args(fonts, "-a", t) gives
     * eight entries ending in -a and t.
     */
    private String[] args(File fonts, String... more) {
        String[] head = { "-l", "en-US", "-p", "de-DE", "-f", fonts.getPath() };
        String[] result = new String[head.length + more.length];
        System.arraycopy(head, 0, result, 0, head.length);
        System.arraycopy(more, 0, result, head.length, more.length);
        return result;
    }

    @Test
    void writesTheTranslationsAndMapsTheFonts() throws Exception {
        File txlf = convertAndTranslate();
        File fonts = InxFiles.write(dir, "fonts.xml", FONTS);
        assertEquals(0, MergeINX.main2(args(fonts, txlf.getPath())));
        // without a default font only the fonts of text ranges (txsr) are mapped, not the styles
        String expected = InxFiles.SAMPLE_DE.replace("crst=\"o_u6\" font=\"c_Arial\"", "crst=\"o_u6\" font=\"c_Helvetica\"");
        // The output is named from the input's stem and the target locale with an underscore, so
        // a.inx becomes a-de_DE.inx.
        assertEquals(expected, InxFiles.read(dir.resolve("a-de_DE.inx").toFile()));
        // The merge leaves the original INX unchanged.
        assertEquals(InxFiles.SAMPLE, InxFiles.read(dir.resolve("a.inx").toFile()));
    }

    @Test
    void aDefaultFontReplacesEveryOtherFontOfTheTargetLanguage() throws Exception {
        File txlf = convertAndTranslate();
        // Same mapping plus a default font for DE-DE.
        File fonts = InxFiles.write(dir, "fonts.xml",
                FONTS.replace("<FontMap>", "<defaultfont lang=\"DE-DE\" name=\"Minion\"/><FontMap>"));
        assertEquals(0, MergeINX.main2(args(fonts, "-a", txlf.getPath())));
        // a font with a pair takes its pair, also in character styles (csty); paragraph styles stay
        String expected = InxFiles.SAMPLE_DE.replace("font=\"c_Arial\"", "font=\"c_Helvetica\"")
                .replace("crst=\"o_u1\" font=\"c_Times New Roman\"", "crst=\"o_u1\" font=\"c_Minion\"");
        // -a: the translation takes the original's place
        assertEquals(expected, InxFiles.read(dir.resolve("a.inx").toFile()));
        // With -a, no separate a-de_DE.inx is written.
        assertFalse(dir.resolve("a-de_DE.inx").toFile().exists());
    }

    @Test
    void theOptionsOfTheTxlfGiveTheSameTextsBack() throws Exception {
        File inx = InxFiles.write(dir, "a.inx", InxFiles.SAMPLE_OPTIONS);
        File config = InxFiles.write(dir, "inx.properties", ConvertINXTest.OPTIONS);
        assertEquals(0, ConvertINX.main2(new String[] { "-c", config.getPath(), inx.getPath() }));
        File txlf = new File(inx.getPath() + ".txlf");
        InxFiles.translate(txlf);
        // no -c: the merge reads the options from the TXLF
        assertEquals(0, MergeINX.main2(new String[] { "-l", "en-US", "-p", "de-DE", txlf.getPath() }));
        // Option texts are translated but "Note text" is not: the Notes layer was skipped at
        // conversion, so that text never reached the TXLF and keeps the original's words.
        String expected = InxFiles.translateOptions(InxFiles.SAMPLE_OPTIONS)
                .replace("Welcome to the &lt;new&gt; catalogue. ", "Willkommen im &lt;neuen&gt; Katalog. ")
                .replace("Read it now!", "Jetzt lesen!").replace("Line one", "Zeile eins").replace("goes on", "geht weiter")
                .replace("After tab", "Nach Tab").replace("Cell text", "Zelltext");
        assertEquals(expected, InxFiles.read(dir.resolve("a-de_DE.inx").toFile()));
    }

    @Test
    void anEmptyCharacterOptionOfTheTxlfIsReadBack() throws Exception {
        File inx = InxFiles.write(dir, "a.inx", InxFiles.SAMPLE);
        File config = InxFiles.write(dir, "inx.properties", "converter.inx.cellBreakChars=\n");
        assertEquals(0, ConvertINX.main2(new String[] { "-c", config.getPath(), "-l", "en-US", inx.getPath() }));
        File txlf = new File(inx.getPath() + ".txlf");
        assertTrue(InxFiles.read(txlf).contains("cellBreakChars=;"));
        InxFiles.translate(txlf);
        assertEquals(0, MergeINX.main2(new String[] { "-l", "en-US", "-p", "de-DE", txlf.getPath() }));
        // Reading the empty option back leaves the merge as with the defaults, so the result is
        // plain SAMPLE_DE.
        assertEquals(InxFiles.SAMPLE_DE, InxFiles.read(dir.resolve("a-de_DE.inx").toFile()));
    }

    @Test
    void moreTargetPartsThanPlaceholdersFailAndLeaveNoFile() throws Exception {
        File txlf = convertAndTranslate();
        // "Line one<?ACE 7?>goes on" has two placeholders on a line that goes on with the next block
        String xml = InxFiles.read(txlf).replace("Zeile eins", "Zeile<ph id=\"9\" ctype=\"x-unknown\">x</ph> eins");
        InxFiles.write(dir, txlf.getName(), xml);
        File fonts = InxFiles.write(dir, "fonts.xml", FONTS);
        // The extra placeholder in the target makes the merge fail with 1 rather than -1, and no
        // partial output remains.
        assertEquals(1, MergeINX.main2(args(fonts, txlf.getPath())));
        assertFalse(dir.resolve("a-de_DE.inx").toFile().exists());
    }

    @Test
    void skipsATxlfOfAnotherFilterOrWithoutItsInx() throws Exception {
        File txlf = convertAndTranslate();
        File fonts = InxFiles.write(dir, "fonts.xml", FONTS);
        // Changing the TXLF's datatype to x-po makes the merge skip it: the exit code is still 0,
        // but no INX is written.
        InxFiles.write(dir, txlf.getName(), InxFiles.read(txlf).replace("x-inx", "x-po"));
        assertEquals(0, MergeINX.main2(args(fonts, txlf.getPath())));
        assertFalse(dir.resolve("a-de_DE.inx").toFile().exists());

        // A copy named b.inx.txlf has no b.inx beside it, so it is skipped as well.
        InxFiles.write(dir, "b.inx.txlf", InxFiles.read(txlf));
        assertEquals(0, MergeINX.main2(args(fonts, dir.resolve("b.inx.txlf").toString())));
        assertFalse(dir.resolve("b-de_DE.inx").toFile().exists());
    }

    @Test
    void badArgumentsEndWithMinusOne() throws Exception {
        File txlf = convertAndTranslate();
        String t = txlf.getPath();
        File fonts = InxFiles.write(dir, "fonts.xml", FONTS);
        // In order: -l missing, -p missing, an unknown target locale, a missing font file, unknown
        // option -z, and no TXLF given.
        assertEquals(-1, MergeINX.main2(new String[] { "-p", "de-DE", t }));
        assertEquals(-1, MergeINX.main2(new String[] { "-l", "en-US", t }));
        assertEquals(-1, MergeINX.main2(new String[] { "-l", "en-US", "-p", "xx-zz", t }));
        assertEquals(-1, MergeINX.main2(new String[] { "-l", "en-US", "-p", "de-DE", "-f", dir.resolve("none.xml").toString(), t }));
        assertEquals(-1, MergeINX.main2(args(fonts, "-z", t)));
        assertEquals(-1, MergeINX.main2(args(fonts)));
        // None of the refused runs wrote an output.
        assertFalse(dir.resolve("a-de_DE.inx").toFile().exists());
        // -f may be left out: the fonts stay
        assertEquals(0, MergeINX.main2(new String[] { "-l", "en-US", "-p", "de-DE", t }));
        assertEquals(InxFiles.SAMPLE_DE, InxFiles.read(dir.resolve("a-de_DE.inx").toFile()));
    }
}
