/*
 * Checks MergeXliff.main2 on TXLFs made by ConvertXliff and filled in by XliffFiles.translate. By
 * default the merge writes a new file beside the original, named from the base name and the target
 * locale, and leaves the original as it was. With -a it writes into the original. runLatin1
 * repeats the round trip in child JVMs whose default charset is ISO-8859-1, to show that accented
 * text survives. Unlike ConvertXliff, an unknown option or an empty input list gives -1 here,
 * while a named but missing TXLF only prints a message and still returns 0.
 */
package org.brarimex.filters3.xliff;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeXliffTest {

    @TempDir
    Path dir;

    @Test
    void writesTheTranslationsIntoACopyOfTheXliff() throws Exception {
        File xlf = XliffFiles.write(dir, "a.xlf", XliffFiles.XLF);
        assertEquals(0, ConvertXliff.main2(new String[] { xlf.getPath() }));
        File txlf = new File(xlf.getPath() + ".txlf");
        XliffFiles.translate(txlf, XliffFiles.XLF_DE);

        assertEquals(0, run(txlf.getPath()));

        // The merged name carries the target locale after a dash, so the prefix test finds it
        // without spelling out the locale's form.
        File[] merged = dir.toFile().listFiles((d, name) -> name.startsWith("a-de"));
        assertEquals(1, merged.length);
        String out = XliffFiles.read(merged[0]);
        // The translated text goes inside the copied g element, and its id is unchanged.
        assertTrue(out.contains("<source>Hello <g id=\"b1\">world</g>!</source><target>Hallo <g id=\"b1\">Welt</g>!</target>"), out);
        // Unit 2's existing target keeps its state attribute; only its content is filled.
        assertTrue(out.contains("<target state=\"new\">Auf Wiedersehen <ph id=\"p1\">{0}</ph> und danke</target>"), out);
        assertTrue(out.contains("<source>Goodbye <ph id=\"p1\">{0}</ph> and thanks</source>"), out);
        // The translate="no" unit comes out untouched, with its original whitespace.
        assertTrue(out.contains("<trans-unit id=\"3\" translate=\"no\">\n        <source>Do not touch</source>\n      </trans-unit>"), out);
        // The source file itself is not modified.
        assertEquals(XliffFiles.XLF, XliffFiles.read(xlf));
    }

    @Test
    void overwritesTheOriginalWithA() throws Exception {
        File mq = XliffFiles.write(dir, "c.mqxliff", XliffFiles.MQ);
        assertEquals(0, ConvertXliff.main2(new String[] { "-x", "mqxliff", mq.getPath() }));
        File txlf = new File(mq.getPath() + ".txlf");
        XliffFiles.translate(txlf, XliffFiles.MQ_IT);

        assertEquals(0, run("-a", txlf.getPath()));

        String out = XliffFiles.read(mq);
        // The numbered tags come back as their original text, and the written XML escapes > as
        // &gt; as well.
        assertTrue(out.contains("<target>Fai clic {1&gt;qui&lt;1} per iniziare.</target>"), out);
        assertTrue(out.contains("<target>Premi {2} ora.</target>"), out);
    }

    @Test
    void subsWithAccentsComeBackWhenTheDefaultCharsetIsNotUtf8() throws Exception {
        // The ph holds escaped markup plus a real sub element whose text has a non-ASCII é.
        File xlf = XliffFiles.write(dir, "s.xlf", XliffFiles.XLF.replace("<ph id=\"p1\">{0}</ph>",
                "<ph id=\"p1\">&lt;img alt=\"<sub>A red café</sub>\"/&gt;</ph>"));
        assertEquals(0, runLatin1(ConvertXliff.class, xlf.getPath()));
        File txlf = new File(xlf.getPath() + ".txlf");
        // the sub is a unit of its own
        assertTrue(XliffFiles.read(txlf).contains("<source>A red café</source>"), XliffFiles.read(txlf));
        XliffFiles.translate(txlf, Map.of("Goodbye", "Auf Wiedersehen", "A red café", "Ein rotes Café"));

        assertEquals(0, runLatin1(MergeXliff.class, txlf.getPath()));

        // The name is the base name, a dash, then the target locale as de_DE, taken from
        // target-language="de-DE".
        File merged = dir.resolve("s-de_DE.xlf").toFile();
        assertTrue(merged.exists());
        String out = XliffFiles.read(merged);
        assertTrue(out.contains("<source>Goodbye <ph id=\"p1\">&lt;img alt=\"<sub>A red café</sub>\"/&gt;</ph>"), out);
        // The sub's translation is put back inside the same ph markup.
        assertTrue(out.contains("Auf Wiedersehen <ph id=\"p1\">&lt;img alt=\"<sub>Ein rotes Café</sub>\"/&gt;</ph>"), out);
    }

    /** Runs a tool in a JVM whose default charset is ISO-8859-1; returns its exit code. */
    private static int runLatin1(Class<?> tool, String arg) throws Exception {
        // This is the java launcher of the JVM running the tests, and the child gets the same
        // classpath, so only the default charset differs.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Output is merged and discarded, so the child never blocks on a full pipe; waitFor blocks
        // until the child ends and returns its exit code.
        return new ProcessBuilder(java, "-Dfile.encoding=ISO-8859-1", "-cp", System.getProperty("java.class.path"),
                tool.getName(), arg).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start().waitFor();
    }

    @Test
    void refusesUnknownOptionsAndMissingFiles() {
        assertEquals(-1, run("-z", "a.txlf"));
        assertTrue(output.contains("Unrecognized option -z."), output);
        assertEquals(-1, run(dir.toString()));
        assertTrue(output.contains("No input files found."), output);
        // a named TXLF that is missing fails alone, with a message
        assertEquals(0, run(dir.resolve("missing.txlf").toString()));
        assertTrue(output.contains("Invalid TXLF file"), output);
        assertEquals(-1, run("-c", dir.resolve("missing.properties").toString(), "a.txlf"));
    }

    private String output;

    private int run(String... args) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        System.setErr(new PrintStream(buffer, true));
        try {
            return MergeXliff.main2(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
            output = buffer.toString();
        }
    }
}
