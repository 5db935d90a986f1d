/*
 * Tests the command-line entry point XPathGenerator.main2 by redirecting standard output into a
 * buffer and checking both the printed text and the returned code. One run feeds a well-formed and
 * a malformed XML file and expects 0, with output only for the good file. The other test expects
 * -1 for inputs that leave nothing to process.
 */
package org.brarimex.filters3.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XPathGeneratorTest
{
    @TempDir
    Path dir;

    @Test
    void listsTheRootAndTheElementPathsOfEachFile() throws Exception
    {
        File xml = ToolFiles.write(dir, "doc.xml", ToolFiles.DOC_XML);
        File bad = ToolFiles.write(dir, "bad.xml", "<a><b></a>");
        // The real stream is kept so the finally block can restore it; without that, later tests
        // would print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try
        {
            assertEquals(0, XPathGenerator.main2(new String[] { xml.getPath(), bad.getPath() }));
        }
        finally
        {
            System.setOut(out);
        }
        // Windows line ends are folded to "\n" so the expectations below hold on any platform.
        String text = bytes.toString("UTF-8").replace("\r\n", "\n");
        assertTrue(text.contains(xml.getPath() + ": doc\n"), text);
        assertTrue(text.contains(xml.getPath() + ":\n/doc/code\n/doc/p\n/doc/p/b\n/doc/title\n"), text);
        // The malformed file must not appear anywhere in the output, not even in an error line.
        assertFalse(text.contains(bad.getPath()), "a file that does not parse is left out: " + text);
    }

    @Test
    void noXmlFileGivesTheUsageResult() throws Exception
    {
        // A non-XML file, an option with no file, and a -c naming a missing configuration each
        // give -1.
        assertEquals(-1, XPathGenerator.main2(new String[] { ToolFiles.write(dir, "a.txt", "x").getPath() }));
        assertEquals(-1, XPathGenerator.main2(new String[] { "-q" }));
        assertEquals(-1, XPathGenerator.main2(new String[] { "-c", dir.resolve("none.cfg").toString() }));
    }
}
