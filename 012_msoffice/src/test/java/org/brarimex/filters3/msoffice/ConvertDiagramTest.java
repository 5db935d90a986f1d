/*
 * Checks the Visio command-line converter: the licence stop when run as a user would, the txlf
 * written from a two-shape drawing, and the exit code and message for each option mistake. It
 * reuses the stderr-capturing run helper of ConvertDOCTest, so each result reads as "code|stderr".
 */
package org.brarimex.filters3.msoffice;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertDiagramTest {

    @TempDir
    Path dir;

    @Test
    void stopsAtTheLicenceAsAUserRunsIt() throws Exception {
        File vsdx = VisioFiles.vsdx(dir, "a.vsdx", VisioFiles.TWO_SHAPES, null);
        String out = ConvertDOCTest.run(() -> ConvertDiagram.main2(new String[] {"-l", "en-US", vsdx.getPath()}));
        assertTrue(out.startsWith("1|Converting 1 file."), out);
        assertTrue(out.contains("Could not set the Aspose licence."), out);
        assertTrue(out.contains("No licence"), out);
        // No txlf may appear next to the drawing when the licence is missing.
        assertFalse(new File(vsdx.getPath() + ".txlf").exists());
    }

    @Test
    void behindTheLicenceWritesTheTextOfBothShapesToTxlf() throws Exception {
        String xml = Files.readString(VisioFiles.convert(VisioFiles.vsdx(dir, "a.vsdx", VisioFiles.TWO_SHAPES, null)).toPath());
        assertTrue(xml.contains("datatype=\"x-ms-visio\""), xml);
        assertTrue(xml.contains("<source>" + VisioFiles.FIRST_SOURCE + "</source>"), xml);
        assertTrue(xml.contains("<source>Second shape</source>"), xml);
        // Counting the pieces after a split on "<trans-unit " proves exactly one unit per shape, 2
        // in all.
        assertEquals(2, xml.split("<trans-unit ").length - 1);
    }

    @Test
    void optionMistakesGetTheirMessageAndCode() throws Exception {
        File vsdx = VisioFiles.vsdx(dir, "a.vsdx", VisioFiles.TWO_SHAPES, null);
        String badLocale = ConvertDOCTest.run(() -> ConvertDiagram.main2(new String[] {"-l", "xx", vsdx.getPath()}));
        // Option value errors exit with -1, while unknown options, no input and help exit with 1.
        assertTrue(badLocale.startsWith("-1|Invalid locale -l xx"), badLocale);
        String badNumber = ConvertDOCTest.run(() -> ConvertDiagram.main2(new String[] {"-p", "x", vsdx.getPath()}));
        assertTrue(badNumber.startsWith("-1|Invalid number -p x"), badNumber);
        String unknown = ConvertDOCTest.run(() -> ConvertDiagram.main2(new String[] {"-z", vsdx.getPath()}));
        assertTrue(unknown.startsWith("1|Unrecognized option -z."), unknown);
        // -c is still parsed with its value, then refused
        String config = ConvertDOCTest.run(() -> ConvertDiagram.main2(new String[] {"-c", "x.properties", vsdx.getPath()}));
        // The value "x.properties" is consumed, so only the option itself is reported, with code
        // 1.
        assertTrue(config.startsWith("1|Unrecognized option -c."), config);
        Files.writeString(dir.resolve("a.txt"), "text");
        String noInput = ConvertDOCTest.run(() -> ConvertDiagram.main2(new String[] {dir.resolve("a.txt").toString()}));
        assertTrue(noInput.startsWith("1|No input files found."), noInput);
        // The usage text names ConvertVisio, not the class name, and asking for help also exits
        // with 1.
        assertTrue(ConvertDOCTest.run(() -> ConvertDiagram.main2(new String[] {"-h"})).startsWith("1|Usage: ConvertVisio"));
    }
}
