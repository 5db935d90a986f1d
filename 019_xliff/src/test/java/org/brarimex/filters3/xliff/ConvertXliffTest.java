/*
 * Checks ConvertXliff.main2 as a command. An XLIFF 1.2 file becomes a .txlf beside it, and another
 * extension is taken only when it is named with -x. Bad arguments give distinct exit codes, and an
 * XLIFF 2.0 file yields a .errors file instead of a TXLF. The run helper points System.out and
 * System.err at one buffer for the call and restores them afterwards, so output holds the text of
 * the latest run only.
 */
package org.brarimex.filters3.xliff;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertXliffTest {

    @TempDir
    Path dir;

    @Test
    void writesTheTranslatableUnitsToTxlf() throws Exception {
        File xlf = XliffFiles.write(dir, "a.xlf", XliffFiles.XLF);
        assertEquals(0, ConvertXliff.main2(new String[] { xlf.getPath() }));

        String txlf = XliffFiles.read(new File(xlf.getPath() + ".txlf"));
        // Units 1 and 2 only: unit 3 has translate="no", so its text must not reach the TXLF
        // either.
        assertEquals(2, XliffFiles.count(txlf, "<trans-unit "));
        // The word inside the g element stays as text of its own between the placeables.
        assertTrue(txlf.contains(">world<"), txlf);
        assertTrue(txlf.contains(" and thanks</source>"), txlf);
        assertFalse(txlf.contains("Do not touch"), txlf);
        // A clean conversion leaves no .errors file.
        assertFalse(new File(xlf.getPath() + ".errors").exists());
    }

    @Test
    void takesOtherExtensionsOnlyWithX() throws Exception {
        File mq = XliffFiles.write(dir, "c.mqxliff", XliffFiles.MQ);
        // Without -x the .mqxliff file is not an input, so the run ends with 1, the same code as a
        // directory with no inputs.
        assertEquals(1, run(mq.getPath()));
        assertEquals(0, run("-x", "mqxliff", mq.getPath()));

        String txlf = XliffFiles.read(new File(mq.getPath() + ".txlf"));
        // memoQ numbered tags become placeables: {1> opens, <1} closes, {2} stands alone
        assertTrue(txlf.contains("<bpt id=\"1\" rid=\"1\" ctype=\"x-unknown\">{1&gt;</bpt>here<ept id=\"2\" rid=\"1\""),
                txlf);
        assertTrue(txlf.contains("Press <ph id=\"1\" ctype=\"x-unknown\">{2}</ph> now."), txlf);
    }

    @Test
    void refusesUnknownOptionsMissingFilesAndBadValues() throws Exception {
        assertEquals(1, run("-z", "a.xlf"));
        assertTrue(output.contains("Unrecognized option -z."), output);
        assertEquals(1, run(dir.toString()));
        assertTrue(output.contains("No input files found."), output);
        // a named file that is missing is skipped with a message
        assertEquals(0, run(dir.resolve("missing.xlf").toString()));
        assertTrue(output.contains("does not exist, skipping."), output);
        // A settings file that cannot be loaded ends the run with -1, apart from the 1 of usage
        // errors.
        assertEquals(-1, run("-c", dir.resolve("missing.properties").toString(), "a.xlf"));
        assertEquals(-1, run("-p", "-3", "a.xlf"));
    }

    @Test
    void writesAnErrorsFileForXliff20() throws Exception {
        File xlf = XliffFiles.write(dir, "v2.xlf",
                "<xliff xmlns=\"urn:oasis:names:tc:xliff:document:2.0\" version=\"2.0\" srcLang=\"en\">"
                        + "<file id=\"f\"/></xliff>");
        // The unsupported version is reported per file, so the run still returns 0.
        assertEquals(0, run(xlf.getPath()));
        assertFalse(new File(xlf.getPath() + ".txlf").exists());
        String errors = XliffFiles.read(new File(xlf.getPath() + ".errors"));
        assertTrue(errors.contains("is XLIFF 2.0, which is not supported"), errors);
    }

    private String output;

    /**
     * Each run's combined stdout and stderr lands in output. The streams are put back in finally
     * even when main2 throws, so later tests print normally.
     */
    private int run(String... args) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        System.setErr(new PrintStream(buffer, true));
        try {
            return ConvertXliff.main2(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
            output = buffer.toString();
        }
    }
}
