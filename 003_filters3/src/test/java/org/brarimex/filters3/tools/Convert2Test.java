/*
 * Runs Convert2 with the extractor and file type given as options, then Merge on the translated
 * TXLF, and checks the German file; bad arguments give -1.
 */
package org.brarimex.filters3.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Convert2Test
{
    @TempDir
    Path dir;

    @Test
    void convertsInTheGivenFormat() throws Exception
    {
        File xml = ToolFiles.write(dir, "app.xml", ToolFiles.APP_XML);
        File rules = ToolFiles.write(dir, "app.rules", ToolFiles.APP_RULES);
        assertEquals(0, Convert2.main2(new String[] { "-x", "xml", "-f", "regexp", "-r", rules.getPath(), xml.getPath() }));
        File txlf = new File(xml.getPath() + ".txlf");
        // The title matches the first prefix and suffix pair of APP_RULES, so it becomes a whole
        // source.
        assertTrue(ToolFiles.read(txlf).contains("<source>Welcome to the shop</source>"));
        ToolFiles.translate(txlf, ToolFiles.APP_DE);
        assertEquals(0, Merge.main2(new String[] { txlf.getPath() }));
        // Merge names the output after the target locale: app.xml becomes app-de_DE.xml.
        assertEquals(ToolFiles.APP_XML_DE, ToolFiles.read(dir.resolve("app-de_DE.xml").toFile()));
    }

    @Test
    void badArgumentsGiveTheUsageResult() throws Exception
    {
        File xml = ToolFiles.write(dir, "app.xml", ToolFiles.APP_XML);
        assertEquals(-1, Convert2.main2(new String[] { xml.getPath() }), "html files by default");
        assertEquals(-1, Convert2.main2(new String[] { "-x", "xml", "-f", "-e", xml.getPath() }));
        // A rules file that does not exist and an unknown option give -1 as well.
        assertEquals(-1, Convert2.main2(new String[] { "-x", "xml", "-r", dir.resolve("none").toString(), xml.getPath() }));
        assertEquals(-1, Convert2.main2(new String[] { "-q", xml.getPath() }));
    }
}
