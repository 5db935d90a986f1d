/*
 * Runs Convert on a sample, fills the TXLF with ToolFiles.translate and has Merge write the
 * translated file, which is compared with the German sample. The cases cover the regexp and XML
 * extractors, -a writing over the input, a change of encoding, post-processors named in a config
 * file and the result codes of bad arguments.
 */
package org.brarimex.filters3.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeTest
{
    @TempDir
    Path dir;

    @Test
    void writesTheTranslationIntoTheRegexpFile() throws Exception
    {
        File xml = ToolFiles.write(dir, "app.xml", ToolFiles.APP_XML);
        File rules = ToolFiles.write(dir, "app.rules", ToolFiles.APP_RULES);
        assertEquals(0, Convert.main2(new String[] { "-r", rules.getPath(), xml.getPath() }));
        File txlf = new File(xml.getPath() + ".txlf");
        ToolFiles.translate(txlf, ToolFiles.APP_DE);
        assertEquals(0, Merge.main2(new String[] { txlf.getPath() }));
        // Without -a the merged file is named after the target locale, app-de_DE.xml.
        assertEquals(ToolFiles.APP_XML_DE, ToolFiles.read(dir.resolve("app-de_DE.xml").toFile()));
    }

    @Test
    void writesTheTranslationIntoTheXmlFile() throws Exception
    {
        File xml = ToolFiles.write(dir, "doc.xml", ToolFiles.DOC_XML);
        File xmlrules = ToolFiles.write(dir, "doc.xmlrules", ToolFiles.DOC_XMLRULES);
        File rules = ToolFiles.write(dir, "doc.rules", "extractor.xml.xmlrules="
            + xmlrules.getAbsolutePath().replace('\\', '/'));
        // The XML extractor reads DOC_XMLRULES through the path given in doc.rules.
        assertEquals(0, Convert.main2(new String[] { "-f", "-r", rules.getPath(), xml.getPath() }));
        File txlf = new File(xml.getPath() + ".txlf");
        ToolFiles.translate(txlf, ToolFiles.DOC_DE);
        assertEquals(0, Merge.main2(new String[] { "-a", txlf.getPath() }));
        assertEquals(ToolFiles.DOC_XML_DE, ToolFiles.read(xml), "-a writes over the original");
        // No locale-named file is made beside it.
        assertFalse(dir.resolve("doc-de_DE.xml").toFile().exists());
    }

    @Test
    void theXmlDeclarationNamesTheTargetEncoding() throws Exception
    {
        File xml = dir.resolve("app.xml").toFile();
        // The input is stored in ISO-8859-1 with a declaration that says so, and is converted with
        // the same -e.
        Files.write(xml.toPath(),
            ToolFiles.APP_XML.replace("UTF-8", "ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1));
        File rules = ToolFiles.write(dir, "app.rules", ToolFiles.APP_RULES);
        assertEquals(0, Convert.main2(new String[] { "-e", "ISO-8859-1", "-r", rules.getPath(), xml.getPath() }));
        File txlf = new File(xml.getPath() + ".txlf");
        ToolFiles.translate(txlf, ToolFiles.APP_DE);
        // Merged as UTF-8, the output must equal APP_XML_DE, so its declaration reads UTF-8 again.
        assertEquals(0, Merge.main2(new String[] { "-e", "UTF-8", txlf.getPath() }));
        assertEquals(ToolFiles.APP_XML_DE, ToolFiles.read(dir.resolve("app-de_DE.xml").toFile()));
    }

    @Test
    void namedPostProcessorsRunOnTheMergedFile() throws Exception
    {
        // The <text> element matches the APP_RULES pair, so the table text is translated; <table>
        // has no attribute yet.
        File xml = ToolFiles.write(dir, "tc.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<translationContent>"
            + "<table><text>Welcome to the shop</text></table></translationContent>\n");
        File rules = ToolFiles.write(dir, "app.rules", ToolFiles.APP_RULES);
        assertEquals(0, Convert.main2(new String[] { "-r", rules.getPath(), xml.getPath() }));
        File txlf = new File(xml.getPath() + ".txlf");
        ToolFiles.translate(txlf, ToolFiles.APP_DE);
        File config = ToolFiles.write(dir, "merge.cfg", "filter.merger.postprocessors=marriott\n");
        assertEquals(0, Merge.main2(new String[] { "-c", config.getPath(), txlf.getPath() }));
        String merged = ToolFiles.read(dir.resolve("tc-de_DE.xml").toFile());
        // The post-processor named in the config file adds locale="de_DE" to <table>.
        assertTrue(merged.contains("<table locale=\"de_DE\"><text>Willkommen im Laden</text></table>"), merged);

        // The same config file, now naming an unknown post-processor, makes Merge return 1.
        ToolFiles.write(dir, "merge.cfg", "filter.merger.postprocessors=nosuch\n");
        assertEquals(1, Merge.main2(new String[] { "-c", config.getPath(), txlf.getPath() }));
    }

    @Test
    void badArgumentsGiveTheUsageResult() throws Exception
    {
        File xml = ToolFiles.write(dir, "app.xml", ToolFiles.APP_XML);
        assertEquals(-1, Merge.main2(new String[] { xml.getPath() }), "not a .txlf");
        // An unknown encoding, an unknown option and a config file that does not exist also give
        // -1.
        assertEquals(-1, Merge.main2(new String[] { "-e", "NO-SUCH-CODESET", xml.getPath() + ".txlf" }));
        assertEquals(-1, Merge.main2(new String[] { "-q", xml.getPath() + ".txlf" }));
        assertEquals(-1, Merge.main2(new String[] { "-c", dir.resolve("none.cfg").toString() }));
    }
}
