/*
 * Checks the Word command-line converter end to end. Some tests call main2 with a captured stderr
 * to check exit codes and messages: 1 for a stop at the licence, an unknown option or no input,
 * and -1 for a bad option value. Others use the WordFiles helpers to convert generated documents
 * and inspect the produced txlf text. The shared run helper is reused by the other converter
 * tests.
 */
package org.brarimex.filters3.msoffice;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntSupplier;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.msoffice.strategy.OfficeConfigurationHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertDOCTest {

    @TempDir
    Path dir;

    /** Runs a tool's main2 and gives "exit code|stderr". */
    static String run(IntSupplier tool) {
        // System.err is swapped for a buffer and restored in finally, so a failing tool cannot
        // leave later tests writing into this buffer.
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            // Concatenation runs left to right, so the tool finishes before the buffer is read. A
            // stop at the licence gives something like "1|Converting 1 file. ...".
            return tool.getAsInt() + "|" + err;
        } finally {
            System.setErr(old);
        }
    }

    @Test
    void stopsAtTheLicenceAsAUserRunsIt() throws Exception {
        File docx = WordFiles.docx(dir, "a.docx", WordFiles.PLAIN_BODY);
        String out = run(() -> ConvertDOC.main2(new String[] {"-l", "en-US", docx.getPath()}));
        assertTrue(out.startsWith("1|Converting 1 file."), out);
        assertTrue(out.contains("Could not set the Aspose licence."), out);
        assertTrue(out.contains("No licence"), out);
        // The licence failure must leave no partial output next to the input.
        assertFalse(new File(docx.getPath() + ".txlf").exists());
    }

    @Test
    void behindTheLicenceWritesTheTranslatableTextToTxlf() throws Exception {
        File txlf = WordFiles.convert(WordFiles.docx(dir, "a.docx", WordFiles.PLAIN_BODY));
        String xml = Files.readString(txlf.toPath());
        assertTrue(xml.contains("datatype=\"x-ms-word\""), xml);
        for (String source : WordFiles.GERMAN.keySet()) {
            assertTrue(xml.contains("<source>" + source + "</source>"), source);
        }
        // Splitting on "<trans-unit " gives one more piece than there are units, so the
        // subtraction counts exactly 4 units.
        assertEquals(4, xml.split("<trans-unit ").length - 1);
    }

    @Test
    void optionMistakesGetTheirMessageAndCode() throws Exception {
        File docx = WordFiles.docx(dir, "a.docx", WordFiles.PLAIN_BODY);
        String missingConfig = run(() -> ConvertDOC.main2(new String[] {"-c", dir.resolve("none.properties").toString(), docx.getPath()}));
        assertTrue(missingConfig.startsWith("-1|Config file `"), missingConfig);
        String badLocale = run(() -> ConvertDOC.main2(new String[] {"-l", "xx", docx.getPath()}));
        assertTrue(badLocale.startsWith("-1|Invalid locale -l xx"), badLocale);
        String badNumber = run(() -> ConvertDOC.main2(new String[] {"-p", "-3", docx.getPath()}));
        assertTrue(badNumber.startsWith("-1|Invalid number -p -3"), badNumber);
        String unknown = run(() -> ConvertDOC.main2(new String[] {"-z", docx.getPath()}));
        // An unknown option exits with 1, while bad option values above exit with -1.
        assertTrue(unknown.startsWith("1|Unrecognized option -z."), unknown);
        Files.writeString(dir.resolve("a.txt"), "text");
        String noInput = run(() -> ConvertDOC.main2(new String[] {dir.resolve("a.txt").toString()}));
        assertTrue(noInput.startsWith("1|No input files found."), noInput);
    }

    @Test
    void trackedChangesAreRefusedUnlessAcceptedOrExtracted() throws Exception {
        File docx = WordFiles.docx(dir, "t.docx", WordFiles.TRACKED_BODY);
        // By default a document with tracked changes fails with this exact message rather than
        // producing a txlf.
        Exception refused = assertThrows(RuntimeException.class, () -> WordFiles.convert(docx));
        assertEquals("The document holds tracked changes; accept or extract them first.", refused.getMessage());

        Configuration accept = OfficeConfigurationHelper.createDefaultWordConfiguration();
        // With acceptTrackChanges the insertion is merged, and the inserted word appears inside
        // the surrounding sentence in one source.
        accept.setProperty("word.acceptTrackChanges", "true");
        String xml = Files.readString(WordFiles.convert(docx, accept).toPath());
        assertTrue(xml.contains("<source>Start inserted end.</source>"), xml);
    }
}
