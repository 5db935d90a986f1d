/*
 * Runs CheckLength on a German document with a rules file of numbered XPath limits, checking the
 * report it writes to the .errors file and the result codes of bad arguments.
 */
package org.brarimex.filters3.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckLengthTest
{
    @TempDir
    Path dir;

    /**
     * Each number pairs an XPath with limits per locale group; for de_DE the test expects the FIGS
     * value, 8 for //title and 60 for //p.
     */
    private static final String RULES = "maxlenXpath1=//title\nmaxlenXpath.interpretation1=text\n"
        + "maxlenSpecs1=FIGS=8,FE=4\nmaxlenXpath2=//p\nmaxlenXpath.interpretation2=text\nmaxlenSpecs2=FIGS=60,FE=30\n";

    @Test
    void reportsTextsLongerThanTheLimitOfTheTargetLocale() throws Exception
    {
        File xml = ToolFiles.write(dir, "doc-de.xml", ToolFiles.DOC_XML_DE);
        File rules = ToolFiles.write(dir, "len.rules", RULES);
        File errors = new File(xml.getPath() + ".errors");
        assertEquals(0, CheckLength.main2(new String[] { "-r", rules.getPath(), "-t", "de_DE", xml.getPath() }));
        String report = ToolFiles.read(errors);
        // "Hallo Welt" has 10 characters, which is 2 over the limit of 8.
        assertTrue(report.matches("(?s).*//title #\\d+: content too long by 2 characters \\(10, max=8, locale=de_DE\\).*"), report);
        assertFalse(report.contains("//p"), "the FIGS limit of //p is kept: " + report);
    }

    @Test
    void missingArgumentsGiveOne() throws Exception
    {
        File xml = ToolFiles.write(dir, "doc.xml", ToolFiles.DOC_XML);
        File rules = ToolFiles.write(dir, "len.rules", RULES);
        // A missing -t or -r, a rules file that does not exist or an unknown option give 1, while
        // a missing config file gives -1 instead.
        assertEquals(1, CheckLength.main2(new String[] { "-r", rules.getPath(), xml.getPath() }));
        assertEquals(1, CheckLength.main2(new String[] { "-t", "de_DE", xml.getPath() }));
        assertEquals(1, CheckLength.main2(new String[] { "-r", dir.resolve("none").toString(), "-t", "de_DE", xml.getPath() }));
        assertEquals(1, CheckLength.main2(new String[] { "-q", xml.getPath() }));
        assertEquals(-1, CheckLength.main2(new String[] { "-c", dir.resolve("none.cfg").toString(), xml.getPath() }));
    }
}
