/*
 * Tests the ConvertMIF command line: the units written to the txlf, option and locale checks,
 * skipped files, and the errors file. Samples come from MifFiles.copy, and MifFiles.stderr
 * captures standard error while storing the exit code in rc[0]. Output goes to the input name plus
 * ".txlf", and a per-file failure goes to the input name plus ".errors". Only refused arguments
 * make main2 return -1; a file that fails still leaves the exit code at 0.
 */
package org.brarimex.filters3.framemaker2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertMIFTest {

    @TempDir
    Path dir;

    @Test
    void writesTheTextsOfTheFileToTxlf() throws Exception {
        File mif = MifFiles.copy(dir, "doc.mif");
        assertEquals(0, ConvertMIF.main2(new String[] { "-t", "de-DE", mif.getPath() }));

        String txlf = Files.readString(dir.resolve("doc.mif.txlf"));
        assertTrue(txlf.contains("datatype=\"mif\""), txlf);
        assertTrue(txlf.contains("target-language=\"de-DE\""), txlf);
        // The version attribute carries FiltersVersionUtils.CURRENT_FILTERS_VERSION.
        assertTrue(txlf.contains("txlf:filters-version=\"" + FiltersVersionUtils.CURRENT_FILTERS_VERSION + "\""), txlf);
        // cross-reference format, variable definition, two paragraphs and the index marker text
        assertEquals(5, txlf.split("<trans-unit ").length - 1, txlf);
        assertTrue(txlf.contains("<source>see page <ph id=\"1\" ctype=\"x-mifBuildingBlock\""), txlf);
        assertTrue(txlf.contains("<source>Widget Maker</source>"), txlf);
        // the font change is a placeable with the italic run marked between bx and ex
        assertTrue(txlf.matches("(?s).*</ph>Hello <ph id=\"2\" ctype=\"x-fontProperties\">.*?</ph><bx id=\"3\"[^>]*/>bold"
                + "<ex [^>]*/><ph id=\"4\".*?</ph> world\\.</source>.*"), txlf);
        assertTrue(txlf.matches("(?s).*<source>Made by <ph id=\"1\" ctype=\"x-mifVariable\".*?</ph>\\. See the index "
                + "<ph id=\"2\" ctype=\"x-mifMarker\".*?</ph>entry here\\.</source>.*"), txlf);
        assertTrue(txlf.contains("<source>Widgets</source>"), txlf);
        assertFalse(dir.resolve("doc.mif.errors").toFile().exists());
    }

    @Test
    void refusesUnknownOptionsBadLocalesAndAMissingConfiguration() throws Exception {
        File mif = MifFiles.copy(dir, "doc.mif");
        // A one-element array lets the lambda hand the exit code back to the test.
        int[] rc = new int[1];
        String err = MifFiles.stderr(() -> ConvertMIF.main2(new String[] { "-x", mif.getPath() }), rc);
        assertEquals(-1, rc[0]);
        assertTrue(err.startsWith("Unrecognized option -x."), err);
        err = MifFiles.stderr(() -> ConvertMIF.main2(new String[] { "-t", "zz", mif.getPath() }), rc);
        assertEquals(-1, rc[0]);
        assertTrue(err.startsWith("Invalid target locale -t zz"), err);
        err = MifFiles.stderr(() -> ConvertMIF.main2(new String[] { "-c", "none.properties", mif.getPath() }), rc);
        assertEquals(-1, rc[0]);
        assertTrue(err.startsWith("Configuration file none.properties does not exist."), err);
        // A lone path that does not exist is refused with -1, while a missing file among others is
        // only skipped.
        err = MifFiles.stderr(() -> ConvertMIF.main2(new String[] { dir.resolve("none").toString() }), rc);
        assertEquals(-1, rc[0]);
        assertTrue(err.startsWith("No input files found."), err);
        // None of the refused runs wrote a txlf.
        assertFalse(dir.resolve("doc.mif.txlf").toFile().exists());
    }

    @Test
    void skipsMissingAndUnsupportedFilesAndKeepsATxlfWithI() throws Exception {
        File old = dir.resolve("old.mif").toFile();
        // A file declaring MIFFile 7.00 is skipped with a message, exit 0, and neither a txlf nor
        // an errors file.
        Files.writeString(old.toPath(), "<MIFFile 7.00>\n<Units Uin>\n");
        int[] rc = new int[1];
        String err = MifFiles.stderr(() -> ConvertMIF.main2(new String[] { old.getPath(), dir.resolve("gone.mif").toString() }), rc);
        assertEquals(0, rc[0]);
        assertTrue(err.contains("is not a supported MIF file, skipping."), err);
        assertTrue(err.contains("gone.mif does not exist, skipping."), err);
        assertFalse(dir.resolve("old.mif.txlf").toFile().exists());
        assertFalse(dir.resolve("old.mif.errors").toFile().exists());

        File mif = MifFiles.copy(dir, "doc.mif");
        File txlf = dir.resolve("doc.mif.txlf").toFile();
        Files.writeString(txlf.toPath(), "kept");
        // With -i the existing txlf keeps its content "kept".
        assertEquals(0, ConvertMIF.main2(new String[] { "-i", mif.getPath() }));
        assertEquals("kept", Files.readString(txlf.toPath()));
    }

    @Test
    void aTargetLanguageTheMifVersionCannotHoldGoesToTheErrorsFile() throws Exception {
        File mif = dir.resolve("nine.mif").toFile();
        Files.writeString(mif.toPath(), Files.readString(MifFiles.copy(dir, "doc.mif").toPath())
                .replace("<MIFFile 2015>", "<MIFFile 9.00>"));
        // Arabic in version 9 writes the exception class name and message to the errors file,
        // returns 0 and writes no txlf.
        assertEquals(0, ConvertMIF.main2(new String[] { "-t", "ar-SA", mif.getPath() }));
        assertFalse(dir.resolve("nine.mif.txlf").toFile().exists());
        String errors = Files.readString(dir.resolve("nine.mif.errors"));
        assertTrue(errors.contains(UnsupportedLanguageException.class.getName()
                + ": Target language ar_SA is not supported in MIF version 9."), errors);

        // the same file in a version that holds right-to-left text converts
        Files.writeString(mif.toPath(), Files.readString(mif.toPath()).replace("<MIFFile 9.00>", "<MIFFile 2015>"));
        assertEquals(0, ConvertMIF.main2(new String[] { "-t", "ar-SA", mif.getPath() }));
        assertTrue(dir.resolve("nine.mif.txlf").toFile().exists());
        // The errors file from the first run is gone, so a successful conversion removes it.
        assertFalse(dir.resolve("nine.mif.errors").toFile().exists());
    }

    @Test
    void aBrokenFileGivesAParseErrorInTheErrorsFile() throws Exception {
        File mif = dir.resolve("broken.mif").toFile();
        // The extra '>' closes no open statement and is reported as a parse error.
        Files.writeString(mif.toPath(), "<MIFFile 2015>\n<Units Uin>\n> >\n");
        assertEquals(0, ConvertMIF.main2(new String[] { mif.getPath() }));
        assertFalse(dir.resolve("broken.mif.txlf").toFile().exists());
        String errors = Files.readString(dir.resolve("broken.mif.errors"));
        assertTrue(errors.contains("Could not parse the MIF file: Unmatched '>' in the MIF file."), errors);
    }

    @Test
    void aTextLineWithoutTextIsLeftOut() throws Exception {
        File mif = MifFiles.copy(dir, "doc.mif");
        // Adds two TextLines after the TextRect: one with only an origin and one with the String
        // `Caption'.
        Files.writeString(mif.toPath(), Files.readString(mif.toPath()).replace("> # end of TextRect\n",
                "> # end of TextRect\n <TextLine \n  <TLOrigin  1.0\" 1.0\">\n > # end of TextLine\n"
                        + " <TextLine \n  <TLOrigin  1.0\" 2.0\">\n  <String `Caption'>\n > # end of TextLine\n"));
        assertEquals(0, ConvertMIF.main2(new String[] { mif.getPath() }));
        assertFalse(dir.resolve("doc.mif.errors").toFile().exists());
        String txlf = Files.readString(dir.resolve("doc.mif.txlf"));
        assertTrue(txlf.contains("<source>Caption</source>"), txlf);
        // Six units: the five of doc.mif plus Caption, and none for the empty line.
        assertEquals(6, txlf.split("<trans-unit ").length - 1, txlf);
    }
}
