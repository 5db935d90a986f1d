/*
 * Runs Convert on the regexp and XML samples and checks the written TXLF, the TXML that -T adds,
 * the validation report of -X and the result codes of bad arguments. xmlRules builds what the XML
 * extractor needs: an .xmlrules file and a rules file naming it by extractor.xml.xmlrules.
 */
package org.brarimex.filters3.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertTest
{
    @TempDir
    Path dir;

    /**
     * Puts the given validation elements at the end of the ruleset of DOC_XMLRULES, writes both
     * files and returns the path of the rules file; an empty string leaves the ruleset as it is.
     */
    private String xmlRules(String validation) throws Exception
    {
        File xmlrules = ToolFiles.write(dir, "doc.xmlrules", ToolFiles.DOC_XMLRULES.replace("</ruleset>",
            validation + "</ruleset>"));
        // The absolute path is written with slashes only, whatever the platform.
        return ToolFiles.write(dir, "doc.rules", "extractor.xml.xmlrules=" + xmlrules.getAbsolutePath().replace('\\', '/'))
            .getPath();
    }

    @Test
    void writesTheTextBetweenTheRulesToTxlf() throws Exception
    {
        File xml = ToolFiles.write(dir, "app.xml", ToolFiles.APP_XML);
        File rules = ToolFiles.write(dir, "app.rules", ToolFiles.APP_RULES);
        assertEquals(0, Convert.main2(new String[] { "-r", rules.getPath(), xml.getPath() }));
        String txlf = ToolFiles.read(new File(xml.getPath() + ".txlf"));
        assertTrue(txlf.contains("<source>Welcome to the shop</source>"), txlf);
        // Under the regexp internalTag rule, <b> and </b> become two <ph> elements holding the
        // escaped tags inside one source.
        assertTrue(txlf.matches("(?s).*<source>Press <ph [^>]*>&lt;b&gt;</ph>OK<ph [^>]*>&lt;/b&gt;</ph> to go on.</source>.*"), txlf);
        // The <id> element matches no prefix, so it is no source and appears only escaped in the
        // skeleton.
        assertTrue(txlf.contains("&lt;id&gt;S-100&lt;/id&gt;"), "untranslated text stays in the skeleton");
    }

    @Test
    void extractsXmlByItsRulesAndWritesTxml() throws Exception
    {
        File xml = ToolFiles.write(dir, "doc.xml", ToolFiles.DOC_XML);
        assertEquals(0, Convert.main2(new String[] { "-f", "-T", "-l", "en_GB", "-r", xmlRules(""), xml.getPath() }));
        String txlf = ToolFiles.read(new File(xml.getPath() + ".txlf"));
        // -l en_GB sets the source language, which is written as en-GB.
        assertTrue(txlf.contains("datatype=\"xml\"") && txlf.contains("source-language=\"en-GB\""), txlf);
        assertTrue(txlf.contains("<source>Hello world</source>"), txlf);
        assertTrue(txlf.contains("<source>Open the file</source>"), txlf);
        // Under an inline-tag rule the test expects <bpt> and <ept> instead of <ph>, and the &amp;
        // stays escaped.
        assertTrue(txlf.matches("(?s).*<source>Press <bpt [^>]*>&lt;b&gt;</bpt>Save<ept [^>]*>&lt;/b&gt;</ept> &amp; wait.</source>.*"), txlf);
        assertFalse(txlf.contains("<source>x = 1</source>"), "dont-translate keeps <code> out");
        String txml = ToolFiles.read(new File(xml.getPath() + ".txml"));
        // The title becomes block 1 with its XPath as context.
        assertTrue(txml.contains("<translatable blockId=\"1\" context=\"/doc/title\"><segment segmentId=\"1\"><source>Hello world</source>"), txml);
        assertTrue(txml.contains("&lt;code&gt;x = 1&lt;/code&gt;"), txml);
    }

    @Test
    void verifiesXmlRulesAgainstTheDocument() throws Exception
    {
        File xml = ToolFiles.write(dir, "doc.xml", ToolFiles.DOC_XML);
        File errors = new File(xml.getPath() + ".errors");
        String partial = "<validation-rules><element path=\"/doc\"/><element path=\"/doc/title\"/>"
            + "<element path=\"/doc/p\"/><element path=\"/doc/p/b\"/></validation-rules>";
        assertEquals(0, Convert.main2(new String[] { "-X", "-f", "-r", xmlRules(partial), xml.getPath() }));
        String report = ToolFiles.read(errors);
        // /doc/code is missing from the listed elements, so the report names it and not the listed
        // /doc/title.
        assertTrue(report.contains("/doc/code") && !report.contains("/doc/title"), report);
        assertFalse(new File(xml.getPath() + ".txlf").exists(), "verifying converts nothing");

        String all = partial.replace("</validation-rules>", "<element path=\"/doc/code\"/></validation-rules>");
        assertEquals(0, Convert.main2(new String[] { "-X", "-f", "-r", xmlRules(all), xml.getPath() }));
        // With every element listed, the report is empty or not written at all.
        assertTrue(!errors.exists() || errors.length() == 0);
    }

    @Test
    void badArgumentsGiveTheUsageResult() throws Exception
    {
        File xml = ToolFiles.write(dir, "app.xml", ToolFiles.APP_XML);
        String missing = dir.resolve("none.rules").toString();
        assertEquals(-1, Convert.main2(new String[] { "-r", missing, xml.getPath() }));
        assertEquals(-1, Convert.main2(new String[] { "-q", xml.getPath() }));
        assertEquals(-1, Convert.main2(new String[] { "-e", "NO-SUCH-CODESET", xml.getPath() }));
        assertEquals(-1, Convert.main2(new String[] { "-p", "-3", xml.getPath() }));
        assertEquals(-1, Convert.main2(new String[] { "-l", "xx_123", xml.getPath() }));
        assertEquals(-1, Convert.main2(new String[] { "-x", "txt", xml.getPath() }), "no .txt file given");
        // -H alone gives 1, unlike the -1 of the cases above, and none of these runs writes a
        // TXLF.
        assertEquals(1, Convert.main2(new String[] { "-H" }));
        assertFalse(new File(xml.getPath() + ".txlf").exists());
    }
}
